/*
 * Holds one public mutable int count and has no other behavior.
 */
package game2;

class Counter {
    public int count;
    
    Counter() {
    }
}
