/*
 * Keeps a lullaby language filter in mFilterData under an ID key and a display-name key, and moves
 * it between the stored data and the language field. attach looks up the views, fills them from
 * the data, then routes clicks to onClick. A click on the language field builds a single-choice
 * dialog from the distinct languages of the loaded lullabies; picking one writes the field's text
 * and tag and applies the filter. The add button instead opens an audio picker. The filter clause
 * itself comes entirely from the base class.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.Lullaby;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.LullabySource;

public class Filters_Lullaby extends Filters_Base {

    public LinearLayout llFiltersLullaby;
    public EditText edFilterLullabyLanguage;
    public Button btnAddLullaby;

    public Filters_Lullaby(ActivityEx context) {
        super(context);
    }

    @Override
    public void resetFilter() {
        // The base state is reset first, then init puts the Any defaults back into the language
        // keys.
        super.resetFilter();
        init();
    }

    @Override
    public void attach() {

        // Views are found and filled from mFilterData before the listeners are attached and before
        // the base attach runs.
        llFiltersLullaby = mContext.findViewById(R.id.llFiltersLullaby);
        edFilterLullabyLanguage = mContext.findViewById(R.id.edFilterLullabyLanguage);
        btnAddLullaby=mContext.findViewById(R.id.btnAddLullaby);

        dataToView();

        // Attach Event
        edFilterLullabyLanguage.setOnClickListener(this);
        btnAddLullaby.setOnClickListener(this);

        super.attach();
    }

    public void init() {

        // An empty ID is the no-language state, which hasFilter treats as inactive.
        mFilterData.putString("LULLABY_LANG_ID", "");
        mFilterData.putString("LULLABY_LANG_NAME", Lang.getString(mContext, R.string.any));

        super.init();
        return;
    }

    @Override
    public void dataToView() {

        if (edFilterLullabyLanguage != null) {

            // The tag holds the language ID and the text holds its name. showLanguages and
            // viewToData both read the tag, so it has to be set here before either of them runs.
            edFilterLullabyLanguage.setTag(mFilterData.getString("LULLABY_LANG_ID", ""));
            edFilterLullabyLanguage.setText(mFilterData.getString("LULLABY_LANG_NAME", Lang.getString(mContext, R.string.any)));
        }

        super.dataToView();
        return;
    }

    public void viewToData() {

        if (edFilterLullabyLanguage != null) {

            // getTag() must already be non-null. The ID is trimmed, so the single space used for
            // Any in showLanguages is stored as an empty ID.
            mFilterData.putString("LULLABY_LANG_ID", edFilterLullabyLanguage.getTag().toString().trim());
            mFilterData.putString("LULLABY_LANG_NAME", edFilterLullabyLanguage.getText().toString());
        }

        super.viewToData();
        return;
    }

    @Override
    public void onClick(View v) {

        // An exception from either action is printed and swallowed, so it never leaves the click
        // handler.
        try {
            switch (v.getId()) {

                case R.id.edFilterLullabyLanguage:

                    showLanguages();
                    break;
                case R.id.btnAddLullaby:
                    // Opens a chooser for picking audio. The result goes back to mContext with the
                    // code REQ_ADD_LULLABY, not to this class.
                    Intent GalIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    GalIntent.setType("audio/*");
                    mContext.startActivityForResult(Intent.createChooser(GalIntent, "Select Song"), ActivityEx.REQ_ADD_LULLABY);
                    break;
                default:
                    super.onClick(v);
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return;
    }

    private void showLanguages() {

        String PrevLanguage = edFilterLullabyLanguage.getTag().toString();

        LullabySource _LullabySource = new LullabySource();
        _LullabySource.getLullabies(mContext,true);
        ArrayList<Lullaby> _LullabyList = _LullabySource.lullabyList;

        // Sorting by LANGUAGE lists the languages in the case-sensitive order of String.compareTo.
        Collections.sort(_LullabyList, new Comparator<Lullaby>() {
            @Override
            public int compare(Lullaby lhs, Lullaby rhs) {

                return lhs.LANGUAGE.compareTo(rhs.LANGUAGE);
            }
        });

        StringBuilder LanguageNames = new StringBuilder();
        StringBuilder LanguageIds = new StringBuilder();
        int SelectedLanguage = 0;

        ArrayList _Languages = new ArrayList();

        // Entry 0 is always Any with a blank ID. Each real language therefore sits at its
        // _Languages index plus one.
        LanguageNames.append("Any");
        LanguageIds.append(" ");

        for (int i = 0, ln = _LullabyList.size(); i < ln; i++) {

            Lullaby _Lullaby = _LullabyList.get(i);

            if(TextUtils.isEmpty(_Lullaby.LANGUAGE))
                continue;

            // indexOf keeps only the first occurrence of each language. For example, the sorted
            // list English, English, Spanish gives _Languages [English, Spanish].
            if (_Languages.indexOf(_Lullaby.LANGUAGE) < 0) {

                _Languages.add(_Lullaby.LANGUAGE);

                if (TextUtils.equals(_Lullaby.LANGUAGE, PrevLanguage)) {

                    // Pre-selects the previous choice. With PrevLanguage Spanish, index 1 + 1 = 2
                    // selects Spanish in [Any, English, Spanish]. If nothing matches, the
                    // selection stays at 0, which is Any.
                    SelectedLanguage = _Languages.indexOf(_Lullaby.LANGUAGE) + 1;
                }

                LanguageNames.append(",").append(_Lullaby.LANGUAGE);
                LanguageIds.append(",").append(_Lullaby.LANGUAGE);
            }
        }

        // Names and Ids are built by the same appends, so the same index in each array refers to
        // the same choice.
        final String[] Names = LanguageNames.toString().split(",");
        final String[] Ids = LanguageIds.toString().split(",");

        new AlertDialog.Builder(mContext).setTitle(R.string.action_languages).setSingleChoiceItems(Names, SelectedLanguage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The choice is written to the field's text and trimmed tag, then the filter is
                // applied and the dialog closes.
                edFilterLullabyLanguage.setText(Names[which]);
                edFilterLullabyLanguage.setTag(Ids[which].trim());

                applyFilter();

                dialog.dismiss();
            }
        }).setNegativeButton(R.string.action_cancel, null).show();

        return;
    }

    public boolean hasFilter() {
        // The filter is active when the base filter is active or a language ID is stored. The Any
        // choice stores an empty ID, so on its own it counts as inactive.
        return (super.hasFilter() || !mFilterData.getString("LULLABY_LANG_ID", "").isEmpty());
    }

    public String getFilter(int filter_type) {

        // Adds no language clause of its own and returns the base result unchanged.
        return super.getFilter(filter_type);
    }

    public String getFilter() {

        // Passes 50 as the filter type.
        return getFilter(50);
    }
}
