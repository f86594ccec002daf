/*
 * Shows a dialog describing where the device is now. show() takes one location fix,
 * processMyPlaceInfo() matches it to the nearest saved place or else looks up a street address,
 * afterLocationFound() works out a title, address, distance lists and altitude, and
 * showPlaceInfo() builds the dialog, then fills in weather and live speed as they arrive. Each
 * step starts from the previous step's callback, so the order is fixed, and the fields shared
 * between steps act as a cache: a later show() within LocationService.ADDRESS_MIN_DISTANCE of the
 * cached fix reopens the dialog without a new lookup. When the caller asks for text, a spoken
 * summary is built along the way and handed back once weather is known.
 */
package main.java.com.selvavia._new_ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anees4ever.dmsedit.DMS;
import com.anees4ever.googlemap.LocationAddress;
import com.anees4ever.googlemap.LocationTracker;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.location_tracker.WeatherData;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Home;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_Forecast;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlaceEdit;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_RoutePlan;
import main.java.com.selvavia._new_ui.module_voiceguide.fragments.VoiceOptions;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

/**
 * Holds one cached place result between show() calls, so one instance should be kept and reused to
 * benefit from the distance check in show().
 */
public class CurrentLocationView {
    /**
     * Null when built from an Activity; every use of the home fragment's spinner, button and
     * listener is guarded by a null check for that case.
     */
    final Fragment_Home_Home mHomeFragment;
    final Activity mActivity;
    /**
     * Weather last shown in the dialog; showPlaceInfo() fetches a forecast only while this is
     * null, and show() clears it when the device has moved.
     */
    public WeatherData mWeatherData = null;
    final ForecastView mForecastView;
    /**
     * Database used to find the nearest saved place and to list saved places by type.
     */
    final SQLiteDatabase Db;
    /**
     * Continuous speed tracker started by monitorSpeed() for each dialog shown and stopped when
     * that dialog is dismissed.
     */
    private LocationTracker mLocationTracker;
    private TextView tvTitle, tvStatusSpeed, tvStatusAltitude,
            tvStatusWeatherTemp, tvWeatherStatusText, tvDistanceDetailsMyPlaces,
            tvDistanceDetailsWaypoints, tvDistanceDetailsEnroute, tvMessage;
    private LinearLayout llWeather, llSpeed, llAltitude;
    private ImageView imgStatusWeather;
    private Button btnGMap, btnMyPlaces, btnShare, btnSaveToMyPlaces, btnTracker;
    private ImageButton btnClose;

    /**
     * Fix the cached place data belongs to; show() compares each new fix against it to decide
     * between reuse and a fresh lookup.
     */
    private Location mCurrentLocation = null;
    /**
     * Nearest saved place found for the current fix, which may still be too far away to count as
     * being at it.
     */
    private Table_MyPlaces mMyPlace = null;
    /**
     * ID of the saved place the device is at, used to leave that place out of the distance lists
     * and to focus it in the places screen; 0 otherwise.
     */
    private int mMyPlaceID = 0;
    /**
     * Distance in meters to the saved place the device is at, or -1 when it is not within
     * LocationService.ADDRESS_MIN_DISTANCE of any saved place.
     */
    private double mDistance = -1;
    private double mAltitude = 0;
    /**
     * True when the fix lies within LocationService.ADDRESS_MIN_DISTANCE of the nearest saved
     * place; this skips the address lookup and hides the save button.
     */
    private boolean mIsHome = false;
    /**
     * First address returned by the address lookup; stays null when the lookup finds nothing or
     * when the device is at a saved place.
     */
    private Address mAddress = null;
    private String mPlaceTitle = "";
    /**
     * The three distance lists are HTML fragments with <br/> and <strong> tags, built by
     * getDistanceInfoFor() and rendered by Html.fromHtml.
     */
    private String mDistanceListMyPlaces = "";
    private String mDistanceListWaypoints = "";
    private String mDistanceListEnroute = "";
    /**
     * Up to three address lines joined by <br/>; the full and mini forms currently hold the same
     * text.
     */
    private String mFullAddress = "";
    private String mMiniAddress = "";

    /**
     * When true, showPlaceInfo() also builds mSpeechText and prepareWeather() passes it to
     * mReturnAsTextRunnable.
     */
    private boolean mReturnAsText = false;

    /**
     * Callback that receives the finished spoken summary: time, saved place, distance and
     * altitude, then weather if available.
     */
    public interface ReturnAsTextRunnable {
        void run(String readNow);
    }

    private ReturnAsTextRunnable mReturnAsTextRunnable = null;

    /**
     * Spoken summary built up over showPlaceInfo() and prepareWeather(); it is reset at the start
     * of each showPlaceInfo().
     */
    private String mSpeechText = "";

    /**
     * Standalone use: creates its own ForecastView, so weather comes from that view rather than
     * from a home fragment.
     */
    public CurrentLocationView(Activity activity, SQLiteDatabase db) {
        mHomeFragment = null;
        mActivity = activity;
        Db = db;
        mForecastView = new ForecastView(mActivity);
    }

    /**
     * Home-screen use: shares the fragment's database, forecast view and weather, and drives its
     * loading spinner and open button.
     */
    public CurrentLocationView(Fragment_Home_Home homeFragment) {
        mHomeFragment = homeFragment;
        mActivity = mHomeFragment.getActivity();
        Db = mHomeFragment.Db;
        mForecastView = mHomeFragment.mForecastView;
    }

    /**
     * Entry point. Requests one location fix; the rest of the chain runs from its callback, so
     * this returns before any dialog appears. returnAsTextRunnable must be non-null when
     * returnAsText is true, since prepareWeather() calls it without a check.
     */
    public void show(boolean returnAsText, ReturnAsTextRunnable returnAsTextRunnable) {
        mReturnAsText = returnAsText;
        mReturnAsTextRunnable = returnAsTextRunnable;
        try {
            // Disables the open button and shows the spinner until the dialog is shown or a
            // failure path re-enables it, so the chain cannot be started twice at once.
            if (mHomeFragment != null) {
                mHomeFragment.imgBtnMyPlaceOpen.setEnabled(false);
                mHomeFragment.pbMyStatusLoading.setVisibility(View.VISIBLE);
            }
            LocationTracker.quickRequest(mActivity, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // A null result ends the chain here, and each failure path restores the
                    // fragment's spinner and button; the number in each toast tells which path
                    // failed.
                    if (locationResult == null) {
                        if (mHomeFragment != null) {
                            mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                            mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
                        }
                        Toast.makeText(mActivity, "Unable to load location - Please try again(1)", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // With a cached fix, a move of more than ADDRESS_MIN_DISTANCE clears every
                        // derived field so the lookup reruns; a smaller move reopens the dialog
                        // from the cached values, weather included.
                        if (mCurrentLocation != null) {
                            Location latestLocation = LocationService.getBestLocation(locationResult, false);
                            double distanceMoved = LocationService.distanceBetween(latestLocation.getLatitude(), latestLocation.getLongitude(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                            if (distanceMoved > LocationService.ADDRESS_MIN_DISTANCE) {
                                // Moved from the previous Place.
                                // Hence, reset the Address.
                                mCurrentLocation = null;
                                mMyPlace = null;
                                mMyPlaceID = 0;
                                mDistance = -1;
                                mAltitude = 0;
                                mIsHome = false;
                                mAddress = null;
                                mPlaceTitle = "";
                                mDistanceListMyPlaces = "";
                                mDistanceListWaypoints = "";
                                mDistanceListEnroute = "";
                                mFullAddress = "";
                                mMiniAddress = "";
                                mWeatherData = null;
                            } else {
                                // Use the old address
                                showPlaceInfo();
                                return;
                            }
                        }
                        // Only reached with no cache or after a reset, so the new best fix becomes
                        // the reference point for the following show() calls.
                        mCurrentLocation = LocationService.getBestLocation(locationResult, false);

                        // Stores the fix as floats under the HOME_LOCATION keys, so other readers
                        // get the last known position at float precision.
                        Pref.init(mActivity).setFloat("HOME_LOCATION_LAT", (float) mCurrentLocation.getLatitude());
                        Pref.init(mActivity).setFloat("HOME_LOCATION_LON", (float) mCurrentLocation.getLongitude());

                        processMyPlaceInfo();
                    } catch (Exception e) {
                        if (mHomeFragment != null) {
                            mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                            mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
                        }
                        Toast.makeText(mActivity, "Unable to load location - Please try again(2)", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    super.onLocationResult(locationResult);
                }
            });
        } catch (Exception e) {
            if (mHomeFragment != null) {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
            }
            Toast.makeText(mActivity, "Unable to load location - Please try again(3)", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the fix is at a saved place or needs an address lookup; every path ends in
     * afterLocationFound() except the offline path and the failure path, which stop the chain with
     * a toast.
     */
    private void processMyPlaceInfo() {
        try {
            mMyPlace = Table_MyPlaces.getNearestMyPlace(Db, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            // A latitude of exactly 0 is treated as a saved place with no stored position, so it
            // is never matched.
            if (mMyPlace != null && mMyPlace.getFieldPlaceLat() != 0) {
                mDistance = LocationService.distanceBetween(mMyPlace.getFieldPlaceLat(), mMyPlace.getFieldPlaceLon(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                mIsHome = mDistance < LocationService.ADDRESS_MIN_DISTANCE;
                // Outside the radius the distance is reset to -1, so afterLocationFound() and the
                // spoken text treat it as not being at any saved place.
                mDistance = mIsHome ? mDistance : -1;
                if (mIsHome) {
                    mMyPlaceID = mMyPlace.getID();
                    // At a saved place no address lookup is made; the title and address come from
                    // the saved record instead.
                    afterLocationFound();
                    return;
                }
            }

            // Look up the address for the location

            if (!Http.isOnline(mActivity)) {
                if (mHomeFragment != null) {
                    mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                    mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
                }
                Toast.makeText(mActivity, "No Internet Connection", Toast.LENGTH_SHORT).show();
                return;
            }

            LocationAddress.getAddressFromLocation(mActivity, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), new LocationAddress.OnAddressListener() {
                @Override
                public void onAddressFound(List<Address> addresses) {
                    // Only the first address is used; it becomes the source of both the place
                    // title and the address lines.
                    mAddress = addresses.get(0);
                    afterLocationFound();
                }

                @Override
                public void onAddressNotFound(int result, String message) {
                    // With no address found the chain still goes on, with mAddress null, so the
                    // title falls back to the saved place or stays empty.
                    afterLocationFound();
                }
            });
        } catch (Exception e) {
            if (mHomeFragment != null) {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
            }
            Toast.makeText(mActivity, "Unable to load location - Please try again", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Works out the title, distance lists, address and altitude, then reaches showPlaceInfo(),
     * either directly or from the altitude lookup's callback.
     */
    private void afterLocationFound() {

        try {
            String place = "";

            // Walks from the most specific address part to the least, skipping empty values and
            // values made only of digits, which name nothing. For example a sub-thoroughfare "#12"
            // becomes "12" once the '#' is removed, counts as digits only, and gives way to the
            // thoroughfare.
            if (mAddress != null) {
                place = mAddress.getSubThoroughfare();
                if (TextUtils.isEmpty(place) || TextUtils.isDigitsOnly(place.replace("#", ""))) {
                    place = mAddress.getThoroughfare();
                }
                if (TextUtils.isEmpty(place) || TextUtils.isDigitsOnly(place)) {
                    place = mAddress.getSubLocality();
                }
                if (TextUtils.isEmpty(place) || TextUtils.isDigitsOnly(place)) {
                    place = mAddress.getLocality();
                }
                if (TextUtils.isEmpty(place) || TextUtils.isDigitsOnly(place)) {
                    place = mAddress.getSubAdminArea();
                }
                if (TextUtils.isEmpty(place) || TextUtils.isDigitsOnly(place)) {
                    place = mAddress.getAdminArea();
                }
                if (TextUtils.isEmpty(place) || TextUtils.isDigitsOnly(place)) {
                    place = mAddress.getCountryName();
                }
            }

            mPlaceTitle = mMyPlace != null ? mMyPlace.getFieldPlaceTitle() : "";
            // The saved place's title is kept only when mDistance is within range, which happens
            // only when mIsHome is true. Otherwise mDistance is -1, the test falls to
            // mCurrentLocation == null, which is false here, and the address-derived name is used.
            mPlaceTitle = (mDistance >= 0 ? mDistance < LocationService.ADDRESS_MIN_DISTANCE : mCurrentLocation == null) ? mPlaceTitle : place;
            // A saved place with an empty title also falls back to the address-derived name.
            mPlaceTitle = !TextUtils.isEmpty(mPlaceTitle) ? mPlaceTitle : place;

            // "M" and "W" select saved places by type in Table_MyPlaces; "ENROUTE" selects the
            // points of the current route plan instead.
            mDistanceListMyPlaces = getDistanceInfoFor("M");
            mDistanceListWaypoints = getDistanceInfoFor("W");
            mDistanceListEnroute = getDistanceInfoFor("ENROUTE");

            if (mAddress != null) {
                StringBuilder fullAddress = new StringBuilder();
                // Keeps at most three address lines (indices 0 to 2); the break after index 2
                // stops the loop even if the address has more.
                for (int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++) {
                    if (fullAddress.length() > 0) {
                        fullAddress.append("<br/>");
                    }
                    fullAddress.append(mAddress.getAddressLine(i));

                    if (i >= 2)
                        break;
                }
                mFullAddress = fullAddress.toString().trim();
                mMiniAddress = mFullAddress;
            } else if (mMyPlace != null) {
                // A saved place gives all three of its address fields, each trimmed, so empty
                // fields still leave their <br/> separators.
                mFullAddress = mMyPlace.getFieldAddress1().trim() + "<br/>" + mMyPlace.getFieldAddress2().trim() + "<br/>" + mMyPlace.getFieldAddress3().trim();
                mMiniAddress = mFullAddress;
            }
            // A saved place with a stored altitude skips the lookup; a stored 0 counts as unknown.
            // Non-saved locations always look it up.
            if (mIsHome) {
                mAltitude = mMyPlace.getFieldPlaceAlt();
                if (mAltitude != 0) {
                    showPlaceInfo();
                } else {
                    LocationAddress.findAltitude("YOUR_GOOGLE_API_KEY", mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), altitude -> {
                        // A looked-up altitude of 0 is ignored, so any stored value is kept, and
                        // the dialog is shown either way.
                        if (altitude != 0) {
                            mAltitude = altitude;
                        }
                        showPlaceInfo();
                    });
                }
            } else {
                LocationAddress.findAltitude("YOUR_GOOGLE_API_KEY", mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), altitude -> {
                    if (altitude != 0) {
                        mAltitude = altitude;
                    }
                    showPlaceInfo();
                });
            }

        } catch (Exception e) {
            if (mHomeFragment != null) {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
            }
            Toast.makeText(mActivity, "Unable to load location - Please try again", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns an HTML list of distances from the current fix, or an empty string when there is
     * nothing to list or an exception occurs. An empty result later hides the matching text view.
     */
    private String getDistanceInfoFor(String placeType) {
        try {
            StringBuilder distString = new StringBuilder();

            // Distances to en-route points or to saved places of the given type
            if (TextUtils.equals(placeType, "ENROUTE") && mCurrentLocation != null) {
                // Route-plan points are listed in their stored order, not sorted, and each entry
                // reads its position from the "lat" and "lng" float values.
                ArrayList<ContentValues> itemsList = Activity_RoutePlan.loadItemsList(mActivity);
                if (itemsList != null && itemsList.size() > 0) {
                    distString.append("Distance En-route: ");
                    for (ContentValues cv : itemsList) {
                        double distance = LocationService.distanceBetween(cv.getAsFloat("lat"), cv.getAsFloat("lng"), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        String distanceStr = Settings.getLengthStr(mActivity, distance);

                        distString.append("<br/>");
                        distString.append("<strong>");
                        distString.append(distanceStr);
                        distString.append("</strong>");
                        distString.append(" from ");
                        distString.append("<strong>");
                        distString.append(cv.getAsString("title"));
                        distString.append("</strong>");
                    }
                }
            } else {
                ArrayList<Table_MyPlaces> placesList = Table_MyPlaces.getList(Db, placeType);
                if (mCurrentLocation != null && placesList != null && placesList.size() > 0) {
                    ArrayList<Bundle> unsortedList = new ArrayList<>();
                    for (Table_MyPlaces item : placesList) {
                        // The saved place the device is at is left out, so it is not listed at a
                        // distance of a few meters from itself.
                        if (mIsHome && mMyPlaceID == item.getID())
                            continue;
                        // Places with a zero latitude or longitude are treated as unset and
                        // skipped, as are those with no position stored.
                        if (item.getFieldPlaceLat() == 0 || item.getFieldPlaceLon() == 0)
                            continue;

                        double distance = LocationService.distanceBetween(item.getFieldPlaceLat(), item.getFieldPlaceLon(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        String distanceStr = Settings.getLengthStr(mActivity, distance);

                        Bundle entry = new Bundle();
                        // Each entry keeps the raw distance for sorting along with its formatted
                        // string and title, so the sort does not depend on unit formatting.
                        entry.putDouble("d", distance);
                        entry.putString("dStr", distanceStr);
                        entry.putString("n", item.getFieldPlaceTitle());
                        unsortedList.add(entry);
                    }

                    // Sort the list
                    Collections.sort(unsortedList, (first, second) -> Double.compare(first.getDouble("d"), second.getDouble("d")));

                    // The header is added only when some place survived the filters, so a list of
                    // skipped places gives an empty string.
                    if (unsortedList.size() > 0) {
                        distString.append("Distance from ");
                        // Any type other than "W" is labelled My Places.
                        distString.append(placeType.equals("W") ? "Waypoints" : "My Places");
                        distString.append(": ");
                    }

                    for (Bundle item : unsortedList) {
                        // Because the header is already in the builder, every entry, including the
                        // first, begins on a new line.
                        if (distString.length() > 0) {
                            distString.append("<br/>");
                        }
                        distString.append("<strong>");
                        distString.append(item.getString("dStr"));
                        distString.append("</strong>");
                        distString.append(" from ");
                        distString.append("<strong>");
                        distString.append(item.getString("n"));
                        distString.append("</strong>");
                    }
                }
            }

            return distString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Builds and shows the dialog from the cached fields, then starts weather loading and speed
     * tracking. A new view and dialog are created on each call, and the view fields are rebound to
     * them.
     */
    private void showPlaceInfo() {
        try {
            mSpeechText = "";

            if (mReturnAsText) {
                String curTime = "";
                String curDay = "";
                String curDate = "";
                String curMonth = "";

                Calendar c = Calendar.getInstance();
                // Calendar.HOUR counts 0 to 11, so 0 is shown as 12; for example 00:05 is read as
                // "12:05 AM" in an English locale.
                curTime = String.format(Locale.getDefault(), "%d:%02d %s", c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR), c.get(Calendar.MINUTE), c.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()));
                curDay = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                curDate = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
                curMonth = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

                String readNow = "It is " + curTime + ", " + curDay + ", " + curDate + ", " + curMonth + ". ";
                mSpeechText += readNow;

                // Place, distance and altitude are spoken only at a saved place; otherwise the
                // summary holds only the time and, later, the weather.
                if (mDistance >= 0 && mMyPlace != null) {
                    readNow = "You are at " + mPlaceTitle + ". ";
                    mSpeechText += readNow;

                    readNow = Settings.getLengthStr(mActivity, mDistance) + " from " + mMyPlace.getFieldPlaceTitle() + ". ";
                    mSpeechText += readNow;

                    if (mAltitude != 0) {
                        // The converted height is rounded and always read with the word feet,
                        // whatever Settings.getHeight returns.
                        readNow = "Altitude: " + (Math.round(Settings.getHeight(mActivity, mAltitude))) + " feet. ";
                        mSpeechText += readNow;
                    }
                }
            }

            // Create dialog
            View v = LayoutInflater.from(mActivity).inflate(R.layout.ja_dialog_current_place, null);

            tvTitle = v.findViewById(R.id.tvTitle);
            tvStatusSpeed = v.findViewById(R.id.tvStatusSpeed);
            tvStatusAltitude = v.findViewById(R.id.tvStatusAltitude);
            llWeather = v.findViewById(R.id.llWeather);
            llSpeed = v.findViewById(R.id.llSpeed);
            llAltitude = v.findViewById(R.id.llAltitude);
            imgStatusWeather = v.findViewById(R.id.imgStatusWeather);
            tvStatusWeatherTemp = v.findViewById(R.id.tvStatusWeatherTemp);
            tvWeatherStatusText = v.findViewById(R.id.tvWeatherStatusText);
            tvDistanceDetailsMyPlaces = v.findViewById(R.id.tvDistanceDetailsMyPlaces);
            tvDistanceDetailsWaypoints = v.findViewById(R.id.tvDistanceDetailsWaypoints);
            tvDistanceDetailsEnroute = v.findViewById(R.id.tvDistanceDetailsEnroute);
            tvMessage = v.findViewById(R.id.tvMessage);

            btnGMap = v.findViewById(R.id.btnGMap);
            btnMyPlaces = v.findViewById(R.id.btnMyPlaces);
            btnShare = v.findViewById(R.id.btnShare);
            btnSaveToMyPlaces = v.findViewById(R.id.btnSaveToMyPlaces);
            btnTracker = v.findViewById(R.id.btnTracker);
            btnClose = v.findViewById(R.id.btnClose);

            tvTitle.setText(mPlaceTitle);
            // Weather and speed start hidden; prepareWeather() and monitorSpeed() reveal them when
            // data arrives. INVISIBLE keeps their space in the layout so it does not jump.
            llWeather.setVisibility(View.INVISIBLE);
            llSpeed.setVisibility(View.INVISIBLE);
            tvStatusSpeed.setText("-");
            tvStatusAltitude.setText(String.valueOf((Math.round(Settings.getHeight(mActivity, mAltitude)))));
            // An altitude of 0 is taken to mean unknown, so the altitude row is hidden rather than
            // showing 0.
            llAltitude.setVisibility(mAltitude != 0 ? View.VISIBLE : View.INVISIBLE);
            tvDistanceDetailsMyPlaces.setText(Html.fromHtml(mDistanceListMyPlaces));
            tvDistanceDetailsWaypoints.setText(Html.fromHtml(mDistanceListWaypoints));
            tvDistanceDetailsEnroute.setText(Html.fromHtml(mDistanceListEnroute));
            tvMessage.setText(Html.fromHtml(mMiniAddress));
            tvMessage.setVisibility(TextUtils.isEmpty(mMiniAddress) ? View.GONE : View.VISIBLE);

            // Must run after the texts are set, because setupTextView() hides views whose text is
            // empty.
            setupTextView(tvDistanceDetailsMyPlaces);
            setupTextView(tvDistanceDetailsWaypoints);
            setupTextView(tvDistanceDetailsEnroute);

            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setView(v);
            final AlertDialog alertDialog = builder.create();

            // Needs the buttons looked up above, since it sets the icons on those fields.
            designButtons();

            btnGMap.setOnClickListener(view -> {
                alertDialog.dismiss();

                // Open GMaps
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude() + "(" + Uri.encode(mPlaceTitle) + ")");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(mapIntent);
                }
            });

            btnMyPlaces.setOnClickListener(view -> {
                alertDialog.dismiss();
                // Inside the home screen this opens the places screen focused on mMyPlaceID (0
                // when not at a saved place); otherwise it goes through
                // VoiceOptions.handleCommand.
                if (mHomeFragment != null && mHomeFragment.mListener != null) {
                    Bundle args = new Bundle();
                    args.putInt("LOCATE_ID", mMyPlaceID);
                    args.putInt("TAB", 0);
                    mHomeFragment.mListener.getMainActivity().startFragmentByTag(90, args, 0);
                } else {
                    VoiceOptions.handleCommand(mActivity, 8000, "");
                }
            });

            btnShare.setOnClickListener(view -> {
                // Shares the title, the plain-text address with the <br/> tags removed, the
                // coordinates in degrees-minutes-seconds, and a map link at zoom 12.
                String sharingText = mPlaceTitle.trim() + "\r\n" + Html.fromHtml(mFullAddress).toString().trim();
                sharingText += "\r\n" + DMS.parseDDtoDMS(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                sharingText += "\r\nhttps://maps.google.com/maps?q=" + mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude() + "+(" + Uri.encode(mPlaceTitle) + ")&z=12\r\n";
                ShareHelper.shareVia(mActivity, sharingText);
            });

            llWeather.setOnClickListener(view -> {
                try {
                    mForecastView.showWeatherForecast();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Saving is offered only when the fix is not already at a saved place; the editor
            // opens with the fix prefilled as a waypoint ("W").
            btnSaveToMyPlaces.setVisibility(mIsHome ? View.GONE : View.VISIBLE);
            btnSaveToMyPlaces.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(mActivity, Activity_MyPlaceEdit.class);
                    intent.putExtra("LAT", mCurrentLocation.getLatitude());
                    intent.putExtra("LON", mCurrentLocation.getLongitude());
                    intent.putExtra("PLACE_TYPE", "W");
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            btnTracker.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(mActivity, Activity_RoutePlan.class);
                    mActivity.startActivity(intent);
                    alertDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            btnClose.setOnClickListener(view -> {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            alertDialog.show();

            // Dismissing the dialog in any way stops the speed tracker started by monitorSpeed()
            // below, so updates do not go on after the dialog closes.
            alertDialog.setOnDismissListener(dialog -> {
                try {
                    mLocationTracker.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The dialog is now visible, so the fragment's spinner is hidden and its open button
            // can be used again.
            if (mHomeFragment != null) {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
            }

            // Show Weather
            if (mWeatherData == null) {
                mForecastView.prepareWeatherForecast(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), true, false, () -> prepareWeather());
            } else {
                prepareWeather();
            }

            // Show Current Speed
            monitorSpeed();


        } catch (Exception e) {
            if (mHomeFragment != null) {
                mHomeFragment.pbMyStatusLoading.setVisibility(View.GONE);
                mHomeFragment.imgBtnMyPlaceOpen.setEnabled(true);
            }
            Toast.makeText(mActivity, "Unable to load location - Please try again", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Hides empty lists. Longer ones collapse to one line with a down arrow, and a tap toggles
     * them between 1 and 100 lines, switching the arrow each time.
     */
    private void setupTextView(TextView textView) {
        try {
            if (TextUtils.isEmpty(textView.getText().toString().trim())) {
                textView.setVisibility(View.GONE);
                return;
            } else {
                textView.setVisibility(View.VISIBLE);
            }
            textView.setMaxLines(1);
            // The line count is only known after layout, so the check is posted to run once the
            // view has been measured.
            textView.post(() -> {
                if (textView.getLineCount() > 1) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_inverted_32dp, 0);
                    textView.setOnClickListener(view -> {
                        if (textView.getMaxLines() == 1) {
                            textView.setMaxLines(100);
                            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_up_inverted_32dp, 0);
                        } else {
                            textView.setMaxLines(1);
                            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_inverted_32dp, 0);
                        }
                    });
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints four button icons with the primary color. mutate() gives each drawable its own state,
     * so the tint does not spread to other users of the same resource.
     */
    private void designButtons() {
        try {
            Drawable icon = mActivity.getResources().getDrawable(R.drawable.ic_dialog_map).mutate();
            icon.setColorFilter(mActivity.getResources().getColor(R.color.__colorPrimary), PorterDuff.Mode.SRC_IN);
            btnGMap.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            icon = mActivity.getResources().getDrawable(R.drawable.pref_icon_location_36).mutate();
            icon.setColorFilter(mActivity.getResources().getColor(R.color.__colorPrimary), PorterDuff.Mode.SRC_IN);
            btnMyPlaces.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            icon = mActivity.getResources().getDrawable(R.drawable.__share_white_32dp).mutate();
            icon.setColorFilter(mActivity.getResources().getColor(R.color.__colorPrimary), PorterDuff.Mode.SRC_IN);
            btnShare.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            icon = mActivity.getResources().getDrawable(R.drawable.ic_menu_save).mutate();
            icon.setColorFilter(mActivity.getResources().getColor(R.color.__colorPrimary), PorterDuff.Mode.SRC_IN);
            btnSaveToMyPlaces.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads weather from the shared source, fills the weather row, and sends the spoken summary.
     * When spoken text is wanted, it is delivered on both the weather and the no-weather path.
     */
    private void prepareWeather() {
        try {
            if (mHomeFragment != null) {
                // The home fragment and the forecast view each hold their own latest weather, so
                // the source depends on the constructor used.
                mWeatherData = mHomeFragment.mWeatherData;
            } else {
                mWeatherData = mForecastView.mWeatherData;
            }
            // A temperature of exactly 0 is treated as no weather data, so the row stays hidden
            // and the summary goes out without weather.
            if (mWeatherData == null || mWeatherData.condition_temp == 0) {
                if (mReturnAsText) {
                    mReturnAsTextRunnable.run(mSpeechText);
                }
                llWeather.setVisibility(View.INVISIBLE);
                return;
            }
            double temp = 0;
            if (TextUtils.equals("F", mWeatherData.units_temperature)) {
                // Fahrenheit values are converted to Celsius; for example 68 F gives (68 - 32) *
                // 5/9 = 20 C. The temperature is always shown in Celsius.
                temp = (mWeatherData.condition_temp - 32) * ((float) 5 / 9);
            } else {
                temp = mWeatherData.condition_temp;
            }

            if (mReturnAsText) {
                mSpeechText += "Current Weather: " + String.format(Locale.getDefault(), "%.0f", temp) + "\u00B0" + "C. ";
                mSpeechText += mWeatherData.condition_text;
                mReturnAsTextRunnable.run(mSpeechText);
            }

            llWeather.setVisibility(View.VISIBLE);
            tvStatusWeatherTemp.setText(String.format(Locale.getDefault(), "%.0f", temp) + "\u00B0" + "C");
            tvWeatherStatusText.setText(mWeatherData.condition_text);
            Activity_Forecast.loadWeatherIcon(mActivity, imgStatusWeather, mWeatherData.condition_code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts continuous updates every 5 seconds with no distance limit and no count limit, and
     * shows the speed while the dialog is open.
     */
    private void monitorSpeed() {
        com.anees4ever.googlemap.Settings settings = new com.anees4ever.googlemap.Settings();
        settings.UPDATE_DISTANCE = 0;
        settings.UPDATE_INTERVAL = 5 * 1000;
        settings.FAST_INTERVAL = 5 * 1000;
        settings.UPDATE_COUNT = -1;
        settings.PRIORITY = 100;

        mLocationTracker = new LocationTracker(mActivity, settings);
        mLocationTracker.start(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                try {

                    Location previousLocation = null;
                    // Takes the first reading in a batch that beats the previous reading and
                    // carries a speed of at least 5 km/h; if none qualifies, the speed row is
                    // hidden again.
                    for (Location location : locationResult.getLocations()) {

                        if (LocationService.isBetterLocation(location, previousLocation) && location.hasSpeed()) {
                            // Speed in km/h
                            int speed = Math.round((location.getSpeed() * 60 * 60 / 1000));
                            if (speed >= 5) {
                                llSpeed.setVisibility(View.VISIBLE);
                                tvStatusSpeed.setText(String.valueOf(speed));
                                // This return skips the super call below for that batch.
                                return;
                            }
                        }
                        previousLocation = location;
                    }

                    llSpeed.setVisibility(View.INVISIBLE);
                    tvStatusSpeed.setText("-");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onLocationResult(locationResult);
            }
        });
    }

}
