/*
 * Lets an object report whether it is currently locked.
 */
package app.icon.ui;

public interface Lockable {

    boolean isLocked();

}
