/*
 * Shows one person's medicines in a fast-scroll recycler list inside the host activity and routes
 * taps to the view, entry, copy and delete actions. The constructor ties the adapter to the
 * alMedicines list. refresh() empties that list, reloads rows from the database for mPID, stamps
 * each row with its next scheduled dose, and then notifies the adapter. The binder reads the same
 * list by position, both to fill each row and to pick the record that openItem or delete acts on.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;

public class MedicineViewHelper
{
	private FastScrollRecyclerView rvMedicines;
	private RecyclerListAdapter<Table_MedicineList> raMedicines;
	/**
	 * The adapter is built around this exact list instance, so the list is only cleared and
	 * refilled in place and is never reassigned.
	 */
	private ArrayList<Table_MedicineList> alMedicines;
	private int mPID;

	private final DBHandler DB;
	private final ActivityEx mActivity;
	private final boolean mReadOnly;
	private final boolean mEditing;

	public MedicineViewHelper(ActivityEx activity, DBHandler DB, boolean bEditing, boolean bReadOnly, int personID)
	{
		mActivity = activity;
		this.DB = DB;
		mEditing = bEditing;
		mPID = personID;
		mReadOnly = bReadOnly;

		rvMedicines = mActivity.findViewById(R.id.rvMedicines);

		alMedicines = new ArrayList<>();

		// mBinder is a field initializer, which Java runs before this constructor body, so it is
		// already non-null when it is handed to the adapter here.
		raMedicines = new RecyclerListAdapter<>(mActivity, rvMedicines, R.layout.__lv_medicines_list, alMedicines, null, mBinder);
	}

	public void clear()
	{
		// This does not notify the adapter; refresh() sends one notification after the list has
		// been refilled.
		alMedicines.clear();
	}

	// Only switches the person; the list is reloaded by refresh()
	public void refresh(int personID)
	{
		mPID = personID;
	}

	public void refresh()
	{
		clear();

		ArrayList<Table_MedicineList> medicines = Table_MedicineList.getMedicines(DB, mPID);
		// A null or empty result leaves the list empty, and the adapter is still notified below,
		// so the rows from the previous load go away.
		if (medicines != null && medicines.size() > 0)
			for (Table_MedicineList thisMedicine : medicines)
			{
				Table_MedicineSchedules nextSchedule = Table_MedicineList.getNextSchedule(DB,
						thisMedicine.getFieldInt("pattern_id"), thisMedicine.getFieldInt("id"));

				// NEXT_DATE and NEXT_NO are computed here rather than read from the medicine row.
				// Without a schedule they become "" and 0, and onBindView treats an empty
				// NEXT_DATE as having no next dose and hides that line.
				thisMedicine.setField("NEXT_DATE", nextSchedule == null ? "" : nextSchedule.getField("medicine_on"));
				thisMedicine.setFieldInt("NEXT_NO", nextSchedule == null ? 0 : nextSchedule.getFieldInt("medicine_no"));

				alMedicines.add(thisMedicine);
			}

		raMedicines.notifyDataSetChanged();
	}

	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder()
	{
		@Override
		public boolean onItemMove(RecyclerListAdapter sender, int fromPosition, int toPosition) {
			return false;
		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter sender, int position) {
			return false;
		}

		@Override
		public void onBindView(RecyclerListAdapter sender, RecyclerListAdapter.ItemViewHolder holder, int position) {
			try
			{
				TextView tvMedicineName = holder.mItemView.findViewById(R.id.tvMedicineName);
				TextView tvDosage = holder.mItemView.findViewById(R.id.tvDosage);
				TextView tvNextTime = holder.mItemView.findViewById(R.id.tvNextTime);
				TextView tvStockInfo = holder.mItemView.findViewById(R.id.tvStockInfo);
				ImageButton ibOverflow = holder.mItemView.findViewById(R.id.imgOptions);

				String sDosage = !TextUtils.isEmpty(alMedicines.get(position).getField("medicine_dosage")) ? Lang.getString(mActivity, R.string.dosage) + ": " + alMedicines.get(position).getField("medicine_dosage") : "";
				double dStockAvailable = alMedicines.get(position).getFieldDouble("medicine_stock");
				double dStockNeeded = alMedicines.get(position).getFieldDouble("medicine_stock_needed");

				// Worked example: stock 5 and need 8 give "<stock>: 5.0, <need>: 8.0". Stock 0 and
				// need 8 give only "<need>: 8.0", with no leading comma. Stock 8 and need 8 give
				// only "<stock>: 8.0", because a need equal to the stock is dropped. The doubles
				// print with a ".0" suffix.
				String sStock = (dStockAvailable > 0 ? Lang.getString(mActivity, R.string.stock) + ": " + dStockAvailable : "") +
						(dStockNeeded > 0 && (dStockAvailable != dStockNeeded) ? (dStockAvailable > 0 ? ", " : "") + Lang.getString(mActivity, R.string.need) + ": " + dStockNeeded : "");

				tvMedicineName.setText(Html.fromHtml(alMedicines.get(position).getField("medicine_name")));
				tvDosage.setText(sDosage);
				tvStockInfo.setText(sStock);
				// A completed medication ("T") shows the completed label even when a next date
				// exists; otherwise an empty NEXT_DATE blanks the line.
				if (TextUtils.equals("T", alMedicines.get(position).getField("medication_completed")))
					tvNextTime.setText(R.string.action_completed);
				else if (TextUtils.isEmpty(alMedicines.get(position).getField("NEXT_DATE")))
					tvNextTime.setText("");
				else
				{
					String date = DateUtils.getLocalDateTime(alMedicines.get(position).getField("NEXT_DATE"));

					tvNextTime.setText("Next #" + alMedicines.get(position).getField("NEXT_NO") + " - " + date);
				}

				// Lines with empty text are set to GONE so the row collapses instead of keeping
				// blank space.
				tvStockInfo.setVisibility(tvStockInfo.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
				tvNextTime.setVisibility(tvNextTime.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
				ibOverflow.setVisibility(!mReadOnly ? View.VISIBLE : View.GONE);

				// The listener captures the position at bind time and uses it later to index
				// alMedicines.
				ibOverflow.setOnClickListener(onClickOverflow(position));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public boolean onLongClick(RecyclerListAdapter sender, View view, int position) {
			return false;
		}

		@Override
		public void onClick(RecyclerListAdapter sender, View view, int position)
		{
			try
			{
				// A plain tap asks for edit mode only if the helper was built with bEditing, and
				// openItem still sends read-only helpers to the view screen.
				openItem(position, mEditing, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private View.OnClickListener onClickOverflow(final int position)
		{
			return new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						showItemOptions(position, v);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
		}

		private void showItemOptions(final int position, View view)
		{
			try
			{
				PopupMenu popup = new PopupMenu(mActivity, view);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.ja_menu_medications, popup.getMenu());
				// The menu resource is shared; its synched-sharing entry is removed so only edit,
				// save-as and delete act from this list.
				popup.getMenu().removeItem(R.id.action_synched_sharing);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem m)
					{
						switch (m.getItemId())
						{
							case R.id.action_edit:
								openItem(position, true, false);
								break;
							case R.id.action_save_as:
								openItem(position, true, true);
								break;
							case R.id.action_delete:
								// The row's database id is passed, and the callback reloads the
								// whole list once deletion finishes.
								Table_MedicineList.delete(DB, mActivity, alMedicines.get(position).getFieldInt("id"), true, () -> refresh());
								break;
						}

						return false;
					}
				});

				popup.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	// A negative position opens the entry screen for a new medicine
	public void openItem(final int position, final boolean bEdit, final boolean bAsNew)
	{
		try
		{
			// The entry screen opens only when not read-only and either editing or creating;
			// read-only always gets the view screen. Example: position -1 with mReadOnly false
			// opens the entry screen with ID 0.
			Intent intent = new Intent(mActivity, !mReadOnly && (bEdit || position < 0) ? Activity_MedicineEntry.class : Activity_MedicineView.class);
			intent.putExtra("ID", position >= 0 ? alMedicines.get(position).getFieldInt("id") : 0);
			intent.putExtra("PID", mPID);
			intent.putExtra("READONLY", mReadOnly);
			intent.putExtra("SAVE_AS", bAsNew);
			mActivity.startActivityForResult(intent, 12);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
