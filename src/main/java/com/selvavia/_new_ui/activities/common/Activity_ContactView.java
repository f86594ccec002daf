/*
 * Shows a contact attachment in a narrow dialog-style window, built from the "attach_data" intent
 * extra. showContactOptions parses that string into contact id, lookup key, display name and phone
 * numbers, lists the numbers, and builds share text and a comma-joined number list. onClick uses
 * those fields for several actions: it opens the contact by its lookup URI, shares the text, or
 * picks a number to call or SMS. Delete returns RES_DELETE to the caller. A missing "attach_id"
 * extra returns RES_CANCEL instead.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_ContactView extends ActivityEx {

    TextView tvFN;
    LinearLayout llPhones, llMails;
    String PHONE_NUMBERS, SHARE_TEXT;
    LinearLayout.LayoutParams layoutParams;
    String attach_data = "", lookup_key = "";
    /**
     * id and lookup_key are filled from attach_data and together build the contacts lookup URI
     * used by Open.
     */
    long id = 0;
    /**
     * Each list entry is a ContentValues with "DATA" (the number or address) and "TYPE" (the
     * subtype), in the order addDetails received them.
     */
    ArrayList<ContentValues> alPhones = new ArrayList<>();
    ArrayList<ContentValues> alMails = new ArrayList<>();
    ArrayList<ContentValues> alAdrs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_view);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindow().setLayout((int) (metrics.widthPixels * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);

        try {
            // The caller gets its own intent back with RES_CANCEL when "attach_id" is absent.
            if (!getIntent().hasExtra("attach_id")) {
                setResult(RES_CANCEL, getIntent());
                finish();
                return;
            }
            tvFN = findViewById(R.id.tvFN);
            llPhones = findViewById(R.id.llPhones);
            llMails = findViewById(R.id.llMails);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            attach_data = getIntent().getStringExtra("attach_data");
            // Delete stays visible only when "attach_readonly" is explicitly false.
            if (getIntent().getBooleanExtra("attach_readonly", true)) {
                findViewById(R.id.btnDelete).setVisibility(View.GONE);
            }
            tvFN.setText(R.string.label_unknown);
            showContactOptions();
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    public void showContactOptions() {
        try {
            // Views and strings are reset so that a repeat call rebuilds rather than appends.
            PHONE_NUMBERS = "";
            SHARE_TEXT = "";
            llPhones.removeAllViews();
            llMails.removeAllViews();
            // Expected form is "id,key:name,phone1,phone2", e.g. "42,abc:Ann,555,777" gives id 42,
            // key "abc", name "Ann" and numbers "555,777". Malformed data throws and is logged,
            // keeping whatever was set before the failure.
            String[] attachParts = attach_data.split(":");
            String[] idAndKey = attachParts[0].split(",");
            id = Long.parseLong(idAndKey[0]);
            lookup_key = idAndKey[1];
            String[] nameAndPhones = attachParts[1].split(",");
            tvFN.setText(nameAndPhones[0]);
            // Because SHARE_TEXT already ends in a newline and is never empty, each number adds
            // another "\n", e.g. "Ann\n\n555\n777" with a blank line after the name.
            SHARE_TEXT = nameAndPhones[0] + "\n";
            for (int i = 1; i < nameAndPhones.length; i++) {
                SHARE_TEXT += (SHARE_TEXT.equals("") ? "" : "\n") + nameAndPhones[i];
                PHONE_NUMBERS += (PHONE_NUMBERS.equals("") ? "" : ",") + nameAndPhones[i];
                addDetails("TEL", nameAndPhones[i], "");
            }
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    /**
     * Builds one styled TextView per value; "TEL" goes to the phone list and "EMAIL" to the mail
     * list, matched case-insensitively, and any other type is dropped. A non-empty subtype is
     * shown after " - ".
     */
    public void addDetails(String sType, String sValue, String subType) {
        TextView tv = new TextView(this, null, 0, R.style.JATheme_TextStyle14);
        tv.setLayoutParams(layoutParams);
        tv.setTextColor(getResources().getColor(R.color.text_color_primary));
        String sSubType = subType.equals("") ? "" : " - " + subType;
        if (sType.equalsIgnoreCase("TEL")) {
            tv.setText(sValue + sSubType);
            alPhones.add(new ContentValues());
            alPhones.get(alPhones.size() - 1).put("DATA", sValue);
            alPhones.get(alPhones.size() - 1).put("TYPE", subType);
            llPhones.addView(tv);
        } else if (sType.equalsIgnoreCase("EMAIL")) {
            tv.setText(sValue + sSubType);
            alMails.add(new ContentValues());
            alMails.get(alMails.size() - 1).put("DATA", sValue);
            alMails.get(alMails.size() - 1).put("TYPE", subType);
            llMails.addView(tv);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                finish();
                break;
            case R.id.btnDelete:
                setResult(RES_DELETE, getIntent());
                finish();
                break;
            case R.id.btnOpen:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(ContactsContract.Contacts
                                .getLookupUri(id, lookup_key),
                        ContactsContract.Contacts.CONTENT_ITEM_TYPE
                );
                startActivity(intent);
                break;
            case R.id.btnShare:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT);
                startActivity(Intent.createChooser(shareIntent, Lang.getString(context, R.string.action_share_via)));
                break;
            case R.id.btnCall:
            case R.id.btnSMS:
                // An empty number list gives an empty array rather than one blank entry, so the
                // picker shows no items.
                String[] phoneNumbers = PHONE_NUMBERS.equals("") ? new String[0] : PHONE_NUMBERS.split(",");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle((v.getId() == R.id.btnSMS ? R.string.label_smsto : R.string.label_callto));
                builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same phoneNumbers array shown in the picker; the
                        // contact's displayed name is passed along with the chosen number.
                        CommunicationUtils.communicate(context, (v.getId() == R.id.btnSMS ? CommunicationUtils.CM_TYPE_SMS : CommunicationUtils.CM_TYPE_CALL), phoneNumbers[which], "", tvFN.getText().toString(), "", "", "", "", null);
                    }
                });
                builder.show();
                break;
        }
    }
}
