/*
 * Wraps one indeterminate ProgressDialog that the user can't cancel. get builds a new dialog on
 * each call, so the caller must keep the instance to hide it later. Each method catches and prints
 * any exception and returns this, so calls can be chained.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {
    private final ProgressDialog progressDialog;

    public static ProgressHelper get(Context context) {
        return new ProgressHelper(context);
    }

    private ProgressHelper(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    public ProgressHelper title(int res) {
        try {
            progressDialog.setTitle(res);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    public ProgressHelper title(String title) {
        try {
            progressDialog.setTitle(title);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * Sets the dialog title from a resource and shows it; the String version does the same with
     * plain text.
     */
    public ProgressHelper show(int res) {
        title(res);
        return show();
    }

    public ProgressHelper show(String title) {
        title(title);
        return show();
    }

    public ProgressHelper show() {
        try {
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * Closes the dialog with dismiss(), so it is not left open after the task ends.
     */
    public ProgressHelper hide() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }
}
