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

        String[] itemKeys = null;
        String[] itemNames = null;

        // Menu data: [1] item filter flags, [2] negative when the strings are resolved, [3] selected original index
        int[] menuCountData = (int[])expandedState[1];

        if(menuCountData[2] < 0)
        {
          itemKeys = (String[]) StateController.resolveStrings(0, expandedState);
          itemNames = (String[]) StateController.resolveStrings(1, expandedState);
        }
        
        expandedState[3] = itemKeys;
        expandedState[4] = itemNames;

        // itemNames, when present, holds the title and subtitle
        TextMenu.setItems(itemKeys, menuCountData[1], itemNames == null ? null : itemNames[0], itemNames == null ? null : itemNames[1]);

        // With no match, selectedVal ends at the item count. selectIndex wraps it modulo the
        // count, so selection falls back to entry 0.
        int selectedVal;
        // Find the visible entry whose original index matches the stored one
        for(selectedVal = 0; selectedVal < TextMenu.selectedIndices.length && menuCountData[3] != TextMenu.selectedIndices[selectedVal]; selectedVal++) {}
        // Select the correct item
        TextMenu.selectIndex(selectedVal);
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
        ((int[])state[1])[3] = TextMenu.selectedIndices[TextMenu.selectedIndex];
        break;
    }

    return state;
  }
}
