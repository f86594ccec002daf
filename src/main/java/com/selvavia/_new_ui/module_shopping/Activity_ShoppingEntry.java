/*
 * Activity for creating or editing a shopping list: a name, notes and rows of items with quantity
 * and purchased state. onCreate loads the list and its items by the "ID" extra, or sets up a new
 * pending list, then pads with blank rows and draws one row view per entry of alShopingItems, so a
 * row's child index in llShopingItems always equals its list index. Row listeners capture that
 * index. Removing a row only flags and hides it, which keeps the indices aligned.
 * mIsContentChanged records edits and decides whether back shows a save prompt, and saveList
 * rewrites the list and its named items before finishing.
 */
package main.java.com.selvavia._new_ui.module_shopping;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.EditTextEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.EditTextEx_AutoComplete;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingItems;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.synced_sharing.AccountValidator;

public class Activity_ShoppingEntry extends ActivityEx {


	/**
	 * Row being edited; for a new list it is only filled in by saveList.
	 */
	private Table_ShoppingList mShoppingList;
	private EditText edName;
	private EditText edMemo;
	/**
	 * Parallel to the children of llShopingItems: entry i is drawn as child i, and deleted entries
	 * stay in both, flagged and hidden.
	 */
	private ArrayList<Table_ShoppingListItems> alShopingItems;
	private LinearLayout llShopingItems;
	private TextView tvQty;
	private TextView tvRate;
	/**
	 * Zero means a new list; above zero, the stored list being edited. It also decides the edited
	 * flag (1 or 0) set on items.
	 */
	private int ID = 0;
	/**
	 * Recomputed by refreshSummary: visibleItems counts rows not flagged DELETED, and
	 * selectedItems counts those that also have a name.
	 */
	private int selectedItems = 0;
	private int visibleItems = 0;

	/**
	 * Set by every edit path and cleared only after a save or a "no need" answer; confirmAndClose
	 * reads it.
	 */
	boolean mIsContentChanged = false;


	/**
	 **************************************************************
	 * ANDROID method. LifeCycleMethod
	 * This method draws the view on it.
	 **************************************************************
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__activity_shopping_entry);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {

			// Initialize variables
			edName = findViewById(R.id.edName);
			edMemo = findViewById(R.id.edMemo);
			llShopingItems = findViewById(R.id.llShopingItems);
			tvQty = findViewById(R.id.tvQty);
			mShoppingList = new Table_ShoppingList();
			alShopingItems = new ArrayList<>();

			// Get ID
			ID = getIntent().getIntExtra("ID", 0);
			// An existing list loads its fields and items from the database; a new one gets the
			// current date and status "P".
			if (ID > 0) {

				mShoppingList.open(ID, Db);
				edName.setText(mShoppingList.getFieldListName());
				edMemo.setText(mShoppingList.getFieldListNotes());

				// Get list
				alShopingItems = Table_ShoppingListItems.getAll(Db, ID);

				AccountValidator.SharedInfo sharedInfo = Activity_ShoppingView.getShareInfo(context, Db, ID);
				if (sharedInfo != null) {
					// When share info exists with shareStatus at most 1, loaded items start with
					// their edited flag cleared.
					if(sharedInfo.shareStatus <= 1 && alShopingItems != null && alShopingItems.size()>0) {
						for (int i = 0; i < alShopingItems.size(); i++) {
							alShopingItems.get(i).setFieldItemEdited(0);
						}
					}
				}

			} else {
				mShoppingList.setFieldListDate(DateUtils.getDateTimeStr());
				mShoppingList.setFieldShoppingStatus("P");
				edName.setText("");
				edMemo.setText("");
				alShopingItems.clear();
			}

			showList();

			// Mark content as changed on edits
			TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					mIsContentChanged = true;
				}

			};

			// Listeners are attached after the loaded text is set, so loading does not count as an
			// edit.
			edName.addTextChangedListener(textWatcher);
			edMemo.addTextChangedListener(textWatcher);

			// Starts the screen as unchanged, so back closes without a prompt until the user edits
			// something.
			mIsContentChanged = false;

		} catch (Exception e) {
			Log.e("onCreate", e.toString());

		}

	}

	private void showList() {

		try {

			// If empty add blank
			if (alShopingItems == null)
				alShopingItems = new ArrayList<>();

			// Pads to at least five rows and always adds one blank: 0 items gives 4 + 1 = 5
			// blanks, 3 items gives 1 + 1 = 2 (total 5), and 5 items gives 0 + 1 = 1 (total 6).
			int addRows = 0;
			if (alShopingItems.size() < 5)
				addRows = 4 - alShopingItems.size();
			for (int i = 1; i <= 1 + addRows; i++) {
				addItem(false);
			}

			refreshSummary();
			drawList();

		} catch (Exception e) {
		}

	}

	/**
	 * Rebuilds every row view from alShopingItems, including deleted ones, so list and child
	 * indices stay matched.
	 */
	private void drawList() {

		try {
			llShopingItems.removeAllViews();

			for (int i = 0; i < alShopingItems.size(); i++) {
				drawListItem(i, false);
			}

			refreshSummary();
		} catch (Exception e) {
		}

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	private void drawListItem(final int i, boolean isNew) {
		try {

			// Get reference to layout
			final View vi = LayoutInflater.from(context).inflate( R.layout.__activity_shopping_entry_items, null);
			final TextView tvID = vi.findViewById(R.id.tvID);
			final TextView tvSLNO = vi.findViewById(R.id.tvSLNO);
			final ImageView handle = vi.findViewById(R.id.handle);
			final EditTextEx_AutoComplete edItem = vi.findViewById(R.id.edItem);
			final EditTextEx edQty = vi.findViewById(R.id.edQty);
			final ImageButton btnRemove = vi.findViewById(R.id.btnRemove);
			final AppCompatCheckBox purchasedCheckbox = vi.findViewById(R.id.cbPurchased);

			handle.setVisibility(View.GONE);
			// tvID holds the zero-based list index and tvSLNO the one-based serial shown to the
			// user.
			tvID.setText(i + "");
			tvSLNO.setText(i + 1 + " ");

			// Listners
			try {
				edQty.removeTextChangedListeners();
			} catch (Exception e) {
			}

			// Values are set before the row's TextWatcherEx instances are added, so filling the
			// row does not mark changes or append rows.
			edItem.setText(alShopingItems.get(i).getExtraFieldItemName());
			// A quantity of zero or less shows as an empty field.
			edQty.setText(alShopingItems.get(i).getFieldQty()>0?alShopingItems.get(i).getFieldQty()+"":"");

			// Add Events
			edItem.addTextChangedListener(new TextWatcherEx(i, 1, vi));
			edItem.setSelectAllOnFocus(true);

			edItem.setOnItemClickListener((parent, view, position, id) -> {
				// Choosing a suggestion moves focus to the next field on the right, normally the
				// quantity.
				EditTextEx editText = (EditTextEx) edItem.focusSearch(View.FOCUS_RIGHT);
				if (editText != null)
					editText.requestFocus();
			});

			edQty.addTextChangedListener(new TextWatcherEx(i, 2, vi));
			edQty.setSelectAllOnFocus(true);

			// Remove button and purchased checkbox
			OnItemsClick onItemsClick = new OnItemsClick(i);
			btnRemove.setOnClickListener(onItemsClick);
			purchasedCheckbox.setOnClickListener(onItemsClick);


			// Add to layout
			llShopingItems.addView(vi);

			// Deleted entries are still inflated but hidden, keeping child index i tied to list
			// index i; only visible rows get the suggestion adapter.
			if (TextUtils.equals("TRUE", alShopingItems.get(i).getFieldExtra("DELETED")))
				vi.setVisibility(View.GONE);
			else {
				vi.setVisibility(View.VISIBLE);
				edItem.post(() -> attachItemsAdapter(edItem));
			}


			// Set paint flags
			purchasedCheckbox.setVisibility(View.VISIBLE);
			edItem.setPaintFlags(edItem.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
			// Status "C" and "F" both show struck-through and checked, with "F" in italics; any
			// other status is plain and unchecked.
			switch (alShopingItems.get(i).getFieldItemStatus()) {
				case "C":
					edItem.setPaintFlags(edItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					edItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					purchasedCheckbox.setChecked(true);
					break;
				case "F":
					edItem.setPaintFlags(edItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					edItem.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					purchasedCheckbox.setChecked(true);
					break;
				default:
					edItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					purchasedCheckbox.setChecked(false);
					break;
			}
			// The quantity field copies the name field's strike-through and typeface.
			edQty.setPaintFlags(edItem.getPaintFlags());
			edQty.setTypeface(edItem.getTypeface());


			if (isNew) {
				showFocus(edItem);
			}

		} catch (Exception e) {
			Log.e("drawListItem", e.toString());
		}

	}

	private void addItem(boolean draw) {
		addItem(draw, true);
	}

	/**
	 * Appends a blank item whose order is one past the highest live order; with draw set, its row
	 * is added at the end and isNew decides whether it takes focus.
	 */
	private void addItem(boolean draw, boolean isNew) {
		try {

			Table_ShoppingListItems objShopingItem = new Table_ShoppingListItems();
			objShopingItem.setFieldItemOrder(getMaxOrder() + 1);
			// The edited flag is 1 only when editing an existing list.
			objShopingItem.setFieldItemEdited(ID > 0 ? 1 : 0);

			alShopingItems.add(objShopingItem);

			if (draw) {
				drawListItem(alShopingItems.size() - 1, isNew);
				refreshSummary();
			}

		} catch (Exception e) {
			Log.e("addItem", e.toString());

		}

	}

	/**
	 * Highest item order among entries not flagged DELETED; an empty or all-deleted list gives 0,
	 * so the next item gets order 1.
	 */
	private int getMaxOrder() {

		int nMax = 0;
		try {

			for (int i = 0; i < alShopingItems.size(); i++) {
				if (!TextUtils.equals("TRUE", alShopingItems.get(i).getFieldExtra("DELETED"))) {
					if (nMax < alShopingItems.get(i).getFieldItemOrder()) {
						nMax = alShopingItems.get(i).getFieldItemOrder();
					}
				}
			}

		} catch (Exception e) {
			Log.e("addItem", e.toString());

		}

		return nMax;
	}


	private void refreshSummary() {

		try {

			// Reset counters
			selectedItems = 0;
			visibleItems = 0;

			for (int i = 0; i < alShopingItems.size(); i++) {
				if (!TextUtils.equals("TRUE", alShopingItems.get(i).getFieldExtra("DELETED"))) {
					visibleItems += 1;
					if (!alShopingItems.get(i).getExtraFieldItemName().isEmpty()) {
						selectedItems += 1;
					}
				}
			}

			// The label counts only named, non-deleted rows; blank padding rows are left out.
			tvQty.setText(Lang.getString(context, R.string.label_xx_items, selectedItems));
		} catch (Exception e) {
			Log.e("refreshSummary", e.toString());
		}

	}

	// To handle click events.
	public void onClick(View v) {
		// Add button: appends a row drawn with focus and marks the screen changed.
		try {

			switch (v.getId()) {
				case R.id.btnAddItem:
					addItem(true);
					mIsContentChanged = true;
					break;

			}

		} catch (Exception e) {
			Log.e("onClick", e.toString());
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 **************************************************************
	 * ANDROID method. Ui Method
	 *
	 * @param item Onscreen menu/MenuItem that was clicked
	 *             Menu action buttons click event is handled here.
	 *             CANCEL / HOME: Goes back, asking to save changes.
	 *             SAVE: Saves the shopping list.
	 **************************************************************
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action based on selection
		switch (item.getItemId()) {
			case R.id.action_cancel:
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_save:
				saveList();
				break;
		}
		// Returns false for every item, whichever action ran.
		return false;
	}


	/**
	 **************************************************************
	 * ANDROID method. LifeCycleMethod
	 * Hides the keyboard before the activity is destroyed.
	 **************************************************************
	 */
	@Override
	protected void onDestroy() {
		hideFocus(edName);
		super.onDestroy();
	}

	/**
	 **************************************************************
	 * ANDROID method. Ui Method
	 * This method handles on back button pressed.
	 * This looks for any changes in the view then decides
	 * Shows the confirm dialog,
	 * On user OK, Closes or finishes the activity.
	 **************************************************************
	 */
	@Override
	public void onBackPressed() {
		// confirmAndClose returns false while its dialog is open; the dialog's buttons then finish
		// the activity themselves.
		if (confirmAndClose()) {
			hideFocus(edName);
			super.onBackPressed();
		}
	}

	/**
	 **************************************************************
	 * Ui Method
	 * Checks If any changes in the view.
	 * If true shows dialog and asks user want to save changes.
	 * If True, saves the shopping list.
	 **************************************************************
	 */
	private boolean confirmAndClose() {

		try {

			// Check if any changes are done
			if (!mIsContentChanged)
				return true;

			// If changes done show Save dialog
			new AlertDialog.Builder(context)
					.setTitle(Lang.getString(context, R.string.action_confirm))
					.setMessage(Lang.getString(context, R.string.msg_save_changes))
					.setNegativeButton(Lang.getString(context, R.string.action_no_need),
							(dialog, which) -> {
								mIsContentChanged = false;
								hideFocus(edName);
								// "No need" discards edits and finishes without saving.
								finish();
							})
					.setPositiveButton(Lang.getString(context, R.string.action_save),
							(dialog, which) -> saveList()).show();

			// The positive button calls saveList, which finishes only on success; with an empty
			// name it shows a toast and the screen stays open.
			return false;

		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the caller still closes the screen.
			return true;
		}

	}

	private void saveList() {

		try {

			// A blank or whitespace-only name stops the save with a message, and nothing is
			// written.
			if (edName.getText().toString().trim().isEmpty()) {
				MsgHelper.ToastIt(R.string.msg_name_required);
				return;
			}

			// A new list is placed after the highest existing list order; an existing list has all
			// its items deleted so the loop below writes the current set.
			if (ID == 0) {
				mShoppingList.setFieldShoppingOrder(Table_ShoppingList.getMaxOrder(Db) + 1);
			} else {
				// Existing items are removed and saved again below
				Table_ShoppingListItems.deleteAll(Db, ID);
			}

			mShoppingList.setFieldListDate(DateUtils.getDateTimeStr());
			mShoppingList.setFieldListName(edName.getText().toString().trim());
			mShoppingList.setFieldListNotes(edMemo.getText().toString().trim());
			mShoppingList.save(context, Db, false);

			for (int i = 0; i < alShopingItems.size(); i++) {
				// Only named, non-deleted rows are stored; blank padding rows and removed rows are
				// dropped.
				if (!TextUtils.equals("TRUE", alShopingItems.get(i).getFieldExtra("DELETED")) && !alShopingItems.get(i).getExtraFieldItemName().isEmpty()) {

					// The ID is reset so each item is saved afresh after the deleteAll above.
					alShopingItems.get(i).setID(0);
					if (alShopingItems.get(i).getFieldQty() <= 0)
						alShopingItems.get(i).setFieldQty(1.0);
					// Read after the list has been saved, and linked to the item through the item
					// id found or stored for its name.
					alShopingItems.get(i).setFieldShoppingId(mShoppingList.getID());
					alShopingItems.get(i).setFieldItemId(Table_ShoppingItems.getOrSaveItem(Db, alShopingItems.get(i).getExtraFieldItemName()));

					alShopingItems.get(i).save(context, Db, false);

				}
			}

			// For an existing list, closing waits for the shared-list update callback; a new list
			// closes at once.
			if (ID > 0)
				Table_SharedShoppingList.updateShoppingIf(context, Db, ID, true, () ->
				{
					mIsContentChanged = false;
					setResult(RESULT_OK);
					hideFocus(edName);
					finish();
				});
			else {
				mIsContentChanged = false;
				setResult(RESULT_OK);
				hideFocus(edName);
				finish();
			}

		} catch (Exception e) {
			Log.e("saveList", e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void attachItemsAdapter(EditTextEx_AutoComplete edItem) {
		try {
			edItem.setAdapter(Activity_ShoppingEntry.getAutocompleteAdapter(context));
		} catch (Exception e) {
			Log.e("attachItemsAdapter", e.toString());
		}
	}

	/**
	 * Builds suggestions from all stored item names, keeping the first occurrence of each name in
	 * stored order. On failure it returns null, and attachItemsAdapter passes that to setAdapter.
	 */
	public static ArrayAdapter<String> getAutocompleteAdapter(Context context) {
		try {
		
			ArrayList<String> items = new ArrayList<>();
			
			ArrayList<Table_ShoppingItems> alShoppingItems = Table_ShoppingItems.getAll(Db, "");
			if (alShoppingItems != null && alShoppingItems.size() > 0) {
				for (int i = 0; i < alShoppingItems.size(); i++) {
					if (items.indexOf(alShoppingItems.get(i).getFieldItemName()) < 0) {
						items.add(alShoppingItems.get(i).getFieldItemName());
					}
				}
			}
			return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
		} catch (Exception e) {
			Log.e("getAutocompleteAdapter", e.toString());
		}
		return null;
	}

	/**
	 * Handles the remove button and purchased checkbox of one row; mPosition stays valid because
	 * rows are hidden, never taken out of the list or layout.
	 */
	private class OnItemsClick implements View.OnClickListener {

		final int mPosition;

		OnItemsClick(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
					case R.id.btnRemove:
						// A row without a name is removed silently; a named row asks for
						// confirmation first.
						if (alShopingItems.get(mPosition).getExtraFieldItemName().isEmpty()) {
							removeItem();
						} else {
							new AlertDialog.Builder(context)
									.setTitle(R.string.label_confirm)
									.setMessage(Lang.getString(context, R.string.label_confirm_delete) + " " + alShopingItems.get(mPosition).getExtraFieldItemName())
									.setPositiveButton(R.string.action_yes_yes, (dialog, which) -> removeItem())
									.setNegativeButton(R.string.action_no_no, null)
									.show();
						}
						break;
					case R.id.cbPurchased:
						// The row view is looked up by child index, which matches mPosition
						// because of the alignment drawListItem keeps.
						EditTextEx_AutoComplete edItem = llShopingItems.getChildAt(mPosition).findViewById(R.id.edItem);
						EditTextEx edQty = (EditTextEx) llShopingItems.getChildAt(mPosition).findViewById(R.id.edQty);
						edItem.setPaintFlags(edItem.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
						// Toggles only between "C" and "P": an "F" item becomes "C" and stays
						// checked, and its italics are replaced with the normal typeface.
						if (TextUtils.equals("C", alShopingItems.get(mPosition).getFieldItemStatus())) {
							alShopingItems.get(mPosition).setFieldItemStatus("P");
							((AppCompatCheckBox) v).setChecked(false);
							edItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
						} else {
							alShopingItems.get(mPosition).setFieldItemStatus("C");
							((AppCompatCheckBox) v).setChecked(true);
							edItem.setPaintFlags(edItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							edItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
						}
						edQty.setPaintFlags(edItem.getPaintFlags());
						edQty.setTypeface(edItem.getTypeface());
						alShopingItems.get(mPosition).setFieldItemEdited(ID > 0 ? 1 : 0);
						mIsContentChanged = true;
						break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Flags the entry DELETED and hides its row rather than removing it, so saveList skips the
		 * entry and other rows keep their indices.
		 */
		private void removeItem() {

			mIsContentChanged = true;

			alShopingItems.get(mPosition).setFieldExtra("DELETED", "TRUE");
			llShopingItems.getChildAt(mPosition).setVisibility(View.GONE);

			refreshSummary();

			// If this was the last visible row, a fresh one is added and focused so the list never
			// shows empty.
			if (visibleItems == 0)
				addItem(true);

		}
	}

	/**
	 * Writes a row's text back into alShopingItems; mWhat 1 is the item name and any other value
	 * is the quantity.
	 */
	private class TextWatcherEx implements TextWatcher {

		final int mPosition;
		final int mWhat;
		final View mView;

		TextWatcherEx(int position, int what, View view) {
			mPosition = position;
			mWhat = what;
			mView = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				mIsContentChanged = true;
				alShopingItems.get(mPosition).setFieldItemEdited(ID > 0 ? 1 : 0);
				if (mWhat == 1) {
					alShopingItems.get(mPosition).setExtraFieldItemName(s.toString().trim());
					if (!s.toString().isEmpty()) {
						EditText edQty = mView.findViewById(R.id.edQty);
						// Naming an item fills an empty or "0" quantity with 1. This setText runs
						// the quantity watcher at once, which stores 1.
						if (edQty.getText().toString().equals("") || edQty.getText().toString().equals("0")) {
							edQty.setText("1");
						}
					}
				} else {
					try {
						// Text that does not parse, such as "" or ".", stores a quantity of 0.
						alShopingItems.get(mPosition).setFieldQty(Double.parseDouble(s.toString()));
					} catch (Exception ex) {
						alShopingItems.get(mPosition).setFieldQty((double) 0);
					}
				}
				if (!s.toString().isEmpty()) {
					// Typing in the last row appends a blank row without focus. Example: naming
					// item 4 of 5 sets the quantity to 1, the quantity watcher appends row 6, and
					// back in the name watcher index 4 is no longer last, so only one row is
					// added.
					if (mPosition == alShopingItems.size() - 1 || alShopingItems.size() == 1)
						addItem(true, false);
				}
			} catch (Exception ignored) {
			}
			// Runs outside the try, so the count updates even if the update above failed.
			refreshSummary();

		}
	}


}
