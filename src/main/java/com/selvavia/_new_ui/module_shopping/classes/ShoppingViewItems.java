/*
 * Lists the shopping list items that match the fragment's search string in a fast-scroll
 * RecyclerView. The constructor passes "I" to the base class, and then init finds the views in the
 * fragment's root view and builds an adapter over alShoppingListItems. show() clears and refills
 * that same list from a database search and then notifies the adapter, so the binder draws
 * whatever show() loaded last. Each row is colored by its item color and styled by its status.
 * Tapping a row opens Activity_ShoppingView for its shopping id.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ColorPicker;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.module_shopping.Fragment_ShoppingList;

public class ShoppingViewItems extends ShoppingViewBase {
	/**
	 * Backing list given to the adapter in init. show() clears and refills this same instance, and
	 * null entries in it are blank padding rows.
	 */
	public ArrayList<Table_ShoppingListItems> alShoppingListItems;
	public Table_ShoppingListItems mShoppingListItems;
	public RecyclerListAdapter<Table_ShoppingListItems> raShoppingListItems;

	public ShoppingViewItems(Fragment_ShoppingList fragment){
		super(fragment, "I");
		init();
	}
	public void init(){
		// Views come from mFragment.mRootView, so the fragment's root view must already be
		// inflated when the constructor runs.
		rvShoppingList = (FastScrollRecyclerView)mFragment.mRootView.findViewById(R.id.rvShoppingList);
		tvNoResult = (TextView)mFragment.mRootView.findViewById(R.id.tvNoResult);

		mShoppingListItems = new Table_ShoppingListItems();
		alShoppingListItems = new ArrayList<>();

		raShoppingListItems = new RecyclerListAdapter<Table_ShoppingListItems>(context, rvShoppingList, R.layout.__activity_shopping_items, alShoppingListItems, null, new RecyclerListAdapter.Binder() {
			@Override
			public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int pos) {
				try{
					// Padding rows are made INVISIBLE rather than GONE, so they keep their height
					// as blank space at the end of the list.
					if(alShoppingListItems.get(pos) == null){
						holder.mItemView.setVisibility(View.INVISIBLE);
						return;
					}
					else
						holder.mItemView.setVisibility(View.VISIBLE);
					ImageView handleView = holder.mItemView.findViewById(R.id.handle);
					TextView tvId = holder.mItemView.findViewById(R.id.tvID);
					TextView tvItem = holder.mItemView.findViewById(R.id.tvItem);
					TextView tvQty = holder.mItemView.findViewById(R.id.tvQty);
					AppCompatCheckBox cbPurchased = holder.mItemView.findViewById(R.id.cbPurchased);
					ImageButton imgOptions = holder.mItemView.findViewById(R.id.imgOptions);
					View vwSpacerColor = holder.mItemView.findViewById(R.id.vwSpacerColor);
					View vwSpacerBlank = holder.mItemView.findViewById(R.id.vwSpacerBlank);

					// The drag handle is hidden, and onItemMove returns false, so rows cannot be
					// reordered.
					handleView.setVisibility(View.GONE);

					cbPurchased.setVisibility(View.VISIBLE);
					// The checkbox only shows state and cannot be toggled from the list.
					cbPurchased.setEnabled(false);
					imgOptions.setVisibility(View.VISIBLE);

					// tvId holds the zero-based position, while the label counts from one, e.g.
					// pos 0 shows "1. " followed by the item name.
					tvId.setText(String.valueOf(pos));
					tvItem.setText((pos + 1) + ". " + alShoppingListItems.get(pos).getExtraFieldItemName());
					tvQty.setText(String.valueOf(alShoppingListItems.get(pos).getFieldQty()));

					boolean isDefaultBackground = false;

					int itemColor = alShoppingListItems.get(pos).getFieldItemColor();
					// 0, -1, white and the primary background count as no custom color. The value
					// is compared both to the resolved colors and to the resource ids themselves.
					if (		itemColor == 0
							||	itemColor == -1
							||	itemColor == context.getResources().getColor(R.color.white)
							||	itemColor == R.color.white
							||	itemColor == context.getResources().getColor(R.color.bg_primary)
							||	itemColor == R.color.bg_primary

							)
						isDefaultBackground = true;

					if (isDefaultBackground) {
						TypedValue outValue = new TypedValue();
						// Rows with the default color take the theme's selectableItemBackground
						// drawable, so they keep touch feedback instead of a flat color.
						context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
						holder.mItemView.setBackgroundResource(outValue.resourceId);
					} else
						holder.mItemView.setBackgroundColor(itemColor);

					// Default rows get white text, and colored rows get a contrast color from
					// ColorPicker. The options icon is holo red on default rows and matches the
					// text otherwise.
					int titleColor =
							isDefaultBackground
									? context.getResources().getColor(R.color.white)
									: ColorPicker.getContrastColor(itemColor);
					tvItem.setTextColor(titleColor);
					tvQty.setTextColor(titleColor);
					int imgOptionsColor =
							isDefaultBackground
									? context.getResources().getColor(android.R.color.holo_red_light)
									: titleColor;
					imgOptions.setColorFilter (imgOptionsColor, PorterDuff.Mode.SRC_IN);

					// CheckBox
					cbPurchased.setChecked((alShoppingListItems.get(pos).getFieldItemStatus().equals("P"))?false:true);

					// Holders are reused, so strike-through is cleared first; otherwise a row
					// recycled from a "C" item would keep the line.
					tvItem.setPaintFlags(tvItem.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
					switch (alShoppingListItems.get(pos).getFieldItemStatus()){
						// "C" is struck through in normal style, "F" is struck through in italics,
						// and any other status is plain.
						case "C":
							tvItem.setPaintFlags(tvItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
							break;
						case "F":
							tvItem.setPaintFlags(tvItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
							break;
						default:
							tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
							break;
					}
					// The quantity copies the final paint flags and typeface of the name.
					tvQty.setPaintFlags(tvItem.getPaintFlags());
					tvQty.setTypeface(tvItem.getTypeface());

					vwSpacerColor.setVisibility(View.GONE);

					// The listener is rebuilt on each bind so it holds the current pos. Its
					// callback reruns show() to reload the list.
					imgOptions.setOnClickListener(new Activity_ShoppingView.OnItemsClick(mFragment.getActivity(), adapter, alShoppingListItems, pos, () -> show()));
				}catch (Exception e) {
					Log.d("onBindView", e.toString());
				}
			}

			@Override
			public boolean onItemMove(RecyclerListAdapter adapter, int oldPos, int newPos) {
				return false;
			}

			@Override
			public void onClick(RecyclerListAdapter adapter, View v, int p) {
				try{
					// Padding rows ignore taps.
					if(alShoppingListItems.get(p) == null)
						return;

					Intent intent = new Intent(context,Activity_ShoppingView.class);
					intent.putExtra("ID",alShoppingListItems.get(p).getFieldShoppingId());

					// Request code 1, started from the fragment's activity.
					mFragment.getActivity().startActivityForResult(intent, 1);

				}catch(Exception ex){
					ex.printStackTrace();
				}


			}

			@Override
			public boolean onLongClick(RecyclerListAdapter adapter, View v, int p) {
				return false;
			}

			@Override
			public boolean onItemDismiss(RecyclerListAdapter adapter, int pos) {
				return false;
			}

		});

	}

	@Override
	public void show() {
		try{

			alShoppingListItems.clear();

			// The search uses the fragment's search string and the global search mode held in
			// Activity_Base.
			ArrayList<Table_ShoppingListItems> foundItems = Table_ShoppingListItems.searchAll(Db, mFragment.searchString, Activity_Base.publicSearchMode);
			if(foundItems != null){
				alShoppingListItems.addAll(foundItems);
				// More than 15 results add two null padding rows, e.g. 16 results give 18 entries,
				// while 15 or fewer add none.
				if (foundItems.size() > 15){
					alShoppingListItems.add(null);
					alShoppingListItems.add(null);
				}
			}
			// Catch Empty
			tvNoResult.setVisibility((alShoppingListItems.size() > 0)?View.GONE:View.VISIBLE);
			rvShoppingList.setVisibility((alShoppingListItems.size() > 0)?View.VISIBLE:View.GONE);

			// Notified only after the list holds its final contents, padding included.
			raShoppingListItems.notifyDataSetChanged();

		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

}
