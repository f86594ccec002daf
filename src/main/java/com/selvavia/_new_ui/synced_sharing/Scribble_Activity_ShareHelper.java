/*
 * Lets the user pick the contacts a scribble is shared with, checks that the selected numbers have
 * accounts, saves the share with one row per contact, and then sends it. onCreate loads the
 * scribble and either reloads the contacts of an existing share or opens the contact-group picker
 * for a new one. Picks come back through onActivityResult into alNumbers, which the binder shows
 * with a checkbox on each row. The share action runs validateNumbers, whose callback calls
 * shareScribble to write the rows, and that in turn calls sendScribble to process pending shares
 * and close. isContentChanged is set by picks and checkbox clicks, and it decides whether leaving
 * the screen asks to save first.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbleContacts;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.database.Table_SheetColumn;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Scribble_Activity_ShareHelper extends ActivityEx {

	/**
	 * A named reference to the activity, passed wherever a Context or Activity is needed,
	 * including inside the callbacks below.
	 */
	Scribble_Activity_ShareHelper self = this;

	TextView tvTitle, tvContent;
	CheckBox cbShareOnly;
	Button btnAddContact;

	FastScrollRecyclerView rvNumbers;
	/**
	 * Each row holds DISPLAY_NAME, NUMBER, FCM_TOKEN and SELECTED, plus HAS_ACCOUNT after
	 * validation. Rows stay in display order, and validation results are matched back to them by
	 * that index.
	 */
	ArrayList<ContentValues> alNumbers;
	RecyclerListAdapter<ContentValues> raNumbers;

	Scribbles mScribbles;
	Table_Sheet mTableSheet;
	Table_SheetColumn mTableSheetColumn;
	Table_SharedScribbles mSharedScribble;
	Table_SharedScribbleContacts mSharedScribbleContacts;

	/**
	 * SHARE_ID 0 means no saved share yet. It is filled from the intent, from an existing share
	 * found for the scribble, or after the first save.
	 */
	int SCRIBBLE_ID = 0, SHARE_ID = 0;
	/**
	 * Set by every pick and checkbox click, and cleared after a save or after the user chooses not
	 * to save.
	 */
	boolean isContentChanged = false;
	/**
	 * Created in validateNumbers and used across the asynchronous validator callbacks,
	 * shareScribble and sendScribble, so each of them checks for null before touching it.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.__activity_share_helper);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tvTitle = findViewById(R.id.tvTitle);
		tvContent = findViewById(R.id.tvContent);
		cbShareOnly = findViewById(R.id.cbShareOnly);
		btnAddContact = findViewById(R.id.btnAddContact);
		rvNumbers = findViewById(R.id.rvNumbers);

		SCRIBBLE_ID = getIntent().getIntExtra("ID", 0);
		SHARE_ID = getIntent().getIntExtra("SHARE_ID", 0);

		mScribbles = new Scribbles(context, Db, "S");
		mTableSheet = new Table_Sheet(context, Db);
		mTableSheetColumn = new Table_SheetColumn(context, Db);
		mSharedScribble = new Table_SharedScribbles(context, Db);
		mSharedScribbleContacts = new Table_SharedScribbleContacts(context, Db);

		// The scribble must be opened before record() is read for the title and memo.
		mScribbles.openScribble(SCRIBBLE_ID);

		tvTitle.setText(mScribbles.record().getAsString("TITLE"));
		tvContent.setText(mScribbles.record().getAsString("MEMO"));

		// Must run before any row is added, because alNumbers is created here.
		prepareNumberList();

		// With no share id passed in, an existing share for this scribble is reused, so a second
		// share updates it rather than creating another.
		if (SHARE_ID == 0 && mSharedScribble.getBySID(SCRIBBLE_ID, true)) {
			SHARE_ID = mSharedScribble.ID;
		}

		if (SHARE_ID > 0) {
			mSharedScribble.get(SHARE_ID);
			// For an existing share the share-only choice is fixed to its saved value and can't be
			// changed.
			cbShareOnly.setChecked(mSharedScribble.SEND_ONLY);
			cbShareOnly.setEnabled(false);

			ArrayList<Table_SharedScribbleContacts> sharedScribbleContacts = mSharedScribbleContacts.getAll(SHARE_ID);
			if (sharedScribbleContacts != null) {
				for (Table_SharedScribbleContacts contact : sharedScribbleContacts) {
					ContentValues value = new ContentValues();
					value.put("DISPLAY_NAME", contact.DISPLAY_NAME);
					value.put("NUMBER", contact.NUMBER);
					value.put("FCM_TOKEN", contact.FCM_TOKEN);
					// Any stored value other than "F", including null, loads as selected.
					value.put("SELECTED", !TextUtils.equals("F", contact.SELECTED));
					alNumbers.add(value);
				}
			}
			raNumbers.notifyDataSetChanged();
		} else {
			cbShareOnly.setEnabled(true);
			// A new share goes straight to the group picker, so the list starts with a group's
			// members.
			pickFromContactGroups();
		}

		btnAddContact.setOnClickListener(v -> {
			chooseOptions();
		});

	}

	private void prepareNumberList() {
		alNumbers = new ArrayList<>();
		// The adapter gets alNumbers and mBinder. Every later change to the list is followed by
		// notifyDataSetChanged.
		raNumbers = new RecyclerListAdapter<>(context, rvNumbers, R.layout.__lv_contact, alNumbers, null, mBinder);
	}

	private void chooseOptions() {
		// Item 0 opens the group picker and item 1 the contact picker. Cancel does nothing.
		new AlertDialog.Builder(self).setItems(new String[]{Lang.getString(self, R.string.label_contact_groups), Lang.getString(self, R.string.label_contacts)}, (dialog, which) -> {
			switch (which) {
				case 0:
					pickFromContactGroups();
					break;
				case 1:
					pickFromContacts();
					break;
			}
		}).setNegativeButton(R.string.action_cancel, null).show();
	}

	private void pickFromContactGroups() {
		Intent intent = new Intent(self, Activity_ContactGroups.class);
		intent.putExtra("VIEW_MODE", 0);
		// Request code REQ_CONTACT_GRP is matched in onActivityResult.
		startActivityForResult(intent, REQ_CONTACT_GRP);
	}

	private void pickFromContacts() {
		Intent intent = new Intent(self, Activity_CallLogSMSContactPick.class);
		intent.putExtra("TYPE", 2);
		intent.putExtra("HIDE", true);
		intent.putExtra("pickLog", true);
		intent.putExtra("AS_OBJECT", true);
		// Request code REQ_CONTACT is matched in onActivityResult.
		startActivityForResult(intent, REQ_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the list and the changed flag as they were.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQ_CONTACT) {
				ContentValues value = data.getParcelableExtra("OBJECT");
				if (value != null) {
					// Numbers picked from contacts are stored with an empty FCM token and start selected.
					value.put("FCM_TOKEN", "");
					// A SELECTED value already present in the returned object is kept.
					if (!value.containsKey("SELECTED")) value.put("SELECTED", true);
					alNumbers.add(value);
				}
				// The list is refreshed and marked changed even when no object came back.
				raNumbers.notifyDataSetChanged();
				isContentChanged = true;
			} else if (requestCode == REQ_CONTACT_GRP) {
				// A missing group id gives 0, which is passed on to openChildren.
				int id = data.getIntExtra("ID", 0);
				ContactGroupMembers cgMembers = new ContactGroupMembers(self, Db);
				// If the group's members can't be opened, nothing is added and the changed flag is
				// left alone.
				if (cgMembers.openChildren(id)) {
					for (ContactGroupMembers.Record record : cgMembers.recordsList) {
						// Only the first number is used. Everything from the first "-x-" is
						// dropped, then everything from the first " - ", and the rest is trimmed,
						// e.g. "111 - a-x-222" becomes "111".
						String number = record.ALL_NUMBERS.contains("-x-") ? record.ALL_NUMBERS.split("-x-")[0] : record.ALL_NUMBERS;
						if (number.contains(" - ")) {
							number = number.split(" - ")[0].trim();
						}

						ContentValues value = new ContentValues();
						value.put("DISPLAY_NAME", record.DISPLAY_NAME);
						value.put("NUMBER", number);
						value.put("FCM_TOKEN", record.FCM_TOKEN);
						value.put("SELECTED", true);
						alNumbers.add(value);
					}
					raNumbers.notifyDataSetChanged();
					isContentChanged = true;
				}
			}
		}
		// Called for every result, so the base activity still sees request codes this screen
		// doesn't handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shared save/cancel menu is reused, with save shown as a text-only share action.
		MenuItem menuItem = menu.findItem(R.id.action_save);
		menuItem.setIcon(null);
		menuItem.setTitle(R.string.action_share);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				validateNumbers();
				break;

			case android.R.id.home:
			case R.id.action_cancel:
				onBackPressed();
				break;
		}
		// Always returns false, even for the items handled here.
		return false;
	}

	private void validateNumbers() {
		// An empty list stops here, before the progress dialog is shown.
		if (alNumbers == null || alNumbers.size() == 0) {
			MsgHelper.ToastIt("Please select contacts");
			return;
		}

		mDialog = new ProgressDialog(self);
		mDialog.setTitle("Validating numbers...");
		mDialog.setIndeterminate(true);
		mDialog.show();

		// Numbers are formatted and joined with ";" only between them. For example, three rows
		// give "n1;n2;n3" and one row gives just "n1".
		StringBuilder sb = new StringBuilder();
		for (ContentValues value : alNumbers) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(PhoneNumberCleaner.format(value.getAsString("NUMBER")));
		}

		// All rows, selected or not, are validated. Only selected rows without an account block
		// sharing.
		new AccountValidator.MobileValidator()
				.setValidator(new AccountValidator.AfterValidate() {
					@Override
					public void onResult(ArrayList<ContentValues> result) {

						// Set once a selected number turns out to have no account
						boolean hasError = false;
						for (int i = 0; i < result.size(); i++) {
							// A row blocks sharing only when it is selected and has no account.
							// Because the test starts with !hasError, once one row fails the flag
							// stays true for the rest of the loop.
							if (!hasError && (result.get(i).getAsBoolean("HAS_ACCOUNT") || !alNumbers.get(i).getAsBoolean("SELECTED"))) {
								hasError = false;
							} else {
								hasError = true;
							}

							// HAS_ACCOUNT is copied onto the row with the same index, so the
							// binder can strike through numbers without an account.
							alNumbers.get(i).put("HAS_ACCOUNT", result.get(i).getAsBoolean("HAS_ACCOUNT"));
						}
						raNumbers.notifyDataSetChanged();

						// The error message is shown only while the progress dialog is still
						// showing. The dialog is dismissed first, and the list stays open so rows
						// can be unchecked.
						if (hasError) {
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
								MsgHelper.showMessage(context, "Numbers without JohnnysApp account found. Remove them and try again...");
							}
						} else {
							// The dialog is left open here; shareScribble retitles it and
							// sendScribble dismisses it.
							shareScribble(false);
						}
					}

					@Override
					public void onResult(String mobile, String fcmToken, boolean hasAccount) {
					}

					@Override
					public void onError(String error) {
						// A validation error dismisses the dialog and nothing is saved.
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
							MsgHelper.showMessage(context, "Validation Failed: " + error);
						}
					}
				})
				.validate(sb.toString());
	}

	private void shareScribble(boolean saveOnly) {
		try {
			if (mDialog != null) {
				mDialog.setTitle("Saving Numbers");
			}

			// For an existing share only the last-sent fields and ISSENT change, while SENT_ON,
			// SENT_BY and SEND_ONLY keep their saved values. Its contact rows are deleted so the
			// loop below can write the current list in full.
			if (SHARE_ID > 0) {
				mSharedScribble.LAST_SENT = DateUtils.getDateTimeStr();
				mSharedScribble.LAST_SENT_BY = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
				mSharedScribble.LAST_SENT_BY_NAME = Settings.getString(context, Db, "P_FULLNAME", "");
				mSharedScribble.ISSENT = "P";

				mSharedScribbleContacts.removeAll(SHARE_ID);
			} else {
				// A new share starts with GLOBAL_ID 0 and takes its share-only flag from the
				// checkbox.
				mSharedScribble.SCRIBBLE_ID = SCRIBBLE_ID;
				mSharedScribble.GLOBAL_ID = 0;
				mSharedScribble.SENT_ON = DateUtils.getDateTimeStr();
				mSharedScribble.SENT_BY = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
				mSharedScribble.SENT_BY_NAME = Settings.getString(context, Db, "P_FULLNAME", "");

				// On the first send, the last-sent values equal the first-sent ones.
				mSharedScribble.LAST_SENT = mSharedScribble.SENT_ON;
				mSharedScribble.LAST_SENT_BY = mSharedScribble.SENT_BY;
				mSharedScribble.LAST_SENT_BY_NAME = mSharedScribble.SENT_BY_NAME;
				mSharedScribble.SEND_ONLY = cbShareOnly.isChecked();

				mSharedScribble.ISSENT = "P";
			}

			// SHARE_ID takes the saved id, so the contact rows below point to this share and a
			// later save goes through the update branch above.
			if (mSharedScribble.set()) {
				SHARE_ID = mSharedScribble.ID;
			}

			int count = 0;
			Table_SharedScribbleContacts shareScribblesContacts;
			// Every row is written, with unselected ones stored as "F". count is the number of
			// selected rows only; for example, 3 rows with 2 checked give 2.
			for (ContentValues contact : alNumbers) {
				shareScribblesContacts = new Table_SharedScribbleContacts(self, Db);
				count += contact.getAsBoolean("SELECTED") ? 1 : 0;
				shareScribblesContacts.set(
						SCRIBBLE_ID,
						SHARE_ID,
						contact.getAsString("DISPLAY_NAME"),
						PhoneNumberCleaner.format(contact.getAsString("NUMBER")),
						contact.getAsString("FCM_TOKEN"),
						contact.getAsBoolean("SELECTED") ? "T" : "F");
			}
			// Cleared before sending, so leaving after a save does not ask again.
			isContentChanged = false;

			// From the close-confirm dialog only the rows are written; nothing is sent.
			if (saveOnly) return;

			sendScribble(count);
		} catch (Exception e) {
			// Any failure while saving dismisses the dialog and shows the exception message, and
			// nothing is sent.
			e.printStackTrace();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			MsgHelper.ToastIt("Saving share failed: " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// The activity closes here only when there is nothing unsaved. Otherwise the dialog's
		// buttons close it.
		if (confirmAndClose()) {
			super.onBackPressed();
		}
	}

	private boolean confirmAndClose() {
		try {
			// With no changes, closing goes ahead without a prompt.
			if (!isContentChanged) return true;

			new AlertDialog.Builder(context)
					.setTitle(Lang.getString(context, R.string.action_confirm))
					.setMessage(Lang.getString(context, R.string.msg_save_changes))
					.setNegativeButton(Lang.getString(context, R.string.action_no_need),
							(dialog, which) -> {
								// Clears the flag first and then closes without saving.
								isContentChanged = false;
								finish();
							})
					.setPositiveButton(Lang.getString(context, R.string.action_save),
							(dialog, which) -> {
								// Saves without sending and then closes, whether or not the save
								// succeeded.
								shareScribble(true);
								finish();
							})
					.show();
			// Returning false stops onBackPressed from closing while the dialog is open.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If building the dialog throws, closing goes ahead.
		return true;
	}

	private void sendScribble(int count) {
		try {
			// The progress dialog is dismissed before the pending shares are processed.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// On success the selected count is shown, RES_REFRESH is returned to the caller and
			// the screen closes. On error the progress dialog is already gone and the screen stays
			// open.
			new Scribble_Share().processAllPending(context, Db, true, new Scribble_Share.AfterUpdate() {
				@Override
				public void onSuccess(int globalId) {
					// count is the number of selected rows written by shareScribble, not the
					// length of the list.
					MsgHelper.ToastIt("Scribble shared with " + count + " people...");
					setResult(RES_REFRESH);
					finish();
				}

				@Override
				public void onError(String error) {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* **************** View Binders class ******************** */

	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

		// Fills one row from alNumbers at this position and wires its checkbox back to the row's
		// SELECTED value.
		@Override
		public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder itemViewHolder, final int position) {
			try {
				ImageView imgIconDummy = itemViewHolder.mItemView.findViewById(R.id.imgIconDummy);
				ImageView imgIcon = itemViewHolder.mItemView.findViewById(R.id.imgIcon);
				TextView tvName = itemViewHolder.mItemView.findViewById(R.id.tvName);
				TextView tvTime = itemViewHolder.mItemView.findViewById(R.id.tvTime);
				TextView tvNumber = itemViewHolder.mItemView.findViewById(R.id.tvNumber);
				CheckBox cbSelect = itemViewHolder.mItemView.findViewById(R.id.cbSelect);

				ProgressBar pbRefresh = itemViewHolder.mItemView.findViewById(R.id.pbRefresh);
				ImageView imgWhatsApp = itemViewHolder.mItemView.findViewById(R.id.imgWhatsApp);
				ImageView imgVoice = itemViewHolder.mItemView.findViewById(R.id.imgVoice);
				ImageView imgSms = itemViewHolder.mItemView.findViewById(R.id.imgSMS);

				// Only the icon, name, number and checkbox are used on this screen.
				tvTime.setVisibility(View.GONE);
				imgIconDummy.setVisibility(View.GONE);
				pbRefresh.setVisibility(View.GONE);
				imgWhatsApp.setVisibility(View.GONE);
				imgVoice.setVisibility(View.GONE);
				imgSms.setVisibility(View.GONE);

				tvName.setText(alNumbers.get(position).getAsString("DISPLAY_NAME"));
				tvNumber.setText(alNumbers.get(position).getAsString("NUMBER"));

				imgIcon.setVisibility(View.VISIBLE);
				ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), tvNumber.getText().toString());

				// A row with no SELECTED value yet is stored as selected the first time it is
				// bound.
				if (!alNumbers.get(position).containsKey("SELECTED")) {
					alNumbers.get(position).put("SELECTED", true);
				}

				cbSelect.setVisibility(View.VISIBLE);
				cbSelect.setChecked(alNumbers.get(position).getAsBoolean("SELECTED"));
				cbSelect.setOnClickListener(v -> {
					alNumbers.get(position).put("SELECTED", cbSelect.isChecked());
					isContentChanged = true;
				});

				// Strike through contacts without an account
				tvName.setPaintFlags(tvName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				// The strike flag was cleared just above because row views are reused. Only a row
				// already validated as having no account gets it back.
				if (alNumbers.get(position).containsKey("HAS_ACCOUNT")) {
					if (!alNumbers.get(position).getAsBoolean("HAS_ACCOUNT")) {
						tvName.setPaintFlags(tvName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
				}
				// The number copies the name's whole set of flags, so it is struck through exactly
				// when the name is.
				tvNumber.setPaintFlags(tvName.getPaintFlags());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
			// Moving rows is not handled; this returns false and changes nothing.
			return false;
		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
			// Dismissing rows is not handled either; this also returns false and leaves the list
			// unchanged.
			return false;
		}

		@Override
		public void onClick(RecyclerListAdapter adapter, View view, int position) {
		}

		@Override
		public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
			return false;
		}
	};
}
