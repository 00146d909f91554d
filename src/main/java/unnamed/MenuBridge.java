package unnamed;

import javax.microedition.lcdui.Graphics;

final public class MenuBridge
{
  private static int[] extraSlots = {4, 0};

  public static Object[] dispatch(int action, Object[] args, Object[] state)
  {
    switch(action)
    {
      // Setup: builds and returns the enlarged state array
      case 0:
        // Room for the two copied entries plus the extra slots
        Object[] expandedState = new Object[2 + extraSlots[0]];
        // Copy the first two entries of args
        System.arraycopy(args, 0, expandedState, 0, 2);
        // The array length is 2 copied entries plus extraSlots[0] = 4, which is 6, so index 5 is
        // the last slot.
        expandedState[5] = args[2];

        String[] itemLabels = null;
        String[] titles = null;

        // Menu data: [1] item filter flags, [2] negative when the strings are resolved, [3] selected original index
        int[] menuData = (int[])expandedState[1];

        if(menuData[2] < 0)
        {
          itemLabels = (String[]) StateController.resolveStrings(0, expandedState);
          titles = (String[]) StateController.resolveStrings(1, expandedState);
        }
        
        expandedState[3] = itemLabels;
        expandedState[4] = titles;

        // titles, when present, holds the title and subtitle
        TextMenu.setItems(itemLabels, menuData[1], titles == null ? null : titles[0], titles == null ? null : titles[1]);

        // With no match, visibleIndex ends at the item count. selectIndex wraps it modulo the
        // count, so selection falls back to entry 0.
        int visibleIndex;
        // Find the visible entry whose original index matches the stored one
        for(visibleIndex = 0; visibleIndex < TextMenu.originalIndices.length && menuData[3] != TextMenu.originalIndices[visibleIndex]; visibleIndex++) {}
        // Select the correct item
        TextMenu.selectIndex(visibleIndex);
        return expandedState;

      // set position + size
      case 1:
        // The bounds array is kept in state[2] as well as applied.
        state[2] = args[0];
        int[] bounds = (int[])state[2];
        TextMenu.setBoundsAndAlign(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
        break;

      // render menu
      case 2:
        TextMenu.paint((Graphics)args[0]);
        break;

      // update + read selection
      case 3:
        TextMenu.update(((int[])args[0])[0]);
        // Store the original index of the selected entry
        ((int[])state[1])[3] = TextMenu.originalIndices[TextMenu.selectedIndex];
        break;
    }

    return state;
  }
}
