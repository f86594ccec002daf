/*
 * Runs the shared list view with type "H", building its views at construction and reloading rows
 * each time it is shown.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import main.java.com.selvavia._new_ui.module_shopping.Fragment_ShoppingList;

public class ShoppingViewHistory extends ShoppingViewBase {
    public ShoppingViewHistory(Fragment_ShoppingList _mFragment) {
        super(_mFragment, "H");
        super.initView();
    }

    @Override
    public void show() {
        refreshView();
    }
}
