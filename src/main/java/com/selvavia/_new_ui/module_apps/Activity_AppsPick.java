/*
 * Hosts Fragment_Apps as a picker, with controls hidden and the add item removed from the menu so
 * the picker cannot open another picker.
 */
package main.java.com.selvavia._new_ui.module_apps;

import android.os.Bundle;
import android.view.Menu;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;

public class Activity_AppsPick extends Activity_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getExtras below, which returns a copy, so the fragment's arguments carry
        // pickMode; it defaults to true, and an explicit false from the caller is kept.
        getIntent().putExtra("pickMode", getIntent().getBooleanExtra("pickMode", true));

        setModeToContent();
        setContainerView(0, R.menu.ja_menu_add_close);
        hideControls();
        setHandles(true, true);

        Bundle argBundle = getIntent().getExtras();

        attachFragment(Fragment_Apps.newInstance(argBundle), true, R.string.label_module_apps, null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.action_add);
        return super.onPrepareOptionsMenu(menu);
    }
}
