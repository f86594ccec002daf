/*
 * Drives the location-history list on the movements screen. It reads processed history rows from
 * the location-history database, optionally keeps only the rows at one saved place chosen in the
 * filter, and binds each row into a fast-scroll list with a title, time range, address,
 * coordinates, distance to a saved place and weather. The owning fragment is held weakly and
 * supplies the root view, context, database and filter listener. initialize must run before search
 * or update, because it creates the list, the adapter and the backing ArrayList that every other
 * method reads. Per-row UI state, such as whether the info panel is open or whether weather should
 * be refreshed, lives in each row's extras, so it survives rebinding. Altitude, weather and icons
 * arrive through background loaders and are written back into the row, the database, preferences
 * or the cache directory.
 */
package main.java.com.selvavia._new_ui.module_myplaces;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ImageUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.filters.Filters_MyPlaces;
import main.java.com.selvavia._new_ui.location_tracker.DatabaseHandler_LocationHistory;
import main.java.com.selvavia._new_ui.location_tracker.LocationAltitudeService;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.location_tracker.Table_History;
import main.java.com.selvavia._new_ui.location_tracker.WeatherData;
import main.java.com.selvavia._new_ui.location_tracker.YahooWeather;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

/**
 * A plain helper class, not a fragment. Fragment_MyMovements builds it through the package-private
 * constructor and then calls initialize.
 */
public class Fragment_View_History {

    /**
     * Weak so that this helper does not keep the fragment alive. Every use calls get() and assumes
     * the fragment is still there.
     */
    private final WeakReference<Fragment_MyMovements> mFragment;
    /**
     * The fragment's root view, captured once at construction. initialize looks up the list and
     * the empty-result label in it.
     */
    private final View view;
    private String searchString = "";
    /**
     * The filter last read from the fragment's listener in search. Null means no WHERE clause and
     * no place restriction.
     */
    private Filters_MyPlaces mFilterObject;
    private FastScrollRecyclerView rvHistory;
    /**
     * The adapter and alHistory work as a pair. alHistory is the same instance handed to the
     * adapter, so search clears it and refills it in place rather than replacing it.
     */
    private RecyclerListAdapter<Table_History> raHistory;
    private ArrayList<Table_History> alHistory;
    /**
     * The address level (default 3) and the priority field name derived from it are read once here
     * and fixed for this helper's life. The add-to-places action rereads the setting instead.
     */
    private final int addressLevel;
    private final String addressField;
    private TextView tvNoResult;


    /**
     * Reads mRootView, context and Db from the fragment immediately, so these must already be set
     * when this helper is built.
     */
    Fragment_View_History(Fragment_MyMovements fragment) {
        mFragment   = new WeakReference<>(fragment);
        view        = fragment.mRootView;
        addressLevel= new Settings(mFragment.get().context, mFragment.get().Db).getSettingInt("LOCATION_HISTORY_LEVEL", 3);
        addressField= Table_History.getPriorityField(addressLevel);
    }

    /**
     * Repeat calls do nothing once rvHistory is set. The adapter gets mBinderHistory, which does
     * all per-row binding and gestures. Any exception is printed and swallowed, which leaves the
     * fields null.
     */
    public Fragment_View_History initialize() {
        try{
            if(rvHistory ==null){
                tvNoResult = view.findViewById(R.id.tvNoResult);
                rvHistory = view.findViewById(R.id.rvHistory);
                alHistory = new ArrayList<Table_History>();
                raHistory = new RecyclerListAdapter<>(mFragment.get().context, rvHistory, R.layout.__lv_myplaces_history, alHistory, null, mBinderHistory);
                raHistory.handlerID = R.id.handle;
                // The home place is refreshed through PlacesProcessor only here, on the first
                // successful initialization.
                PlacesProcessor.updateHomeIfRequired(mFragment.get().context, mFragment.get().Db);
            }
        }catch(Exception e){e.printStackTrace();}
        return this;
    }

    /**
     * Only redraws the current rows without querying again. Before initialize it does nothing.
     */
    public Fragment_View_History update(){
        if(raHistory != null){raHistory.notifyDataSetChanged();}
        return this;
    }

    /**
     * Rebuilds the list for the given text. The shown list is cleared first, so an empty or null
     * result leaves it empty and swaps the list for the no-result label.
     */
    public Fragment_View_History search(String searchString){
        alHistory.clear();
        this.searchString = searchString;
        mFilterObject = (Filters_MyPlaces)mFragment.get().mListener.getFilter();
        // The filter clause is appended after WHERE 1=1, so the filter text has to be something
        // that can follow a condition, such as an AND clause, or be empty. With no filter the
        // selection is an empty string.
        String selection = mFilterObject==null ? "" : " WHERE 1=1 " + mFilterObject.getFilter(95);

        // publicSearchMode is read as a static field of Activity_Base, not as state held by this
        // helper.
        List<Table_History> historyList = Table_History.getProcessed(
                new DatabaseHandler_LocationHistory(mFragment.get().context), this.searchString, selection, Activity_Base.publicSearchMode
        );

        if(historyList!=null && historyList.size()>0){
            // An ID of "0" means no place is selected. With no filter the default is also "0", so
            // no rows are removed.
            String myPlaceID = mFilterObject==null ? "0" : mFilterObject.mFilterData.getString("MYMOVEMENT_MYPLACE_ID", "0");
            if(!TextUtils.equals(myPlaceID, "0")) {
                // Walks backwards so that remove(index) does not shift rows still to be visited. A
                // row is kept only when its nearest saved place is the selected one. For example,
                // with place 7 selected, a row whose nearest place is 3 is dropped at the first
                // test, and a row nearest to 7 goes on to the distance test.
                for (int index = historyList.size() - 1; index >= 0; index--) {
                    Table_MyPlaces place = Table_MyPlaces.getNearestMyPlace(
                            mFragment.get().Db, historyList.get(index).getFieldLocationLat(), historyList.get(index).getFieldLocationLon()
                    );
                    // When no nearest place is found for a row, the row is dropped.
                    if (place == null || place.getID() != Integer.parseInt(myPlaceID)) {
                        historyList.remove(index);
                    } else if (!(LocationService.distanceBetween(place.getFieldPlaceLat(), place.getFieldPlaceLon(), historyList.get(index).getFieldLocationLat(),
                            historyList.get(index).getFieldLocationLon()) < LocationService.ADDRESS_MIN_DISTANCE)) {
                        historyList.remove(index); // hide when not within ADDRESS_MIN_DISTANCE of the selected place
                    }
                }
            }
            // Hands the new rows and the shown list to the adapter's mergeLists. When the result
            // is null or empty this is skipped and alHistory stays cleared.
            raHistory.mergeLists((ArrayList<Table_History>) historyList, alHistory);
        }
        // Visibility is decided from alHistory after the merge, not from historyList.
        tvNoResult.setVisibility(alHistory.size()>0 ? View.GONE : View.VISIBLE);
        rvHistory.setVisibility(alHistory.size()>0 ? View.VISIBLE : View.GONE);
        raHistory.notifyDataSetChanged();
        return this;
    }



    /**
     * One listener per bound row. It captures the row position and item view at bind time, and the
     * clicked view's ID picks the action.
     */
    private class OnHistoryItemsClick implements View.OnClickListener{

        /**
         * Indexes alHistory directly, so it matches the right row only while the list has not been
         * rebuilt since this row was bound.
         */
        final int mPosition;
        /**
         * The whole row view. Clicks on one child use it to reach sibling views such as llInfo and
         * the weather widgets.
         */
        final View mView;
        public OnHistoryItemsClick(int position, View view) {
           this.mPosition = position;
           this.mView = view;
        }

        @Override
        public void onClick(View view) {
            try{
                // Any exception from an action is swallowed by the outer catch, so a failed action
                // does nothing visible.
                switch (view.getId()){
                    case R.id.imgShare:
                        shareHistory(mPosition);
                        break;

                    case R.id.imgLocate:
                        // A geo URI centred at 0,0 that queries lat,lon with the locality in
                        // parentheses as a label. For example, 12.5, 76.2 and Town give
                        // geo:0,0?q=12.5,76.2(Town).
                        Uri mapsIntentUri = Uri.parse(
                            "geo:0,0?q=" +alHistory.get(mPosition).getFieldLocationLat()+","+alHistory.get(mPosition).getFieldLocationLon()+"(" + alHistory.get(mPosition).getFieldLocality() + ")"
                        );
                        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, mapsIntentUri);
                        // Tries the full Google Maps package first, then the lite package. If
                        // neither resolves, the click does nothing.
                        mapsIntent.setPackage("com.google.android.apps.maps");
                        if (mapsIntent.resolveActivity(mFragment.get().context.getPackageManager()) != null) {
                            mFragment.get().startActivity(mapsIntent);
                        } else {
                            mapsIntent.setPackage("com.google.android.apps.mapslite");
                            if (mapsIntent.resolveActivity(mFragment.get().context.getPackageManager()) != null) {
                                mFragment.get().startActivity(mapsIntent);
                            }
                        }
                        break;
                    case R.id.tvAddress:
                        // A missing INFO_SHOWN counts as not shown, so the first tap stores YES
                        // and opens the panel. Because the flag is stored in the row, setInfo
                        // restores the same state after a rebind.
                        String currentValue = alHistory.get(mPosition).getFieldExtra("INFO_SHOWN");
                        if(currentValue==null) currentValue = "";

                        alHistory.get(mPosition).setFieldExtra("INFO_SHOWN", "YES".equals(currentValue) ? "NO" : "YES");

                        LinearLayout llInfo = mView.findViewById(R.id.llInfo);
                        TextView tvAddress = mView.findViewById(R.id.tvAddress);
                        if (TextUtils.equals("YES", alHistory.get(mPosition).getFieldExtra("INFO_SHOWN"))) {
                            llInfo.setVisibility(View.VISIBLE);
                            tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_up_white_32dp, 0);
                        } else {
                            llInfo.setVisibility(View.GONE);
                            tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
                        }
                        break;

                    case R.id.rlWeatherInfo:
                        // The locality, latitude, longitude and altitude go to the forecast screen
                        // in HOME_PLACE_INFO keys, and the coordinates are also passed directly.
                        String placename = alHistory.get(mPosition).getFieldLocality();
                        double latitude = alHistory.get(mPosition).getFieldLocationLat();
                        double longitude = alHistory.get(mPosition).getFieldLocationLon();
                        double altitude = alHistory.get(mPosition).getFieldLocationAlt();
                        Bundle args = new Bundle();
                        args.putString("HOME_PLACE_INFO_NAME", placename);
                        args.putDouble("HOME_PLACE_INFO_LAT", latitude);
                        args.putDouble("HOME_PLACE_INFO_LON", longitude);
                        args.putDouble("HOME_PLACE_INFO_ALT", altitude);
                        Activity_Forecast.showWeatherForecast(mFragment.get().context, latitude, longitude, args);
                        break;

                    case R.id.imgRefresh:
                        // Sets both flags for two effects. LATEST_WEATHER makes later binds use
                        // the cached preference path. REFRESH_WEATHER forces a fetch even when the
                        // cached value is less than an hour old.
                        alHistory.get(mPosition).setFieldExtra("LATEST_WEATHER", "YES");
                        alHistory.get(mPosition).setFieldExtra("REFRESH_WEATHER", "YES");
                        // Looked up from the captured row view, not from the binder's fields,
                        // which point at whichever row was bound last.
                        ImageView imgWheather = mView.findViewById(R.id.imgWheather);
                        TextView tvTemperature = mView.findViewById(R.id.tvTemperature);
                        TextView tvTemperatureDesc = mView.findViewById(R.id.tvTemperatureDesc);
                        TextView tvTemperatureTime = mView.findViewById(R.id.tvTemperatureTime);
                        loadWeather(mPosition, tvTemperature, tvTemperatureDesc, tvTemperatureTime, imgWheather);
                        break;

                    case R.id.btnAddToMyPlaces:
                        // Rereads the level setting rather than using addressLevel, so the
                        // suggested title follows the current setting.
                        Settings setting = new Settings(mFragment.get().context, mFragment.get().Db);
                        int historyLevel = setting.getSettingInt("LOCATION_HISTORY_LEVEL", 3);
                        String priorityField = Table_History.getPriorityField(historyLevel);
                        // The suggested title falls back in this order: the priority field from
                        // extras if non-empty, then sub-thoroughfare, thoroughfare, sub-locality 3
                        // and 2, locality, sub-admin area, admin area, and finally an empty
                        // string.
                        String sampleTitle = alHistory.get(mPosition).getFieldExtra(priorityField)!=null && !"".equals(alHistory.get(mPosition).getFieldExtra(priorityField)) ? alHistory.get(mPosition).getFieldExtra(priorityField) : alHistory.get(mPosition).getFieldSubThoroughfare();
                        if(sampleTitle==null || "".equals(sampleTitle)) sampleTitle = alHistory.get(mPosition).getFieldThoroughfare();
                        if(sampleTitle==null || "".equals(sampleTitle)) sampleTitle = alHistory.get(mPosition).getFieldSubLocality3();
                        if(sampleTitle==null || "".equals(sampleTitle)) sampleTitle = alHistory.get(mPosition).getFieldSubLocality2();
                        if(sampleTitle==null || "".equals(sampleTitle)) sampleTitle = alHistory.get(mPosition).getFieldLocality();
                        if(sampleTitle==null || "".equals(sampleTitle)) sampleTitle = alHistory.get(mPosition).getFieldSubAdminArea();
                        if(sampleTitle==null || "".equals(sampleTitle)) sampleTitle = alHistory.get(mPosition).getFieldAdminArea();
                        if(sampleTitle==null) sampleTitle = "";
                        // The callback receives the text the user confirmed in the dialog and uses
                        // it as the new place's title.
                        DialogInput.showString(mFragment.get().context, sampleTitle, "Add to My Places", new DialogInput.AfterDialog() {
                            @Override
                            public void run(String value) {
                                try {
                                    // The row is looked up by position when the dialog closes, not
                                    // when it opened. A new place with ID 0 gets the row's
                                    // coordinates, altitude and every address part, is saved to
                                    // the main database, and then the row is redrawn.
                                    Table_History mHistory = alHistory.get(mPosition);
                                    Table_MyPlaces newPlace = new Table_MyPlaces();
                                    newPlace.setID(0);
                                    newPlace.setFieldPlaceTitle(value);
                                    newPlace.setFieldPlaceLat(mHistory.getFieldLocationLat());
                                    newPlace.setFieldPlaceLon(mHistory.getFieldLocationLon());
                                    newPlace.setFieldPlaceAlt(mHistory.getFieldLocationAlt());
                                    newPlace.setFieldFeatureName(mHistory.getFieldFeatureName());
                                    newPlace.setFieldAdminArea(mHistory.getFieldAdminArea());
                                    newPlace.setFieldSubAdminArea(mHistory.getFieldSubAdminArea());
                                    newPlace.setFieldLocality(mHistory.getFieldLocality());
                                    newPlace.setFieldSubLocality1(mHistory.getFieldSubLocality1());
                                    newPlace.setFieldSubLocality2(mHistory.getFieldSubLocality2());
                                    newPlace.setFieldSubLocality3(mHistory.getFieldSubLocality3());
                                    newPlace.setFieldThoroughfare(mHistory.getFieldThoroughfare());
                                    newPlace.setFieldSubThoroughfare(mHistory.getFieldSubThoroughfare());
                                    newPlace.setFieldPremises(mHistory.getFieldPremises());
                                    newPlace.setFieldPostalCode(mHistory.getFieldPostalCode());
                                    newPlace.setFieldCountryCode(mHistory.getFieldCountryCode());
                                    newPlace.setFieldCountryName(mHistory.getFieldCountryName());
                                    newPlace.setFieldAddress1(mHistory.getFieldAddress1());
                                    newPlace.setFieldAddress2(mHistory.getFieldAddress2());
                                    newPlace.setFieldAddress3(mHistory.getFieldAddress3());
                                    newPlace.setFieldAddress4(mHistory.getFieldAddress4());
                                    newPlace.setFieldAddress5P(mHistory.getFieldAddress5P());
                                    newPlace.save(mFragment.get().Db);
                                    // Rebinding reruns setInfo. Its scan of all saved places now
                                    // includes this place at the row's own coordinates, which
                                    // decides whether the add button stays visible.
                                    raHistory.notifyItemChanged(mPosition);
                                } catch (Exception e) {
                                }
                            }
                        });
                        break;
                }
            }catch (Exception e){}
        }
    }


    /**
     * Per-row binding and item gestures for the adapter. The view fields are scratch space reused
     * by every bind and describe only the most recently bound row. Listeners and callbacks
     * therefore work from captured positions, rows and views.
     */
    private final RecyclerListAdapter.Binder mBinderHistory = new RecyclerListAdapter.Binder() {

        Table_History tableHistory;
        View itemView;
        TextView tvTitle, tvAddress, tvTime, tvAlt, tvLatLon, tvDistanceFromHome, tvTemperature, tvTemperatureDesc, tvTemperatureTime;
        ImageButton imgShare, imgLocate, imgRefresh;
        RelativeLayout rlWeatherInfo;
        ImageView imgWheather;
        LinearLayout llInfo;
        Button btnAddToMyPlaces;
        // The title being built for the current row.
        String fieldText;

        @Override
        public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
            try{
                itemView = holder.mItemView;
                // setInfo reads tableHistory, so it has to be assigned before setInfo is called
                // below.
                tableHistory = alHistory.get(position);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvAddress = itemView.findViewById(R.id.tvAddress);
                imgShare = itemView.findViewById(R.id.imgShare);
                imgLocate = itemView.findViewById(R.id.imgLocate);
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
                btnAddToMyPlaces = itemView.findViewById(R.id.btnAddToMyPlaces);
                // The title starts from the configured priority field in the row's extras. If that
                // is empty it falls back through sub-thoroughfare, thoroughfare, sub-localities 3,
                // 2 and 1, locality, sub-admin area and admin area. For example, a row with the
                // priority field and all street and sub-locality parts empty shows its locality.
                fieldText = alHistory.get(position).getFieldExtra(addressField)!=null && !"".equals(alHistory.get(position).getFieldExtra(addressField)) ? alHistory.get(position).getFieldExtra(addressField) : alHistory.get(position).getFieldSubThoroughfare();

                // Only the first pick is trimmed. A value of spaces becomes empty here and falls
                // through to thoroughfare.
                if(!TextUtils.isEmpty(fieldText)) fieldText = fieldText.trim();
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldThoroughfare() : fieldText;
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldSubLocality3() : fieldText;
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldSubLocality2(): fieldText;
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldSubLocality1(): fieldText;
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldLocality(): fieldText;
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldSubAdminArea(): fieldText;
                fieldText = TextUtils.isEmpty(fieldText) ? alHistory.get(position).getFieldAdminArea(): fieldText;


                tvTitle.setText(fieldText);
                // Shows the time range from the row's first update to its last seen time, joined
                // by "to".
                tvTime.setText(DateUtils.dateRangeStr(alHistory.get(position).getFieldUpdatedOn(), alHistory.get(position).getFieldLastSeen(), "to", true));
                tvAddress.setText(alHistory.get(position).getFieldAddress1());
                tvAddress.append("  ");
                // The locate button is offered only when a latitude is stored. A latitude of 0 is
                // treated as no position.
                imgLocate.setVisibility(View.GONE);
                if (tableHistory.getFieldLocationLat() != 0) {
                    imgLocate.setVisibility(View.VISIBLE);
                }

                // setInfo may overwrite the title, time and address set above, so it must run
                // after them.
                setInfo(position);


                // A fresh listener per bind captures this position and this item view for all six
                // clickable children.
                OnHistoryItemsClick onHistoryItemsClick = new OnHistoryItemsClick(position, itemView);
                imgShare.setOnClickListener(onHistoryItemsClick);
                imgLocate.setOnClickListener(onHistoryItemsClick);
                tvAddress.setOnClickListener(onHistoryItemsClick);
                rlWeatherInfo.setOnClickListener(onHistoryItemsClick);
                imgRefresh.setOnClickListener(onHistoryItemsClick);
                btnAddToMyPlaces.setOnClickListener(onHistoryItemsClick);
            }catch(Exception e){
                Log.d("onBindView", e.toString());
            }
        }

        // Fills the collapsible info panel for tableHistory: panel state, coordinates, altitude,
        // distance to a reference place, the add-to-places button and weather. Any exception hides
        // the panel.
        private void setInfo(int position){
            try{
                /// show previously viewed options
                if(TextUtils.equals("YES", tableHistory.getFieldExtra("INFO_SHOWN"))){
                    llInfo.setVisibility(View.VISIBLE);
                    tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_up_white_32dp, 0);
                } else {
                    llInfo.setVisibility(View.GONE);
                    tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
                }

                ////  set other infos
                tvDistanceFromHome.setVisibility(View.GONE);
                // A latitude of 0 means no position, so coordinates, altitude and the distance
                // line are all skipped.
                if(tableHistory.getFieldLocationLat()!=0) {
                    tvLatLon.setVisibility(View.VISIBLE);
                    // DMS.parseDDtoDMS formats the decimal pair as degrees, minutes and seconds,
                    // shown as small HTML text.
                    tvLatLon.setText(Html.fromHtml("<small>"+DMS.parseDDtoDMS(tableHistory.getFieldLocationLat(), tableHistory.getFieldLocationLon())+"</small>"));
                    if(tableHistory.getFieldLocationAlt()!=0){
                        tvAlt.setText(Html.fromHtml("<small>Altitude: "+Settings.getHeightStr(mFragment.get().context, tableHistory.getFieldLocationAlt())+"</small>"));
                        tvAlt.setVisibility(View.VISIBLE);
                    } else {
                        // loadAltitude is started and the label is hidden. If a positive altitude
                        // arrives later, the callback fills the label and shows it.
                        loadAltitude(position, tvAlt);
                        tvAlt.setVisibility(View.GONE);
                    }

                    // nearest stored place first, then the nearest by distance, then place 1
                    Table_MyPlaces referencePlace = null;
                    // A stored nearest-place ID above 0 is tried first. If open fails, the
                    // reference goes back to null so that the next fallback runs.
                    if(tableHistory.getFieldNearestMyPlace() > 0) {
                        referencePlace = new Table_MyPlaces();
                        if(!referencePlace.open(tableHistory.getFieldNearestMyPlace(), mFragment.get().Db)) referencePlace = null;
                    }
                    referencePlace = referencePlace==null ? Table_MyPlaces.getNearestMyPlace(mFragment.get().Db, tableHistory.getFieldLocationLat(), tableHistory.getFieldLocationLon()) : referencePlace;
                    // If opening ID 1 also fails, the reference stays null and the distance line
                    // stays hidden.
                    if(referencePlace==null) {
                        referencePlace = new Table_MyPlaces();
                        if(!referencePlace.open(1, mFragment.get().Db)) referencePlace = null;
                    }

                    // A reference place at latitude 0 is treated as having no position.
                    if(referencePlace!=null && referencePlace.getFieldPlaceLat()!=0) {
                        double distanceFromHome = LocationService.distanceBetween(referencePlace.getFieldPlaceLat(), referencePlace.getFieldPlaceLon(), tableHistory.getFieldLocationLat(), tableHistory.getFieldLocationLon());
                        tvDistanceFromHome.setVisibility(View.VISIBLE);
                        String distanceFromHomeStr = Settings.getLengthStr(mFragment.get().context, distanceFromHome);
                        // Within ADDRESS_MIN_DISTANCE, the row is presented as the place itself.
                        // The place title becomes the title, the geocoded title moves into the
                        // distance line, and the address becomes the place's address. Otherwise
                        // the distance line reads "<length> from <place title>", with the length
                        // formatted per settings.
                        if (distanceFromHome < LocationService.ADDRESS_MIN_DISTANCE) {
                            // tvTitle is read here before the next line overwrites it, so these
                            // two lines must stay in this order.
                            tvDistanceFromHome.setText(Html.fromHtml("<small>"+tvTitle.getText().toString()+"</small>"));
                            tvTitle.setText(referencePlace.getFieldPlaceTitle());
                            tvTime.setText(DateUtils.dateRangeStr(tableHistory.getFieldUpdatedOn(), tableHistory.getFieldLastSeen(), "to", true));
                            tvAddress.setText(referencePlace.getFieldAddress1());
                            tvAddress.append("  ");
                        } else {
                            tvDistanceFromHome.setText(Html.fromHtml("<small>"+distanceFromHomeStr+" from <strong>"+referencePlace.getFieldPlaceTitle()+"</strong></small>"));
                        }
                    } else {
                        tvDistanceFromHome.setVisibility(View.GONE);
                    }
                } else {
                    tvLatLon.setVisibility(View.GONE);
                }

                // Starts just above the threshold, so the button shows unless some saved place is
                // strictly closer than ADDRESS_MIN_DISTANCE. For example, if the minimum were 100,
                // the start would be 101, a place at 40 would hide the button and a place at
                // exactly 100 would not.
                float distanceFromMyPlaces = LocationService.ADDRESS_MIN_DISTANCE + 1;
                // Every bind loads all saved places and scans them once.
                List<Table_MyPlaces> mMyPlaces = Table_MyPlaces.getAllMyPlaces(mFragment.get().Db);
                if(mMyPlaces!=null && mMyPlaces.size()!=0){
                    for(Table_MyPlaces place: mMyPlaces){
                        double placeDistance = LocationService.distanceBetween(place.getFieldPlaceLat(), place.getFieldPlaceLon(), tableHistory.getFieldLocationLat(), tableHistory.getFieldLocationLon());
                        if(placeDistance < distanceFromMyPlaces){
                            distanceFromMyPlaces = (float) placeDistance;
                        }
                    }
                }

                if (distanceFromMyPlaces < LocationService.ADDRESS_MIN_DISTANCE) {
                    btnAddToMyPlaces.setVisibility(View.GONE);
                } else {
                    btnAddToMyPlaces.setVisibility(View.VISIBLE);
                }

                // Weather is loaded on every bind, whether the panel is open or not.
                loadWeather(position, tvTemperature, tvTemperatureDesc, tvTemperatureTime, imgWheather);
            }catch(Exception e){
                llInfo.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(RecyclerListAdapter adapter, View v, int position) {
            try {
                String currentValue = alHistory.get(position).getFieldExtra("INFO_SHOWN");
                if(currentValue==null) currentValue = "";

                alHistory.get(position).setFieldExtra("INFO_SHOWN", "YES".equals(currentValue) ? "NO" : "YES");
                LinearLayout llInfo = v.findViewById(R.id.llInfo);
                TextView tvItemAddress = v.findViewById(R.id.tvAddress);
                if (TextUtils.equals("YES", alHistory.get(position).getFieldExtra("INFO_SHOWN"))) {
                    llInfo.setVisibility(View.VISIBLE);
                    tvItemAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_up_white_32dp, 0);
                } else {
                    llInfo.setVisibility(View.GONE);
                    tvItemAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
            return true;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter adapter, int srcPosition, int dstPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
            return false;
        }
    };

    /**
     * Shares plain text: the locality, the first address line, a blank line, then a Google Maps
     * link. The link uses the last-seen coordinates rather than the location fields, and the
     * locality is URL-encoded. For example, 12.5, 76.2 and "Old Town" give
     * q=12.5,76.2+(Old%20Town)&z=12.
     */
    private void shareHistory(int pos) {
        try {
            String locality = alHistory.get(pos).getFieldLocality();
            double latitude = alHistory.get(pos).getFieldLastSeenLat();
            double longitude= alHistory.get(pos).getFieldLastSeenLon();
            String text = "";

            text += locality + "\n";
            text += alHistory.get(pos).getFieldAddress1() + "\n";
            text += "\n";
            text += "https://maps.google.com/maps?q=" + latitude + "," + longitude + "+(" + Uri.encode(locality) + ")&z=12" + "\n";

            // The fragment's activity hosts the share.
            ShareHelper.shareVia(mFragment.get().getActivity(), text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Fetches a missing altitude for one row. A row that already has an altitude, or has a
     * latitude or longitude of 0, is skipped.
     */
    private void loadAltitude(final int position, final TextView view) {
        try {
            if (alHistory.get(position).getFieldLocationAlt() != 0) return;
            final double lat = alHistory.get(position).getFieldLocationLat();
            final double lon = alHistory.get(position).getFieldLocationLon();
            if (lat != 0 && lon != 0) {
                // The row object is captured now, so the callback updates that same row even if
                // positions change before the answer arrives.
                final Table_History item = alHistory.get(position);
                LocationAddress.findAltitude(LocationAltitudeService.getElevationURL(lat, lon), altitude -> {
                    // Only a positive altitude is applied. A result of 0 or below leaves the row,
                    // the label and the database unchanged.
                    if (altitude > 0) {
                        try {
                            view.setText(Html.fromHtml("<small>Altitude: " + Settings.getHeightStr(mFragment.get().context, altitude) + "</small>"));
                            view.setVisibility(View.VISIBLE);
                            item.setFieldLocationAlt(altitude);
                            // Marks the altitude as updated with "T", both here in memory and in
                            // the database copy below.
                            item.setFieldAltitudeUpdated("T");

                            // update in database
                            DatabaseHandler_LocationHistory mDb = new DatabaseHandler_LocationHistory(mFragment.get().context);
                            // Saved through a fresh copy read from the database, so the list
                            // item's extras (INFO_SHOWN, REFRESH_WEATHER) are not written as columns.
                            Table_History history = new Table_History();
                            // open loads the stored row with the same ID, so save writes back the
                            // stored values with only the altitude and its flag changed.
                            history.open(mDb, item.getID());
                            history.setFieldLocationAlt(altitude);
                            history.setFieldAltitudeUpdated("T");
                            history.save(mDb);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } catch(Exception e){e.printStackTrace();}
    }



    /**
     * Shows weather for one row in the given views. Rows flagged LATEST_WEATHER or REFRESH_WEATHER
     * read a cache in preferences under a per-row key and may fetch new data. Other rows show the
     * temperature stored in the row. For row ID 42 the keys are LH_42_TEMP_ plus FOUND, VALUE,
     * TEXT, DATE or ICON.
     */
    private void loadWeather(int mPosition, TextView tvTemperature, TextView tvTemperatureDesc, TextView tvTemperatureTime, ImageView imgWheather){
        try {
            if ("YES".equals(alHistory.get(mPosition).getFieldExtra("REFRESH_WEATHER")) || "YES".equals(alHistory.get(mPosition).getFieldExtra("LATEST_WEATHER"))) {
                final int position = mPosition;
                final double lat = alHistory.get(position).getFieldLocationLat();
                final double lon = alHistory.get(position).getFieldLocationLon();
                final String prefKey = "LH_" + String.valueOf(alHistory.get(position).getID()) + "_TEMP_";
                Pref pref = Pref.init(mFragment.get().context);

                // reflect old weather from pref
                boolean updateLatest = true;
                if(pref.getBoolean(prefKey + "FOUND", false)){
                    // The cached value is a Celsius string. It is parsed with parseFloat and
                    // widened to double.
                    double temperature = Float.parseFloat(pref.getString(prefKey + "VALUE", "0"));
                    tvTemperature.setText(Settings.getTemeratureStr(mFragment.get().context, temperature));
                    tvTemperatureDesc.setText(pref.getString(prefKey + "TEXT", ""));
                    tvTemperatureTime.setText(DateUtils.getLocalDateTime(pref.getString(prefKey + "DATE", "")));
                    alHistory.get(position).setFieldTemperature(temperature);
                    alHistory.get(position).setFieldTemperatureText(Settings.getTemeratureStr(mFragment.get().context, temperature));
                    // "30" is the icon code used when none is cached.
                    loadWeatherIcon(position, imgWheather, pref.getString(prefKey + "ICON", "30"));

                    String lastUpdated = pref.getString(prefKey + "DATE", DateUtils.getDateTimeStr(-90));
                    // Measures the cache age in minutes. A value of 60 or less keeps the cache.
                    // For example, a fetch 45 minutes ago means no new request unless
                    // REFRESH_WEATHER is YES.
                    long minutesDiff = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), DateUtils.getDateTime(lastUpdated));
                    if(minutesDiff<=60){
                        updateLatest = false; // update not due for same weather fetched within last one hour
                    }
                } else {
                    tvTemperature.setText("?");
                    tvTemperatureDesc.setText("");
                    tvTemperatureTime.setText("");
                    loadWeatherIcon(position, imgWheather, "30");
                }

                // A fetch starts when there is no cache, when the cache is older than an hour, or
                // when a refresh was requested.
                if(updateLatest || "YES".equals(alHistory.get(position).getFieldExtra("REFRESH_WEATHER"))){
                    // Each fetch gets its own single-thread executor. Calling shutdown right after
                    // submission still lets the submitted task run, and then the thread ends.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    new YahooWeather.WeatherLoader(new YahooWeather.AsyncResponse() {

                        // This WeatherData callback is empty; only the field-by-field callback
                        // below is used.
                        @Override
                        public void onFinish(WeatherData oData) {

                        }

                        @Override
                        public void onFinish(String city, Double temperature, String units, String condition, final String forecastDate, final String iconCode) {
                            try {
                                // Fahrenheit is converted to Celsius before caching. For example,
                                // 86 F gives (86 - 32) * 5/9 = 30 C. Any other unit is stored
                                // unchanged.
                                double temperatureCelsius = temperature;
                                if ("F".equalsIgnoreCase(units)) {
                                    temperatureCelsius = (temperatureCelsius - 32) * (5f / 9f);
                                }

                                // The cache is written before the row is touched, so the repeat
                                // call below finds FOUND and a fresh DATE.
                                pref.setBoolean(prefKey+"FOUND", true);
                                pref.setString(prefKey+"VALUE", ""+temperatureCelsius);
                                pref.setString(prefKey+"DATE", DateUtils.getDateTimeStr());
                                pref.setString(prefKey+"TEXT", condition);
                                pref.setString(prefKey+"ICON", iconCode);


                                // Clears the refresh flag before calling loadWeather again. If
                                // LATEST_WEATHER is YES, that call redraws from the new cache and,
                                // with a fresh date and the flag cleared, does not fetch again.
                                alHistory.get(mPosition).setFieldExtra("REFRESH_WEATHER", "NO");
                                alHistory.get(mPosition).setFieldTemperature(temperatureCelsius);
                                alHistory.get(mPosition).setFieldTemperatureText(condition);

                                loadWeather(mPosition, tvTemperature, tvTemperatureDesc, tvTemperatureTime, imgWheather);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).executeOnExecutor(executor, lat, lon);
                    executor.shutdown();
                }
            } else {
                // Only a temperature marked "T" is shown; anything else shows "?".
                if ("T".equals(alHistory.get(mPosition).getFieldTemperatureUpdated())) {
                    // The time shown here is the row's update time, not the time of a weather
                    // fetch.
                    tvTemperature.setText(Settings.getTemeratureStr(mFragment.get().context, alHistory.get(mPosition).getFieldTemperature()));
                    tvTemperatureDesc.setText(alHistory.get(mPosition).getFieldTemperatureText());
                    tvTemperatureTime.setText(DateUtils.getLocalDateTime(alHistory.get(mPosition).getFieldUpdatedOn()));
                    loadWeatherIcon(mPosition, imgWheather, alHistory.get(mPosition).getFieldTemperatureIcon());
                } else {
                    tvTemperature.setText("?");
                    tvTemperatureDesc.setText("");
                    tvTemperatureTime.setText("");
                    loadWeatherIcon(mPosition, imgWheather, "30");
                }
            }
        } catch(Exception e){}
    }

    /**
     * Shows a weather icon by code and caches each one as weather_<code>.png in the app cache
     * directory. For example, a null code becomes 30 and reads weather_30.png. A cached file is
     * decoded on the calling thread. Otherwise WeatherIconLoader fetches the bitmap on its own
     * executor.
     */
    private void loadWeatherIcon(int position, final ImageView view, String iconCode){
        try {
            String icon = iconCode==null ? "30" : iconCode;

            String filePath = "weather_"+ icon + ".png";
            final File imageFile = new File(mFragment.get().context.getCacheDir(), filePath);
            if(imageFile.exists() && imageFile.isFile()){
                view.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
            } else {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                new YahooWeather.WeatherIconLoader(bitmap -> {
                    try {
                        ImageUtils.saveBitmap(bitmap, imageFile);
                        // The image is decoded from the saved file rather than set from the bitmap
                        // directly, so it is the same image later binds will read from the cache.
                        view.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }).executeOnExecutor(executor, icon);
                executor.shutdown();
            }
        } catch(Exception e){}
    }



}
