/*
 * Holds an int total and a two-dimensional int array, nothing more.
 */
package game2;

final class Matrix {
    public int total;
    public int[][] tileMatrix;
    
    Matrix() {
    }
}
