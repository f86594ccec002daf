/*
 * Hosts one fragment chosen by the integer "tag" extra through Modules.getFragment, which also
 * receives all of the intent's extras. onCreate sets up the base container, adds the share menu
 * only in one case and sets the title from the "title" extra. Clicks and the share action are
 * passed on to the first fragment in the fragment manager.
 */
package main.java.com.selvavia._new_ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Activity_FragmentActivity extends Activity_Base
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int tag = getIntent().getIntExtra("tag", 0);

        int menuId = 0;

        // share menu only for module tag 100 when a custom command is requested
        if (tag == 100 && getIntent().getBooleanExtra("CUSTOM_CMD", false))
            menuId = R.menu.__memocard_share;

        setModeToContent();
        setContainerView(0, menuId);
        hideControls();
        setHandles(true, true);
        attachFragment(Modules.getFragment(tag, getIntent().getExtras()), true, R.string.label_search_for, null);

        setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // The close button is handled here first and never reaches the base class or the
            // fragment.
            if (v.getId() == R.id.imgBtnClose)
            {
                onBackPressed();
                return;
            }

            // After the base class handles the click, it is also passed to the first attached
            // fragment; if there is none or it is not a FragmentEx, the exception is printed and
            // ignored.
            super.onClick(v);

            try
            {
                ((FragmentEx) getSupportFragmentManager().getFragments().get(0)).onClick(v);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } catch (Exception e)
        {
            Log.e("onClick", e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            // The toolbar's home arrow and the cancel action both behave like back.
            case R.id.action_cancel:
                onBackPressed();
                return true;
            // Share asks the hosted fragment to run processCmd; with no return here, control falls
            // through to the superclass, whose result is returned.
            case R.id.action_share:
                try
                {
                    ((FragmentEx) getSupportFragmentManager().getFragments().get(0)).processCmd();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
        }

        return super.onOptionsItemSelected(item);
    }
}
