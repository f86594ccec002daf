/*
 * Displays a vCard string received in the intent extra "vcf" and offers actions on it. onCreate
 * writes the raw text to contact.vcf under DirHelper.DIR_VCF and then calls showVCardOptions. That
 * method splits the text into lines, fills the name and note views, and hands TEL, EMAIL and ADR
 * lines to addDetails, which adds one TextView per entry and records its type and value. The
 * button handlers then read this state: call and SMS pick from the comma-joined V_Phones, share
 * and save hand out the written file through a content URI, and text sharing sends VCF_TEXT.
 */
package main.java.com.selvavia._new_ui.activities.tools;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

//Shows a vCard passed in the intent and offers call, SMS, share and save actions.
public class Activity_VCF extends ActivityEx {

	TextView	tvFN, tvNote;
	LinearLayout.LayoutParams layoutParams;
	
	LinearLayout	llPhones, llMails, llAddress;
	
	String			VCF_DATA = "";
	String 			VCF_TEXT = "";
	/**
	 * V_Phones holds every parsed number in parse order, joined by commas, and is split again by
	 * the call and SMS dialogs.
	 */
	String			V_FN = "", V_NOTE = "", V_Phones = "";
	/**
	 * Each entry holds two keys, TYPE (the cleaned parameter label) and DATA (the value), and is
	 * read back when building VCF_TEXT.
	 */
	ArrayList<ContentValues> alPhones = new ArrayList<ContentValues>();
	ArrayList<ContentValues> alMails = new ArrayList<ContentValues>();
	ArrayList<ContentValues> alAdrs = new ArrayList<ContentValues>(); 
	
	File vcfFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.__activity_vcf);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        try
        {
        	VCF_DATA = getIntent().getStringExtra("vcf");
        	
        	tvFN = findViewById(R.id.tvFN);
        	tvNote = findViewById(R.id.tvNote);
        	llPhones = findViewById(R.id.llPhones);
        	llMails = findViewById(R.id.llMails);
        	llAddress = findViewById(R.id.llAddress);
        	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	
        	// "Unknown" stays visible unless a line starting with "FN:" is found.
        	tvFN.setText("Unknown");
        	tvNote.setText("");
        	
        	//Save the file (to view or share it)
        	vcfFile = new File(DirHelper.DIR_VCF, "contact.vcf");
        	
        	try 
			{
				// This overwrites any earlier contact.vcf using the platform default charset; a
				// failure is only logged, and the share and save buttons still point at this path.
				FileOutputStream fos = new FileOutputStream(vcfFile);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(VCF_DATA);
				osw.close();
				fos.close();
			} 
			catch (Exception e) 
			{
				Log.e("Save VCF", e.toString());
			}
        	
        	
        	showVCardOptions();
        }
        catch(Exception e)
        {
        	Log.e("onCreate", e.toString());
        }
	}
	
	public void showVCardOptions()
	{
		try
		{
			// Clearing the views and V_Phones lets a repeated parse start from empty rows and an
			// empty number list.
			llPhones.removeAllViews();
			llMails.removeAllViews();
			llAddress.removeAllViews();
			
			V_Phones = "";
			
			// Lines may end in LF or CRLF.
			String[] arrVCard = VCF_DATA.split("\r?\n");
			for(int i = 0; i < arrVCard.length; i++)
			{
				// Prefixes are matched case-sensitively and need the ';' after the property name,
				// so a line such as "TEL:123" with no parameters is skipped.
				if(arrVCard[i].startsWith("FN:"))
				{
					V_FN = arrVCard[i].substring(3);
					tvFN.setText(V_FN);
				}
				else if(arrVCard[i].startsWith("TEL;"))
				{
					// With limit 2, colons inside the value survive; for example
					// "TEL;TYPE=CELL:tel:+123" becomes "TYPE=CELL:+123" and then ["TYPE=CELL",
					// "+123"].
					addDetails("TEL", arrVCard[i].substring(4).replaceFirst("(?i):tel:", ":").split(":", 2));
				}
				else if(arrVCard[i].startsWith("EMAIL;"))
				{
					// Without a limit, only the first part after the colon is used; a line with no
					// colon leaves data[1] missing, and the resulting exception ends the whole
					// parse in the catch below.
					addDetails("EMAIL", arrVCard[i].substring(6).split(":"));
				}
				else if(arrVCard[i].startsWith("ADR;"))
				{
					addDetails("ADR", arrVCard[i].substring(4).split(":"));
				}
				else if(arrVCard[i].startsWith("NOTE:"))
				{
					V_NOTE = arrVCard[i].substring(5);
					tvNote.setText("Note: " + V_NOTE);
				}
			}
			
			//Build the plain text that is shared as text
			VCF_TEXT = V_FN + "\n";
			for(int i = 0; i < alPhones.size(); i++)
			{
				VCF_TEXT += alPhones.get(i).getAsString("TYPE") + " - " + alPhones.get(i).getAsString("DATA") + "\n";
			}
			for(int i = 0; i < alMails.size(); i++)
			{
				VCF_TEXT += alMails.get(i).getAsString("TYPE") + " - " + alMails.get(i).getAsString("DATA") + "\n";
			}
			for(int i = 0; i < alAdrs.size(); i++)
			{
				VCF_TEXT += alAdrs.get(i).getAsString("TYPE") + ": " + alAdrs.get(i).getAsString("DATA") + "\n";
			}
			VCF_TEXT += V_NOTE;
			
		}
		catch(Exception e)
		{
			Log.e("onCreate", e.toString());
		}
	}
	
	public void addDetails(String type, String[] data)
	{
		String dType = data[0];
		
		// Only the first parameter is kept, then its "TYPE=" and "X-" prefixes are stripped; for
		// example "TYPE=X-MOBILE;PREF=1" becomes "TYPE=X-MOBILE", then "X-MOBILE", then "MOBILE".
		String[] plusSeg = dType.split(";");
		if(plusSeg.length > 0) dType = plusSeg[0];
		if(dType.startsWith("TYPE=")) dType = dType.substring(5);
		if(dType.startsWith("X-")) dType = dType.substring(2);
		
		
		TextView tvItem = new TextView(this, null, 0, R.style.JATheme_TextStyle16);
		tvItem.setLayoutParams(layoutParams);
		tvItem.setTextColor(getResources().getColor(R.color.text_color_primary));
		
		if(type.equalsIgnoreCase("TEL"))
		{
			// The row shows the value first, for example "+123- CELL".
			tvItem.setText(data[1] + "- " + dType);
			alPhones.add(new ContentValues());
			alPhones.get(alPhones.size() - 1).put("TYPE", dType);
			alPhones.get(alPhones.size() - 1).put("DATA", data[1]);
			// A comma is added only before the second and later numbers, giving "+1,+2".
			V_Phones += V_Phones.equals("") ? "" : ",";
			V_Phones += data[1];
			
			llPhones.addView(tvItem);
		}
		else if(type.equalsIgnoreCase("EMAIL"))
		{
			tvItem.setText(data[1] + "- " + dType);
			alMails.add(new ContentValues());
			alMails.get(alMails.size() - 1).put("TYPE", dType);
			alMails.get(alMails.size() - 1).put("DATA", data[1]);
			llMails.addView(tvItem);
		}
		else if(type.equalsIgnoreCase("ADR"))
		{
			// ADR components are separated by ';', so ";;Main St;Town" is shown as "  Main St
			// Town".
			tvItem.setText(dType + ": " + data[1].replace(";", " "));
			alAdrs.add(new ContentValues());
			alAdrs.get(alAdrs.size() - 1).put("TYPE", dType);
			alAdrs.get(alAdrs.size() - 1).put("DATA", data[1].replace(";", " "));
			llAddress.addView(tvItem);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		// Home still reaches the superclass after finish(), so both handle the item.
		return super.onOptionsItemSelected(item);
	}
	
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.btnCall:
			// The callback checks the permission again rather than reading the result code, so the
			// dialog opens only when the permission is actually held.
			PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
				@Override
				public void afterResult(int result) {
					if (PermissionManager.hasSelfPermission(Activity_VCF.this, PermissionManager.PERMISSION_TELEPHONE)) {
						startCall();
					}
				}
			}).request(PermissionManager.PERMISSION_TELEPHONE);
			break;
		
		case R.id.btnSMS:
			// With no parsed numbers, V_Phones is "" and split returns one empty item, so the
			// dialog lists a single blank entry.
			final String[] phoneNumbers = V_Phones.split(",");
			AlertDialog.Builder alert1 = new AlertDialog.Builder(context);
			alert1.setTitle(R.string.label_smsto);
			alert1.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               // The 'which' argument contains the index position
		               // of the selected item
		        	   CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_SMS, phoneNumbers[which], "", tvFN.getText().toString(), "", "", "", "", null);
		        	   
		        	   dialog.cancel();
		           }
			});
			alert1.show();
			break;
		
		case R.id.btnShare:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("*/*");
			// A file:// URI may not leave the app (API 24+): the provider's content URI is shared.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Activity_Browse.getUriForFile(context, vcfFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, Lang.getString(context, R.string.action_share_via)));
			break;
		
		case R.id.btnSave:
			//Open the saved vCard file
			Intent addVCFIntent = new Intent(Intent.ACTION_VIEW);
			// Viewing the file with the vCard MIME type lets a contacts app offer to import it,
			// and the grant flag gives that app read access to the URI.
			addVCFIntent.setDataAndType(Activity_Browse.getUriForFile(context, vcfFile), "text/x-vcard");
			addVCFIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(addVCFIntent);
			break;
			
		case R.id.btnShareSMS:
			Intent shareSMSIntent = new Intent(Intent.ACTION_SEND); 
			shareSMSIntent.setType("text/plain");
			shareSMSIntent.putExtra(Intent.EXTRA_TEXT, VCF_TEXT);
			startActivity(Intent.createChooser(shareSMSIntent, Lang.getString(context, R.string.action_share_text_via)));
			break;
			
		case R.id.btnClose:
			finish();
			break;
		
		default: break;
		}
	}

	public void startCall()
	{
		// This builds the same number list as the SMS dialog, but the selection starts a call.
		final String[] phoneNumbers = V_Phones.split(",");
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.label_callto);
		alert.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL, phoneNumbers[which], "", tvFN.getText().toString(), "", "", "", "", null);
				
				dialog.cancel();
			}
		});
		alert.show();
	}
}
