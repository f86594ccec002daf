/*
 * Shows the pending ("P") view; construction runs the base initView, and each show() runs the base
 * refreshView.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import main.java.com.selvavia._new_ui.module_shopping.Fragment_ShoppingList;

public class ShoppingViewPending extends ShoppingViewBase{

	public ShoppingViewPending(Fragment_ShoppingList fragment){
		super(fragment, "P");
		super.initView();
	}

	@Override
	public void show() {
		super.refreshView();

	}

}
