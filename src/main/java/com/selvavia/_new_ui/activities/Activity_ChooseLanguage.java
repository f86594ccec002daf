/*
 * Lists six languages, ticks the one saved under the "LANG" preference, and lets the user move the
 * tick by tapping a row. Tapping only records the index; the code is written to "LANG", "LANG_SET"
 * is set and Lang is re-initialised only on Continue or back. With the "RESTART" extra, Continue
 * saves and restarts the app, and back leaves without saving. Without it, Continue goes through
 * onBackPressed, which does the saving. Static helpers let other screens check whether a language
 * was chosen and open this chooser.
 */
package main.java.com.selvavia._new_ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class Activity_ChooseLanguage extends AppCompatActivity
{
    /**
     * One Bundle per language with the keys "language", "code" and "flag"; a row's index here is
     * the same position the adapter and mPosition use.
     */
    ArrayList<Bundle> languageList;
    RecyclerListAdapter<Bundle> languageAdapter;
    FastScrollRecyclerView languageView;

    /**
     * Index of the ticked row; it stays 0 (English) when the saved code matches none of the six.
     */
    int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_choose_language);

        languageView = findViewById(R.id.languageView);

        String savedLangCode = Pref.init(this).getString("LANG", "en");
        // A stored empty value is treated like a missing one and falls back to English.
        if (savedLangCode == null || savedLangCode.equals(""))
        {
            savedLangCode = "en";
        }


        languageList = new ArrayList<>();

        Bundle lang1 = new Bundle();
        lang1.putString("language", "English");
        lang1.putString("code", "en");
        lang1.putInt("flag", R.drawable.flag_great_britain);

        // Each of these ternaries overwrites mPosition only when its code matches, so after all
        // six it holds the saved language's index; for example "ta" gives 4, while "fr" leaves 0.
        mPosition = (("en").equals(savedLangCode) ? 0 : mPosition);
        languageList.add(lang1);

        Bundle lang2 = new Bundle();
        lang2.putString("language", "Spanish");
        lang2.putString("code", "es");
        lang2.putInt("flag", R.drawable.flag_spain);

        mPosition = (("es").equals(savedLangCode) ? 1 : mPosition);
        languageList.add(lang2);

        Bundle lang3 = new Bundle();
        lang3.putString("language", "Hindi - India");
        lang3.putString("code", "hi");
        lang3.putInt("flag", R.drawable.flag_india);

        mPosition = (("hi").equals(savedLangCode) ? 2 : mPosition);
        languageList.add(lang3);

        Bundle lang4 = new Bundle();
        lang4.putString("language", "Kannada - India");
        lang4.putString("code", "kn");
        lang4.putInt("flag", R.drawable.flag_india);

        mPosition = (("kn").equals(savedLangCode) ? 3 : mPosition);
        languageList.add(lang4);

        Bundle lang5 = new Bundle();
        lang5.putString("language", "Tamil - India");
        lang5.putString("code", "ta");
        lang5.putInt("flag", R.drawable.flag_india);

        mPosition = (("ta").equals(savedLangCode) ? 4 : mPosition);
        languageList.add(lang5);

        Bundle lang6 = new Bundle();
        lang6.putString("language", "Malayalam - India");
        lang6.putString("code", "ml");
        lang6.putInt("flag", R.drawable.flag_india);

        mPosition = (("ml").equals(savedLangCode) ? 5 : mPosition);
        languageList.add(lang6);

        // Reuses a row layout that has a remove button; the binder below turns that button into
        // the tick mark.
        this.languageAdapter = new RecyclerListAdapter<Bundle>(this, languageView, R.layout.__lv_list_with_delete, languageList, null, new RecyclerListAdapter.Binder()
        {
            @Override
            public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder view, int position)
            {
                try
                {
                    TextView tvName = view.mItemView.findViewById(R.id.tvName);
                    ImageButton imgBtnTick = view.mItemView.findViewById(R.id.btnRemove);

                    tvName.setText(languageList.get(position).getString("language"));
                    imgBtnTick.setImageResource(R.drawable.__tick_mark_inverted_72dp);
                    // Only the row at mPosition shows the tick; INVISIBLE keeps the button's space
                    // so every row keeps the same layout.
                    imgBtnTick.setVisibility(((position == mPosition) ? View.VISIBLE : View.INVISIBLE));
                } catch (Exception e)
                {
                }
            }

            @Override
            public boolean onItemMove(RecyclerListAdapter adapter, int srcPosition, int dstPosition)
            {
                // Returning false here and in onItemDismiss refuses drag reordering and swipe
                // removal.
                return false;
            }

            @Override
            public boolean onItemDismiss(RecyclerListAdapter adapter, int position)
            {
                return false;
            }

            @Override
            public void onClick(RecyclerListAdapter adapter, View view, int position)
            {
                // Nothing is saved yet; rebinding every row moves the tick to the tapped language.
                mPosition = position;
                languageAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onLongClick(RecyclerListAdapter adapter, View view, int position)
            {
                return false;
            }
        });

        languageAdapter.notifyDataSetChanged();
    }

    public void onClick(View v)
    {
        try
        {
            if (v.getId() == R.id.btnContinue)
            {
                if (getIntent().getBooleanExtra("RESTART", false))
                {
                    // The code is stored and "LANG_SET" marked before Lang.initialize and the
                    // restart run.
                    Pref.init(this).setString("LANG", languageList.get(mPosition).getString("code"));
                    Pref.init(this).setBoolean("LANG_SET", true);

                    Lang.initialize(getApplicationContext());

                    PermissionManager.restartApp(this, true);
                }
                else
                {
                    // Without "RESTART", Continue relies on onBackPressed to save the choice.
                    onBackPressed();
                }
            }
        } catch (Exception e)
        {
            Log.e("onClick", e.toString());
        }
    }

    @Override
    public void onBackPressed()
    {
        // When "RESTART" is set, pressing back skips saving, so the previous language stays in
        // effect.
        if (!getIntent().getBooleanExtra("RESTART", false))
        {
            Pref.init(this).setString("LANG", languageList.get(mPosition).getString("code"));
            Pref.init(this).setBoolean("LANG_SET", true);

            Lang.initialize(getApplicationContext());
        }
        super.onBackPressed();
    }

    public static boolean IsLanguageSet(Context context)
    {
        try
        {
            // Calling this also re-initialises Lang as a side effect; it returns false if the flag
            // was never written or if anything throws.
            Lang.initialize(context.getApplicationContext());
            return Pref.init(context).getBoolean("LANG_SET", false);
        } catch (Exception e)
        {
            Log.e("IsLanguageSet", e.toString());
        }
        return false;
    }

    public static void ShowLanguageChooser(Context context)
    {
        try
        {
            // The context must be an Activity; any other context makes the cast throw, which is
            // caught and logged. The caller receives request code 21212, and this class never
            // calls setResult.
            Intent intent = new Intent(context, Activity_ChooseLanguage.class);
            ((Activity) context).startActivityForResult(intent, 21212);
        } catch (Exception e)
        {
            Log.e("ShowLanguageChooser", e.toString());
        }
    }
}
