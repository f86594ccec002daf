/*
 * Plain data holders passed between the command finders. CommandResult reports whether text was a
 * command, with its ids and the text left after the keyword; KeyWordData pairs a keyword with its
 * command id and category; KeyWordResult extends KeyWordData with the input rewritten around the
 * matched keyword.
 */
package com.selvavia.speech.synthesis;

public class CmdClasses
{
    static public class CommandResult
    {
        public CommandResult(){}
        /**
         * Marks the result as a command; both strings stay "".
         */
        public CommandResult(int commandID, int commandWhat)
        {
            mIsCommand = true;
            mCommandID = commandID;
            mCommandWhat =commandWhat;
        }
        public CommandResult(boolean isCommand,int commandID, int commandWhat, String commandString, String processedString)
        {
            mIsCommand = isCommand;
            mCommandID = commandID;
            mCommandWhat = commandWhat;
            mCommandString = commandString;
            mProcessedString = processedString;
        }
        /**
         * Copy constructor; a null source leaves every field at its default.
         */
        public CommandResult(CommandResult cr)
        {
            if(cr==null)
                return;
            mIsCommand = cr.mIsCommand;
            mCommandID = cr.mCommandID;
            mCommandWhat = cr.mCommandWhat;
            mCommandString = cr.mCommandString;
            mProcessedString = cr.mProcessedString;
        }
        public boolean mIsCommand = false;
        /**
         * Defaults to 0, the value of COMMAND_WHAT_MENU, which is also the value getCommand
         * returns for no match.
         */
        public int mCommandID = com.selvavia.speech.synthesis.CmdConstants.COMMAND_WHAT_MENU;
        public int mCommandWhat = com.selvavia.speech.synthesis.CmdConstants.COMMAND_WHAT_MENU;
        public String mCommandString = "";
        public String mProcessedString = "";
    }

    static public class KeyWordData
    {
        public KeyWordData(int commandID, int commandWhat,String keyWord)
        {
            mCommandID = commandID;
            mCommandWhat =commandWhat;
            mKeyword = keyWord;
        }
        public int mCommandID = 0;
        public int mCommandWhat = 0;
        public String mKeyword = "";
    }

    static public class KeyWordResult extends KeyWordData
    {
        /**
         * Field initializers run after super(), so mResultString is "" before the switch and stays
         * "" for an unknown searchHow. EQUAL ignores inputString and keeps only the prefix and
         * postfix words, STARTS drops the keyword's length from the front, and ANY replaces every
         * occurrence of the keyword with a space; the result then goes through
         * ModuleManager.cleanupVoiceCommandString.
         */
        public KeyWordResult(KeyWordData kwd,String inputString,String prefixWord, String postfixWord,int searchHow)
        {
            super(kwd.mCommandID, kwd.mCommandWhat, kwd.mKeyword);
            switch(searchHow)
            {
                case CmdConstants.SEARCH_HOW_EQUAL:mResultString = prefixWord + " "+ postfixWord; break;
                // Example: input "open diary" with keyword "open" gives prefix + "  diary " +
                // postfix before cleanup.
                case CmdConstants.SEARCH_HOW_STARTS:mResultString = prefixWord + " "+ inputString.substring(mKeyword.length()) + " " + postfixWord; break;
                case CmdConstants.SEARCH_HOW_ANY:mResultString = prefixWord + " "+ inputString.replace(mKeyword, " ") + " " + postfixWord; break;
            }
            mResultString = ModuleManager.cleanupVoiceCommandString(mResultString);
        }
        public String mResultString = "";
    }
}
