/*
 * Listener that a grid notifies of row clicks and edits, by row id.
 */
package main.java.com.selvavia._new_ui.module_scribbles.grid;

import android.text.Editable;

public interface RowCallback {
    void onClick(int rowID);

    void onChange(int rowID);

    void onChange(int rowID, int value, Editable s);
}
