/*
 * Holds the default orientation, vertical, as a shared constant.
 */
package app.edit.filter;

public final class OrientationDefaults {

    public static final Orientation DEFAULT_ORIENTATION = Orientation.VERTICAL;
}
