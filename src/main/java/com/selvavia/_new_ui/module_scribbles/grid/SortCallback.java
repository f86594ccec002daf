/*
 * Receives a column id and its new "ASC" or "DESC" order.
 */
package main.java.com.selvavia._new_ui.module_scribbles.grid;

public interface SortCallback {
    void onSort(int id, String order);
}
