/*
 * Lists stored document records and lets the user open, edit, delete, share or re-sort them.
 * onCreateView inflates the layout, initView builds the adapter over alMedia, and refresh then
 * calls refreshData. refreshData clears alMedia and asks a MediaTracks instance to filter and
 * search; its callback refills the same list and chooses between the list and the empty-result
 * text. Sorting, deleting and returning from another activity all end in refreshData, so the list
 * is always rebuilt from MediaTracks, never edited in place. initView must run before refreshData,
 * because refreshData uses the views, adapter and MediaTracks instance that initView creates.
 */
package main.java.com.selvavia._new_ui.module_documents;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ExtraListeners;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Fragment_Documents extends FragmentEx {

    /**
     * Starts empty; refreshData replaces it with the "searchString" argument, and chooseSort sends
     * it back so a re-sort keeps the current filter.
     */
    private String searchString = "";
    /**
     * Set by calculateNumberOfColumns. Of these sizes only iThumbSize is read, as the decode size
     * for row thumbnails.
     */
    private int iNumOfColumns;
    private int iWidth;
    private int iHeight;
    private int iThumbSize;
    public FastScrollRecyclerView rvMedia;
    public TextView tvNoResult;
    /**
     * The same list instance is handed to raMedia. refreshData clears and refills it rather than
     * replacing it, so the adapter keeps seeing the current rows after notifyDataSetChanged.
     */
    public ArrayList<ContentValues> alMedia;
    public RecyclerListAdapter<ContentValues> raMedia;
    public MediaTracks mediaTracks;

    public static Fragment_Documents newInstance() {
        // Passing null makes the other overload create a fresh Bundle.
        return newInstance(null);
    }

    public static Fragment_Documents newInstance(Bundle args) {
        Fragment_Documents fragment = new Fragment_Documents();

        if (args == null)
            args = new Bundle();

        // These keys overwrite any caller values of the same name, and the caller's Bundle itself
        // is changed, not a copy.
        args.putInt("FRAGMENT_ID", Modules.DOCS_TRACKING);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_documents);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_document_tracking, container, false);
        // Builds the views and adapter before refresh, because refreshData reads tvNoResult,
        // rvMedia, alMedia and mediaTracks.
        initView();

        // refresh the layout
        refresh();

        // return the root view
        return mRootView;
    }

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
        // Reloads for every request and result code, including a cancelled entry screen, so edits
        // made there always show up.
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The add action breaks out and still reaches super, while the sort actions consume
            // the event. An exception is printed and also falls through to super.
            switch (item.getItemId()) {
                case R.id.action_add:
                    mListener.getMainActivity().startActivity(Activity_DocumentScan.class, 12);
                    break;
                case R.id.action_sort_mode_asc:
                    chooseSort("ASC");
                    return true;
                case R.id.action_sort_mode_desc:
                    chooseSort("DESC");
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * sort is "ASC" or "DESC". It picks the dialog title and is passed to updateSort. LAST_SORT
     * preselects the option chosen last time.
     */
    public void chooseSort(final String sort) {
        final String[] sortOptions = mediaTracks.sortOptions();
        final int lastSort = mediaTracks.LAST_SORT;

        new AlertDialog.Builder(context).setTitle(sort.equals("ASC") ? R.string.label_sort_asc : R.string.label_sort_desc).setSingleChoiceItems(sortOptions, lastSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                Bundle args = new Bundle();
                args.putString("searchString", searchString);
                // Stores the chosen index before updating, so the next dialog opens on the same
                // option.
                mediaTracks.LAST_SORT = which;
                mediaTracks.updateSort(which, sort);
                // Carries the current search string into the refresh so the re-sorted list keeps
                // the same filter.
                refresh(args);
            }
        }).show();
    }

    private void initView() {
        try {
            // Runs first because the binder below decodes thumbnails at iThumbSize.
            calculateNumberOfColumns();

            tvNoResult = mRootView.findViewById(R.id.tvNoResult);

            // initialize a view by accessing the
            // RecyclerView instance variable
            rvMedia = mRootView.findViewById(R.id.rvMedia);

            mediaTracks = new MediaTracks(context, Db, "D");
            alMedia = new ArrayList<>();
            // Binds each row of __lv_documents to the record at the same position in alMedia.
            raMedia = new RecyclerListAdapter<>(context, rvMedia, R.layout.__lv_documents, alMedia, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, final int position) {

                    try {
                        View mItemView = holder.mItemView;
                        TextView tvID = mItemView.findViewById(R.id.tvID);
                        ImageView imgThumb = mItemView.findViewById(R.id.imgThumb);
                        TextView tvName = mItemView.findViewById(R.id.tvName);
                        TextView tvDescription = mItemView.findViewById(R.id.tvDescription);
                        TextView tvCDateTime = mItemView.findViewById(R.id.tvCDateTime);
                        TextView tvMDateTime = mItemView.findViewById(R.id.tvMDateTime);
                        TextView tvADateTime = mItemView.findViewById(R.id.tvADateTime);
                        ImageView imgMore = mItemView.findViewById(R.id.imgMore);
                        ImageButton imgShare = mItemView.findViewById(R.id.imgShare);

                        imgShare.setVisibility(View.VISIBLE);

                        // Thumbnail choice: an empty path or a missing file shows the unknown
                        // icon, and an existing folder shows the folder icon. Images, videos and
                        // apk files are decoded at iThumbSize square, and any other file gets an
                        // icon chosen by its extension.
                        String filePath = alMedia.get(position).getAsString("MEDIA_PATH");

                        if (filePath.equals("")) {
                            imgThumb.setImageResource(R.drawable.type_unkown);
                        } else {
                            File tempFile = new File(filePath);
                            // Inside this branch the file is a regular file, so the isDirectory
                            // test below cannot pick the folder icon.
                            if (tempFile.exists() && tempFile.isFile()) {
                                String type = Activity_Browse.getTypeFromName(tempFile);
                                String ext = Activity_Browse.getFileExt(tempFile);
                                if (type.equals("IMAGES") || type.equals("VIDEOS") || ext.equalsIgnoreCase("apk"))
                                    ImageHelper.loadBitmap(filePath, imgThumb, iThumbSize, iThumbSize);
                                else
                                    imgThumb.setImageResource(tempFile.isDirectory() ? R.drawable.type_folder : Activity_Browse.getIconFromExt(Activity_Browse.getFileExt(tempFile)));
                            } else {
                                if (tempFile.exists() && tempFile.isDirectory())
                                    imgThumb.setImageResource(R.drawable.type_folder);
                                else
                                    imgThumb.setImageResource(R.drawable.type_unkown);
                            }
                        }

                        tvID.setText(alMedia.get(position).getAsString("ID"));
                        tvName.setText(alMedia.get(position).getAsString("MEDIA_NAME"));
                        tvDescription.setText(alMedia.get(position).getAsString("MEDIA_DESCRIPTION"));
                        // TIME is always formatted, while an empty LAST_TIME or LAST_VIEW leaves
                        // its field blank. A missing key makes getAsString return null, so equals
                        // throws, and the catch below logs it with the rest of the row left
                        // unbound.
                        String cDate = alMedia.get(position).getAsString("TIME");
                        tvCDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(cDate)));

                        if (alMedia.get(position).getAsString("LAST_TIME").equals("")) {
                            tvMDateTime.setText("");
                        } else {
                            String mDate = alMedia.get(position).getAsString("LAST_TIME");
                            tvMDateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(mDate)));
                        }

                        if (alMedia.get(position).getAsString("LAST_VIEW").equals("")) {
                            tvADateTime.setText("");
                        } else {
                            String aDate = alMedia.get(position).getAsString("LAST_VIEW");
                            tvADateTime.setText(DateUtils.timeFormat(DateUtils.getDateTime(aDate)));
                        }

                        // The listeners get the row position and the adapter, so they can look up
                        // the record themselves.
                        imgMore.setOnClickListener(new ExtraListeners.OnOpenClick<>(context, position, raMedia));
                        imgShare.setOnClickListener(new ExtraListeners.OnShareClick<>(context, position, raMedia));
                    } catch (Exception ex) {
                        // Logging here keeps one bad record from stopping the other rows from
                        // binding.
                        Log.d("initMedia.onItemView", ex.toString());
                    }
                }

                @Override
                public void onClick(RecyclerListAdapter adapter, View v, final int position) {
                    // In share mode a tap either hands the record ID and name back to
                    // Activity_Share for a custom command, or shares the file at MEDIA_PATH.
                    // Otherwise it opens the entry screen with request code 1, and
                    // onActivityResult then reloads the list.
                    if (getArgumentBoolean("FROM_SHARE", false)) {
                        if (getArgumentBoolean("CUSTOM_CMD", false)) {
                            Activity_Share.finishCmdSelection(getActivity(), Activity_Share.MODULE_DOCS_TRACKING, alMedia.get(position).getAsInteger("ID"), alMedia.get(position).getAsString("MEDIA_NAME"));
                        } else {
                            Activity_Browse.shareAFile(context, alMedia.get(position).getAsString("MEDIA_PATH"));
                        }
                    } else {
                        Intent entryIntent = new Intent(context, Activity_Document_Entry.class);
                        entryIntent.putExtra("ID", alMedia.get(position).getAsInteger("ID"));
                        startActivityForResult(entryIntent, 1);
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View v, final int position) {

                    // In share mode a long press acts like a tap, so the options menu is never
                    // shown there.
                    if (getArgumentBoolean("FROM_SHARE", false)) {
                        onClick(adapter, v, position);
                        return true;
                    }

                    new AlertDialog.Builder(context)
                            .setCancelable(true)
                            .setItems(mediaTracks.popupOptions(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The indices follow the order of mediaTracks.popupOptions():
                                    // 0 opens the entry screen in edit mode, 1 deletes, 2 opens
                                    // the file and 3 shares it.
                                    switch (which) {
                                        case 0:
                                            Intent entryIntent = new Intent(context, Activity_Document_Entry.class);
                                            entryIntent.putExtra("ID", alMedia.get(position).getAsInteger("ID"));
                                            entryIntent.putExtra("EDIT", true);
                                            startActivityForResult(entryIntent, 1);
                                            break;
                                        case 1:
                                            Integer id = alMedia.get(position).getAsInteger("ID");
                                            String type = alMedia.get(position).getAsString("MEDIA_TYPE");
                                            // The reload runs as deleteMedia's callback, so the
                                            // list refreshes only once that call invokes it.
                                            mediaTracks.deleteMedia(id, type, new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshData();
                                                }
                                            });
                                            break;
                                        case 2:
                                            Activity_Browse.openAFile(context, alMedia.get(position).getAsString("MEDIA_PATH"));
                                            break;
                                        case 3:
                                            Activity_Browse.shareAFile(context, alMedia.get(position).getAsString("MEDIA_PATH"));
                                            break;
                                    }
                                }
                            }).show();

                    return true;
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                    // Returning false leaves drag-to-move and swipe-to-dismiss unhandled.
                    return false;
                }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                    return false;
                }
            });
            rvMedia.setAdapter(raMedia);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refreshData() {
        try {
            // Both views are hidden while the search runs, so neither the empty text nor old rows
            // show until the callback decides which one to display.
            searchString = getArgumentString("searchString", "");
            alMedia.clear();
            tvNoResult.setVisibility(View.GONE);
            rvMedia.setVisibility(View.GONE);

            mediaTracks.filter(searchString, "").openSearchWithSuggestions(Activity_Base.publicSearchMode, () -> {
                // nothing found for the search: switch to the search results fragment
                if (!"".equals(searchString) && mediaTracks.recordList().size() == 0 && !getArgumentBoolean("searchResult", false)) {
                    mListener.getMainActivity().startFragmentByTag(Modules.SEARCH, ArgBundle == null ? getArguments() : ArgBundle, 0);
                    raMedia.notifyDataSetChanged();
                    return;
                }

                // Rows are appended to the list cleared above, so repeated refreshes never pile up
                // duplicates.
                if (mediaTracks.recordList() != null) {
                    alMedia.addAll(mediaTracks.recordList());
                }
                raMedia.notifyDataSetChanged();
                // Exactly one of the empty-result text and the list is visible: with 0 rows only
                // tvNoResult shows.
                tvNoResult.setVisibility(alMedia.size() > 0 ? View.GONE : View.VISIBLE);
                rvMedia.setVisibility(alMedia.size() > 0 ? View.VISIBLE : View.GONE);

                // The usage alert gets both the total record count from MediaTracks and the number
                // of rows now shown.
                UsageNotifications.getInstance(context, Db).showUsageAlert(UsageNotifications.SRC_DOCS, UsageNotifications.SRC_DOCS_SECTION_EMPTY, mRootView, rvMedia, mediaTracks.getRecordCount(), alMedia.size());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void calculateNumberOfColumns() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // widthPixels / density gives dp, and applyDimension with DIP multiplies it back by
        // density, so screenWidth holds pixels. At 1080 px and density 3.0: 1080 / 3 = 360 dp, then
        // 360 × 3 = 1080.
        float screenWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayMetrics.widthPixels / displayMetrics.density, context.getResources().getDisplayMetrics());
        // The column count is fixed at 3. With a width of 1080 px, iWidth and iHeight become 360
        // and iThumbSize becomes 180.
        iNumOfColumns = 3;
        iWidth = (int) (screenWidth / iNumOfColumns);
        iHeight = (int) (screenWidth / iNumOfColumns);
        iThumbSize = (int) (iWidth * .5);
    }
}
