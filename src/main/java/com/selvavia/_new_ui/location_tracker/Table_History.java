/*
 * Stores device positions in the SQLite table history, one row per stay, and wraps each row in a
 * ContentValues map with typed accessors. A new fix enters through saveFoundPosition. It either
 * moves the last row's last-seen time and position forward when the fix lies within
 * LocationService.ignoreDistance of that row, or it inserts a new row flagged PROCESSED 'F'.
 * saveAsPerPriority takes such a row and either folds it into the newest processed row, when their
 * address fields agree from a chosen level up to the country, or flags it 'T'. Processed rows then
 * feed the list, last-visit and nearest-place queries, while getCreateTable, getAllFields and
 * getUpgrades describe the columns all of these read and write.
 */
package main.java.com.selvavia._new_ui.location_tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;

/**
 * One instance stands for one row, and all of its state lives in mData keyed by the column names
 * below. Values merged in through setData(ContentValues) or setFieldExtra therefore land in the
 * same map that save writes to the table.
 */
public class Table_History {	
	/**
	 * Every SQL string in this class is built from this name and the FIELD_ constants, so renaming
	 * a column means changing only its constant and the schema strings.
	 */
	public static final String TABLE_NAME 							= "history"; 
	
	/**
	 * AUTOINCREMENT primary key. In mData a value of 0 or less means the row has not been stored
	 * yet, which is how save decides between insert and update.
	 */
	public static final String FIELD_ID 							= "ID"; 
	public static final String FIELD_LOCATION_LAT 					= "LOCATION_LAT";
	public static final String FIELD_LOCATION_LON					= "LOCATION_LON"; 
	public static final String FIELD_FEATURE_NAME 					= "FEATURE_NAME";
	public static final String FIELD_ADMIN_AREA 					= "ADMIN_AREA";
	public static final String FIELD_SUB_ADMIN_AREA 				= "SUB_ADMIN_AREA";
	public static final String FIELD_LOCALITY 						= "LOCALITY";
	public static final String FIELD_SUB_LOCALITY1 					= "SUB_LOCALITY1";
	public static final String FIELD_SUB_LOCALITY2 					= "SUB_LOCALITY2";
	public static final String FIELD_SUB_LOCALITY3 					= "SUB_LOCALITY3";
	public static final String FIELD_THOROUGHFARE 					= "THOROUGHFARE";
	public static final String FIELD_SUB_THOROUGHFARE 				= "SUB_THOROUGHFARE";
	public static final String FIELD_PREMISES 						= "PREMISES";
	public static final String FIELD_POSTAL_CODE 					= "POSTAL_CODE";
	public static final String FIELD_COUNTRY_CODE 					= "COUNTRY_CODE";
	public static final String FIELD_COUNTRY_NAME 					= "COUNTRY_NAME";
	public static final String FIELD_ADDRESS1 						= "ADDRESS1";
	public static final String FIELD_ADDRESS2 						= "ADDRESS2";
	public static final String FIELD_ADDRESS3 						= "ADDRESS3";
	public static final String FIELD_ADDRESS4 						= "ADDRESS4";
	public static final String FIELD_ADDRESS5P 						= "ADDRESS5P";
	/**
	 * Set once when a row is inserted and left alone by both merge paths. getLast,
	 * getLastProcessed, getFirstPending and the list queries all order by this column.
	 */
	public static final String FIELD_UPDATED_ON 					= "UPDATED_ON"; 	
	/**
	 * Moved forward on every merge, so UPDATED_ON marks the first sighting of a stay and LAST_SEEN
	 * marks its latest. getLastVisit orders by this column.
	 */
	public static final String FIELD_LAST_SEEN 						= "LAST_SEEN";
	public static final String FIELD_LAST_SEEN_LAT 					= "LAST_SEEN_LAT";
	public static final String FIELD_LAST_SEEN_LON 					= "LAST_SEEN_LON";
	/**
	 * 'F' marks a row written by saveFoundPosition that has not yet been through
	 * saveAsPerPriority. 'T' marks a kept row, and only those are read by getLastProcessed,
	 * getProcessed and getLastVisit.
	 */
	public static final String FIELD_PROCESSED 						= "PROCESSED";
	public static final String FIELD_LOCATION_ALT 					= "LOCATION_ALT";
	/**
	 * Flips to 'T' once a non-zero altitude is stored. Both merge paths overwrite the altitude
	 * only while this flag is still 'F'.
	 */
	public static final String FIELD_ALTITUDE_UPDATED 				= "ALTITUDE_UPDATED";	
	public static final String FIELD_TEMPERATURE 					= "TEMPERATURE";
	public static final String FIELD_TEMPERATURE_TEXT 				= "TEMPERATURE_TEXT";
	public static final String FIELD_TEMPERATURE_ICON 				= "TEMPERATURE_ICON";
	/**
	 * Reset to 'F', with the three other temperature columns cleared, whenever a row absorbs a new
	 * sighting.
	 */
	public static final String FIELD_TEMPERATURE_UPDATED 			= "TEMPERATURE_UPDATED";
	/**
	 * Holds the ID of a Table_MyPlaces row, with 0 meaning none. removeMyPlaces resets it to 0,
	 * and processEmptyNearest fills in rows that have 0 or NULL.
	 */
	public static final String FIELD_NEAREST_MYPLACE 				= "NEAREST_MYPLACE";
	public static final String FIELD_NEAREST_MYPLACE_DISTANCE 		= "NEAREST_MYPLACE_DISTANCE";	
	
	/**
	 * Column name to value map. It is returned as is by getData and written as is by save, so
	 * every key in it must be a real column.
	 */
	private ContentValues mData; 
	
	/**
	 * Seeds every column so that the unboxing getters (getID, getFieldNearestMyPlace,
	 * getFieldNearestMyPlaceDistance) have a value, and so that a save writes a full row. ID 0
	 * makes the first save an insert, and the 'F' flags mark a new row as pending with no altitude
	 * or temperature.
	 */
	public Table_History(){ 
		mData = new ContentValues();
		
		setID(0);
		setFieldLocationLat(0.0);
		setFieldLocationLon(0.0);
		setFieldFeatureName("");
		setFieldAdminArea("");
		setFieldSubAdminArea("");
		setFieldLocality("");
		setFieldSubLocality1("");
		setFieldSubLocality2("");
		setFieldSubLocality3("");
		setFieldThoroughfare("");
		setFieldSubThoroughfare("");
		setFieldPremises("");
		setFieldPostalCode("");
		setFieldCountryCode("");
		setFieldCountryName("");
		setFieldAddress1("");
		setFieldAddress2("");
		setFieldAddress3("");
		setFieldAddress4("");
		setFieldAddress5P("");
		setFieldUpdatedOn("");
		setFieldLastSeen("");
		setFieldLastSeenLat(0.0);
		setFieldLastSeenLon(0.0);
		setFieldLocationAlt(0.0);
		setFieldAltitudeUpdated("F");
		setFieldProcessed("F");
		setFieldTemperature(0.0);
		setFieldTemperatureText("");
		setFieldTemperatureIcon("");
		setFieldTemperatureUpdated("F");
		setFieldNearestMyPlace(0);
		setFieldNearestMyPlaceDistance(0.0);
	}
	
	/**
	 * Copies the cursor's current row into mData by column name. The cursor must already sit on a
	 * row and its projection must hold every column of getAllFields, or getColumnIndex yields -1
	 * and the read fails. An empty cursor, or one still before its first row, returns early and
	 * leaves the current values in place.
	 */
	public void setData(Cursor cursor){ 
		if(cursor == null || cursor.getCount() == 0 || cursor.getPosition() < 0)
			return;
		
		setID(cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
		setFieldLocationLat(cursor.getDouble(cursor.getColumnIndex(FIELD_LOCATION_LAT)));
		setFieldLocationLon(cursor.getDouble(cursor.getColumnIndex(FIELD_LOCATION_LON))); 
		setFieldFeatureName(cursor.getString(cursor.getColumnIndex(FIELD_FEATURE_NAME)));
		setFieldAdminArea(cursor.getString(cursor.getColumnIndex(FIELD_ADMIN_AREA)));
		setFieldSubAdminArea(cursor.getString(cursor.getColumnIndex(FIELD_SUB_ADMIN_AREA)));
		setFieldLocality(cursor.getString(cursor.getColumnIndex(FIELD_LOCALITY)));
		setFieldSubLocality1(cursor.getString(cursor.getColumnIndex(FIELD_SUB_LOCALITY1)));
		setFieldSubLocality2(cursor.getString(cursor.getColumnIndex(FIELD_SUB_LOCALITY2)));
		setFieldSubLocality3(cursor.getString(cursor.getColumnIndex(FIELD_SUB_LOCALITY3)));
		setFieldThoroughfare(cursor.getString(cursor.getColumnIndex(FIELD_THOROUGHFARE)));
		setFieldSubThoroughfare(cursor.getString(cursor.getColumnIndex(FIELD_SUB_THOROUGHFARE)));
		setFieldPremises(cursor.getString(cursor.getColumnIndex(FIELD_PREMISES)));
		setFieldPostalCode(cursor.getString(cursor.getColumnIndex(FIELD_POSTAL_CODE)));
		setFieldCountryCode(cursor.getString(cursor.getColumnIndex(FIELD_COUNTRY_CODE)));
		setFieldCountryName(cursor.getString(cursor.getColumnIndex(FIELD_COUNTRY_NAME)));
		setFieldAddress1(cursor.getString(cursor.getColumnIndex(FIELD_ADDRESS1)));
		setFieldAddress2(cursor.getString(cursor.getColumnIndex(FIELD_ADDRESS2)));
		setFieldAddress3(cursor.getString(cursor.getColumnIndex(FIELD_ADDRESS3)));
		setFieldAddress4(cursor.getString(cursor.getColumnIndex(FIELD_ADDRESS4)));
		setFieldAddress5P(cursor.getString(cursor.getColumnIndex(FIELD_ADDRESS5P)));
		setFieldUpdatedOn(cursor.getString(cursor.getColumnIndex(FIELD_UPDATED_ON)));
		setFieldLastSeen(cursor.getString(cursor.getColumnIndex(FIELD_LAST_SEEN)));
		setFieldLastSeenLat(cursor.getDouble(cursor.getColumnIndex(FIELD_LAST_SEEN_LAT)));
		setFieldLastSeenLon(cursor.getDouble(cursor.getColumnIndex(FIELD_LAST_SEEN_LON)));
		setFieldLocationAlt(cursor.getDouble(cursor.getColumnIndex(FIELD_LOCATION_ALT)));
		setFieldAltitudeUpdated(cursor.getString(cursor.getColumnIndex(FIELD_ALTITUDE_UPDATED)));
		setFieldProcessed(cursor.getString(cursor.getColumnIndex(FIELD_PROCESSED)));
		setFieldTemperature(cursor.getDouble(cursor.getColumnIndex(FIELD_TEMPERATURE)));
		setFieldTemperatureText(cursor.getString(cursor.getColumnIndex(FIELD_TEMPERATURE_TEXT)));
		setFieldTemperatureIcon(cursor.getString(cursor.getColumnIndex(FIELD_TEMPERATURE_ICON)));
		setFieldTemperatureUpdated(cursor.getString(cursor.getColumnIndex(FIELD_TEMPERATURE_UPDATED)));
		setFieldNearestMyPlace(cursor.getInt(cursor.getColumnIndex(FIELD_NEAREST_MYPLACE)));
		setFieldNearestMyPlaceDistance(cursor.getDouble(cursor.getColumnIndex(FIELD_NEAREST_MYPLACE_DISTANCE)));
	}
	
	/**
	 * putAll overwrites matching keys and keeps the rest. Any key that is not a column will reach
	 * the table on the next save.
	 */
	public void setData(ContentValues values){ 
		mData.putAll(values); 
	}
	
	/**
	 * Returns the live map, not a copy, so changes a caller makes to it are written by the next
	 * save.
	 */
	public ContentValues getData(){
		return mData;
	}
	
	public void setID(int value){
		mData.put(FIELD_ID, value);
	}
	
	/**
	 * Unboxes, so this fails when FIELD_ID is not set.
	 */
	public int getID(){
		return mData.getAsInteger(FIELD_ID);
	}
	
	/**
	 * Accepts any key as a string value. It shares mData with the typed fields, so a column name
	 * here overrides the typed setter and an unknown key becomes part of the next insert or
	 * update.
	 */
	public void setFieldExtra(String key, String value){ 
		mData.put(key, value);
	}
	
	public String getFieldExtra(String key){ 
		return mData.getAsString(key);
	}
	
	public void setFieldLocationLat(Double value){
		mData.put(FIELD_LOCATION_LAT, value);
	}
	
	public Double getFieldLocationLat(){
		return mData.getAsDouble(FIELD_LOCATION_LAT);
	}
	
	public void setFieldLocationLon(Double value){ 
		mData.put(FIELD_LOCATION_LON, value);
	}
	
	public Double getFieldLocationLon(){
		return mData.getAsDouble(FIELD_LOCATION_LON);
	}
	
	public void setFieldFeatureName(String value){ 
		mData.put(FIELD_FEATURE_NAME, value);
	}
	
	public String getFieldFeatureName(){ 
		return mData.getAsString(FIELD_FEATURE_NAME);
	}
	
	public void setFieldAdminArea(String value){ 
		mData.put(FIELD_ADMIN_AREA, value);
	}
	
	public String getFieldAdminArea(){
		return mData.getAsString(FIELD_ADMIN_AREA); 
	}
	
	public void setFieldSubAdminArea(String value){ 
		mData.put(FIELD_SUB_ADMIN_AREA, value);
	}
	
	public String getFieldSubAdminArea(){
		return mData.getAsString(FIELD_SUB_ADMIN_AREA);
	}
	
	public void setFieldLocality(String value){ 
		mData.put(FIELD_LOCALITY, value);
	}
	
	public String getFieldLocality(){
		return mData.getAsString(FIELD_LOCALITY);
	}
	
	public void setFieldSubLocality1(String value){ 
		mData.put(FIELD_SUB_LOCALITY1, value);
	}
	
	public String getFieldSubLocality1(){
		return mData.getAsString(FIELD_SUB_LOCALITY1);
	}
	
	public void setFieldSubLocality2(String value){ 
		mData.put(FIELD_SUB_LOCALITY2, value);
	}
	
	public String getFieldSubLocality2(){
		return mData.getAsString(FIELD_SUB_LOCALITY2);
	}
	
	public void setFieldSubLocality3(String value){ 
		mData.put(FIELD_SUB_LOCALITY3, value);
	}
	
	public String getFieldSubLocality3(){
		return mData.getAsString(FIELD_SUB_LOCALITY3);
	}
	
	public void setFieldThoroughfare(String value){
		mData.put(FIELD_THOROUGHFARE, value);
	}
	
	public String getFieldThoroughfare(){ 
		return mData.getAsString(FIELD_THOROUGHFARE);
	}
	
	public void setFieldSubThoroughfare(String value){ 
		mData.put(FIELD_SUB_THOROUGHFARE, value);
	}
	
	public String getFieldSubThoroughfare(){ 
		return mData.getAsString(FIELD_SUB_THOROUGHFARE);
	}
	
	public void setFieldPremises(String value){ 
		mData.put(FIELD_PREMISES, value);
	}
	
	public String getFieldPremises(){
		return mData.getAsString(FIELD_PREMISES);
	}
	
	public void setFieldPostalCode(String value){
		mData.put(FIELD_POSTAL_CODE, value);
	}
	
	public String getFieldPostalCode(){ 
		return mData.getAsString(FIELD_POSTAL_CODE);
	}
	
	public void setFieldCountryCode(String value){
		mData.put(FIELD_COUNTRY_CODE, value);
	}
	
	public String getFieldCountryCode(){ 
		return mData.getAsString(FIELD_COUNTRY_CODE);
	}
	
	public void setFieldCountryName(String value){
		mData.put(FIELD_COUNTRY_NAME, value);
	}
	
	public String getFieldCountryName(){ 
		return mData.getAsString(FIELD_COUNTRY_NAME);
	}
	
	public void setFieldAddress1(String value){
		mData.put(FIELD_ADDRESS1, value);
	}
	
	public String getFieldAddress1(){
		return mData.getAsString(FIELD_ADDRESS1);
	}
	
	public void setFieldAddress2(String value){
		mData.put(FIELD_ADDRESS2, value);
	}
	
	public String getFieldAddress2(){
		return mData.getAsString(FIELD_ADDRESS2);
	}
	
	public void setFieldAddress3(String value){
		mData.put(FIELD_ADDRESS3, value);
	}
	
	public String getFieldAddress3(){
		return mData.getAsString(FIELD_ADDRESS3);
	}
	
	public void setFieldAddress4(String value){
		mData.put(FIELD_ADDRESS4, value);
	}
	
	public String getFieldAddress4(){
		return mData.getAsString(FIELD_ADDRESS4);
	}
	
	public void setFieldAddress5P(String value){
		mData.put(FIELD_ADDRESS5P, value);
	}
	
	public String getFieldAddress5P(){
		return mData.getAsString(FIELD_ADDRESS5P);
	}
	
	public void setFieldUpdatedOn(String value){ 
		mData.put(FIELD_UPDATED_ON, value);
	}
	
	public String getFieldUpdatedOn(){
		return mData.getAsString(FIELD_UPDATED_ON);
	}	
	
	public void setFieldLastSeen(String value){ 
		mData.put(FIELD_LAST_SEEN, value);
	}
	
	public String getFieldLastSeen(){
		return mData.getAsString(FIELD_LAST_SEEN);
	}
	
	public void setFieldLastSeenLat(Double value){
		mData.put(FIELD_LAST_SEEN_LAT, value);
	}
	
	public Double getFieldLastSeenLat(){
		return mData.getAsDouble(FIELD_LAST_SEEN_LAT);
	}
	
	public void setFieldLastSeenLon(Double value){ 
		mData.put(FIELD_LAST_SEEN_LON, value);
	}
	
	public Double getFieldLastSeenLon(){
		return mData.getAsDouble(FIELD_LAST_SEEN_LON);
	}
	
	public void setFieldLocationAlt(Double value){
		mData.put(FIELD_LOCATION_ALT, value);
	}
	
	public Double getFieldLocationAlt(){
		return mData.getAsDouble(FIELD_LOCATION_ALT);
	}
	
	public void setFieldAltitudeUpdated(String value){ 
		mData.put(FIELD_ALTITUDE_UPDATED, value);
	}
	
	public String getFieldAltitudeUpdated(){
		return mData.getAsString(FIELD_ALTITUDE_UPDATED);
	}	
	
	public void setFieldProcessed(String value){ 
		mData.put(FIELD_PROCESSED, value);
	}
	
	public String getFieldProcessed(){
		return mData.getAsString(FIELD_PROCESSED);
	}
	
	public void setFieldTemperature(Double value){
		mData.put(FIELD_TEMPERATURE, value);
	}
	
	public Double getFieldTemperature(){
		return mData.getAsDouble(FIELD_TEMPERATURE);
	}
	
	public void setFieldTemperatureText(String value){ 
		mData.put(FIELD_TEMPERATURE_TEXT, value);
	}
	
	public String getFieldTemperatureText(){
		return mData.getAsString(FIELD_TEMPERATURE_TEXT);
	}	
	
	public void setFieldTemperatureIcon(String value){ 
		mData.put(FIELD_TEMPERATURE_ICON, value);
	}
	
	public String getFieldTemperatureIcon(){
		return mData.getAsString(FIELD_TEMPERATURE_ICON);
	}
	
	public void setFieldNearestMyPlace(int value){  
		mData.put(FIELD_NEAREST_MYPLACE, value);
	}
	
	/**
	 * Reads back an Integer and unboxes it. setData fills it with cursor.getInt and the
	 * constructor fills it with 0, so it only fails if a caller puts a null through
	 * setData(ContentValues) or setFieldExtra.
	 */
	public int getFieldNearestMyPlace(){ 
		return mData.getAsInteger(FIELD_NEAREST_MYPLACE);
	}	
	
	public void setFieldNearestMyPlaceDistance(double value){  
		mData.put(FIELD_NEAREST_MYPLACE_DISTANCE, value);
	}
	
	/**
	 * Unboxes like getFieldNearestMyPlace. saveFoundPosition and saveAsPerPriority copy this value
	 * between rows.
	 */
	public double getFieldNearestMyPlaceDistance(){
		return mData.getAsDouble(FIELD_NEAREST_MYPLACE_DISTANCE);
	}
	
	public void setFieldTemperatureUpdated(String value){  
		mData.put(FIELD_TEMPERATURE_UPDATED, value);
	}
	
	public String getFieldTemperatureUpdated(){ 
		return mData.getAsString(FIELD_TEMPERATURE_UPDATED);
	}	
	
	/**
	 * Loads the row whose ID equals id, with the number inlined into the SQL. When no row matches,
	 * the object keeps its previous values, so a fresh instance still reports ID 0 and a later
	 * save would insert. The cursor is closed in the finally block, and any error from close is
	 * discarded.
	 */
	public void open(DatabaseHandler_LocationHistory db, int id){
		Cursor cursor = db.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_ID + "=" + String.valueOf(id));
		
		if(cursor != null){
			try {
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					setData(cursor);
				}
			}
			finally{ 
				try {
					cursor.close();
				}
				catch(Throwable e){}
			}
		}
	}
	
	/**
	 * Only a positive ID counts as an existing row. For an insert, the ID key is dropped so
	 * AUTOINCREMENT assigns it. The assigned id is then written back into mData.
	 */
	public void save(DatabaseHandler_LocationHistory db){
		if(getID() > 0)
			db.update(TABLE_NAME, mData, FIELD_ID + "=?", new String[] { ""+getID() });
		else{
			// Works on a copy so that removing ID for the insert does not drop it from mData. The
			// cast result of insert then replaces it on the next line.
			ContentValues cv = new ContentValues(mData);
			cv.remove(FIELD_ID);
			setID((int) db.insert(TABLE_NAME, FIELD_ID, cv));
		}
	}
	
	/**
	 * An instance that was never saved or loaded has no positive ID, so this does nothing for it.
	 */
	public void delete(DatabaseHandler_LocationHistory db){
		if(getID() > 0)
			db.delete(TABLE_NAME, FIELD_ID + "=?", new String[] { ""+getID() });
	}
	
	/**
	 * Merges this position into the last processed one when every address field
	 * from the given priority level up to the country matches; otherwise saves it as processed.
	 */
	public void saveAsPerPriority(DatabaseHandler_LocationHistory db, int priority) {
	
		try{
			// Nearest places are read from the separate database that ActivityEx.createDb opens,
			// not through db.
			SQLiteDatabase sqlite = ActivityEx.createDb(db.mContext);		
			// Records this row's nearest place before the comparison, so a row that ends up kept
			// at the bottom is saved with it.
			Table_MyPlaces tMyPlace = Table_MyPlaces.getNearestMyPlace(sqlite, getFieldLocationLat(), getFieldLocationLon());
			if(tMyPlace != null){
				double distance = LocationService.distanceBetween(tMyPlace.getFieldPlaceLat(), tMyPlace.getFieldPlaceLon(), getFieldLocationLat(), getFieldLocationLon());
				setFieldNearestMyPlace(tMyPlace.getID());
				setFieldNearestMyPlaceDistance(distance);
			}
			
			// Compares against the processed row with the latest UPDATED_ON. With no such row,
			// append is never checked and this row is simply kept as processed.
			Table_History prev = Table_History.getLastProcessed(db);
			boolean append = true;
			if(prev != null){
				// Falls through so that all fields from the priority level upwards must match
				switch(priority){
					// Entry point sets the depth. Priority 5 runs the locality, sub admin area,
					// admin area and country checks. Priority 1 runs all eight. Priority 0 or 9
					// runs only the country check. A single mismatch clears append, and no later
					// case sets it back.
					case 1: if(!compareStrings(getFieldPremises(), prev.getFieldPremises())) { append = false; }
						
					case 2: if(!compareStrings(getFieldSubThoroughfare(), prev.getFieldSubThoroughfare())) { append = false; }
						
					case 3: if(!compareStrings(getFieldThoroughfare(), prev.getFieldThoroughfare())) { append = false; }
						
					case 4: if(!compareStrings(getFieldSubLocality1(), prev.getFieldSubLocality1())) { append = false; }
						
					case 5: if(!compareStrings(getFieldLocality(), prev.getFieldLocality())) { append = false; }
						
					case 6: if(!compareStrings(getFieldSubAdminArea(), prev.getFieldSubAdminArea())) { append = false; }
						
					case 7: if(!compareStrings(getFieldAdminArea(), prev.getFieldAdminArea())) { append = false; }
						
					// Reached both directly, for priorities outside 1 to 7, and by falling through
					// from every case, so the country names are compared on every call.
					default: if(!compareStrings(getFieldCountryName(), prev.getFieldCountryName())) { append = false; }
				}
				
				if(append){
					Table_MyPlaces tMyPlacePrev = Table_MyPlaces.getNearestMyPlace(sqlite, prev.getFieldLocationLat(), prev.getFieldLocationLon());
					// An address match alone is not enough. The rows must also not point at two
					// different nearest places. For example, if this row's nearest place is 3 and
					// prev's is 7, the rows stay separate even when their localities agree. If
					// either one has no nearest place, the merge goes ahead.
					if(tMyPlace == null || tMyPlacePrev == null || tMyPlace.getID() == tMyPlacePrev.getID()){
						// The previous row keeps its own location and UPDATED_ON. Only its
						// last-seen time and position move forward to this row's last sighting.
						prev.setFieldLastSeen(getFieldLastSeen());
						prev.setFieldLastSeenLat(getFieldLastSeenLat());
						prev.setFieldLastSeenLon(getFieldLastSeenLon());
						
						// Altitude moves into prev only while prev has none. A zero altitude
						// leaves the flag at 'F' so a later sighting can still fill it, and a prev
						// already flagged 'T' keeps its first altitude.
						if("F".equals(prev.getFieldAltitudeUpdated())){
							prev.setFieldLocationAlt(getFieldLocationAlt());
							prev.setFieldAltitudeUpdated(getFieldLocationAlt() == 0 ? "F" : "T");
						}
						
						// The merged row gets the same empty temperature state that a new row
						// starts with in the constructor.
						prev.setFieldTemperature(0.0);
						prev.setFieldTemperatureText("");
						prev.setFieldTemperatureIcon("");
						prev.setFieldTemperatureUpdated("F");
						
						// With a known nearest place for prev, the distance is measured from
						// prev's own location. Otherwise prev takes this row's nearest ID and
						// distance, which were measured from this row's location above or are
						// still 0 from the constructor.
						if(tMyPlacePrev != null){
							double distance = LocationService.distanceBetween(tMyPlacePrev.getFieldPlaceLat(), tMyPlacePrev.getFieldPlaceLon(), prev.getFieldLocationLat(), prev.getFieldLocationLon());
							
							prev.setFieldNearestMyPlace(tMyPlacePrev.getID());
							prev.setFieldNearestMyPlaceDistance(distance);
						}
						else{
							prev.setFieldNearestMyPlace(getFieldNearestMyPlace());
							prev.setFieldNearestMyPlaceDistance(getFieldNearestMyPlaceDistance());
						}
					
						// Order matters here. prev is saved first and this row is deleted after.
						// If an exception escapes prev.save, the catch below skips the delete, so
						// this row stays pending.
						prev.save(db);
						
						// Deletes this row's own record by its ID. An instance that was never
						// saved has no positive ID, and delete then leaves the table unchanged.
						delete(db);
						return;
					}
				}
			}
			
			// No merge took place. The row is flagged as processed and saved, which updates it
			// when it came from the table with an ID and inserts it otherwise.
			setFieldProcessed("T");
			save(db);
		}
		catch(Exception e){ }
	}
	
	/**
	 * Treats null as the empty string and ignores case. For example, null and "" match, "Main St"
	 * and "main st" match, and "Main St" and "Main Street" do not.
	 */
	private boolean compareStrings(String str1, String str2){
		try{
			if(str1 == null) { str1 = ""; }
			
			if(str2 == null) { str2 = ""; }
			
			return str1.equalsIgnoreCase(str2);
		}
		catch(Exception e){}
		
		return false;
	}

	/**
	 * The plain form lets a fix close to the last row extend that row.
	 */
	public static void saveFoundPosition(DatabaseHandler_LocationHistory db, double lat, double lon, double alt){
		saveFoundPosition(db, lat, lon, alt, false);
	}

	/**
	 * Passing true for directUpdate skips the merge check, so the fix is always stored as a new
	 * pending row.
	 */
	public static void saveFoundPosition(DatabaseHandler_LocationHistory db, double lat, double lon, double alt, boolean directUpdate) {
		try{
			SQLiteDatabase sqlite = ActivityEx.createDb(db.mContext);
			Table_MyPlaces tMyPlace = Table_MyPlaces.getNearestMyPlace(sqlite, lat, lon);
			try{
				Table_History tHistory = Table_History.getLast(db);
				// Compares with the newest row of any processed state, using its own location
				// rather than its last-seen position. Whether the two are close enough is decided
				// entirely by LocationService.ignoreDistance.
				if(!directUpdate && tHistory != null && LocationService.ignoreDistance(lat, lon, tHistory.getFieldLocationLat(), tHistory.getFieldLocationLon())){
					Table_MyPlaces prevMyPlace = Table_MyPlaces.getNearestMyPlace(sqlite, tHistory.getFieldLocationLat(), tHistory.getFieldLocationLon());
					// Same rule as in saveAsPerPriority: a fix next to the last row still opens a
					// new row when the two points have different nearest places and both places
					// are known.
					if(tMyPlace == null || prevMyPlace == null || tMyPlace.getID() == prevMyPlace.getID()){
						// Only the last-seen stamp and position move. UPDATED_ON and the row's
						// location stay, so the row keeps its place in the UPDATED_ON ordering and
						// the next fix is still measured from the same point.
						tHistory.setFieldLastSeen(DateUtils.getDateTimeStr());
						tHistory.setFieldLastSeenLat(lat);
						tHistory.setFieldLastSeenLon(lon);
						
						if("F".equals(tHistory.getFieldAltitudeUpdated())){
							tHistory.setFieldLocationAlt(alt);
							tHistory.setFieldAltitudeUpdated(alt != 0 ? "T" : "F");
						}
						
						// With no nearest place for the stored location, the row's existing
						// nearest fields are left untouched.
						if(prevMyPlace != null){
							double distance = LocationService.distanceBetween(prevMyPlace.getFieldPlaceLat(), prevMyPlace.getFieldPlaceLon(), tHistory.getFieldLocationLat(), tHistory.getFieldLocationLon());
							
							tHistory.setFieldNearestMyPlace(prevMyPlace.getID());
							tHistory.setFieldNearestMyPlaceDistance(distance);
						}
						
						tHistory.setFieldTemperature(0.0);
						tHistory.setFieldTemperatureText("");
						tHistory.setFieldTemperatureIcon("");
						tHistory.setFieldTemperatureUpdated("F");
					
						tHistory.save(db);
						return;
					}
				}
			}
			catch(Exception e){ }
			
			// Reached whenever no merge happened, including when the lookup above threw, so an
			// error there still ends in a new row rather than a lost fix.
			Table_History tHistory = new Table_History();
			tHistory.setID(0);
			tHistory.setFieldLocationLat(lat);
			tHistory.setFieldLocationLon(lon);
			tHistory.setFieldUpdatedOn(DateUtils.getDateTimeStr());
			// Copies the value just written, so a new row starts with identical UPDATED_ON and
			// LAST_SEEN stamps.
			tHistory.setFieldLastSeen(tHistory.getFieldUpdatedOn());
			tHistory.setFieldLastSeenLat(lat);
			tHistory.setFieldLastSeenLon(lon);
			tHistory.setFieldLocationAlt(alt);
			tHistory.setFieldAltitudeUpdated(alt == 0 ? "F" : "T");
			// Stays pending until saveAsPerPriority merges or keeps it.
			tHistory.setFieldProcessed("F");
			
			// With no nearest place, NEAREST_MYPLACE and its distance keep their 0 defaults from
			// the constructor.
			if(tMyPlace != null){
				double distance = LocationService.distanceBetween(tMyPlace.getFieldPlaceLat(), tMyPlace.getFieldPlaceLon(), tHistory.getFieldLocationLat(), tHistory.getFieldLocationLon());
				
				tHistory.setFieldNearestMyPlace(tMyPlace.getID());
				tHistory.setFieldNearestMyPlaceDistance(distance);
			}
			
			tHistory.save(db);
		}
		catch(Exception e) { }
	}

	/**
	 * Returns the newest processed row by UPDATED_ON. Returns null both when there is none and
	 * when the query or the read throws, so callers cannot tell the two cases apart.
	 */
	public static Table_History getLastProcessed(DatabaseHandler_LocationHistory db){
		Cursor cursor = null;
		
		try{
			cursor = db.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_PROCESSED + "='T'  ORDER BY " + FIELD_UPDATED_ON + " DESC LIMIT 1");
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			
			cursor.moveToFirst();
			
			Table_History tData = new Table_History();
			tData.setData(cursor);
			
			return tData;
		}
		catch(Exception e){ }
		finally{ 
			try{
				if(cursor != null){
					cursor.close();
				}
			}
			catch(Exception e){ }
		}
		
		return null;
	}
	
	/**
	 * Same query as getLastProcessed but without the PROCESSED filter, so a pending row can be
	 * returned.
	 */
	public static Table_History getLast(DatabaseHandler_LocationHistory db){
		Cursor cursor = null;
		
		try{
			cursor = db.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + "  ORDER BY " + FIELD_UPDATED_ON + " DESC LIMIT 1");
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			
			cursor.moveToFirst();
			
			Table_History tData = new Table_History();
			tData.setData(cursor);
			
			return tData;
		}
		catch(Exception e){ }
		finally{ 
			try{
				if(cursor != null){
					cursor.close();
				}
			}
			catch(Exception e){ }
		}
		
		return null;
	}
	
	/**
	 * Ascending order with LIMIT 1 yields the oldest pending row, so rows are handed out in the
	 * order they were first recorded.
	 */
	public static Table_History getFirstPending(DatabaseHandler_LocationHistory db){
		Cursor cursor = null;
		
		try{
			cursor = db.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_PROCESSED + "='F'  ORDER BY " + FIELD_UPDATED_ON + " ASC LIMIT 1");
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			
			cursor.moveToFirst();
			
			Table_History tData = new Table_History();
			tData.setData(cursor);
			
			return tData;
		}
		catch(Exception e){ }
		finally{ 
			try{
				if(cursor != null){
					cursor.close();
				}
			}
			catch(Exception e){ }
		}
		
		return null;
	}
	
	/**
	 * Runs with no filter and no extra condition, so the result is every processed row, subject to
	 * limit.
	 */
	public static List<Table_History> getProcessed(DatabaseHandler_LocationHistory db, int limit){
		return getProcessed(db, "", "", limit);
	}
	
	/**
	 * whereStatement must be empty or begin with WHERE, because the PROCESSED test is joined to it
	 * with AND when it is non-empty. For example, "" becomes " WHERE PROCESSED='T' ", and " WHERE
	 * (NEAREST_MYPLACE=0) " gains " AND PROCESSED='T' ". Returns null rather than an empty list
	 * when nothing matches or an error occurs.
	 */
	public static List<Table_History> getProcessed(DatabaseHandler_LocationHistory db, String filterStatement, String whereStatement, int limit){
		Cursor cursor = null;
		
		try{
			// The replace below turns this column list into a single expression that joins all
			// columns with spaces and uses '' for NULLs. For example, "
			// ID,LOCATION_LAT,LOCATION_LON" becomes "(IFNULL( ID,'')||'
			// '||IFNULL(LOCATION_LAT,'')||' '||IFNULL(LOCATION_LON,''))".
			String fieldString = getAllFields();
			QueryMaker qm = new QueryMaker(null, db.getReadableDatabase());
			qm.select(fieldString)
				.from(TABLE_NAME)
				.join("")
				.filter(filterStatement)
				.where(whereStatement + (whereStatement.equals("") ? " WHERE " : " AND ") + FIELD_PROCESSED + "='T' ")
				.groupBy(FIELD_ID)
				.orderBy(FIELD_UPDATED_ON, "DESC")
				.filterFields("(IFNULL(" + fieldString.replace(",", ",'')||' '||IFNULL(") + ",''))");
			
			cursor = db.query(qm.generateSearchSQL(limit));
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			
			List<Table_History> listHistory = new ArrayList<Table_History>();
			// A fresh cursor sits before its first row, so moveToNext visits each row once,
			// starting at the first.
			while(cursor.moveToNext()){ 
				Table_History tHistory = new Table_History();
				tHistory.setData(cursor);
				
				listHistory.add(tHistory);
			}
			
			return listHistory;
		}
		catch(Exception e){ }
		finally{ 
			try{
				if(cursor != null){
					cursor.close();
				}
			}
			catch(Exception e){ }
		}
		
		return null;
	}
	
	/**
	 * The extra condition is pasted in right after "WHERE ID>0 ", so it must be empty or start
	 * with a connective, as in " AND PROCESSED='T'". Rows of both processed states are returned,
	 * newest UPDATED_ON first, or null when none or on error.
	 */
	public static List<Table_History> getAll(DatabaseHandler_LocationHistory db, String whereStatement){
		Cursor cursor = null;
		
		try{
			cursor = db.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + "  WHERE ID>0 " + whereStatement + " ORDER BY " + FIELD_UPDATED_ON + " DESC");
			if(cursor == null || cursor.getCount() <= 0){
				return null;
			}
			
			List<Table_History> listHistory = new ArrayList<Table_History>();
			while(cursor.moveToNext()){ 
				Table_History tHistory = new Table_History();
				tHistory.setData(cursor);
				
				listHistory.add(tHistory);
			}
			
			return listHistory;
		}
		catch(Exception e){ }
		finally{ 
			try{
				if(cursor != null){
					cursor.close();
				}
			}
			catch(Exception e){ }
		}
		
		return null;
	}

	/**
	 * Detaches every row that points at the given place by setting both nearest fields to 0. A new
	 * handler is built for each call, and failures are only printed.
	 */
	public static void removeMyPlaces(Context context, int id) {		
		try{
			new DatabaseHandler_LocationHistory(context).execute("UPDATE " + TABLE_NAME + " SET " + FIELD_NEAREST_MYPLACE + "='0', " + FIELD_NEAREST_MYPLACE_DISTANCE + "='0'  WHERE " + FIELD_NEAREST_MYPLACE + "='" + id + "' ");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Finds the latest LAST_SEEN among processed rows whose nearest place is id and lies within
	 * LocationService.ADDRESS_MAX_DISTANCE. That value goes through DateUtils.getLocalDateTime,
	 * and "" is returned when no row matches or anything throws.
	 */
	public static String getLastVisit(Context context, int id) {
		Cursor cursor = null;
		
		try{
			cursor = new DatabaseHandler_LocationHistory(context).query("SELECT " + FIELD_LAST_SEEN + " FROM " + TABLE_NAME + " WHERE " + FIELD_NEAREST_MYPLACE + "='" + id + "'  AND " + FIELD_NEAREST_MYPLACE_DISTANCE + " <= " + LocationService.ADDRESS_MAX_DISTANCE + "  AND " + FIELD_PROCESSED + "='T' ORDER BY " + FIELD_LAST_SEEN + " DESC LIMIT 1");
			if(cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()){
				return "";
			}
			
			return DateUtils.getLocalDateTime(cursor.getString(cursor.getColumnIndex(FIELD_LAST_SEEN)));
		}
		catch(Exception e){}
		finally{
			try{
				if(cursor != null){
					cursor.close();
				}
			}
			catch(Exception e){ }
		}
		
		return "";
	}

	/**
	 * Assigns the nearest my place to processed history rows that have none
	 */
	public static void processEmptyNearest(Context context) {
		try{
			SQLiteDatabase sqlite = ActivityEx.createDb(context);
			// Without any places there is nothing to assign, so the history table is not even
			// queried.
			List<Table_MyPlaces> listMyPlaces = Table_MyPlaces.getAllMyPlaces(sqlite);
			if(listMyPlaces == null || listMyPlaces.size() == 0) { return; }
			
			DatabaseHandler_LocationHistory db = new DatabaseHandler_LocationHistory(context);
			// Selects rows with no nearest place recorded, either 0 or NULL, or with no distance.
			// getProcessed adds PROCESSED='T', so pending rows are not touched here.
			List<Table_History> listHistory = Table_History.getProcessed(db, "", " WHERE (" + FIELD_NEAREST_MYPLACE + "=0 OR " + FIELD_NEAREST_MYPLACE + " IS NULL  OR " + FIELD_NEAREST_MYPLACE_DISTANCE + " IS NULL) ", 0);
			if(listHistory == null || listHistory.size() == 0) { return; }
			
			for(Table_History tHistory : listHistory){
				Table_MyPlaces tMyPlace = Table_MyPlaces.getNearestMyPlace(sqlite, tHistory.getFieldLocationLat(), tHistory.getFieldLocationLon());
				// A row with no nearest place found is skipped and stays in the same state, so it
				// is selected again on the next run.
				if(tMyPlace == null) { continue; }
				
				double distance = LocationService.distanceBetween(tMyPlace.getFieldPlaceLat(), tMyPlace.getFieldPlaceLon(), tHistory.getFieldLocationLat(), tHistory.getFieldLocationLon());
				tHistory.setFieldNearestMyPlace(tMyPlace.getID());
				tHistory.setFieldNearestMyPlaceDistance(distance);
				// Rows read from the table carry their stored ID, so this save is an update, not
				// an insert.
				tHistory.save(db);
			}
		}
		catch(Exception e){  }
	}

	/**
	 * Returns all the columns in proper sequence
	 */
	public static String getAllFields(){
		// The leading space lets the result follow "SELECT" directly. The order differs from
		// getCreateTable (LOCATION_ALT comes right after LOCATION_LON), which does no harm because
		// setData looks up every column by name.
		return " " +
				FIELD_ID + "," +
				FIELD_LOCATION_LAT + "," +
				FIELD_LOCATION_LON + "," +
				FIELD_LOCATION_ALT + "," +
				FIELD_FEATURE_NAME + "," +
				FIELD_ADMIN_AREA + "," +
				FIELD_SUB_ADMIN_AREA + "," +
				FIELD_LOCALITY + "," +
				FIELD_SUB_LOCALITY1 + "," +
				FIELD_SUB_LOCALITY2 + "," +
				FIELD_SUB_LOCALITY3 + ", " + 
				FIELD_THOROUGHFARE + "," +
				FIELD_SUB_THOROUGHFARE + "," +
				FIELD_PREMISES + "," +
				FIELD_POSTAL_CODE + "," +
				FIELD_COUNTRY_CODE + "," +
				FIELD_COUNTRY_NAME + "," +
				FIELD_ADDRESS1 + "," +
				FIELD_ADDRESS2 + "," +
				FIELD_ADDRESS3 + "," +
				FIELD_ADDRESS4 + "," +
				FIELD_ADDRESS5P + "," +
				FIELD_UPDATED_ON + "," +
				FIELD_LAST_SEEN + "," +
				FIELD_LAST_SEEN_LAT + "," +
				FIELD_LAST_SEEN_LON + "," +
				FIELD_ALTITUDE_UPDATED + "," +
				FIELD_PROCESSED + "," + 
				FIELD_TEMPERATURE + "," +
				FIELD_TEMPERATURE_TEXT + "," +
				FIELD_TEMPERATURE_ICON + "," +
				FIELD_TEMPERATURE_UPDATED + "," + 
				FIELD_NEAREST_MYPLACE + ", " + 
				FIELD_NEAREST_MYPLACE_DISTANCE;
	}
	
	/**
	 * Returns table to be initialized in database
	 */
	public static String getCreateTable(){
		// Also lists every column added by getUpgrades, so a new database gets the full set
		// directly. IF NOT EXISTS makes a repeat call leave an existing table alone.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + 
				FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FIELD_LOCATION_LAT + " DOUBLE," +
				FIELD_LOCATION_LON + " DOUBLE," +
				FIELD_FEATURE_NAME + " VARCHAR(100)," +
				FIELD_ADMIN_AREA + " VARCHAR(100)," +
				FIELD_SUB_ADMIN_AREA + " VARCHAR(100)," +
				FIELD_LOCALITY + " VARCHAR(100)," +
				FIELD_SUB_LOCALITY1 + " VARCHAR(100)," +
				FIELD_SUB_LOCALITY2 + " VARCHAR(100)," +
				FIELD_SUB_LOCALITY3 + " VARCHAR(100)," +
				FIELD_THOROUGHFARE + " VARCHAR(100)," +
				FIELD_SUB_THOROUGHFARE + " VARCHAR(100)," +
				FIELD_PREMISES + " VARCHAR(100)," +
				FIELD_POSTAL_CODE + " VARCHAR(100)," +
				FIELD_COUNTRY_CODE + " VARCHAR(100)," +
				FIELD_COUNTRY_NAME + " VARCHAR(100)," + 
				FIELD_ADDRESS1 + " TEXT," +
				FIELD_ADDRESS2 + " TEXT," +
				FIELD_ADDRESS3 + " TEXT," +
				FIELD_ADDRESS4 + " TEXT," +
				FIELD_ADDRESS5P + " TEXT," +
				FIELD_UPDATED_ON + " DATETIME," +
				FIELD_LAST_SEEN + " DATETIME," +
				FIELD_LAST_SEEN_LAT + " DOUBLE," +
				FIELD_LAST_SEEN_LON + " DOUBLE," + 
				FIELD_PROCESSED + " VARCHAR(1)," +
				FIELD_LOCATION_ALT + " DOUBLE," +
				FIELD_ALTITUDE_UPDATED + " VARCHAR(1)," +
				FIELD_TEMPERATURE + " DOUBLE," +
				FIELD_TEMPERATURE_TEXT + " VARCHAR(100)," +
				FIELD_TEMPERATURE_ICON + " VARCHAR(5)," +
				FIELD_TEMPERATURE_UPDATED + " VARCHAR(1)," +
				FIELD_NEAREST_MYPLACE + " INTEGER," +
				FIELD_NEAREST_MYPLACE_DISTANCE + " DOUBLE" + 
				")";
	}
	
	/**
	 * Uses the same level-to-column mapping as the fall-through switch in saveAsPerPriority. Any
	 * priority other than 1 to 7 maps to COUNTRY_NAME, just as the default branch there does.
	 */
	public static String getPriorityField(int intPriority){
		switch(intPriority){
			case 1: return FIELD_PREMISES;
				
			case 2: return FIELD_SUB_THOROUGHFARE;
				
			case 3: return FIELD_THOROUGHFARE;
			
			case 4: return FIELD_SUB_LOCALITY1;
			
			case 5: return FIELD_LOCALITY;
			
			case 6: return FIELD_SUB_ADMIN_AREA;
			
			case 7: return FIELD_ADMIN_AREA;
			
			default: return FIELD_COUNTRY_NAME;
		}
	} 
	
	/**
	 * Each statement adds one column that getCreateTable already creates. SQLite rejects ADD
	 * COLUMN for a column that is already present, so these statements fail on a table built from
	 * the current getCreateTable.
	 */
	public static String[] getUpgrades(){
		return new String[]{ 
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_LAST_SEEN_LAT + " DOUBLE",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_LAST_SEEN_LON + " DOUBLE",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_LOCATION_ALT + " DOUBLE",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_ALTITUDE_UPDATED + " VARCHAR(1)",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_TEMPERATURE + " DOUBLE",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_TEMPERATURE_TEXT + " VARCHAR(100)",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_TEMPERATURE_ICON + " VARCHAR(5)", 
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_TEMPERATURE_UPDATED + " VARCHAR(1)",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_NEAREST_MYPLACE + " INTEGER",
			"ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_NEAREST_MYPLACE_DISTANCE + " DOUBLE",
		};
	}
	
}
