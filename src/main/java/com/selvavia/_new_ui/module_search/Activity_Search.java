/*
 * Hosts one search fragment: onCreate sets up the inherited Activity_Main shell in content mode
 * with the base menu, then attaches Fragment_Search, built from the launching intent's extras,
 * with a common filter set.
 */
package main.java.com.selvavia._new_ui.module_search;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.filters.Filters_Common;

public class Activity_Search extends Activity_Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setSearchBarToSearchMode(false);
        setModeToContent();

        setContainerView(0, R.menu.__base);
        setHandles(true, true);
        attachFragment(Fragment_Search.newInstance(getIntent().getExtras()),
                true, R.string.search_everywhere, new Filters_Common(this));

    }

}
