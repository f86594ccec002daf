/*
 * Shows the lullaby catalogue as a fast-scroll list, filtered by the language held in the
 * activity's Filters_Lullaby, and lets the user download, star and play entries. LullabySource
 * loads the data, on a background thread for full reloads. afterRefresh then copies the matching
 * entries into alItems, the same list the RecyclerListAdapter binds row by row. Downloads go
 * through DownloadNotificationService, which initView binds. Once connected, its callbacks redraw
 * rows as a download starts, progresses and finishes. The service is unbound and stopped when the
 * fragment is destroyed.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.filters.Filters_Lullaby;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.DownloadNotificationService;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.Lullaby;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.LullabySource;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;

public class Fragment_Lullabies extends FragmentEx {
    private ProgressBar pbLoading1;
    private FastScrollRecyclerView rvItems;
    private TextView tvNoRecords;
    private RecyclerListAdapter<Lullaby> raItems;
    private ArrayList<Lullaby> alItems;
    LullabySource lullabySource;

    private boolean mBound = false;
    private DownloadNotificationService mService = null;

    public static Fragment_Lullabies newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle is replaced by an empty one. FRAGMENT_ID and FRAGMENT_TITLE are always
     * written, overwriting any values the caller put under those keys.
     */
    public static Fragment_Lullabies newInstance(Bundle args) {
        Fragment_Lullabies fragment = new Fragment_Lullabies();
        if (args == null)
            args = new Bundle();
        args.putInt("FRAGMENT_ID", R.id.menuNBLullabies);
        args.putInt("FRAGMENT_TITLE", R.string.label_lullabies);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        mRootView = inflater.inflate(R.layout.__fragment_lullabies, container, false);
        // initView must run before refresh, because refreshData uses the views, alItems and
        // lullabySource that initView creates.
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData(true);
    }

    @Override
    public void refresh(Bundle args) {
        super.refresh(args);
        refreshData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result reloads the list from the source, whatever the request code or
        // result.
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
     * Each callback posts its adapter update through runOnUiThread, so the service may call them
     * from a worker thread.
     */
    DownloadNotificationService.DownloaderInterface mDownloaderInterface = new DownloadNotificationService.DownloaderInterface() {
        @Override
        public void onStart(int position) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    raItems.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onProgress(int position) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the downloading row is redrawn. Its onBindView then reads the service's
                    // current progress number and text.
                    raItems.notifyItemChanged(position);
                }
            });
        }

        @Override
        public void onFinish(int position) {
            try {
                // The media-scanner broadcast asks Android to index the newly saved file at
                // LOCAL_URL, and any error there is ignored. refreshData(false) then rebuilds the
                // list through lullabySource.refresh() without the background reload.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(alItems.get(position).LOCAL_URL)));
            } catch(Exception e) {}
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshData(false);
                }
            });
        }
    };

    private final View.OnClickListener onButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button's tag holds its row position as a string, set in onBindView, so this one
            // listener serves every row.
            final int position = Integer.parseInt(v.getTag().toString());

            switch(v.getId()) {
                case R.id.imgDownload:
                    // The download starts only after the storage permission request returns and
                    // the permission is actually held.
                    PermissionManager.getInstance(getActivity())
                            .set(new PermissionManager.AfterPermissions() {
                                @Override
                                public void afterResult(int grantResults) {
                                    if (PermissionManager.hasSelfPermission(getActivity(), PermissionManager.PERMISSION_STORAGE))
                                        downloadAFile(position);
                                }
                            })
                            .request(PermissionManager.PERMISSION_STORAGE);
                    break;
                case R.id.imgStar:
                    // The message is chosen before the toggle, so tapping the star on a favourite
                    // reports it as removed.
                    int msgId = alItems.get(position).FAVOURITE ? R.string.msg_removed_from_fav : R.string.msg_added_to_fav;
                    alItems.get(position).refresh(true, !alItems.get(position).FAVOURITE, false);
                    raItems.notifyItemChanged(position);
                    Toast.makeText(context, Lang.getString(context, msgId) + "- " + alItems.get(position).NAME, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.imgPlay:
                    // build a playlist of the downloaded files and play it
                    ArrayList<ContentValues> list = new ArrayList<>();
                    // startId is an index into the playlist, not into alItems. If item 0 is not
                    // downloaded, items 1 and 2 are, and row 2 is tapped, the list holds items 1
                    // and 2 and startId is 1.
                    int startId = 0;
                    for(int i = 0; i < alItems.size(); i++) {
                        if(!alItems.get(i).DOWNLOADED)
                            continue;
                        if (position == i)
                            startId = list.size();
                        ContentValues cv = new ContentValues();
                        cv.put("name", alItems.get(i).NAME);
                        cv.put("description", alItems.get(i).DESCRIPTION);
                        // The keywords travel as the track's group name, and no thumbnail is sent.
                        cv.put("group_name", alItems.get(i).KEYWORDS);
                        cv.put("thumbnail", "");
                        cv.put("path", alItems.get(i).LOCAL_URL);
                        list.add(cv);
                    }
                    PlayerNotificationService.startMusicPlayer(getActivity(), list, startId);
                    break;
            }
        }
    };

    private void initView() {
        try {
            lullabySource = new LullabySource();

            pbLoading1 = mRootView.findViewById(R.id.pbLoading1);
            tvNoRecords = mRootView.findViewById(R.id.tvNoRecords);
            rvItems = mRootView.findViewById(R.id.rvItems);
            // With no item animator, the repeated notifyItemChanged calls during a download redraw
            // rows without change animations.
            rvItems.setItemAnimator(null);

            alItems = new ArrayList<Lullaby>();
            // The adapter keeps this same alItems instance. refreshData and afterRefresh clear and
            // refill it in place rather than replacing it.
            raItems = new RecyclerListAdapter<Lullaby>(context, rvItems, R.layout.mm_fragment_lullabies_list_item, alItems,
                    null,
                    new RecyclerListAdapter.Binder() {
                        @Override
                        public void onBindView(RecyclerListAdapter adapter,  RecyclerListAdapter.ItemViewHolder holder, int position) {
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
                                // Rows are recycled, so the progress area is hidden first and
                                // every branch below sets the other views again.
                                llDownloadingProgress.setVisibility(View.GONE);

                                tvItem.setText(alItems.get(position).NAME);
                                tvDescription.setText(alItems.get(position).DESCRIPTION + "\n" + alItems.get(position).LANGUAGE);
                                tvSize.setText(alItems.get(position).size());

                                imgStar.setTag(String.valueOf(position));
                                imgPlay.setTag(String.valueOf(position));
                                imgDownload.setTag(String.valueOf(position));
                                imgStar.setOnClickListener(onButtonsClickListener);
                                imgPlay.setOnClickListener(onButtonsClickListener);
                                imgDownload.setOnClickListener(onButtonsClickListener);

                                if(alItems.get(position).DOWNLOADED) {
                                    imgStar.setVisibility(View.VISIBLE);
                                    imgPlay.setVisibility(View.VISIBLE);
                                    llDownload.setVisibility(View.GONE);
                                    pbProgress.setProgress(0);
                                    imgStar.setImageResource(alItems.get(position).FAVOURITE ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
                                } else {
                                    imgStar.setVisibility(View.GONE);
                                    imgPlay.setVisibility(View.GONE);
                                    // Three cases: this row is downloading, so the progress is
                                    // shown. Another row is downloading, so the download button is
                                    // hidden, since only one download runs at a time. Nothing is
                                    // downloading, so the download button is shown.
                                    if(isDownloading(position)) {
                                        llDownload.setVisibility(View.GONE);
                                        llDownloadingProgress.setVisibility(View.VISIBLE);
                                        pbProgress.setProgress(mService.getProgressInt());
                                        tvProgress.setText(mService.getProgressStr());
                                    } else if(isDownloading()) {
                                        llDownload.setVisibility(View.GONE);
                                        pbProgress.setProgress(0);
                                    } else {
                                        llDownload.setVisibility(View.VISIBLE);
                                        pbProgress.setProgress(0);
                                    }
                                }
                            } catch(Exception e) {
                                Log.e("onItemView", e.toString());
                            }
                        }

                        @Override
                        public void onClick(RecyclerListAdapter adapter, View v, int position) {

                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                            return false;
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                            return false;
                        }
                    }
            );

            Intent i = new Intent(context.getApplicationContext(), DownloadNotificationService.class);
            // Binding with BIND_AUTO_CREATE starts the service if needed. Until onServiceConnected
            // runs, mBound stays false, so the isDownloading checks return false and downloadAFile
            // does nothing.
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDataEmpty() {
        // Clears the stored search string in the argument bundle before a full reload.
        getArgBundle().putString("searchString", "");
        refreshData(true);
    }

    private void refreshData(final boolean isToRefresh) {
        try {
            // The list is emptied and hidden behind the progress bar until afterRefresh refills
            // it.
            alItems.clear();

            pbLoading1.setVisibility(View.VISIBLE);
            tvNoRecords.setVisibility(View.GONE);
            rvItems.setVisibility(View.GONE);

            // When true, data loads on a new thread and afterRefresh is posted to the UI thread
            // from finally. The spinner therefore clears even after a failed load, unless the
            // fragment has left its activity. When false, the source refreshes and the list
            // rebuilds on the calling thread.
            if (isToRefresh) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            lullabySource.getLullabies(context);
                        } catch (Exception e) {
                            Log.e("Thread", e.toString());
                        } finally {
                            Activity activity = getActivity();
                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    afterRefresh();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                lullabySource.refresh();
                afterRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void afterRefresh() {
        try {
            ArrayList<Lullaby> list = lullabySource.lullabyList;
            alItems.clear();
            if (list != null) {
                // The language comes from the filter view's tag, not its text. An empty tag keeps
                // every entry. A tag of "Tamil" keeps only entries whose LANGUAGE equals "Tamil"
                // exactly.
                String language = ((Filters_Lullaby) mListener.getFilter()).edFilterLullabyLanguage.getTag().toString();
                for (Lullaby lullaby : list) {
                    if(!TextUtils.isEmpty(language) && !TextUtils.equals(lullaby.LANGUAGE, language))
                        continue;
                    alItems.add(lullaby);
                }
            }
            raItems.notifyDataSetChanged();
            pbLoading1.setVisibility(View.GONE);
            // Exactly one of the empty message and the list is visible after a load.
            tvNoRecords.setVisibility(alItems.size() == 0 ? View.VISIBLE : View.GONE);
            rvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("afterRefresh", e.toString());
        }
    }

    private void downloadAFile(int position) {
        // Only one download runs at a time, and only after the service is bound. The whole list is
        // redrawn so the other rows hide their download buttons.
        if (mBound && !isDownloading()) {
            if (!Http.isOnline(context)) {
                Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                mService.startDownload(position, alItems.get(position));
                raItems.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the record with this ID through Members. It reloads the
     * list only when delete reports success.
     */
    private void confirmDelete(final int ID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_confirm);
        builder.setMessage(Lang.getString(context, R.string.label_confirm_delete));
        builder.setIcon(R.drawable.launcher_icon);
        builder.setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (new Members(context, Db).delete(ID)) {
                    refreshData(true);
                }
            }
        });
        builder.setNegativeButton(R.string.action_no_no, null);
        builder.create().show();
    }

    private boolean isDownloading(int position) {
        // Compares the service's stored position with this row's index in alItems.
        return mBound && mService.isDownloading() && mService.position() == position;
    }

    private boolean isDownloading() {
        return mBound && mService.isDownloading();
    }

    /**
     * Connection with Service to check and update status of Download
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the download service, cast the IBinder and get the service instance
            mBound = true;
            // Registering mDownloaderInterface is what links the service's start, progress and
            // finish events to this list.
            DownloadNotificationService.LocalBinder binder = (DownloadNotificationService.LocalBinder) service;
            mService = binder.getService();
            mService.setDownloaderInterface(mDownloaderInterface);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only mBound is cleared. mService keeps its last reference, but every check reads
            // mBound first, so the old service is no longer consulted.
            mBound = false;
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Unbinding and stopping both ignore errors, such as when binding never succeeded.
            // Stopping the service ends any download along with this screen.
            context.unbindService(mConnection);
        } catch(Exception ignored) {}
        try {
            Intent intent = new Intent(context, DownloadNotificationService.class);
            context.stopService(intent);
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
