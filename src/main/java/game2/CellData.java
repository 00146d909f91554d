/*
 * Holds three byte fields and two byte arrays, with no behavior.
 */
package game2;

final class CellData {
    public byte layer;
    public byte redRows;
    public byte greenCols;
    public byte[] levelCounts;
    public byte[] fixedPlayers;
    
    CellData() {
    }
}
