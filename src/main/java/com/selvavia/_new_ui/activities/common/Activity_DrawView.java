/*
 * Hosts a freehand DrawView in a square frame, loads an existing drawing from intent extras and
 * returns the serialized drawing through the launching intent as a create, update, delete or
 * cancel result. The static helpers work on text that holds attachment tokens written as "[id]":
 * they swap each token for an inline image span, optionally with a click span that opens a
 * matching viewer activity, or for a plain label such as "[image]". The id prefix (drawing:,
 * image:, recording:, contact:, group:) chooses the thumbnail, the label and the activity to open.
 * Contact rows are packed into a single "id,lookup:name,phones" string, and small bitmap helpers
 * build and scale the contact and group thumbnails.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DrawView;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_DrawView extends ActivityEx{

	/**
	 * Extra keys are shared by the editor's request and result intents and by ClickableSpanEx when
	 * it launches a viewer.
	 */
	public static final String _ATTACH_ID = "attach_id";
	public static final String _ATTACH_DATA = "attach_data";
	public static final String _ATTACH_READONLY = "attach_readonly";
	public static final String _ATTACH_WIDTH = "attach_width";
	public static final String _ATTACH_HEIGHT = "attach_height";
	public static final String _RETURN_DELETE = "return_delete";
	/**
	 * Stays empty for a new drawing; onClick uses the id to choose between a create result and an
	 * update result.
	 */
	private String ATTACH_ID = "";
	private String ATTACH_DATA = "";

	private FrameLayout frm_layout;
	private LinearLayout llRoot;
	private ImageButton btnUndo;
	private ImageButton btnRedo;
	private ImageButton btnClear;
	
	private DrawView drawView;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The view is created before the layout is inflated and is only added to main_frame after
		// setContentView has run.
		drawView = new DrawView(this);
		setContentView(R.layout.activity_draw_view);
		llRoot = findViewById(R.id.llRoot);
		frm_layout = findViewById(R.id.main_frame);
		btnUndo = findViewById(R.id.btnUndo);
		btnRedo = findViewById(R.id.btnRedo);
		btnClear = findViewById(R.id.btnClear);
		frm_layout.addView(drawView);
		// Passes changeButtons to DrawView as its afterDraw callback, so the undo, redo and clear
		// buttons can follow new strokes.
		drawView.afterDraw(new Runnable(){
			@Override
			public void run(){
				changeButtons();
			}});
		// Stored data is loaded only when an id extra is present; an id without a data extra hands
		// null to setString.
		if (getIntent().hasExtra(_ATTACH_ID)){
			ATTACH_ID = getIntent().getStringExtra(_ATTACH_ID);
			ATTACH_DATA = getIntent().getStringExtra(_ATTACH_DATA);
			drawView.setString(ATTACH_DATA);
		}
		// Sets the initial button state after any loaded drawing is applied.
		changeButtons();
		// Delete is offered only for an existing attachment that is editable; Save is hidden
		// whenever read-only is set.
		findViewById(R.id.btnDelete).setVisibility(!ATTACH_ID.equals("") && !getIntent().getBooleanExtra(_ATTACH_READONLY, false)?View.VISIBLE:View.GONE);
		findViewById(R.id.btnSave).setVisibility(!getIntent().getBooleanExtra(_ATTACH_READONLY, false)?View.VISIBLE:View.GONE);
	}

    @Override
    public void onResume(){
        final ViewGroup.LayoutParams params = frm_layout.getLayoutParams();
        WindowManager wm = getWindowManager();
        // Measuring with EXACTLY specs makes the measured width equal the display width, so a
        // 1080x1920 display gives a 1080x1080 frame once the height is set from it.
        frm_layout.measure(
                View.MeasureSpec.makeMeasureSpec(wm.getDefaultDisplay().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(wm.getDefaultDisplay().getHeight(), View.MeasureSpec.EXACTLY));
        // square drawing area
        params.width = frm_layout.getMeasuredWidth();
        params.height = frm_layout.getMeasuredWidth();

        llRoot.updateViewLayout(frm_layout, params);
        // The frame size is fixed before the base class resumes.
        super.onResume();
    }

	public void onClick(View v){
		switch (v.getId()){
			case R.id.btnSave:
			try{
				// created picks RESULT_OK versus RES_UPDATE; a new id is "drawing:" plus the
				// current millis, and this prefix is what routes it in generateSpans and
				// ClickableSpanEx.
				boolean created = ATTACH_ID == "";
				ATTACH_ID = ATTACH_ID != "" ? ATTACH_ID : "drawing:" + String.valueOf(System.currentTimeMillis());
				ATTACH_DATA = drawView.toString();
				// An empty drawing ends the editor with RES_CANCEL, even when an existing
				// attachment was opened; the break leaves the switch.
				if (TextUtils.isEmpty(ATTACH_DATA)){
					setResult(RES_CANCEL, getIntent());
					finish();
					break;
				}
				// Results go into the launching intent itself, which is then returned; width and
				// height are the DrawView's current pixel size.
				getIntent().putExtra(_ATTACH_ID, ATTACH_ID);
				getIntent().putExtra(_ATTACH_DATA, ATTACH_DATA);
				getIntent().putExtra(_ATTACH_WIDTH, drawView.getWidth());
				getIntent().putExtra(_ATTACH_HEIGHT, drawView.getHeight());
				setResult(created?RESULT_OK:RES_UPDATE, getIntent());
				finish();
			}
			catch (Exception e){
				Log.d("toBitmap", e.toString());
			}
			break;
			case R.id.btnDelete:
			// Delete returns the id and data as they were loaded or last saved, not the current
			// strokes.
			getIntent().putExtra(_ATTACH_ID, ATTACH_ID);
			getIntent().putExtra(_ATTACH_DATA, ATTACH_DATA);
			getIntent().putExtra(_ATTACH_WIDTH, drawView.getWidth());
			getIntent().putExtra(_ATTACH_HEIGHT, drawView.getHeight());
			setResult(RES_DELETE, getIntent());
			finish();
			break;
			case R.id.btnUndo:
				drawView.undo();
				changeButtons();
			break;
			case R.id.btnRedo:
				drawView.redo();
				changeButtons();
			break;
			case R.id.btnClear:
				drawView.reset();
				changeButtons();
			break;
			case R.id.btnClose:
				setResult(RESULT_CANCELED, getIntent());
				finish();
			break;
		}
	}
	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * Clear is enabled under the same condition as undo, so it is only available once there is a
	 * stroke to undo.
	 */
	public void changeButtons(){
		btnUndo.setEnabled(drawView.hasUndo());
		btnRedo.setEnabled(drawView.hasRedo());
		btnClear.setEnabled(drawView.hasUndo());
	}	

	
	
	
	
	
	/**
	 * Reads the first row of the contact uri and returns "id,lookup:name,phones". For example,
	 * numbers "(555) 123-4567" and "555 123 4567" both become "5551234567" and are kept once. An
	 * empty name becomes "unknown" and no numbers becomes "no-number". The contact branch of
	 * generateSpans splits this layout on ':' and then ',' to get the name and the first number.
	 */
	public static String getContactAsAttachString(Context context, Uri uri){
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		try{
			cursor.moveToFirst();
			long contactID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String contactLookUpId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String phoneNumbers = "";
			Cursor phoneCursor;
			// Get all phone numbers.
			if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0){
				phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + String.valueOf(contactID), null, null);
				try{
					if (phoneCursor.getCount() > 0){
						ArrayList<String> numbers = new ArrayList<>();
						// loop for every phone number of the contact
						while (phoneCursor != null && phoneCursor.moveToNext()){
							String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String toAdd = phoneNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
							// A separator is added only after the first kept number, and
							// duplicates after stripping are skipped by checking the list before
							// adding.
							phoneNumbers += (numbers.indexOf(toAdd)<0 ? (phoneNumbers.equals("") ? "":",") + toAdd : "");
							numbers.add(toAdd);
						}
					}
					else{
						// When the phone query finds no rows, the NUMBER column of the original
						// row is used if the queried uri exposes one.
						if (cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) >= 0){
							phoneNumbers += cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
						}
					}
				}catch (Throwable throwable){
					// Rethrows after closing the phone cursor, so the error reaches the outer
					// finally, which closes the contact cursor.
					try{
						throw throwable;
					} finally{
						if (phoneCursor != null){
							try{
								phoneCursor.close();
							} catch (Throwable ignored){
							}
						}
					}
				}
				if (phoneCursor != null){
					phoneCursor.close();
				}
			}
			contactName = contactName == null || contactName.equals("") ? "unknown" : contactName;
			phoneNumbers = phoneNumbers == null || phoneNumbers.equals("") ? "no-number" : phoneNumbers;
			// format: id,lookup:name,phones
			return String.valueOf(contactID) + "," +
			contactLookUpId + ":" +
			contactName+"," + 
            phoneNumbers;
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Loads the attachments stored for the contact and user, then renders them as read-only 48px
	 * previews whose clicks open in a new task. Link movement is installed only when spans are
	 * clickable, because ClickableSpan receives no taps without it.
	 */
	public static void setSpans(Context context, SQLiteDatabase oDB, int CONTACTID, String USERID, TextView target, boolean clickable){
		try{
			Attachments oAttachments = new Attachments(context, oDB);
			oAttachments.open(CONTACTID, USERID);
			target.setText(Activity_DrawView.generateSpans(context, target.getText(), oAttachments.alAttachments, true, true, clickable, true));
			if (clickable){
				target.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}catch (Exception ex){
			Log.e("setSpans", ex.toString());
		}
	}
	public static void setSpansToText(Context context, SQLiteDatabase oDB, int CONTACTID, String USERID, TextView target){
		try{
			SpannableStringBuilder ssb;
			// A null builder means the lookup failed, and the existing text is left unchanged.
			ssb = getSpansForText(context, oDB, CONTACTID, USERID, target.getText());
			if (ssb != null){
				target.setText(ssb);
			}
		}catch (Exception ex){
			Log.e("setSpans", ex.toString());
		}
	}
	public static SpannableStringBuilder getSpansForText(Context context, SQLiteDatabase oDB, int CONTACTID, String USERID, CharSequence sText){
		try{
			Attachments oAttachments = new Attachments(context, oDB);
			oAttachments.open(CONTACTID, USERID);
			return generateSpansToText(context, sText, oAttachments.alAttachments);
		}catch (Exception ex){
			Log.e("getSpansToText", ex.toString());
		}
		return null;
	}
	/**
	 * Replaces the first "[id]" token of each attachment with a plain label, for example "see
	 * [image:42]" becomes "see [image]". The search runs on the builder's current text, so offsets
	 * stay right after earlier replacements change its length. Tokens with an unknown prefix are
	 * left as they are.
	 */
	public static SpannableStringBuilder generateSpansToText(Context context, CharSequence sequence, ArrayList<ContentValues> attachments){
		try{
			SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
			for (int i = 0; i < attachments.size(); i++){
				String a_id = attachments.get(i).getAsString("ATTACH_ID");
				if (builder.toString().contains("[" + a_id + "]")){
					int start = builder.toString().indexOf("[" + a_id + "]");
					int end = start + ("[" + a_id + "]").length();
					String replacement_text = "";
					replacement_text = a_id.startsWith("drawing:") ? "[drawing]" : replacement_text;
					replacement_text = a_id.startsWith("image:") ? "[image]" : replacement_text;
					replacement_text = a_id.startsWith("recording:") ? "[recording]" : replacement_text;
					replacement_text = a_id.startsWith("contact:") ? "[contact]" : replacement_text;
					replacement_text = a_id.startsWith("group:") ? "[group]" : replacement_text;
					if (!replacement_text.equals("")){
						builder.replace(start, end, replacement_text);
					}
				}
			}
			return builder;
		}
		catch (Exception ex){
			Log.e("", ex.toString());
		}
		return null;
	}
	/**
	 * setText moves the cursor, so the selection is saved first and restored in finally. End is
	 * raised to start so the pair is never reversed; an invalid restore is caught.
	 */
	public static void setSpansNonClickable(Context context, EditText target, ArrayList<ContentValues> attachments){
		int SELECTOR_START = target.getSelectionStart();
		int SELECTOR_END = Math.max(target.getSelectionEnd(), SELECTOR_START);
		try{
			if (attachments.size() > 0){
				// Read-only previews at stored size without click spans.
				target.setText(generateSpans(context, target.getText(), attachments, true, false, false, false));
			}
		}catch (Exception ex){
			Log.e("setSpans", ex.toString());
		} finally{
			try{
				target.setSelection(SELECTOR_START, SELECTOR_END);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	public static void setSpans(Context context, EditText target, ArrayList<ContentValues> attachments, Boolean readOnly){
		int SELECTOR_START = target.getSelectionStart();
		int SELECTOR_END = Math.max(target.getSelectionEnd(), SELECTOR_START);
		try{
			if (attachments.size() > 0){
				// Click spans are added here, and readOnly is passed through to the viewer.
				target.setText(generateSpans(context, target.getText(), attachments, readOnly, false, true, false));
			}
		}catch (Exception ex){
			Log.e("setSpans", ex.toString());
		} finally{
			try{
				target.setSelection(SELECTOR_START, SELECTOR_END);
			}catch (Exception ex){
			}
		}
	}
	/**
	 * Unlike the EditText variants, this one does not restore the selection.
	 */
	public static void setSpans(Context context, TextView target, ArrayList<ContentValues> attachments, Boolean readOnly){
		int SELECTOR_START = target.getSelectionStart();
		int SELECTOR_END = Math.max(target.getSelectionEnd(), SELECTOR_START);
		try{
			if (attachments.size() > 0){
				target.setText(generateSpans(context, target.getText(), attachments, readOnly, false, true, false));
			}
		}catch (Exception ex){
			Log.e("setSpans", ex.toString());
		}
	}
	public static SpannableStringBuilder generateSpans(Context context, SQLiteDatabase oDB, int CONTACTID, String USERID, CharSequence sequence){
		try{
			Attachments oAttachments = new Attachments(context, oDB);
			oAttachments.open(CONTACTID, USERID);
			// Read-only 48px previews without click spans, for text that is only displayed.
			return generateSpans(context, sequence, oAttachments.alAttachments, true, false, false, true);
		}catch (Exception ex){
			Log.e("generateSpans", ex.toString());
			return null;
		}
	}
	/**
	 * Existing clickable and image spans are removed first, so repeated calls on the same text do
	 * not stack spans. Only the spans change and never the characters, which keeps offsets taken
	 * from the original sequence valid for the builder. Only the first token of each attachment is
	 * decorated.
	 */
	public static SpannableStringBuilder generateSpans(Context context, CharSequence sequence, ArrayList<ContentValues> attachments, Boolean readOnly, Boolean makeNewTask, Boolean withClickHandler, Boolean isPreview){
		SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
		try{
			ClickableSpan[] cSpans = builder.getSpans(0, sequence.length(), ClickableSpan.class);
			if (cSpans.length != 0){
				for (ClickableSpan cs : cSpans){
					builder.removeSpan(cs);
				}
			}
			ImageSpan[] iSpans = builder.getSpans(0, sequence.length(), ImageSpan.class);
			if (iSpans.length != 0){
				for (ImageSpan cs : iSpans){
					builder.removeSpan(cs);
				}
			}
			for (int i = 0; i < attachments.size(); i++){
				String a_id = attachments.get(i).getAsString("ATTACH_ID");
				if (sequence.toString().contains("[" + a_id + "]")){
					String a_data = attachments.get(i).getAsString("ATTACH_DATA");
					int start = sequence.toString().indexOf("[" + a_id + "]");
					int end = start + ("[" + a_id + "]").length();
					// getAsInteger yields null for a missing size; unboxing then throws, and the
					// outer catch ends the loop, returning the spans built so far.
					int ax = attachments.get(i).getAsInteger("SIZE_X");
					int ay = attachments.get(i).getAsInteger("SIZE_Y");
					// A size that is not positive falls back to 128, and previews always use
					// 48x48.
					ax = ax > 0 ? ax : 128;
					ay = ay > 0 ? ay : 128;
					ax = isPreview?48:ax;
					ay = isPreview?48:ay;
					Drawable d = null;
					if (a_id.startsWith("drawing:")){
						DrawView dv = new DrawView(context);
						dv.setString(a_data);
						d = new BitmapDrawable(context.getResources(), dv.toBitmap());
						// Full-size drawings render at half their saved size, for example a
						// 400x400 drawing becomes a 200x200 span.
						ax = isPreview?ax:ax/2;
						ay = isPreview?ay:ay/2;
						d.setBounds(0,0, ax , ay);
					}
					else if (a_id.startsWith("image:")){
						String a_path = a_data;
						// Content uris are resolved to a file path for the thumbnail; if that
						// fails, the raw value is tried.
						if (a_data.startsWith("content://")){
							try{
								a_path = Activity_Browse.uriToPathI(context, a_data);
							}
							catch (Exception ex){
								// fall back to the stored value
								a_path = a_data;
							}
						}
						d = new BitmapDrawable(context.getResources(), Activity_Browse.getThumbnailBitmap(context, a_path));
						d.setBounds(0,0, ax , ay);
					}
					else if (a_id.startsWith("recording:")){
						d = context.getResources().getDrawable(R.drawable.attach_icon_audio);
						d.setBounds(0,0, ax , ay);
					}
					else if (a_id.startsWith("contact:")){
						// Takes the part after the first ':' as "name,phones" and uses the name
						// and the first number.
						String[] a_parts = a_data.split(":")[1].split(",");
						String a_name = a_parts[0];
						String a_phone = a_parts[1];
						Bitmap bitImg = textAsBitmap(context, R.drawable.attach_icon_contact,
							a_name,
							a_phone);
						d = new BitmapDrawable(context.getResources(), bitImg);
						// The width is scaled from the bitmap so its aspect is kept at height ay.
						d.setBounds(0,0, scaledWidth(bitImg.getWidth(), bitImg.getHeight(), ay) , ay);
					}
					else if (a_id.startsWith("group:")){
						// The group name is the text between the first and second ':' of the data.
						Bitmap bitImg = textAsBitmap(context, R.drawable.__module_contact_group_blue_72dp,
							a_data.split(":")[1],
							"Contact Group");
						d = new BitmapDrawable(context.getResources(), bitImg);
						d.setBounds(0,0, scaledWidth(bitImg.getWidth(), bitImg.getHeight(), ay) , ay);
					}
					// An unrecognised prefix leaves the token as plain text.
					if (d == null){
						continue;
					}
					builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Read-only drawings get no click span; every other case gets one only when
					// withClickHandler is set.
					if (!readOnly || !a_id.startsWith("drawing:")){
						if (withClickHandler){
							builder.setSpan(new ClickableSpanEx(context, a_id, a_data, readOnly, makeNewTask), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
		}catch (Exception ex){
			Log.e("setSpans", ex.toString());
		}
		return builder;
	}
	/**
	 * Holds one attachment's id, data and flags, and opens the viewer that matches the id prefix
	 * when tapped. In new-task mode it starts the activity without a result. Otherwise the context
	 * must be an Activity, and the request code tells the caller which kind of attachment came
	 * back.
	 */
	public static class ClickableSpanEx extends ClickableSpan{
		private String attach_id;
		private String attach_data;
		private Boolean readOnly;
		private Boolean newTask;
		private Context context;
		public ClickableSpanEx(Context context, String attach_id, String data, Boolean readOnly, Boolean newtask){
			this.context = context;
			this.attach_id = attach_id;
			this.attach_data = data;
			this.readOnly = readOnly;
			this.newTask = newtask;
		}
		@Override
		public void onClick(View widget){
			try{
				EditFx.hideFocus(context, widget);
				Class clss = Activity_DrawView.class;
				int requestCode = 0;
				// Request codes are 145 drawing, 135 image, 115 recording, 155 contact and 165
				// group; an unknown prefix opens this editor with code 0.
				if (attach_id.startsWith("drawing:")){requestCode = 145; clss = Activity_DrawView.class;}
				else if (attach_id.startsWith("image:")){requestCode = 135; clss = Activity_ShowImage.class;}
				else if (attach_id.startsWith("recording:")){requestCode = 115; clss = Activity_Recording.class;}
				else if (attach_id.startsWith("contact:")){requestCode = 155; clss = Activity_ContactView.class;}
				else if (attach_id.startsWith("group:")){requestCode = 165; clss = Activity_GroupsMembers.class;}
				Intent intent = new Intent(context.getApplicationContext(), clss);
				intent.putExtra(Activity_DrawView._ATTACH_ID, attach_id);
				intent.putExtra(Activity_DrawView._ATTACH_DATA, attach_data);
				intent.putExtra(Activity_DrawView._ATTACH_READONLY, readOnly);
				if (newTask){
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				else{
					((Activity) context).startActivityForResult(intent, requestCode);
				}
			}
			catch (Exception ex){
				// A failure, including a context that is not an Activity, is logged and shown as a
				// toast instead of crashing.
				Log.e("ClickableSpan", ex.toString(), ex);
				MsgHelper.ToastIt(context, ex.toString());				
			}
		}
	}
	/**
	 * Draws the icon on the left and two lines of red 14px text to its right, on a bitmap the
	 * icon's height.
	 */
	public static Bitmap textAsBitmap(Context context, int icon, String text, String caption){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(14);
		paint.setColor(Color.RED);
		paint.setTextAlign(Paint.Align.LEFT);
		float baseline = -paint.ascent(); // ascent() is negative
		int width = (int) (paint.measureText(text) + 0.0f);
		int height = (int) (baseline + paint.descent() + 0.0f);
		// Together these two lines set the text column to 120px whatever the measured text width.
		width = width<=120?width=120:width;
		width = width>=120?width=120:width;
		Bitmap canvasImg = mutableResource(context, icon);
		int iconHeight = canvasImg.getHeight();
		int pad = 5;
		// The value is integer math, for example an icon 72 high with a text height of 16 gives
		// 88/4 = 22 for the first line and 22+22+11 = 55 for the caption.
		baseline = (iconHeight+height)/4;
		Bitmap image = Bitmap.createBitmap(canvasImg.getWidth()+pad+width, canvasImg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, canvasImg.getWidth()+pad, baseline, paint);
		canvas.drawText(caption, canvasImg.getWidth()+pad, baseline+baseline+(0.5f*baseline), paint);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		// The icon is drawn at the origin; the text starts icon width plus pad to its right, so
		// they do not overlap.
		canvas.drawBitmap(canvasImg, 0.0f, 0.0f, p);
		return image;
	}
	/**
	 * Decodes the resource and returns a mutable copy, using ARGB_8888 when the decoded config is
	 * unknown.
	 */
	public static Bitmap mutableResource(Context context, int resId){
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		bitmapConfig = (bitmapConfig == null) ? Bitmap.Config.ARGB_8888 : bitmapConfig;
		return bitmap.copy(bitmapConfig, true);
	}

	/**
	 * Keeps the aspect ratio for a target height, for example 200x100 to height 50 gives ratio 0.5
	 * and width 100.
	 */
	public static Bitmap resizedBitmapH(Bitmap bitmap, int height){
		float ratio = (float)bitmap.getHeight()/(float)bitmap.getWidth();
		int width = Math.round(height/ratio);
		return resizedBitmap(bitmap, width, height);
	}
	
	public static Bitmap resizedBitmapW(Bitmap bitmap, int width){
		float ratio = (float)bitmap.getWidth()/(float)bitmap.getHeight();
		int height = Math.round(width/ratio);
		return resizedBitmap(bitmap, width, height);
	}

	/**
	 * Scales to exactly w by h and recycles the input, so callers must not use the passed bitmap
	 * afterwards.
	 */
	public static Bitmap resizedBitmap(Bitmap bitmap, int w, int h){
		Matrix m = new Matrix();
		m.postScale((float)w/(float)bitmap.getWidth(), (float)h/(float)bitmap.getHeight());
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
		bitmap.recycle();
		return result;
	}
	
	/**
	 * Width at desiredHeight with the same aspect, for example 192x72 at height 48 gives ratio
	 * 0.375 and width 128.
	 */
	public static int scaledWidth(int width, int height, int desiredHeight){
		float ratio = (float)height/(float)width;
		return Math.round(desiredHeight/ratio);
	}
}
