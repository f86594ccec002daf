/*
 * Translates planning values into display names using two parallel string-array resources read
 * through the shared app context. A value's position in the values array picks the name at the
 * same position. Each call reloads the arrays, and getPlanningIndex gives -1 for an unknown value.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Arrays;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;

public class PriorityList {

	public static int getPlanningIndex(String val) {
		return getPlanningForValues().indexOf( val );
	}	
	public static String getPlanningName(String val) {
		int i = getPlanningForValues().indexOf(val);		
		// Unknown values are returned as given.
		return (i ) >= 0 ? getPlanningForNames().get(i) : val;
	}
	public static ArrayList<String> getPlanningForNames() {
        String[] items =ActivityEx.appContext.getResources().getStringArray(R.array.todo_planning_for);
		return new ArrayList<String>(Arrays.asList(items));
	}

	public static ArrayList<String> getPlanningForValues() {
		String[] items = ActivityEx.appContext.getResources().getStringArray(R.array.todo_planning_for_values);
		return new ArrayList<String>(Arrays.asList(items));
	}
}
