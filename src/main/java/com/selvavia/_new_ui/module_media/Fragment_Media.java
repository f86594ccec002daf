/*
 * Shows the media records tracked by MediaTracks as a three-column grid, where the user can view,
 * play, share, tag and delete items. onCreateView builds the views, a MediaTracks instance and the
 * grid adapter, then refreshes. Each refresh reads the search text, turns every record into a
 * ContentValues item keyed by MediaColumns, and tells the adapter to redraw. When an item is
 * bound, its MediaStore details and thumbnail are looked up once and kept in the item. Each item's
 * SELECTED flag holds the selection, and the two static ListContents objects record which media
 * types appear, which drives the summary label and the buttons; the FROM_SHARE and CUSTOM_CMD
 * arguments change what clicks do.
 */
package main.java.com.selvavia._new_ui.module_media;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_ImageSlideShow;
import main.java.com.selvavia._new_ui.activities.common.Activity_ShowImage;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.filters.Filters_Media;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;

public class Fragment_Media extends FragmentEx {

    /**
     * Reloaded by every refreshData call from the "searchString" argument, falling back to the
     * saved FILTER_MEDIA_SEARCH preference when the argument is null or empty.
     */
    private String searchString = "";
    private ImageButton btnSelectAll,btnSelectNone,btnPlaySelection,btnShareSelection;
    private TextView tvSelectionInfo,tvNoResult;
    private Button btnManageKeywords;

    /**
     * The grid is built in initView with the adapter, iNumOfColumns columns and mBinderItems as
     * the binder.
     */
    private FastScrollRecyclerView rvItems;
    private RecyclerListAdapter<ContentValues> raItems;
    /**
     * alItems is the list handed to the adapter, so prepareListEx clears and refills it in place
     * and then notifies the adapter.
     */
    private ArrayList<ContentValues> alAllItems,alItems;

    private Filters_Media mFilterObject;

    public MediaTracks mediaTracks;

    /**
     * Set by calculateNumberOfColumns before the adapter is built: column count, item width and
     * height in pixels, and a square thumbnail edge of half the item width.
     */
    private int iNumOfColumns,iThumbSize,iWidth,iHeight;

    /**
     * One-letter codes stored under MediaColumns.TYPE; prepareListEx maps each record's MTYPE onto
     * them and the switches in this class branch on them.
     */
    public static final String TYPE_IMAGES = "I";
    public static final String TYPE_AUDIO = "A";
    public static final String TYPE_VIDEOS = "V";

    /**
     * mMainListContents records the types present in the whole list, mSelectionListContents those
     * among selected items; both are recreated in initView, and being static they are shared by
     * every instance of this fragment.
     */
    public static ListContents mMainListContents,mSelectionListContents;

    public Fragment_Media() {
    }//Constructor

    public static Fragment_Media newInstance() {
        return newInstance(null);
    }//newInstance

    /**
     * Adds the fixed FRAGMENT_ID 60 and the module title to the caller's bundle, creating an empty
     * bundle when none is given; 60 is also the id passed to the filter in prepareListEx.
     */
    public static Fragment_Media newInstance(Bundle args) {
        Fragment_Media fragment = new Fragment_Media();
        if(args==null) args = new Bundle();
        args.putInt("FRAGMENT_ID",60);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_media);
        fragment.setArguments(args);
        return fragment;
    }//newInstance

    /******<<<<<---START FRAGMENT LIFE CYCLE--->>>>******/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView has to run before refresh, because refresh uses the views, mediaTracks and the
        // adapter that initView creates.
        mRootView = inflater.inflate(R.layout.__fragment_media_tracking, container, false);
        initView();
        refresh();
        return mRootView;
    }//onCreateView

    @Override
    public void refresh() {
        super.refresh();
        // Both refresh overloads force a full reload, rebuilding the list from the database rather
        // than only redrawing.
        refreshData(true);
    }//refresh

    @Override
    public void refresh(Bundle savedInstanceState) {
        super.refresh(savedInstanceState);
        refreshData(true);
    }//refresh

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for any request and result code, so changes made in Activity_Media_Entry
        // (started with request code 1 from this fragment) show on return.
        refreshData(true);
    }//onActivityResult

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }//onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_add:
                    // This case uses break rather than return, so the call still falls through to
                    // the superclass handler.
                    Activity_Media.openMediaEntry(mListener.getMainActivity());
                    break;
                case R.id.action_sort_mode_asc:
                    chooseSort("ASC");
                    return true;
                case R.id.action_sort_mode_desc:
                    chooseSort("DESC");
                    return true;
                default:
                    break;
            }//switch
        } catch (Exception e) {
            e.printStackTrace();
        }//try

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected

    public void chooseSort(final String order)
    {
        // The dialog preselects the index saved in LAST_SORT; after a pick the index is stored
        // back there and applied with the given direction, and refresh(b) reloads the list.
        final String[] choice = mediaTracks.sortOptions();
        int sel = mediaTracks.LAST_SORT;

        new AlertDialog.Builder(context)
                .setTitle(order.equals("ASC")?R.string.label_sort_asc:R.string.label_sort_desc)
                .setSingleChoiceItems(choice, sel, (dialog, which) -> {
                    dialog.cancel();
                    Bundle b = new Bundle();
                    // The current search text goes into the bundle for the refresh.
                    b.putString("searchString",searchString);
                    mediaTracks.LAST_SORT = which;
                    mediaTracks.updateSort(which,order);
                    refresh(b);
                })
                .show();
    }//chooseSort

    /******<<<<<---END FRAGMENT LIFE CYCLE--->>>>******/


    private void initView() {
        try {
            // Must come before the adapter is created below, which takes iNumOfColumns.
            calculateNumberOfColumns(context);
            // New flag holders each time the view is built; the old static ones are replaced.
            mMainListContents = new ListContents();
            mSelectionListContents = new ListContents();

            btnSelectAll = mRootView.findViewById(R.id.btnSelectAll);
            btnSelectNone = mRootView.findViewById(R.id.btnSelectNone);
            btnPlaySelection = mRootView.findViewById(R.id.btnPlaySelection);
            btnShareSelection = mRootView.findViewById(R.id.btnShareSelection);
            tvSelectionInfo = mRootView.findViewById(R.id.tvSelectionInfo);
            btnManageKeywords = mRootView.findViewById(R.id.btnManageKeywords);
            // Selection-dependent controls start hidden; refreshSelectionInfo shows them once
            // items are selected.
            btnSelectNone.setVisibility(View.GONE);
            btnPlaySelection.setVisibility(View.GONE);
            btnShareSelection.setVisibility(View.GONE);
            btnManageKeywords.setVisibility(View.GONE);
            tvSelectionInfo.setText("");

            tvNoResult = mRootView.findViewById(R.id.tvNoResult);
            rvItems = mRootView.findViewById(R.id.rvItems);

            // The fragment itself is the click listener; onClick dispatches on the view id.
            btnSelectAll.setOnClickListener(this);
            btnSelectNone.setOnClickListener(this);
            btnPlaySelection.setOnClickListener(this);
            btnShareSelection.setOnClickListener(this);
            btnManageKeywords.setOnClickListener(this);

            // The "M" module code is also passed to deleteMedia in showOptions.
            mediaTracks = new MediaTracks(context,Db,"M");
            // The filter may be null, in which case prepareListEx queries with no extra WHERE
            // clause.
            mFilterObject = (Filters_Media) mListener.getFilter();

            alAllItems = new ArrayList<>();
            alItems = new ArrayList<>();

            raItems = new RecyclerListAdapter<>(context, rvItems, R.layout.__fragment_media_tracking_items, alItems, iNumOfColumns, null, mBinderItems);
        } catch (Exception e) {
            e.printStackTrace();
        }//try
    }//initView

    /**
     * Clears only the argument; refreshData then falls back to the stored preference, so a saved
     * search still applies.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString","");
        refreshData(true);
    }//refreshDataEmpty

    private void refreshData(boolean isReload) {
        try {
            searchString = getArgumentString("searchString","");
            // For example, an empty argument with the preference set to "beach" gives a
            // searchString of "beach"; a non-empty argument always wins.
            searchString = (searchString==null || searchString.isEmpty())?Pref.init(context).getString("FILTER_MEDIA_SEARCH",""):searchString;
            // Visibility is reset before loading; afterLoading may change it again in share mode.
            tvNoResult.setVisibility(View.GONE);
            rvItems.setVisibility(View.VISIBLE);
            if (isReload) prepareList();
            else afterLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }//try
    }//refreshData

    private void afterLoading() {
        try {
            refreshSelectionInfo(0);
            // Outside share mode the usage alert gets the grid, the total record count and the
            // loaded count; in share mode the grid shows when items exist and the no-result text
            // when the list is empty.
            if(!getArgumentBoolean("FROM_SHARE",false)) {
                UsageNotifications.getInstance(context, Db).showUsageAlert(5, 5, mRootView, rvItems, mediaTracks.getRecordCount(), alItems.size());
            } else {
                rvItems.setVisibility(alItems.size()>0?View.VISIBLE:View.GONE);
                tvNoResult.setVisibility(alItems.size()==0?View.VISIBLE:View.GONE);
            }
            // A full redraw, because prepareListEx rebuilt the whole list.
            raItems.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(".afterLoading", e.toString());
        }//try
    }//afterLoading

    private void prepareList() {
        // Loads the data first, then updates the label and the adapter.
        prepareListEx();
        afterLoading();
    }//prepareList

    private void prepareListEx() {
        try {
            // Lists and type flags are cleared so a reload neither duplicates items nor keeps
            // flags for types that are gone.
            alAllItems.clear();
            alItems.clear();
            mMainListContents.reset();
            mSelectionListContents.reset();
            // The search text and, when a filter object exists, " WHERE 1=1 " followed by the
            // filter text for id 60 narrow the records; publicSearchMode is passed to openSearch.
            mediaTracks.filter(searchString, mFilterObject==null?"":" WHERE 1=1 "+ mFilterObject.getFilter(60)).openSearch(Activity_Base.publicSearchMode);

            for (int i = 0; i < mediaTracks.recordList().size(); i++) {
                //Get content type of item
                String mediaType = mediaTracks.recordList().get(i).getAsString("MTYPE");
                // The match ignores case, so "Video" gives V and "AUDIO" gives A; any other value,
                // including unknown ones, becomes I.
                mediaType = mediaType.equalsIgnoreCase("video")?TYPE_VIDEOS
                        :mediaType.equalsIgnoreCase("audio")?TYPE_AUDIO
                        :TYPE_IMAGES;

                // MediaStore fields get placeholders here (GROUP_ID "0", ID 0, empty THUMBNAIL,
                // zero album and artist); updateMediaStoreDetails fills them when the item is
                // first bound.
                ContentValues item = new ContentValues();
                item.put(MediaColumns.TYPE,mediaType);
                item.put(MediaColumns.MEDIA_ID,mediaTracks.recordList().get(i).getAsInteger("ID"));
                item.put(MediaColumns.NAME,mediaTracks.recordList().get(i).getAsString("MEDIA_NAME"));
                item.put(MediaColumns.DESCRIPTION,mediaTracks.recordList().get(i).getAsString("MEDIA_DESCRIPTION"));
                item.put(MediaColumns.DATE_ADDED,mediaTracks.recordList().get(i).getAsString("TIME"));
                item.put(MediaColumns.DATE_MODIFIED,mediaTracks.recordList().get(i).getAsString("LAST_TIME"));
                item.put(MediaColumns.DATE_ACCESSED,mediaTracks.recordList().get(i).getAsString("LAST_VIEW"));
                item.put(MediaColumns.PATH,mediaTracks.recordList().get(i).getAsString("MEDIA_PATH"));
                item.put(MediaColumns.MEDIA_KEYS,mediaTracks.recordList().get(i).getAsString("MEDIA_KEYS"));
                // Every item starts unselected after a reload.
                item.put(MediaColumns.SELECTED,false);
                item.put(MediaColumns.GROUP_ID,"0");
                item.put(MediaColumns.GROUP_NAME,"");
                item.put(MediaColumns.ID,0);
                item.put(MediaColumns.THUMBNAIL,"");
                item.put(MediaColumns.ALBUM_ID,0);
                item.put(MediaColumns.ARTIST_ID,0);

                //Update content flags
                switch (mediaType) {
                    case TYPE_AUDIO: mMainListContents.Audios = true; break;
                    case TYPE_IMAGES: mMainListContents.Images = true; break;
                    case TYPE_VIDEOS: mMainListContents.Videos = true; break;
                }//switch
                alItems.add(item);
            }//for i
        } catch (Exception e) {
            Log.e("prepareListEx",e.toString());
        }//try
    }//prepareListEx

    /**
     * Runs on every bind; a GROUP_ID other than "0" means the lookup already succeeded, so it
     * returns at once, while an item with no MediaStore row keeps "0" and is looked up again on
     * the next bind.
     */
    private void updateMediaStoreDetails(int idx) {
        try {
            if(!alItems.get(idx).getAsString(MediaColumns.GROUP_ID).equals("0")) return;

            Uri contentUri = null;
            String mediaType = alItems.get(idx).getAsString(MediaColumns.TYPE);
            switch (mediaType) {
                // Also sets the main type flags and chooses the MediaStore table to query for this
                // type.
                case TYPE_AUDIO: mMainListContents.Audios = true; contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
                case TYPE_IMAGES: mMainListContents.Images = true; contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; break;
                case TYPE_VIDEOS: mMainListContents.Videos = true; contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; break;
            }//switch
            // Audio is grouped by album, images and videos by their bucket columns, using the
            // ImageColumns names for both.
            String strBucketId = mediaType.equals(TYPE_AUDIO)? MediaStore.Audio.AudioColumns.ALBUM_ID:MediaStore.Images.ImageColumns.BUCKET_ID;
            String strBucketName = mediaType.equals(TYPE_AUDIO)? MediaStore.Audio.AudioColumns.ALBUM:MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;

            Cursor cursor = null;
            try {
                // Matches the stored path against the DATA column; the "path" key is the same
                // string as MediaColumns.PATH.
                cursor = context.getContentResolver().query(contentUri, null,MediaStore.MediaColumns.DATA + "=?",new String[] {alItems.get(idx).getAsString("path")}, null);
                if (cursor != null && cursor.getCount() > 0){
                    if(cursor.moveToFirst()) {
                        // The type code is prefixed to the group id, so audio album 12 gives
                        // "A12"; ids from different tables stay apart, and the value can no longer
                        // equal "0", so the lookup is not repeated.
                        alItems.get(idx).put(MediaColumns.GROUP_ID, mediaType + cursor.getString(cursor.getColumnIndex(strBucketId)));
                        alItems.get(idx).put(MediaColumns.GROUP_NAME, cursor.getString(cursor.getColumnIndex(strBucketName)));
                        // The MediaStore row id is kept under ID and passed on by setFileThumb
                        // when it builds a thumbnail.
                        alItems.get(idx).put(MediaColumns.ID, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        if(mediaType.equals(TYPE_AUDIO)){
                            // Audio takes its thumbnail from album art; images and videos use
                            // their own file path as the thumbnail source.
                            alItems.get(idx).put(MediaColumns.THUMBNAIL, getAlbumThumb(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))));
                            alItems.get(idx).put(MediaColumns.ALBUM_ID, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                            alItems.get(idx).put(MediaColumns.ARTIST_ID, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                        } else {
                            alItems.get(idx).put(MediaColumns.THUMBNAIL, cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                        }//if
                    }
                }//if
            } finally {
                // The finally block closes the cursor even when a column lookup throws.
                if (cursor != null) cursor.close();
            }//try
        } catch (Exception e) {
            Log.e("prepareListEx",e.toString());
        }//try
    }//updateMediaStoreDetails

    /**
     * Returns the album art path for the album id, or "" when no row matches, the art column is
     * null or the query throws.
     */
    private String getAlbumThumb(String album_id) {
        String thumb = "";
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, "_id=?", new String[] {album_id}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            String albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                            thumb = albumArt==null?"":albumArt;
                        }
                    }//if
                } finally {
                    if (cursor != null) cursor.close();
                }//try
            }// if
        } catch (Exception e) {
            Log.e("getAlbumThumb",e.toString());
        }//try
        return thumb;
    }//getAlbumThumb

    /**
     * Returns the artist name for the artist id, or "" when no row matches, the name is null or
     * the query throws.
     */
    private String getArtistName(String artist_id) {
        String name = "";
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, "_id=?", new String[] {artist_id}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            String artist_data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                            name = artist_data==null?"":artist_data;
                        }
                    }//if
                } finally {
                    if (cursor != null) cursor.close();
                }//try
            }// if
        } catch (Exception e) {
            Log.e("getArtistName",e.toString());
        }//try
        return name;
    }//getArtistName

    //CALL BACKS>>>>>---------------------------------------------------------------------------------------------------------------<<<<<<
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Select all and select none set every item's flag to true or false, redraw each
                // row, and pass the new count on for the label and buttons.
                case R.id.btnSelectAll: refreshSelectionInfo(getSelectionCount(true,true)); break;
                case R.id.btnSelectNone: refreshSelectionInfo(getSelectionCount(true,false)); break;
                case R.id.btnPlaySelection: performSelection(false,-1); break;
                case R.id.btnShareSelection: performShare(false,-1); break;
                case R.id.btnManageKeywords:
                    Intent intent = new Intent(context, Activity_Media_Entry.class);
                    // The selected items go in as EXTRA_STREAM with FORCE set; onActivityResult
                    // reloads the list afterwards.
                    intent.putExtra(Intent.EXTRA_STREAM,getSelections("",false));
                    intent.putExtra("FORCE",true);

                    startActivityForResult(intent, 1);
                    break;
            }//switch
        } catch (Exception e) {
            Log.e("onClick",e.toString());
        }//try
    }//onClick

    @Override
    public boolean onBackPressed() {
        // With items selected, back clears the selection and returns false; only with nothing
        // selected is it passed to the superclass.
        if (getSelectionCount(false, false) > 0) {
            refreshSelectionInfo(getSelectionCount(true, false));
        } else {
            return super.onBackPressed();
        }//if

        return false;
    }//onBackPressed

    private void performSelection(boolean viewSingle, int position) {
        try {
            ArrayList<ContentValues> alSelected = new ArrayList<>();
            // A single item opens on its own: images in the read-only image viewer, anything else
            // through Activity_Browse.openAFile.
            if (viewSingle) {
                switch (alItems.get(position).getAsString(MediaColumns.TYPE)) {
                    case TYPE_IMAGES: {
                        Intent intent = new Intent(context.getApplicationContext(), Activity_ShowImage.class);
                        intent.putExtra("attach_data", alItems.get(position).getAsString("path"));
                        intent.putExtra("attach_readonly", true);
                        startActivity(intent);
                    }break;
                    default: Activity_Browse.openAFile(context,alItems.get(position).getAsString(MediaColumns.PATH)); break;
                }//switch
            } else {
                alSelected = getSelections("",false);
                if(alSelected.size()==0) raItems.mergeLists(alItems,alSelected);
                // For a selection, the first item's type decides the action: images open a
                // slideshow from index 0, audio starts the player, and a video first does nothing.
                if(alSelected.get(0).getAsString(MediaColumns.TYPE).equals(TYPE_IMAGES)) showImages(true,0,alSelected);
                else if(alSelected.get(0).getAsString(MediaColumns.TYPE).equals(TYPE_AUDIO)) playAudios(0,alSelected);
            }//if
        } catch (Exception e) {
            Log.e("performSelection",e.toString());
        }//try
    }//performSelection

    private void performShare(boolean viewSingle, int position) {
        try {
            ArrayList<ContentValues> alSelected = new ArrayList<>();
            if (viewSingle) {
                // A single share sends only the item at the position; otherwise the current
                // selection is used.
                alSelected.add(alItems.get(position));
            } else {
                alSelected = getSelections("",false);
                // With nothing selected, the adapter's mergeLists is called with alItems and the
                // empty alSelected before the size check below.
                if(alSelected.size()==0) raItems.mergeLists(alItems,alSelected);
            }//if

            // Nothing is sent when the list ends up null or empty.
            if(alSelected!=null && alSelected.size()>0) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, "shared from " + Lang.getString(context, R.string.app_name));
                intent.setType("*/*");

                //Add the URI path
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < alSelected.size(); i++) {
                    File file = new File(alSelected.get(i).getAsString(MediaColumns.PATH));
                    uris.add(PermissionManager.isNOP()?IntentCalls.getUriForFile(context,file):Uri.fromFile(file));
                }//for
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // FLAG_ACTIVITY_NEW_TASK is added before the chooser target is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(PermissionManager.isNOP()) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }//if
        } catch (Exception e) {
            Log.e("performShare",e.toString());
        }//try
    }//performShare

    private void playAudios(int position, ArrayList<ContentValues> alItems) {
        // The parameter hides the alItems field, so the player gets only the list passed in,
        // starting at position.
        PlayerNotificationService.startMusicPlayer(getActivity(), alItems, position);
    }//playAudios

    private void showImages(boolean slideshow, final int position, ArrayList<ContentValues> alItems) {
        // The items go in as EXTRA_STREAM and the start index as EXTRA_INDEX; slideshow says
        // whether to advance automatically.
        Intent intent = new Intent(context, Activity_ImageSlideShow.class);
        intent.putExtra(Intent.EXTRA_STREAM, alItems);
        intent.putExtra(Intent.EXTRA_INDEX, position);
        intent.putExtra("slideshow", slideshow);
        startActivity(intent);
    }//showImages

    private void setFileThumb(ContentValues values, ImageView imgThumb) {
        try{
            String path = values.getAsString(MediaColumns.THUMBNAIL);
            // Falls back to the file path when no MediaStore thumbnail source has been stored yet.
            if (TextUtils.isEmpty(path)) path = values.getAsString(MediaColumns.PATH);
            // An icon chosen from the file extension is shown first, so the cell has a picture
            // even when no thumbnail can be made.
            if (imgThumb != null) imgThumb.setImageResource(Activity_Browse.getIconFromExt(Activity_Browse.getFileExt(path)));

            // The thumbnail is fetched or generated at iThumbSize square, passing the MediaStore
            // id (0 if the lookup has not succeeded).
            Bitmap thumb = Activity_Browse.getOrGenerateThumbnail(context,path, values.getAsInteger(MediaColumns.ID), iThumbSize, iThumbSize);
            if (thumb != null) {
                // With no view to show it in, the bitmap is recycled at once; a missing thumbnail
                // shows the broken-picture icon only for images.
                if (imgThumb == null) thumb.recycle();
                else imgThumb.setImageBitmap(thumb);
            } else if(imgThumb!=null && values.getAsString(MediaColumns.TYPE).equals(TYPE_IMAGES)) {
                imgThumb.setImageResource(R.drawable.type_picture_broken);
            }//if
        } catch(Exception e) {
            Log.e("setFileThumb", e.toString());
        }//try
    }//setFileThumb

    /**
     * With markImages true, every item is first set to markState and redrawn; then the selected
     * items are counted and the selection flags rebuilt from scratch, so with 5 items of which 2
     * are selected audio it returns 2 with only Audios set.
     */
    private int getSelectionCount(boolean markImages, boolean markState) {
        int selectedCount = 0;
        mSelectionListContents.reset();
        for (int i = 0; i < alItems.size(); i++) {
            if (markImages) {
                alItems.get(i).put(MediaColumns.SELECTED, markState);
                raItems.notifyItemChanged(i);
            }//if
            if(alItems.get(i).getAsBoolean(MediaColumns.SELECTED)) {
                String type = alItems.get(i).getAsString(MediaColumns.TYPE);
                switch (type) {
                    case TYPE_AUDIO: mSelectionListContents.Audios = true; break;
                    case TYPE_IMAGES: mSelectionListContents.Images = true; break;
                    case TYPE_VIDEOS: mSelectionListContents.Videos = true; break;
                }//switch
            }//if
            selectedCount += alItems.get(i).getAsBoolean(MediaColumns.SELECTED) ? 1 : 0;
        }//for

        return selectedCount;
    }//getSelectionCount

    private ArrayList<ContentValues> getSelections(String mediaType, boolean addAllGroups) {
        //Prepare the list of selected items
        ArrayList<ContentValues> alSelected = new ArrayList<>();
        for (int i = 0; i < alItems.size(); i++) {
            // An empty mediaType keeps every type; otherwise items of other types are skipped.
            if(!mediaType.equals("") && !mediaType.equals(alItems.get(i).getAsString(MediaColumns.TYPE))) continue;
            // addAllGroups takes every remaining item; otherwise only selected ones are taken. The
            // selection flags are only set here, never reset, so they add to earlier values.
            if(addAllGroups || (alItems.get(i).getAsBoolean(MediaColumns.SELECTED))) {
                alSelected.add(alItems.get(i));
                String type = alItems.get(i).getAsString(MediaColumns.TYPE);
                switch (type) {
                    case TYPE_AUDIO: mSelectionListContents.Audios = true; break;
                    case TYPE_IMAGES: mSelectionListContents.Images = true; break;
                    case TYPE_VIDEOS: mSelectionListContents.Videos = true; break;
                }//switch
            }//if
        }//for
        return alSelected;
    }//getSelections

    private void refreshSelectionInfo() {
        refreshSelectionInfo(getSelectionCount(false, false));
    }//refreshSelectionInfo

    private void refreshSelectionInfo(int count) {
        // Select none and manage keywords show only while something is selected, and manage
        // keywords stays hidden in share mode.
        btnSelectNone.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        btnManageKeywords.setVisibility(getArgumentBoolean("FROM_SHARE",false)?View.GONE:(count > 0 ? View.VISIBLE : View.GONE));
        // A count of 0 describes the whole list with the main flags; a positive count describes
        // the selection, so 2 of 10 items gives "2/10 " followed by the type label.
        String strCount = count==0?"":String.valueOf(count)+"/";
        ListContents listContents = (count==0)?mMainListContents:mSelectionListContents;
        String mediaTypeName = "";
        // A mix of types shows share but not play; a single type shows play too, except in share
        // mode or for videos, and with no flags set the generic media label is used.
        if(listContents.mixed()) {
            mediaTypeName = Lang.getString(context,R.string.label_media_files);
            btnShareSelection.setVisibility(View.VISIBLE);
            btnPlaySelection.setVisibility(View.GONE);
        } else {
            //If it is a single type not mixed then show the name
            btnShareSelection.setVisibility(View.VISIBLE);
            btnPlaySelection.setVisibility(getArgumentBoolean("FROM_SHARE",false)?View.GONE:View.VISIBLE);
            if(listContents.Audios) mediaTypeName = Lang.getString(context,R.string.label_music);
            else if(listContents.Images) mediaTypeName = Lang.getString(context,R.string.label_photos);
            else if(listContents.Videos) {
                mediaTypeName =Lang.getString(context,R.string.label_media_files);
                btnPlaySelection.setVisibility(View.GONE);
            }//if
        }//if
        if(mediaTypeName.equals("")) mediaTypeName = Lang.getString(context,R.string.label_media_files);
        // The total is always alItems.size(), whatever the count.
        tvSelectionInfo.setText(strCount+String.valueOf(alItems.size())+" "+mediaTypeName);
    }//refreshSelectionInfo

    /*
	 * Size the grid items from the screen width using a fixed number of columns
	 */
    public void calculateNumberOfColumns(Context context) {
        //init
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // The width is in pixels. widthPixels / density converts to dp, and
        // applyDimension multiplies back by density. For example, 1080 px at density 3 gives 360
        // dp, then 1080 again.
        float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayMetrics.widthPixels / displayMetrics.density, context.getResources().getDisplayMetrics());

        // Fixed at three columns: a 1080 px wide screen gives items 360 px wide and tall, and a
        // thumbnail edge of 180 px.
        iNumOfColumns = 3;
        //Recalculate the width of each item
        iWidth = (int) (pxWidth/iNumOfColumns);
        //Recalculate the height of each item
        iHeight = (int) (pxWidth/iNumOfColumns);

        iThumbSize = (int) ((float)iWidth * 0.50);
    } //calculateNumberOfColumns

    /******<<<<<---START LISTENERS--->>>>******/

    RecyclerListAdapter.Binder mBinderItems = new RecyclerListAdapter.Binder() {

        // These fields are shared across bind calls and point at the views of whichever cell is
        // being bound at the moment.
        ImageButton imgViewMedia;
        ImageView imgTypeIcon,imgTypeIconSel,imgVideoMarker;
        TextView tvItemName,tvItemDesc;

        @Override
        public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try {
                // Each bind looks up the cell's views, fills in MediaStore details, sets text and
                // the view button, loads the thumbnail, and resizes the cell.
                imgViewMedia = holder.mItemView.findViewById(R.id.imgViewMedia_GV);
                imgTypeIcon = holder.mItemView.findViewById(R.id.imgTypeIcon_GV);
                imgTypeIconSel = holder.mItemView.findViewById(R.id.imgTypeIconSel_GV);
                imgVideoMarker = holder.mItemView.findViewById(R.id.imgVideoMarker_GV);
                tvItemName = holder.mItemView.findViewById(R.id.tvItemName_GV);
                tvItemDesc = holder.mItemView.findViewById(R.id.tvItemDesc_GV);
                LinearLayout llTextInfo = holder.mItemView.findViewById(R.id.llTextInfo);
                llTextInfo.setVisibility(View.VISIBLE);
                imgVideoMarker.setVisibility(alItems.get(position).getAsString(MediaColumns.TYPE).equals(TYPE_VIDEOS)?View.VISIBLE:View.GONE);
                // Has to run before the thumbnail code below, which reads the THUMBNAIL, ID,
                // ALBUM_ID and ARTIST_ID it fills in.
                updateMediaStoreDetails(position); //Update the details
                tvItemName.setText(alItems.get(position).getAsString(MediaColumns.NAME));
                tvItemDesc.setText(alItems.get(position).getAsString(MediaColumns.DESCRIPTION));

                //Track click on the view button of each item
                imgViewMedia.setVisibility(View.VISIBLE);
                imgViewMedia.setImageResource(alItems.get(position).getAsString(MediaColumns.TYPE).equals(TYPE_IMAGES) ? android.R.drawable.ic_menu_gallery:android.R.drawable.ic_media_play);
                // The listener reads the position from the view's tag, which is set again on each
                // bind, so a recycled cell reports the position it now shows.
                imgViewMedia.setOnClickListener(v -> {
                    try {
                        int pos = Integer.parseInt(v.getTag().toString());
                        performSelection(true,pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }//try
                });
                imgViewMedia.setTag(String.valueOf(position));

                // For audio, an empty THUMBNAIL is looked up from the album and kept in the item,
                // and an empty description is replaced by the artist name and kept, so later binds
                // can skip the lookups once they have found a value.
                if(alItems.get(position).getAsString(MediaColumns.TYPE).equals(TYPE_AUDIO)) {
                    String thumb = alItems.get(position).getAsString(MediaColumns.THUMBNAIL);
                    thumb = thumb.equals("")?getAlbumThumb(alItems.get(position).getAsString(MediaColumns.ALBUM_ID)):thumb;
                    if(!thumb.equals("")) {
                        if(alItems.get(position).getAsString(MediaColumns.THUMBNAIL).equals("")) alItems.get(position).put(MediaColumns.THUMBNAIL,thumb);
                        ImageHelper.loadBitmap(thumb, imgTypeIcon, iThumbSize, iThumbSize);
                    } else {
                        imgTypeIcon.setImageResource(R.drawable.type_music);
                    }//if
                    String desc = alItems.get(position).getAsString(MediaColumns.DESCRIPTION);
                    desc = (desc==null || desc.equals(""))?getArtistName(alItems.get(position).getAsString(MediaColumns.ARTIST_ID)):desc;
                    alItems.get(position).put(MediaColumns.DESCRIPTION,desc);
                    tvItemDesc.setText(desc);
                } else {
                    setFileThumb(alItems.get(position),imgTypeIcon);
                }//if
                // The description line is hidden when it is blank after trimming.
                tvItemDesc.setVisibility(tvItemDesc.getText().toString().trim().equals("")?View.GONE:View.VISIBLE);
                imgTypeIconSel.setVisibility(alItems.get(position).getAsBoolean(MediaColumns.SELECTED) ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams params = holder.mItemView.getLayoutParams();
                //Change height and width of each items
                params.height = iHeight; params.width = iWidth;
                holder.mItemView.setLayoutParams(params);
            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }//try
        }//onBindView

        @Override
        public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // While something is selected (the select-none button is visible) a tap toggles
            // selection; in share mode it returns command data with code 3000 when CUSTOM_CMD is
            // set, or else shares the file; otherwise it opens the options dialog.
            if(btnSelectNone.getVisibility()==View.VISIBLE) selectItem(position);
            else if(getArgumentBoolean("FROM_SHARE",false)) {
                if(getArgumentBoolean("CUSTOM_CMD",false)) Activity_Share.finishCmdSelection(getActivity(),3000,alItems.get(position).getAsInteger(MediaColumns.MEDIA_ID),alItems.get(position).getAsString(MediaColumns.NAME)); //If a command is selection mode, return the command data
                else Activity_Browse.shareAFile(context,alItems.get(position).getAsString(MediaColumns.PATH));
            }
            else showOptions(position);
        }//onClick


        @Override
        public boolean onItemMove(RecyclerListAdapter<?> adapter, int fromPosition, int toPosition) {
            return false;
        }//onItemMove

        @Override
        public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
            return false;
        }//onItemDismiss

        @Override
        public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
            // A long press toggles selection except in command-selection mode, and always reports
            // the event as handled.
            if (!getArgumentBoolean("CUSTOM_CMD", false)) selectItem(position); //If not a command selection mode, mark item as selected
            return true;
        }//onLongClick

        // Flips the item's flag, redraws that row, and recounts to update the label and buttons.
        private void selectItem(int position) {
            alItems.get(position).put(MediaColumns.SELECTED,!alItems.get(position).getAsBoolean(MediaColumns.SELECTED));
            raItems.notifyItemChanged(position);
            refreshSelectionInfo();
        }//selectItem

        private void showOptions(final int position) {
            // The option labels are joined with commas and then split, so dialog index 0 is view
            // or play, 1 share, 2 manage keywords, 3 select, and 4 delete keywords, which is
            // offered only when MEDIA_ID is above 0.
            String opts = alItems.get(position).getAsString(MediaColumns.TYPE).equals(TYPE_IMAGES) ? Lang.getString(context,R.string.label_view_image) : Lang.getString(context,R.string.action_play);
            opts += ","+Lang.getString(context,R.string.action_share)+","+Lang.getString(context,R.string.action_manage_keywords)+","+Lang.getString(context,R.string.action_select_item);
            if(alItems.get(position).getAsInteger(MediaColumns.MEDIA_ID)>0) opts += ","+Lang.getString(context,R.string.action_delete_keywords);
            new AlertDialog.Builder(context).setCancelable(true)
            .setItems(opts.split(","), (dialog, which) -> {
                switch (which) {
                    case 0: performSelection(true,position); break;
                    case 1:
                        Activity_Browse.shareAFile(context,alItems.get(position).getAsString(MediaColumns.PATH));
                    break;
                    case 2:
                        // Opens the entry screen with the record id and path; its result reloads
                        // the list through onActivityResult.
                        Intent intent = new Intent(context, Activity_Media_Entry.class);
                        intent.putExtra("ID",alItems.get(position).getAsInteger(MediaColumns.MEDIA_ID));
                        intent.putExtra(Intent.EXTRA_TEXT,alItems.get(position).getAsString(MediaColumns.PATH));
                        startActivityForResult(intent, 1);
                    break;
                    case 3: selectItem(position); break;
                    case 4:
                        // The item is taken out of the list and the adapter inside the callback
                        // given to deleteMedia.
                        mediaTracks.deleteMedia(alItems.get(position).getAsInteger(MediaColumns.MEDIA_ID),"M", () -> {
                            alItems.remove(position);
                            raItems.notifyItemRemoved(position);
                        });
                    break;
                }//switch
                return;
            }).show();
        }//showOptions

    };

    /******<<<<<---END LISTENERS--->>>>******/

    public static final class MediaColumns {
        /**
         * Keys of each item's ContentValues, written in prepareListEx and by the MediaStore
         * lookups.
         */
        public static final String ITEM_COUNT = "item_count";
        public static final String SELECTED = "selected";
        public static final String TYPE = "type";
        public static final String MEDIA_ID = "media_id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String DATE_ADDED = "date_added";
        public static final String DATE_MODIFIED = "date_modified";
        public static final String DATE_ACCESSED = "date_accessed";
        public static final String PATH = "path";
        public static final String MEDIA_KEYS = "media_keys";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_NAME = "group_name";
        public static final String ID = "id";
        public static final String THUMBNAIL = "thumbnail";
        public static final String ALBUM_ID = "album_id";
        public static final String ARTIST_ID = "artist_id";
        public static final String SORT = "SORT";
    }//MediaColumns

    /**
     * Inner class, so each instance belongs to a Fragment_Media; it records which media types are
     * present in a list or a selection.
     */
    public class ListContents {
        boolean Audios = false;
        boolean Images = false;
        boolean Videos = false;
        void reset() {
            Audios = false;Images = false;Videos = false;
        }//reset
        /**
         * True when at least two types are set: Audios with Videos gives true, Images alone gives
         * false.
         */
        boolean mixed() {
            return (Audios && Images) || (Audios && Videos) || (Images && Videos);
        }//mixed
    }//ListContents

}//Fragment_Media
