/*
 * Holds shared static word lists for the voice-command code and fills them in place. initializeAll
 * fills the fixed numeral, ordinal and sound-replacement maps, then loads keyword rows from the
 * SQLite database into ALL_KEYWORDS, the nine internal command lists and CUSTOM_COMMAND_KEYWORDS.
 * On reload the lists are cleared and refilled rather than replaced, so code elsewhere that holds
 * them sees the new contents through the same objects; Finder_ActionCommand reads the OPEN and
 * EDIT lists this way. Exceptions thrown while reading rows are caught and printed, so a failed
 * read leaves a list empty or partly filled instead of throwing.
 */
package com.selvavia.speech.synthesis;

import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandKeywords;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;
import com.selvavia.speech.synthesis.DB.VoiceCommands_Initializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CmdArrayData {
    /**
     * Menu and other voice keywords, each wrapped as KeyWordData with its command id, category and
     * keyword text; filled by initVoiceCommandKeywordsIf, with MENU entries ahead of OTHER
     * entries.
     */
    public static ArrayList<CmdClasses.KeyWordData> ALL_KEYWORDS = new ArrayList<>();
    /**
     * User-defined keywords tagged COMMAND_WHAT_CUSTOM_CMD; initCustomCommandKeywords rebuilds
     * this list from scratch on every call.
     */
    public static ArrayList<CmdClasses.KeyWordData> CUSTOM_COMMAND_KEYWORDS = new ArrayList<>();

    /**
     * One list per CMDI_ id, all filled together by initInternalCommandKeywordsIf; an empty
     * ACTION_COMMANDS_OPEN is what makes that method reload, so it also serves as the loaded flag
     * for all nine lists.
     */
    public static ArrayList<String> ACTION_COMMANDS_OPEN = new ArrayList<>();
    public static ArrayList<String> ACTION_COMMANDS_EDIT = new ArrayList<>();

    public static ArrayList<String> FIXED_COMMANDS_NAV = new ArrayList<>();

    public static ArrayList<String> FIXED_COMMANDS_REMINDER = new ArrayList<>();
    public static ArrayList<String> FIXED_COMMANDS_REPEAT = new ArrayList<>();
    public static ArrayList<String> FIXED_COMMANDS_STOP = new ArrayList<>();
    public static ArrayList<String> FIXED_COMMANDS_EXIT = new ArrayList<>();
    public static ArrayList<String> FIXED_COMMANDS_EXIT_EX = new ArrayList<>();
    public static ArrayList<String> FIXED_COMMANDS_CONTINUE = new ArrayList<>();

    /**
     * The fixed lists from here down are set once when the class loads, and no init method in this
     * class changes them.
     */
    public static ArrayList<String> IGNORE_LIST = new ArrayList<>(Arrays.asList("in", "from", "at", "on", "at", "for", "till", "after", "an", "a", "my", "the", "oh", "can", "you", "me", "will", "could"));
    /**
     * Each phrase comes before any shorter entry it contains, e.g. "day after tomorrow" before
     * "after tomorrow" before "tomorrow", and "tonight" before "night".
     */
    public static ArrayList<String> DAYS = new ArrayList<>(Arrays.asList("half an hour", "day after tomorrow", "after tomorrow", "next day", "yesterday", "today", "tomorrow", "last week", "next week", "last month", "next month", "last year", "next year", "morning", "afternoon", "evening", "tonight", "night"));
    /**
     * Longer forms come before the shorter forms they contain ("seconds", "second", "secs",
     * "sec"); "second" is also a key in NUMERAL_POS_STRINGS, where it maps to 2.
     */
    public static ArrayList<String> DAYS_EX = new ArrayList<>(Arrays.asList("seconds", "second", "secs", "sec", "minutes", "minute", "hours", "hour", "days", "day", "weeks", "week", "months", "month", "years", "year", "o\'clock"));
    public static ArrayList<String> WEEKS = new ArrayList<>(Arrays.asList("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"));
    /**
     * Repeats three entries of DAYS.
     */
    public static ArrayList<String> WEEKS_EX = new ArrayList<>(Arrays.asList("yesterday", "today", "tomorrow"));
    public static ArrayList<String> MONTHS = new ArrayList<>(Arrays.asList("january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"));
    /**
     * Number words mapped to their values, and ordinal words or digit ordinals mapped to
     * positions; both maps are filled by initializeConstantArrays, not here.
     */
    public static HashMap<String, Integer> NUMERAL_STRINGS = new HashMap<>();
    public static HashMap<String, Integer> NUMERAL_POS_STRINGS = new HashMap<>();
    public static HashMap<String, String> LINGUISTIC_LIST = new HashMap<>();

    /**
     * Constant maps are filled first, then the database keyword lists; recreate forces a reload of
     * the menu/other and internal lists, while the custom keywords are reloaded on every call
     * whatever recreate is.
     */
    public static void initializeAll(SQLiteDatabase db, boolean recreate) {
        initializeConstantArrays();
        initVoiceCommandKeywordsIf(db, recreate);
        initInternalCommandKeywordsIf(db, recreate);
        initCustomCommandKeywords(db);
    }

    /**
     * Each map is filled only while it is empty, so repeated calls do nothing once the maps are
     * filled.
     */
    public static void initializeConstantArrays() {
        try {
            if (NUMERAL_STRINGS.size() == 0) {
                NUMERAL_STRINGS.put("zero", 0);
                NUMERAL_STRINGS.put("one", 1);
                NUMERAL_STRINGS.put("two", 2);
                NUMERAL_STRINGS.put("three", 3);
                NUMERAL_STRINGS.put("four", 4);
                NUMERAL_STRINGS.put("five", 5);

                NUMERAL_STRINGS.put("six", 6);
                NUMERAL_STRINGS.put("seven", 7);
                NUMERAL_STRINGS.put("eight", 8);
                NUMERAL_STRINGS.put("nine", 9);
                NUMERAL_STRINGS.put("ten", 10);

                NUMERAL_STRINGS.put("eleven", 11);
                NUMERAL_STRINGS.put("twelve", 12);
                NUMERAL_STRINGS.put("thirteen", 13);
                NUMERAL_STRINGS.put("fourteen", 14);
                NUMERAL_STRINGS.put("fifteen", 15);

                NUMERAL_STRINGS.put("sixteen", 16);
                NUMERAL_STRINGS.put("seventeen", 17);
                NUMERAL_STRINGS.put("eighteen", 18);
                NUMERAL_STRINGS.put("nineteen", 19);
                NUMERAL_STRINGS.put("twenty", 20);

                // Only whole tens follow twenty, so a value such as 45 has no single key.
                NUMERAL_STRINGS.put("thirty", 30);
                NUMERAL_STRINGS.put("forty", 40);
                NUMERAL_STRINGS.put("fifty", 50);
                NUMERAL_STRINGS.put("sixty", 60);

                NUMERAL_STRINGS.put("seventy", 70);
                NUMERAL_STRINGS.put("eighty", 80);
                NUMERAL_STRINGS.put("ninety", 90);

                // Scale words: hundred, thousand, then lakh (100,000) and crore (10,000,000);
                // there is no million key.
                NUMERAL_STRINGS.put("hundred", 100);

                NUMERAL_STRINGS.put("thousand", 1000);
                NUMERAL_STRINGS.put("lakh", 100000);
                NUMERAL_STRINGS.put("crore", 10000000);
            }
            if (NUMERAL_POS_STRINGS.size() == 0) {
                NUMERAL_POS_STRINGS.put("first", 1);
                NUMERAL_POS_STRINGS.put("second", 2);
                NUMERAL_POS_STRINGS.put("third", 3);
                NUMERAL_POS_STRINGS.put("fourth", 4);
                NUMERAL_POS_STRINGS.put("fifth", 5);
                NUMERAL_POS_STRINGS.put("sixth", 6);
                NUMERAL_POS_STRINGS.put("seventh", 7);
                NUMERAL_POS_STRINGS.put("eighth", 8);
                NUMERAL_POS_STRINGS.put("ninth", 9);
                // Both "ninth" and "nineth" map to 9.
                NUMERAL_POS_STRINGS.put("nineth", 9);
                NUMERAL_POS_STRINGS.put("tenth", 10);

                // Digit ordinals stop at "10th"; "11th" has no key.
                NUMERAL_POS_STRINGS.put("1st", 1);
                NUMERAL_POS_STRINGS.put("2nd", 2);
                NUMERAL_POS_STRINGS.put("3rd", 3);
                NUMERAL_POS_STRINGS.put("4th", 4);
                NUMERAL_POS_STRINGS.put("5th", 5);
                NUMERAL_POS_STRINGS.put("6th", 6);
                NUMERAL_POS_STRINGS.put("7th", 7);
                NUMERAL_POS_STRINGS.put("8th", 8);
                NUMERAL_POS_STRINGS.put("9th", 9);
                NUMERAL_POS_STRINGS.put("10th", 10);
            }
            if (LINGUISTIC_LIST.size() == 0) {
                // Maps two-letter spellings to shorter substitutes, e.g. "th" to "t" and "ee" to
                // "i"; nothing in this class reads these keys.
                LINGUISTIC_LIST.put("th", "t");
                LINGUISTIC_LIST.put("dh", "d");
                LINGUISTIC_LIST.put("ee", "i");
                LINGUISTIC_LIST.put("ie", "y");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only when recreate is set or ALL_KEYWORDS is empty, so a database with no menu or
     * other rows causes a reload on every call.
     */
    public static void initVoiceCommandKeywordsIf(SQLiteDatabase db, boolean recreate) {
        if (recreate || (ALL_KEYWORDS.size() <= 0)) {
            // This call is outside any try block: if it throws, the exception reaches the caller
            // before the clear, and ALL_KEYWORDS keeps its old contents.
            VoiceCommands_Initializer.InitializeAndRecreate(db);
            ALL_KEYWORDS.clear();
            try {
                // Each keyword is tagged with the same value it was fetched with.
                ArrayList<Table_VoiceCommandsKeywords> objs = Table_VoiceCommandsKeywords.getListWhat(db, CmdConstants.COMMAND_WHAT_MENU);
                if (objs != null) {
                    for (Table_VoiceCommandsKeywords cmd : objs) {
                        ALL_KEYWORDS.add(new CmdClasses.KeyWordData(cmd.getFieldInt("command_id"), CmdConstants.COMMAND_WHAT_MENU, cmd.getField("command_keyword")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Has its own try block, so OTHER rows still load when the MENU fetch fails.
            try {
                ArrayList<Table_VoiceCommandsKeywords> objs = Table_VoiceCommandsKeywords.getListWhat(db, CmdConstants.COMMAND_WHAT_OTHER);
                if (objs != null) {
                    for (Table_VoiceCommandsKeywords cmd : objs) {
                        ALL_KEYWORDS.add(new CmdClasses.KeyWordData(cmd.getFieldInt("command_id"), CmdConstants.COMMAND_WHAT_OTHER, cmd.getField("command_keyword")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
    }

    /**
     * Reads the columns cmd_id and cmd_keyword, not the command_id and command_keyword used by the
     * other loaders.
     */
    public static void initCustomCommandKeywords(SQLiteDatabase db) {
        CUSTOM_COMMAND_KEYWORDS.clear();
        try {
            ArrayList<Table_CustomVoiceCommandKeywords> objs = Table_CustomVoiceCommandKeywords.getAll(db);
            if (objs != null) {
                for (Table_CustomVoiceCommandKeywords cmd : objs) {
                    CUSTOM_COMMAND_KEYWORDS.add(new CmdClasses.KeyWordData(cmd.getFieldInt("cmd_id"), CmdConstants.COMMAND_WHAT_CUSTOM_CMD, cmd.getField("cmd_keyword")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTION_COMMANDS_OPEN is checked, so a database with no OPEN rows causes all nine lists
     * to reload on every call.
     */
    public static void initInternalCommandKeywordsIf(SQLiteDatabase db, boolean recreate) {
        if (recreate || (ACTION_COMMANDS_OPEN.size() <= 0)) {
            // All nine lists are cleared first, so a forced recreate does not add duplicate
            // keywords.
            ACTION_COMMANDS_OPEN.clear();
            ACTION_COMMANDS_EDIT.clear();
            FIXED_COMMANDS_NAV.clear();
            FIXED_COMMANDS_REMINDER.clear();
            FIXED_COMMANDS_REPEAT.clear();
            FIXED_COMMANDS_STOP.clear();
            FIXED_COMMANDS_EXIT.clear();
            FIXED_COMMANDS_EXIT_EX.clear();
            FIXED_COMMANDS_CONTINUE.clear();
            try {
                // Rows whose command_id matches no case below are dropped without notice.
                ArrayList<Table_VoiceCommandsKeywords> objs = Table_VoiceCommandsKeywords.getListWhat(db, CmdConstants.COMMAND_WHAT_INTERNAL);
                if (objs != null) {
                    for (Table_VoiceCommandsKeywords obj : objs) {
                        String keyword = obj.getField("command_keyword");
                        int cmdID = obj.getFieldInt("command_id");
                        // The CMDI_ case labels must stay distinct compile-time constants (210 to
                        // 290), or this switch will not compile.
                        switch (cmdID) {
                            case CmdConstants.CMDI_ACTION_CMD_OPEN:
                                ACTION_COMMANDS_OPEN.add(keyword);
                                break;
                            case CmdConstants.CMDI_ACTION_CMD_EDIT:
                                ACTION_COMMANDS_EDIT.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_NAV:
                                FIXED_COMMANDS_NAV.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_REMINDER:
                                FIXED_COMMANDS_REMINDER.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_REPEAT:
                                FIXED_COMMANDS_REPEAT.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_STOP:
                                FIXED_COMMANDS_STOP.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_EXIT:
                                FIXED_COMMANDS_EXIT.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_EXIT_EX:
                                FIXED_COMMANDS_EXIT_EX.add(keyword);
                                break;
                            case CmdConstants.CMDI_FIXED_CMD_CONTINUE:
                                FIXED_COMMANDS_CONTINUE.add(keyword);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
