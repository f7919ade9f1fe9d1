/*
 * Callbacks that signal the start and the end of a horizontal drag.
 */
package com.garrania.rmsfulda;

public interface HorizontalDragListener
{
    public void onDragStart();
    public void onDragEnd();
}
