/*
 * Hosts Fragment_Assets as a picker with controls hidden and the __assets menu minus its add item.
 * pickMode is set true unless the caller passed it as false, before getExtras copies the extras
 * into the fragment's arguments.
 */
package main.java.com.selvavia._new_ui.module_assets;

import android.os.Bundle;
import android.view.Menu;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;

public class Activity_AssetPick extends Activity_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().putExtra("pickMode", getIntent().getBooleanExtra("pickMode", true));

        setModeToContent();
        setContainerView(0, R.menu.__assets);
        hideControls();
        setHandles(true, true);

        Bundle argBundle = getIntent().getExtras();

        attachFragment(Fragment_Assets.newInstance(argBundle), true, R.string.label_module_assets, null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.action_add);
        return super.onPrepareOptionsMenu(menu);
    }
}
