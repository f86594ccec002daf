/*
 * Builds launcher shortcuts for the app icon, voice guide, shopping list, shopping items and
 * single scribbles, and removes some of them again. Each creator builds an Intent aimed at a
 * target activity and passes it to createShortCut. That method sets ACTION_MAIN and either
 * requests a pinned shortcut through ShortcutManagerCompat or sends the legacy install broadcast.
 * Removal goes only through deleteShortCut's legacy uninstall broadcast, so the intent, title and
 * icon used to delete mirror those used to create. The app-icon shortcut stores its icon id in
 * Pref under "ICON_ID" so that the previous shortcut can be removed before a new one is made.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingList;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;

public class ShortcutHelper {
    /**
     * The shortcut id is "scribble_" plus the scribble id, so each scribble gets its own pinned
     * shortcut. EDIT is true only when this scribble is the one stored as the QUICK_SCRIBBLE
     * setting; with the default 0, a scribble with id 0 would also match.
     */
    public static void createScribbleShortCut(Context context, int scribbleId, String scribbleTitle){
        try {
            Settings settings = new Settings(context, ActivityEx.Db);
            Intent shortcutIntent = new Intent(context.getApplicationContext(), Activity_Scribble_View.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
            shortcutIntent.putExtra("ID", scribbleId);
            shortcutIntent.putExtra("EDIT", settings.getSettingInt("QUICK_SCRIBBLE", 0) == scribbleId);
            createShortCut(context, shortcutIntent, "scribble_"+scribbleId, scribbleTitle, R.drawable.__quick_scribble_blue_144dp);
        } catch (Exception e){
            Log.e("createScribbleShortCut", e.toString());
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_shortcut_creation_failed)+"\n"+ e.toString());
        }
    }

    /**
     * createAppShortCut and deleteAppShortCut both build the app-icon intent here. The intent
     * carries the same ICON_ID extra in both cases, so the uninstall broadcast describes the same
     * shortcut that was installed.
     */
    public static Intent getAppShortCutIntent(Context context, int iconId){
        Intent shortcutIntent = new Intent(context.getApplicationContext(), Activity_Begin.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
        shortcutIntent.putExtra("ICON_ID", iconId);

        return shortcutIntent;
    }

    /**
     * Passes iconId both into the intent extra and as the drawable for the icon resource. Failures
     * are only logged.
     */
    public static void deleteAppShortCut(Context context, int iconId, String title){
        try {
            deleteShortCut(context, iconId, title, getAppShortCutIntent(context, iconId));
        } catch (Exception e){
            Log.e("deleteAppShortCut", e.toString());
        }
    }

    /**
     * A stored ICON_ID above 0 is removed first; then the new id is stored and a shortcut with id
     * "app_icon" plus abs(iconId) is requested. For example, iconId -5 gives "app_icon5". The new
     * id is saved before creation is attempted.
     */
    public static void createAppShortCut(Context context, int iconId){
        try {
            String title = Lang.getString(context, R.string.app_name);
            if(Pref.init(context).getInt("ICON_ID", 0) > 0)
                deleteAppShortCut(context, Pref.init(context).getInt("ICON_ID", 0), title);

            Pref.init(context).setInt("ICON_ID", iconId);
            createShortCut(context, getAppShortCutIntent(context, iconId), "app_icon"+ Math.abs(iconId), title, iconId);
        } catch (Exception e){
            Log.e("createShortCut", e.toString());
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_shortcut_creation_failed)+"\n"+ e.toString());
        }
    }

    public static void createVoiceShortCut(Context context){
        createVoiceShortCut(context, true);
    }

    /**
     * With create=true, the method returns early when the VOICE_SHORTCUT_CREATED flag is already
     * set or TestMode.isAllowed is false. With create=false, both checks are skipped and the
     * uninstall broadcast is sent.
     */
    public static void createVoiceShortCut(Context context, boolean create){
        try {
            if(create && Pref.init(context).getBoolean("VOICE_SHORTCUT_CREATED", false)) return;
            if(create && !TestMode.isAllowed(context)) return;

            Intent shortcutIntent = new Intent(context.getApplicationContext(), Activity_VoiceGuide.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
            if(create) {
                createShortCut(context, shortcutIntent, "voiceCommandIcon", "Hai Johnny", R.drawable.__bottombar_voice);
                // createShortCut catches its own exceptions, so this flag is set even when pinning
                // failed. Later calls with create=true then return early.
                Pref.init(context).setBoolean("VOICE_SHORTCUT_CREATED", true);
            } else {
                deleteShortCut(context, R.drawable.__bottombar_voice, "Hai Johnny", shortcutIntent);
            }
        } catch (Exception e){
            Log.e("createVoiceShortCut", e.toString());
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_shortcut_creation_failed)+"\n"+ e.toString());
        }
    }

    /**
     * The title comes from the shopping-list string resource. Create and delete use the same
     * intent, title and drawable, so the uninstall broadcast matches what was installed.
     */
    public static void createShoppingShortCut(Context context, boolean create){
        try {
            Intent shortcutIntent = new Intent(context.getApplicationContext(), Activity_ShoppingList.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
            String title = context.getResources().getString(R.string.label_module_shopping_list);
            if(create) {
                createShortCut(context, shortcutIntent, "shoppingListIcon", title, R.drawable.__module_shopping_blue_144dp);
            } else {
                deleteShortCut(context, R.drawable.__module_shopping_blue_144dp, title, shortcutIntent);
            }
        } catch (Exception e){
            Log.e("createShoppingShortCut", e.toString());
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_shortcut_creation_failed)+"\n"+ e.toString());
        }
    }

    /**
     * Each item uses its own shortcut id, "shoppingListItemIcon" followed by itemId.
     */
    public static void createShoppingShortCut(Context context, int itemId, String title){
        try {
            Intent shortcutIntent = new Intent(context.getApplicationContext(), Activity_ShoppingView.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
            shortcutIntent.putExtra("ID", itemId);
            createShortCut(context, shortcutIntent, "shoppingListItemIcon" + itemId, title, R.drawable.__module_shopping_blue_144dp);
        } catch (Exception e){
            Log.e("createShoppingShortCut", e.toString());
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_shortcut_creation_failed)+"\n"+ e.toString());
        }
    }


    public static void createShortCut(Context context, Intent intent, String id, String title, int drawable){
        try {
            // This changes the caller's Intent. ShortcutInfoCompat requires the intent to have an
            // action, and the legacy route reuses the same action.
            intent.setAction(Intent.ACTION_MAIN);

            // On launchers that support pinning, the request is asynchronous and has no result
            // callback. The success toast is shown at once, before the user accepts or rejects the
            // pin.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                ShortcutInfoCompat shortcutInfo =
                        new ShortcutInfoCompat.Builder(context, id)
                                .setIntent(intent)
                                .setShortLabel(title)
                                .setIcon(IconCompat.createWithResource(context, drawable))
                                .build();
                ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null);
                MsgHelper.ToastIt("Shortcut Created...!");
            } else {
                // Legacy launcher broadcast for devices without pinned shortcut support
                Intent.ShortcutIconResource iconResource =
                        Intent.ShortcutIconResource.fromContext(context, drawable);
                Intent addShortcutIntent = new Intent();
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addShortcutIntent);
            }
        } catch (Exception e){
            Log.e("createShortCut", e.toString());
            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_shortcut_creation_failed)+"\n"+ e.toString());
        }
    }

    /**
     * The removal broadcast is sent whether or not pinned shortcuts are supported, and nothing in
     * this file removes a pinned shortcut. ACTION_MAIN is set so the intent matches the one used
     * at creation.
     */
    public static void deleteShortCut(Context context, int iconId, String title, Intent intent){
        try {

            intent.setAction(Intent.ACTION_MAIN);
            Intent.ShortcutIconResource iconResource =
                    Intent.ShortcutIconResource.fromContext(context, iconId);

            Intent removeShortcutIntent = new Intent();
            removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            removeShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            removeShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(removeShortcutIntent);
        } catch (Exception e){
            Log.e("deleteShortCut", e.toString());
        }
    }
}
