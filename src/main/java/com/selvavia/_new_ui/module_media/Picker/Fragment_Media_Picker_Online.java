/*
 * Shows a searchable list of prayer media from PrayerSource and lets the user play, download or
 * pick an item; a picked item's name, file name and local path are returned as the hosting
 * activity's result. The load path is onCreateView, then initView, then refresh, then refreshData,
 * which loads on a background thread and hands off to afterRefresh on the UI thread. afterRefresh
 * filters the loaded list into alItems, which backs the adapter. Downloads go through a bound
 * DownloadNotificationService, whose callbacks redraw rows and, when a download finishes, either
 * run a pending selection or reload the list. Row positions in alItems are the keys shared by the
 * adapter, the click listeners and the service.
 */
package main.java.com.selvavia._new_ui.module_media.Picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_media.Picker.classes.DownloadNotificationService;
import main.java.com.selvavia._new_ui.module_media.Picker.classes.Prayer;
import main.java.com.selvavia._new_ui.module_media.Picker.classes.PrayerSource;

public class Fragment_Media_Picker_Online extends FragmentEx {

    /**
     * Its item animator is turned off in initView, so the frequent progress rebinds during a
     * download run no change animations.
     */
    private FastScrollRecyclerView rvItems;
    private RecyclerListAdapter<Prayer> raItems;
    private ArrayList<Prayer> alItems;
    private ProgressBar pbLoading1;
    private TextView tvNoRecords;
    private EditText edFilterReligion;
    private EditText edFilterLanguage;
    private EditText edFilterCountry;
    private EditText edFilterSearchFor;
    /**
     * Set and cleared only by mConnection; every use of mService elsewhere checks this first,
     * because mService stays null until the service connects.
     */
    private boolean mBound = false;
    private DownloadNotificationService mService = null;

    /**
     * Debounced search: each keystroke cancels and reposts this runnable, so typing "abc" quickly
     * causes one refresh about one second after the last key.
     */
    private final Runnable searchAfter = () -> {
        mSearchStarted = true;
        refresh();
    };
    /**
     * Stays false until the user picks or resets a filter, or a debounced search fires; while
     * false, afterRefresh shows no items, only a prompt to choose filters.
     */
    private boolean mSearchStarted = false;

    public static Fragment_Media_Picker_Online newInstance() {
        return newInstance(null);
    }

    /**
     * Writes into the caller's bundle, or a new one if null, and uses it as the fragment's
     * arguments, so a passed bundle is changed in place.
     */
    public static Fragment_Media_Picker_Online newInstance(Bundle options) {
        Fragment_Media_Picker_Online f = new Fragment_Media_Picker_Online();
        if (options == null) {
            options = new Bundle();
        }
        // The fragment id and title resource are stored as arguments for the FragmentEx base class
        // to read.
        options.putInt("FRAGMENT_ID", 60);
        options.putInt("FRAGMENT_TITLE", R.string.label_module_media);
        f.setArguments(options);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView needs mRootView to be set first, and the first refresh needs the views and
        // adapter that initView creates.
        mRootView = inflater.inflate(R.layout.__fragment_media_online, container, false);
        initView();
        refresh();
        return mRootView;
    }

    /**
     * The base refresh runs first; then the list is reloaded through the background path.
     */
    @Override
    public void refresh() {
        super.refresh();
        refreshData(true);
    }

    @Override
    public void refresh(Bundle options) {
        super.refresh(options);
        refreshData(true);
    }

    /**
     * Reloads on any returned result, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the data source, views, search debounce, adapter and service binding; any exception
     * is printed and the remaining setup is skipped.
     */
    private void initView() {
        try {
            // Created before anything can call refreshData, which reads prayerSource.
            prayerSource = new PrayerSource();
            pbLoading1 = mRootView.findViewById(R.id.pbLoading1);
            tvNoRecords = mRootView.findViewById(R.id.tvNoRecords);
            rvItems = mRootView.findViewById(R.id.rvItems);
            edFilterReligion = mRootView.findViewById(R.id.edFilterReligion);
            edFilterLanguage = mRootView.findViewById(R.id.edFilterLanguage);
            edFilterCountry = mRootView.findViewById(R.id.edFilterCountry);
            edFilterSearchFor = mRootView.findViewById(R.id.edFilterSearchFor);
            edFilterReligion.setOnClickListener(this);
            edFilterLanguage.setOnClickListener(this);
            edFilterCountry.setOnClickListener(this);
            // Filter tags hold the selected value, and an empty tag means "any"; they are set here
            // so afterRefresh can call getTag().toString() before the user has chosen anything.
            edFilterReligion.setTag("");
            edFilterLanguage.setTag("");
            edFilterCountry.setTag("");

            edFilterSearchFor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    edFilterSearchFor.removeCallbacks(searchAfter);
                    edFilterSearchFor.postDelayed(searchAfter, 1000);
                }
            });

            rvItems.setItemAnimator(null);
            alItems = new ArrayList<>();
            // The adapter holds alItems itself, so refreshData and afterRefresh change this same
            // list and then notify the adapter rather than replacing it.
            raItems = new RecyclerListAdapter<>(context, rvItems, R.layout.mm_fragment_lullabies_list_item, alItems, null, new RecyclerListAdapter.Binder() {
                @Override
                public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                    try {
                        TextView tvItem = holder.mItemView.findViewById(R.id.tvItem);
                        TextView tvDescription = holder.mItemView.findViewById(R.id.tvDescription);
                        ImageView imgStar = holder.mItemView.findViewById(R.id.imgStar);
                        ImageView imgPlay = holder.mItemView.findViewById(R.id.imgPlay);
                        LinearLayout llDownload = holder.mItemView.findViewById(R.id.llDownload);
                        ImageView imgDownload = holder.mItemView.findViewById(R.id.imgDownload);
                        TextView tvSize = holder.mItemView.findViewById(R.id.tvSize);
                        LinearLayout llDownloadingProgress = holder.mItemView.findViewById(R.id.llDownloadingProgress);
                        ProgressBar pbProgress = holder.mItemView.findViewById(R.id.pbProgress);
                        TextView tvProgress = holder.mItemView.findViewById(R.id.tvProgress);
                        // Rows are recycled, so the progress row is hidden first and shown again
                        // only for the item being downloaded.
                        llDownloadingProgress.setVisibility(View.GONE);

                        tvItem.setText(alItems.get(position).NAME);
                        tvDescription.setText(alItems.get(position).DESCRIPTION + "\n" + alItems.get(position).LANGUAGE);
                        tvSize.setText(alItems.get(position).size());

                        imgStar.setVisibility(View.GONE);
                        imgDownload.setVisibility(View.GONE);

                        // The position is stored as a string tag; onButtonsClickListener parses it
                        // back to find the item.
                        imgPlay.setTag(String.valueOf(position));
                        imgPlay.setOnClickListener(onButtonsClickListener);

                        if (alItems.get(position).DOWNLOADED) {
                            imgPlay.setVisibility(View.VISIBLE);
                            llDownload.setVisibility(View.GONE);
                            pbProgress.setProgress(0);
                        } else {
                            imgPlay.setVisibility(View.GONE);
                            if (isDownloading(position)) {
                                llDownload.setVisibility(View.GONE);
                                llDownloadingProgress.setVisibility(View.VISIBLE);
                                pbProgress.setProgress(mService.getProgressInt());
                                tvProgress.setText(mService.getProgressStr());
                            } else if (isDownloading()) {
                                llDownload.setVisibility(View.GONE);
                                pbProgress.setProgress(0);
                            } else {
                                llDownload.setVisibility(View.VISIBLE);
                                pbProgress.setProgress(0);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("onItemView", e.toString());
                    }
                }

                @Override
                public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                    return false;
                }

                @Override
                public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                    return false;
                }

                @Override
                public void onClick(RecyclerListAdapter adapter, View itemView, int position) {
                    // A downloaded item is returned at once; otherwise the download starts, and
                    // the same selection runs from onFinish once it completes.
                    if (alItems.get(position).DOWNLOADED) {
                        selectItem(position);
                    } else {
                        checkPermissionAndDownloadAFile(position, () -> selectItem(position));
                    }
                }

                @Override
                public boolean onLongClick(RecyclerListAdapter adapter, View itemView, int position) {
                    return false;
                }
            });

            // Bind to the download service
            Intent intent = new Intent(context.getApplicationContext(), DownloadNotificationService.class);
            // BIND_AUTO_CREATE creates the service if it isn't running; mService is set later,
            // asynchronously, in onServiceConnected.
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The three filter fields open choice dialogs; every other click goes to the base class.
        switch (view.getId()) {
            case R.id.edFilterReligion: {
                showReligions();
                break;
            }
            case R.id.edFilterLanguage: {
                showLanguages();
                break;
            }
            case R.id.edFilterCountry: {
                showCountries();
                break;
            }
            default: {
                super.onClick(view);
            }
        }
    }

    /**
     * The chosen religion becomes both the displayed text and the tag that afterRefresh filters
     * on. Reset shows the "any" string and clears the tag. Either choice marks the search as
     * started and reloads.
     */
    private void showReligions() {
        try {
            final String[] religions = prayerSource.getReligions();
            new AlertDialog.Builder(context)
                    .setTitle("Select Religion")
                    .setItems(religions, (dialog, which) -> {
                        edFilterReligion.setText(religions[which]);
                        edFilterReligion.setTag(religions[which]);
                        mSearchStarted = true;
                        refresh();
                    })
                    .setNegativeButton(R.string.action_reset, (dialog, which) -> {
                        edFilterReligion.setText(R.string.any);
                        edFilterReligion.setTag("");
                        mSearchStarted = true;
                        refresh();
                    })
                    .setPositiveButton(R.string.action_cancel, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as showReligions, applied to the language filter and its tag.
     */
    private void showLanguages() {
        try {
            final String[] languages = prayerSource.getLanguages();
            new AlertDialog.Builder(context)
                    .setTitle("Select Language")
                    .setItems(languages, (dialog, which) -> {
                        edFilterLanguage.setText(languages[which]);
                        edFilterLanguage.setTag(languages[which]);
                        mSearchStarted = true;
                        refresh();
                    })
                    .setNegativeButton(R.string.action_reset, (dialog, which) -> {
                        edFilterLanguage.setText(R.string.any);
                        edFilterLanguage.setTag("");
                        mSearchStarted = true;
                        refresh();
                    })
                    .setPositiveButton(R.string.action_cancel, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as showReligions, applied to the country filter and its tag.
     */
    private void showCountries() {
        try {
            final String[] countries = prayerSource.getCountries();
            new AlertDialog.Builder(context)
                    .setTitle("Select Country")
                    .setItems(countries, (dialog, which) -> {
                        edFilterCountry.setText(countries[which]);
                        edFilterCountry.setTag(countries[which]);
                        mSearchStarted = true;
                        refresh();
                    })
                    .setNegativeButton(R.string.action_reset, (dialog, which) -> {
                        edFilterCountry.setText(R.string.any);
                        edFilterCountry.setTag("");
                        mSearchStarted = true;
                        refresh();
                    })
                    .setPositiveButton(R.string.action_cancel, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the "searchString" argument, then reloads through the background path.
     */
    private void refreshDataEmpty() {
        getArgBundle().putString("searchString", "");
        refreshData(true);
    }

    /**
     * When true, prayerSource.getPrayers runs on a new thread and afterRefresh is posted to the UI
     * thread. When false, prayerSource.refresh and afterRefresh both run on the calling thread,
     * which is the UI thread when called from onFinish.
     */
    private void refreshData(boolean useLocalData) {
        try {
            // The list is emptied and hidden behind the spinner until afterRefresh refills it and
            // notifies the adapter.
            alItems.clear();
            pbLoading1.setVisibility(View.VISIBLE);
            tvNoRecords.setVisibility(View.GONE);
            rvItems.setVisibility(View.GONE);

            if (useLocalData) {
                new Thread(() -> {
                    try {
                        prayerSource.getPrayers(context);
                    } catch (Exception e) {
                        Log.e("Thread", e.toString());
                    } finally {
                        // Posted from finally so the spinner is hidden and the list is shown even
                        // if loading failed, unless the screen was left meanwhile.
                        Activity activity = getActivity();
                        if (activity != null)
                            activity.runOnUiThread(() -> afterRefresh());
                    }
                }).start();
            } else {
                prayerSource.refresh();
                afterRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds alItems from prayerSource.prayerList and updates the spinner, list and empty-state
     * label. A null source list or an unstarted search gives an empty list.
     */
    private void afterRefresh() {
        try {
            ArrayList<Prayer> allPrayers = prayerSource.prayerList;
            alItems.clear();
            if (allPrayers != null && mSearchStarted) {
                String language = edFilterLanguage.getTag().toString();
                String religion = edFilterReligion.getTag().toString();
                String country = edFilterCountry.getTag().toString();
                // The search text is trimmed and lowercased; for example, "  Peace " becomes
                // "peace" and matches an item named "Prayer of Peace".
                String searchFor = edFilterSearchFor.getText().toString().trim().toLowerCase();
                for (Prayer item : allPrayers) {
                    boolean include = true;
                    // An item must pass all four tests. A tag filter with a value needs an exact
                    // match on that field. The search text needs a case-insensitive substring
                    // match in NAME, DESCRIPTION or KEYWORDS.
                    include = include && (TextUtils.isEmpty(language) || TextUtils.equals(item.LANGUAGE, language));
                    include = include && (TextUtils.isEmpty(religion) || TextUtils.equals(item.RELIGION, religion));
                    include = include && (TextUtils.isEmpty(country) || TextUtils.equals(item.COUNTRY, country));
                    include = include && (TextUtils.isEmpty(searchFor)
                            || item.NAME.toLowerCase().contains(searchFor)
                            || item.DESCRIPTION.toLowerCase().contains(searchFor)
                            || item.KEYWORDS.toLowerCase().contains(searchFor)
                    );
                    if (include) {
                        alItems.add(item);
                    }
                }
            }
            raItems.notifyDataSetChanged();
            pbLoading1.setVisibility(View.GONE);
            // The list and the empty label are shown exclusively: with zero matches only the label
            // shows, otherwise only the list.
            tvNoRecords.setVisibility(alItems.size() == 0 ? View.VISIBLE : View.GONE);
            rvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);

            // The label either reports no matches or asks the user to choose a filter, depending
            // on whether a search has started.
            if (mSearchStarted) {
                tvNoRecords.setText(R.string.msg_no_records);
            } else {
                tvNoRecords.setText("Please select any filters above.");
            }
        } catch (Exception e) {
            Log.e("afterRefresh", e.toString());
        }
    }

    /**
     * Action to run when the current download finishes, set by checkPermissionAndDownloadAFile;
     * onFinish runs it once and clears it, or reloads the list if it is null.
     */
    private Runnable mAfterDownloadComplete = null;

    /**
     * Only one download at a time: the call returns at once if the service is busy. The action is
     * stored before the storage permission request, and the callback checks the permission again
     * instead of reading grantResult.
     */
    private void checkPermissionAndDownloadAFile(int position, Runnable runnable) {
        if (isDownloading()) {
            return;
        }
        mAfterDownloadComplete = runnable;
        PermissionManager.getInstance(getActivity()).set((int grantResult) -> {
                    if (PermissionManager.hasSelfPermission(getActivity(), PermissionManager.PERMISSION_STORAGE)) {
                        downloadAFile(position);
                    }
                }
        ).request(PermissionManager.PERMISSION_STORAGE);
    }

    /**
     * Requires a bound, idle service and a network connection; if offline, a toast is shown and
     * nothing starts.
     */
    private void downloadAFile(int position) {
        if (mBound && !isDownloading()) {
            if (!Http.isOnline(context)) {
                Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                return;
            }
            mService.startDownload(position, alItems.get(position));
            // Redraws all rows, so the other rows hide their download areas while this item
            // downloads.
            raItems.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the item, then returns its NAME, FILE_NAME (as MEDIA_NAME) and LOCAL_URL (as
     * MEDIA_PATH) with RESULT_OK, and closes the main activity.
     */
    private void selectItem(int position) {
        try {
            alItems.get(position).refresh();
            Intent data = new Intent();
            data.putExtra("NAME", alItems.get(position).NAME);
            data.putExtra("MEDIA_NAME", alItems.get(position).FILE_NAME);
            data.putExtra("MEDIA_PATH", alItems.get(position).LOCAL_URL);
            mListener.getMainActivity().setResult(Activity.RESULT_OK, data);
            mListener.getMainActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isDownloading(int position) {
        // The mBound check comes first and short-circuits, so mService isn't used before it
        // connects.
        return mBound && mService.isDownloading() && mService.position() == position;
    }

    private boolean isDownloading() {
        return mBound && mService.isDownloading();
    }

    private final View.OnClickListener onButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int itemPosition = Integer.parseInt(v.getTag().toString());
            switch (v.getId()) {
                case R.id.imgPlay: {
                    // Builds a playlist of downloaded items only, so the tapped position is mapped
                    // to its playlist index. For example, if alItems is [A not downloaded, B, C]
                    // and C at position 2 is tapped, the playlist is [B, C] and the index is 1.
                    ArrayList<ContentValues> playlist = new ArrayList<>();
                    int index = 0;
                    for (int i = 0; i < alItems.size(); i++) {
                        if (alItems.get(i).DOWNLOADED) {
                            if (itemPosition == i) index = playlist.size();
                            ContentValues row = new ContentValues();
                            row.put("name", alItems.get(i).NAME);
                            row.put("description", alItems.get(i).DESCRIPTION);
                            // KEYWORDS is passed as the group name, and the thumbnail is an empty
                            // string.
                            row.put("group_name", alItems.get(i).KEYWORDS);
                            row.put("thumbnail", "");
                            row.put("path", alItems.get(i).LOCAL_URL);
                            playlist.add(row);
                        }
                    }
                    PlayerNotificationService.startMusicPlayer(getActivity(), playlist, index);
                    break;
                }
                case R.id.imgDownload: {
                    checkPermissionAndDownloadAFile(itemPosition, null);
                    break;
                }
            }
        }
    };

    /**
     * On connect, the binder gives the service instance, and this fragment's callbacks are
     * registered so progress reaches the list.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            mBound = true;
            DownloadNotificationService.LocalBinder binder = (DownloadNotificationService.LocalBinder) iBinder;
            mService = binder.getService();
            mService.setDownloaderInterface(mDownloaderInterface);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only mBound is cleared; mService keeps its last reference, which the mBound checks
            // guard.
            mBound = false;
        }
    };

    /**
     * Service callbacks post their work with runOnUiThread, so adapter changes always run on the
     * UI thread.
     */
    DownloadNotificationService.DownloaderInterface mDownloaderInterface = new DownloadNotificationService.DownloaderInterface() {
        @Override
        public void onStart(int itemPosition) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    raItems.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onProgress(int itemPosition) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    raItems.notifyItemChanged(itemPosition);
                }
            });
        }

        @Override
        public void onFinish(int itemPosition) {
            try {
                // Asks the media scanner to index the downloaded file at LOCAL_URL; any failure
                // here is ignored so the UI step still runs.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(alItems.get(itemPosition).LOCAL_URL)));
            } catch (Exception e) {
            }

            getActivity().runOnUiThread(() -> {
                // Without a pending action, the list is reloaded from prayerSource on this thread.
                // Otherwise the pending selection runs once and is cleared, so later downloads
                // fall back to a reload.
                if (mAfterDownloadComplete == null) {
                    refreshData(false);
                } else {
                    mAfterDownloadComplete.run();
                    mAfterDownloadComplete = null;
                }
            });
        }
    };

    /**
     * Created in initView and read by the filter dialogs, refreshData and afterRefresh.
     */
    PrayerSource prayerSource;

    /**
     * Unbinding and stopping are in separate try blocks, so the service is still stopped if
     * unbinding throws.
     */
    @Override
    public void onDestroy() {
        try {
            context.unbindService(mConnection);
        } catch (Exception e) {

        }
        try {
            Intent intent = new Intent(context, DownloadNotificationService.class);
            context.stopService(intent);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
