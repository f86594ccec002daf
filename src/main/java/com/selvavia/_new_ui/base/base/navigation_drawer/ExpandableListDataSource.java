/*
 * Builds the drawer's menu model: an ordered list of GroupMenu entries, some of them leaves and
 * some headers holding NavMenu children. Each entry pairs a title from Lang.getString with a
 * Modules id and a drawable resource, which the adapter then renders. Two checks against
 * activity.mMainView shape the result: one adds four mother-care modules and swaps the label and
 * icon of the diary entry, the other chooses between a remove-ads and an invite-friends entry.
 * Group order is fixed, and CustomExpandableListAdapter depends on it.
 */
package main.java.com.selvavia._new_ui.base.base.navigation_drawer;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_NavigationDrawer;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class ExpandableListDataSource {

    /**
     * Returns a new list on each call, always 11 groups in this order: home, search, modules,
     * reminders, phone modes, silent mode, tools, options, settings, remove ads or invite friends,
     * about. The modules group is therefore at index 2, the position CustomExpandableListAdapter
     * treats specially.
     */
    public static List<GroupMenu> getData(Activity_Base_NavigationDrawer activity) {
        boolean isMotherCare = ActivityEx.isAppMM(activity.mMainView);
        List<GroupMenu> mMenu = new ArrayList<>();
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_module_home), Modules.HOME_HOME, R.drawable.__home_blue_72dp, null));
        // Home is the only entry created as selected; every other entry keeps NavMenu's false
        // default, so the adapter clears their backgrounds.
        mMenu.get(0).selected = true;
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_module_search), Modules.SEARCH, R.drawable.__search_blue_72dp, null));
        List<NavMenu> mModuleList = new ArrayList<>();

        // Used for id 40 only when isMotherCare is false, so that entry then shows My log.
        int _icon = R.drawable.__module_mylog_blue_144dp;
        int _label = R.string.label_my_log;

        // These four entries go at the head of the modules group, giving it 17 children in
        // mother-care builds instead of 13.
        if (isMotherCare) {
            mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_mothers_world), Modules.MOTHERS_WORLD, R.drawable.home_icon_mothers_world));
            mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_my_log), Modules.MY_LOG, R.drawable.__module_mylog_blue_144dp));
            mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_lullabies), Modules.LULLABIES, R.drawable.__lullaby_blue_144dp));
            mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_periods), Modules.PERIODS, R.drawable.home_icon_motherhood));
        }

        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_scribbles), Modules.SCRIBBLE, R.drawable.__module_scribbles_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_todo), Modules.TODO_LIST, R.drawable.__module_todo_blue_72dp));
        // The id stays Modules.DIARY in both cases and only the label and icon change. In
        // mother-care builds My log therefore also has its own Modules.MY_LOG entry above, next to
        // a plain diary entry.
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, isMotherCare ? R.string.label_module_diary : _label), Modules.DIARY,
                isMotherCare ? R.drawable.__module_diary_blue_72dp : _icon));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_assets), Modules.ASSETS, R.drawable.__module_assets_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_media), Modules.MEDIA_TRACKING, R.drawable.__module_media_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_documents), Modules.DOCS_TRACKING, R.drawable.__module_docs_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.keep_in_touch), Modules.KEEP_IN_TOUCH, R.drawable.__module_contact_group_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_my_places), Modules.MY_PLACES, R.drawable.__module_my_places_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_memocard), Modules.MEMOCARD, R.drawable.__module_memocard_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_medicine_schedule), Modules.MEDICATION, R.drawable.__module_medicine_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_shopping_list), Modules.SHOPPING_LIST, R.drawable.__module_shopping_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_module_apps), Modules.APPS, R.drawable.__module_apps_blue_72dp));
        mModuleList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_stopwatch), Modules.STOPWATCH, R.drawable.__stopwatch_blue_72dp));
        // Header groups get 0 for both id and icon; since they have children, the adapter shows
        // its indicator image for them, not an icon.
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_modules), 0, 0, mModuleList));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.upcoming_reminders), Modules.REMINDERS, R.drawable.__reminders_blue_144dp, null));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_phone_modes), Modules.POPUP_PHONEMODE, R.drawable.__phone_mode_blue_72dp, null));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_silent_mode), Modules.POPUP_SILENTMODE, R.drawable.__silent_mode_blue_144dp, null));
        // Tools group: four children, placed at index 6 after the three leaf groups.
        List<NavMenu> mExtrasList = new ArrayList<>();
        mExtrasList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.title_activity_ja_messages), Modules.MESSAGES, R.drawable.__ja_messages_blue_72dp));
        mExtrasList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_tools_doc_scanner), Modules.DOC_SCANNER, R.drawable.__document_scanner_blue_72dp));
        mExtrasList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_tools_qrcode), Modules.QR_SCANNER, R.drawable.__qr_code_scanner_blue_72dp));
        mExtrasList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.label_tools_cardreader), Modules.CARD_READER, R.drawable.__card_reader_blue_72dp));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_tools), 0, 0, mExtrasList));
        // Options group: every child shares the same options icon and differs only by title and
        // Modules id.
        List<NavMenu> mOptionsList = new ArrayList<>();
        mOptionsList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.title_activity_para_scribble), Modules.PARA_SCRIBBLE, R.drawable.__options_blue_72dp));
        mOptionsList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.title_activity_para_todo), Modules.PARA_TODO, R.drawable.__options_blue_72dp));
        mOptionsList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.title_activity_para_assets), Modules.PARA_ASSET, R.drawable.__options_blue_72dp));
        mOptionsList.add(new NavMenu(Lang.getString(activity.mMainView, R.string.title_activity_templates), Modules.TEMPLATES, R.drawable.__options_blue_72dp));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_options), 0, 0, mOptionsList));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_settings), Modules.SETTINGS, R.drawable.__settings_blue_72dp, null));
        // Both variants use the Modules.REMOVE_ADS id, so whatever reads the id gets the same
        // value either way; only the title and icon differ.
        if (StaticFxs.hasInterstitialAds(activity.mMainView))
            mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_remove_ads), Modules.REMOVE_ADS, R.drawable.__remove_ad_blue_72dp, null));
        else
            mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_invite_friends), Modules.REMOVE_ADS, R.drawable.__share_blue_72dp, null));
        mMenu.add(new GroupMenu(Lang.getString(activity.mMainView, R.string.label_about), Modules.ABOUT, R.drawable.__about_blue_72dp, null));
        return mMenu;
    }

    /**
     * A top-level drawer row: children stays null for leaf groups such as home or settings and is
     * a list for header groups.
     */
    public static class GroupMenu extends NavMenu {

        public List<NavMenu> children;

        public GroupMenu(String title, int id, int icon, List<NavMenu> mChildren) {
            super(title, id, icon);
            this.title = title;
            this.id = id;
            this.icon = icon;
            this.children = mChildren;
        }

        /**
         * Returns null instead of throwing for a leaf group or an index at or past the end, for
         * example index 4 on the four-entry tools group. A negative index still reaches List.get
         * and throws IndexOutOfBoundsException.
         */
        public NavMenu get(int index) {
            if (children == null) return null;
            if (index < children.size()) {
                return children.get(index);
            }
            return null;
        }

        /**
         * A null children list counts as 0, so the adapter reports no children for leaf groups and
         * shows their icon instead of an indicator.
         */
        public int size() {
            return children == null ? 0 : children.size();
        }
    }

    /**
     * One menu entry: display title, Modules id, drawable resource for its icon, and a selection
     * flag.
     */
    public static class NavMenu {
        public String title;
        public int id;
        public int icon;
        /**
         * Read by the adapter on every bind; false clears the row's background.
         */
        public boolean selected = false;

        /**
         * Leaves icon at 0, which the adapter treats as no icon.
         */
        public NavMenu(String title, int id) {
            this.title = title;
            this.id = id;
            this.icon = 0;
        }

        public NavMenu(String title, int id, int icon) {
            this.title = title;
            this.id = id;
            this.icon = icon;
        }
    }
}
