/*
 * Edits a contact's call settings: a call frequency, whether to keep call history, and for how
 * many days. refreshData loads these into the views, preferring unsaved copies in the argument
 * bundle over the stored Table_ContactProfile, and each change of the frequency text writes all
 * three back to that bundle through saveItTemp. The checkbox only shows or hides the days row.
 * initView must run before refresh, since refreshData writes to the views it finds.
 */
package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.database.Table_ContactProfile;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class Fragment_ContactProfileSettings extends FragmentEx {
	CheckBox cbSaveCallHistory;
	LinearLayout llSaveCallHistory;
	EditText edFrequency, edCallHistoryDays;

	Table_ContactProfile mProfile;

	public static Fragment_ContactProfileSettings newInstance() {
		return newInstance(null);
	}

	public static Fragment_ContactProfileSettings newInstance(Bundle pBundle) {
		Fragment_ContactProfileSettings frag = new Fragment_ContactProfileSettings();
		Bundle bundle = (pBundle == null) ? new Bundle() : pBundle;
		bundle.putInt("FRAGMENT_ID", 145);
		bundle.putInt("FRAGMENT_TITLE", R.string.contact_profile);
		frag.setArguments(bundle);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.__fragment_contact_profile_settings, container, false);

		initView();
		refresh();

		return mRootView;
	}

	@Override
	public void refresh() {
		super.refresh();
		refreshData();
	}

	@Override
	public void refresh(Bundle pBundle) {
		super.refresh(pBundle);
		refreshData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only for result code 16; any other result leaves the fields as they are.
		if (resultCode == 16) refreshData();
	}


	@Override
	public void onDestroy() {
		EditFx.hideFocus(context, edFrequency);
		super.onDestroy();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		try {
			cbSaveCallHistory = mRootView.findViewById(R.id.cbSaveCallHistory);
			llSaveCallHistory = mRootView.findViewById(R.id.llSaveCallHistory);
			edFrequency = mRootView.findViewById(R.id.edFrequency);
			edCallHistoryDays = mRootView.findViewById(R.id.edCallHistoryDays);

			cbSaveCallHistory.setOnClickListener(this);

			edFrequency.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					saveItTemp();
				}
			});

			// A tap selects the whole text, so typing replaces the number instead of appending to
			// it.
			edFrequency.setOnClickListener(view -> edFrequency.selectAll());
			edCallHistoryDays.setOnClickListener(view -> edCallHistoryDays.selectAll());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Also called by Activity_ContactProfileEdit before it saves, since only frequency edits store
	// the values by themselves.
	void saveItTemp() {
		try {
			String strFrequency = edFrequency.getText().toString();
			// A blank field counts as 0. A non-numeric or overflowing value such as 99999999999
			// makes parseInt throw, and the catch skips every later put: with a bad frequency
			// nothing is stored, and with bad days the frequency and checkbox are stored but the
			// previous limit stays.
			strFrequency = TextUtils.isEmpty(strFrequency) ? "0" : strFrequency;
			String strCallHistoryDays = edCallHistoryDays.getText().toString();
			strCallHistoryDays = TextUtils.isEmpty(strCallHistoryDays) ? "0" : strCallHistoryDays;

			getArgBundle().putInt("call_frequency", Integer.parseInt(strFrequency));
			getArgBundle().putBoolean("save_call_logs", cbSaveCallHistory.isChecked());
			getArgBundle().putInt("save_call_logs_limit", Integer.parseInt(strCallHistoryDays));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshData() {
		try {
			mProfile = Activity_ContactProfileEdit.getContactProfile(getArgBundle());
			if (mProfile == null) return;

			// Unsaved values kept in the argument bundle take precedence over the stored profile.
			// The frequency is set last: its watcher stores the checkbox and days as shown.
			if (getArgBundle().containsKey("call_frequency")) {
				cbSaveCallHistory.setChecked(getArgBundle().getBoolean("save_call_logs", false));
				edCallHistoryDays.setText("" + getArgBundle().getInt("save_call_logs_limit"));
				edFrequency.setText("" + getArgBundle().getInt("call_frequency"));

			} else {
				cbSaveCallHistory.setChecked(TextUtils.equals("T", mProfile.getField("save_call_logs")));
				edCallHistoryDays.setText(String.valueOf(mProfile.getFieldInt("save_call_logs_limit")));
				// The stored frequency shows only when call_on_interval is "T", otherwise 0.
				// Setting the text fires the watcher, so this branch also copies the stored values
				// into the bundle, and later refreshes take the first branch.
				edFrequency.setText(TextUtils.equals("T", mProfile.getField("call_on_interval")) ? String.valueOf(mProfile.getFieldInt("call_frequency")) : "0");
			}

			// INVISIBLE rather than GONE keeps the days row's space, so the layout does not shift
			// when the box is toggled.
			llSaveCallHistory.setVisibility(cbSaveCallHistory.isChecked() ? View.VISIBLE : View.INVISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cbSaveCallHistory:
				llSaveCallHistory.setVisibility(cbSaveCallHistory.isChecked() ? View.VISIBLE : View.INVISIBLE);
				break;
		}
	}
}
