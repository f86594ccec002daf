/*
 * Edits or creates one saved place record. onCreate either loads an existing row by the "ID" extra
 * or starts blank, and opens the map picker when no location is known. Map results go through
 * onActivityResult into insertLocation, which stores the coordinates and fills address fields from
 * a reverse-geocoding lookup. A shared isContentChanged flag is set by the text watcher, by
 * contact picks and by location updates, and it decides whether leaving asks for confirmation.
 * saveData checks the title and address, copies the form into the record, writes it to Db and
 * finishes with RESULT_OK.
 */
package main.java.com.selvavia._new_ui.module_myplaces;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.anees4ever.dmsedit.DMS;
import com.anees4ever.googlemap.Activity_GoogleMap;
import com.anees4ever.googlemap.LocationAddress;
import com.google.android.gms.maps.model.LatLng;
import com.johnnysapp.R;

import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_MyPlaceEdit extends ActivityEx {

    /**
     * Record being edited; insertLocation treats a getID of 0 as a new record, so only then does
     * the picked place name seed the title.
     */
    Table_MyPlaces myPlaces;
    ProgressBar progressBarLoading;
    EditText edPlaceTitle, edAddress, edLandMark, edDirections, edContactInfo;
    RadioGroup rbFilterMyPlacesType;
    RadioButton rbFilterMyPlacesTypeMyPlaces, rbFilterMyPlacesTypeWaypoints;
    TextView tvLatLon;
    /**
     * Row id from the launching intent; a value above 0 means edit an existing row, and pickPlace
     * uses it to choose between passing stored coordinates and passing a search term.
     */
    int ID = 0;


    /**
     * Set true by edits, contact picks and location changes; cleared only at the end of onCreate
     * and in saveData. onBackPressed and confirmCancel read it to decide whether to ask before
     * closing.
     */
    boolean isContentChanged = false; // Termination alert

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_my_place_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show up navigation

        try {

            // Getting controls
            rbFilterMyPlacesType = (RadioGroup) findViewById(R.id.rbFilterMyPlacesType);
            rbFilterMyPlacesTypeMyPlaces = findViewById(R.id.rbFilterMyPlacesTypeMyPlaces);
            rbFilterMyPlacesTypeWaypoints = findViewById(R.id.rbFilterMyPlacesTypeWaypoints);
            tvLatLon = findViewById(R.id.tvLatLon);
            edPlaceTitle = findViewById(R.id.edPlaceTitle);
            edAddress = findViewById(R.id.edAddress);
            edLandMark = findViewById(R.id.edLandMark);
            edDirections = findViewById(R.id.edDirections);
            edContactInfo = findViewById(R.id.edContactInfo);
            progressBarLoading = findViewById(R.id.progressBarLoading);
            progressBarLoading.setVisibility(View.GONE);

            // initiate database object
            myPlaces = new Table_MyPlaces();

            // check if we need to fetch or create a new place
            ID = getIntent().getIntExtra("ID", 0);

            if (ID > 0) { // if got an ID

                // open table at specified ID
                if (myPlaces.open(ID, Db) == false) {
                    hideFocus(edPlaceTitle); // hidding keyboard
                    finish();  return;
                }

                // Record 1 gets no type selector, so its type cannot be switched between place and
                // waypoint on this screen.
                rbFilterMyPlacesType.setVisibility(ID == 1 ? View.GONE : View.VISIBLE);

                // Only a stored type of exactly "W" selects waypoint; any other value, including
                // null, falls back to the my-places option.
                if (TextUtils.equals(myPlaces.getFieldPlaceType(), "W"))
                    rbFilterMyPlacesTypeWaypoints.setChecked(true);
                else
                    rbFilterMyPlacesTypeMyPlaces.setChecked(true);

                edPlaceTitle.setText(myPlaces.getFieldPlaceTitle());
                edAddress.setText(myPlaces.getFieldAddress1());
                edLandMark.setText(myPlaces.getFieldAddress2());
                edDirections.setText(myPlaces.getFieldAddress3());
                edContactInfo.setText(myPlaces.getFieldContactInfo());

                // no stored location, ask for one
                if (myPlaces.getFieldPlaceLat() == 0)
                    pickPlace(1);

            } else {// if new is requested

                // check if pick mode is waypoints / myplaces
                if (getIntent().hasExtra("PLACE_TYPE")) {
                    // A PLACE_TYPE of "W" chooses waypoint; any other value, or a missing extra,
                    // chooses my places.
                    if (TextUtils.equals("W", getIntent().getStringExtra("PLACE_TYPE")))
                        rbFilterMyPlacesTypeWaypoints.setChecked(true);
                    else
                        rbFilterMyPlacesTypeMyPlaces.setChecked(true);
                } else rbFilterMyPlacesTypeMyPlaces.setChecked(true);


                edPlaceTitle.setEnabled(true);
                edPlaceTitle.setText("");
                edAddress.setText("");
                edLandMark.setText("");
                edDirections.setText("");
                edContactInfo.setText("");

                // check if we have search data
                if (getIntent().hasExtra("LAT"))
                    insertLocation(new LatLng(
                            getIntent().getDoubleExtra("LAT", 0),
                            getIntent().getDoubleExtra("LON", 0)
                    ), "", "");
                else pickPlace(1); // if empty location, then start the map picker

            }

            // Watchers are attached only after the fields are filled, so the setText calls above
            // do not count as user edits.
            edPlaceTitle.addTextChangedListener(textWatcher);
            edAddress.addTextChangedListener(textWatcher);
            edLandMark.addTextChangedListener(textWatcher);
            edDirections.addTextChangedListener(textWatcher);
            edContactInfo.addTextChangedListener(textWatcher);

            // A latitude of 0 is treated as no location, and the label is hidden instead of
            // showing coordinates.
            if (myPlaces.getFieldPlaceLat() != 0)
                tvLatLon.setText("Location: " + DMS.parseDDtoDMS(myPlaces.getFieldPlaceLat(), myPlaces.getFieldPlaceLon()));
            else
                tvLatLon.setVisibility(View.GONE);


            // Reset after setup because insertLocation, called above for search coordinates, sets
            // the flag itself.
            isContentChanged = false;

            // Assigning context menu to controls
            registerForContextMenu(edPlaceTitle);
            registerForContextMenu(edAddress);
            registerForContextMenu(edLandMark);
            registerForContextMenu(edDirections);
            registerForContextMenu(edContactInfo);

        } catch (Exception ex) {
            // Any setup failure is logged and the screen closes.
            Log.e("onCreate", ex.toString());
            hideFocus(edPlaceTitle); // hidding keyboard
            finish();
        }
    }

    /**
     * Request code 1 is the automatic first pick: cancelling it closes this screen with
     * RES_CANCEL. Code 2 comes from the location button, and cancelling it keeps the current
     * values.
     */
    private void pickPlace(int requestCode) {
        // Opens the map picker; result arrives in onActivityResult
        try {
            Intent intent = new Intent(Activity_MyPlaceEdit.this, Activity_GoogleMap.class);
            // Existing records centre the map on their stored coordinates; new ones pass the typed
            // title as a search term, if there is one.
            if (ID > 0) {// if record details
                intent.putExtra("latitude", myPlaces.getFieldPlaceLat());
                intent.putExtra("longitude", myPlaces.getFieldPlaceLon());
            } else if (!edPlaceTitle.getText().toString().isEmpty())
                intent.putExtra("searchfor", edPlaceTitle.getText().toString());

            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
        }
    }


    public void onClick(View view) {
        try {
            // Tapping the contact field opens a contact picker instead of typing, and the location
            // button reopens the map with request code 2.
            switch (view.getId()) {
                case R.id.edContactInfo:
                    // REQ_CALLLOG is the request code matched in onActivityResult.
                    CommunicationUtils.pickContact(this, REQ_CALLLOG);
                    break;
                case R.id.btnLocationPicker:
                    pickPlace(2);
                    break;
            }
        } catch (Exception ex) {
            Log.e("onClick", ex.toString());
        }
    }


    // Termination of current activity
    public void confirmCancel() {
        // With unsaved changes the user is asked first. Yes runs saveData, which keeps the screen
        // open if validation fails; No discards the changes and closes.
        if (isContentChanged) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            // Setting Dialog Title
            alertDialog.setTitle(R.string.action_confirm)
                    // Setting Dialog Message
                    .setMessage(R.string.msg_save_changes)
                            // On pressing yes button
                    .setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            saveData();
                        }
                    })
                            // on pressing cancel button
                    .setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            hideFocus(edPlaceTitle);
                            finish();
                        }
                    }).setCancelable(true);
            // Showing Alert Message
            alertDialog.show();
        } else {
            hideFocus(edPlaceTitle);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // With changes pending, the choice moves to the dialog in confirmCancel.
        if (isContentChanged)
            confirmCancel();
        else {
            hideFocus(edPlaceTitle);
            // Leaving without changes returns result RES_REFRESH with the original intent. The discard path
            // in confirmCancel does not set it.
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        hideFocus(edPlaceTitle);
        super.onDestroy();
    }

    // receiving data from another activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 are map picker results; REQ_CALLLOG is the contact picker result.
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        String place = "", address = "";
                        // The locality becomes the place name only when the picker also returned
                        // an address. Otherwise place and address stay empty, and insertLocation
                        // fills the address from its own lookup.
                        if (data.hasExtra("address")) {
                            if (!data.getStringExtra("locality").isEmpty())
                                place = data.getStringExtra("locality");

                            address = data.getStringExtra("address");
                        }
                        insertLocation(new LatLng(
                                data.getDoubleExtra("latitude", 0),
                                data.getDoubleExtra("longitude", 0)
                        ), place, address);

                    } catch (Exception ex) {
                    }
                } else if (requestCode == 1) {
                    // Cancelling the first, automatic pick leaves nothing to edit, so the screen
                    // closes with RES_CANCEL; a cancelled code-2 pick is ignored.
                    hideFocus(edPlaceTitle); // hidding keyboard
                    setResult(RES_CANCEL);
                    finish();
                }
                break;

            case REQ_CALLLOG:
                if (resultCode == RESULT_OK) {
                    CommunicationUtils.NumberData nd = CommunicationUtils.getPickContactResult(context, data);
                    // A picked contact is written as "name - formatted number" and counts as a
                    // change.
                    edContactInfo.setText(nd.name + " - " + PhoneNumberCleaner.format(nd.number));
                    isContentChanged = true;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the coordinates into the record, updates the label, then asks LocationAddress for
     * address parts. A non-empty address argument stops the lookup from replacing the address
     * lines.
     */
    private void insertLocation(LatLng location, final String place, final String address) {
        try {

            progressBarLoading.setVisibility(View.VISIBLE);

            if (myPlaces.getID() == 0) // new record
                myPlaces.setFieldPlaceTitle(place);
            myPlaces.setFieldAddress1(address);
            myPlaces.setFieldPlaceLat(location.latitude);
            myPlaces.setFieldPlaceLon(location.longitude);
            // Altitude is reset to 0 on every location change.
            myPlaces.setFieldPlaceAlt(0.0);

            if (location.latitude != 0) {
                tvLatLon.setText("Location: " + DMS.parseDDtoDMS(location.latitude, location.longitude));
                tvLatLon.setVisibility(View.VISIBLE);
            } else
                tvLatLon.setVisibility(View.GONE);

            // The listener updates the record and the address field when the lookup answers; the
            // progress bar stays visible until one of its two callbacks runs.
            LocationAddress.getAddressFromLocation(context, location.latitude, location.longitude, new LocationAddress.OnAddressListener() {

                @Override
                public void onAddressFound(List<Address> addresses) {
                    try {
                        progressBarLoading.setVisibility(View.GONE);

                        // Only the first returned address is used. An empty list throws here, and
                        // the catch below leaves the record unchanged, with the spinner already
                        // hidden.
                        Address foundAddress = addresses.get(0);

                        myPlaces.setFieldFeatureName(foundAddress.getFeatureName());
                        myPlaces.setFieldAdminArea(foundAddress.getAdminArea());
                        myPlaces.setFieldSubAdminArea(foundAddress.getSubAdminArea());
                        myPlaces.setFieldLocality(foundAddress.getLocality());

                        // Sub-localities 3 and 2 are cleared first so values from an earlier
                        // lookup don't remain when the extras lack them.
                        myPlaces.setFieldSubLocality3("");
                        myPlaces.setFieldSubLocality2("");
                        Bundle addBundle = foundAddress.getExtras();

                        if (addBundle != null) {
                            if (addBundle.containsKey("SubLocality3"))
                                myPlaces.setFieldSubLocality3(addBundle.getString("SubLocality3"));
                            if (addBundle.containsKey("SubLocality2"))
                                myPlaces.setFieldSubLocality2(addBundle.getString("SubLocality2"));
                        }

                        myPlaces.setFieldSubLocality1(foundAddress.getSubLocality());

                        myPlaces.setFieldThoroughfare(foundAddress.getThoroughfare());
                        myPlaces.setFieldSubThoroughfare(foundAddress.getSubThoroughfare());
                        myPlaces.setFieldPremises(foundAddress.getPremises());
                        myPlaces.setFieldPostalCode(foundAddress.getPostalCode());
                        myPlaces.setFieldCountryCode(foundAddress.getCountryCode());
                        myPlaces.setFieldCountryName(foundAddress.getCountryName());

                        // fill address lines from the lookup result when no address was passed in
                        if (address.isEmpty()) {
                            String addLines = ""; // storing all addresses in a variable
                            for (int j = 0; j <= foundAddress.getMaxAddressLineIndex(); j++) {
                                try {
                                    switch (j) {
                                        case 0:
                                            myPlaces.setFieldAddress1(foundAddress.getAddressLine(j));
                                            break;
                                        case 1:
                                            myPlaces.setFieldAddress2(foundAddress.getAddressLine(j));
                                            break;
                                        case 2:
                                            myPlaces.setFieldAddress3(foundAddress.getAddressLine(j));
                                            break;
                                        case 3:
                                            myPlaces.setFieldAddress4(foundAddress.getAddressLine(j));
                                            break;
                                        default: // other addressline indexes will go into addresslines accumulator
                                            addLines += (j + 1) + ": " +
                                                    foundAddress.getAddressLine(j) +
                                                    "\n\n";
                                    }
                                } catch (Exception ex) { // Clearing addresses from old address (already present)
                                    // If reading a line throws, the matching field is cleared so
                                    // an older value isn't kept.
                                    switch (j) {
                                        case 0:
                                            myPlaces.setFieldAddress1("");
                                            break;
                                        case 1:
                                            myPlaces.setFieldAddress2("");
                                            break;
                                        case 2:
                                            myPlaces.setFieldAddress3("");
                                            break;
                                        case 3:
                                            myPlaces.setFieldAddress4("");
                                            break;
                                    }
                                }
                            }
                            myPlaces.setFieldAddress5P(addLines); // updating address overflow
                        }
                        // The address field is refreshed from the record whether or not lines were
                        // replaced.
                        edAddress.setText(myPlaces.getFieldAddress1());
                        isContentChanged = true;
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onAddressNotFound(int errorCode, String error) {
                    progressBarLoading.setVisibility(View.GONE);
                    MsgHelper.ToastIt(error);
                }
            });

            // These show the values set above; the lookup callback sets the address field again
            // when it runs.
            edPlaceTitle.setText(myPlaces.getFieldPlaceTitle());
            edAddress.setText(myPlaces.getFieldAddress1());
            isContentChanged = true; // user need to save data manualy

        } catch (Exception ex) {
        }

    }

    /*
      Menu Initialize
   */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation and cancel share the back-press path, so both get the unsaved-changes
            // check.
            case android.R.id.home:
            case R.id.action_cancel:  // Abandon changes
                onBackPressed();
                break;
            case R.id.action_save:     // Save form
                saveData();
                break;
        }
        return false;
    }

    private void saveData() {
        try {
            // Title and address must both be non-empty; otherwise a toast explains and the screen
            // stays open with nothing saved.
            if (edPlaceTitle.getText().toString().equalsIgnoreCase("")) {
                MsgHelper.ToastIt(R.string.msg_name_shouldnt_empty);
            } else if (edAddress.getText().toString().equalsIgnoreCase("")) {
                MsgHelper.ToastIt("Place should not be empty");
            } else {
                // The type is stored as "W" for waypoint and "M" for anything else.
                if (rbFilterMyPlacesTypeWaypoints.isChecked())
                    myPlaces.setFieldPlaceType("W");
                else
                    myPlaces.setFieldPlaceType("M");

                myPlaces.setFieldPlaceTitle(edPlaceTitle.getText().toString());
                // The form overwrites address fields 1 to 3 and the contact field, replacing what
                // the lookup wrote there; address 4 and the overflow keep the lookup's values.
                myPlaces.setFieldAddress1(edAddress.getText().toString());
                myPlaces.setFieldAddress2(edLandMark.getText().toString());
                myPlaces.setFieldAddress3(edDirections.getText().toString());
                myPlaces.setFieldContactInfo(edContactInfo.getText().toString());
                myPlaces.save(Db);

                isContentChanged = false; // disable termination alert
                hideFocus(edPlaceTitle); // hidding keyboard
                setResult(RESULT_OK);
                finish();  // closing current activity
            }
        } catch (Exception ex) {
        }
    }

    /*
        Termination confirmation On accidental back button, and control click
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        // Any change in a watched field, including a setText call made after attachment, marks the
        // form changed.
        public void afterTextChanged(Editable s) {
            isContentChanged = true;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

}
