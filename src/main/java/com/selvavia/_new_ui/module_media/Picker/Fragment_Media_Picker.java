/*
 * Shows the device's images, videos or audio from MediaStore, first as a list of albums and, once
 * an album is tapped, as a grid of its items grouped by date bucket. Tapping an item sends its
 * name and path back to the host activity as a RESULT_OK intent and finishes that activity. The
 * section_number argument picks the media type, and initView turns it into the column names and
 * content URI that loadMediaList queries. Each refresh runs loadMediaList, which rebuilds the
 * master list alAllItems and, through addToGroup, the album and date aggregates, then
 * prepareLists, which either shows the album list or fills the adapter-backed alItems. albumMode,
 * selectedAlbumID and the two saved scroll offsets are shared state that loadMediaList resets, so
 * code that wants to keep the current view saves and restores them around it.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter_SectionedGrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.filters.Filters_MediaWizzard;

public class Fragment_Media_Picker extends FragmentEx {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Values of the section_number argument; initView switches on them to pick MediaStore columns
     * and URI, and any other value leaves the field defaults below in place.
     */
    public static final int MEDIA_TYPE_IMAGES = 0;
    public static final int MEDIA_TYPE_VIDEOS = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;

    /**
     * Set once in initView; the three column names and mUri below are chosen together from it and
     * read for every row in loadMediaList.
     */
    int mMediaType = 0;
    String mGroupIDField = "";
    String mGroupNameField = "";
    String mNameField = "";
    Uri mUri = null;
    /**
     * alAllItems holds every row that passed the filters in loadMediaList; alAlbums and alDates
     * are counts built from it by addToGroup, and alItems is what the item adapter shows, refilled
     * from alAllItems by prepareLists. alItems holds the same ContentValues objects as alAllItems,
     * so values the item binder writes into an item last until the next load.
     */
    ArrayList<ContentValues> alAlbums;
    ArrayList<ContentValues> alDates;
    ArrayList<ContentValues> alAllItems;
    ArrayList<ContentValues> alItems;
    /**
     * true shows the album list and false shows the items of selectedAlbumID; album clicks,
     * onBackPressed and loadMediaList change the two together.
     */
    boolean albumMode = true;
    String selectedAlbumID = "";
    /**
     * Static, so every instance shares the cell size last computed by calculateNumberOfColumns;
     * the item binder sizes each cell from iWidth and iHeight.
     */
    public static int iNumOfColumns;
    public static int iWidth;
    public static int iHeight;
    public static int iThumbSize;
    /**
     * Vertical scroll offsets in pixels kept per list, so prepareLists can scroll back to them
     * after the adapters are refreshed.
     */
    public int albumScroll;
    public int itemScroll;
    TextView tvNoResult;
    FastScrollRecyclerView rvMediaAlbums;
    LinearLayout llMediaItems;
    FastScrollRecyclerView rvMediaItems;
    TextView tvAlbumTitle;

    MediaTracks mediaTracks;
    Filters_MediaWizzard mFilterObject;

    RecyclerListAdapter<ContentValues> raAlbumView;
    RecyclerListAdapter<ContentValues> raItemsView;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static Fragment_Media_Picker newInstance(int sectionNumber) {
        return Fragment_Media_Picker.newInstance(sectionNumber, null);
    }

    /**
     * Writes the section number, which initView reads as the media type, into the given bundle or
     * a new one; FRAGMENT_ID 60 is the same number loadMediaList passes to the filter's getFilter.
     */
    public static Fragment_Media_Picker newInstance(int sectionNumber, Bundle args) {
        Fragment_Media_Picker fragment = new Fragment_Media_Picker();
        if (args == null)
            args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt("FRAGMENT_ID", 60);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must exist before initView looks up its children, and initView must build
        // the adapters before refresh reaches prepareLists.
        mRootView = inflater.inflate(R.layout.__fragment_media_picker, container, false);
        initView();
        refresh();
        return mRootView;
    }

    /**
     * Both refresh entry points let the base class run first and then reload the media; args only
     * go to the base class.
     */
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
        // Reloads only when the launched activity reports RESULT_OK, and does so 100 ms later on
        // the album list view.
        if (resultCode == Activity.RESULT_OK) {
            try {
                rvMediaAlbums.postDelayed(() -> {
                    // refreshData goes through loadMediaList, which resets to album mode with no
                    // selected album, so the view state is copied first and, if the user was
                    // inside an album, put back and the lists rebuilt a second time.
                    String restoreAlbumID = selectedAlbumID;
                    boolean restoreAlbumMode = albumMode;
                    int restoreAlbumScroll = albumScroll;
                    int restoreItemScroll = itemScroll;
                    refreshData();
                    if (!restoreAlbumMode) {
                        albumMode = false;
                        selectedAlbumID = restoreAlbumID;
                        albumScroll = restoreAlbumScroll;
                        itemScroll = restoreItemScroll;
                        prepareLists();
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
            // A missing argument falls back to images.
            mMediaType = getArgumentInt("section_number", MEDIA_TYPE_IMAGES);
            switch (mMediaType) {
                case MEDIA_TYPE_IMAGES:
                    mGroupIDField = MediaStore.Images.ImageColumns.BUCKET_ID;
                    mGroupNameField = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                    mNameField = MediaStore.Images.ImageColumns.DISPLAY_NAME;
                    mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case MEDIA_TYPE_VIDEOS:
                    mGroupIDField = MediaStore.Video.VideoColumns.BUCKET_ID;
                    mGroupNameField = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
                    mNameField = MediaStore.Video.VideoColumns.DISPLAY_NAME;
                    mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case MEDIA_TYPE_AUDIO:
                    // Audio groups by music album rather than folder bucket, and names items by
                    // title rather than file name.
                    mGroupIDField = MediaStore.Audio.AudioColumns.ALBUM_ID;
                    mGroupNameField = MediaStore.Audio.AudioColumns.ALBUM;
                    mNameField = MediaStore.Audio.AudioColumns.TITLE;
                    mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            tvNoResult = mRootView.findViewById(R.id.tvNoResult);

            rvMediaAlbums = mRootView.findViewById(R.id.rvMediaAlbums);
            llMediaItems = mRootView.findViewById(R.id.llMediaItems);
            rvMediaItems = mRootView.findViewById(R.id.rvMediaItems);
            tvAlbumTitle = mRootView.findViewById(R.id.tvAlbumTitle);


            alAlbums = new ArrayList<>();
            alDates = new ArrayList<>();
            alAllItems = new ArrayList<>();
            alItems = new ArrayList<>();

            // May be null; loadMediaList treats a null filter as adding no conditions.
            mFilterObject = (Filters_MediaWizzard) mListener.getFilter();

            mediaTracks = new MediaTracks(context, ActivityEx.Db, "M");


            // The adapters are handed these list objects and the binders read alAlbums and alItems
            // directly, so other methods clear and refill them in place.
            initGridViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshData() {
        try {
            // Saves only the offset of the list on screen and keeps the stored one for the hidden
            // list. loadMediaList then switches to album mode, so prepareLists restores
            // albumScroll.
            albumScroll = albumMode ? rvMediaAlbums.computeVerticalScrollOffset() : albumScroll;
            itemScroll = albumMode ? itemScroll : rvMediaItems.computeVerticalScrollOffset();

            loadMediaList();
            prepareLists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries mUri and rebuilds alAllItems, alAlbums and alDates from scratch, returning the view
     * to album mode; an error is logged and keeps whatever rows were added before it.
     */
    private void loadMediaList() {
        Cursor cursor = null;
        try {
            selectedAlbumID = "";
            albumMode = true;
            alAlbums.clear();
            alDates.clear();
            alAllItems.clear();

            mediaTracks.openAll();

            // The 1=1 start keeps the clause valid when there is no filter object.
            String strWhere = " 1=1 " + (mFilterObject == null ? "" : mFilterObject.getFilter(60));
            if (mFilterObject != null && mFilterObject.rbFilterMWToDay.isChecked()) {
                // MediaStore stores date_added and date_modified in seconds, so the millisecond
                // day bounds are divided by 1000; a row matches if it was either added or modified
                // today.
                Long startDt = DateUtils.startOfDay().getTime() / 1000;
                Long endDt = DateUtils.endOfDay().getTime() / 1000;
                strWhere += " AND ((date_added BETWEEN '" + startDt + "' AND '" + endDt + "') "
                        + " OR (date_modified BETWEEN '" + startDt + "' AND '" + endDt + "')) ";
            }
            // Rows arrive newest first, so the first row of each album becomes its thumbnail in
            // addToGroup, and alDates lists buckets in the order their first item appears.
            cursor = context.getContentResolver().query(mUri, null, strWhere, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Drops rows whose path does not classify as the current media type.
                        if (!typeByExtAllowed(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)))) {
                            continue;
                        }

                        /// get tracked items ///////////////////////////////////
                        int mediaID;
                        String mediaKeys;
                        String lastView;
                        // Looks the file up in the local tracking table by path; a match supplies
                        // its ID, last view time and keys, and no match gives zero and empty
                        // strings.
                        ContentValues mediaFound = mediaTracks.getByPath(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                        if (mediaFound != null) {
                            mediaID = mediaFound.getAsInteger("ID");
                            lastView = mediaFound.getAsString("LAST_VIEW");
                            mediaKeys = mediaFound.getAsString("MEDIA_KEYS");
                        } else {
                            mediaID = 0;
                            lastView = "";
                            mediaKeys = "";
                        }
                        /// apply filter on data ///////////////////////////////
                        if (mFilterObject != null && mFilterObject.rbFilterMWProcessed.isChecked() && mediaFound == null) {
                            continue;
                        }
                        if (mFilterObject != null && mFilterObject.rbFilterMWUnProcessed.isChecked() && mediaFound != null) {
                            continue;
                        }

                        ContentValues mediaItem = new ContentValues();
                        mediaItem.put("type", mMediaType);
                        mediaItem.put("group_id", cursor.getString(cursor.getColumnIndex(mGroupIDField)));
                        mediaItem.put("group_name", cursor.getString(cursor.getColumnIndex(mGroupNameField)));
                        mediaItem.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
                        mediaItem.put("media_id", mediaID);
                        mediaItem.put("name", cursor.getString(cursor.getColumnIndex(mNameField)));
                        mediaItem.put("description", "");
                        // Audio starts with an empty thumbnail; the item binder fills it from
                        // album art on first display.
                        mediaItem.put("thumbnail", (mMediaType == MEDIA_TYPE_AUDIO ? "" : cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))));
                        mediaItem.put("date_added", cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                        mediaItem.put("date_modified", cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)));
                        mediaItem.put("date_accessed", lastView);
                        mediaItem.put("path", cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                        mediaItem.put("media_keys", mediaKeys);
                        mediaItem.put("selected", false);
                        if (mMediaType == MEDIA_TYPE_AUDIO) {
                            mediaItem.put("album_id", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                            mediaItem.put("artist_id", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID)));
                        }

                        // time_id is the bucket from getIndexFromDate, from 1 for older than a
                        // year up to 8 for today, and is what getFilteredItemFor matches on.
                        Bundle dateBucket = getIndexFromDate(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)));
                        mediaItem.put("time_id", dateBucket.getInt("id"));
                        mediaItem.put("time_name", dateBucket.getString("name"));

                        // Each item is stored once in alAllItems and only counted in the
                        // aggregates.
                        alAllItems.add(mediaItem);
                        addToGroup(mediaItem);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("loadMediaList", e.toString());
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts the item into its album and its date bucket, creating either entry at count 1 when
     * first seen. Both searches are linear, so a load costs items times groups comparisons. For
     * example, three photos in bucket 42 and one in bucket 7 give entries with item_count 3 and 1.
     */
    private void addToGroup(ContentValues object) {
        try {
            ///add to Album Group ///////////////////////////////////
            boolean isGroupExist = false;
            for (int k = 0; k < alAlbums.size(); k++) {
                // An album is identified by group_id together with media type.
                if (alAlbums.get(k).getAsString("group_id").equals(object.getAsString("group_id")) && alAlbums.get(k).getAsInteger("type") == object.getAsInteger("type")) {
                    alAlbums.get(k).put("item_count", alAlbums.get(k).getAsInteger("item_count") + 1);
                    isGroupExist = true;
                    break;
                }
            }

            if (!isGroupExist) {
                ContentValues groupObject = new ContentValues();
                groupObject.put("type", object.getAsInteger("type"));
                groupObject.put("group_id", object.getAsString("group_id"));
                groupObject.put("group_name", object.getAsString("group_name"));
                groupObject.put("id", object.getAsInteger("id"));
                groupObject.put("item_count", 1);
                groupObject.put("date_added", object.getAsLong("date_added"));
                groupObject.put("thumbnail", object.getAsString("thumbnail"));
                groupObject.put("SORT", object.getAsString("date_added"));
                if (mMediaType == MEDIA_TYPE_AUDIO) {
                    groupObject.put("album_id", object.getAsLong("album_id"));
                    groupObject.put("artist_id", object.getAsLong("artist_id"));
                }

                /// Camera album at the top alAlbums /////
                if (TextUtils.equals("camera", object.getAsString("group_name").toLowerCase())) {
                    alAlbums.add(0, groupObject);
                } else {
                    alAlbums.add(groupObject);
                }
            }

            ///add to time Group ///////////////////////////////////

            boolean isDateExist = false;
            for (int k = 0; k < alDates.size(); k++) {
                // Buckets are keyed only by time_id, so alDates spans all albums and prepareLists
                // filters it per album.
                if (alDates.get(k).getAsInteger("time_id").equals(object.getAsInteger("time_id"))) {
                    alDates.get(k).put("item_count", alDates.get(k).getAsInteger("item_count") + 1);
                    isDateExist = true;
                    break;
                }
            }

            if (!isDateExist) {
                ContentValues groupObject = new ContentValues();
                groupObject.put("item_count", 1);
                groupObject.put("time_id", object.getAsInteger("time_id"));
                groupObject.put("time_name", object.getAsString("time_name"));

                alDates.add(groupObject);
            }
        } catch (Exception e) {
            Log.e("addToGroup", e.toString());
        }
    }

    /**
     * Builds the two adapters once over alAlbums and alItems; prepareLists later refills those
     * lists and calls notifyDataSetChanged.
     */
    private void initGridViews() {
        raAlbumView = new RecyclerListAdapter<ContentValues>(context, rvMediaAlbums, R.layout.__lv_list_with_delete, alAlbums, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                try {
                    holder.mItemView.setPadding(4, 10, 4, 10);

                    TextView lblGroupName = holder.mItemView.findViewById(R.id.tvName);
                    ImageButton btnRemove = holder.mItemView.findViewById(R.id.btnRemove);
                    btnRemove.setVisibility(View.INVISIBLE);

                    // Shows the album name with its item count, such as Camera (12).
                    lblGroupName.setText(alAlbums.get(position).getAsString("group_name") + " (" + alAlbums.get(position).getAsString("item_count") + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick(RecyclerListAdapter<?> adapter, View v, int position) {
                // Switches to the item grid for this album; the title is set here because
                // prepareLists does not set it.
                albumMode = false;
                tvAlbumTitle.setText(alAlbums.get(position).getAsString("group_name"));
                selectedAlbumID = alAlbums.get(position).getAsString("group_id");
                prepareLists();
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
        raItemsView = new RecyclerListAdapter<ContentValues>(context, rvMediaItems, R.layout.__fragment_media_tracking_items, alItems, iNumOfColumns, null, new RecyclerListAdapter.Binder() {
            @Override
            public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                try {
                    holder.mItemView.setTag(String.valueOf(position));
                    holder.mItemView.setPadding(2, 2, 2, 2);

                    // Every cell is forced to the square size from calculateNumberOfColumns,
                    // overriding the layout's own size.
                    ViewGroup.LayoutParams params = holder.mItemView.getLayoutParams();
                    params.height = iHeight;
                    params.width = iWidth;
                    holder.mItemView.setLayoutParams(params);

                    ImageView imgTypeIcon_GV = holder.mItemView.findViewById(R.id.imgTypeIcon_GV);
                    ImageButton imgViewMedia_GV = holder.mItemView.findViewById(R.id.imgViewMedia_GV);
                    ImageView imgTypeIconSel_GV = holder.mItemView.findViewById(R.id.imgTypeIconSel_GV);
                    ImageView imgVideoMarker_GV = holder.mItemView.findViewById(R.id.imgVideoMarker_GV);
                    TextView tvItemName_GV = holder.mItemView.findViewById(R.id.tvItemName_GV);
                    TextView tvItemDesc_GV = holder.mItemView.findViewById(R.id.tvItemDesc_GV);
                    LinearLayout llTextInfo = holder.mItemView.findViewById(R.id.llTextInfo);
                    TextView tvMoreInfo = holder.mItemView.findViewById(R.id.tvMoreInfo);

                    ContentValues itemObject = (ContentValues) adapter.mItems.get(position);

                    imgVideoMarker_GV.setVisibility(itemObject.getAsInteger("type") == MEDIA_TYPE_VIDEOS ? View.VISIBLE : View.GONE);
                    tvItemName_GV.setText(itemObject.getAsString("name"));
                    tvItemDesc_GV.setText(itemObject.getAsString("description"));

                    // For audio, the album art path and artist name are looked up on first bind
                    // and written back into the item, so later binds and later visits to the album
                    // reuse them. If no art is found the thumbnail stays empty, the generic music
                    // icon shows, and the lookup repeats on each bind.
                    if (itemObject.getAsInteger("type") == MEDIA_TYPE_AUDIO) {
                        String albumThumbPath = itemObject.getAsString("thumbnail");
                        if (albumThumbPath.equals("")) {
                            albumThumbPath = BinderItems.getAlbumThumb(context, itemObject.getAsString("album_id"));
                        }

                        if (!albumThumbPath.equals("")) {
                            if (itemObject.getAsString("thumbnail").equals("")) {
                                itemObject.put("thumbnail", albumThumbPath);
                            }
                            Glide.with(context).load(albumThumbPath).into(imgTypeIcon_GV);
                        } else {
                            imgTypeIcon_GV.setImageResource(R.drawable.type_music);
                        }

                        String desc = itemObject.getAsString("description");
                        if (desc.equals("")) {
                            desc = BinderItems.getArtistName(context, itemObject.getAsString("artist_id"));
                        }
                        itemObject.put("description", desc);
                        tvItemDesc_GV.setText(desc);
                    } else {
                        BinderItems.setFileThumb(context, itemObject, imgTypeIcon_GV);
                    }

                    // Blank for images and videos, whose description loadMediaList leaves empty,
                    // so the line is hidden for them.
                    if (tvItemDesc_GV.getText().toString().trim().equals("")) {
                        tvItemDesc_GV.setVisibility(View.GONE);
                    } else {
                        tvItemDesc_GV.setVisibility(View.VISIBLE);
                    }

                    imgTypeIconSel_GV.setVisibility(View.GONE);
                    imgViewMedia_GV.setVisibility(View.GONE);
                    tvMoreInfo.setVisibility(View.GONE);
                    // Text info shows for videos and audio only; images show just the thumbnail.
                    llTextInfo.setVisibility(itemObject.getAsInteger("type") == MEDIA_TYPE_IMAGES ? View.GONE : View.VISIBLE);

                } catch (Exception e) {
                    Log.e("onBindView", e.toString());
                }
            }

            @Override
            public void onClick(RecyclerListAdapter<?> adapter, View v, int position) {
                // Returns NAME and MEDIA_NAME, both the display name, and MEDIA_PATH to the caller
                // of the host activity, then closes it.
                try {
                    Intent intent = new Intent();
                    intent.putExtra("NAME", alItems.get(position).getAsString("name"));
                    intent.putExtra("MEDIA_NAME", alItems.get(position).getAsString("name"));
                    intent.putExtra("MEDIA_PATH", alItems.get(position).getAsString("path"));
                    mListener.getMainActivity().setResult(Activity.RESULT_OK, intent);
                    mListener.getMainActivity().finish();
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
    }

    /**
     * Refills alItems and switches visibility between the album list and the item grid according
     * to albumMode, then scrolls the visible list back to its saved offset.
     */
    public void prepareLists() {
        List<RecyclerListAdapter_SectionedGrid.Section> sections = new ArrayList<RecyclerListAdapter_SectionedGrid.Section>();

        alItems.clear();
        if (albumMode) {
            selectedAlbumID = "";
            llMediaItems.setVisibility(View.GONE);
            rvMediaAlbums.setVisibility(alAlbums.size() > 0 ? View.VISIBLE : View.GONE);
            tvNoResult.setVisibility((alAlbums.size() <= 0) ? View.VISIBLE : View.GONE);

            raAlbumView.notifyDataSetChanged();

        } else {
            // Records where the album list was before hiding it, so going back can return there.
            albumScroll = rvMediaAlbums.computeVerticalScrollOffset();

            ArrayList<ContentValues> alSectionItems;
            // alItems is filled section by section in alDates order, each section holding this
            // album's items for one date bucket, and empty buckets are skipped. With alDates Today
            // (2 items here) then Last Month (1), alItems gets the two Today items followed by the
            // Last Month one.
            for (int k = 0; k < alDates.size(); k++) {
                alSectionItems = getFilteredItemFor(selectedAlbumID, alDates.get(k).getAsInteger("time_id"));
                if (alSectionItems.size() > 0) {
                    String sectionTitle = alDates.get(k).getAsString("time_name");
                    if (alSectionItems.size() > 1) {
                        sectionTitle = sectionTitle + " - " + alSectionItems.size();
                        sectionTitle = sectionTitle + " " + (mMediaType == MEDIA_TYPE_AUDIO ? "music" : (mMediaType == MEDIA_TYPE_VIDEOS ? "videos" : "photos"));
                    }
                    sections.add(new RecyclerListAdapter_SectionedGrid.Section(alItems.size(), sectionTitle));

                    alItems.addAll(alSectionItems);
                }
            }

            llMediaItems.setVisibility(View.VISIBLE);
            rvMediaAlbums.setVisibility(View.GONE);
            rvMediaItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
            tvNoResult.setVisibility((alItems.size() <= 0) ? View.VISIBLE : View.GONE);

            raItemsView.notifyDataSetChanged();
        }

        try {
            // scrollBy takes a delta, so the current offset is subtracted: a saved 600 with
            // current 0 scrolls down 600 pixels. A saved offset of 0 needs no scroll.
            if (albumMode && albumScroll > 0)
                rvMediaAlbums.scrollBy(0, albumScroll - rvMediaAlbums.computeVerticalScrollOffset());
            else if (!albumMode && itemScroll > 0)
                rvMediaItems.scrollBy(0, itemScroll - rvMediaItems.computeVerticalScrollOffset());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns items of albumID in bucket dateID; an empty albumID matches all albums and a dateID
     * of 0 matches all buckets. Any exception, such as an item with no group_id, returns what was
     * collected so far.
     */
    private ArrayList<ContentValues> getFilteredItemFor(String albumID, int dateID) {
        ArrayList<ContentValues> alFiltered = new ArrayList<>();
        try {
            for (int k = 0; k < alAllItems.size(); k++) {
                if ((albumID.isEmpty() || alAllItems.get(k).getAsString("group_id").equals(albumID))
                        && (dateID == 0 || alAllItems.get(k).getAsInteger("time_id") == dateID)) {
                    alFiltered.add(alAllItems.get(k));
                }
            }
        } catch (Exception ignored) {
        }
        return alFiltered;
    }

    @Override
    public boolean onBackPressed() {
        // Inside an album, back returns to the album list and returns false; on the album list the
        // superclass handles it.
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
        super.onClick(v);
    }

    /**
     * Maps a MediaStore timestamp in seconds to a bundle with a bucket name and an id from 1 to 8,
     * checking from the oldest cutoff to the newest so the first match wins. Past the month
     * cutoffs, the day difference from now decides: above 7 is This Month, above 1 This Week,
     * above 0 Yesterday, else Today, so a difference of 3 gets id 6. If anything throws, the
     * bundle stays empty, so getInt gives 0 and getString null.
     */
    public static Bundle getIndexFromDate(long timeStamp) {
        Bundle dateBucket = new Bundle();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeStamp * 1000L);
            Date mDate = DateUtils.clearSec(cal.getTime());

            if (mDate.before(DateUtils.nextMonthFirstDate(-12))) {
                dateBucket.putString("name", " Older than a year");
                dateBucket.putInt("id", 1);
            } else if (mDate.before(DateUtils.nextMonthFirstDate(-6))) {
                dateBucket.putString("name", " Older than 6 months");
                dateBucket.putInt("id", 2);
            } else if (mDate.before(DateUtils.nextMonthFirstDate(-1))) {
                dateBucket.putString("name", " Last 6 months");
                dateBucket.putInt("id", 3);
            } else if (mDate.before(DateUtils.nextMonthLastDate(-1))) {
                dateBucket.putString("name", " Last Month");
                dateBucket.putInt("id", 4);
            } else if (DateUtils.diffInDays(DateUtils.getDate(), mDate) > 7) {
                dateBucket.putString("name", " This Month");
                dateBucket.putInt("id", 5);
            } else if (DateUtils.diffInDays(DateUtils.getDate(), mDate) > 1) {
                dateBucket.putString("name", " This Week");
                dateBucket.putInt("id", 6);
            } else if (DateUtils.diffInDays(DateUtils.getDate(), mDate) > 0) {
                dateBucket.putString("name", " Yesterday");
                dateBucket.putInt("id", 7);
            } else {
                dateBucket.putString("name", " Today");
                dateBucket.putInt("id", 8);
            }
        } catch (Exception ignored) {
        }
        return dateBucket;
    }

    /**
     * Maps the current media type to audio, video or image and compares it, ignoring case, with
     * the type MediaTracks derives from the path.
     */
    private boolean typeByExtAllowed(String path) {
        String type;
        if (mMediaType == MEDIA_TYPE_AUDIO)
            type = "audio";
        else if (mMediaType == MEDIA_TYPE_VIDEOS)
            type = "video";
        else
            type = "image";

        return MediaTracks.getType(path).equalsIgnoreCase(type);
    }

    /**
     * Converting the pixel width to dp and back gives about the screen width in pixels, which is
     * split into 3 square cells. On a 1080 pixel wide screen each cell is 360 by 360 and
     * iThumbSize is 144.
     */
    public void calculateNumberOfColumns() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dm.widthPixels / dm.density, context.getResources().getDisplayMetrics());
        iNumOfColumns = 3;
        iWidth = (int) (screenWidth / iNumOfColumns);
        iHeight = (int) (screenWidth / iNumOfColumns);
        iThumbSize = (int) ((double) iWidth * 0.4);
    }
}
