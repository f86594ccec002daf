/*
 * Hosts the motherhood screen: it sets up the base activity's content mode, menu and handles,
 * shows Fragment_Motherhood with the intent's extras, and forwards view clicks to the first
 * attached fragment.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood;

import android.os.Bundle;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;

public class Activity_Motherhood extends Activity_Main{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModeToContent();
        setContainerView(0, R.menu.__motherhood);
        setHandles(true, true);
        //Here the current activity is being started with the help of fragments
        attachFragment(Fragment_Motherhood.newInstance(getIntent().getExtras()), false, 0, null);
    }
    @Override
    public void onClick(View v) {
        // If no fragment is attached, or the first one is not a FragmentEx, the exception is
        // printed and the click is ignored.
        try {
            ((FragmentEx) getSupportFragmentManager().getFragments().get(0)).onClick(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
