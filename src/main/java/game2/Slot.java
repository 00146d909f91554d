/*
 * Holds an index, a label string and three more public int fields.
 */
package game2;

final class Slot {
    public int index;
    public String label;
    public int originX;
    public int originY;
    public int extent;
    
    Slot() {
    }
}
