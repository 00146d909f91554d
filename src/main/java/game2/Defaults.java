/*
 * Declares an empty package-private final class with no fields or methods.
 */
package game2;

final class Defaults
{}
