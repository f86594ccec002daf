/*
 * Opens the contact groups screen. It ensures the intent carries a VIEW_MODE extra, sets up the
 * layout and menu, attaches a Fragment_ContactGroups built from those extras, and then lets
 * Activity_Login show its phone warning for this entry point.
 */
package main.java.com.selvavia._new_ui.module_contact_groups;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;

public class Activity_ContactGroups extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int viewMode = getIntent().getIntExtra("VIEW_MODE", Fragment_ContactGroups._VIEW_MODE_EDIT);
        // Writes the resolved mode back, defaulting to edit mode, so the extras passed to the
        // fragment below always include VIEW_MODE.
        getIntent().putExtra("VIEW_MODE", viewMode);

        setModeToContent();
        setContainerView(0, R.menu.__contact_groups);

        setHandles(true, true);

        attachFragment(Fragment_ContactGroups.newInstance(getIntent().getExtras()), true, R.string.label_contact_groups, null);

        //prompt
        Activity_Login.checkPhoneWarningAndShow(context, Activity_Login.WR_FROM_GRP);

    }

}
