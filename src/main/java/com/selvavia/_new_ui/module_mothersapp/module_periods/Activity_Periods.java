/*
 * Hosts Fragment_Periods in the main screen frame, passing along the intent's extras, and forwards
 * clicks to it.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods;

import android.os.Bundle;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Periods extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setContainerView(0, R.menu.__periods);
        setHandles(true, true);
        attachFragment(Fragment_Periods.newInstance(getIntent().getExtras()), false, 0, null);
    }

    @Override
    public void onClick(View view) {
        try {
            // Clicks go to the first fragment in the support fragment manager; an empty list or a
            // fragment that is not a FragmentEx throws, and the stack trace is printed.
            FragmentEx currentFragment = (FragmentEx) getSupportFragmentManager().getFragments().get(0);
            currentFragment.onClick(view);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
