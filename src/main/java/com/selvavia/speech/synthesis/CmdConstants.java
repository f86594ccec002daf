/*
 * Integer ids and flags shared by the command code, plus isOpenable, which tells which ids can be
 * opened. COMMAND_WHAT_* tags a keyword's category (CmdArrayData uses MENU, OTHER, INTERNAL and
 * CUSTOM_CMD), SEARCH_HOW_* selects how KeyWordResult removes a keyword from the input, and the
 * CMDI_ values sort internal keywords into CmdArrayData's lists.
 */
package com.selvavia.speech.synthesis;

/**
 * Three separate id ranges: CMDO_ values from 10 to 130, CMDI_ internal values from 210 to 290,
 * and CMD_ screen values from 500 up. COMMAND_WHAT_* values are categories and are the values
 * passed to getListWhat.
 */
public class CmdConstants
{
    public final static int COMMAND_WHAT_ANY = -1;
    public final static int COMMAND_WHAT_MENU = 0;
    public final static int COMMAND_WHAT_OTHER = 1;
    public final static int COMMAND_WHAT_INTERNAL = 2;
    public final static int COMMAND_WHAT_CUSTOM_CMD = 3;
    /**
     * EQUAL means the input was only the keyword, STARTS means it began with the keyword, and ANY
     * means the keyword appeared somewhere in it; KeyWordResult builds its result string from this
     * choice.
     */
    public final static int SEARCH_HOW_EQUAL = 1;
    public final static int SEARCH_HOW_STARTS = 2;
    public final static int SEARCH_HOW_ANY = 3;

    /**
     * These are case labels in CmdArrayData's switch, so each must keep a unique value; STOP (260)
     * is declared after EXIT but sits between REPEAT and EXIT by value.
     */
    public final static int CMDI_ACTION_CMD_OPEN = 210;
    public final static int CMDI_ACTION_CMD_EDIT = 220;

    public final static int CMDI_FIXED_CMD_NAV = 230;
    public final static int CMDI_FIXED_CMD_REMINDER = 240;
    public final static int CMDI_FIXED_CMD_REPEAT = 250;
    public final static int CMDI_FIXED_CMD_EXIT = 270;
    public final static int CMDI_FIXED_CMD_EXIT_EX = 280;
    public final static int CMDI_FIXED_CMD_STOP = 260;
    public final static int CMDI_FIXED_CMD_CONTINUE = 290;

    public final static int CMDO_OPTIONS = 10;
    public final static int CMDO_SEARCH = 20;
    public final static int CMDO_FETCH = 30;
    public final static int CMDO_REDIAL = 40;
    public final static int CMDO_CALL = 50;
    public final static int CMDO_SMS = 60;
    public final static int CMDO_RECENT_EVENTS = 70;
    public final static int CMDO_RECENT_CALLS = 80;
    public final static int CMDO_RECENT_MSGS = 90;
    public final static int CMDO_SILENCE = 100;
    public final static int CMDO_SHOPPING = 110;

    public final static int CMDO_QUICK_REMINDER = 120;
    public final static int CMDO_NEW_REMINDER = 125;
    public final static int CMDO_STATUS = 130;

    /**
     * Finder_CustomCommand uses this id both to fetch the stored custom keywords and as the id of
     * every custom result.
     */
    public final static int CMD_CUSTOM_COMMANDS = 500;
    public final static int CMD_SCRIBBLES = 1000;
    public final static int CMD_TODO = 2000;
    public final static int CMD_DIARY_= 3000;
    public final static int CMD_MYLOG = 3100;
    public final static int CMD_MEDIA = 5000;
    public final static int CMD_ASSETS = 4000;
    public final static int CMD_DOCS = 6000;
    public final static int CMD_CONTACT_GROUPS = 7000;
    public final static int CMD_MYPLACES = 8000;
    public final static int CMD_MEMOCARD = 9000;
    public final static int CMD_MEMOCARD_VOICE = 10000;
    public final static int CMD_MEDICINE_SCHEDULE = 11000;
    public final static int CMD_SHOPPING_LIST = 12000;
    public final static int CMD_APPS = 13000;
    public final static int CMD_CARD_READER = 14000;
    public final static int CMD_QR_CODE_READER = 15000;
    public final static int CMD_SHARE = 16000;
    public final static int CMD_UPCOMING_REMINDERS = 17000;
    public final static int CMD_PHONE_MODE = 18000;
    public final static int CMD_CONTACTS = 19000;
    public final static int CMD_JA_MSGS = 20000;
    public final static int CMD_MESSAGES = 21000;
    public final static int CMD_STOPWATCH = 22000;
    public final static int CMD_FLASHLIGHT = 23000;
    public final static int CMD_SETTINGS = 24000;

    public final static int CMD_PERIODS = 50000;

    /**
     * Returns true for every CMD_ id except CMD_PERIODS, plus CMDO_SEARCH and CMDO_SILENCE; any
     * other CMDO_ or CMDI_ id, and any unknown value, gives false.
     */
    public static boolean isOpenable(int cmdID)
    {
        switch(cmdID)
        {
            case CMD_ASSETS:
            case CMDO_SILENCE:
            case CMDO_SEARCH:
            case CMD_TODO:
            case CMD_DIARY_:
            case CMD_SCRIBBLES:
            case CMD_DOCS:
            case CMD_CONTACT_GROUPS:
            case CMD_MYPLACES:
            case CMD_MEMOCARD:
            case CMD_MEMOCARD_VOICE:
            case CMD_MEDICINE_SCHEDULE:
            case CMD_SHOPPING_LIST:
            case CMD_APPS:
            case CMD_CARD_READER:

            case CMD_QR_CODE_READER:
            case CMD_SHARE:

            case CMD_UPCOMING_REMINDERS:
            case CMD_PHONE_MODE:

            case CMD_CONTACTS:
            case CMD_JA_MSGS:

            case CMD_STOPWATCH:
            case CMD_FLASHLIGHT:

            case CMD_SETTINGS:
            case CMD_MYLOG:

            case CMD_CUSTOM_COMMANDS:
            case CMD_MESSAGES:
            case CMD_MEDIA:
                return true;
        }
        return false;
    }
}
