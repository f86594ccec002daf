/*
 * Launches an external business-card reader and then opens whichever contact it saved. onCreate
 * records the newest contact before starting the reader. When the reader returns, onActivityResult
 * looks up the newest contact again. If the ID has changed, that contact is shown; if not, the
 * activity just closes. When no installed activity matches the reader's component, a dialog offers
 * to open the store page for its package instead, and every choice in that dialog closes the
 * activity.
 */
package main.java.com.selvavia._new_ui.activities.tools;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.johnnysapp.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_CardReader extends ActivityEx {

    public static final String DFLT_BizCardReader = "com.intsig.BCRLite";
    public static final String DFLT_BizCardReaderI = "com.intsig.camcard.OpenInterfaceActivity";

    /**
     * Order sets priority: findTargetAppPackage returns the first entry that resolves, and
     * showDownloadDialog falls back to entry 0.
     */
    public static final List<String> TARGET_ALL_KNOWN = list(DFLT_BizCardReader);
    /**
     * Snapshot of the newest contact taken in onCreate, before the reader runs; openLastContact
     * compares against it to detect a newly saved card.
     */
    private ContactInfo LAST_CONTACT = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before showCardReader so the baseline predates any contact the reader adds.
        LAST_CONTACT = getLastContact();
        showCardReader();
    }

    private static List<String> list(String... ss)
    {
        return Collections.unmodifiableList(Arrays.asList(ss));
    }

    /**
     * Treats the row with the highest _ID as the newest contact by sorting descending and taking
     * one row. If the query throws or returns no rows (moveToFirst fails, so reading a column
     * throws), the exception is swallowed and the default ContactInfo with ID 0 is returned.
     */
    private ContactInfo getLastContact()
    {
        ContactInfo CI = new ContactInfo(0, "");
        Cursor c = null;
        try
        {
            c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                           null, null, null, "_id DESC LIMIT 1");
            if (c != null) {
                c.moveToFirst();
                int idIndex = c.getColumnIndex(ContactsContract.Contacts._ID);
                CI._ID = c.getLong(idIndex);
                int lookupKeyIndex = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                CI.LOOKUP_KEY = c.getString(lookupKeyIndex);
            }
        } catch (Exception e) {} finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {}
        }

        return CI;
    }

    /**
     * Equal IDs mean no contact was added since onCreate. For example, baseline 120 and current
     * 120 just finish, while a current 121 opens contact 121 and then finishes.
     */
    public void openLastContact()
    {
        ContactInfo lastContact = getLastContact();
        if (lastContact._ID == LAST_CONTACT._ID) // NO CARD WAS READ
            finish();
        else {
            // A lookup URI built from the ID plus lookup key lets the contacts viewer still find
            // the row if the raw ID is remapped.
            Uri contactUri = ContactsContract.Contacts.getLookupUri(lastContact._ID, lastContact.LOOKUP_KEY);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            openLastContact();
        } catch (Exception e) {
            Log.e("onActivityResult", e.toString());
        }
    }

    /**
     * Holds the two values needed to build a lookup URI; the fields are public and mutable so
     * getLastContact can fill them in after construction.
     */
    private  class ContactInfo
    {
        public long _ID;
        public String LOOKUP_KEY;

        public ContactInfo(long _ID, String LOOKUP_KEY)
        {
            this._ID = _ID;
            this.LOOKUP_KEY = LOOKUP_KEY;
        }
    }

    /**
     * Opens the card reader app, or offers to install it when it is missing
     */
    public AlertDialog showCardReader() {
        Intent intent = new Intent();
        // The explicit component limits resolution to the reader's own entry activity, so
        // findTargetAppPackage matches only when that exact activity exists.
        intent.setComponent(new ComponentName(DFLT_BizCardReader, DFLT_BizCardReaderI));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        String target = findTargetAppPackage(intent);

        if (target == null) {
            return showDownloadDialog();
        }

        intent.setPackage(target);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Ask the reader to finish once the contact is saved
        intent.putExtra("finishActivityOnSaveCompleted", true);

        startActivityForResult(intent, 5000);
        return null;
    }

    /**
     * Returns the first known package that has an activity matching the intent with
     * MATCH_DEFAULT_ONLY, or null when none match or the query returns null.
     */
    private String findTargetAppPackage(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> availableApps =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (availableApps != null) {
            for (String targetApp : TARGET_ALL_KNOWN) {
                if (contains(availableApps, targetApp)) {
                    return targetApp;
                }
            }
        }
        return null;
    }

    /**
     * Compares against each match's activityInfo package name, so an activity from any other
     * package never counts.
     */
    private static boolean contains(Iterable<ResolveInfo> availableApps, String targetApp) {
        for (ResolveInfo availableApp : availableApps) {
            String packageName = availableApp.activityInfo.packageName;
            if (targetApp.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle(R.string.msg_install_card_reader);
        downloadDialog.setMessage(R.string.msg_install_card_reader_more);
        downloadDialog.setPositiveButton(R.string.action_yes_have, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String packageToInstall = DFLT_BizCardReader;
                // Falls back to the first known package whenever the default is not listed, so the
                // store link always names a listed package.
                if (!TARGET_ALL_KNOWN.contains(packageToInstall)) {
                    packageToInstall = TARGET_ALL_KNOWN.get(0);
                }
                Uri packageURI = Uri.parse("market://details?id=" + packageToInstall);
                Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.e("showDownloadDialog", "Google Play is not installed; cannot install " + packageToInstall);
                }
                // Finishes whether or not the store intent started, so the activity never stays
                // open behind the dialog.
                finish();

            }
        });
        downloadDialog.setNegativeButton(R.string.action_no_have, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Cancelling by back or an outside tap is routed to finish, the same as the negative
        // button.
        downloadDialog.setCancelable(true);
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        return downloadDialog.show();
    }
}
