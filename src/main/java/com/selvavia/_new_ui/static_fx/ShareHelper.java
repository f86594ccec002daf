/*
 * Sends a piece of text out of the app along one of several routes picked by a numeric code, and
 * starts the screens that share synced scribbles, shopping lists and medications. The code-based
 * shareVia adds an app-name suffix and then dispatches: copying to the clipboard, a call-log or
 * contact-group picker, a direct messaging route, or the system share chooser. Code
 * SHARE_VIA_CHOOSE, and any code not handled, falls back to the dialog overload, which lists the
 * routes and calls back into the code-based overload with the chosen position plus one. The copy
 * and chooser routes also record the text in Table_QuickShareRecent.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ShareCompat;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_QuickShareRecent;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_contact_groups.Fragment_ContactGroups;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_Activity_ShareHelper;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Activity_ShareHelper;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_Activity_ShareHelper;

public class ShareHelper {

    /**
     * Each code is one more than the one before it, so dialog position p maps to code p+1
     * (position 0 gives SHARE_VIA_RECENT_CALLS). Reordering these constants changes what each
     * dialog item does.
     */
    public static final int SHARE_VIA_CHOOSE = 0;

    public static final int SHARE_VIA_RECENT_CALLS = SHARE_VIA_CHOOSE + 1; //1
    public static final int SHARE_VIA_GROUPS = SHARE_VIA_RECENT_CALLS + 1; //2
    public static final int SHARE_VIA_COPY = SHARE_VIA_GROUPS + 1; //3
    public static final int SHARE_VIA_WA = SHARE_VIA_COPY + 1; //4
    public static final int SHARE_VIA_APPS = SHARE_VIA_WA + 1; //5


    public static void shareVia(final Activity activity, final String textIn_, int shareViaCode) {
        try {
            // A null input becomes "" so the suffix is still added. For example "Milk" becomes
            // "Milk\n -shared from " followed by the localized app name.
            final String textIn = (textIn_ == null ? "" : textIn_) + "\n -shared from " + Lang.getString(activity, R.string.app_name);
            switch (shareViaCode) {
                case SHARE_VIA_COPY:
                    copy(activity, textIn, "JA_SHARE_VIA");
                    Table_QuickShareRecent.setIf(activity, "", textIn,"F");
                    break;
                case SHARE_VIA_RECENT_CALLS:
                    // The picker opens only if the call-log permission is held when the callback
                    // runs. If it is refused, nothing further happens.
                    PermissionManager.getInstance(activity).set(new PermissionManager.AfterPermissions() {
                        @Override
                        public void afterResult(int afterPermissionId) {
                            if (PermissionManager.hasSelfPermission(activity, PermissionManager.PERMISSION_CALL_LOG)) {
                                Intent intent = new Intent(activity, Activity_CallLogSMSContactPick.class);
                                intent.putExtra(Intent.EXTRA_TEXT, textIn);
                                // Both pickers receive the suffixed text plus SMS_AFTER=true.
                                intent.putExtra("SMS_AFTER", true);
                                activity.startActivity(intent);
                            }
                        }
                    }).request(PermissionManager.PERMISSION_CALL_LOG);
                    break;
                case SHARE_VIA_GROUPS:
                    Intent intentCg = new Intent(activity, Activity_ContactGroups.class);
                    intentCg.putExtra("VIEW_MODE", Fragment_ContactGroups._VIEW_MODE_PICK);
                    intentCg.putExtra(Intent.EXTRA_TEXT, textIn);
                    intentCg.putExtra("SMS_AFTER", true);
                    activity.startActivity(intentCg);
                    break;
                case SHARE_VIA_WA:
                    CommunicationUtils.communicate(activity, CommunicationUtils.CM_TYPE_WA, "", textIn, "",
                            "", "", "", "", null);
                    break;
                case SHARE_VIA_APPS:
                    ShareCompat.IntentBuilder
                            .from(activity)
                            .setText(textIn)
                            .setType("text/plain")
                            .setChooserTitle(R.string.action_share)
                            .startChooser();
                    Table_QuickShareRecent.setIf(activity, "", textIn,"F");
                    break;

                // Passes the caller's original text, not textIn. The dialog's choice comes back
                // here and adds the suffix, so the text carries it only once.
                default:
                    shareVia(activity, textIn_);
                    break;
            }
        } catch (Exception e) {
            Log.e("shareVia", e.toString());
        }
    }


    public static void shareVia(final Activity activity, final String textIn){
        try {
            // The direct-messaging item appears only when hasWhatsApp finds a launch intent. The
            // dialog therefore has five items or four.
            final boolean hasWA = StaticFxs.hasWhatsApp(activity);
            String[] shareContactsOptions;
            if(hasWA){
                shareContactsOptions = new String[]{
                        Lang.getString(activity, R.string.action_share_to_recent),
                        Lang.getString(activity, R.string.action_share_to_groups),
                        Lang.getString(activity, R.string.action_copy_to_clipboard),
                        Lang.getString(activity, R.string.action_whatsapp),
                        Lang.getString(activity, R.string.action_more_options)};
            } else {
                shareContactsOptions = new String[]{
                        Lang.getString(activity, R.string.action_share_to_recent),
                        Lang.getString(activity, R.string.action_share_to_groups),
                        Lang.getString(activity, R.string.action_copy_to_clipboard),
                        Lang.getString(activity, R.string.action_more_options)};
            }
            // Any failure while building or showing the dialog is swallowed with no log.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.action_share_via)
                    .setItems(shareContactsOptions,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without WhatsApp, the 4th item is "more options"
                                    if(which == 3 && !hasWA) which++;

                                    shareVia(activity, textIn, which+1);
                                }
                            }).show();
        } catch (Exception e) {
        }

    }

    public static void copy(Context context, String textIn, String title) {
        copy(context, textIn, title, false);
    }

    /**
     * Puts textIn on the clipboard under the label title, then confirms. With showToast true the
     * confirmation goes through MsgHelper.showMessage with the copied text; otherwise only a short
     * "copied" toast appears. Errors are logged and no confirmation is shown.
     */
    public static void copy(Context context, String textIn, String title, boolean showToast) {
        try {
            ClipData clip = ClipData.newPlainText(title, textIn);
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clip);

            if(showToast) MsgHelper.showMessage(context, R.string.msg_copied, textIn);
            else MsgHelper.ToastIt(context, Lang.getString(context, R.string.msg_copied));

            Table_QuickShareRecent.setIf(context, "", textIn,"F");
        } catch (Exception e) {
            Log.e("copy", e.toString());
        }
    }


    /**
     * Opens the scribble share screen with the local id under "ID", but only when
     * Activity_Login.checkPhoneWarningAndShow returns true. The same gate and pattern apply to
     * shopping lists and medications below. Errors are printed and their message is toasted.
     */
    public static void shareSyncScribble(Activity activity, int scribbleLocalId) {
        try {
            if(Activity_Login.checkPhoneWarningAndShow(activity, Activity_Login.WR_FROM_SHARE))
            {
                Intent sharingService = new Intent(activity, Scribble_Activity_ShareHelper.class);
                sharingService.putExtra("ID", scribbleLocalId);
                activity.startActivity(sharingService);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MsgHelper.ToastIt(e.getMessage());
        }
    }

    public static void shareSyncShoppingList(Activity activity, int shoppingListLocalId) {
        try {
            if(Activity_Login.checkPhoneWarningAndShow(activity, Activity_Login.WR_FROM_SHARE))
            {
                Intent sharingService = new Intent(activity, ShoppingList_Activity_ShareHelper.class);
                sharingService.putExtra("ID", shoppingListLocalId);
                activity.startActivity(sharingService);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MsgHelper.ToastIt(e.getMessage());
        }
    }

    public static void shareSyncMedication(Activity activity, int medicationLocalId) {
        try {
            if(Activity_Login.checkPhoneWarningAndShow(activity, Activity_Login.WR_FROM_SHARE))
            {
                Intent sharingService = new Intent(activity, Medication_Activity_ShareHelper.class);
                sharingService.putExtra("ID", medicationLocalId);
                activity.startActivity(sharingService);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MsgHelper.ToastIt(e.getMessage());
        }
    }
}
