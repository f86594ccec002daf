/*
 * Builds a five-slot bottom action bar inside a given LinearLayout, with one inflated IconButton
 * per slot, and turns taps into either a tab switch or the start of a separate activity. draw()
 * clears the layout and rebuilds the item list in order, and each button is tagged with its list
 * index. onClick parses that tag back and hands it to setChecked, which branches on the item's
 * module value. A real module updates the checked state, notifies the OnButtonSelected listener
 * and records the index in the owning activity's CURRENT_BOTTOM_BAR_TAB, while module -1 starts
 * the item's activity class instead.
 */
package main.java.com.selvavia._new_ui.base.base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.anees4ever.iconbutton.IconButton;
import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Activity_Base_BottomBar implements View.OnClickListener
{
    /**
     * Owning activity, used to inflate buttons and resolve colors; its CURRENT_BOTTOM_BAR_TAB
     * field is read and written by setChecked.
     */
    private final Activity_Main mContext;
    private final LinearLayout mBottomActionBar;
    /**
     * Rebuilt on every draw(), so a list index equals the tag stored on the matching button only
     * while items are appended in order.
     */
    private ArrayList<BottomBarItem> alBottomBarIcons;
    /**
     * Optional listener; when it is null, selecting a tab still updates the checks and the current
     * tab, but no one is notified.
     */
    private OnButtonSelected mOnButtonSelected;


    public void setOnButtonSelected(OnButtonSelected onButtonSelected)
    {
        mOnButtonSelected = onButtonSelected;
    }

    public interface OnButtonSelected
    {
        /**
         * button is the item's index in the bar; module is its Modules constant, which is never -1
         * here because -1 items start an activity instead.
         */
        void selected(int button, int module);
    }

    /**
     * One bar slot; module -1 marks an item that opens activityClass instead of switching tabs.
     */
    public static class BottomBarItem
    {
        int position;
        int text;
        int icon;
        int module;
        Class activityClass;
        IconButton iconButton;

        BottomBarItem(int position, int text, int icon, int module, Class activityClass, IconButton iconButton)
        {
            this.position = position;
            this.text = text;
            this.icon = icon;
            this.module = module;
            this.activityClass = activityClass;
            this.iconButton = iconButton;

            if(this.iconButton != null) {
                // The position is stored as a string tag, and onClick turns it back into an index
                // with Integer.parseInt.
                this.iconButton.setTag("" + position);
                // Text 0 means the button shows only an icon, as in the voice slot, so its label
                // is blanked.
                if (text > 0) {
                    this.iconButton.setText(text);
                }
                else{
                    this.iconButton.setText("");
                }
                this.iconButton.setIcon(icon);
            }
        }
    }

    public Activity_Base_BottomBar(Activity_Main activityMain, LinearLayout linearLayout)
    {
        mContext = activityMain;
        mBottomActionBar = linearLayout;
        // The bar is drawn at construction, so it already has items before any setChecked call.
        draw();
    }

    public void draw()
    {
        try {
            // Old views are removed first so that a repeated draw() keeps the layout children in
            // step with the fresh alBottomBarIcons list.
            mBottomActionBar.removeAllViews();

            alBottomBarIcons = new ArrayList<>();
            addItem(R.string.label_home, R.drawable.__bottombar_home, Modules.HOME_HOME, null);
            addItem(R.string.label_modules, R.drawable.__bottombar_modules, Modules.HOME_MODULES, null);
            // The voice slot (index 2) has no label and module -1, so tapping it opens
            // Activity_VoiceGuide without changing the selected tab.
            addItem(0, R.drawable.__bottombar_voice, -1, Activity_VoiceGuide.class);
            addItem(R.string.label_calendar, R.drawable.__bottombar_calendar, Modules.HOME_CALENDAR, null);
            addItem(R.string.label_options, R.drawable.__bottombar_options, Modules.HOME_OPTIONS, null);
        }catch (Exception ex) { ex.printStackTrace(); }
    }

    private void addItem(int text, int icon, int module, Class activityClass)
    {
        try {
            IconButton aButton = getAButton();
            alBottomBarIcons.add(new BottomBarItem(alBottomBarIcons.size(), text, icon, module, activityClass, aButton));
            mBottomActionBar.addView(aButton);
            // Params are read after addView because a button inflated with a null parent only gets
            // LinearLayout params once it is added.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) aButton.getLayoutParams();
            // Zero width with weight 1 splits the bar equally; with five items, each takes one
            // fifth of the width.
            layoutParams.width = 0;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.weight = 1;
            aButton.setLayoutParams(layoutParams);
            aButton.setOnClickListener(this);

            // Only labelled buttons are tinted white; the tint is posted so it runs after the
            // current UI pass.
            if(text != 0)
                aButton.post(() -> {
                    aButton.setIconTint(mContext.getResources().getColor(R.color.text_color_white));
                });
        }catch (Exception ex) { ex.printStackTrace(); }
    }

    private IconButton getAButton()
    {
        return (IconButton) LayoutInflater.from(mContext).inflate(R.layout.__activity_base_bottombar_icon, null);
    }

    @Override
    public void onClick(View view) {
        try {
            // A tag that does not parse to an index throws, and the exception is caught and
            // printed.
            setChecked(Integer.parseInt(view.getTag().toString()), true);
        }catch (Exception ex) { ex.printStackTrace(); }
    }

    public void setChecked(int index, boolean navigate)
    {
        try{
            // Index -1 unchecks every button without navigating.
            if (index == -1) {
                clearChecks(index);
            } else {
                if (alBottomBarIcons.get(index).module != -1) {

                    // The flag is computed from the previous tab before CURRENT_BOTTOM_BAR_TAB is
                    // overwritten below; for example, leaving tab 0 stores false.
                    Pref.init(mContext).setBoolean("HELPGUIDE_SHOW", mContext.CURRENT_BOTTOM_BAR_TAB != 0);

                    clearChecks(index);
                    if (navigate && mOnButtonSelected != null)
                        mOnButtonSelected.selected(index, alBottomBarIcons.get(index).module);
                    mContext.CURRENT_BOTTOM_BAR_TAB = index;
                } else {
                    // For activity items, navigate true starts the activity and leaves the checks
                    // unchanged, while navigate false only marks the item as checked.
                    if (navigate) {
                        {
                            if (alBottomBarIcons.get(index).activityClass != null) {
                                Intent intent = new Intent(mContext, alBottomBarIcons.get(index).activityClass);
                                mContext.startActivity(intent);
                            }
                        }
                    } else {
                        clearChecks(index);
                    }
                }
            }
        }catch (Exception ex) { ex.printStackTrace(); }
    }

    private void clearChecks(int index)
    {
        try{
            // Every button is unchecked before the chosen one is checked, so at most one button
            // shows as checked.
            for (BottomBarItem item : alBottomBarIcons)
                item.iconButton.setChecked(false);
            if (index >= 0)
                alBottomBarIcons.get(index).iconButton.setChecked(true);
        }catch (Exception ex) { ex.printStackTrace(); }
    }
}
