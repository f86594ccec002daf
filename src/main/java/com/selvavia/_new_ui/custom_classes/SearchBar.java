/*
 * Adds find-in-text to a list of EditText boxes through a bar view that holds a query field, a
 * match counter and search, up, down and close buttons. A search restores each box's saved text
 * and splits the query into keywords. It then runs SearchAsync, which reads the boxes on the UI
 * thread, finds case-insensitive matches for each box off that thread, and writes the highlighted
 * text back on the UI thread. The results sit in mSearchResult, one list per box in box order, and
 * the pair mCurrentItem and mCurrentSearchPOS points at the selected match. navDown, navUp and
 * navTo move that pointer with wrap-around and refresh the counter.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class SearchBar implements View.OnClickListener {

    private FrameLayout frSearchBar;

    private EditText edSearchBar;
    private TextView tvSearchBarInfo;
    private ImageButton btnSearchBarSearch, btnSearchBarUP, btnSearchBarDown, btnSearchBarClose;
    /**
     * These lists run in parallel, indexed by box: the box itself, its text as saved for
     * restoring, and its highlight builder. initViews fills the last two in step with the first.
     */
    public ArrayList<EditText> mEditBoxList = new ArrayList<>();
    public ArrayList<Editable> mOriginalTextList = new ArrayList<>();
    public ArrayList<SpannableStringBuilder> mSpanBuilder = new ArrayList<>();
    /**
     * Holds one match list per box, at the same index as in mEditBoxList. When the whole search
     * found nothing, it is left empty rather than filled with empty lists.
     */
    public ArrayList<ArrayList<SearchItem>> mSearchResult = new ArrayList<>();
    private String mSearchString;
    private boolean mUseSpans = true;
    private Context mContext;
    private Activity mActivity;

    /**
     * Index of the box that holds the selected match.
     */
    private int mCurrentItem = 0;
    /**
     * Index within that box's match list; -1 means before its first match, so the next navDown
     * lands on entry 0.
     */
    private int mCurrentSearchPOS = 0;
    private Runnable mAfterSearch;
    private SearchAsync mSearchTask;

    /**
     * Receives the box index and the match index within that box. With the sheet constructor, the
     * box index is row times three plus the column, 0 to 2 for COL1 to COL3.
     */
    public interface CustomNavigation {
        public void navToPos(int arrayListPos, int highlightPos);
    }

    private ArrayList<Table_Sheet> mSheetData = null;
    private CustomNavigation mCustomNavigation = null;

    /**
     * Finds the bar inside the given parent view instead of the activity, searches the single box
     * and runs mAfterSearch after each search that gets published.
     */
    public SearchBar(final Context context, final Activity activity, final View parent, final EditText mEditBox, boolean useSpans, final Runnable mAfterSearch) {
        mContext = context;
        mActivity = activity;
        mUseSpans = useSpans;

        this.frSearchBar = parent.findViewById(R.id.frSearchBar);

        mEditBoxList.add(mEditBox);
        this.mAfterSearch = mAfterSearch;
        initViews();
    }

    /**
     * Same as the constructor above, except that the bar is looked up in the activity's layout.
     */
    public SearchBar(final Context context, final Activity activity, final EditText mEditBox, boolean useSpans, final Runnable mAfterSearch) {
        mContext = context;
        mActivity = activity;
        mUseSpans = useSpans;

        this.frSearchBar = activity.findViewById(R.id.frSearchBar);

        mEditBoxList.add(mEditBox);
        this.mAfterSearch = mAfterSearch;
        initViews();
    }

    /**
     * Builds three EditTexts per sheet row that this class does not attach to any layout; they
     * only hold text to search, and navTo hands matches to customNavigation instead of selecting
     * text in them. A null sheetData leaves the list empty, so every search reports 0/0.
     */
    public SearchBar(final Context context, final Activity activity, final ArrayList<Table_Sheet> sheetData, final CustomNavigation customNavigation) {
        mContext = context;
        mActivity = activity;
        mUseSpans = true;
        this.frSearchBar = activity.findViewById(R.id.frSearchBar);

        this.mAfterSearch = null;

        this.mCustomNavigation = customNavigation;
        this.mSheetData = sheetData;
        mEditBoxList.clear();
        if(mSheetData != null) {
            final int size = mSheetData.size();
            for(int i = 0; i < size ; i++) {
                EditText mEditCol1 = new EditText(context);
                mEditCol1.setText(mSheetData.get(i).COL1);
                mEditBoxList.add(mEditCol1);

                EditText mEditCol2 = new EditText(context);
                mEditCol2.setText(mSheetData.get(i).COL2);
                mEditBoxList.add(mEditCol2);

                EditText mEditCol3 = new EditText(context);
                mEditCol3.setText(mSheetData.get(i).COL3);
                mEditBoxList.add(mEditCol3);
            }
        }
        initViews();
    }

    /**
     * Must run after mEditBoxList is filled, since it snapshots each box's text and a matching
     * span builder so that the three lists line up by index.
     */
    private void initViews() {
        mOriginalTextList.clear();
        mSpanBuilder.clear();
        for(int i = 0; i < mEditBoxList.size(); i++) {
            mOriginalTextList.add(mEditBoxList.get(i).getText());
            mSpanBuilder.add(new SpannableStringBuilder(mOriginalTextList.get(i)));
        }

        edSearchBar = frSearchBar.findViewById(R.id.edSearchBar);
        tvSearchBarInfo = frSearchBar.findViewById(R.id.tvSearchBarInfo);
        btnSearchBarSearch = frSearchBar.findViewById(R.id.btnSearchBarSearch);
        btnSearchBarUP = frSearchBar.findViewById(R.id.btnSearchBarUP);
        btnSearchBarDown = frSearchBar.findViewById(R.id.btnSearchBarDown);
        btnSearchBarClose = frSearchBar.findViewById(R.id.btnSearchBarClose);

        // The keyboard action key runs a search on the trimmed query; returning true consumes the
        // action.
        edSearchBar.setOnEditorActionListener((v, actionId, event) -> {
            EditFx.hideFocus(mContext, edSearchBar);
            search();
            return true;
        });

        btnSearchBarSearch.setOnClickListener(this);
        btnSearchBarUP.setOnClickListener(this);
        btnSearchBarDown.setOnClickListener(this);
        btnSearchBarClose.setOnClickListener(this);
    }

    public boolean visible() {
        return frSearchBar.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        clearSearch();
        frSearchBar.setVisibility(View.GONE);
    }

    /**
     * clearSearch runs first, so reopening the bar never shows a stale query or stale highlights.
     */
    public void show(boolean showKB) {
        clearSearch();
        frSearchBar.setVisibility(View.VISIBLE);

        if (showKB) {
            // The focus request waits 500 ms and is posted back to the UI thread, because a
            // TimerTask runs on the Timer's own thread. The task cancels its Timer on the first
            // run, so the Timer thread ends.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    try {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    EditFx.showFocus(mContext, edSearchBar);
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }, 500);
        }
    }

    /**
     * Runs at the start of every search, so the previous query's highlights are gone before new
     * spans are built from the restored text.
     */
    public void clearSearch() {
        mCurrentItem = 0;
        mCurrentSearchPOS = 0;

        // Text is restored only in span mode, since otherwise no highlight spans were set on the
        // boxes. setText puts a copy in the box, so that copy is kept as the original from here
        // on: edits made in it are not undone by the next restore.
        if(mUseSpans) {
            for (int i = 0; i < mEditBoxList.size(); i++) {
                mEditBoxList.get(i).setText(mOriginalTextList.get(i));
                mOriginalTextList.set(i, mEditBoxList.get(i).getText());
            }
        }
        mSearchResult.clear();
        edSearchBar.setText("");
        tvSearchBarInfo.setText("");

        btnSearchBarUP.setVisibility(View.GONE);
        btnSearchBarDown.setVisibility(View.GONE);
        EditFx.hideFocus(mContext, edSearchBar);
    }

    public void search() {
        search(edSearchBar.getText().toString().trim());
    }

    /**
     * clearSearch empties the query field, so the text is put back afterward. Calling
     * cancel(false) lets the old task's background loop finish, but AsyncTask then calls
     * onCancelled instead of onPostExecute, so stale results are never published.
     */
    public void search(final String text) {
        clearSearch();
        edSearchBar.setText(text);
        mSearchString = text;
        if (mSearchTask != null) mSearchTask.cancel(false);
        mSearchTask = new SearchAsync(this);
        mSearchTask.run();
    }

    /**
     * Reads the boxes in onPreExecute, which runs on the thread that starts it, matches in
     * doInBackground on the executor thread, and publishes in onPostExecute on the UI thread. If
     * the bar has been collected, get() returns null and each step's catch absorbs the resulting
     * exception.
     */
    private static class SearchAsync extends AsyncTask<Void, Void, Void> {
        private final WeakReference<SearchBar> mSearchBar;
        private ArrayList<String> mContentViewText = new ArrayList<>();
        private ArrayList<String> mOriginalContentText = new ArrayList<>();
        private ArrayList<String> keywords;
        private ArrayList<ArrayList<SearchItem>> mResult = new ArrayList<>();

        SearchAsync(SearchBar searchBar) {
            this.mSearchBar = new WeakReference<>(searchBar);
        }

        /**
         * Each task gets its own single-thread executor. shutdown still lets the submitted task
         * finish and only stops new work, so the thread ends after the search.
         */
        private void run() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            this.executeOnExecutor(executor);
            executor.shutdown();
        }

        @Override
        protected void onPreExecute() {
            // Both text lists receive the same strings, so a position found in one equals the
            // position in the other. Each span builder is rebuilt from text that clearSearch has
            // just restored, so it starts with no highlights.
            try {
                keywords = mSearchBar.get().keywords();
                final int size = mSearchBar.get().mEditBoxList.size();
                for(int i = 0; i < size; i++) {
                    mSearchBar.get().mSpanBuilder.set(i, new SpannableStringBuilder(mSearchBar.get().mEditBoxList.get(i).getText()));
                    mContentViewText.add(i, mSearchBar.get().mEditBoxList.get(i).getText().toString());
                    mOriginalContentText.add(i, mSearchBar.get().mEditBoxList.get(i).getText().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final int size = mContentViewText.size();
                // Produces exactly one match list per box, in box order, which lets navigation use
                // the outer index as the box index.
                for (int k = 0; k < size; k++) {
                    ArrayList<SearchItem> searchItems = new ArrayList<>();
                    for (String word : keywords) {
                        // Upper-casing both sides makes matching case-insensitive. The search
                        // resumes at index + 1, so overlapping hits count: "aa" in "aaa" is found
                        // at 0 and at 1.
                        int index = mContentViewText.get(k).toUpperCase().indexOf(word.toUpperCase()); //search position
                        int original_index = mOriginalContentText.get(k).toUpperCase().indexOf(word.toUpperCase());
                        while (index >= 0) {
                            // A blank keyword ends the loop at once, because indexOf finds an
                            // empty string at every position.
                            if(!word.trim().equals("")) {
                                // The same text is recorded once for every keyword that covers it.
                                // The query "red car" gives the keywords "red car", "red" and
                                // "car", so the text "red car" yields three items, ordered by
                                // keyword and then by position.
                                SearchItem searchItem = new SearchItem(original_index, word);
                                searchItems.add(searchItem);

                                // Each hit gets an underline, black text and a highlight
                                // background over the same range.
                                if(mSearchBar.get().mUseSpans) {
                                    UnderlineSpan underlineSpan = new UnderlineSpan();
                                    mSearchBar.get().mSpanBuilder.get(k).setSpan(underlineSpan, index, index + word.length(), 1);

                                    ForegroundColorSpan ForegroundColorSpan = new ForegroundColorSpan(mSearchBar.get().mContext.getResources().getColor(R.color.text_color_black));
                                    mSearchBar.get().mSpanBuilder.get(k).setSpan(ForegroundColorSpan, index, index + word.length(), 1);

                                    BackgroundColorSpan BackgroundColorSpan = new BackgroundColorSpan(mSearchBar.get().mContext.getResources().getColor(R.color.text_color_highlight));
                                    mSearchBar.get().mSpanBuilder.get(k).setSpan(BackgroundColorSpan, index, index + word.length(), 1);
                                    index = mContentViewText.get(k).toUpperCase().indexOf(word.toUpperCase(), index + 1);
                                    original_index = mOriginalContentText.get(k).toUpperCase().indexOf(word.toUpperCase(), original_index + 1);
                                } else {
                                    index = mContentViewText.get(k).toUpperCase().indexOf(word.toUpperCase(), index + 1);
                                    original_index = mOriginalContentText.get(k).toUpperCase().indexOf(word.toUpperCase(), original_index + 1);
                                }

                            } else {
                                index = -1;
                                original_index = -1;
                            }
                        }
                    }
                    mResult.add(searchItems);
                }

                // Counts the matches across all boxes; when the total is zero, the list is
                // emptied, so onPostExecute and navDown both see an empty result.
                int matchCount = 0;
                final int size1 = mResult.size();
                for(int i = 0; i < size1 ; i++) {
                    matchCount += mResult.get(i).size();
                }

                //clear data if nothing matched
                if(matchCount == 0) {
                    mResult.clear();
                }
            } catch (Exception e) {
                Log.e("search", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mSearchBar.get().mSearchResult.clear();
                mSearchBar.get().mSearchResult.addAll(mResult);
                final int size = mSearchBar.get().mEditBoxList.size();
                for (int i = 0; i < size; i++) {
                    // Writes each builder back into its box. In plain mode the builders carry no
                    // spans, so this only resets the text.
                    mSearchBar.get().mEditBoxList.get(i).setText(mSearchBar.get().mSpanBuilder.get(i));
                }
                // mAfterSearch runs after the boxes are updated and before the counter and buttons
                // change.
                if (mSearchBar.get().mAfterSearch != null) {
                    mSearchBar.get().mAfterSearch.run();
                }
                if(mSearchBar.get().mSearchResult.size() == 0) {
                    mSearchBar.get().tvSearchBarInfo.setText("0/0");
                    mSearchBar.get().tvSearchBarInfo.setTextColor(mSearchBar.get().mContext.getResources().getColor(android.R.color.holo_red_dark));

                    mSearchBar.get().btnSearchBarUP.setVisibility(View.GONE);
                    mSearchBar.get().btnSearchBarDown.setVisibility(View.GONE);
                } else {
                    // Places the pointer just before the first match, so navDown selects match 1
                    // and shows 1/N.
                    mSearchBar.get().mCurrentItem = 0;
                    mSearchBar.get().mCurrentSearchPOS = -1;
                    mSearchBar.get().tvSearchBarInfo.setTextColor(mSearchBar.get().mContext.getResources().getColor(android.R.color.holo_green_dark));

                    mSearchBar.get().btnSearchBarUP.setVisibility(View.VISIBLE);
                    mSearchBar.get().btnSearchBarDown.setVisibility(View.VISIBLE);
                    mSearchBar.get().navDown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * One match: index is its start in the box's text and word is the keyword that matched, so the
     * selection covers index to index + word.length(). The box is not stored; it is the position
     * of the item's list in mSearchResult.
     */
    public static class SearchItem {
        public int index = -1;
        public String word = "";

        public SearchItem(int index, String word) {
            this.index = index;
            this.word = word;
        }
    }

    /**
     * Steps forward, skipping boxes with no matches and wrapping to the first box. With list sizes
     * [2,0,1] and position (0,1), POS becomes 2, past box 0, then box 1 is empty, so navTo(2,0) is
     * reached; the next call passes box 2, wraps and lands on (0,0).
     */
    private void navDown() {
        if(mCurrentItem > mSearchResult.size() - 1) {
            // Reaching here with mCurrentItem at 0 means there are no results at all, so the call
            // does nothing instead of recursing forever.
            if(mCurrentItem > 0) {
                mCurrentItem = 0;
                mCurrentSearchPOS = -1;
                navDown();
            }
        } else {
            mCurrentSearchPOS++;
            if (mCurrentSearchPOS > mSearchResult.get(mCurrentItem).size() - 1) {
                mCurrentItem++;
                mCurrentSearchPOS = -1;
                navDown();
            } else {
                navTo(mCurrentItem, mCurrentSearchPOS);
            }
        }
    }

    /**
     * Steps back, skipping empty boxes and wrapping to the last match. With sizes [2,0,1] at
     * (2,0), POS drops to -1, so it moves to box 1, which is empty, then box 0, where POS is set
     * to 2 and the recursion lowers it to 1, giving navTo(0,1).
     */
    private void navUp() {
        mCurrentSearchPOS--;
        if(mCurrentSearchPOS < 0) {
            mCurrentItem--;
            mCurrentSearchPOS = -1;
        }

        if(mCurrentItem < 0) {
            mCurrentItem = mSearchResult.size() - 1;
            // Setting POS to the list size lets the recursive call's decrement land on that box's
            // last entry.
            mCurrentSearchPOS = mSearchResult.get(mCurrentItem).size();
            navUp();
            return;
        } else {
            if(mCurrentSearchPOS < 0) {
                if(mSearchResult.get(mCurrentItem).size() > 0) {
                    mCurrentSearchPOS = mSearchResult.get(mCurrentItem).size();
                } else {
                    mCurrentSearchPOS = -1;
                }
                navUp();
                return;
            }
        }

        navTo(mCurrentItem, mCurrentSearchPOS);
    }

    /**
     * An out-of-range position restarts at the first match through navDown, so callers may pass a
     * box or match index that is too large.
     */
    private void navTo(int item, int searchPos) {
        try {
            mCurrentItem = item;
            mCurrentSearchPOS = searchPos;

            if(mCurrentItem > mSearchResult.size() - 1 || mCurrentSearchPOS > mSearchResult.get(mCurrentItem).size() - 1) {
                mCurrentItem = 0;
                mCurrentSearchPOS = -1;
                navDown();
                return;
            }

            SearchItem searchItem = mSearchResult.get(mCurrentItem).get(mCurrentSearchPOS);

            // With a callback set, moving to the match is left to it and the boxes are not
            // touched; otherwise the match range is selected in its box and that box takes focus.
            if(mCustomNavigation != null) {
                mCustomNavigation.navToPos(item, searchPos);
            } else {
                if(mUseSpans) {
                    mEditBoxList.get(mCurrentItem).setSelection(searchItem.index, searchItem.index + searchItem.word.length());
                } else {
                    mEditBoxList.get(mCurrentItem).setSelection(searchItem.index, searchItem.index + searchItem.word.length());
                }
                mEditBoxList.get(mCurrentItem).requestFocus();
            }

            final int size = mEditBoxList.size();

            int currentMatch = 0;
            int matchcount = 0;


            // Total and current ordinal are summed over the boxes. With sizes [2,0,1] at (2,0),
            // currentMatch is 2 + 0 + 1 = 3 of 3, shown as "3/3".
            for(int i = 0; i < size; i++) {
                matchcount += mSearchResult.get(i).size();
                if(i < mCurrentItem) {
                    currentMatch += mSearchResult.get(i).size();
                } else if(i == mCurrentItem) {
                    currentMatch += mCurrentSearchPOS + 1;
                }
            }

            tvSearchBarInfo.setText(currentMatch + "/" + matchcount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the keyword list: the whole query first, then its comma-separated parts, then its
     * space-separated words, skipping blanks and exact repeats. The query "red, blue car" gives
     * "red, blue car", "red", "blue car", "blue" and "car".
     */
    private ArrayList<String> keywords() {
        String input = mSearchString;
        ArrayList<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(input)) list.add(input);

        if(input.contains(",")) {
            final String[] tmp = input.split(",");
            for(String s : tmp) {
                if(!s.trim().equals("") && list.indexOf(s.trim()) < 0) list.add(s.trim());
            }
            // Commas become spaces, so the word split also breaks on them.
            input = input.replace(",", " ");
        }

        if(input.contains(" ")) {
            final String[] tmp = input.split(" ");
            for(String s : tmp) {
                if(!s.trim().equals("") && list.indexOf(s.trim()) < 0) list.add(s.trim());
            }
        }

        return list;
    }

    /**
     * Close clears and then hides, and hide clears again. Exceptions from navigation are logged
     * rather than thrown.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnSearchBarDown:
                    navDown();
                    break;
                case R.id.btnSearchBarSearch:
                    search();
                    break;
                case R.id.btnSearchBarUP:
                    navUp();
                    break;
                case R.id.btnSearchBarClose:
                    clearSearch();
                    hide();
                    break;
            }
        } catch (Exception e) {
            Log.e("onButtonClick", e.toString());
        }
    }
}
