/*
 * Callback interface with a single method, act(), that takes no arguments and returns nothing.
 */
package de.obvenor.javafx.utils;

public interface DialogButtonEnabler
{
    void act();
}
