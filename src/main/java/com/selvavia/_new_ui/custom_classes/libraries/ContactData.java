/*
 * Loads one contact's display name, identifiers and phone numbers from the Android contacts
 * provider into public fields, then offers them for sharing, calling or texting. A getContactData
 * overload fills URI, _ID, LOOKUP_KEY, DISPLAY_NAME and PhoneNumberList, and the later instance
 * methods read that state, so they act on whatever the last load left behind. Each number is
 * stored through addNumber as a ContentValues with NUMBER and TYPE keys. numbers() flattens that
 * list into "number - label" strings, which callSmsPrompt shows in a dialog and callSms parses
 * back into a number. The static helpers search the provider by number and use no instance state.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.WindowManager;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class ContactData {
    /**
     * Set only when a load finds at least one row. A later load that finds nothing does not reset
     * it, but the number list is still cleared, so valid() then returns false.
     */
    public Uri URI;
    public long _ID;
    public String LOOKUP_KEY;
    public String DISPLAY_NAME;
    /**
     * Entries hold NUMBER (passed through PhoneNumberCleaner.format) and TYPE (a type label) in
     * insertion order; index 0 is the number communicate() uses.
     */
    public ArrayList<ContentValues> PhoneNumberList;
    protected Context mContext;

    public ContactData(Context context) {
        this.mContext = context;

        URI = null;

        _ID = 0;
        LOOKUP_KEY = "";
        DISPLAY_NAME = "";

        PhoneNumberList = new ArrayList<ContentValues>();
    }

    /**
     * True only after a load that set URI and produced at least one number; a contact found
     * without numbers counts as invalid.
     */
    public boolean valid() {
        return URI != null && PhoneNumberList != null && PhoneNumberList.size() > 0;
    }

    /**
     * Resolves a contact id and lookup key to the provider's current lookup URI by querying the
     * given lookup URI and rebuilding it from the returned row's _ID and LOOKUP_KEY. Returns null
     * when no row comes back or any exception is thrown, and closes the cursor whenever one was
     * returned.
     */
    public Uri getMainContactURI(int ContactID, String LOOKUP_KEY) {
        Uri mainContactUri = null;
        Cursor contactCursor;
        try {
            Uri contactUri = ContactsContract.Contacts.getLookupUri(ContactID, LOOKUP_KEY);
            contactCursor = mContext.getContentResolver().query(contactUri, null, null, null, null);
            try {
                if (contactCursor != null && contactCursor.getCount() > 0) {
                    if (contactCursor.moveToFirst()) {
                        long mainContactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String mainContactLookupKey = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        mainContactUri = ContactsContract.Contacts.getLookupUri(mainContactId, mainContactLookupKey);
                    }
                }
            } finally {
                if (contactCursor != null)
                    contactCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mainContactUri;
    }

    /**
     * Appends the id to Phone.CONTENT_URI, so the id names a phone data row rather than a contact;
     * for example, 42 addresses the phone row with _ID 42.
     */
    public void getContactData(int CONTACT_ID) {
        Uri contctUri = Uri.parse(ContactsContract.CommonDataKinds.Phone.CONTENT_URI + "/" + String.valueOf(CONTACT_ID));
        if (contctUri != null) {
            getContactData(contctUri);
        }
    }

    /**
     * A null or empty string becomes "" before parsing, so a null argument never reaches
     * Uri.parse.
     */
    public void getContactData(String uriString) {
        if (TextUtils.isEmpty(uriString))
            uriString = "";
        getContactData(Uri.parse(uriString));
    }

    /**
     * Clears the number list, queries the URI and reads only its first row. A phone data row,
     * whose cursor has a NUMBER column, yields exactly that one number. A contact row has no such
     * column, so it triggers a second query for every phone row whose CONTACT_ID equals the _ID
     * just read. A null or empty cursor leaves the other fields as they were.
     */
    public void getContactData(Uri contctUri) {
        PhoneNumberList.clear();

        Cursor cursor = mContext.getContentResolver().query(contctUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    URI = contctUri;
                    // For a phone row this is the data row id; for a contact row it is the contact
                    // id, which the CONTACT_ID filter below depends on.
                    _ID = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    LOOKUP_KEY = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));

                    DISPLAY_NAME = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    //If the URI is for a Phone (contentType="vnd.android.cursor.item/phone_v2"), the cursor carries the number itself
                    int indexColPHONE = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    if (indexColPHONE >= 0) {  //if cursor.getColumnIndex(Phone.NUMBER) existis, then it's a specific phone, or the simple contact itself
                        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        // getTypeLabel turns the numeric type into a label, using customLabel for
                        // custom types; an empty result falls back to "Mobile".
                        String phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, customLabel);
                        if (phoneType.equals("")) phoneType = "Mobile";
                        // Dashes, spaces and parentheses are stripped before addNumber, so "(555)
                        // 123-4567" becomes "5551234567"; other characters such as "+" are kept.
                        addNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(" ", "").replace("(", "").replace(")", ""), phoneType);
                    } else {
                        //else the uri is for a simple contact, then check if it has multiple numbers and display them
                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            //get the phone numbers in extraPhones
                            Cursor extraPhones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + String.valueOf(_ID),
                                    null,
                                    null);
                            try {
                                if (extraPhones.getCount() > 0) {

                                    //keep the numbers, since there may be repeated numbers, then only display if not already displayed
                                    ArrayList<String> tmpExists = new ArrayList<String>();

                                    String number;
                                    // Duplicates are compared after stripping, so "555-1234" and
                                    // "555 1234" become one entry, and the first row's label is
                                    // the one kept.
                                    while (extraPhones != null && extraPhones.moveToNext()) {
                                        int type = extraPhones.getInt(extraPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                        String customLabel = extraPhones.getString(extraPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                        String phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, customLabel);
                                        if (phoneType.equals("")) phoneType = "Mobile";
                                        number = extraPhones.getString(extraPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
                                        if (tmpExists.indexOf(number) < 0) {
                                            addNumber(number, phoneType);
                                        }
                                        tmpExists.add(number);
                                    }
                                } else {
                                    //no phone rows found for the contact: fall back to a number on the contact cursor, if any
                                    if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) >= 0) {
                                        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                        String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                        String phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, customLabel);
                                        if (phoneType.equals("")) phoneType = "Mobile";
                                        addNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(" ", "").replace("(", "").replace(")", ""), phoneType);
                                    }
                                }
                            } finally {
                                if (extraPhones != null) {
                                    extraPhones.close();
                                }
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns "" instead of null when nothing has been loaded, so callers can store or compare the
     * result as text.
     */
    public String getUri() {
        return URI == null ? "" : URI.toString();
    }

    /**
     * Appends an empty ContentValues and fills it through the last index; NUMBER goes through
     * PhoneNumberCleaner.format, while TYPE is stored as given.
     */
    public void addNumber(String Number, String PhoneType) {
        PhoneNumberList.add(new ContentValues());
        PhoneNumberList.get(PhoneNumberList.size() - 1).put("NUMBER", PhoneNumberCleaner.format(Number));
        PhoneNumberList.get(PhoneNumberList.size() - 1).put("TYPE", PhoneType);
    }

    /**
     * Builds the name, then one "number -label" line per entry, with each line ending in CRLF, for
     * example "Ann\r\n5551234 -Mobile\r\n". The text is sent through the system chooser, started
     * from mContext.
     */
    public void share() {
        String msg = "";
        msg += DISPLAY_NAME + "\r\n";
        for (int i = 0; i < PhoneNumberList.size(); i++) {
            msg += PhoneNumberList.get(i).getAsString("NUMBER") + " -" + PhoneNumberList.get(i).getAsString("TYPE") + "\r\n";
        }
        Intent msgIntent = new Intent(Intent.ACTION_SEND);
        msgIntent.setType("text/plain");
        msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
        mContext.startActivity(Intent.createChooser(msgIntent, Lang.getString(mContext, R.string.action_share_via)));
    }

    /**
     * Any exception thrown by the callback is swallowed, so a failing follow-up action never
     * reaches the caller.
     */
    public void runIf(Runnable run) {
        if (run != null) {
            try {
                run.run();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the first stored number only; with an empty list, get(0) throws and the catch turns the
     * call into a silent no-op.
     */
    public void communicate(int modeid, String body, CommunicationUtils.CommunicationListener mListener) {
        try {
            CommunicationUtils.communicate(mContext, modeid, PhoneNumberList.get(0).getAsString("NUMBER"), body, "", "", "", "", "", mListener);
        } catch (Exception e) {
        }
    }


    /**
     * Shorthand for the full overload, with no follow-up action and no lock-screen flags.
     */
    public void callSmsPrompt(final String mode, final String body, CommunicationUtils.CommunicationListener mListener) {
        callSmsPrompt(mode, body, null, false, mListener);
    }

    /**
     * One entry from numbers() is used directly; several open a list dialog, titled for calling
     * when mode is Intent.ACTION_CALL and for messaging otherwise. run executes only after callSms
     * accepts a number. An empty list still reaches callSms as a single empty entry, which shows
     * the invalid-number toast.
     */
    public void callSmsPrompt(final String mode, final String body, final Runnable run, boolean bNeedOverlay, CommunicationUtils.CommunicationListener mListener) {
        final String[] tmpNumbers = this.numbers();
        if (tmpNumbers.length == 0) {
            return;
        } else if (tmpNumbers.length == 1) {
            if (callSms(mode, tmpNumbers[0], body, mListener))
                runIf(run);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mode.equals(Intent.ACTION_CALL) ? Lang.getString(mContext, R.string.label_callto) : Lang.getString(mContext, R.string.label_smsto));
            builder.setItems(tmpNumbers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInt, int item) {
                    try {
                        if (callSms(mode, tmpNumbers[item], body, mListener))
                            runIf(run);
                        // The dialog is cancelled after the attempt, whether or not callSms
                        // accepted the number.
                        dialogInt.cancel();
                    } catch (Exception ex) {
                        Log.e("btnCall", ex.toString(), ex);
                    }
                }
            });
            AlertDialog alert = builder.create();
            // These flags let the dialog show over the keyguard, dismiss a non-secure keyguard,
            // wake the screen and go fullscreen. They are set on the created dialog before show().
            if(bNeedOverlay) {
                alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            alert.show();
        }
    }

    /**
     * Passes mode code 1 to CommunicationUtils.communicate for Intent.ACTION_CALL and 2 for any
     * other mode, along with DISPLAY_NAME. Returns false after a toast when the number is too
     * short.
     */
    private boolean callSms(String mode, String number, String body, CommunicationUtils.CommunicationListener mListener) {
        // Drops the " - label" suffix from a numbers() entry by keeping the text before the first
        // " - ".
        if (number.contains(" - ")) {
            // For example, "5551234 - Mobile" becomes "5551234".
            number = number.split(" - ")[0].trim();
        }
        // Anything under three characters is rejected: "12" and the empty entry fail, while "123"
        // passes.
        if (number.equals("") || number.length() < 3) {
            MsgHelper.ToastIt(Lang.getString(mContext,R.string.msg_invalid_number));
            return false;
        } else {
            CommunicationUtils.communicate(mContext, mode.equals(Intent.ACTION_CALL) ? 1 : 2, number, body, DISPLAY_NAME, "", "", "", "", mListener);
            return true;
        }
    }

    /**
     * Java's split drops the trailing empty piece left by the final "-x-", so two entries give
     * ["5551234 - Mobile", "5559876 - Work"].
     */
    public String[] numbers() {
        return numbersStr().split("-x-");
    }

    /**
     * Concatenates one formatted entry per stored number, in list order; an empty list gives "".
     */
    public String numbersStr() {
        String tmpNumbers = "";
        for (int i = 0; i < PhoneNumberList.size(); i++) {
            tmpNumbers += numbersStr(PhoneNumberList.get(i).getAsString("NUMBER"), PhoneNumberList.get(i).getAsString("TYPE"));
        }
        return tmpNumbers;
    }

    /**
     * For example, ("5551234", "Mobile") gives "5551234 - Mobile-x-"; callSms relies on the " - "
     * to recover the number.
     */
    public String numbersStr(String Number, String Label) {
        return Number + " - " + Label + "-x-";
    }

    /**
     * Matches NUMBER or NORMALIZED_NUMBER by substring LIKE against both the raw input and its
     * formatted form, with spaces removed before formatting. Returns the first row's name, or the
     * input itself when nothing matches or anything throws; a null input therefore comes back as
     * null. A short input such as "123" can match several contacts, and the provider's first row
     * wins.
     */
    public static String getName(Context context,String incomingNumber) {
        String name = incomingNumber;
        Cursor cursor = null;
        try {
            String formattedNumber = PhoneNumberCleaner.format(incomingNumber.replace(" ", ""));
            String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
            String[] selectionArgs = new String[]{"%" + incomingNumber + "%", "%" + incomingNumber + "%", "%" + formattedNumber + "%", "%" + formattedNumber + "%"};
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, selectionArgs, "");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
        } catch (Exception ex) {
            Log.e("getName", ex.toString());
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Log.e("getName", ex.toString());
                    name = incomingNumber;
                }
            }
        }
        return name;
    }

    /**
     * Reads LAST_TIME_CONTACTED for the contact whose _ID equals id; returns 0 when the contact is
     * absent, the query throws or closing throws.
     */
    public static long getLastUsed(Context context, int id) {
        long lastUsed = 0;
        Cursor cursor = null;
        try {
            String where = ContactsContract.Contacts._ID + "=" + String.valueOf(id);
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, where, null, "");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastUsed = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
            }
        } catch (Exception ex) {
            Log.e("getName", ex.toString());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Log.e("getName", ex.toString());
                    lastUsed = 0;
                }
            }
        }
        return lastUsed;
    }

    /**
     * Finds the first phone row matching the number, using the same substring rules as getName but
     * without stripping spaces. It takes that row's CONTACT_ID, then queries Contacts by that id
     * to read LOOKUP_KEY and build the lookup URI. Returns null on no match or on any exception,
     * including one from closing.
     */
    public static Uri getLookupUri(Context context, String incomingNumber) {
        Uri lookupUri = null;
        Cursor cursor = null;
        Cursor lookupCursor = null;
        try {
            String formattedNumber = PhoneNumberCleaner.format(incomingNumber);
            String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
            String[] numberArgs = new String[]{"%" + incomingNumber + "%", "%" + incomingNumber + "%", "%" + formattedNumber + "%", "%" + formattedNumber + "%"};
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, numberArgs, "");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                where = ContactsContract.Contacts._ID + " = ?";
                String[] selectionArgs = new String[]{contactId + ""};
                lookupCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, where, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + "");
                if (lookupCursor != null) {
                    try {
                        if (lookupCursor.getCount() > 0) {
                            if (lookupCursor.moveToFirst()) {
                                String displayContactLookupKey = lookupCursor.getString(lookupCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                lookupUri = ContactsContract.Contacts.getLookupUri(contactId, displayContactLookupKey);
                            }
                        }
                    } finally {
                        if (lookupCursor != null) {
                            lookupCursor.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("getLookupUri", ex.toString());
            lookupUri = null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Log.e("getLookupUri", ex.toString());
                    lookupUri = null;
                }
            }
        }
        return lookupUri;
    }

    /**
     * Uses the same substring search, restricted to rows of the account type named in the filter.
     * Returns the first match's CONTACT_ID, or 0 when none matches or anything throws.
     */
    public static int getWAContact(Context context, String incomingNumber) {
        int contactId = 0;
        Cursor cursor = null;
        try {
            String formattedNumber = PhoneNumberCleaner.format(incomingNumber);
            String where = "account_type='com.whatsapp' AND (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?) ";
            String[] selectionArgs = new String[]{"%" + incomingNumber + "%", "%" + incomingNumber + "%", "%" + formattedNumber + "%", "%" + formattedNumber + "%"};
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, selectionArgs, "");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                }
            }
        } catch (Exception ex) {
            Log.e("getUri", ex.toString());
            contactId = 0;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Log.e("getUri", ex.toString());
                    contactId = 0;
                }
            }
        }
        return contactId;
    }

}
