/*
 * Which way a gesture has passed the overscroll amount, or NONE when it has not.
 */
package fifty.shades.list;

public enum OverscrollDirection {
    UP, DOWN, LEFT, RIGHT, NONE
}
