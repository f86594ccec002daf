/*
 * Shows contact events of one type, festivals ("F") or greetings ("G"), read from the local
 * database within a date window, and lets the user add, open or delete them. The factory methods
 * fill the argument Bundle, and onCreateView inflates the layout, wires the views and builds the
 * adapter over alItems before the first load. refreshData then clears and refills that same list
 * from a query and notifies the adapter, so initListAdapter has to run before any refresh.
 * Returning from the editor with RESULT_OK or result code 16 reloads the list.
 */
package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_festivals.Activity_ContactGreetingEdit;

public class Fragment_KeepInTouchFestivals extends FragmentEx {
	FastScrollRecyclerView rvItems;
	Button btnAddFestival, btnAddGreeting;
	TextView tvNoResult;
	/**
	 * Adapter bound to alItems; it reads the list by position, so the list must be changed in
	 * place rather than replaced.
	 */
	RecyclerListAdapter<ContentValues> raItems;

	public Fragment_KeepInTouchFestivals() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment Fragment_KeepInTouchFestivals.
	 */
	public static Fragment_KeepInTouchFestivals newInstance() {
		return Fragment_KeepInTouchFestivals
				.newInstance(null);
	}

	/**
	 * Writes into the caller's Bundle, if one is given, and sets FRAGMENT_ID, so newInstance keeps
	 * the festival ID and title instead of its defaults.
	 */
	public static Fragment_KeepInTouchFestivals getFest(Bundle args) {
		if (args == null) args = new Bundle();
		args.putString("event_type", "F");
		args.putInt("FRAGMENT_ID", 190);
		args.putInt("FRAGMENT_TITLE", R.string.festivals);
		return Fragment_KeepInTouchFestivals.newInstance(args);
	}

	/**
	 * Same as getFest but with type "G", and its own ID and title.
	 */
	public static Fragment_KeepInTouchFestivals getGreet(Bundle args) {
		if (args == null) args = new Bundle();
		args.putString("event_type", "G");
		args.putInt("FRAGMENT_ID", 195);
		args.putInt("FRAGMENT_TITLE", R.string.greetings);
		return Fragment_KeepInTouchFestivals.newInstance(args);
	}

	public static Fragment_KeepInTouchFestivals newInstance(Bundle args) {
		Fragment_KeepInTouchFestivals fragment = new Fragment_KeepInTouchFestivals();
		if (args == null) args = new Bundle();
		// The default ID 142 and keep-in-touch title apply only when no FRAGMENT_ID was set;
		// without an event_type the fragment later treats itself as "F".
		if (!args.containsKey("FRAGMENT_ID")) {
			args.putInt("FRAGMENT_ID", 142);
			args.putInt("FRAGMENT_TITLE", R.string.keep_in_touch);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.__fragment_keep_in_touch_festivals, container, false);
		// initView must come first: refresh reaches refreshData, which uses alItems, raItems and
		// the views it creates.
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
	public void refresh(Bundle args) {
		super.refresh(args);
		refreshData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; only the result code decides whether to reload.
		if (resultCode == 16 || resultCode == Activity.RESULT_OK) {
			refreshData();
		}
	}

	private void initView() {
		try {
			rvItems = mRootView.findViewById(R.id.rvItems);
			btnAddFestival = mRootView.findViewById(R.id.btnAddFestival);
			btnAddGreeting = mRootView.findViewById(R.id.btnAddGreeting);
			tvNoResult = mRootView.findViewById(R.id.tvNoResult);

			btnAddFestival.setOnClickListener(this);
			btnAddGreeting.setOnClickListener(this);
			// A missing event_type counts as "F", so the festival button shows by default.
			if (TextUtils.equals("G", getArgumentString("event_type", "F"))) {
				btnAddGreeting.setVisibility(View.VISIBLE);
				btnAddFestival.setVisibility(View.GONE);
			} else {
				btnAddFestival.setVisibility(View.VISIBLE);
				btnAddGreeting.setVisibility(View.GONE);
			}
			initListAdapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAddFestival:
				// Both add buttons open the editor with ID 0 and the matching TYPE; they share
				// request code 1.
				Intent intent = new Intent(context, Activity_ContactGreetingEdit.class);
				intent.putExtra("ID", 0);
				intent.putExtra("TYPE", "F");
				startActivityForResult(intent, 1);
				break;
			case R.id.btnAddGreeting:
				intent = new Intent(context, Activity_ContactGreetingEdit.class);
				intent.putExtra("ID", 0);
				intent.putExtra("TYPE", "G");
				startActivityForResult(intent, 1);
				break;
		}
	}

	/**
	 * Shared with raItems; refreshData clears and refills this instance.
	 */
	ArrayList<ContentValues> alItems;

	private void initListAdapter() {
		try {
			alItems = new ArrayList<ContentValues>();

			raItems = new RecyclerListAdapter<ContentValues>(context, rvItems, R.layout.__lv_fest_greets,
					alItems, null, new RecyclerListAdapter.Binder() {
				@Override
				public void onBindView(final RecyclerListAdapter<?> raContacts, final RecyclerListAdapter.ItemViewHolder holder, final int position) {
					try {
						ImageView imgIcon = holder.mItemView.findViewById(R.id.imgIcon);
						TextView tvName = holder.mItemView.findViewById(R.id.tvName);
						TextView tvNumber = holder.mItemView.findViewById(R.id.tvNumber);
						TextView tvFest = holder.mItemView.findViewById(R.id.tvFest);
						TextView tvInfo = holder.mItemView.findViewById(R.id.tvInfo);
						ImageView imgReminder = holder.mItemView.findViewById(R.id.imgReminder);
						ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);

						tvName.setText(alItems.get(position).getAsString("contact_name"));
						tvNumber.setText(alItems.get(position).getAsString("contact_number"));
						// Builds the label as the local date, a dash, then the event name.
						tvFest.setText(DateUtils.getLocalDate(alItems.get(position).getAsString("event_date")) + "-" + alItems.get(position).getAsString("event_name"));
						// The LEFT JOIN leaves template_name null when an event has no template,
						// and that case, like an empty name, shows "none".
						tvInfo.setText(Html.fromHtml("<small><em>Template: </em>" + (TextUtils.isEmpty(alItems.get(position).getAsString("template_name"))?"none":alItems.get(position).getAsString("template_name")) + "</small>"));
						// Reminder state is looked up once and cached in the item
						if (!alItems.get(position).containsKey("REMINDER_ENABLED")) {
							Reminder reminder = new Reminder(context, Db);
							// Stored as true only when a reminder opens for this event id under
							// type "G" and has a positive ID. The cached flag lasts until
							// refreshData rebuilds the items.
							alItems.get(position).put("REMINDER_ENABLED", reminder.open(alItems.get(position).getAsInteger("id"), "G") && reminder.ID > 0);
						}
						imgReminder.setVisibility(alItems.get(position).getAsBoolean("REMINDER_ENABLED") ? View.VISIBLE : View.GONE);

						// The handler captures the bind-time position and reads the item id from
						// alItems when the delete is confirmed.
						btnRemove.setOnClickListener(v -> new AlertDialog.Builder(context)
								.setTitle(R.string.action_confirm)
								.setMessage(R.string.msg_delete_confirm)
								.setPositiveButton(R.string.action_yes_delete, (dialog, which) -> {
									// Removes the event row first, then any "G" reminder tied to
									// the same id, then reloads so the adapter matches the
									// database.
									Db.delete("contact_events", "ID=" + alItems.get(position).getAsInteger("id"), null);
									Reminder reminder = new Reminder(context, Db);
									if (reminder.open(alItems.get(position).getAsInteger("id"), "G")) {
										reminder.delete();
									}
									refreshData();
								})
								.setNegativeButton(R.string.action_no_no, null)
								.setCancelable(true)
								.show());

						// The icon is a letter tile built from the text just set for name and
						// number.
						ImageUtils.setLetterTile(context, imgIcon, tvName.getText().toString(), tvNumber.getText().toString());
					} catch (Exception e) {
						Log.d("onBindView", e.toString());
					}
				}

				// Returning false leaves swipe, drag and long-press unhandled.
				@Override
				public boolean onItemDismiss(RecyclerListAdapter<?> raAdapter, int position) {
					return false;
				}

				@Override
				public boolean onItemMove(RecyclerListAdapter<?> raAdapter, int from, int to) {
					return false;
				}

				@Override
				public boolean onLongClick(RecyclerListAdapter<?> raAdapter, View view, int position) {
					return false;
				}

				@Override
				public void onClick(RecyclerListAdapter<?> raAdapter, View view, int position) {
					try {
						Intent intent = new Intent(context, Activity_ContactGreetingEdit.class);
						// Opens the existing event by its id, with no TYPE extra; the result comes
						// back through onActivityResult.
						intent.putExtra("ID", alItems.get(position).getAsInteger("id"));
						startActivityForResult(intent, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshDataEmpty() {
		getArgBundle().putString("searchString", "");
		refreshData();
	}

	private void refreshData() {
		try {
			Cursor cursor = null;
			String type = getArgumentString("event_type", "F");
			// Defaults to 10 days when the filter has no value; zero or less drops the date
			// condition and lists every event of the type.
			int selectedDay = mListener.getFilter().mFilterData.getInt("KEEP_IN_TOUCH_DAYS", 10);
			alItems.clear();
			// The type comes from the fragment arguments, "F" or "G", and is placed into the SQL
			// text directly.
			String filter = " AND e.event_type='" + type + "' ";
			// Show events from a week back up to the configured number of days ahead
			if (selectedDay > 0) {
				Date endDate = DateUtils.getDateTime(selectedDay, "D");
				Date startDate = DateUtils.getDateTime(-7, "D");
				// With 10 days and today as day 0, BETWEEN keeps events from day -7 to day 10
				// inclusive, comparing on DATE(e.event_date).
				filter += " AND DATE(e.event_date) BETWEEN '" + DateUtils.getDateStr(startDate) + "' AND '" + DateUtils.getDateStr(endDate) + "' ";
			}
			// "e.id>0" gives the WHERE clause a base, so every filter part can start with AND.
			// Rows come back sorted by event date, earliest first.
			cursor = Db.rawQuery("SELECT e.id,e.contact_name,e.contact_number,e.event_type,e.event_id,e.event_name,e.event_date,e.template_id,t.name template_name " +
					" FROM contact_events e " +
					" LEFT JOIN event_templates t ON t.id=e.template_id " +
					" WHERE e.id>0 " + filter + " ORDER BY e.event_date ASC", null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						// An empty cursor leaves the list empty; the cursor is closed in the
						// finally block either way.
						alItems.addAll(Http.cursorToContentValuesList(cursor));
					}
				} finally {
					cursor.close();
				}
			}
			raItems.notifyDataSetChanged();
			// Exactly one of the no-result text and the list is visible, depending on whether any
			// rows were loaded.
			tvNoResult.setVisibility(alItems.size() == 0 ? View.VISIBLE : View.GONE);
			rvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
