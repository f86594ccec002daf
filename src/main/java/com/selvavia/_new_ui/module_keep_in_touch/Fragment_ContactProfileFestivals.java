/*
 * Lists the events saved for one contact: every contact_events row whose contact_number matches
 * the profile resolved from the argument bundle, with its template name and a reminder icon.
 * onCreateView runs initView, which finds the views and builds the adapter over alItems, then
 * refresh, whose refreshData refills alItems from the database. Tapping a row or an add button
 * opens Activity_ContactGreetingEdit for a result, and any return reloads the list. refreshData
 * also sets mProfile, which the add buttons need.
 */
package main.java.com.selvavia._new_ui.module_keep_in_touch;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_ContactProfile;
import main.java.com.selvavia._new_ui.module_festivals.Activity_ContactGreetingEdit;

public class Fragment_ContactProfileFestivals extends FragmentEx {
	/**
	 * Request code for all three editor launches; onActivityResult ignores it and reloads for
	 * every request.
	 */
	public static final int REQ_ADD_FESTIVAL = 2000 + 1;

	TextView tvNoResult;
	Button btnAddFestival, btnAddGreeting;

	/**
	 * The adapter was given this reference, so refreshData clears and refills this same list
	 * rather than assigning a new one.
	 */
	ArrayList<ContentValues> alItems;
	RecyclerListAdapter<ContentValues> raItems;

	FastScrollRecyclerView rvItems;

	/**
	 * Set by refreshData; while it is null, onClick does nothing.
	 */
	Table_ContactProfile mProfile;

	public static Fragment_ContactProfileFestivals newInstance() {
		return newInstance(null);
	}

	/**
	 * A bundle that is passed in is changed in place, and both keys overwrite any values already
	 * there.
	 */
	public static Fragment_ContactProfileFestivals newInstance(Bundle pBundle) {
		Fragment_ContactProfileFestivals frag = new Fragment_ContactProfileFestivals();
		Bundle bundle = (pBundle == null) ? new Bundle() : pBundle;
		bundle.putInt("FRAGMENT_ID", 145);
		bundle.putInt("FRAGMENT_TITLE", R.string.contact_profile);
		frag.setArguments(bundle);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.__fragment_contact_profile_festivals, container, false);

		// initView must come first, because refreshData uses alItems, raItems and the empty-state
		// views that it creates.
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
		// Reloads for any result code, including a cancelled editor, so changes made there show on
		// return.
		refreshData();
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
			rvItems = mRootView.findViewById(R.id.rvItems);
			btnAddFestival = mRootView.findViewById(R.id.btnAddFestival);
			btnAddGreeting = mRootView.findViewById(R.id.btnAddGreeting);
			tvNoResult = mRootView.findViewById(R.id.tvNoResult);

			btnAddFestival.setOnClickListener(this);
			btnAddGreeting.setOnClickListener(this);

			initListAdapter();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListAdapter() {
		try {
			alItems = new ArrayList<>();
			raItems = new RecyclerListAdapter<>(context, rvItems, R.layout.__lv_fest_greets, alItems, null, new RecyclerListAdapter.Binder() {
				@Override
				public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder itemViewHolder, final int position) {
					try {
						TextView tvName = itemViewHolder.mItemView.findViewById(R.id.tvName);
						TextView tvNumber = itemViewHolder.mItemView.findViewById(R.id.tvNumber);
						TextView tvFest = itemViewHolder.mItemView.findViewById(R.id.tvFest);
						TextView tvInfo = itemViewHolder.mItemView.findViewById(R.id.tvInfo);
						ImageView imgReminder = itemViewHolder.mItemView.findViewById(R.id.imgReminder);
						ImageButton btnRemove = itemViewHolder.mItemView.findViewById(R.id.btnRemove);

                        ImageView imgIcon = itemViewHolder.mItemView.findViewById(R.id.imgIcon);
                        imgIcon.setVisibility(View.GONE);
                        tvName.setVisibility(View.GONE);
                        tvNumber.setVisibility(View.GONE);

						// The row shows the event_date converted by DateUtils.getLocalDate, a
						// hyphen, then event_name.
						tvFest.setText(DateUtils.getLocalDate(alItems.get(position).getAsString("event_date")) + "-" + alItems.get(position).getAsString("event_name"));

						// template_name comes from the LEFT JOIN and is null when no template
						// matches; isEmpty covers null and an empty name, and either shows "none".
						String strInfo = "<small><em>Template: </em>" + (TextUtils.isEmpty(alItems.get(position).getAsString("template_name")) ? "none" : alItems.get(position).getAsString("template_name")) + "</small>";
						tvInfo.setText(Html.fromHtml(strInfo));

						// Reminder state is looked up once and cached in the row values
						if (!alItems.get(position).containsKey("REMINDER_ENABLED")) {
							Reminder reminder = new Reminder(context, Db);
							// Cached as true only when a "G" reminder opens for this event id and
							// has a positive ID. The cache sits in the row's ContentValues, which
							// refreshData rebuilds, so each reload queries the reminders again.
							alItems.get(position).put("REMINDER_ENABLED", reminder.open(alItems.get(position).getAsInteger("id"), "G") && reminder.ID > 0);
						}
						imgReminder.setVisibility((alItems.get(position).getAsBoolean("REMINDER_ENABLED")) ? View.VISIBLE : View.GONE);

						btnRemove.setOnClickListener(v -> {
							new AlertDialog.Builder(context).setTitle(R.string.action_confirm)
									.setMessage(R.string.msg_delete_confirm)
									.setPositiveButton(R.string.action_yes_delete, (dialog, which) -> {
										// The event row is deleted first, then any "G" reminder
										// for the same event id, and the list is reloaded so the
										// row disappears.
										Db.delete("contact_events", "ID=" + alItems.get(position).getAsInteger("id"), null);

										Reminder reminder = new Reminder(context, Db);
										if (reminder.open(alItems.get(position).getAsInteger("id"), "G")) reminder.delete();

										refreshData();
									})
									.setNegativeButton(R.string.action_no_no, null)
									.setCancelable(true).show();
						});

					} catch (Exception e) {
						Log.d("onBindView", e.toString());
					}
				}

				@Override
				public void onClick(RecyclerListAdapter<?> adapter, View v, final int position) {
					try {
						Intent intent = new Intent(context, Activity_ContactGreetingEdit.class);
						// Passes the row's id, where the add buttons pass 0.
						intent.putExtra("ID", alItems.get(position).getAsInteger("id"));
						startActivityForResult(intent, REQ_ADD_FESTIVAL);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public boolean onLongClick(RecyclerListAdapter<?> adapter, View v, int position) {
					return false;
				}

				@Override
				public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
					return false;
				}

				@Override
				public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshData() {
		try {
			// When no profile resolves, this returns before clearing, so the previous rows and
			// visibility stay as they were.
			mProfile = Activity_ContactProfileEdit.getContactProfile(getArgBundle());
			if (mProfile == null) return;

			alItems.clear();
			String where = " AND contact_number=? ";
			String order = "e.event_date ASC";
			// e.id>0 gives the WHERE clause a first condition, so the contact filter can start
			// with AND; the contact number is bound as a parameter.
			String sql = "SELECT e.id,e.contact_name,e.contact_number,e.event_type,e.event_id,e.event_name,e.event_date,e.template_id,t.name template_name " +
					" FROM contact_events e " +
					" LEFT JOIN event_templates t ON t.id=e.template_id " +
					" WHERE e.id>0 " + where +
					" ORDER BY " + order;
			Cursor cur = Db.rawQuery(sql, new String[]{String.valueOf(mProfile.getField("contact_number"))});
			// finally closes the cursor even if the conversion throws; a null or empty cursor
			// leaves the list empty.
			try {
				if (cur != null) if (cur.getCount() > 0) alItems.addAll(Http.cursorToContentValuesList(cur));
			} finally {
				if (cur != null) cur.close();
			}

			// Exactly one of the two views is shown: with zero rows the empty message appears and
			// the list hides.
			raItems.notifyDataSetChanged();
			tvNoResult.setVisibility((alItems.size() == 0) ? View.VISIBLE : View.GONE);
			rvItems.setVisibility((alItems.size() <= 0) ? View.GONE : View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// Both buttons pass the contact's name and number, so clicks are ignored until a profile
		// has been resolved.
		if (mProfile == null) return;
		switch (view.getId()) {
			case R.id.btnAddFestival: {
				Intent intent = new Intent(context, Activity_ContactGreetingEdit.class);
				// ID 0 in place of a row id; TYPE "F" here and "G" below is the only difference
				// between the two buttons.
				intent.putExtra("ID", 0);
				intent.putExtra("TYPE", "F");
				intent.putExtra("contactName", mProfile.getField("contact_name"));
				intent.putExtra("contactNumber", mProfile.getField("contact_number"));
				startActivityForResult(intent, REQ_ADD_FESTIVAL);
				break;
			}
			case R.id.btnAddGreeting: {
				Intent intent = new Intent(context, Activity_ContactGreetingEdit.class);
				intent.putExtra("ID", 0);
				intent.putExtra("TYPE", "G");
				intent.putExtra("contactName", mProfile.getField("contact_name"));
				intent.putExtra("contactNumber", mProfile.getField("contact_number"));
				startActivityForResult(intent, REQ_ADD_FESTIVAL);
				break;
			}
		}
	}
}
