/*
 * Shows the device's photos, videos or music, chosen by the section number, as a sectioned grid
 * that first groups files by album and, once an album is opened, by age bucket. refreshData drives
 * the flow: loadMediaList queries MediaStore into alAllItems while addToGroup tallies alAlbums and
 * alDates, then prepareLists filters alAllItems into alItems with section headers and builds a new
 * adapter, and refreshSelectionInfo updates the host activity's selection bar. Each file is joined
 * with the tracking record MediaTracks finds for its path, which supplies its media id, keywords
 * and last view time and drives the processed and unprocessed filters. albumMode, selectedAlbumID
 * and the two scroll offsets are shared state that loadMediaList resets and that onActivityResult
 * and onBackPressed restore or clear.
 */
package main.java.com.selvavia._new_ui.module_media.Picker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter_SectionedGrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_ImageSlideShow;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.filters.Filters_MediaWizzard;
import main.java.com.selvavia._new_ui.module_media.Activity_Media_Entry;

/**
 * The host activity must be an Activity_Media_Entry_Wizzard, since refreshSelectionInfo casts to
 * it and sets its buttons and texts directly.
 */
public class Fragment_Media_Wizzard extends FragmentEx {
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Section number from the arguments: 0 photos, 1 videos, 2 music; it is also stored as text in
     * each row's type.
     */
    int pageNumber = 0;
    /**
     * MediaStore column names that initView picks for the page: the grouping id, the grouping name
     * and the display name.
     */
    String mGroupIDField = "", mGroupNameField = "", mNameField = "";
    Uri mUri = null;
    /**
     * Static, so every instance shares the grid size last computed by calculateNumberOfColumns.
     */
    public static int iNumOfColumns, iWidth, iHeight, iThumbSize;
    MediaTracks mediaTracks;
    /**
     * alAllItems holds every loaded row, alAlbums and alDates hold one counting row per album or
     * age bucket, and alItems holds the rows now shown, including cut-down album previews.
     */
    ArrayList<ContentValues> alAlbums, alDates, alItems, alAllItems;
    RecyclerListAdapter<ContentValues> raItems;
    TextView tvNoResult;
    FastScrollRecyclerView rvItems;
    /**
     * True while the album overview is shown; false while selectedAlbumID names the open album.
     */
    boolean albumMode = true;
    String selectedAlbumID = "";
    /**
     * Vertical scroll offsets saved per view so prepareLists can scroll back after the adapter is
     * replaced.
     */
    public int itemScroll, albumScroll;
    Filters_MediaWizzard mFilterObject;

    public static Fragment_Media_Wizzard newInstance(int sectionNumber) {
        return newInstance(sectionNumber, null);
    }

    /**
     * refreshParams itself becomes the argument bundle, so the caller's bundle gains the section
     * number, id and title keys. The id 60 is the same value loadMediaList passes to the filter's
     * getFilter.
     */
    public static Fragment_Media_Wizzard newInstance(int sectionNumber, Bundle refreshParams) {
        Fragment_Media_Wizzard fragment = new Fragment_Media_Wizzard();
        Bundle args = refreshParams != null ? refreshParams : new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt("FRAGMENT_ID", 60);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_media_entry_wizzard, container, false);
        // initView must run before refresh, because refresh reads the views, lists and filter that
        // initView sets up.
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
    public void refresh(Bundle refreshParams) {
        super.refresh(refreshParams);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The reload is posted on the list view and runs 100 ms after the result arrives.
                rvItems.postDelayed(() -> {
                    // State is copied before reloading because loadMediaList resets
                    // selectedAlbumID and albumMode, which would leave the user on the album
                    // overview.
                    String savedAlbumID = selectedAlbumID;
                    boolean savedAlbumMode = albumMode;
                    int savedAlbumScroll = albumScroll, savedItemScroll = itemScroll;

                    refreshData();

                    // restore the album view the user was in before reloading
                    if (!savedAlbumMode) {
                        albumMode = false;
                        selectedAlbumID = savedAlbumID;
                        albumScroll = savedAlbumScroll;
                        itemScroll = savedItemScroll;

                        // Rebuilding with the restored values reopens the same album at its saved
                        // scroll offset over the fresh data.
                        prepareLists();
                        refreshSelectionInfo();
                    }
                }, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
            calculateNumberOfColumns();

            // Values other than 0, 1 or 2 leave the column names empty and mUri null.
            pageNumber = getArgumentInt(ARG_SECTION_NUMBER, 0);
            switch (pageNumber) {
                case 0: //images
                    mGroupIDField = MediaStore.Images.ImageColumns.BUCKET_ID;
                    mGroupNameField = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                    mNameField = MediaStore.Images.ImageColumns.DISPLAY_NAME;
                    mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case 1: //vids
                    mGroupIDField = MediaStore.Video.VideoColumns.BUCKET_ID;
                    mGroupNameField = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
                    mNameField = MediaStore.Video.VideoColumns.DISPLAY_NAME;
                    mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case 2: //music
                    // Music is grouped by album rather than by folder bucket.
                    mGroupIDField = MediaStore.Audio.AudioColumns.ALBUM_ID;
                    mGroupNameField = MediaStore.Audio.AudioColumns.ALBUM;
                    mNameField = MediaStore.Audio.AudioColumns.TITLE;
                    mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvItems = mRootView.findViewById(R.id.rvItems);

            alAlbums = new ArrayList<>();
            alDates = new ArrayList<>();
            alAllItems = new ArrayList<>();
            // A null filter is tolerated by loadMediaList, which then adds no filter conditions.
            mFilterObject = (Filters_MediaWizzard) mListener.getFilter();
            mediaTracks = new MediaTracks(context, ActivityEx.Db, "M");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: scroll offsets are read before loading, since loadMediaList switches back to
     * album mode, and prepareLists needs the filled lists.
     */
    private void refreshData() {
        try {
            // Saves the offset of whichever view is on screen into its field and keeps the other
            // saved value unchanged.
            albumScroll = albumMode ? rvItems.computeVerticalScrollOffset() : albumScroll;
            itemScroll = albumMode ? itemScroll : rvItems.computeVerticalScrollOffset();

            loadMediaList();

            prepareLists();

            refreshSelectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every row for the page and rebuilds the album and date tallies; it leaves alItems
     * and the adapter alone, which prepareLists rebuilds afterwards.
     */
    private void loadMediaList() {
        Cursor cursor = null;

        try {
            // Each load returns to the album overview and refills the lists from empty.
            selectedAlbumID = "";
            albumMode = true;
            alAlbums.clear();
            alDates.clear();
            alAllItems.clear();

            mediaTracks.openAll();

            // 1=1 gives a valid base condition so the filter text and the today clause can simply
            // be appended.
            String mCondition = " 1=1 ";
            mCondition += mFilterObject == null ? "" : mFilterObject.getFilter(60);

            if (mFilterObject != null && mFilterObject.rbFilterMWToDay.isChecked()) {
                // MediaStore dates are in seconds, so the day bounds are divided down from
                // milliseconds; a file matches when either its added or its modified time falls
                // within today.
                long cStart = DateUtils.startOfDay().getTime() / 1000, cEnd = DateUtils.endOfDay().getTime() / 1000;

                mCondition += (" AND ((" + MediaStore.Images.Media.DATE_ADDED + " BETWEEN '" + cStart + "' AND '" + cEnd + "') " + " OR (" + MediaStore.Images.Media.DATE_MODIFIED + " BETWEEN '" + cStart + "' AND '" + cEnd + "')) ");
            }

            // A null projection returns every column; sorting newest-added first means each
            // album's first seen row, which becomes its cover, is its newest file.
            cursor = context.getContentResolver().query(mUri, null, mCondition, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues row, trackedRow;

                while (cursor.moveToNext()) {
                    // Files whose extension does not match the page's media kind are dropped
                    // before any tracking lookup.
                    if (!typeByExtAllowed(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)))) continue;

                    // Untracked files get media id 0 and empty keywords and view time.
                    trackedRow = mediaTracks.getByPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));

                    int mID = trackedRow != null ? trackedRow.getAsInteger("ID") : 0;
                    String mKeywords = trackedRow != null ? trackedRow.getAsString("MEDIA_KEYS") : "";
                    String mTrackedOn = trackedRow != null ? trackedRow.getAsString("LAST_VIEW") : "";

                    // Processed keeps only tracked files and unprocessed keeps only untracked
                    // ones; with neither checked every file passes.
                    if ((mFilterObject != null && mFilterObject.rbFilterMWProcessed.isChecked() && trackedRow == null) || (mFilterObject != null && mFilterObject.rbFilterMWUnProcessed.isChecked() && trackedRow != null))
                        continue;

                    row = new ContentValues();
                    row.put("type", String.valueOf(pageNumber));
                    row.put("group_id", cursor.getString(cursor.getColumnIndex(mGroupIDField)));
                    row.put("group_name", cursor.getString(cursor.getColumnIndex(mGroupNameField)));
                    row.put("id", cursor.getLong(cursor.getColumnIndex((MediaStore.Files.FileColumns._ID))));
                    row.put("media_id", mID);
                    row.put("name", cursor.getString(cursor.getColumnIndex(mNameField)));
                    row.put("description", "");
                    // Music rows get no thumbnail path; photos and videos use the file path
                    // itself.
                    row.put("thumbnail", pageNumber == 2 ? "" : cursor.getString(cursor.getColumnIndex("_data")));
                    row.put(MediaStore.Files.FileColumns.DATE_ADDED, cursor.getLong(cursor.getColumnIndex((MediaStore.Files.FileColumns.DATE_ADDED))));
                    row.put(MediaStore.Files.FileColumns.DATE_MODIFIED, cursor.getLong(cursor.getColumnIndex((MediaStore.Files.FileColumns.DATE_MODIFIED))));
                    row.put("date_accessed", mTrackedOn);
                    row.put("path", cursor.getString(cursor.getColumnIndex((MediaStore.Files.FileColumns.DATA))));
                    row.put("media_keys", mKeywords);
                    row.put("selected", false);

                    if (pageNumber == 2) {
                        row.put(MediaStore.Audio.Media.ALBUM_ID, cursor.getLong(cursor.getColumnIndex((MediaStore.Audio.Media.ALBUM_ID))));
                        row.put(MediaStore.Audio.Media.ARTIST_ID, cursor.getLong(cursor.getColumnIndex((MediaStore.Audio.Media.ARTIST_ID))));
                    }

                    // time_id orders age buckets from 1 for the oldest to 8 for today; an empty
                    // bundle from a failed computation gives id 0 and a null name.
                    Bundle bDate = getIndexFromDate(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)));
                    row.put("time_id", bDate.getInt("id"));
                    row.put("time_name", bDate.getString("name"));

                    alAllItems.add(row);

                    // The same row object goes into alAllItems and is counted into its album and
                    // date bucket.
                    addToGroup(row);
                }
            }
        } catch (Throwable th) {
            // On failure the cursor is closed and the error logged, and the method returns with
            // whatever rows were added before it.
            try {
                throw th;
            } catch (Throwable th2) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable th3) {
                    }
                }
                try {
                    throw th2;
                } catch (Exception e) {
                    Log.e("loadMediaList", e.toString());
                    return;
                }
            }
        }

        try {
            // The normal path closes the cursor here.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("loadMediaList", e.toString());
        }
    }

    /**
     * Counts the row into its album, matched by group_id and type, and its age bucket, matched by
     * time_id, creating either entry the first time it is seen. Both lookups are linear scans over
     * the existing entries.
     */
    private void addToGroup(ContentValues row) {
        try {
            boolean mAdded = false;
            for (int i = 0; i < alAlbums.size(); i++) {
                if (alAlbums.get(i).getAsString("group_id").equals(row.getAsString("group_id")) && alAlbums.get(i).getAsString("type").equals(row.getAsString("type"))) {
                    alAlbums.get(i).put("item_count", alAlbums.get(i).getAsInteger("item_count") + 1);
                    mAdded = true;
                    break;
                }
            }

            if (!mAdded) {
                // A new album takes its id, thumbnail and date from the first row seen, which the
                // query order makes its newest file; SORT keeps that date as text.
                ContentValues newRow = new ContentValues();
                newRow.put("type", row.getAsString("type"));
                newRow.put("group_id", row.getAsString("group_id"));
                newRow.put("group_name", row.getAsString("group_name"));
                newRow.put("id", row.getAsInteger("id"));
                newRow.put("item_count", 1);
                newRow.put(MediaStore.Files.FileColumns.DATE_ADDED, row.getAsLong(MediaStore.Files.FileColumns.DATE_ADDED));
                newRow.put("thumbnail", row.getAsString("thumbnail"));
                newRow.put("SORT", row.getAsString(MediaStore.Files.FileColumns.DATE_ADDED));

                if (pageNumber == 2) {
                    newRow.put(MediaStore.Audio.Media.ALBUM_ID, row.getAsLong(MediaStore.Audio.Media.ALBUM_ID));
                    newRow.put(MediaStore.Audio.Media.ARTIST_ID, row.getAsLong(MediaStore.Audio.Media.ARTIST_ID));
                }

                // the camera album is always listed first
                if ("camera".equalsIgnoreCase(row.getAsString("group_name"))) {
                    alAlbums.add(0, newRow);
                } else {
                    alAlbums.add(newRow);
                }
            }

            // Buckets are added in order of first appearance, which with newest-first rows runs
            // from the newest bucket to the oldest.
            boolean mFoundDate = false;
            for (int j = 0; j < alDates.size(); j++) {
                if (alDates.get(j).getAsInteger("time_id").equals(row.getAsInteger("time_id"))) {
                    alDates.get(j).put("item_count", alDates.get(j).getAsInteger("item_count") + 1);
                    mFoundDate = true;
                    break;
                }
            }
            if (!mFoundDate) {
                ContentValues dateRow = new ContentValues();
                dateRow.put("item_count", 1);
                dateRow.put("time_id", row.getAsInteger("time_id"));
                dateRow.put("time_name", row.getAsString("time_name"));
                alDates.add(dateRow);
            }
        } catch (Exception e) {
            Log.e("addToGroup", e.toString());
        }
    }

    /**
     * Rebuilds alItems, its section headers and a new adapter for the current mode, then reapplies
     * the saved scroll offset. Each section starts at alItems.size() taken just before its rows
     * are appended.
     */
    public void prepareLists() {
        ArrayList<RecyclerListAdapter_SectionedGrid.Section> alSections = new ArrayList<>();
        if (alItems == null) {
            alItems = new ArrayList<>();
        } else {
            alItems.clear();
        }
        ArrayList<ContentValues> alGroupItems;

        if (albumMode) {
            selectedAlbumID = "";

            for (int i = 0; i < alAlbums.size(); i++) {
                // Date 0 means any date, so every row of the album is returned.
                alGroupItems = getFilteredItemFor(alAlbums.get(i).getAsString("group_id"), 0);

                // only two rows per album are shown; the last visible item carries the count of hidden ones
                if (alGroupItems.size() > (iNumOfColumns * 2)) {
                    int totalExcess = 0;

                    // With 3 columns the limit is 6: an album with 10 items loses indexes 9 down
                    // to 6, so totalExcess is 4, then 5 counting the sixth tile, which shows
                    // more_info 5.
                    for (int j = alGroupItems.size() - 1; j >= (iNumOfColumns * 2); j--) {
                        alGroupItems.remove(j);
                        totalExcess++;
                    }

                    if (totalExcess > 0)
                        totalExcess++;

                    // Rows are shared with alAllItems, so more_info is set on the stored row
                    // itself; getSelectionCount and getSelections skip rows carrying it.
                    alGroupItems.get(alGroupItems.size() - 1).put("more_info", String.valueOf(totalExcess));
                }

                if (alGroupItems.size() > 0) {
                    String mTitle = alAlbums.get(i).getAsString("group_name");
                    // The count suffix appears only when the album holds more than the two rows
                    // shown, for example more than 6 items with 3 columns.
                    mTitle += (alAlbums.get(i).getAsInteger("item_count") > (iNumOfColumns * 2) ? (" - " + alAlbums.get(i).getAsInteger("item_count")) + " " + (pageNumber == 2 ? "music" : (pageNumber == 1 ? "videos" : "photos")) : "");
                    alSections.add(new RecyclerListAdapter_SectionedGrid.Section(alItems.size(), mTitle));
                    alItems.addAll(alGroupItems);
                }
            }
        } else {
            // Captures the offset of the list still on screen before its adapter is replaced.
            albumScroll = rvItems.computeVerticalScrollOffset();

            for (int i = 0; i < alDates.size(); i++) {
                // One section per age bucket, limited to the open album.
                alGroupItems = getFilteredItemFor(selectedAlbumID, alDates.get(i).getAsInteger("time_id"));

                if (alGroupItems.size() > 0) {
                    String mTitle = alDates.get(i).getAsString("time_name");
                    // Item-view headers show the count for any bucket holding more than one row.
                    mTitle += alGroupItems.size() > 1 ? (" - " + String.valueOf(alGroupItems.size())) + " " + (pageNumber == 2 ? "music" : (pageNumber == 1 ? "videos" : "photos")) : "";
                    alSections.add(new RecyclerListAdapter_SectionedGrid.Section(alItems.size(), mTitle));
                    alItems.addAll(alGroupItems);
                }
            }
        }

        // An empty result hides the grid and shows the no-result text instead.
        rvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
        tvNoResult.setVisibility(alItems.size() > 0 ? View.GONE : View.VISIBLE);

        // A new list adapter is built on every call, and BinderItems is told the current mode.
        raItems = new RecyclerListAdapter<>(context, rvItems, R.layout.__fragment_media_tracking_items, alItems, iNumOfColumns, null, new BinderItems(context, this, albumMode));

        RecyclerListAdapter_SectionedGrid.Section[] dummy = new RecyclerListAdapter_SectionedGrid.Section[alSections.size()];
        RecyclerListAdapter_SectionedGrid sectionedAdapter = new RecyclerListAdapter_SectionedGrid(getActivity(), R.layout.__fragment_media_album_list, rvItems, raItems, new RecyclerListAdapter_SectionedGrid.SectionBinder() {
            @Override
            public void onBindView(RecyclerListAdapter_SectionedGrid adapter, RecyclerListAdapter_SectionedGrid.SectionViewHolder holder, int sectionIndex) {
                try {
                    TextView view = holder.mItemView.findViewById(R.id.tvAlbumTitle);
                    view.setText(adapter.mSections.get(sectionIndex).getTitle());
                    // Sections after the first get extra top padding to set them apart from the
                    // previous grid rows.
                    if (sectionIndex > 0) {
                        holder.mItemView.setPadding(3, 25, 3, 10);
                    } else {
                        holder.mItemView.setPadding(3, 10, 3, 10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sectionedAdapter.setSections(alSections.toArray(dummy));


        try {
            // scrollBy moves relative to the top of the freshly set adapter, restoring the offset
            // saved for the current mode.
            if (albumMode && albumScroll > 0) {
                rvItems.scrollBy(0, albumScroll);
            } else if (!albumMode && itemScroll > 0) {
                rvItems.scrollBy(0, itemScroll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty album id matches every album and iDate 0 matches every bucket; the returned rows
     * are the same objects held in alAllItems. An exception returns the rows collected so far.
     */
    private ArrayList<ContentValues> getFilteredItemFor(String selectedAlbumID, int iDate) {
        ArrayList<ContentValues> alReturn = new ArrayList<>();
        try {
            for (int i = 0; i < alAllItems.size(); i++) {
                if ((!selectedAlbumID.isEmpty() ? alAllItems.get(i).getAsString("group_id").equals(selectedAlbumID) : true) && (iDate != 0 ? alAllItems.get(i).getAsInteger("time_id") == iDate : true)) {
                    alReturn.add(alAllItems.get(i));
                }
            }
        } catch (Exception e) {

        }
        return alReturn;
    }


    @Override
    public boolean onBackPressed() {

        // In the album overview the press goes to the base class; with an album open it returns to
        // the overview and reports false.
        if (selectedAlbumID.isEmpty()) {
            return super.onBackPressed();
        } else {
            selectedAlbumID = "";
            albumMode = true;
            prepareLists();
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnPlaySelection:
                    performSelection(false, -1);
                    break;

                case R.id.btnSelectAll:
                    // Select all and select none set every countable row's flag and refresh the
                    // counter with the returned count.
                    refreshSelectionInfo(getSelectionCount(true, true));
                    break;

                case R.id.btnSelectNone:
                    refreshSelectionInfo(getSelectionCount(true, false));
                    break;

                case R.id.btnManageKeywords:
                    // Opens the entry screen with the selected rows as EXTRA_STREAM and request
                    // code RESULT_FIRST_USER, started from the host activity.
                    Intent intent = new Intent(context, Activity_Media_Entry.class);
                    intent.putExtra(Intent.EXTRA_STREAM, getSelections("", false));
                    intent.putExtra("FORCE", true);
                    intent.putExtra("FORCE_KEYWORD", true);
                    getActivity().startActivityForResult(intent, Activity.RESULT_FIRST_USER);
                    break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }

        // super.onClick runs for every click, after a handled case or after a logged failure.
        super.onClick(v);
    }

    /**
     * Walks alItems, skipping preview tiles that carry more_info; with updateUI it first sets each
     * row's flag to newState and redraws that row, so the result is then either every countable
     * row or zero.
     */
    private int getSelectionCount(boolean updateUI, boolean newState) {
        int count = 0;
        for (int i = 0; i < alItems.size(); i++) {
            if (!alItems.get(i).containsKey("more_info")) {
                if (updateUI) {
                    alItems.get(i).put("selected", newState);
                    raItems.notifyItemChanged(i);
                }

                count += alItems.get(i).getAsBoolean("selected") ? 1 : 0;
            }
        }

        return count;
    }

    /**
     * An empty type matches any page type, and getAll ignores the selected flag.
     */
    private ArrayList<ContentValues> getSelections(String type, boolean getAll) {
        ArrayList<ContentValues> alReturn = new ArrayList<>();
        for (int i = 0; i < alItems.size(); i++) {
            if (!alItems.get(i).containsKey("more_info")) {
                if ((type.equals("") || type.equals(alItems.get(i).getAsString("type"))) && (getAll || alItems.get(i).getAsBoolean("selected"))) {
                    alReturn.add(alItems.get(i));
                }
            }
        }

        return alReturn;
    }

    public void refreshSelectionInfo() {
        refreshSelectionInfo(getSelectionCount(false, false));
    }

    private void refreshSelectionInfo(int selectionCount) {
        Activity_Media_Entry_Wizzard activity = (Activity_Media_Entry_Wizzard) getActivity();

        activity.btnSelectNone.setVisibility(selectionCount > 0 ? View.VISIBLE : View.GONE);
        activity.btnManageKeywords.setVisibility(selectionCount > 0 ? View.VISIBLE : View.GONE);

        // With 2 of 15 rows selected the text reads 2/15 followed by the page label; with none
        // selected the prefix is dropped. The total is alItems.size(), which includes preview
        // tiles.
        String imagePrefix = selectionCount == 0 ? "" : selectionCount + "/",
                imageSuffix = "";

        activity.btnPlaySelection.setVisibility(View.GONE);

        imageSuffix = (pageNumber == 2 ? Lang.getString(context, R.string.label_music) : (pageNumber == 0 ? Lang.getString(context, R.string.label_photos) : (pageNumber == 1 ? Lang.getString(context, R.string.label_media_files) : "")));

        // Fallback label when pageNumber is outside 0 to 2.
        if (imageSuffix.equals("")) imageSuffix = Lang.getString(context, R.string.label_media_files);

        activity.tvSelectionInfo.setText(imagePrefix + (String.valueOf(alItems.size()) + " " + imageSuffix));

        activity.llMediaSpecificActions.setVisibility(selectionCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * With single set it opens the one row at position; otherwise it acts on the selected rows.
     */
    public void performSelection(boolean single, int position) {
        try {
            ArrayList<ContentValues> playList = new ArrayList<>();

            if (single) {
                // In single mode position indexes alItems. type holds the page number as text,
                // so 0 is a photo, which opens read-only.
                if (alItems.get(position).getAsInteger("type") == 0) {
                    Intent imageIntent = new Intent(context.getApplicationContext(), Activity_ShowImage.class);
                    imageIntent.putExtra("attach_data", alItems.get(position).getAsString("path"));
                    imageIntent.putExtra("attach_readonly", true);
                    getActivity().startActivity(imageIntent);
                } else {
                    Activity_Browse.openAFile(context, alItems.get(position).getAsString("path"));
                }
            } else {
                playList = getSelections("", false);
                if (playList.size() == 0) {
                    raItems.mergeLists(alItems, playList);
                }

                // Only the first selected row's type is checked: 0 starts a slideshow of all
                // selected rows at index 0, and 2 hands them to the music player.
                if (playList.get(0).getAsInteger("type") == 0) {
                    showImages(true, 0, playList);
                } else if (playList.get(0).getAsInteger("type") == 2) {
                    playAudios(0, playList);
                }
            }
        } catch (Exception e) {
            Log.e("performSelection", e.toString());
        }
    }

    private void playAudios(int index, ArrayList<ContentValues> playList) {
        // Hands the whole list and the start index to the player service.
        PlayerNotificationService.startMusicPlayer(getActivity(), playList, index);
    }

    private void showImages(boolean slideShow, int index, ArrayList<ContentValues> playList) {
        // The rows go as EXTRA_STREAM, the start index as EXTRA_INDEX and the slideshow flag as a
        // boolean extra.
        Intent showImages = new Intent(context, Activity_ImageSlideShow.class);
        showImages.putExtra(Intent.EXTRA_STREAM, playList);
        showImages.putExtra(Intent.EXTRA_INDEX, index);
        showImages.putExtra("slideshow", slideShow);

        getActivity().startActivity(showImages);
    }

    // the timestamp is given in seconds, as stored by MediaStore
    public static Bundle getIndexFromDate(long seconds) {
        Bundle bReturn = new Bundle();
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(seconds * 1000);
            Date date = DateUtils.clearSec(calendar.getTime());

            // Buckets are tested from oldest to newest and the first match wins, so ids rise from
            // 1 for the oldest to 8 for today; getFilteredItemFor matches rows to headers by this
            // id. The names begin with a space, which stays in the header text.
            if (date.before(DateUtils.nextMonthFirstDate(-12))) {
                bReturn.putString("name", " Older than a year");
                bReturn.putInt("id", 1);
            } else if (date.before(DateUtils.nextMonthFirstDate(-6))) {
                bReturn.putString("name", " Older than 6 months");
                bReturn.putInt("id", 2);
            } else if (date.before(DateUtils.nextMonthFirstDate(-1))) {
                bReturn.putString("name", " Last 6 months");
                bReturn.putInt("id", 3);
            } else if (date.before(DateUtils.nextMonthLastDate(-1))) {
                bReturn.putString("name", " Last Month");
                bReturn.putInt("id", 4);
            } else if (DateUtils.diffInDays(DateUtils.getDate(), date) > 7) {
                bReturn.putString("name", " This Month");
                bReturn.putInt("id", 5);
            } else if (DateUtils.diffInDays(DateUtils.getDate(), date) > 1) {
                bReturn.putString("name", " This Week");
                bReturn.putInt("id", 6);
            } else if (DateUtils.diffInDays(DateUtils.getDate(), date) > 0) {
                bReturn.putString("name", " Yesterday");
                bReturn.putInt("id", 7);
            } else {
                bReturn.putString("name", " Today");
                bReturn.putInt("id", 8);
            }
        } catch (Exception e) {

        }
        return bReturn;
    }


    private boolean typeByExtAllowed(String mFilePath) {
        // Any page other than 1 or 2 expects images.
        String extTypeAllowed = pageNumber == 2 ? "audio" : (pageNumber == 1 ? "video" : "image");

        return MediaTracks.getType(mFilePath).equalsIgnoreCase(extTypeAllowed);
    }

    /**
     * Fixes the grid at 3 columns and sizes square cells from the screen width; prepareLists also
     * uses the column count to cap album previews at two rows.
     */
    public void calculateNumberOfColumns() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();


        // widthPixels over density gives the width in dp and applyDimension with DIP multiplies it
        // back, so 1080 px at density 3 gives 360 dp and then 1080 again; 3 columns then give 360
        // px cells and a 144 px thumbnail at 40 percent.
        float sWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayMetrics.widthPixels / displayMetrics.density, context.getResources().getDisplayMetrics());
        iNumOfColumns = 3;

        iWidth = (int) (sWidth / iNumOfColumns);
        iHeight = (int) (sWidth / iNumOfColumns);
        iThumbSize = (int) ((double) iWidth * 0.40);
    }

}
