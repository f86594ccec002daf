package main.java.com.selvavia._new_ui.static_fx;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Soft keyboard helpers: showFocus focuses a field and opens the keyboard for it, hideFocus
 * clears the focus and closes the keyboard.
 */
public class EditFx {

	public static void showFocus (Context context, View view) {
		try {
			if (view == null) {
				return;
			}
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		} catch (Exception e) {
			Log.e("EditFx.showFocus", e.toString());
		}
	}

	/**
	 * The view may be null (getCurrentFocus() gives null when nothing has focus); the keyboard is
	 * then closed through the activity's window.
	 */
	public static void hideFocus (Context context, View view) {
		try {
			View target = view;
			if (target == null && context instanceof Activity) {
				target = ((Activity) context).getWindow().getDecorView();
			}
			if (target == null) {
				return;
			}
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
			}
			if (view != null) {
				view.clearFocus();
			}
		} catch (Exception e) {
			Log.e("EditFx.hideFocus", e.toString());
		}
	}
}
