/*
 * Lists the saved custom quick-share entries from Table_QuickShareCustom and lets the user select
 * several to copy or share as one text. Tapping a row toggles its SELECTED flag, and the llActions
 * bar is visible while at least one row is selected. Bar buttons go through onClick, which builds
 * the text from getSelected and getItemString, one "title: data" line per selected entry. Per-row
 * buttons copy, share or delete a single entry. Memo card entries require the memopad to be
 * unlocked; otherwise the unlock flow starts and the action is dropped.
 */
package main.java.com.selvavia._new_ui.module_share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.database.Table_QuickShareCustom;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class Fragment_QSCustom extends FragmentEx {

	// List vars
	ArrayList<Table_QuickShareCustom> alShareList;
	/**
	 * Bound to alShareList through mBinder; refreshList clears and refills that same list object,
	 * so the adapter keeps seeing current data.
	 */
	RecyclerListAdapter<Table_QuickShareCustom> raShareList;

	// UI vars
	FrameLayout llActions;
	IconButton btnBBWA;
	CheckBox cbExcludeTitle;
	Button	btnAddNow, btnShareAdd, btnShareMore;
	LinearLayout llNoRecords;
	FastScrollRecyclerView rvShareList;

	/**
	 * Copied from the argument bundle on each refreshList; only getCount reads it, and it never
	 * filters the list.
	 */
	String searchString = "";

	/**
	 * A null bundle is replaced with a new one; otherwise FRAGMENT_ID (-2) and FRAGMENT_TITLE are
	 * written into the bundle passed in.
	 */
	public static Fragment_QSCustom newInstance(Bundle bundle) {

		Fragment_QSCustom fragment = new Fragment_QSCustom();

		if (bundle == null)
			bundle = new Bundle();

		bundle.putInt("FRAGMENT_ID", -2);
		bundle.putInt("FRAGMENT_TITLE", R.string.customshares);
		fragment.setArguments(bundle);

		return fragment;

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

		mRootView = inflater.inflate(R.layout.__activity_quick_share_custom, null);

		init();

		return mRootView;

	}

	@Override
	public void refresh() {
		super.refresh();
		refreshList();
	}
	@Override
	public void refresh(Bundle bundle) {
		super.refresh(bundle);
		refreshList();
	}

	private void init() {

		initView();
		refreshList();

	}

	/**
	 * Clears the stored search string before reloading, so getCount then reports -1.
	 */
	private void refreshDataEmpty() {

		getArgBundle().putString("searchString","");
		refreshList();

	}

	public void initView() {

		try {

			llActions 		= mRootView.findViewById(R.id.llActions);
			btnBBWA 		= mRootView.findViewById(R.id.btnBBWA);
			btnAddNow 		= mRootView.findViewById(R.id.btnAddNow);
			btnShareAdd 	= mRootView.findViewById(R.id.btnShareAdd);
			btnShareMore 	= mRootView.findViewById(R.id.btnShareMore);
			llNoRecords 	= mRootView.findViewById(R.id.llNoRecords);
			rvShareList 	= mRootView.findViewById(R.id.rvShareList);
			cbExcludeTitle 	= mRootView.findViewById(R.id.cbExcludeTitle);

			// The WhatsApp bar button is shown only when StaticFxs.hasWhatsApp reports it
			// available.
			btnBBWA.setVisibility( StaticFxs.hasWhatsApp(context) ? View.VISIBLE : View.GONE );

			// The list must exist before the adapter is built around it, and before refreshList
			// fills it.
			alShareList = new ArrayList<>();
			raShareList = new RecyclerListAdapter<Table_QuickShareCustom>(context, rvShareList, R.layout.__activity_quickshare_item, alShareList, null, mBinder);

			refreshList();

			// Both add buttons open the same picker; its result goes to the host activity, which
			// stores the rows and selects the Custom tab.
			btnAddNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { Activity_QuickShare.addCustomShare(mListener.getMainActivity()); }
			});

			btnShareAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { Activity_QuickShare.addCustomShare(mListener.getMainActivity()); }
			});

			// The "more" button starts Activity_Share with request 110 but without the CUSTOM_CMD
			// and DATA_ONLY extras.
			btnShareMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { mListener.getMainActivity().startActivity(Activity_Share.class, 110); }
			});

		} catch (Exception ex) {
			android.util.Log.e(".initView",ex.toString());
		}

	}

	public void refreshList() {

		try {

			searchString = getArgumentString("searchString","");

			alShareList.clear();

			ArrayList<Table_QuickShareCustom> alData = Table_QuickShareCustom.getAll(context, Db);

			if( alData != null && alData.size() > 0 )
				alShareList.addAll(alData);

			// A failure to notify the adapter is ignored, so the empty-state views below are still
			// updated.
			try { raShareList.notifyDataSetChanged(); } catch (Exception e) { }

			llNoRecords.setVisibility( alShareList.size() == 0 ? View.VISIBLE : View.GONE );
			rvShareList.setVisibility( alShareList.size() == 0 ? View.GONE : View.VISIBLE );

			// The action bar's visibility is recomputed from the SELECTED flags of the freshly
			// loaded entries.
			refreshButtonStatus();

			refreshKeys(false);

		} catch ( Exception e ) { Log.e("refreshList", e.toString()); }

	}

	@Override
	public void onClick(View mView) {

		super.onClick(mView);

		try {

			// An empty result, whether nothing is selected or the memopad is locked, means no
			// button acts.
			String selectedText = getSelected();

			if( TextUtils.isEmpty(selectedText) )
				return;

			// Each bar button sends the same concatenated text through a different ShareHelper
			// channel; unlisted view ids do nothing.
			switch ( mView.getId() ) {

				case R.id.btnBBCopy: 	ShareHelper.copy(context, selectedText, "MEMOPAD"); break;
				case R.id.btnBBSMS:		ShareHelper.shareVia(getActivity(), selectedText, ShareHelper.SHARE_VIA_RECENT_CALLS); break;
				case R.id.btnBBWA:		ShareHelper.shareVia(getActivity(), selectedText, ShareHelper.SHARE_VIA_WA); break;
				case R.id.btnBBShare:	ShareHelper.shareVia(getActivity(), selectedText, ShareHelper.SHARE_VIA_APPS); break;

			}

		} catch ( Exception e ) { Log.e("onClick", e.toString()); }


	}

	/**
	 * Example: selected entries with titles "Wifi" and "Door" and data "pass123" and "4321"
	 * produce "Wifi: pass123\nDoor: 4321\n" in list order. One locked memo card item returns ""
	 * for the whole selection and starts the unlock flow; any exception also returns "".
	 */
	private String getSelected() {

		try {

			StringBuilder str = new StringBuilder();

			for(Table_QuickShareCustom item : alShareList) {

				if( item.SELECTED ) {

					// Memo card items (SHARE_SRC MODULE_MEMOCARD) need the memopad unlocked. One locked item aborts
					// the whole selection and starts the unlock flow.
					if( item.SHARE_SRC == Activity_Share.MODULE_MEMOCARD && !Activity_DataSecurity.memopadUnlocked(context) ) {

						Activity_DataSecurity.unlockedMemopad(mListener.getMainActivity(), false);

						return "";

					}

					str.append(getItemString(item));

				}

			}

			return str.toString();

		} catch ( Exception e ) { Log.e("copySelected", e.toString()); }

		return "";

	}

	/**
	 * The checkbox is read on every call, so rows bound earlier keep the old format until rebound.
	 * Example: title "Wifi" and data "pass123" give "Wifi: pass123\n", or "pass123\n" when
	 * cbExcludeTitle is checked.
	 */
	private String getItemString(Table_QuickShareCustom item) {

		return  (cbExcludeTitle.isChecked() ? "" : Activity_Share.getModuleDataString(context, item.SHARE_SRC, item.SHARE_ID, Activity_Share.WHAT_TITLE) + ": ") +
				Activity_Share.getModuleDataString(context, item.SHARE_SRC, item.SHARE_ID, Activity_Share.WHAT_DATA) +
				"\n";

	}

	/**
	 * Long-press is consumed with no action; the dismiss and move callbacks both return false.
	 */
	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
		@Override
		public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int itemIndex) { return true; }

		@Override
		public void onClick(RecyclerListAdapter adapter, View itemView, int itemIndex) { onItemClick(itemIndex); }

		@Override
		public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {

			try {

				// A new listener is created on each bind and keeps the position the row was bound
				// at.
				OnQuickShareClick mClickListener = new OnQuickShareClick(adapter, position);

				TextView tvName		= holder.mItemView.findViewById(R.id.tvName);
				TextView tvTime		= holder.mItemView.findViewById(R.id.tvTime);
				TextView tvContent	= holder.mItemView.findViewById(R.id.tvContent);

				ImageView imgSelected = holder.mItemView.findViewById(R.id.imgSelected);
				ImageButton imgShare= holder.mItemView.findViewById(R.id.imgShare);
				ImageButton imgCopy = holder.mItemView.findViewById(R.id.imgCopy);
				ImageButton imgEdit = holder.mItemView.findViewById(R.id.imgEdit);
				ImageButton imgDelete = holder.mItemView.findViewById(R.id.imgDelete);

				// The name line shows only the entry's data, while the content line shows the full
				// getItemString text.
				tvName.setText(Activity_Share.getModuleDataString(context, alShareList.get(position).SHARE_SRC, alShareList.get(position).SHARE_ID, Activity_Share.WHAT_DATA));
				tvTime.setText( DateUtils.timeAgoFormat(alShareList.get(position).DEFINED_ON, false) );
				tvContent.setText(getItemString(alShareList.get(position)));

				imgSelected.setImageResource( alShareList.get(position).SELECTED ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background );

				// The edit button from the shared item layout is always hidden for custom entries.
				imgEdit.setVisibility(View.GONE);

				imgShare.setOnClickListener(mClickListener);
				imgCopy.setOnClickListener(mClickListener);
				imgDelete.setOnClickListener(mClickListener);

			} catch (Exception e) {
				Log.e("onBindView", e.toString());
			}

		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter adapter, int itemIndex) { return false; }

		@Override
		public boolean onItemMove(RecyclerListAdapter adapter, int fromIndex, int toIndex) { return false; }

	};

	/**
	 * Per-row handler that keeps the adapter and the row's bind-time position; the lock check and
	 * share read mAdapter.mItems, while copy and delete read alShareList at the same index.
	 */
	private class OnQuickShareClick implements View.OnClickListener {

		private final int mPosition;
		private final RecyclerListAdapter<Table_QuickShareCustom> mAdapter;

		OnQuickShareClick(RecyclerListAdapter<Table_QuickShareCustom> adapter, int position) {
			mAdapter = adapter;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {

			try {
				onClick(v.getId());
			} catch ( Exception e ) { Log.e("onClick", e.toString()); }

		}

		public void onClick(int whichButton) {

			try {

				// The memopad lock is checked before any per-row action, just as getSelected does
				// for bar actions.
				if( mAdapter.mItems.get(mPosition).SHARE_SRC == Activity_Share.MODULE_MEMOCARD && !Activity_DataSecurity.memopadUnlocked(context) ) {
					Activity_DataSecurity.unlockedMemopad(mListener.getMainActivity(), false);
					return;
				}

				switch ( whichButton ) {

					case R.id.imgCopy:		ShareHelper.copy(context, getItemString(alShareList.get(mPosition)), "JA_QUICK_SHARE"); break;
					case R.id.imgShare:		ShareHelper.shareVia(getActivity(), getItemString(mAdapter.mItems.get(mPosition))); break;
					// The list reloads in the delete callback, and the rebind gives each row a
					// listener with its new position.
					case R.id.imgDelete:	alShareList.get(mPosition).delete(context, new Runnable() {
												@Override
												public void run() {
													refreshList();
												}
											}); break;

				}

			} catch ( Exception e ) { Log.e("onClick", e.toString()); }

		}

	}

	/**
	 * Any result, whatever its request or result code, reloads the list from the database.
	 */
	@Override
	public void onActivityResult(int request, int resultCode, Intent data) {

		refreshList();

	}

	private void onItemClick(int position) {

		try {

			// Toggling one flag and notifying only that row redraws its checkbox image; the action
			// bar is then re-evaluated.
			alShareList.get(position).SELECTED = !alShareList.get(position).SELECTED;

			raShareList.notifyItemChanged(position);

			refreshButtonStatus();

		} catch ( Exception e ) {

			Log.e("onItemClick", e.toString());

		}

	}

	private void refreshButtonStatus() {

		try {

			int selected = 0;

			for( int i = 0; i < alShareList.size(); i++ )
				selected += ( alShareList.get(i).SELECTED ? 1 : 0 );

			// Example: three rows with one selected give selected = 1, so the bar shows;
			// deselecting it gives 0 and hides the bar.
			llActions.setVisibility( selected > 0 ? View.VISIBLE : View.GONE );

		} catch (Exception e) { Log.e("refreshButtonStatus", e.toString()); }

	}

	private void refreshKeys(boolean b) {

	}

	@Override
	public int getCount() {
		// Returns -1 whenever searchString is empty, even if rows are loaded; otherwise returns
		// the number of loaded rows.
		return TextUtils.isEmpty(searchString) ? -1 : alShareList.size();
	}

}
