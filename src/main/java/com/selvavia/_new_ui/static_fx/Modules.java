/*
 * Maps integer screen ids to the screens that show them. getFragment builds the FragmentEx for an
 * id and passes the caller's Bundle to that fragment's newInstance factory. getActivity returns
 * the Activity class that hosts the same id, so a caller can start the activity and fill it with
 * the fragment for that id. Several ids share one fragment class and differ only by the int mode
 * passed to newInstance, and several ids share one activity class. The TITLE_ constants pair
 * modules with string resource ids for their labels, and ids without a screen yield null from one
 * or both lookups.
 */
package main.java.com.selvavia._new_ui.static_fx;

import android.os.Bundle;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.Activity_Stopwatch;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.module_apps.Activity_Apps;
import main.java.com.selvavia._new_ui.module_apps.Fragment_Apps;
import main.java.com.selvavia._new_ui.module_assets.Activity_Assets;
import main.java.com.selvavia._new_ui.module_assets.Fragment_Assets;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_contact_groups.Fragment_ContactGroups;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_View;
import main.java.com.selvavia._new_ui.module_diary.Fragment_Diary;
import main.java.com.selvavia._new_ui.module_diary.Fragment_Diary_View;
import main.java.com.selvavia._new_ui.module_documents.Activity_Documents;
import main.java.com.selvavia._new_ui.module_documents.Fragment_Documents;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetings;
import main.java.com.selvavia._new_ui.module_festivals.Fragment_Festivals;
import main.java.com.selvavia._new_ui.module_festivals.Fragment_Greetings;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Calendar;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Home;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Modules;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Options;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_KeepInTouch;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_OpenContactProfile;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Fragment_KeepInTouchCalls;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Fragment_OpenContactProfile;
import main.java.com.selvavia._new_ui.module_media.Activity_Media;
import main.java.com.selvavia._new_ui.module_media.Fragment_Media;
import main.java.com.selvavia._new_ui.module_medication.Activity_Medication;
import main.java.com.selvavia._new_ui.module_medication.Fragment_Medication;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcard;
import main.java.com.selvavia._new_ui.module_memocard.Fragment_MemoCard;
import main.java.com.selvavia._new_ui.module_memocard.Fragment_MemoCard_Voice;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.Activity_Lullabies;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.Fragment_Lullabies;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Fragment_Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.Activity_Milestones;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.Fragment_Milestones;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Activity_Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Fragment_Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_mothers_world.Activity_MothersWorld;
import main.java.com.selvavia._new_ui.module_mothersapp.module_mothers_world.Fragment_MothersWorld;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.Activity_Periods;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.Fragment_Periods;
import main.java.com.selvavia._new_ui.module_mothersapp.module_projects.Activity_Projects;
import main.java.com.selvavia._new_ui.module_mothersapp.module_projects.Fragment_Projects;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog;
import main.java.com.selvavia._new_ui.module_mylogs.Fragment_MyLog;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlaces;
import main.java.com.selvavia._new_ui.module_myplaces.Fragment_MyMovements;
import main.java.com.selvavia._new_ui.module_myplaces.Fragment_MyPlaces;
import main.java.com.selvavia._new_ui.module_phone.Activity_Phone_CallLog;
import main.java.com.selvavia._new_ui.module_phone.Activity_Phone_Contacts;
import main.java.com.selvavia._new_ui.module_phone.Activity_Phone_SMS;
import main.java.com.selvavia._new_ui.module_phone.Fragment_CallLog;
import main.java.com.selvavia._new_ui.module_phone.Fragment_Contacts;
import main.java.com.selvavia._new_ui.module_phone.Fragment_SMS;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_SilentMode;
import main.java.com.selvavia._new_ui.module_reminders.Activity_Reminders;
import main.java.com.selvavia._new_ui.module_reminders.Fragment_Reminders;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribbles;
import main.java.com.selvavia._new_ui.module_scribbles.Fragment_Scribble_View;
import main.java.com.selvavia._new_ui.module_scribbles.Fragment_Scribbles;
import main.java.com.selvavia._new_ui.module_search.Activity_Search;
import main.java.com.selvavia._new_ui.module_search.Fragment_Search;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingList;
import main.java.com.selvavia._new_ui.module_shopping.Fragment_ShoppingList;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDos;
import main.java.com.selvavia._new_ui.module_todo.Fragment_ToDos;
import main.java.com.selvavia._new_ui.voice_commands.editor.Activity_MenuItemsList;

/**
 * Holds only static constants and two static lookups, and keeps no state between calls.
 */
public class Modules {

	/**
	 * Home tab ids sit in the 9000s, spaced by 100. getActivity maps each of them to
	 * Activity_Home, and getFragment maps each to its own Fragment_Home_ class.
	 */
	public static final int HOME_HOME = 9000;
	/**
	 * _MODULES and _HELP are the only ids below 10. getFragment returns null for both, while
	 * getActivity returns Activity_MenuItemsList for _MODULES and null for _HELP.
	 */
	public static final int _MODULES = 1;
	public static final int _HELP = 2;
	public static final int HOME_MODULES = 9100;
	public static final int HOME_CALENDAR = 9200;
	public static final int HOME_OPTIONS = 9300;
	public static final int SEARCH = 9400;
	/**
	 * Module ids from 20 upward are mostly spaced by ten, and a module's sub-screens take the
	 * numbers just above it (SCRIBBLE is 20 and SCRIBBLE_VIEW is 25). Every id here must differ
	 * from every other: getActivity names each id as a case label, and Java rejects a duplicate
	 * label at compile time.
	 */
	public static final int SCRIBBLE = 20;
	public static final int SCRIBBLE_VIEW = 25;
	public static final int TODO_LIST = 30;
	public static final int TODO_LIST_Q = 31;
	public static final int TODO_LIST_PLAN = 32;
	public static final int TODO_LIST_PLST = 33;
	public static final int TODO_LIST_TIMR = 34;
	public static final int TODO_LIST_OLD = 35;
	public static final int DIARY = 40;
	public static final int DIARY_VIEW = 45;
	public static final int MY_LOG = 47;
	public static final int ASSETS = 50;
	public static final int MEDIA_TRACKING = 60;
	public static final int DOCS_TRACKING = 70;
	public static final int CONTACT_GROUPS = 80;
	public static final int MY_PLACES = 90;
	public static final int MY_MOVEMENTS = 95;
	public static final int MEMOCARD = 100;
	public static final int MEMOCARD_VOICE = 105;
	public static final int MEDICATION = 110;
	public static final int MEDICATION_HISTORY = 115;
	public static final int SHOPPING_LIST = 120;
	public static final int SHOPPING_LIST_ITEMS = 124;
	public static final int SHOPPING_LIST_HISTORY = 128;
	public static final int KEEP_IN_TOUCH = 140;
	public static final int KEEP_IN_TOUCH_LIST = 142;
	public static final int CONTACT_PROFILE = 145;
	public static final int CONTACTS = 150;
	public static final int CONTACTS_WA = 155;
	public static final int CALL_LOG = 160;
	public static final int SMS = 170;
	public static final int REMINDERS = 180;
	public static final int REMINDERS_Q = 185;
	public static final int FESTIVALS = 190;
	public static final int GREETINGS = 195;
	/**
	 * Ids 510 to 570 each map one-to-one to their own fragment and their own activity in the
	 * mothersapp packages.
	 */
	public static final int MOTHERS_WORLD = 510;
	public static final int MOTHERHOOD = 520;
	public static final int LULLABIES = 530;
	public static final int PERIODS = 540;
	public static final int MEMBERS = 550;
	public static final int PROJECTS = 560;
	public static final int MILESTONES = 570;
	/**
	 * STOPWATCH has an activity, Activity_Stopwatch, but no fragment, because getFragment sends it
	 * to the default null.
	 */
	public static final int STOPWATCH = 610;
	/**
	 * APPS has the value 130 although it is declared after the 500s and 600s. Only the value
	 * matters to the switches, not the order of declaration.
	 */
	public static final int APPS = 130;
	/**
	 * The 2001 to 2024 ids have no fragment, since getFragment sends them to null. getActivity
	 * also returns null for all of them.
	 */
	public static final int REMOVE_ADS = 2022;
	public static final int PARA_SCRIBBLE = 2010;
	public static final int PARA_TODO = 2012;
	public static final int DOC_SCANNER = 2001;
	public static final int QR_SCANNER = 2003;
	public static final int CARD_READER = 2005;
	public static final int PARA_ASSET = 2014;
	public static final int MESSAGES = 2016;
	public static final int TEMPLATES = 2018;
	public static final int SETTINGS = 2020;
	public static final int ABOUT = 2024;
	/**
	 * None of the POPUP_ ids (3001 to 3009) has a fragment. Only POPUP_PHONEMODE and
	 * POPUP_SILENTMODE get an activity; the rest reach the final null in getActivity.
	 */
	public static final int POPUP_SEARCH = 3001;
	public static final int POPUP_SECURITY = 3002;
	public static final int POPUP_PHONEMODE = 3003;
	public static final int POPUP_SILENTMODE = 3004;
	public static final int POPUP_QRCODE = 3005;
	public static final int POPUP_CARDREADER = 3006;
	public static final int POPUP_LULLABIES = 3007;
	public static final int POPUP_MEMOCARD = 3008;
	public static final int POPUP_SHOPPING = 3009;


	/**
	 * Each TITLE_ constant holds an R.string resource id, not text, so it must be resolved through
	 * a Context to get the label. Some titles share one resource: TITLE__MODULES and
	 * TITLE_HOME_MODULES both use label_modules, and both keep-in-touch titles use keep_in_touch.
	 * Screens such as SCRIBBLE_VIEW, DIARY_VIEW and the 2000s and 3000s ids have no TITLE_
	 * constant.
	 */
	public static final int TITLE__MODULES = R.string.label_modules;
	public static final int TITLE_HOME_HOME = R.string.label_home;
	public static final int TITLE__HELP = R.string.label_help;
	public static final int TITLE_HOME_MODULES = R.string.label_modules;
	public static final int TITLE_HOME_CALENDAR = R.string.label_calendar;
	public static final int TITLE_HOME_OPTIONS = R.string.label_options;
	public static final int TITLE_SEARCH = R.string.label_module_search;
	public static final int TITLE_SCRIBBLE = R.string.label_module_scribbles;
	public static final int TITLE_TODO_LIST = R.string.label_module_todo;
	public static final int TITLE_TODO_LIST_Q = R.string.label_reminder_q;
	public static final int TITLE_TODO_LIST_PLAN = R.string.label_planning;
	public static final int TITLE_TODO_LIST_PLST = R.string.label_priority_list;
	public static final int TITLE_TODO_LIST_TIMR = R.string.label_track_duration;
	public static final int TITLE_TODO_LIST_OLD = R.string.label_module_todo_expired;
	public static final int TITLE_DIARY = R.string.label_module_diary;
	public static final int TITLE_MY_LOG = R.string.label_my_events;
	public static final int TITLE_ASSETS = R.string.label_module_assets;
	public static final int TITLE_MEDIA_TRACKING = R.string.label_module_media;
	public static final int TITLE_DOCS_TRACKING = R.string.label_module_documents;
	public static final int TITLE_CONTACT_GROUPS = R.string.label_contact_groups;
	public static final int TITLE_CONTACT_PROFILE = R.string.contact_profile;
	public static final int TITLE_MY_PLACES = R.string.label_my_places;
	public static final int TITLE_MY_MOVEMENTS = R.string.msg_pref_location_history;
	public static final int TITLE_MEDICATION = R.string.label_module_medicine_schedule;
	public static final int TITLE_MEDICATION_HISTORY = R.string.label_module_medicine_schedule_history;
	public static final int TITLE_SHOPPING_LIST = R.string.label_module_shopping_list;
	public static final int TITLE_SHOPPING_LIST_ITEMS = R.string.label_all_items;
	public static final int TITLE_SHOPPING_LIST_HISTORY = R.string.label_history_shopping_list;
	public static final int TITLE_KEEP_IN_TOUCH = R.string.keep_in_touch;
	public static final int TITLE_KEEP_IN_TOUCH_LIST = R.string.keep_in_touch;
	public static final int TITLE_CONTACTS = R.string.label_contacts;
	public static final int TITLE_CONTACTS_WA = R.string.label_whatsapp_contacts;
	public static final int TITLE_APPS = R.string.label_module_apps;
	public static final int TITLE_CALL_LOG = R.string.title_activity_calllogs;
	public static final int TITLE_REMINDERS = R.string.reminders;
	public static final int TITLE_FESTIVALS = R.string.festivals;
	public static final int TITLE_GREETINGS = R.string.greetings;
	public static final int TITLE_SMS = R.string.label_messages;
	public static final int TITLE_MOTHERS_WORLD = R.string.label_mothers_world;
	public static final int TITLE_MOTHERHOOD = R.string.label_motherhood;
	public static final int TITLE_LULLABIES = R.string.label_lullabies;
	public static final int TITLE_PERIODS = R.string.label_periods;
	public static final int TITLE_MEMBERS = R.string.label_family_members;
	public static final int TITLE_PROJECTS = R.string.label_motherhood_item;
	public static final int TITLE_MILESTONES = R.string.label_milestones;
	public static final int TITLE_MEMOCARD = R.string.label_memocard;
	public static final int TITLE_MEMOCARD_VOICE = R.string.label_memocard_voice;
	public static final int TITLE_STOPWATCH = R.string.label_stopwatch;



	/**
	 * Returns a new fragment for a screen id and hands args unchanged to the fragment's
	 * newInstance factory. Where one fragment class serves several ids, the int mode chosen here
	 * is passed first. For example, getFragment(SHOPPING_LIST_HISTORY, b) yields
	 * Fragment_ShoppingList.newInstance(2, b). The result is null for _HELP, _MODULES,
	 * CARD_READER, STOPWATCH and any unlisted id, so callers must check for null before using it.
	 */
	public static FragmentEx getFragment(int id, Bundle args) {
		switch (id) {
			case HOME_HOME:
				return Fragment_Home_Home.newInstance(args);
			case HOME_MODULES:
				return Fragment_Home_Modules.newInstance(args);
			case HOME_CALENDAR:
				return Fragment_Home_Calendar.newInstance(args);
			case HOME_OPTIONS:
				return Fragment_Home_Options.newInstance(args);
			// Neither of these ids has a fragment; _MODULES is served only by the activity that
			// getActivity returns.
			case _HELP:
			case _MODULES:
				return null;
			case SCRIBBLE:
				return Fragment_Scribbles.newInstance(args);
			case SCRIBBLE_VIEW:
				return Fragment_Scribble_View.newInstance(args);
			case TODO_LIST:
			case TODO_LIST_Q:
				return Fragment_ToDos.newInstance(0, args);
			case TODO_LIST_PLAN:
				return Fragment_ToDos.newInstance(1, args);
			case TODO_LIST_PLST:
				return Fragment_ToDos.newInstance(2, args);
			case TODO_LIST_TIMR:
				return Fragment_ToDos.newInstance(3, args);
			case TODO_LIST_OLD:
				return Fragment_ToDos.newInstance(0, args);
			// CARD_READER is listed explicitly but returns the same null the default would.
			case CARD_READER:
				return null;
			case DIARY:
				return Fragment_Diary.newInstance(args);
			case DIARY_VIEW:
				return Fragment_Diary_View.newInstance(args);
			case MY_LOG:
				return Fragment_MyLog.newInstance(args);
			case ASSETS:
				return Fragment_Assets.newInstance(args);
			case LULLABIES:
				return Fragment_Lullabies.newInstance(args);
			case MEDIA_TRACKING:
				return Fragment_Media.newInstance(args);
			case DOCS_TRACKING:
				return Fragment_Documents.newInstance(args);
			case CONTACT_GROUPS:
				return Fragment_ContactGroups.newInstance(args);
			// CONTACTS and CONTACTS_WA share Fragment_Contacts and are told apart by mode 0 and
			// mode 1.
			case CONTACTS:
				return Fragment_Contacts.newInstance(0, args);
			case CONTACTS_WA:
				return Fragment_Contacts.newInstance(1, args);
			case CALL_LOG:
				return Fragment_CallLog.newInstance(args);
			case SMS:
				return Fragment_SMS.newInstance(args);
			case MEMOCARD:
				return Fragment_MemoCard.newInstance(args);
			case MEMOCARD_VOICE:
				return Fragment_MemoCard_Voice.newInstance(args);
			case MY_MOVEMENTS:
				return Fragment_MyMovements.newInstance(args);
			case MY_PLACES:
				return Fragment_MyPlaces.newInstance(args);
			// MEDICATION and MEDICATION_HISTORY share Fragment_Medication, with mode 0 and mode 1.
			case MEDICATION:
				return Fragment_Medication.newInstance(0,args);
			case MEDICATION_HISTORY:
				return Fragment_Medication.newInstance(1,args);
			// The three shopping-list ids share Fragment_ShoppingList: 120 gives mode 0, 124 gives
			// 1 and 128 gives 2.
			case SHOPPING_LIST:
				return Fragment_ShoppingList.newInstance(0,args);
			case SHOPPING_LIST_ITEMS:
				return Fragment_ShoppingList.newInstance(1,args);
			case SHOPPING_LIST_HISTORY:
				return Fragment_ShoppingList.newInstance(2,args);
			case MOTHERS_WORLD:
				return Fragment_MothersWorld.newInstance(args);
			case MOTHERHOOD:
				return Fragment_Motherhood.newInstance(args);
			case PERIODS:
				return Fragment_Periods.newInstance(args);
			case MEMBERS:
				return Fragment_Members.newInstance(args);
			case PROJECTS:
				return Fragment_Projects.newInstance(args);
			case MILESTONES:
				return Fragment_Milestones.newInstance(args);
			case FESTIVALS:
				return Fragment_Festivals.newInstance(args);
			case GREETINGS:
				return Fragment_Greetings.newInstance(args);
			// Both keep-in-touch ids build the same Fragment_KeepInTouchCalls with no mode
			// argument, so only args can distinguish them.
			case KEEP_IN_TOUCH:
			case KEEP_IN_TOUCH_LIST:
				return Fragment_KeepInTouchCalls.newInstance(args);
			case CONTACT_PROFILE:
				return Fragment_OpenContactProfile.newInstance(args);
			// REMINDERS and REMINDERS_Q both produce Fragment_Reminders with mode 0.
			case REMINDERS:
			case REMINDERS_Q:
				return Fragment_Reminders.newInstance(0, args);
			case APPS:
				return Fragment_Apps.newInstance(args);
			case SEARCH:
				return Fragment_Search.newInstance(args);
			// STOPWATCH is grouped with default and returns null, because its screen exists only
			// as an activity.
			case STOPWATCH:
			default:
				return null;
		}
	}

	/**
	 * Returns the Activity class that hosts an id, for use when building an Intent, or null when
	 * the id has no activity here. Every id constant appears as a case. Cases that end in break,
	 * and unknown ids that pass through the empty default, all reach the single return null at the
	 * end. For example, getActivity(MEMOCARD_VOICE) returns Activity_MEMOcard.class, while
	 * getActivity(QR_SCANNER) returns null.
	 */
	public static Class<?> getActivity(int id) {
		switch (id) {
			// _MODULES opens Activity_MenuItemsList even though getFragment gives it no fragment.
			case _MODULES:
				return Activity_MenuItemsList.class;
			// _HELP breaks to the final null, just as it gets null from getFragment.
			case _HELP:
				break;
			// All four home ids return the same class. The class alone therefore does not say
			// which tab was asked for, so that id has to be sent to the activity separately.
			case HOME_HOME:
			case HOME_MODULES:
			case HOME_CALENDAR:
			case HOME_OPTIONS:
				return Activity_Home.class;
			case SCRIBBLE:
				return Activity_Scribbles.class;
			case SCRIBBLE_VIEW:
				return Activity_Scribble_View.class;
			case TODO_LIST:
			case TODO_LIST_Q:
			case TODO_LIST_PLAN:
			case TODO_LIST_PLST:
			case TODO_LIST_TIMR:
			case TODO_LIST_OLD:
				return Activity_ToDos.class;
			case DIARY:
				return Activity_Diary.class;
			case DIARY_VIEW:
				return Activity_Diary_View.class;
			case MY_LOG:
				return Activity_MyLog.class;
			case ASSETS:
				return Activity_Assets.class;
			case MEDIA_TRACKING:
				return Activity_Media.class;
			case DOCS_TRACKING:
				return Activity_Documents.class;
			case CONTACT_GROUPS:
				return Activity_ContactGroups.class;
			case MEMOCARD:
			case MEMOCARD_VOICE:
				return Activity_MEMOcard.class;
			case MY_PLACES:
			case MY_MOVEMENTS:
				return Activity_MyPlaces.class;
			case MEDICATION:
			case MEDICATION_HISTORY:
				return Activity_Medication.class;
			case SHOPPING_LIST:
			case SHOPPING_LIST_ITEMS:
			case SHOPPING_LIST_HISTORY:
				return Activity_ShoppingList.class;
			case CONTACTS:
			case CONTACTS_WA:
				return Activity_Phone_Contacts.class;
			case CALL_LOG:
				return Activity_Phone_CallLog.class;
			case SMS:
				return Activity_Phone_SMS.class;
			case REMINDERS:
			case REMINDERS_Q:
				return Activity_Reminders.class;
			case FESTIVALS:
			case GREETINGS:
				return Activity_FestivalsGreetings.class;
			case MOTHERS_WORLD:
				return Activity_MothersWorld.class;
			case MOTHERHOOD:
				return Activity_Motherhood.class;
			case PERIODS:
				return Activity_Periods.class;
			case MEMBERS:
				return Activity_Members.class;
			case LULLABIES:
				return Activity_Lullabies.class;
			case PROJECTS:
				return Activity_Projects.class;
			case MILESTONES:
				return Activity_Milestones.class;
			// KEEP_IN_TOUCH and KEEP_IN_TOUCH_LIST have separate cases but return the same class,
			// exactly as a combined case would.
			case KEEP_IN_TOUCH:
				return Activity_KeepInTouch.class;
			case KEEP_IN_TOUCH_LIST:
				return Activity_KeepInTouch.class;
			case CONTACT_PROFILE:
				return Activity_OpenContactProfile.class;
			case STOPWATCH:
				return Activity_Stopwatch.class;
			case APPS:
				return Activity_Apps.class;
			case SEARCH:
				return Activity_Search.class;
			// Each of the 2000s cases from here down breaks to the final null, the same result as
			// leaving the case out.
			case REMOVE_ADS:
				break;
			case PARA_SCRIBBLE:
				break;
			case PARA_TODO:
				break;
			case DOC_SCANNER:
				break;
			case QR_SCANNER:
				break;
			case CARD_READER:
				break;
			case PARA_ASSET:
				break;
			case MESSAGES:
				break;
			case TEMPLATES:
				break;
			case SETTINGS:
				break;
			case ABOUT:
				break;
			// Popup ids break to null except the two mode popups below.
			case POPUP_SEARCH:
				break;
			case POPUP_SECURITY:
				break;
			// POPUP_PHONEMODE and POPUP_SILENTMODE are the only popup ids with an activity, and
			// neither has a fragment in getFragment.
			case POPUP_PHONEMODE:
				return Activity_PhoneModes.class;
			case POPUP_SILENTMODE:
				return Activity_SilentMode.class;
			case POPUP_QRCODE:
				break;
			case POPUP_CARDREADER:
				break;
			case POPUP_LULLABIES:
				break;
			case POPUP_MEMOCARD:
				break;
			case POPUP_SHOPPING:
				break;
			// The empty default falls out of the switch, so an unknown id also ends at the final
			// null.
			default:
		}
		// Reached by every break and by the default, so a null result means the id has no activity
		// here.
		return null;
	}
}
