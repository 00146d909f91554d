/*
 * Holds two code bytes and three text strings, with no behavior.
 */
package game2;

final class Info {
    public byte kindCode;
    public byte flagCode;
    public String title;
    public String subtitle;
    public String caption;
    
    Info() {
    }
}
