/*
 * Finds phone numbers in free text and contact data and hands them to calls, SMS, WhatsApp, email
 * and the contacts app. extractNumbers scans text for runs of digits and returns records with the
 * number, its surrounding line text and its offsets. promptCallSMS and showMoreNumbers turn these
 * records into tap lists, and the two dialogs can reopen each other. A choice ends in communicate,
 * the clipboard or saveToContacts. communicate calls the listener's before and after around
 * starting an intent and records sent messages in the quick-share recents table. searchContact
 * groups contacts-provider rows into one list per contact for ShowSearchContacts, and pickContact
 * with getPickContactResult wraps the in-app contact picker.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.WindowManager;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.database.Table_QuickShareRecent;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

/**
 * All members are static and the class keeps no state of its own, so each dialog carries what it
 * needs in the final parameters its click listener captures.
 */
public class CommunicationUtils {

    /**
     * The call and SMS codes equal the tapped item index plus one, which lets promptCallSMS pass
     * which + 1 straight to communicate. CM_TYPE_SMS opens the in-app messaging screen, while
     * CM_TYPE_SMS_SEND hands off to the system SMS app.
     */
    public static final int CM_TYPE_CALL = 1;
    public static final int CM_TYPE_SMS = 2;
    public static final int CM_TYPE_EMAIL = 3;
    public static final int CM_TYPE_WA = 4;
    public static final int CM_TYPE_SMS_SEND = 5;

    public interface CommunicationListener{
        // before is called ahead of the action, after with its result; the return value of before is not used
        boolean before(int type, String Number);
        /**
         * success is true once an intent started without an exception, not when a call connects or
         * a message is delivered.
         */
        void after(int type, String Number, boolean success);
    }

    /**
     * Returns each run of at least minLen characters as a string without separators; a leading '+'
     * also counts toward minLen. Spaces, '-', '(' and ')' inside a run are skipped, while any
     * other character ends it, and that includes a newline, since isSpaceChar is false for it.
     * Example with minLen 7: "Call +1 (555) 123-4567." gives "+15551234567" once the final '.'
     * closes the run.
     */
    public static ArrayList<String> extractNumbersOnly(String string, int minLen) {
        ArrayList<String> numbers = new ArrayList<>();
        // The padding ends in letters, so a run that reaches the end of the input is still closed
        // and added inside the loop.
        string += " \n\nxxxx";
        // Digits may be separated by spaces, '-', '(' and ')'; a number may start with '+'
        String possibleNumber = "";
        // preSpans counts every character since the last terminator, digits and separators alike;
        // it is 0 only right after a reset.
        int preSpans = 0, numbersCount = 0, startIndex = -1;
        char ch = 0;
        for (int i = 0; i < string.length(); i++) {
            ch = string.charAt(i);
            // A '+' is taken only while the run has no digit yet; after that it falls to the
            // terminator branch, so with minLen 3 "123+456" yields "123" and "456".
            if (Character.isDigit(ch) || (ch == '+' && (preSpans == 0 || numbersCount == 0))) {
                if (startIndex < 0 || preSpans == 0)
                    startIndex = i;
                possibleNumber += ch;
                numbersCount++;
            } else if (!Character.isSpaceChar(ch) && ch != '-' && ch != '(' && ch != ')') {
                if (numbersCount >= minLen) {
                    // A 13-character run whose terminator is ']' stops the whole scan, so neither
                    // it nor anything after it is returned.
                    if (possibleNumber.length() == 13 && ch == ']') {
                        break;
                    } else {
                        numbers.add(possibleNumber);
                    }
                }
                possibleNumber = "";
                numbersCount = 0;
                preSpans = 0;
                startIndex = -1;
                continue;
            }
            // Reached for digits and separators alike; the terminator branch skips it through
            // continue.
            preSpans += 1;
        }
        if (numbersCount >= minLen && !(possibleNumber.length() == 13 && ch == ']')) {
            numbers.add(possibleNumber);
        }
        return numbers;
    }

    /**
     * Uses the same scanning rules as extractNumbersOnly, but each hit becomes a ContentValues
     * record that showMoreNumbers and saveToContacts read. Each record holds "number", the "pre"
     * and "post" context, a "showtext" joining them, an empty "type", a localized "name", and
     * "index"/"indexEnd" offsets into the unpadded text. Example with minLen 7: "Tel: 555 1234,
     * office" gives number "5551234", pre "Tel: =<< ", post " >>= , office", index 5 and indexEnd
     * 13.
     */
    public static ArrayList<ContentValues> extractNumbers(String string, int minLen) {
        ArrayList<ContentValues> numbers = new ArrayList<>();
        // End indexes refer to the text without the padding
        int originalLength = string.length();
        string += " \n\nxxxx";
        // Digits may be separated by spaces, '-', '(' and ')'; a number may start with '+'
        String possibleNumber = "", preLineText, postLineText;
        int preSpans = 0, numbersCount = 0, startIndex = -1;
        char ch = 0;
        for (int i = 0; i < string.length(); i++) {
            ch = string.charAt(i);
            if (Character.isDigit(ch) || (ch == '+' && (preSpans == 0 || numbersCount == 0))) {
                if (startIndex < 0 || preSpans == 0)
                    startIndex = i;
                possibleNumber += ch;
                numbersCount++;
            } else if (Character.isSpaceChar(ch) || ch == '-' || ch == '(' || ch == ')') {
                preSpans += 1;
                continue;
            } else {
                if (numbersCount >= minLen) {
                    if (!(possibleNumber.length() == 13 && ch == ']')) {
                        // preSpans still holds the count of characters since the previous
                        // terminator, so getPreLineText can find where this run's text began.
                        preLineText = getPreLineText(string, i, preSpans);

                        postLineText = getPostLineText(string, i);

                        ContentValues values = new ContentValues();
                        // Every hit gets the same localized label as its name, and showMoreNumbers
                        // uses it as its dialog title.
                        values.put("name", Lang.getString(ActivityEx.appContext, R.string.action_use_numbers));
                        values.put("type", "");
                        values.put("number", possibleNumber);
                        values.put("showtext", preLineText + possibleNumber + postLineText);
                        values.put("pre", preLineText);
                        values.put("post", postLineText);
                        // index is the first digit or '+'. indexEnd is the terminator's position,
                        // so spaces or dashes after the last digit fall inside the range.
                        values.put("index", startIndex);
                        values.put("indexEnd", (i > (originalLength - 1)) ? originalLength : i);
                        numbers.add(values);
                    } else break;
                }
                possibleNumber = "";
                numbersCount = 0;
                preSpans = 0;
                startIndex = -1;
                continue;
            }
            preSpans += 1;
        }
        if (numbersCount >= minLen && !(possibleNumber.length() == 13 && ch == ']')) {
            preLineText = getPreLineText(string, string.length() - 1, preSpans);

            ContentValues values = new ContentValues();
            values.put("name", Lang.getString(ActivityEx.appContext, R.string.action_use_numbers));
            values.put("type", "");
            values.put("number", possibleNumber);
            values.put("showtext", preLineText + possibleNumber);
            values.put("pre", preLineText);
            values.put("post", "");
            values.put("index", startIndex);
            values.put("indexEnd", originalLength);
            numbers.add(values);
        }
        return numbers;
    }

    /**
     * Builds the "before" context from up to 15 characters ending at i - preSpans, the position
     * just after the previous terminator, so the text normally ends with that terminator, as in
     * "Tel:". Blank text gives "". A slice that crosses a newline keeps only its last line, or
     * gives "" when it ends in whitespace, because the number then starts its own line. Non-empty
     * results get the " =<< " marker that saveToContacts strips.
     */
    public static String getPreLineText(String string, int i, int preSpans) {
        String preLineText;
        int preChars = 15;
        int startIndex = i - preSpans;
        int preIndex = startIndex - preChars;
        if (preIndex < 0) preIndex = 0;
        try {
            // A start of 0 or less means the number begins the text, so nothing precedes it.
            preLineText = (startIndex <= 0) ? "" : string.substring(preIndex, startIndex);
            if (preLineText.trim().equals("")) preLineText = "";
            if (preLineText.contains("\n"))
                if (Character.isWhitespace(preLineText.charAt(preLineText.length() - 1))) {
                    preLineText = "";
                } else {
                    String[] split = preLineText.split("\n");
                    preLineText = split[split.length - 1];
                }
            return preLineText.trim() + (preLineText.trim().equals("") ? "" : " =<< ");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds the "after" context from up to 15 characters starting at i, the terminator itself, so
     * it normally begins with that character, as in ", office". The end is clamped to length - 1,
     * and the padding from extractNumbers keeps real text away from that limit. When the slice
     * crosses a newline and starts with whitespace, such as a terminating newline, nothing is
     * kept. Otherwise only its first line is kept. Non-empty results get the " >>= " prefix.
     */
    public static String getPostLineText(String string, int i) {
        String postLineText;
        int postChars = 15;
        int postIndex = i + postChars;
        try {
            if (postIndex >= string.length()) postIndex = (string.length() - 1);
            postLineText = (i < postIndex) ? string.substring(i, postIndex) : "";
            if (postLineText.trim().equals("")) postLineText = "";
            if (postLineText.contains("\n"))
                if (Character.isWhitespace(postLineText.charAt(0))) {
                    postLineText = "";
                } else {
                    String[] split = postLineText.split("\n");
                    postLineText = split[0];
                }
            return (postLineText.trim().equals("") ? "" : " >>= ") + postLineText.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lets dialog handlers run an optional follow-up without a null check; an exception it throws
     * is swallowed, so the handler still reaches its dialog.cancel().
     */
    public static void runIf(Runnable runnable) {
        try {
            if (runnable != null) {
                runnable.run();
            }
        } catch (Exception ignore) { }
    }

    /**
     * Forwards callFirst as bShowMore and canSaveToContact as bContacts, with no follow-up
     * Runnable and an empty message.
     */
    public static void promptCallSMS(final Context context, final int pos, final String name
             , final String number, final boolean callFirst, final boolean canSaveToContact
             , final ArrayList<ContentValues> allNumbers
             , final boolean lockScreen, final CommunicationListener mListener){
        promptCallSMS(context, pos, name, number, callFirst, canSaveToContact, allNumbers, null, lockScreen, mListener);
    }

    /**
     * Same as the full form with an empty message, so a chosen SMS starts without text.
     */
    public static void promptCallSMS(final Context context, final int pos, final String name
            , final String number, final boolean bShowMore, final boolean bContacts, final ArrayList<ContentValues> numbers
            , final Runnable runAfter, final boolean lockScreen, final CommunicationListener mListener){
        promptCallSMS(context, pos, name, number, bShowMore, bContacts, numbers, "", runAfter, lockScreen, mListener);
    }

    /**
     * Shows the actions for one number. In the chosen string array, the first two entries get
     * "{x}" replaced by the number and start a call or SMS, and the third copies the number.
     * bContacts selects the contact arrays and bShowMore their "more" variants. The handler treats
     * index 3 as showing the other numbers or saving, and index 4 as saving, as far as the array
     * provides them.
     */
    public static void promptCallSMS(final Context context, final int pos, final String name
             , final String number, final boolean bShowMore, final boolean bContacts
             , final ArrayList<ContentValues> numbers
             , final String message, final Runnable runAfter
             , final boolean lockScreen, final CommunicationListener mListener){
		String[] items;
		if(bContacts){
            String[] contact = context.getResources().getStringArray(R.array.call_sms_prompt_c_more);
            contact[0] = contact[0].replace("{x}", number);
            contact[1] = contact[1].replace("{x}", number);
			if(bShowMore) items = contact;
            else {
                contact = context.getResources().getStringArray(R.array.call_sms_prompt_c);
                contact[0] = contact[0].replace("{x}", number);
                contact[1] = contact[1].replace("{x}", number);
                items = contact;
            }
		}else{
            if(bShowMore) {
                String[] more = context.getResources().getStringArray(R.array.call_sms_prompt_more);
                more[0] = more[0].replace("{x}", number);
                more[1] = more[1].replace("{x}", number);
                items = more;
            }
			else{
                String[] plain = context.getResources().getStringArray(R.array.call_sms_prompt);
                plain[0] = plain[0].replace("{x}", number);
                plain[1] = plain[1].replace("{x}", number);
                items = plain;
            }
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(name);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
                    case 0:
                    case 1:
                        // which + 1 maps item 0 to CM_TYPE_CALL and item 1 to CM_TYPE_SMS, so
                        // these two array entries must keep that order.
                        communicate(context, which + 1, number, message, name, "", "", "", "", mListener);
                        runIf(runAfter);
                        break;
                    case 2:
                        // Copying never runs runAfter; the show-more branch below passes it on to
                        // the next dialog instead of running it.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("ScribbleNumber", number);
                        clipboard.setPrimaryClip(clip);
                        MsgHelper.ToastIt(Lang.getString(context, R.string.msg_copied));
                        break;
                    case 3:
                        // In contact or show-more mode, item 3 reopens the number list, which
                        // reopens this prompt with bShowMore true, so the user can move between
                        // the two dialogs. Otherwise item 3 is the save entry.
                        if(bContacts || bShowMore){
                            showMoreNumbers(context, numbers, bContacts, message, runAfter, lockScreen, mListener);
                        }else{
                            // pos indexes numbers, so the saved record is the one this prompt was
                            // opened for.
                            saveToContacts(context, pos, numbers);
                            runIf(runAfter);
                        }
                        break;
                    case 4:
                        saveToContacts(context, pos, numbers);
                        runIf(runAfter);
                        break;
                }
			 // The dialog is cancelled after every choice, including when the choice has just
			 // opened another dialog.
			 dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// These window flags let the prompt show over the lock screen and turn the display on;
		// they are set on the created dialog before show().
		if(lockScreen){
		    alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
		alert.show();
	}

    /**
     * Shorter form with no message and no follow-up Runnable.
     */
    public static void showMoreNumbers(final Context context, final ArrayList<ContentValues> numbers
            , final boolean bContacts, final boolean lockScreen, final CommunicationListener mListener){
        showMoreNumbers(context, numbers, bContacts, "", null, lockScreen, mListener);
    }

	/**
	 * Lists each record's showtext, plus " - type" when type is non-empty, under the first
	 * record's name, and opens promptCallSMS in show-more mode for the tapped record. numbers must
	 * be non-empty, and each record needs a non-null "type", as extractNumbers and searchContact
	 * both provide.
	 */
	public static void showMoreNumbers(final Context context, final ArrayList<ContentValues> numbers
             , final boolean bContacts, final String message, final Runnable runAfter
             , final boolean lockScreen, final CommunicationListener mListener){
		String name = numbers.get(0).getAsString("name"), showText = "";
		// The entries are joined on "--x--" and split back, so a showtext must not contain that
		// marker or the items would no longer line up with numbers.
		for(int i=0; i < numbers.size(); i++)
			showText += (showText.equals("") ? "" : "--x--")+ numbers.get(i).getAsString("showtext")
					 + (numbers.get(i).getAsString("type").equals("") ? "" : " - " + numbers.get(i).getAsString("type"));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(name);
		builder.setItems(showText.split("--x--"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                // which serves both as the list index and as the pos handed on, so saveToContacts
                // in the next prompt picks the same record. The title stays the first record's
                // name.
                promptCallSMS(context, which, numbers.get(0).getAsString("name")
                        , numbers.get(which).getAsString("number")
                        , true, bContacts, numbers
                        , message, runAfter
                        , lockScreen, mListener);
				dialog.cancel();
			}
		});	
		AlertDialog alert = builder.create();
        if(lockScreen){
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
		alert.show();		
	}

	/**
	 * Derives a contact name from the number's surrounding text. For example, pre "Tel: =<< " and
	 * post " >>= , office" become "Tel:" followed by the inner spaces and ", office" once the
	 * markers are removed and the ends trimmed. Errors such as pos outside the list are only
	 * logged.
	 */
	public static void saveToContacts(final Context context, int pos, final ArrayList<ContentValues> allNumbers) {
		try {
            String name = (allNumbers.get(pos).getAsString("pre") + " " + allNumbers.get(pos).getAsString("post"))
                    .replace(">>=", "").replace("=<<", "").trim();
            String number = allNumbers.get(pos).getAsString("number");
			saveToContacts(context, name, number);
		} catch (Exception e) {
            Log.e("saveToContacts",e.toString());
        }	
	}
	
	public static void saveToContacts(final Context context, String name, String number) {
		try {
			// Opens the contacts insert screen with the name and phone filled in; if no app can
			// take it, the error is only logged.
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, Contacts.CONTENT_URI);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number);
			context.startActivity(intent);
		} catch (Exception e) {
            Log.e("saveToContacts",e.toString());
        }
	}

    /**
     * Builds the lookup URI from the id and lookup key and opens the contacts editor on it;
     * failures are only logged.
     */
    public static void editContact(final Context context, long contactId, String lookupKey){
        try {
            editContact(context, Contacts.getLookupUri(contactId, lookupKey));
        } catch (Exception e) {
            Log.e("editContact",e.toString());
        }
    }

    public static void editContact(Context context, Uri lookupUri){
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("editContact",e.toString());
        }
    }

    /**
     * When WhatsApp is installed, shows an SMS/WhatsApp chooser and returns false at once, before
     * the user picks. Otherwise it starts the in-app SMS screen and returns true, so true means
     * that screen was already opened.
     */
    public static boolean SMSorWA(final Context context, final String number, final String message
            , final String title, final CommunicationListener mListener){
        if(StaticFxs.hasWhatsApp(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_share_via)
                    .setItems(new String[]{
                            Lang.getString(context, R.string.action_sms),
                            Lang.getString(context, R.string.action_whatsapp)
                    }, (dialogInterface, i) -> {
                        switch (i) {
                            case 0:
                                communicate(context, CommunicationUtils.CM_TYPE_SMS, number,
                                        message, title, "", "", "", "", mListener);
                                break;
                            case 1:
                                communicate(context, CommunicationUtils.CM_TYPE_WA, number,
                                        message, title, "", "", "", "", mListener);
                                break;
                        }
                    })
                    .setNegativeButton(R.string.action_cancel,null)
                    .show();
        } else {
            communicate(context, CommunicationUtils.CM_TYPE_SMS, number,
                    message, title, "", "", "", "", mListener);
            return true;
        }
        return false;
    }

    /**
     * Calls before, tries to start the intent for comType, then calls after with the outcome; a
     * comType outside the five constants starts nothing and reports false. name and toToken reach
     * only the in-app SMS screen, and subject, cc and bcc only the email intent.
     */
    public static void communicate(final Context context, int comType, String recipient
            , String message, String name, String toToken, String subject
            , String cc, String bcc, final CommunicationListener mListener){
        // For calls and WhatsApp, recipient is replaced by its cleaned form below, so after() can
        // see a different string than before().
        if(mListener != null) mListener.before(comType, recipient);
        boolean success = false;
        switch (comType) {
            case CommunicationUtils.CM_TYPE_CALL:
                try {
                    // A direct ACTION_CALL is used only when ignoreSettings is true and the
                    // telephone permission is held; every other case opens the dialer with the
                    // number filled in. Once ignoreSettings passes, the cast needs context to be
                    // an ActivityEx, and any other context throws into the fallback dialer below.
                    if(CallLogSMSPermissions.ignoreSettings(context) && PermissionManager
                            .hasSelfPermission((ActivityEx)context, PermissionManager.PERMISSION_TELEPHONE)) {
                        recipient = PhoneNumberCleaner.format(recipient);
                        // A number that cleans to an empty string opens the dialer without a
                        // number instead of calling a bare "tel:".
                        if (recipient.equals("")) {
                            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                            context.startActivity(phoneIntent);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + recipient));
                            context.startActivity(callIntent);
                        }
                    } else {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                        recipient = PhoneNumberCleaner.format(recipient);
                        if (!recipient.equals(""))
                            dialIntent.setData(Uri.parse("tel:" + recipient));
                        context.startActivity(dialIntent);
                    }
                    success = true;
                } catch (Exception e3) {
                    // If starting the call or dialer fails, a second attempt opens the dialer; if
                    // that also fails, success stays false.
                    try {
                        Intent fallbackDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PhoneNumberCleaner.format(recipient)));
                        context.startActivity(fallbackDial);
                        success = true;
                    } catch (Exception e2){}
                }
                break;
            case CommunicationUtils.CM_TYPE_SMS:
                // Opens the app's own messaging screen, and FLAG_ACTIVITY_NEW_TASK lets this start
                // from a non-Activity context. This branch and CM_TYPE_SMS_SEND have no try block,
                // so a failure to start reaches the caller and after is not called.
                Intent intent = new Intent(context, Activity_Messaging_Messages.class);
                intent.putExtra("TO_NAME", name);
                intent.putExtra("TO_NUMBER", recipient);
                intent.putExtra("TO_TOKEN", toToken);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Save to Recents
                Table_QuickShareRecent.setIf(context, "", message, "F");
                success = true;
                break;
            case CommunicationUtils.CM_TYPE_SMS_SEND:
                // Hands the message to the system SMS app through an smsto: URI, with the body in
                // both the "sms_body" extra and EXTRA_TEXT.
                Uri sms_uri = Uri.parse("smsto:" + recipient);
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                sms_intent.putExtra("sms_body", message);
                sms_intent.putExtra(Intent.EXTRA_TEXT, message);
                context.startActivity(sms_intent);
                // Save to Recents
                Table_QuickShareRecent.setIf(context, "", message, "F");
                success = true;
                break;
            case CommunicationUtils.CM_TYPE_WA:
                try {
                    // A null or empty message becomes "", so the text parameter is always present,
                    // and Uri.encode keeps spaces and symbols inside that single query value.
                    if(TextUtils.isEmpty(message))
                        message = "";
                    // The recipient is rewritten into the form PhoneNumberCleaner.whatsapp gives,
                    // and after() receives that form. The ACTION_MAIN from the constructor is
                    // replaced by ACTION_VIEW. setPackage restricts the target to WhatsApp, so
                    // when WhatsApp cannot take the URI, startActivity throws and the failure
                    // toast is shown.
                    recipient = PhoneNumberCleaner.whatsapp(recipient);
                    Intent whatsapp_intent = new Intent(Intent.ACTION_MAIN);
                    whatsapp_intent.setAction(Intent.ACTION_VIEW);
                    whatsapp_intent.setPackage("com.whatsapp");
                    whatsapp_intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + recipient + "&text=" + Uri.encode(message)));
                    context.startActivity(whatsapp_intent);
                    success = true;
                    // Save to Recents
                    Table_QuickShareRecent.setIf(context, "", message, "F");
                } catch (Exception e2) {
                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_sms_failed));
                }
                break;
            case CommunicationUtils.CM_TYPE_EMAIL:
                try {
                    Uri email_uri = Uri.parse("mailto:" + recipient);
                    Intent email_intent = new Intent(Intent.ACTION_SENDTO, email_uri);
                    // CC and BCC go in as one-element arrays and only when non-empty. As in the
                    // other message branches, the recents entry is written only after
                    // startActivity returned.
                    if (!TextUtils.isEmpty(cc)) email_intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
                    if (!TextUtils.isEmpty(bcc)) email_intent.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
                    email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    email_intent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(email_intent);
                    success = true;
                    // Save to Recents
                    Table_QuickShareRecent.setIf(context, "", message, "F");
                } catch (Exception e2) {
                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_mail_failed));
                }
                break;
        }
        if(mListener != null) mListener.after(comType, recipient, success);
    }

    @SuppressLint("Range")
    public static ArrayList<ArrayList<ContentValues>> searchContact(Context context, String query){
        // Select contacts whose name or number matches the query
        Cursor phones = null;
        // Returns one inner list per matching contact, in display-name order, each with that
        // contact's distinct numbers, or null when a query or read throws. Each inner list has at
        // least one entry, because a contact's first number can never be a duplicate.
        ArrayList<ArrayList<ContentValues>> searchResults = new ArrayList<>();
        ArrayList<String> done = new ArrayList<>(), doneNumbers = new ArrayList<>();
        try {
            // The query is matched as a substring of the display name, of the raw number and of
            // the number with spaces removed, and the compact form also drops spaces from the
            // query. So "555 12" finds a stored "555 1234" through the raw number and a stored
            // "5551234" through the compact forms.
            String likeQuery = "%" + query.trim() + "%";
            String compactLikeQuery = "%" + query.replace(" ", "").trim() + "%";
            String whereClause = " " + ContactsContract.PhoneLookup.DISPLAY_NAME
                    + " LIKE ? "
                    + " OR " + ContactsContract.CommonDataKinds.Phone.NUMBER
                    + " LIKE ? "
                    + " OR REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER
                    + ",' ','') LIKE ? "
                    + " OR REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER
                    + ",' ','') LIKE ? ";

            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, whereClause
                    , new String[]{likeQuery, likeQuery, likeQuery, compactLikeQuery}, ContactsContract.Data.DISPLAY_NAME);
            if (phones != null && phones.getCount() > 0) {
                while (phones.moveToNext()) {
                    String phId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    // A contact with several phone rows would be seen more than once, so done
                    // keeps each contact to a single group.
                    if(done.indexOf(phId) < 0) {
                        done.add(phId);
                        // The contact's own DISPLAY_NAME is read from the Contacts table and used
                        // as "name" for all of its numbers.
                        Cursor contactCursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, Contacts._ID + " = ?", new String[]{phId}, Contacts.DISPLAY_NAME);
                        try {
                            if (contactCursor != null && contactCursor.getCount() > 0 && contactCursor.moveToFirst()) {
                                String contactDisplayName = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                                // All numbers of the contact are loaded here, not only the rows
                                // that matched the query.
                                Cursor phoneContacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{phId}, null);
                                try {
                                    if (phoneContacts != null && phoneContacts.getCount() > 0) {
                                        searchResults.add(new ArrayList<>());
                                        int resultIndex = searchResults.size() - 1;
                                        // doneNumbers is cleared for each contact, so a number
                                        // shared by two contacts appears in both groups.
                                        doneNumbers.clear();
                                        while (phoneContacts.moveToNext()) {
                                            ContentValues values = new ContentValues();
                                            int type = phoneContacts.getInt(phoneContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                            String customLabel = phoneContacts.getString(phoneContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                            String phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, customLabel);
                                            // getTypeLabel gives the localized type or the custom
                                            // label, and an empty label becomes "Mobile".
                                            if (phoneType.equals(""))  phoneType = "Mobile";
                                            // Dashes, spaces and parentheses are stripped before
                                            // the duplicate check, so "555-1234" and "555 1234"
                                            // count as one number.
                                            String phoneNumber = phoneContacts.getString(
                                                    phoneContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                                    .replace("-", "").replace(" ", "").replace("(", "").replace(")", "");

                                            if(doneNumbers.indexOf(phoneNumber) < 0) {
                                                values.put("name", contactDisplayName);
                                                values.put("type", phoneType);
                                                values.put("number", phoneNumber);
                                                // showtext is the bare number, and there are no
                                                // "pre" or "post" keys, unlike in records from
                                                // extractNumbers.
                                                values.put("showtext", phoneNumber);
                                                searchResults.get(resultIndex).add(values);
                                            }
                                            doneNumbers.add(phoneNumber);
                                        }
                                    }
                                } finally {
                                    if(phoneContacts != null) phoneContacts.close();
                                }
                            }
                        }finally {
                            if(contactCursor != null) contactCursor.close();
                        }
                    }
                }
            }
            // Returning inside the try still runs the finally that closes phones.
            return searchResults;
        } catch (Exception e) {
            Log.e("searchContactBy", e.toString());
        }finally {
            try {
                if (phones != null) phones.close();
            } catch (Exception e2) {
                Log.e("searchContactBy", e2.toString());
            }
        }
        return null;
    }

    /**
     * Lists the first record's name of each group. A group with one number goes straight to
     * promptCallSMS in contact mode, and a larger group goes to showMoreNumbers. Every group must
     * be non-empty, which searchContact ensures. Names are joined on "___" and split back, so a
     * name must not contain that marker.
     */
    public static void ShowSearchContacts(final Context context, final ArrayList<ArrayList<ContentValues>> searchResults
            , final CommunicationListener mListener){
        String name = "";
        for(int i=0; i < searchResults.size(); i++){
            name += (name.equals("") ? "" : "___") + searchResults.get(i).get(0).getAsString("name");
        }
        (new AlertDialog.Builder(context)).setTitle(R.string.label_contacts).setItems(name.split("___"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(searchResults.get(which).size() <= 1) {
                    // This overload maps its false to bShowMore and its true to bContacts, and
                    // passes lockScreen as false.
                    promptCallSMS(context, which, searchResults.get(which).get(0).getAsString("name")
                            , searchResults.get(which).get(0).getAsString("number")
                            , false, true, searchResults.get(which)
                            , false, mListener);
                } else{
                    showMoreNumbers(context, searchResults.get(which)
                            , true, false, mListener);
                }
            }
        }).show();
    }

    // Offer WhatsApp voice/video calls when the contact has both, otherwise place a normal call
    public static void startWhatsappOptions(final Context context, int contId, final String number, final CommunicationListener mListener) {
        // Scans the contact's data rows for WhatsApp entries whose data1 equals the number in the
        // form PhoneNumberCleaner.whatsappNet gives. Phone.NUMBER and Email._ID here just name the
        // generic data1 and _id columns, so rows of every kind are checked. The chooser is shown
        // only when both a voice and a video entry are found. Otherwise, or when the cursor is
        // null, communicate places a normal call with the formatted number. Exceptions are only
        // logged.
        Cursor dataCursor = null;
        String normalNumber = PhoneNumberCleaner.format(number);
        try {
            dataCursor = context.getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI, null, "contact_id=? ", new String[]{String.valueOf(contId)}, ContactsContract.Data.DISPLAY_NAME);
            try {
                String waNumber = PhoneNumberCleaner.whatsappNet(normalNumber);
                if (dataCursor != null) {
                    String voipMime = "", videoMime = "", videoData = "", voIPData = "";
                    while (dataCursor.moveToNext()) {
                        long dataId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                        String dataNumber = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String mimeType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        if (waNumber.equalsIgnoreCase(dataNumber)) {
                            if (mimeType != null) {
                                // Check for any voice capabilities
                                if(voipMime.equals("") && mimeType.contains("com.whatsapp.voip")) {
                                    voipMime = mimeType;
                                    voIPData = String.valueOf(dataId);
                                }
                                // Check for any video capabilities
                                if(videoMime.equals("") && mimeType.contains("com.whatsapp.video")) {
                                    videoMime = mimeType;
                                    videoData = String.valueOf(dataId);
                                }
                            }
                        }
                    }

                    if(!voipMime.equals("") && !videoMime.equals("")){
                        // The row ids become contacts data URIs that WhatsApp opens with the
                        // matching MIME type.
                        startWhatsappOptions(context, voIPData, voipMime, videoData, videoMime, normalNumber, mListener);
                    } else {
                        communicate(context, CommunicationUtils.CM_TYPE_CALL, normalNumber, "", "", "", "", "", "", mListener);
                    }

                }else {
                    communicate(context, CommunicationUtils.CM_TYPE_CALL, normalNumber, "", "", "", "", "", "", mListener);
                }
            } finally {
                if (dataCursor != null)
                    dataCursor.close();
            }
        } catch (Exception e) {
            Log.e("startWhatsappOptions", e.toString());
        }
    }

    /**
     * Offers voice, video and a plain call, in that order, from wa_call_prompt. Voice and video
     * start WhatsApp directly without communicate, so the listener hears only about plain calls
     * and fallbacks. An exception while building or showing the dialog is ignored.
     */
    public static void startWhatsappOptions(final Context context, final String voIPID, final String voipMime
            , final String videoID, final String videoMime, final String number, final CommunicationListener mListener){
        try {
            String[] names = Lang.getStringArray(context, R.array.wa_call_prompt);
            (new AlertDialog.Builder(context)).setCancelable(true).setItems(names,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // The data row id and its WhatsApp MIME type tell WhatsApp which
                                // call kind to start. setPackage keeps other apps from handling
                                // it, and if WhatsApp cannot, a normal call is placed instead.
                                intent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + voIPID), voipMime);
                                intent.setPackage("com.whatsapp");
                                context.startActivity(intent);
                            } catch (Exception e1) {
                                // Fall back to a normal call
                                communicate(context, CommunicationUtils.CM_TYPE_CALL, number, "", "", "", "", "", "", mListener);
                            }
                            break;
                        case 1:
                            try{
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + videoID), videoMime);
                                intent.setPackage("com.whatsapp");
                                context.startActivity(intent);
                            } catch (Exception e1) {
                                // Fall back to a normal call
                                communicate(context, CommunicationUtils.CM_TYPE_CALL, number, "", "", "", "", "", "", mListener);
                            }
                            break;
                        case 2:
                            try{
                                communicate(context, CommunicationUtils.CM_TYPE_CALL, number, "", "", "", "", "", "", mListener);
                            } catch (Exception e1) {
                                communicate(context, CommunicationUtils.CM_TYPE_CALL, number, "", "", "", "", "", "", mListener);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        } catch (Exception e3) {
        }
    }


    /**
     * Opens the in-app picker with TAB set to 2 for a result; read the returned Intent with
     * getPickContactResult when that requestCode comes back.
     */
    public static void pickContact(Activity activity, int requestCode){
        try {
            Intent intent = new Intent(activity, Activity_CallLogSMSContactPick.class);
            intent.putExtra("TAB", 2);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a "name"/"number" extra pair, a contact URI as data, or both. When the extras are
     * present they supply the name and number, and the URI then adds the id, lookup key, number
     * summary and all numbers. It never returns null: an Intent with neither, a null Intent or any
     * failure gives an empty NumberData.
     */
    public static NumberData getPickContactResult(Context context, Intent data){
        NumberData numberData = null;
        try {
            if(data.hasExtra("number")) {
                numberData = new NumberData(data.getStringExtra("name")
                        , PhoneNumberCleaner.format(data.getStringExtra("number")));
            }
            if(data.getData() != null){
                ContactData contactData = new ContactData(context);
                contactData.getContactData(data.getData());
                if(numberData == null){
                    // Without the extras, the contact's display name and its first phone number
                    // fill the result.
                    numberData = new NumberData(contactData.DISPLAY_NAME, PhoneNumberCleaner.format(contactData.PhoneNumberList.get(0).getAsString("NUMBER")));
                }
                // The long contact id is narrowed to int here.
                numberData._ID = (int) contactData._ID;
                numberData.LOOKUP_KEY = contactData.LOOKUP_KEY;
                numberData.numbersStr = contactData.numbersStr();
                numberData.ALL_NUMBERS.addAll(contactData.PhoneNumberList);
            }
            return (numberData == null) ? new NumberData("", "") : numberData;
        } catch (Exception e) {
            e.printStackTrace();
            return new NumberData("", "");
        }
    }

    /**
     * Carries a picked contact back to the caller. numbersStr starts out equal to number, and
     * getPickContactResult replaces it with the contact's summary and fills ALL_NUMBERS only when
     * a contact URI came back.
     */
    public static class NumberData {
        public String name = "", number = "";
        public int _ID = 0;
        public String LOOKUP_KEY = "";
        public String numbersStr = "";
        public ArrayList<ContentValues> ALL_NUMBERS = new ArrayList<>();
        public NumberData() { this("", ""); }
        public NumberData(String name, String number){
            this.name = name;
            this.number = number;
            this.numbersStr = number;
        }
    }
}
