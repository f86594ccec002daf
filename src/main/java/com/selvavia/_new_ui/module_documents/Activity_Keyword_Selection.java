/*
 * Runs a keyword picker for documents in a window 95% of the screen wide. onCreate builds
 * alKeywords, a list of rows holding a "keyword" and a "selected" flag: comma-separated intent
 * text comes first and is preselected, then every other keyword stored in media_documents is added
 * unselected, and the list is sorted with selected rows first. Tapping a row toggles it. The text
 * field selects an existing keyword or adds a new one through insertOrSelect. btnAction2 returns
 * the selected keywords joined by commas in EXTRA_TEXT, while the recent dialog, shown only when
 * SHOW_RECENT is set, returns a whole record under RECENT_DATA instead. Static helpers build the
 * same deduplicated lowercase keyword list as an autocomplete adapter for other screens.
 */
package main.java.com.selvavia._new_ui.module_documents;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.TagEditText;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;

public class Activity_Keyword_Selection extends ActivityEx {
	TextView tvTitle;
	ImageButton imgBtnClose, btnPickRecent, btnSaveCurrent;
	AutoCompleteTextView edKeyword;
	FastScrollRecyclerView rvKeywords;
	Button btnAction1, btnAction2;
	/**
	 * Backing list read by mBinder by adapter position, so list order is display order and any
	 * change must be followed by a notify call on raKeywords.
	 */
	ArrayList<ContentValues> alKeywords;
	RecyclerListAdapter<ContentValues> raKeywords;
	private CustomAdapter<ContentValues> caRecentItems;
	/**
	 * Rows cannot be moved or swiped away, since both callbacks return false. Only clicks change
	 * state.
	 */
	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
		@Override
		public boolean onItemMove(final RecyclerListAdapter adapter, int fromPosition, int toPosition) {
			return false;
		}

		@Override
		public boolean onItemDismiss(final RecyclerListAdapter adapter, int position) {
			return false;
		}

		@Override
		public void onBindView(final RecyclerListAdapter adapter, final RecyclerListAdapter.ItemViewHolder holder, final int position) {
			try {
				CheckedTextView ctvItem = holder.mItemView.findViewById(android.R.id.text1);
				//set height
				ViewGroup.LayoutParams mParams = ctvItem.getLayoutParams();
				// Converts 30dp to pixels for the current screen. At density 2.0 that is 60 px.
				mParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
				ctvItem.setLayoutParams(mParams);
				//text
				ctvItem.setText(alKeywords.get(position).getAsString("keyword"));
				// Every row created in this class puts "selected", so the Boolean unboxes to a
				// value. A row without it would throw and be caught by the log below.
				ctvItem.setChecked(alKeywords.get(position).getAsBoolean("selected"));
				ctvItem.setTextColor((ctvItem.isChecked() ? getResources().getColor(R.color.text_color_highlight) : getResources().getColor(R.color.text_color_white)));
			} catch (Exception e) {
				Log.e("onBindView", e.toString());
			}
		}

		@Override
		public void onClick(final RecyclerListAdapter adapter, final View view, int position) {
			// Flips the flag and redraws only this row. The list is not re-sorted, so a toggled
			// row stays where it is.
			alKeywords.get(position).put("selected", !alKeywords.get(position).getAsBoolean("selected"));
			raKeywords.notifyItemChanged(position);
		}

		@Override
		public boolean onLongClick(final RecyclerListAdapter adapter, final View view, int position) {
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__activity_keyword_selection);
		//placement
		getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * .95), ViewGroup.LayoutParams.WRAP_CONTENT);
		//init
		tvTitle = findViewById(R.id.tvTitle);
		imgBtnClose = findViewById(R.id.imgBtnClose);
		btnPickRecent = findViewById(R.id.btnPickRecent);
		btnSaveCurrent = findViewById(R.id.btnSaveCurrent);
		edKeyword = findViewById(R.id.edKeyword);
		rvKeywords = findViewById(R.id.rvKeywords);
		btnAction1 = findViewById(R.id.btnAction1);
		btnAction2 = findViewById(R.id.btnAction2);
		// Both start hidden. The save button appears once the field has text, and the pick-recent
		// button is shown by prepareRecentList when recent records exist.
		btnPickRecent.setVisibility(View.GONE);
		btnSaveCurrent.setVisibility(View.GONE);
		//attach adapter
		attachKeywordAdapter(this, Db, edKeyword);
		//watch keyword change
		edKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					btnSaveCurrent.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				} catch (Exception ignore) {
				}
			}
		});
		edKeyword.setOnItemClickListener((parent, view, position, id) -> {
			try {
				// A suggestion picked from the dropdown is passed with move false, so it only
				// selects a keyword already in the list and never adds one.
				insertOrSelect(((ListView) parent).getAdapter().getItem(position).toString(), false);
			} catch (Exception ignore) {
			}
		});
		edKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, such as pressing Enter, acts like the save button. Returning
				// false lets the default handling continue.
				onClick(btnSaveCurrent);
				return false;
			}
		});
		//list of keywords
		alKeywords = new ArrayList<>();
		// The adapter is given alKeywords itself, so adds and edits made to the list later show
		// after a notify call.
		raKeywords = new RecyclerListAdapter<>(this, rvKeywords, android.R.layout.simple_list_item_checked, alKeywords, null, mBinder);
		//add keywords
		String inputKeywordString = getIntent().hasExtra(Intent.EXTRA_TEXT) ? getIntent().getStringExtra(Intent.EXTRA_TEXT) : "";
		ArrayList<String> keywords = new ArrayList<>();
		///first add input keywords
		String[] splits = inputKeywordString.split(",");
		for (int i = 0; i < splits.length; i++) {
			String keyword = splits[i].trim().toLowerCase();
			if (!keyword.equals("")) {
				// keywords holds every text already added, so stored keywords that match input
				// ones are not added a second time as unselected.
				if (keywords.indexOf(keyword) < 0) {
					keywords.add(keyword);
					ContentValues cv = new ContentValues();
					cv.put("keyword", keyword);
					cv.put("selected", true);
					alKeywords.add(cv);
				}
			}
		}
		///add rest of previous keywords
		Cursor cursor = Db.rawQuery("SELECT MEDIA_KEYS FROM media_documents WHERE MEDIA_KEYS<>'' AND MEDIA_KEYS IS NOT NULL", null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					splits = cursor.getString(0).trim().split(",");
					for (int i = 0; i < splits.length; i++) {
						String keyword = splits[i].trim().toLowerCase();
						if (!keyword.equals("")) {
							if (keywords.indexOf(keyword) < 0) {
								keywords.add(keyword);
								ContentValues cv = new ContentValues();
								cv.put("keyword", keyword);
								cv.put("selected", false);
								alKeywords.add(cv);
							}
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable ignore) {
				}
			}
		}
		//check if atleast 1 item is here
		if (alKeywords.size() == 0) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		//sort
		sortList();
		//prepare recent items
		prepareRecentList();
	}

	private void sortList() {
		try {
			Collections.sort(alKeywords, new Comparator<ContentValues>() {
				@Override
				public int compare(ContentValues o1, ContentValues o2) {
					// Prefixing puts every selected row before every unselected one, with each
					// group in alphabetical order. Example: b (selected), a (not selected), c
					// (selected) sorts as b, c, a.
					String o1s = (o1.getAsBoolean("selected") ? "AAAAAAA " : "ZZZZZZZ ");
					String o2s = (o2.getAsBoolean("selected") ? "AAAAAAA " : "ZZZZZZZ ");
					return (o1s + o1.getAsString("keyword")).compareTo(o2s + o2.getAsString("keyword"));
				}
			});
			raKeywords.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("sortList", e.toString());
		}
	}

	/**
	 * Filled by prepareRecentList and shown by showRecentItems. caRecentItems keeps a reference to
	 * this same list, which is why it is cleared rather than replaced.
	 */
	private ArrayList<ContentValues> alRecentItems = new ArrayList<>();
	private void prepareRecentList() {
		try {
			alRecentItems.clear();
			if (getIntent().getBooleanExtra("SHOW_RECENT", false)) {
				MediaTracks album = new MediaTracks(context, Db, "M");
				// Only the first record for each distinct MEDIA_KEYS value is kept, in the order
				// recordList returns them.
				if (album.openAll() && album.recordList().size() > 0) {
					btnPickRecent.setVisibility(View.VISIBLE);
					//add recent, skipping duplicate keys
					ArrayList<String> recentlyAdded = new ArrayList<>();
					for (ContentValues cv : album.recordList()) {
						if (recentlyAdded.indexOf(cv.getAsString("MEDIA_KEYS")) >= 0)
							continue;
						recentlyAdded.add(cv.getAsString("MEDIA_KEYS"));
						alRecentItems.add(cv);
					}
				} else {
					btnPickRecent.setVisibility(View.GONE);
				}
			} else {
				btnPickRecent.setVisibility(View.GONE);
			}
		} catch (Exception ignore) {
		}
	}

	private void showRecentItems() {
		try {
			// The adapter is built on the first open and reused on later opens.
			if (caRecentItems == null) {
				caRecentItems = new CustomAdapter<>(context, R.layout.__lv_templates, R.id.tvName, alRecentItems, new CustomAdapter.AdapterCallbacks() {
					@Override
					public void onItemView(int position, View v) {
						try {
							TextView tvName = v.findViewById(R.id.tvName);
							TextView tvMemo = v.findViewById(R.id.tvMemo);
							ImageView imgMore = v.findViewById(R.id.imgMore);
							tvName.setText(alRecentItems.get(position).getAsString("MEDIA_NAME"));
							tvMemo.setText(alRecentItems.get(position).getAsString("MEDIA_KEYS"));
							imgMore.setVisibility(View.GONE);
						} catch (Exception ignore) {
						}
					}
				});
			}
			new AlertDialog.Builder(context)
					.setTitle(R.string.label_recent)
					.setAdapter(caRecentItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("RECENT", true);
							// Returns the chosen record's ContentValues with the RECENT flag, in
							// place of the EXTRA_TEXT keyword string.
							intent.putExtra("RECENT_DATA", alRecentItems.get(which));
							setResult(RESULT_OK, intent);
							finish();
						}
					})
					.setNeutralButton(R.string.action_cancel, null)
					.show();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Matching ignores letter case against the listed keyword text. A match is only marked selected, never
	 * moved. With move false (picked from the dropdown), an unknown keyword is ignored rather than
	 * added.
	 */
	public void insertOrSelect(String keyword, boolean move) {
		try {
			// The save path passes trimmed text, so a field holding only spaces arrives here empty
			// and is ignored.
			if (keyword == null || keyword.isEmpty())
				return;
			boolean found = false;
			for (int i = 0; i < alKeywords.size(); i++) {
				if (alKeywords.get(i).getAsString("keyword").equalsIgnoreCase(keyword)) {
					alKeywords.get(i).put("selected", true);
					raKeywords.notifyItemChanged(i);
					// Clearing the field also hides the save button through the text watcher.
					edKeyword.setText("");
					found = true;
					break;
				}
			}
			//add as new selected keyword at the top
			if (move && !found) {
				ContentValues cv = new ContentValues();
				cv.put("keyword", keyword);
				cv.put("selected", true);
				// A new keyword goes to index 0 with the case it was typed in, not to its sorted
				// position. The list is scrolled to the top so it is visible.
				alKeywords.add(0, cv);
				raKeywords.notifyItemInserted(0);
				rvKeywords.scrollTo(0, 0);
				rvKeywords.scrollToPosition(0);
				edKeyword.setText("");
			}
		} catch (Exception ignore) {
		}
	}

	public void onClick(View v) {
		try {
			switch (v.getId()) {
				// Cancel and close both go through onBackPressed and set no result here.
				case R.id.btnAction1:
				case R.id.imgBtnClose:
					onBackPressed();
					break;

				case R.id.btnAction2:
					hideFocus(edKeyword);
					// Example: with "tax" and "receipt" selected in that order, the result is
					// "tax,receipt," with a trailing comma. With nothing selected, it is an empty
					// string.
					String selectedKeywords = "";
					for (int i = 0; i < alKeywords.size(); i++) {
						if (alKeywords.get(i).getAsBoolean("selected"))
							selectedKeywords += alKeywords.get(i).getAsString("keyword") + ",";
					}
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_TEXT, selectedKeywords);
					setResult(RESULT_OK, intent);
					finish();
					break;

				case R.id.btnPickRecent:
					hideFocus(edKeyword);
					showRecentItems();
					break;

				case R.id.btnSaveCurrent:
					hideFocus(edKeyword);
					// Trimmed text either selects a matching keyword or, with move true, is added
					// as a new selected row.
					insertOrSelect(edKeyword.getText().toString().trim(), true);
					break;
			}
		} catch (Exception e) {
			Log.e("onClick", e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Focus is hidden before the views are torn down.
		hideFocus(edKeyword);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes the activity and still passes the event on to the superclass.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Suggestions start after one typed character. The CommaTokenizer makes each comma-separated
	 * token complete on its own, so several keywords can be entered in one field.
	 */
	public static void attachKeywordAdapter(Context context, SQLiteDatabase Db, TagEditText ac) {
		try {
			ac.setThreshold(1);
			ac.setAdapter(getKeywordAdapter(context, Db));
			ac.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		} catch (Exception e) {
			Log.e("attachKeywordAdapter", e.toString());
		}
	}

	public static void attachKeywordAdapter(Context context, SQLiteDatabase Db, AutoCompleteTextView ac) {
		try {
			ac.setThreshold(1);
			ac.setAdapter(getKeywordAdapter(context, Db));
		} catch (Exception e) {
			Log.e("attachKeywordAdapter", e.toString());
		}
	}

	/**
	 * Builds the same lowercase, deduplicated keyword set as onCreate, sorted by plain String
	 * order, and returns null if anything throws.
	 */
	public static ArrayAdapter<String> getKeywordAdapter(Context context, SQLiteDatabase Db) {
		try {
			ArrayList<String> keywords = new ArrayList<>();
			//load previous
			Cursor cursor = Db.rawQuery("SELECT MEDIA_KEYS FROM media_documents WHERE MEDIA_KEYS<>'' AND MEDIA_KEYS IS NOT NULL", null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String[] splits = cursor.getString(0).trim().split(",");
						for (int i = 0; i < splits.length; i++) {
							String keyword = splits[i].trim().toLowerCase();
							if (!keyword.equals("")) {
								if (keywords.indexOf(keyword) < 0)
									keywords.add(keyword);
							}
						}
					}
				}
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Throwable ignore) {
					}
				}
			}
			//sort
			Collections.sort(keywords, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
			//set to adapter
			return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, keywords);
		} catch (Exception e) {
			Log.e("attachKeywordAdapter", e.toString());
		}
		// Reached only after an exception. The attach helpers then call setAdapter with null.
		return null;
	}

	/**
	 * Removes the suggestion adapter from the field by setting it to null.
	 */
	public static void dettachKeywordAdapter(TagEditText tv) {
		try {
			tv.setAdapter(null);
		} catch (Exception e) {
			Log.e("dettachKeywordAdapter", e.toString());
		}
	}
}
