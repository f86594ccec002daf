/*
 * Runs the My Places list screen. It fills one shared in-memory list of places from a search
 * query, binds each row from that list by position, and handles row clicks, drag reordering, the
 * per-row popup menu, sharing, map lookup and making a place the home place (ID 1). The owning
 * fragment is held through a weak reference, and its context, database, arguments and listener are
 * read on every call. initialize() must run first, to create the adapter over the list; search()
 * then clears and refills that same list and notifies the adapter. While a row is bound, altitude
 * and weather are fetched in the background and cached in the database or preferences, and the row
 * is then redrawn.
 */
package main.java.com.selvavia._new_ui.module_myplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anees4ever.dmsedit.DMS;
import com.anees4ever.googlemap.LocationAddress;
import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_MyPlaceToDos;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.filters.Filters_MyPlaces;
import main.java.com.selvavia._new_ui.location_tracker.DatabaseHandler_LocationHistory;
import main.java.com.selvavia._new_ui.location_tracker.LocationAltitudeService;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.location_tracker.Table_History;
import main.java.com.selvavia._new_ui.location_tracker.WeatherData;
import main.java.com.selvavia._new_ui.location_tracker.YahooWeather;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

public class Fragment_View_MyPlaces {
    /**
     * Every method reaches the owning fragment through get() on this reference, for its context,
     * Db, arguments, listener and activity.
     */
    final WeakReference<Fragment_MyPlaces> mFragment;
    /**
     * Created once in initialize(). While it is non-null, later initialize() calls do nothing.
     */
    private RecyclerListAdapter<Table_MyPlaces> raMyPlaces;
    private FastScrollRecyclerView rvMyPlaces;
    private TextView tvNoResult;
    /**
     * Backing list shared by the adapter, validator, binder and click handlers, which all index it
     * by adapter position. search() clears and refills this same instance, so the adapter sees the
     * new contents without being rebuilt.
     */
    private ArrayList<Table_MyPlaces> alMyPlaces;
    private String searchString = "";
    /**
     * Set on each search() from the fragment listener, and may be null. onBindView reads it to
     * choose drag handle visibility, and the History menu action reads it to set the movement
     * filter.
     */
    private Filters_MyPlaces mFilterObject;
    /**
     * Root view taken from the fragment at construction. initialize() looks up the list and the
     * empty-result label in it.
     */
    private final View view;

    /**
     * Gives the adapter a per-position rule for drag and swipe. Rows can be dragged but are never
     * swiped.
     */
    private final SimpleItemTouchHelperCallback.Validator mValidator = new SimpleItemTouchHelperCallback.Validator() {

        @Override
        public boolean isMovable(int position) {

            // A position outside the list throws, lands in the catch and is reported as not
            // movable.
            try {
                // The home place (ID 1) always stays on top
                return alMyPlaces.get(position).getID() != 1;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean isSwipable(int position) {
            // Swipe is refused for every row, and onItemDismiss likewise never accepts a
            // dismissal.
            return false;
        }
    };
    /**
     * Binds place rows and handles their clicks, long clicks and drag moves. Its view fields are
     * overwritten on every bind.
     */
    private final RecyclerListAdapter.Binder mBinderMyPlaces = new RecyclerListAdapter.Binder() {

        // These fields hold the views of whichever row was bound last. Code that runs after the
        // bind, such as the altitude and weather callbacks, gets its views as parameters instead
        // of reading these fields.
        TextView tvTitle, tvTime, tvAddress, tvTemperature, tvTemperatureDesc, tvTemperatureTime, tvAlt, tvLatLon, tvDistanceFromHome;
        Table_MyPlaces tableMyPlaces;
        ImageView handle, imgWheather;
        ImageButton imgShare, imgMoreMenu, imgRefresh;
        RelativeLayout imgToDos;
        TextView imgToDosCount;
        LinearLayout llInfo;
        RelativeLayout rlWeatherInfo;
        View itemView;

        // Fills the info block of the row just bound, using the fields onBindView set:
        // coordinates, altitude, distance from home and weather. Any exception hides the whole
        // block.
        private void setInfo(int position) {
            try {

                llInfo.setVisibility(View.VISIBLE);
                tvDistanceFromHome.setVisibility(View.GONE);

                // Only the latitude is tested here. A latitude of exactly 0 counts as no stored
                // position, and the coordinates line is hidden.
                if (tableMyPlaces.getFieldPlaceLat() != 0) {

                    tvLatLon.setVisibility(View.VISIBLE);
                    tvLatLon.setText(Html.fromHtml("<small>" + DMS.parseDDtoDMS(tableMyPlaces.getFieldPlaceLat(), tableMyPlaces.getFieldPlaceLon()) + "</small>"));

                    // A stored altitude of 0 means unknown. loadAltitude starts a lookup and the
                    // label stays hidden until its callback shows a positive result.
                    if (tableMyPlaces.getFieldPlaceAlt() != 0) {
                        tvAlt.setText(Html.fromHtml("<small>Altitude: " + Settings.getHeightStr(mFragment.get().context, tableMyPlaces.getFieldPlaceAlt()) + "</small>"));
                        tvAlt.setVisibility(View.VISIBLE);
                    } else {
                        loadAltitude(position, tvAlt);
                        tvAlt.setVisibility(View.GONE);
                    }

                    // Distance is shown only for places other than home. The home row is read from
                    // the database on each bind, and nothing is shown if it can't be opened or has
                    // latitude 0.
                    if (tableMyPlaces.getID() > 1) {
                        Table_MyPlaces home = new Table_MyPlaces();
                        if (home.open(1, mFragment.get().Db)) {
                            if (home.getFieldPlaceLat() != 0) {
                                double distance = LocationService.distanceBetween(home.getFieldPlaceLat(), home.getFieldPlaceLon(), tableMyPlaces.getFieldPlaceLat(), tableMyPlaces.getFieldPlaceLon());

                                tvDistanceFromHome.setVisibility(View.VISIBLE);
                                tvDistanceFromHome.setText(Html.fromHtml("<small>" + Settings.getLengthStr(mFragment.get().context, distance) + " from <strong>" + home.getFieldPlaceTitle() + "</strong></small>"));
                            }
                        }
                    }
                } else {
                    tvLatLon.setVisibility(View.GONE);
                }

                // Weather is requested whether or not this place has coordinates.
                loadWeather(position, tvTemperature, tvTemperatureDesc, tvTemperatureTime, imgWheather);
            } catch (Exception e) {
                llInfo.setVisibility(View.GONE);
            }
        }

        // Resolves the row's views into the shared fields, then sets text and visibility according
        // to the fragment mode. Any exception is logged and leaves the row partly bound.
        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {

            try {

                tableMyPlaces = alMyPlaces.get(position);

                itemView = holder.mItemView;
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvAddress = itemView.findViewById(R.id.tvAddress);
                handle = itemView.findViewById(R.id.handle);
                imgShare = itemView.findViewById(R.id.imgShare);
                imgToDos = itemView.findViewById(R.id.imgToDos);
                imgToDosCount = itemView.findViewById(R.id.imgToDosCount);
                imgMoreMenu = itemView.findViewById(R.id.imgMoreMenu);
                llInfo = itemView.findViewById(R.id.llInfo);
                rlWeatherInfo = itemView.findViewById(R.id.rlWeatherInfo);
                imgWheather = itemView.findViewById(R.id.imgWheather);
                imgRefresh = itemView.findViewById(R.id.imgRefresh);
                tvTemperature = itemView.findViewById(R.id.tvTemperature);
                tvTemperatureDesc = itemView.findViewById(R.id.tvTemperatureDesc);
                tvTemperatureTime = itemView.findViewById(R.id.tvTemperatureTime);
                tvAlt = itemView.findViewById(R.id.tvAlt);
                tvLatLon = itemView.findViewById(R.id.tvLatLon);
                tvDistanceFromHome = itemView.findViewById(R.id.tvDistanceFromHome);

                tvTitle.setText(tableMyPlaces.getFieldPlaceTitle());

                // The last visit comes from the location history. An empty result hides the line
                // instead of showing a bare label.
                String txtTime = Table_History.getLastVisit(mFragment.get().context, tableMyPlaces.getID());
                if (TextUtils.isEmpty(txtTime)) {
                    tvTime.setVisibility(View.GONE);
                } else {
                    tvTime.setText("Last visited: " + txtTime);
                    tvTime.setVisibility(View.VISIBLE);
                }

                tvAddress.setText(tableMyPlaces.getFieldAddress1());
                // The badge is cleared on every bind because row views are recycled. It is made
                // visible again only when this place has to-dos.
                imgToDosCount.setText("");
                imgToDosCount.setVisibility(View.GONE);

                // In share or pick mode a row shows only its title, last visit and address. All
                // action controls and the info block are hidden.
                if (mFragment.get().getArgumentBoolean("FROM_SHARE", false) || mFragment.get().getArgumentBoolean("pickMode", false)) {

                    handle.setVisibility(View.GONE);
                    tvAddress.setVisibility(View.VISIBLE);
                    imgShare.setVisibility(View.GONE);
                    imgToDos.setVisibility(View.GONE);
                    imgMoreMenu.setVisibility(View.GONE);
                    llInfo.setVisibility(View.GONE);

                } else {
                    // Home never gets a drag handle. Otherwise the filter category sets the
                    // threshold: "P" hides it when the list has 2 or fewer rows (3 rows shows it),
                    // "W" when it has 1 or fewer, and "A" always. With no filter object or another
                    // category, the visibility is left as it was.
                    if (tableMyPlaces.getID() != 1 && !mFragment.get().getArgumentBoolean("pickMode", false)) {
                        if (mFilterObject != null) {
                            String filterCategoryValue = mFilterObject.mFilterData.getString("ASSET_GROUP_ID", "P");
                            switch (filterCategoryValue) {
                                case "P":
                                    handle.setVisibility(alMyPlaces.size() <= 2 ? View.GONE : View.VISIBLE);
                                    break;
                                case "W":
                                    handle.setVisibility(alMyPlaces.size() <= 1 ? View.GONE : View.VISIBLE);
                                    break;
                                case "A":
                                    handle.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    } else {
                        handle.setVisibility(View.GONE);
                    }
                    tvAddress.setVisibility(View.GONE);
                    imgShare.setVisibility(View.VISIBLE);
                    imgMoreMenu.setVisibility(View.VISIBLE);

                    setInfo(position);

                    // To-dos are queried for each bound row. The badge caps at "9+": 12 to-dos
                    // shows "9+", 4 shows "4".
                    ArrayList<Table_MyPlaceToDos> alMyPlaceTodos = Table_MyPlaceToDos.getAll(mFragment.get().Db, alMyPlaces.get(position).getID(), "");
                    if (alMyPlaceTodos != null && alMyPlaceTodos.size() > 0) {
                        imgToDosCount.setText(alMyPlaceTodos.size() > 9 ? "9+" : "" + alMyPlaceTodos.size());
                        imgToDosCount.setVisibility(View.VISIBLE);
                    }


                    // The home row shows the to-do button only when its badge is showing, meaning
                    // it has at least one to-do. Every other row always shows the button.
                    imgToDos.setVisibility(tableMyPlaces.getID() == 1 ? imgToDosCount.getVisibility() : View.VISIBLE);
                }

                // One listener per bind captures the bind-time position and row view, which the
                // refresh action uses to find its weather views.
                OnMyPlaceItemsClick onMyPlaceItemsClick = new OnMyPlaceItemsClick(position, itemView);
                imgShare.setOnClickListener(onMyPlaceItemsClick);
                imgToDos.setOnClickListener(onMyPlaceItemsClick);
                imgMoreMenu.setOnClickListener(onMyPlaceItemsClick);
                rlWeatherInfo.setOnClickListener(onMyPlaceItemsClick);
                imgRefresh.setOnClickListener(onMyPlaceItemsClick);

            } catch (Exception e) {
                Log.e("onBindView", e.toString());
            }
        }

        // Three modes. Pick mode puts the chosen ID and name on the host activity's own intent,
        // returns RESULT_OK and finishes. Share mode acts as a long click. Otherwise it opens the
        // place view with request code 1.
        @Override
        public void onClick(RecyclerListAdapter adapter, View view, int position) {

            if (mFragment.get().getArgumentBoolean("pickMode", false)) {
                //---use an Intent object to return data---
                Intent intent = mFragment.get().getActivity().getIntent();

                //---set the picked place---
                Bundle bundle = new Bundle();
                bundle.putInt("ASSET_ID", alMyPlaces.get(position).getID());
                bundle.putString("ASSET_NAME", alMyPlaces.get(position).getFieldPlaceTitle());
                intent.putExtras(bundle);

                //---set the result---
                mFragment.get().getActivity().setResult(Activity.RESULT_OK, intent);
                //---close the activity---
                mFragment.get().getActivity().finish();

            } else if (mFragment.get().getArgumentBoolean("FROM_SHARE", false)) {
                onLongClick(adapter, view, position);
            } else {
                Intent intent = new Intent(mFragment.get().getActivity(), Activity_MyPlaceView.class);
                intent.putExtra("ID", alMyPlaces.get(position).getID());
                mFragment.get().getActivity().startActivityForResult(intent, 1);
            }
        }

        // In pick mode nothing happens. With CUSTOM_CMD the place ID and title go to
        // Activity_Share.finishCmdSelection with code 5000; otherwise the place is shared. The
        // click is consumed in every case.
        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {

            if (!mFragment.get().getArgumentBoolean("pickMode", false)) {
                if (mFragment.get().getArgumentBoolean("CUSTOM_CMD", false)) {
                    Activity_Share.finishCmdSelection(mFragment.get().getActivity(), 5000, alMyPlaces.get(position).getID(), alMyPlaces.get(position).getFieldPlaceTitle());
                } else {
                    shareMyPlace(position);
                }
            }

            return true;
        }

        // Swaps the sort order values of the two rows, in memory and in the database. The variable
        // names are crossed: toModelOrder holds the from row's order. Example: a from row with
        // order 3 and a to row with order 5 end with 5 and 3. A move where either row is home is
        // refused.
        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {

            try {
                int toModelOrder = alMyPlaces.get(fromPosition).getFieldOrder();
                int fromModelOrder = alMyPlaces.get(toPosition).getFieldOrder();

                int fromModelID = alMyPlaces.get(fromPosition).getID();
                int toModelID = alMyPlaces.get(toPosition).getID();

                if (fromModelID != 1 && toModelID != 1) {
                    // One model object is reused for both saves. Each open() reads the stored row
                    // before the new order is set and saved.
                    Table_MyPlaces modelDB = new Table_MyPlaces();

                    alMyPlaces.get(fromPosition).setFieldOrder(fromModelOrder);
                    alMyPlaces.get(toPosition).setFieldOrder(toModelOrder);

                    modelDB.open(fromModelID, mFragment.get().Db);
                    modelDB.setFieldOrder(fromModelOrder);
                    modelDB.save(mFragment.get().Db);

                    modelDB.open(toModelID, mFragment.get().Db);
                    modelDB.setFieldOrder(toModelOrder);
                    modelDB.save(mFragment.get().Db);

                    return true;
                }

                return false;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }
    };

    /**
     * The root view is read here, so the fragment's mRootView must already be set when this is
     * constructed.
     */
    Fragment_View_MyPlaces(Fragment_MyPlaces fragment_MyPlaces) {
        this.mFragment = new WeakReference<>(fragment_MyPlaces);
        this.view = fragment_MyPlaces.mRootView;
    }

    /**
     * Looks up the views and builds the adapter over alMyPlaces, only on the first call. Later
     * calls return at once. Any exception is printed and this is still returned for chaining.
     */
    public Fragment_View_MyPlaces initialize() {

        try {

            if (raMyPlaces == null) {
                tvNoResult = view.findViewById(R.id.tvNoResult);

                rvMyPlaces = view.findViewById(R.id.rvMyPlaces);

                alMyPlaces = new ArrayList<>();

                raMyPlaces = new RecyclerListAdapter<>(mFragment.get().context, rvMyPlaces, R.layout.__lv_myplaces, alMyPlaces, 1, 1, mValidator, mBinderMyPlaces);
                // Tells the adapter which row child acts as the drag handle, the same view
                // onBindView shows or hides.
                raMyPlaces.handlerID = R.id.handle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Only redraws the current rows without querying again. Before initialize() it does nothing.
     */
    public Fragment_View_MyPlaces update() {

        if (raMyPlaces != null) {
            raMyPlaces.notifyDataSetChanged();
        }

        return this;
    }

    /**
     * Needs initialize() first, because it clears alMyPlaces and uses the adapter and views
     * directly. The filter is fetched again on each call, and selectedID, when positive, is
     * scrolled to after the refill.
     */
    public Fragment_View_MyPlaces search(String searchString, int selectedID) {

        alMyPlaces.clear();

        this.searchString = searchString;
        mFilterObject = (Filters_MyPlaces) mFragment.get().mListener.getFilter();
        // The query starts with an always-true condition so the filter text can be appended after
        // it. Share and pick modes skip the filter and search every place.
        String customQuery = " WHERE 1=1 ";
        if (mFilterObject != null && !mFragment.get().getArgumentBoolean("FROM_SHARE", false) && !mFragment.get().getArgumentBoolean("pickMode", false))
            customQuery += (mFilterObject != null ? mFilterObject.getFilter(90) : "");

        // A null or empty result leaves the list empty, which shows the no-result label and hides
        // the list below.
        List<Table_MyPlaces> data = Table_MyPlaces.getSearch(mFragment.get().Db, customQuery, this.searchString, Activity_Base.publicSearchMode);
        if (data != null && data.size() > 0) {
            raMyPlaces.mergeLists((ArrayList<Table_MyPlaces>) data, alMyPlaces);
        }

        tvNoResult.setVisibility(alMyPlaces.size() > 0 ? View.GONE : View.VISIBLE);
        rvMyPlaces.setVisibility(alMyPlaces.size() > 0 ? View.VISIBLE : View.GONE);

        raMyPlaces.notifyDataSetChanged();

        // The scroll runs 100 ms after the notify. The loop does not stop at a match, so if an ID
        // appeared twice the last row would be the one scrolled to.
        rvMyPlaces.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedID > 0 && alMyPlaces.size() > 0) {
                    for (int i = 0; i < alMyPlaces.size(); i++) {
                        if (alMyPlaces.get(i).getID() == selectedID) {
                            rvMyPlaces.smoothScrollToPosition(i);
                        }
                    }
                }
            }
        }, 100);

        return this;
    }

    /**
     * Packs the place name and coordinates into a bundle under the HOME_PLACE_INFO keys and hands
     * them with the coordinates to the forecast screen. Failures are only printed.
     */
    public static void showWeatherInfo(Context context, Table_MyPlaces modelDB) {
        try {
            String placeName = modelDB.getFieldPlaceTitle();
            double placeLat = modelDB.getFieldPlaceLat();
            double placeLon = modelDB.getFieldPlaceLon();
            double placeAlt = modelDB.getFieldPlaceAlt();

            Bundle bundle = new Bundle();
            bundle.putString("HOME_PLACE_INFO_NAME", placeName);
            bundle.putDouble("HOME_PLACE_INFO_LAT", placeLat);
            bundle.putDouble("HOME_PLACE_INFO_LON", placeLon);
            bundle.putDouble("HOME_PLACE_INFO_ALT", placeAlt);

            Activity_Forecast.showWeatherForecast(context, placeLat, placeLon, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the per-row menu from XML and then trims it. Home and type "W" places lose Delete and
     * Set as home, and a place with either coordinate at 0 loses Locate.
     */
    private void showPopupMenu(View v, int position) {
        try {
            PopupMenu popup = new PopupMenu(mFragment.get().context, v);
            //inflating menu from xml resource
            popup.getMenuInflater().inflate(R.menu.ja_menu_myplace_more, popup.getMenu());

            if (alMyPlaces.get(position).getID() == 1 || TextUtils.equals(alMyPlaces.get(position).getFieldPlaceType(), "W")) {
                popup.getMenu().removeItem(R.id.action_delete);
                popup.getMenu().removeItem(R.id.action_set_as_home);
            }

            if (alMyPlaces.get(position).getFieldPlaceLat() == 0 || alMyPlaces.get(position).getFieldPlaceLon() == 0)
                popup.getMenu().removeItem(R.id.action_locate);

            //adding click listener
            popup.setOnMenuItemClickListener(item -> {
                try {
                    switch (item.getItemId()) {
                        case R.id.action_locate:
                            locateOnMap(mFragment.get().context, alMyPlaces.get(position));
                            return true;
                        case R.id.action_edit:
                            Intent startIntent = new Intent(mFragment.get().getActivity(), Activity_MyPlaceEdit.class);
                            startIntent.putExtra("ID", alMyPlaces.get(position).getID());
                            mFragment.get().getActivity().startActivityForResult(startIntent, 1);
                            return true;
                        case R.id.action_delete:
                            alMyPlaces.get(position).delete(mFragment.get().Db, mFragment.get().context, true, new Runnable() {
                                @Override
                                public void run() {
                                    // The list is refreshed only after delete() runs this
                                    // callback.
                                    mFragment.get().refresh();
                                }
                            });
                            return true;
                        case R.id.action_contacts:
                            Fragment_View_MyPlaces.openContactGroup(mFragment.get().getActivity(), alMyPlaces.get(position));
                            return true;
                        case R.id.action_history:
                            // History sets the movement filter to this place when a filter object
                            // exists, records TAB 1 in the fragment arguments, then switches the
                            // main activity to tab 1.
                            if(mFilterObject != null)
                                mFilterObject.setMyMovementFilter(alMyPlaces.get(position).getID(), alMyPlaces.get(position).getFieldPlaceTitle());

                            (mFragment.get().getArgBundle()).putInt("TAB", 1);
                            mFragment.get().mListener.getMainActivity().tabLayout.getTabAt(1).select();
                            return true;
                        case R.id.action_events:
                            Intent intent = new Intent(mFragment.get().context, Activity_Events.class);
                            intent.putExtra("PID", alMyPlaces.get(position).getID());
                            intent.putExtra("PNAME", alMyPlaces.get(position).getFieldPlaceTitle());
                            mFragment.get().getActivity().startActivityForResult(intent, 1);
                            break;
                        case R.id.action_set_as_home:
                            setAsHome(position);
                            return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            });
            //displaying the popup
            popup.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a geo query with the coordinates and the title as label. It tries the full Google
     * Maps app, then the lite one. If neither resolves, nothing is shown.
     */
    public static void locateOnMap(Context context, Table_MyPlaces modelDB) {
        try {
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + modelDB.getFieldPlaceLat() + "," + modelDB.getFieldPlaceLon() + "(" + modelDB.getFieldPlaceTitle() + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(mapIntent);
            } else {
                mapIntent.setPackage("com.google.android.apps.mapslite");
                if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(mapIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the group members screen for this place, flagged as coming from My Places with
     * VIEW_MODE 2, using request code 100.
     */
    public static void openContactGroup(Activity activity, Table_MyPlaces modelDB) {
        try {
            Intent startIntent = new Intent(activity, Activity_GroupsMembers.class);
            startIntent.putExtra("ID", modelDB.getID());
            startIntent.putExtra("GRP_NAME", modelDB.getFieldPlaceTitle());
            startIntent.putExtra("FROM_MYPLACES", true);
            startIntent.putExtra("VIEW_MODE", 2);
            activity.startActivityForResult(startIntent, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the static version from the row at position and passes the fragment refresh as the
     * callback.
     */
    private void setAsHome(int position) {

        setAsHome(mFragment.get().getActivity(), mFragment.get().Db, alMyPlaces.get(position).getID(), alMyPlaces.get(position).getFieldOrder(), alMyPlaces.get(position).getFieldPlaceTitle(), () -> mFragment.get().refresh());

    }

    /**
     * After the user confirms, swaps IDs in three steps through the temporary ID -20. Example:
     * choosing place 7 with order 4 moves every reference to 1 onto -20, then 7 onto 1 with order
     * 0, then -20 onto 7 with order 4. The old home takes the chosen place's ID and order, so -20
     * must not be an ID already in use.
     */
    public static void setAsHome(Context context, SQLiteDatabase Db, int id, int sortOrder, String title, Runnable refreshFragment) {
        try {
            new AlertDialog.Builder(context).setTitle(R.string.label_confirm).setMessage(Lang.getString(context, R.string.set_x_as_home, title)).setPositiveButton(R.string.action_yes_yes, (dialogInterface, i) -> {

                try {
                    // Swap IDs through a temporary ID so the chosen place becomes ID 1
                    updateMyPlaceIDsTo(context, Db, 1, -20, 0);
                    updateMyPlaceIDsTo(context, Db, id, 1, 0);
                    updateMyPlaceIDsTo(context, Db, -20, id, sortOrder);

                    if (refreshFragment != null) {
                        refreshFragment.run();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).setNegativeButton(R.string.action_no_no, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites one place ID in the location history, to-dos, contact groups and finally my_places,
     * which also gets sortOrder. A failure is printed and stops the remaining updates of this
     * call. Updates already run stay applied, and setAsHome goes on to its next step.
     */
    private static void updateMyPlaceIDsTo(Context context, SQLiteDatabase Db, int fromId, int toId, int sortOrder) {
        try {
            DatabaseHandler_LocationHistory LHDb = new DatabaseHandler_LocationHistory(context);

            // The history table lives in a separate database opened here. It is closed right away,
            // and a failed close does not stop the updates that follow.
            LHDb.execute("UPDATE history SET NEAREST_MYPLACE='" + toId + "'  WHERE NEAREST_MYPLACE='" + fromId + "'");

            try {
                LHDb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Update My Place Todo places ID
            Db.execSQL("UPDATE my_place_todos SET PLACE_ID='" + toId + "'  WHERE PLACE_ID='" + fromId + "'");

            //Update Contact Group MyPlace ID
            Db.execSQL("UPDATE contact_groups SET MYPLACE_ID='" + toId + "'  WHERE MYPLACE_ID='" + fromId + "'");

            //Update MyPlace ID
            Db.execSQL("UPDATE my_places SET ID='" + toId + "', SORT_ORDER='" + sortOrder + "' WHERE ID='" + fromId + "'");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the row at position through the host activity.
     */
    private void shareMyPlace(int position) {
        shareMyPlace(mFragment.get().getActivity(), alMyPlaces.get(position));
    }

    /**
     * Builds text with the title and first address line, then contact info, landmark and
     * directions lines only when non-empty, then a Maps link. Example: "Park" at 10.5, 76.2 gives
     * maps?q=10.5,76.2+(Park)&z=12, with the title URL-encoded. Any exception skips sharing.
     */
    public static void shareMyPlace(Activity activity, Table_MyPlaces modelDB) {
        try {
            String placeName = modelDB.getFieldPlaceTitle();
            double placeLat = modelDB.getFieldPlaceLat();
            double placeLon = modelDB.getFieldPlaceLon();

            String shareText = "";
            shareText += placeName + "\n";
            shareText += modelDB.getFieldAddress1() + "\n";

            shareText += (modelDB.getFieldContactInfo().isEmpty() ? "" : "Contact Info: " + modelDB.getFieldContactInfo() + "\n");
            shareText += (modelDB.getFieldAddress2().isEmpty() ? "" : "Landmark: " + modelDB.getFieldAddress2() + "\n");
            shareText += (modelDB.getFieldAddress3().isEmpty() ? "" : "Directions: " + modelDB.getFieldAddress3() + "\n");

            shareText += "\n" + "https://maps.google.com/maps?q=" + placeLat + "," + placeLon + "+(" + Uri.encode(placeName) + ")&z=12\n";
            ShareHelper.shareVia(activity, shareText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the altitude only when none is stored and both coordinates are non-zero. Only a
     * positive result is shown and saved. The list element is given the altitude, and the row is
     * saved through a fresh copy read from the database (as a drag saves the order), so the list
     * element's extras such as REFRESH_WEATHER are not written; then the row is rebound.
     */
    private void loadAltitude(int position, TextView tvAlt) {
        try {
            if (alMyPlaces.get(position).getFieldPlaceAlt() != 0) return;
            double lat = alMyPlaces.get(position).getFieldPlaceLat();
            double lng = alMyPlaces.get(position).getFieldPlaceLon();
            if (lat == 0 || lng == 0) return;

            String elevationURL = LocationAltitudeService.getElevationURL(lat, lng);
            // The element is captured now, so the callback updates this object even though it
            // notifies the adapter at the bind-time position.
            final Table_MyPlaces item = alMyPlaces.get(position);

            LocationAddress.findAltitude(elevationURL, altitude -> {
                if (altitude > 0) {
                    try {
                        tvAlt.setText("Altitude: " + Settings.getHeightStr(mFragment.get().context, altitude));
                        tvAlt.setVisibility(View.VISIBLE);

                        item.setFieldPlaceAlt(altitude);

                        Table_MyPlaces modelDB = new Table_MyPlaces();
                        modelDB.open(item.getID(), mFragment.get().Db);
                        modelDB.setFieldPlaceAlt(altitude);
                        modelDB.save(mFragment.get().Db);

                        raMyPlaces.notifyItemChanged(position);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows cached weather at once, then fetches new data when the cache is missing, older than 60
     * minutes or flagged by REFRESH_WEATHER "YES". The cache key for place 7 starts with
     * "MP_7_TEMP_". Any exception is ignored and leaves the views as set so far.
     */
    private void loadWeather(final int mPosition, TextView tvTemperature, TextView tvTemperatureDesc, TextView tvTemperatureTime, ImageView imgWheather) {
        try {
            double lat = alMyPlaces.get(mPosition).getFieldPlaceLat();
            double lon = alMyPlaces.get(mPosition).getFieldPlaceLon();
            final String prefCode = "MP_" + alMyPlaces.get(mPosition).getID() + "_TEMP_";

            boolean isStale = false;
            Pref pref = Pref.init(mFragment.get().context);
            if (pref.getBoolean(prefCode + "FOUND", false)) {
                // The value is stored as text in Celsius, parsed as a float and widened to double.
                double temperature = Float.parseFloat(pref.getString(prefCode + "VALUE", "0"));
                tvTemperature.setText(Settings.getTemeratureStr(mFragment.get().context, temperature));
                tvTemperatureDesc.setText(pref.getString(prefCode + "TEXT", ""));
                tvTemperatureTime.setText(DateUtils.getLocalDateTime(pref.getString(prefCode + "DATE", "")));
                loadWeatherIcon(mPosition, imgWheather, pref.getString(prefCode + "ICON", "30"));

                // Cached weather older than an hour is refreshed
                long minutesOld = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), DateUtils.getDateTime(pref.getString(prefCode + "DATE", DateUtils.getDateTimeStr(-90))));
                isStale = minutesOld > 60;
            } else {
                tvTemperature.setText("?");
                tvTemperatureDesc.setText("");
                tvTemperatureTime.setText("");
                loadWeatherIcon(mPosition, imgWheather, "30");

                isStale = true;
            }

            if (isStale || "YES".equals(alMyPlaces.get(mPosition).getFieldExtra("REFRESH_WEATHER"))) {
                // Each fetch gets its own single-thread executor. shutdown() lets the queued load
                // finish and then releases the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                new YahooWeather.WeatherLoader(new YahooWeather.AsyncResponse() {

                    @Override
                    public void onFinish(String city, Double temperature, String unit, String text, String date, String weatherIcon) {
                        try {

                            // Example: 50 F gives (50 - 32) * 5 / 9 = 10 C, so the cache always
                            // holds Celsius.
                            Double TempInCelsius = temperature;
                            if ("F".equalsIgnoreCase(unit)) {
                                //Convert Fahrenheit to Celsius
                                TempInCelsius = (temperature - 32) * (5f / 9f);
                            }

                            pref.setBoolean(prefCode + "FOUND", true);
                            //Save value to preference in Celsius for future re-use
                            pref.setString(prefCode + "VALUE", "" + TempInCelsius);
                            pref.setString(prefCode + "DATE", DateUtils.getDateTimeStr());
                            pref.setString(prefCode + "TEXT", text);
                            pref.setString(prefCode + "ICON", weatherIcon);

                            // Clearing the flag and saving a fresh date before calling itself
                            // again means the second pass draws from the cache and does not fetch
                            // again.
                            alMyPlaces.get(mPosition).setFieldExtra("REFRESH_WEATHER", "NO");

                            loadWeather(mPosition, tvTemperature, tvTemperatureDesc, tvTemperatureTime, imgWheather);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // This overload is ignored here. Only the overload that receives the separate
                    // weather fields updates the cache.
                    @Override
                    public void onFinish(WeatherData result) {

                    }

                }).executeOnExecutor(executor, lat, lon);
                executor.shutdown();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Uses a file cache in the app cache directory named weather_<code>.png, with "30" used in the
     * file name when the code is null. On a miss it downloads the icon, saves it, then decodes it
     * from that file. Errors are ignored.
     */
    private void loadWeatherIcon(final int position, final ImageView imgWheather, final String weatherIcon) {
        try {

            String iconName = "weather_" + (weatherIcon == null ? "30" : weatherIcon) + ".png";
            File file = new File(mFragment.get().context.getCacheDir(), iconName);

            if (file.exists() && file.isFile()) {
                imgWheather.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            } else {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                new YahooWeather.WeatherIconLoader(image -> {
                    try {
                        ImageUtils.saveBitmap(image, file);

                        imgWheather.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).executeOnExecutor(executor, weatherIcon);
                executor.shutdown();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Handles the buttons inside a row. Its position and row view are fixed when the row is bound.
     */
    private class OnMyPlaceItemsClick implements View.OnClickListener {

        final int mPosition;
        final View mView;

        public OnMyPlaceItemsClick(int position, View itemView) {
            this.mPosition = position;
            this.mView = itemView;
        }

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.imgRefresh:

                        // Setting the flag forces loadWeather to fetch even if the cache is fresh.
                        // The views come from the captured row, because the binder's fields may
                        // belong to another row by now.
                        alMyPlaces.get(mPosition).setFieldExtra("REFRESH_WEATHER", "YES");
                        ImageView imgWheather = mView.findViewById(R.id.imgWheather);
                        TextView tvTemperature = mView.findViewById(R.id.tvTemperature);
                        TextView tvTemperatureDesc = mView.findViewById(R.id.tvTemperatureDesc);
                        TextView tvTemperatureTime = mView.findViewById(R.id.tvTemperatureTime);

                        loadWeather(mPosition, tvTemperature, tvTemperatureDesc, tvTemperatureTime, imgWheather);

                        break;
                    case R.id.imgShare:
                        shareMyPlace(mPosition);
                        break;
                    case R.id.rlWeatherInfo:
                        showWeatherInfo(mFragment.get().context, alMyPlaces.get(mPosition));
                        break;
                    case R.id.imgToDos:
                        // To-dos opens the activities screen for this place ID with request code
                        // 1.
                        Intent intent = new Intent(mFragment.get().context, Activity_Activities.class);
                        intent.putExtra("PID", alMyPlaces.get(mPosition).getID());
                        mFragment.get().getActivity().startActivityForResult(intent, 1);

                        break;
                    case R.id.imgMoreMenu:
                        showPopupMenu(v, mPosition);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
