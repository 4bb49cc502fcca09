/*
 * Two layout directions: horizontal or vertical.
 */
package app.edit.filter;

public enum Orientation {
  HORIZONTAL,
  VERTICAL,
}
