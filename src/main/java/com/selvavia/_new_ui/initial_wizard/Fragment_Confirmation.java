/*
 * Shows the wizard's explanation screen for one of four setup steps chosen by the MODE argument:
 * repeated calls, one-time calls, media tracking or assets. The user can set the step up now,
 * decline it, or skip the whole wizard. init picks the icon, title and message for the mode. A
 * single click listener first records the current step as done in Settings and then navigates
 * through the host's Interface_Fragment. Steps run in order 1 to 4: declining shows the next
 * step's message, setting up opens this step's entry screen, and back returns to the previous
 * step's message or ends the wizard from step 1.
 */
package main.java.com.selvavia._new_ui.initial_wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Fragment_Confirmation extends FragmentEx {

    private boolean attached = false;

    public Interface_Fragment mainFragment;
    public View view;
    public Context context;
    public SQLiteDatabase Db;
    public int MODE;

    /**
     * Argument key for the step; the values below fix the wizard order used by the click and back
     * handling.
     */
    public static final String _MODE = "MODE";
    public static final int MODE_REPEATED_CALLS = 1;
    public static final int MODE_ONETIME_CALLS = 2;
    public static final int MODE_MEDIA_TRACKING = 3;
    public static final int MODE_ASSETS = 4;

    @Override
    public void onAttach(Activity ctx) {
        super.onAttach(ctx);
        attached = true;
        context = ctx;
        if (!(ctx instanceof Interface_Fragment)) {
            throw new ClassCastException("Activity must implement Activity Interface");
        }
        Db = ActivityEx.Db;
        // settings must exist before any click, since every click writes a step flag through it.
        settings = new Settings(ctx, Db);
        mainFragment = (Interface_Fragment) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!attached) {
            onAttach(getActivity());
        }
        view = inflater.inflate(R.layout.__activity_start_init_calls_msg, null);
        super.view = view;

        init();
        return view;
    }

    private void init() {
        try {
            // Defaults to the first step when the argument is absent.
            MODE = getArgumentInt(_MODE, MODE_REPEATED_CALLS);

            Button btnSkipWizzard = view.findViewById(R.id.btnSkipWizzard);
            // OR-ing keeps the existing paint flags and adds only the underline.
            btnSkipWizzard.setPaintFlags(btnSkipWizzard.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            Button btnNoThanks = view.findViewById(R.id.btnNoThanks);
            btnNoThanks.setPaintFlags(btnNoThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            view.findViewById(R.id.btnSetNow).setOnClickListener(mOnClick);
            btnSkipWizzard.setOnClickListener(mOnClick);
            btnNoThanks.setOnClickListener(mOnClick);

            ImageView imgIcon = view.findViewById(R.id.imgIcon);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            TextView tvMessage = view.findViewById(R.id.tvMessage);

            // A MODE outside 1 to 4 matches no case, so the layout's own icon and text stay.
            switch (MODE) {
                case MODE_REPEATED_CALLS:
                    imgIcon.setImageResource(R.drawable.banner_startup_init);
                    tvTitle.setText(R.string.label_repeated_calls);
                    tvMessage.setText(R.string.msg_repeated_calls_message);
                    break;
                case MODE_ONETIME_CALLS:
                    imgIcon.setImageResource(R.drawable.banner_startup_init);
                    tvTitle.setText(R.string.label_reminder_for_calls);
                    tvMessage.setText(R.string.msg_onetime_calls_message);
                    break;
                case MODE_MEDIA_TRACKING:
                    imgIcon.setImageResource(R.drawable.attach_icon_image);
                    tvTitle.setText(R.string.title_activity_media_tracking);
                    tvMessage.setText(R.string.msg_wizard_media_track);
                    break;
                case MODE_ASSETS:
                    // Only the assets icon is tinted red. When PermissionManager.is21() is true a
                    // tint list is used, otherwise a color filter is applied.
                    final int color = getResources().getColor(android.R.color.holo_red_dark);
                    imgIcon.setImageResource(R.drawable.common_full_open_on_phone);
                    if (PermissionManager.is21()) imgIcon.setImageTintList(ColorStateList.valueOf(color));
                    else imgIcon.setColorFilter(color);
                    tvTitle.setText(R.string.label_module_assets);
                    tvMessage.setText(R.string.msg_wizzard_asset_mobile_info);
                    break;
            }

        } catch (Exception ex) {
            Log.e("init", ex.toString());
        }
    }

    /**
     * One listener serves all three buttons. The step flag is written before the button is
     * checked, so even Set now marks the step as done.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                switch (MODE) {
                    case MODE_REPEATED_CALLS:
                        settings.setSettingBoolean("INIT_DATA_CALL_R", true);
                        break;
                    case MODE_ONETIME_CALLS:
                        settings.setSettingBoolean("INIT_DATA_CALL_O", true);
                        break;
                    case MODE_MEDIA_TRACKING:
                        settings.setSettingBoolean("INIT_DATA_MEDIA", true);
                        break;
                    case MODE_ASSETS:
                        settings.setSettingBoolean("INIT_DATA_ASSETS", true);
                        break;
                }
                // For example, with MODE 2 and No thanks, INIT_DATA_CALL_O is set and then
                // proceed_Media_OneTime_Msg(1) shows the media step's message.
                switch (view.getId()) {
                    case R.id.btnNoThanks:
                        switch (MODE) {
                            case MODE_REPEATED_CALLS:
                                mainFragment.proceed_Calls_OneTime_Msg(1);
                                break;
                            case MODE_ONETIME_CALLS:
                                mainFragment.proceed_Media_OneTime_Msg(1);
                                break;
                            case MODE_MEDIA_TRACKING:
                                mainFragment.proceed_Assets_OneTime_Msg(1);
                                break;
                            case MODE_ASSETS:
                                // Declining the last step ends the wizard instead of moving on.
                                mainFragment.finishInitialWizard();
                                break;
                        }
                        break;

                    case R.id.btnSetNow:
                        switch (MODE) {
                            case MODE_REPEATED_CALLS:
                                mainFragment.proceed_Calls_Repeated_Entry();
                                break;
                            case MODE_ONETIME_CALLS:
                                mainFragment.proceed_Calls_OneTime_Entry();
                                break;
                            case MODE_MEDIA_TRACKING:
                                mainFragment.proceed_Media_OneTime_Entry();
                                break;
                            case MODE_ASSETS:
                                mainFragment.proceed_Assets_OneTime_Entry();
                                break;
                        }
                        break;

                    case R.id.btnSkipWizzard:
                        // Skip marks every step done, whatever the current mode, before ending the
                        // wizard.
                        settings.setSettingBoolean("INIT_DATA_CALL_R", true);
                        settings.setSettingBoolean("INIT_DATA_CALL_O", true);
                        settings.setSettingBoolean("INIT_DATA_MEDIA", true);
                        settings.setSettingBoolean("INIT_DATA_ASSETS", true);
                        mainFragment.finishInitialWizard();
                        break;

                }

            } catch (Exception ex) {
                Log.e("onClick", ex.toString());
            }
        }
    };


    @Override
    public boolean onBackPressed() {
        // Back walks the order in reverse, passing 2, and from the first step it ends the wizard.
        switch (MODE) {
            case MODE_REPEATED_CALLS:
                mainFragment.finishInitialWizard();
                break;
            case MODE_ONETIME_CALLS:
                mainFragment.proceed_Calls_Repeated_Msg(2);
                break;
            case MODE_MEDIA_TRACKING:
                mainFragment.proceed_Calls_OneTime_Msg(2);
                break;
            case MODE_ASSETS:
                mainFragment.proceed_Media_OneTime_Msg(2);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In media mode, any activity result, whatever its codes, moves on to the assets message
        // before the base handling runs.
        if (MODE == MODE_MEDIA_TRACKING) mainFragment.proceed_Assets_OneTime_Msg(1);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
