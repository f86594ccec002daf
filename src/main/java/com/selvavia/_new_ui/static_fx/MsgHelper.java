/*
 * Shows user messages either as long toasts or as an alert dialog with one OK button, catching
 * exceptions so that a failed display does not reach the caller. The overloads without a Context
 * use ActivityEx.appContext. The toast overloads retry with that context when the given one
 * throws.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

@SuppressWarnings("UnusedDeclaration")
public class MsgHelper {

	//ToastIt Messages
	public static void ToastIt (String MessageString) {
		ToastIt(ActivityEx.appContext, MessageString);
	}

	public static void ToastIt (int MessageID) {
		ToastIt(ActivityEx.appContext, MessageID);
	}

	public static void ToastIt (Context appContext, String MessageString) {
		try {
			Toast.makeText(appContext, MessageString, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			// The first failure is only logged, and then a second attempt follows.
			Log.d("ToastIt", ex.toString());
			try {
				Log.d("ToastIt", "Trying Method2");
				// The retry uses ActivityEx.appContext. If it throws as well, the text is only
				// written to the log.
				Toast.makeText(ActivityEx.appContext, MessageString, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.d("ToastIt", e.toString());
				Log.d("ToastIt:Message", MessageString);
			}
		}
	}

	public static void ToastIt (Context context, int MessageID) {
		try {
			Toast.makeText(context, MessageID, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Log.d("ToastIt", ex.toString());
			try {
				Log.d("ToastIt", "Trying Method2");
				// Same retry as the String overload, but the message is given as a resource id.
				Toast.makeText(ActivityEx.appContext, MessageID, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.d("ToastIt", e.toString());
				// Logs the text resolved from the resource id, so the message that could not be
				// shown can still be read.
				Log.d("ToastIt:Message", Lang.getString(context, MessageID));
			}
		}
	}

	// Shows a dialog with an 'OK' button
	public static void showMessage (String message) {
		showMessage(ActivityEx.appContext, message);
	}

	public static void showMessage (Context context, String message) {
		// Uses the app name as the dialog title.
		showMessage(context, R.string.app_name, message);
	}

	public static void showMessage (Context context, int titleRes, String message) {
		try {
			// The OK button has no listener, so tapping it only dismisses the dialog. Any
			// exception while building or showing the dialog is logged and dropped, with no retry.
			new AlertDialog.Builder(context)
				.setTitle(Lang.getString(context, titleRes))
				.setMessage(message)
				.setPositiveButton(R.string.action_ok, null)
				.show();
		} catch (Exception ex) {
			Log.d("showMessage", ex.toString());
		}
	}
}
