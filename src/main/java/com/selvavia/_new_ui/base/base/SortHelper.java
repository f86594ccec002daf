/*
 * Drives an in-layout sort panel: a radio group of sort fields, ascending and descending choices,
 * and Close and Apply buttons. addItems rebuilds the choices from the last applied field index and
 * order. toggle shows or hides the panel, and Apply reports the chosen index and order to the
 * Listener. addItems must run before the first toggle, because showing the panel reuses the stored
 * items.
 */
package main.java.com.selvavia._new_ui.base.base;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.johnnysapp.R;

public class SortHelper implements View.OnClickListener {
	public String[] mSortItems;
	public int mLastSort = 0;
	public String mOrder = "asc";
	public Activity_Base mContext;
	public LinearLayout llSortContainer;
	public RadioGroup rbSortItems;
	public RadioButton rbSortModeAsc;
	public RadioButton rbSortModeDesc;
	public Button btnSortClose;
	public Button btnSortApply;
	public Listener mListener;

	/**
	 * The views are looked up on the given activity, so its content view must already include the
	 * sort panel ids.
	 */
	SortHelper(Activity_Base context) {
		mContext = context;
		llSortContainer = context.findViewById(R.id.llSortContainer);
		rbSortItems = context.findViewById(R.id.rbSortItems);
		rbSortModeAsc = context.findViewById(R.id.rbSortModeAsc);
		rbSortModeDesc = context.findViewById(R.id.rbSortModeDesc);
		btnSortClose = context.findViewById(R.id.btnSortClose);
		btnSortApply = context.findViewById(R.id.btnSortApply);

		btnSortClose.setOnClickListener(SortHelper.this);
		btnSortApply.setOnClickListener(SortHelper.this);
	}

	public SortHelper setListener(Listener listener) {
		mListener = listener;
		return this;
	}

	public SortHelper addItems(String[] items, int lastSortPosition, String order) {
		mSortItems = items;
		mLastSort = lastSortPosition;
		mOrder = order;
		rbSortItems.removeAllViews();
		// lastSortPosition must be a valid index into items. Selection is by label, so every item
		// whose text equals that label is marked checked.
		String lastSort = mSortItems[lastSortPosition];
		for (int i = 0; i < mSortItems.length; i++) {
			String item = mSortItems[i];
			RadioButton rb = (RadioButton) LayoutInflater.from(mContext)
					.inflate(R.layout.__radio_button, null);
			rb.setText(item);
			rb.setChecked(TextUtils.equals(lastSort, item));
			// Each radio button's id is its index, which lets Apply read the checked id directly
			// as the sort index.
			rb.setId(i);
			rbSortItems.addView(rb);
		}
		// An empty order or "asc" checks ascending, and "desc" checks descending; any other string
		// leaves both unchecked.
		rbSortModeAsc.setChecked(TextUtils.isEmpty(mOrder) || TextUtils.equals(mOrder, "asc"));
		rbSortModeDesc.setChecked(TextUtils.equals(mOrder, "desc"));
		return this;
	}


	public void toggle() {
		if (llSortContainer.getVisibility() == View.VISIBLE) {
			llSortContainer.setVisibility(View.GONE);
		} else {
			// Before showing, the panel is rebuilt from the last applied state, so choices left
			// unapplied when it was closed are discarded.
			addItems(mSortItems, mLastSort, mOrder);
			llSortContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.btnSortClose:
					toggle();
					break;
				case R.id.btnSortApply:

					// If no field is checked, the id is -1, and both mLastSort and the listener
					// receive -1.
					int position = rbSortItems.getCheckedRadioButtonId();
					mLastSort = position;
					mOrder = rbSortModeDesc.isChecked() ? "desc" : "asc";

					if (mListener != null) {
						mListener.onApply(position, mOrder);
					}
					toggle();
					break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface Listener {
		void onApply(int sortIndex, String order);
	}
}
