/*
 * Adds touch buttons to a Canvas. Buttons live in a Hashtable keyed by their id as a decimal
 * string, and every add, remove or bounds change rebuilds hitBoxes for hit tests. A press
 * hit-tests and reports any hit to onButtonPressed, then always reports null. A release triggers
 * releaseAllKeys.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public abstract class PointerCanvas extends Canvas {
	/**
	 * Shared by all instances; nextId returns the current value and then increments it.
	 */
	private static int idCounter = 0;
	// bit 1: react on press, bit 2: react on release, bit 4: react on drag
	private int inputMode = 7;
	/**
	 * -1 means there is no earlier press to pair with.
	 */
	private long lastPressTime = -1L;
	private boolean doubleTap = false;
	private Hashtable buttons = new Hashtable();
	private ResourceRef selectedButton;
	private int[][] hitBoxes;
	private int pointerX = -1;
	private int pointerY = -1;
	/**
	 * getButtonAt returns slots[0] when the point is on screen but inside no hit box.
	 */
	private ResourceRef[] slots = new ResourceRef[64];

	static {
		new NullCanvas();
	}

	protected final void pointerPressed(int x, int y) {
	      long now;
	      // A press within 500 ms of the last recorded press counts as a double tap and sets
	      // lastPressTime to -1, so the next press is not paired with it.
	      if((now = System.currentTimeMillis()) > 0L && now - this.lastPressTime < 500L) {
	         this.lastPressTime = -1L;
	         this.doubleTap = true;
	      }

	      this.pointerX = x;
	      this.pointerY = y;
	      System.currentTimeMillis();
	      ResourceRef button;
	      if((this.inputMode & 1) == 1) {
	         if((button = this.getButtonAt()) != null) {
	            this.onButtonPressed(button);
	         }
	      }

	      this.onButtonPressed(null);
	      if(!this.doubleTap) {
	         this.lastPressTime = System.currentTimeMillis();
	      }

	      this.doubleTap = false;
	   }

	public final void pointerDragged(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
		if((this.inputMode & 4) == 4) {
			this.getWidth();
			this.getHeight();
		}

	}
	

	public final void pointerReleased(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
		// Clearing the position makes later hit tests return null until the next press or drag.
		if((this.inputMode & 2) == 2) {
			this.pointerDragged(x, y);
			if(this.getButtonAt() != null) {
				this.releaseAllKeys();
			}

			this.pointerY = -1;
			this.pointerX = -1;
		}

		this.releaseAllKeys();
	}

	public final ResourceRef addButton(int y, int width, int height) {
		if(this.buttons == null) {
			this.buttons = new Hashtable();
		}

		ResourceRef button = new ResourceRef(y, width, height);
		this.buttons.put(new StringBuffer(String.valueOf(button.id)).toString(), button);
		this.rebuildHitBoxes();
		return button;
	}


	public final void removeButton(ResourceRef button) {
		// Hashtable.contains tests values, and the scan removes every key that maps to this exact
		// object.
		if(this.buttons.contains(button)) {
			Enumeration keys = this.buttons.keys();

			while(keys.hasMoreElements()) {
				String key;
				if(this.buttons.get(key = (String)keys.nextElement()) == button) {
					this.buttons.remove(key);
				}
			}
		}

		if(this.selectedButton == button) {
			this.selectedButton = null;
		}

		this.rebuildHitBoxes();
	}

	/**
	 * Re-registering under the id also adds a button that was not yet in the table.
	 */
	public final void setBounds(ResourceRef button, int x, int y, int width, int height) {
		if(this.buttons == null && button != null) {
			this.buttons = new Hashtable();
		}

		button.x = x;
		button.y = y;
		button.width = width;
		button.height = height;
		this.buttons.put(new StringBuffer(String.valueOf(button.id)).toString(), button);
		this.rebuildHitBoxes();
	}

	private ResourceRef getButtonAt() {
		int x = this.pointerX;
		int y = this.pointerY;
		// Width comes from the canvas, but height is capped at 432, so a point at y 433 finds
		// nothing.
		if(x >= 0 && y >= 0 && x <= this.getWidth() && y <= 432) {
			if(this.hitBoxes == null) {
				return null;
			} else {
				int count = this.hitBoxes.length;
				int skipId = -1;
				if(this.selectedButton != null) {
					ResourceRef selected = this.selectedButton;
					// The current selection is tested first, against its live fields, so it keeps
					// winning where buttons overlap; the scan then skips it.
					if (containsPoint(x, y, selected.x, selected.y, selected.width, selected.height)) {
						return this.selectedButton;
					}
					skipId = selected.id;
				}

				int[][] boxes = this.hitBoxes;

				for(int i = 0; i < count; ++i) {
					if(boxes[i][0] != skipId && containsPoint(x, y, boxes[i][1], boxes[i][2], boxes[i][3], boxes[i][4])) {
						this.selectedButton = (ResourceRef)this.buttons.get(new StringBuffer(String.valueOf(boxes[i][0])).toString());
						return this.selectedButton;
					}
				}

				return this.slots[0];
			}
		} else {
			return null;
		}
	}

	private static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
         // Edges are excluded: x 10 with width 20 matches only px 11 to 29.
         if (px > x && px < x + w && py > y && py < y + h) {
            return true;
         } else {
            return false;
         }
      }

   // each hit box is {id, x, y, width, height}
   private void rebuildHitBoxes() {
	      this.hitBoxes = new int[this.buttons.size()][];
	      Enumeration keys = this.buttons.keys();

	      for(int index = 0; keys.hasMoreElements(); ++index) {
	         ResourceRef button = (ResourceRef)this.buttons.get(keys.nextElement());

	         // Each button's hitBox array is reused and refilled, so it holds the bounds from the
	         // last rebuild.
	         if(button.hitBox == null) {
	            button.hitBox = new int[5];
	         }

	         button.hitBox[0] = button.id;
	         button.hitBox[1] = button.x;
	         button.hitBox[2] = button.y;
	         button.hitBox[3] = button.width;
	         button.hitBox[4] = button.height;
	         this.hitBoxes[index] = button.hitBox;
	      }

	   }

	abstract void onButtonPressed(ResourceRef button);

	abstract void releaseAllKeys();

	static int getIdCounter() {
		return idCounter;
	}

	static int nextId() {
		return idCounter++;
	}
  
}
