/*
 * Shows saved app records, read through MediaTracks with type "A" and sorted by name, in a grid
 * padded to rows of 5, and acts on the app in a tapped cell. refreshData fills the single list
 * that initView shared with the adapter, so each reload clears and refills that list in place.
 * Outside pick mode a tap or long press opens a dialog to launch the app or open its system
 * settings. In pick mode the tap opens Activity_Apps_Entry for that app, and the returning result
 * closes the host activity. The add menu item starts Activity_AppsPick with request code 12.
 */
package main.java.com.selvavia._new_ui.module_apps;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.MediaTracks;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Fragment_Apps extends FragmentEx {


    /**
     * Loading indicator and its text; initView hides both, and refreshData shows them before
     * openList and hides them after it.
     */
    ProgressBar progressBarLoading;
    TextView tvProgress, tvNoResult;

    FastScrollRecyclerView gvAppsListSaved;

    /**
     * Backing list for the grid: the adapter holds this same instance, so loads clear and refill
     * it rather than replacing it. Null entries are padding cells.
     */
    ArrayList<ContentValues> alAppsListSaved;
    RecyclerListAdapter<ContentValues> caAppsListSaved;

    private String searchString = "";
    MediaTracks appsTracks;

    public static Fragment_Apps newInstance() {
        return newInstance(null);
    }

    /**
     * A null args gives a fresh Bundle; a given Bundle is changed in place, with FRAGMENT_ID and
     * FRAGMENT_TITLE overwriting any values already under those keys.
     */
    public static Fragment_Apps newInstance(Bundle args) {
        Fragment_Apps fragment = new Fragment_Apps();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("FRAGMENT_ID", Modules.APPS);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_apps);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.__fragment_apps, container, false);
        // initView must run before refresh, since refreshData uses the views and the list it
        // creates.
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
    public void refresh(Bundle argsBundle) {
        // Reloads after the base refresh, since refreshData reads searchString and pickMode from
        // the arguments.
        super.refresh(argsBundle);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts on any returning result regardless of request or result code: in pick mode the host
        // activity is closed, otherwise the grid is reloaded.
        if (getArgumentBoolean("pickMode", false)) {
            mListener.getMainActivity().finish();
        } else {
            refreshData();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                // Started from the host activity with request code 12, the same code openOrInfo
                // uses for the entry screen.
                mListener.getMainActivity().startActivityForResult(new Intent(mListener.getMainActivity(), Activity_AppsPick.class), 12);
                break;
            case R.id.action_cancel:
                mListener.getMainActivity().finish();
                break;

        }

        // Every item, handled here or not, is passed on to the base class as well.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {
            progressBarLoading = mRootView.findViewById(R.id.progressBarLoading);
            progressBarLoading.setVisibility(View.GONE);

            tvProgress = mRootView.findViewById(R.id.tvProgress);
            tvProgress.setVisibility(View.GONE);
            tvNoResult = mRootView.findViewById(R.id.tvNoResult);

            gvAppsListSaved = mRootView.findViewById(R.id.gvAppsListSaved);

            // The adapter is built around this list, so it must exist before initGrid; any
            // exception in this block is only printed and the remaining views stay unset.
            alAppsListSaved = new ArrayList<ContentValues>();
            caAppsListSaved = initGrid(alAppsListSaved, gvAppsListSaved);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDataEmpty() {
        // Clears the stored search text in the arguments, so the following reload uses
        // searchString "" and, outside pick mode, search mode 1.
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    private void refreshData() {
        try {

            // Read before openList, whose filter call uses this field.
            searchString = getArgumentString("searchString", "");
            appsTracks = new MediaTracks(context, Db, "A");

            // Cleared in place so the adapter, which holds this list, sees the change.
            alAppsListSaved.clear();

            // Show loading view
            tvNoResult.setVisibility(View.GONE);
            gvAppsListSaved.setVisibility(View.GONE);
            progressBarLoading.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            // The loading text starts at 0%, with the percentage formatted into the localized
            // message.
            tvProgress.setText(String.format(Lang.getString(context, R.string.msg_loading_apps), "0%"));

            // Pick mode wins over the search text: pick mode gives 2, otherwise an empty
            // searchString gives 1 and any text, for example "abc", gives 0.
            int searchMode = getArgumentBoolean("pickMode", false) ? 2 : TextUtils.isEmpty(searchString) ? 1 : 0;
            openList(alAppsListSaved, gvAppsListSaved, caAppsListSaved, searchMode);

            // Show results
            progressBarLoading.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);
            // The empty label appears only if nothing was added, that is when openSearch returned
            // false; a successful search always adds at least one padding entry.
            tvNoResult.setVisibility(alAppsListSaved.size() > 0 ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openList(ArrayList<ContentValues> alItems, FastScrollRecyclerView gvItems, RecyclerListAdapter<ContentValues> caItems, int searchMode) {

        // A new MediaTracks for type "A" replaces the one refreshData created, so each call
        // queries from a fresh object.
        appsTracks = new MediaTracks(context, Db, "A");

        // Records come back sorted by MEDIA_NAME ascending and filtered by searchString; only when
        // openSearch returns true are they copied and the grid updated, otherwise the list stays
        // empty and the grid stays hidden as refreshData left it.
        if (appsTracks
                .orderBy("MEDIA_NAME", "ASC")
                .filter(searchString, "")
                .openSearch(Activity_Base.publicSearchMode, searchMode)) {

            alItems.addAll(appsTracks.recordList());

            // Pad the grid with empty cells to complete the last row of 5, plus one
            int emptyRows = 1 + (alItems.size() % 5 > 0 ? 5 - (alItems.size() % 5) : 0);
            // Example: 12 records give 12 % 5 = 2, so 5 - 2 + 1 = 4 nulls and 16 entries; 10
            // records give one null; an empty result still gets one.
            for (int i = 0; i < emptyRows; i++) {
                alItems.add(null);
            }

            // The whole set is redrawn, since the list was cleared and refilled rather than
            // changed item by item.
            caItems.notifyDataSetChanged();
            gvItems.setVisibility(alItems.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public RecyclerListAdapter<ContentValues> initGrid(final ArrayList<ContentValues> alItems, FastScrollRecyclerView vItems) {

        RecyclerListAdapter<ContentValues> caItems;

        try {
            vItems.setVisibility(View.VISIBLE);
            // openList pads the list to a multiple of 5, the same figure passed here, and the
            // binder below handles the null padding entries that result.
            caItems = new RecyclerListAdapter<>(context, vItems,
                    R.layout.__gv_apps,
                    alItems,
                    0,
                    5,
                    null,
                    new RecyclerListAdapter.Binder() {

                        @Override
                        public void onBindView(RecyclerListAdapter<?> adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                            try {
                                // Padding entries are null; INVISIBLE hides the cell but keeps its
                                // space in the grid.
                                if (alItems.get(position) == null) {
                                    holder.mItemView.setVisibility(View.INVISIBLE);
                                } else {
                                    // Cells are reused, so one that last showed padding must be
                                    // made visible again.
                                    holder.mItemView.setVisibility(View.VISIBLE);
                                    final ImageView imgIcon = holder.mItemView.findViewById(R.id.imgAppIcon);
                                    final TextView tvName = holder.mItemView.findViewById(R.id.tvName);
                                    tvName.setText(alItems.get(position).getAsString("name"));
                                    PackageManager pm = context.getPackageManager();
                                    // Throws if the package is no longer installed. The catch logs
                                    // it, and the name set above stays. The icon is cleared first
                                    // so the reused cell does not keep another app's icon.
                                    imgIcon.setImageDrawable(null);
                                    imgIcon.setImageDrawable(pm.getApplicationInfo(alItems.get(position).getAsString("package"), PackageManager.GET_META_DATA).loadIcon(pm));
                                }
                            } catch (Exception e) {
                                Log.d("onItemView", e.toString());
                            }
                        }

                        @Override
                        public void onClick(RecyclerListAdapter<?> adapter, View view, int position) {
                            // Tap and long press act the same; the long press returns true to
                            // report it handled.
                            openOrInfoPrompt(alItems, position);
                        }

                        @Override
                        public boolean onLongClick(RecyclerListAdapter<?> adapter, View view, int position) {
                            openOrInfoPrompt(alItems, position);
                            return true;
                        }

                        @Override
                        public boolean onItemMove(RecyclerListAdapter<?> adapter, int oldPosition, int newPosition) {
                            // Both moves and dismissals are refused, and alItems is never changed
                            // here.
                            return false;
                        }

                        @Override
                        public boolean onItemDismiss(RecyclerListAdapter<?> adapter, int position) {
                            return false;
                        }
                    });

            // Lets the grid's layout manager size the view to its items; an exception here or from
            // the adapter constructor makes initGrid return null.
            vItems.getLayoutManager().setAutoMeasureEnabled(true);
            return caItems;
        } catch (Exception e) {
            Log.e("initGrid", e.toString());
            return null;
        }
    }

    public void openOrInfoPrompt(final ArrayList<ContentValues> alItems, final int position) {

        // In pick mode the dialog is skipped and option 2, the entry screen, is taken directly.
        if (getArgumentBoolean("pickMode", false)) {
            openOrInfo(alItems, position, 2);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            try {
                PackageManager pm = context.getPackageManager();
                // Any failure to load the icon, such as an uninstalled package, leaves the dialog
                // without one.
                builder.setIcon(pm.getApplicationInfo(alItems.get(position).getAsString("package"), PackageManager.GET_META_DATA).loadIcon(pm));
            } catch (Exception ex) {
                // No icon
            }

            builder.setTitle(alItems.get(position).getAsString("name"));
            // The chosen item's index is passed straight to openOrInfo as its option, so the array
            // order must match its cases: 0 launch, 1 settings.
            builder.setCancelable(true).setItems(Lang.getStringArray(context, R.array.popup_options_apps), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int opt) {
                    openOrInfo(alItems, position, opt);
                }
            }).show();
        }
    }

    public void openOrInfo(ArrayList<ContentValues> alItems, int position, int option) {
        try {
            switch (option) {
                case 0:
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // entry, so a toast is shown instead of starting anything.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(alItems.get(position).getAsString("package"));
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    } else {
                        MsgHelper.ToastIt(Lang.getString(context, R.string.msg_unable_to_start));
                    }
                    break;

                case 1:
                    Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The details screen takes the app through a package: URI built from the saved
                    // package name.
                    appSettings.setData(Uri.parse("package:" + alItems.get(position).getAsString("package")));
                    startActivity(appSettings);
                    break;

                case 2:
                    // Open the entry screen for the picked app
                    Intent appDetailsIntent = new Intent(context, Activity_Apps_Entry.class);
                    appDetailsIntent.putExtra("package", alItems.get(position).getAsString("package"));
                    appDetailsIntent.putExtra("appName", alItems.get(position).getAsString("name"));
                    // Started from this fragment with request code 12, so the result comes back to
                    // onActivityResult above, which finishes the host in pick mode.
                    startActivityForResult(appDetailsIntent, 12);
                    break;

            }
        } catch (Exception e) {
            // Failures such as a missing activity or a null entry are only logged.
            Log.e("openOrInfo", e.toString());
        }
    }
}
