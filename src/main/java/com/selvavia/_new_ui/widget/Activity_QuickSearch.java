/*
 * A translucent quick-search screen. Submitting from the keyboard or the search button opens
 * Activity_Search with the trimmed query and closes this screen, and a blank query gets a toast
 * instead. Tapping blank space closes the screen, and another button launches the app's entry
 * activity. showSearchWindow is static, so other code can open the search screen with a query and
 * optional extras.
 */
package main.java.com.selvavia._new_ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_search.Activity_Search;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_QuickSearch extends Activity
{
    private Context context;
    private EditText edSearchFor;
    private ImageButton imgbtnClearSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is inflated with this theme.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.ja_activity_quick_search);
        context = this;

        // Fills the shared context only when it is empty; an existing one is kept.
        ActivityEx.appContext = (ActivityEx.appContext == null ? context : ActivityEx.appContext);

        edSearchFor = findViewById(R.id.edSearchFor);
        imgbtnClearSearch = findViewById(R.id.imgbtnClearSearch);

        // Puts the cursor after any initial text.
        edSearchFor.setSelection(edSearchFor.getText().length());
        edSearchFor.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                imgbtnClearSearch.setVisibility(edSearchFor.getText().length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        edSearchFor.setOnEditorActionListener((v, actionId, event) ->
        {
            if (edSearchFor.getText().toString().trim().equals(""))
            {
                MsgHelper.ToastIt(context, Lang.getString(context, R.string.msg_empty_search));
                // Returning false leaves the editor action unhandled, so no search starts.
                return false;
            }
            EditFx.hideFocus(context, edSearchFor);
            showSearchResult();
            return true;
        });
        imgbtnClearSearch.setVisibility(edSearchFor.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches taps by view id; any other id is ignored.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.imgbtnOpenApp:
                // The launch intent for this package; when none exists a toast is shown and this
                // screen stays open.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                if (intent != null)
                {
                    startActivity(intent);
                    finish();
                }
                else
                {
                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_unable_to_start));
                }
                break;

            case R.id.llBlankSpace1:
            case R.id.llBlankSpace2:
                EditFx.hideFocus(context, edSearchFor);
                finish();
                break;

            case R.id.imgbtnClearSearch:
                edSearchFor.setText("");
                break;

            case R.id.imgbtnStartSearch:
                showSearchResult();
                break;
        }
    }

    /**
     * Repeats the blank check because the search button reaches here without the editor listener.
     */
    private void showSearchResult()
    {
        if (edSearchFor.getText().toString().trim().equals(""))
        {
            MsgHelper.ToastIt(context, Lang.getString(context, R.string.msg_empty_search));
            return;
        }
        EditFx.hideFocus(context, edSearchFor);
        showSearchWindow(context, edSearchFor.getText().toString().trim());
        finish();
    }

    public static void showSearchWindow(Context context, String searchQuery)
    {
        showSearchWindow(context, searchQuery, null);
    }

    public static void showSearchWindow(Context context, String searchQuery, Bundle extras)
    {
        try
        {
            // The application context has no task, so NEW_TASK is required; CLEAR_TOP removes
            // activities above an existing Activity_Search in that task.
            Intent intent = new Intent(context.getApplicationContext(), Activity_Search.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (extras != null)
                intent.putExtras(extras);
            // Added after the extras, so a "searchString" inside extras is replaced by the query.
            intent.putExtra("searchString", searchQuery);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            // Failures are only logged; the caller gets no signal.
            Log.e("showSearchWindow", e.toString());
        }
    }
}
