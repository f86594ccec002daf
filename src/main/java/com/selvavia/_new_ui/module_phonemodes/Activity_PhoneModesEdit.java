/*
 * Edits one phone mode record. onCreate reads the "ID" extra. A positive ID loads that record
 * through PhoneModes and copies its fields into the form; any other ID shows an empty form with
 * the keyboard up. onClick and the text watchers adjust related widgets and set isContentChanged.
 * saveData validates the form and copies it back into phoneModes.record using "T"/"F", "B"/"S" and
 * "M"/"H"/"D" codes. It then saves, refreshes the quick access widget and finishes. Back, home and
 * cancel all go through onBackPressed, which asks whether to save only when isContentChanged is
 * set.
 */
package main.java.com.selvavia._new_ui.module_phonemodes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;

public class Activity_PhoneModesEdit extends ActivityEx {

	EditText edModeName, edMessage, edDuration, edDurationR;
	Button btnAutoFrom, btnAutoTo, btnDurnType;
	RadioButton rbSilence, rbBlock;
	Switch swSpeak, swJASilent, swJASilentQ, swSCSilent, swAutoSMS;
	LinearLayout llDuration, llAutoActivate;
	ImageButton btnPlus, btnMinus, btnPlusR, btnMinusR;
	Switch swAutoActivate;
	PhoneModes phoneModes;
	/**
	 * Zero selects the new-record path in both onCreate and saveData; a positive value is the
	 * record being edited.
	 */
	int ID = 0;
	/**
	 * Decides whether leaving the screen first asks to save. Set by watchers, pickers and clicks,
	 * and cleared at the end of onCreate and after a successful save.
	 */
	boolean isContentChanged = false;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__activity_phone_mode_entry);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			edModeName = findViewById(R.id.edModeName);
			edDuration = findViewById(R.id.edDuration);
			btnDurnType = findViewById(R.id.btnDurnType);
			btnMinus = findViewById(R.id.btnMinus);
			btnPlus = findViewById(R.id.btnPlus);
			llDuration = findViewById(R.id.llDuration);
			edDurationR = findViewById(R.id.edDurationR);
			btnMinusR = findViewById(R.id.btnMinusR);
			btnPlusR = findViewById(R.id.btnPlusR);
			swAutoActivate = findViewById(R.id.swAutoActivate);
			llAutoActivate = findViewById(R.id.llAutoActivate);
			btnAutoFrom = findViewById(R.id.btnAutoFrom);
			btnAutoTo = findViewById(R.id.btnAutoTo);
			rbBlock = findViewById(R.id.rbBlock);
			rbSilence = findViewById(R.id.rbSilence);
			swSpeak = findViewById(R.id.swSpeak);
			swJASilent = findViewById(R.id.swJASilent);
			swJASilentQ = findViewById(R.id.swJASilentQ);
			swSCSilent = findViewById(R.id.swSCSilent);
			swAutoSMS = findViewById(R.id.swAutoSMS);
			edMessage = findViewById(R.id.edMessage);
			// A missing extra gives 0, which opens the form empty for a new mode.
			ID = this.getIntent().getIntExtra("ID", 0);

			phoneModes = new PhoneModes(context, Db);
			// Only a positive ID loads a record; zero or negative falls through to the empty form.
			if (ID > 0) {
				// If the record cannot be opened, the screen closes without showing the form.
				if (phoneModes.open(ID)) {
					this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					edModeName.setText(phoneModes.record.MODE_NAME);
					edDuration.setText(phoneModes.record.MODE_DURN + "");
					edDurationR.setText(phoneModes.record.ALERT_BEFORE + "");
					// Any code other than "H" or "D" is shown and tagged as minutes.
					setDurnTag(phoneModes.record.MODE_DURN_TYPE);
					swAutoActivate.setChecked("T".equals(phoneModes.record.AUTO_ACTIVATION));
					// The duration row and the from/to row are never visible together; auto
					// activation swaps one for the other.
					llDuration.setVisibility(swAutoActivate.isChecked() ? View.GONE: View.VISIBLE);
					btnAutoFrom.setText(DateUtils.getLocalTime(phoneModes.record.AUTO_ACTIVATION_FROM));
					btnAutoTo.setText(DateUtils.getLocalTime(phoneModes.record.AUTO_ACTIVATION_TO));
					llAutoActivate.setVisibility(swAutoActivate.isChecked() ? View.VISIBLE: View.GONE);
					rbBlock.setChecked("B".equals(phoneModes.record.BLOCK_OR_SILENT));
					rbSilence.setChecked("S".equals(phoneModes.record.BLOCK_OR_SILENT));
					// Speaking the caller applies only in silence mode, so in block mode the
					// switch is unchecked and disabled.
					swSpeak.setChecked(rbSilence.isChecked() && "T".equals(phoneModes.record.SPEAK_CALLER));
					swSpeak.setEnabled(rbSilence.isChecked());
					swJASilent.setChecked("T".equals(phoneModes.record.JA_SILENCE_A));
					swJASilentQ.setChecked("T".equals(phoneModes.record.JA_SILENCE_Q));
					swSCSilent.setChecked("T".equals(phoneModes.record.SC_SILENCE));
					swAutoSMS.setChecked("T".equals(phoneModes.record.AUTO_SMS));
					edMessage.setText(phoneModes.record.SMS_MESSAGE);
					edMessage.setEnabled(swAutoSMS.isChecked());
				} else {
					hideFocus(edModeName);
					finish();
					return;
				}
			} else {
				llDuration.setVisibility(swAutoActivate.isChecked() ? View.GONE: View.VISIBLE);
				llAutoActivate.setVisibility(swAutoActivate.isChecked() ? View.VISIBLE: View.GONE);
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				edModeName.requestFocus();
				showFocus(edModeName);
			}

			// One watcher is shared by name, message and alert-before, and only marks the form
			// dirty.
			TextWatcher textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					isContentChanged = true;
				}
			};
			edModeName.addTextChangedListener(textWatcher);
			edMessage.addTextChangedListener(textWatcher);
			edDurationR.addTextChangedListener(textWatcher);
			// Duration edits also re-run updateTo, so the shown end time follows start plus
			// duration.
			edDuration.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					isContentChanged = true;
					updateTo();
				}
			});

			// Cleared last, so a freshly opened form counts as unchanged until the user edits it.
			isContentChanged = false;

		} catch (Exception e) {
			// Any setup failure is logged and the screen closes rather than showing a partly
			// filled form.
			Log.e("onCreate", e.toString());
			hideFocus(edModeName);
			finish();
		}
	}

	/**
	 * Dispatches by view id. Most branches set isContentChanged directly.
	 */
	public void onClick (View view) {
		try {
			switch (view.getId()) {
				case R.id.btnAutoFrom:
					// Picking a new start recomputes the end. Picking an end (next case) leaves
					// the start alone.
					DateUtils.pickTime(btnAutoFrom, context, new DateUtils.AfterPick() {
						@Override
						public void picked (String previous, String pickedLocal) {
							isContentChanged = true;
							btnAutoFrom.setText(pickedLocal);
							updateTo();
						}
					});
					break;
				case R.id.btnAutoTo:
					DateUtils.pickTime(btnAutoTo, context, new DateUtils.AfterPick() {
						@Override
						public void picked (String previous, String pickedLocal) {
							isContentChanged = true;
							btnAutoTo.setText(pickedLocal);
						}
					});
					break;
				// The plus and minus branches do not set the flag themselves; the setText inside
				// changeValueFor fires the field's watcher, which does.
				case R.id.btnMinus:
					// Steps of 1, clamped to the range 1..30 by changeValueFor.
					changeValueFor(edDuration, -1, 30);
					break;
				case R.id.btnPlus:
					changeValueFor(edDuration, 1, 30);
					break;
				case R.id.btnDurnType:
					isContentChanged = true;
					// The button tag holds the unit code that updateTo and saveData read, so the
					// end time is recalculated right after it changes.
					Reminder.changeTag(btnDurnType, "MH");
					updateTo();
					break;
				case R.id.rbSilence:
					isContentChanged = true;
					// The two radio buttons are kept exclusive here by unchecking the other one by
					// hand.
					rbBlock.setChecked(false);
					swSpeak.setEnabled(true);
					break;
				case R.id.rbBlock:
					isContentChanged = true;
					rbSilence.setChecked(false);
					swSpeak.setEnabled(false);
					break;
				case R.id.swAutoActivate:
					isContentChanged = true;
					llAutoActivate.setVisibility(swAutoActivate.isChecked() ? View.VISIBLE: View.GONE);
					llDuration.setVisibility(swAutoActivate.isChecked() ? View.GONE: View.VISIBLE);
					break;
				case R.id.swJASilent:
					isContentChanged = true;
					// The two switches are exclusive only when turning one on; both may be off.
					if (swJASilent.isChecked()) {
						swJASilentQ.setChecked(false);
					}
					break;
				case R.id.swJASilentQ:
					isContentChanged = true;
					if (swJASilentQ.isChecked()) {
						swJASilent.setChecked(false);
					}
					break;
				case R.id.btnPlusR:
					changeValueFor(edDurationR, 1, 30);
					break;
				case R.id.btnMinusR:
					changeValueFor(edDurationR, -1, 30);
					break;
				case R.id.swAutoSMS:
					isContentChanged = true;
					edMessage.setEnabled(swAutoSMS.isChecked());
					break;
			}
		} catch (Exception e) {
			Log.e("onClick", e.toString());
		}
	}

	/**
	 * Builds today's date plus the start time shown on btnAutoFrom, then adds the duration in the
	 * unit from the button's tag, defaulting to "M". The result is shown on btnAutoTo. Errors are
	 * only logged, leaving the previous end time in place.
	 */
	private void updateTo () {
		try {
			// Without a start time there is nothing to add to, so the end button is left as it is.
			if (btnAutoFrom.getText().toString().equals("")) {
				return;
			}
			Date dateTime = DateUtils.getDateTime(DateUtils.getDateStr() + " " + DateUtils.localToTime(btnAutoFrom.getText().toString()));
			// An empty field counts as 0. Non-numeric text throws, and the catch keeps the old end
			// time.
			int duration = Integer.parseInt(edDuration.getText().toString().equals("") ? "0": edDuration.getText().toString());
			String durnType = btnDurnType.getTag() == null ? "M": btnDurnType.getTag().toString();
			Date dateToShow = DateUtils.addDateTime(dateTime, duration, durnType);
			btnAutoTo.setText(DateUtils.getLocalTime(dateToShow));
		} catch (Exception e) {
			Log.e("updateTo", e.toString());
		}
	}

	/**
	 * "Yes" runs saveData, which finishes only if saving succeeds; an empty name keeps the user
	 * here. "No" discards the edits and finishes. Cancelling the dialog leaves the form open.
	 */
	public void confirmCancel () {
		if (isContentChanged) {
			new AlertDialog.Builder(context)
				.setTitle(R.string.action_confirm)
				.setMessage(R.string.msg_save_changes)
				.setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int whichButton) {
						dialog.cancel();
						saveData();
					}
				}).setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int whichButton) {
						dialog.cancel();
						finish();
					}
				}).setCancelable(true).show();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed () {
		if (isContentChanged) {
			confirmCancel();
		} else {
			// Result code RES_REFRESH is set only when leaving without changes.
			setResult(RES_REFRESH, getIntent());
			finish();
		}
	}

	@Override
	protected void onDestroy () {
		hideFocus(edModeName);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		this.getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.action_cancel:
				// Home and cancel share the back path, so unsaved edits still trigger the prompt.
				onBackPressed();
				break;
			case R.id.action_save:
				saveData();
				break;
		}
		return false;
	}

	/**
	 * Adds value to the field's number and clamps the result to 1..limit; a limit of 0 or less
	 * means no upper bound. An empty field counts as 0, so plus on empty gives 1. For example, "1"
	 * minus 1 gives 0, which becomes 1, and "30" plus 1 gives 31, which becomes 30.
	 */
	private void changeValueFor (EditText editText, int value, int limit) {
		try {
			if (editText.getText().toString().equals("")) {
				editText.setText("0");
			}
			int currentValue = Integer.parseInt(editText.getText().toString()) + value;
			if (currentValue <= 0) {
				currentValue = 1;
			}
			if (limit > 0 && currentValue > limit) {
				currentValue = limit;
			}
			editText.setText(String.valueOf(currentValue));
		} catch (Exception e) {
			Log.e("changeValueFor", e.toString());
		}
	}

	/**
	 * Sets both the label and the tag, because later code reads the unit back from the tag, not
	 * the text.
	 */
	private void setDurnTag (String durnTag) {
		switch (durnTag) {
			case "H":
				btnDurnType.setText(R.string.label_hours);
				btnDurnType.setTag("H");
				break;
			case "D":
				btnDurnType.setText(R.string.label_days);
				btnDurnType.setTag("D");
				break;
			default:
				btnDurnType.setText(R.string.label_mins);
				btnDurnType.setTag("M");
				break;
		}
	}

	/**
	 * Checks the form, copies every widget into phoneModes.record and saves it. On success it
	 * clears the dirty flag, refreshes the widget and finishes. On any exception it logs and stays
	 * open with the flag unchanged.
	 */
	private void saveData () {
		try {
			// The name is the only field that blocks saving; the user gets a toast and stays on
			// the form.
			if (edModeName.getText().toString().equals("")) {
				MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
				return;
			}
			// When neither mode is chosen, block is assumed.
			if (! rbBlock.isChecked() && ! rbSilence.isChecked()) {
				rbBlock.setChecked(true);
			}
			// Empty numeric fields are stored as 0 so that the parseInt calls below succeed.
			if (edDuration.getText().toString().equals("")) {
				edDuration.setText("0");
			}
			if (edDurationR.getText().toString().equals("")) {
				edDurationR.setText("0");
			}
			if (swAutoActivate.isChecked()) {
				// Auto activation missing either time is saved as off rather than rejected.
				if (btnAutoFrom.getText().toString().equals("") || btnAutoTo.getText().toString().equals("")) {
					swAutoActivate.setChecked(false);
				}
			}
			phoneModes.record.MODE_NAME = edModeName.getText().toString();
			phoneModes.record.MODE_DURN = Integer.parseInt(edDuration.getText().toString());
			phoneModes.record.MODE_DURN_TYPE = btnDurnType.getTag() == null ? "M": btnDurnType.getTag().toString();
			phoneModes.record.BLOCK_OR_SILENT = rbBlock.isChecked() ? "B": "S";
			phoneModes.record.AUTO_SMS = swAutoSMS.isChecked() ? "T": "F";
			// The message is kept only while auto SMS is on; otherwise an empty string is stored.
			phoneModes.record.SMS_MESSAGE = swAutoSMS.isChecked() ? edMessage.getText().toString(): "";
			phoneModes.record.SPEAK_CALLER = (rbSilence.isChecked() && swSpeak.isChecked()) ? "T": "F";
			phoneModes.record.JA_SILENCE_A = swJASilent.isChecked() ? "T": "F";
			phoneModes.record.JA_SILENCE_Q = swJASilentQ.isChecked() ? "T": "F";
			phoneModes.record.SC_SILENCE = swSCSilent.isChecked() ? "T": "F";
			phoneModes.record.AUTO_ACTIVATION = swAutoActivate.isChecked() ? "T": "F";
			// The shown times are converted with localToTime for storage, the reverse of the
			// getLocalTime calls in onCreate.
			phoneModes.record.AUTO_ACTIVATION_FROM = swAutoActivate.isChecked() ? DateUtils.localToTime(btnAutoFrom.getText().toString()): "";
			phoneModes.record.AUTO_ACTIVATION_TO = swAutoActivate.isChecked() ? DateUtils.localToTime(btnAutoTo.getText().toString()): "";
			phoneModes.record.ALERT_BEFORE = Integer.parseInt(edDurationR.getText().toString());
			
			// Every save resets the FORCE_ fields to "F", 0, "M" and empty strings, whatever they
			// held before.
			phoneModes.record.FORCE_ACTIVE = "F";
			phoneModes.record.FORCE_DURN = 0;
			phoneModes.record.FORCE_DURNTYPE = "M";
			phoneModes.record.FORCE_FROM = "";
			phoneModes.record.FORCE_TO = "";
			
			// Only a new record starts USAGE at 0; an edited record keeps its count.
			if (ID == 0) {
				phoneModes.record.USAGE = 0;
			}
			phoneModes.save();
			isContentChanged = false;
			Widget_Quick_Access.updateForced(context);
			hideFocus(edModeName);
			finish();
		} catch (Exception e) {
			Log.e("saveData", e.toString());
		}
	}
}
