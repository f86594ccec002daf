/*
 * Recognises user-defined voice commands and returns the text after the keyword. isCommand opens
 * its own DBHelper and asks getCommand whether KeywordFinder finds a custom keyword in the text.
 * If one is found, the text is prefixed with "execute" so the built-in "execute" entry matches it;
 * otherwise the stored CMD_CUSTOM_COMMANDS keywords are loaded and tried after that entry. The
 * helper is closed in finally on every path.
 */
package com.selvavia.speech.synthesis;

import android.content.Context;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;

import java.util.ArrayList;

public class Finder_CustomCommand {
    public static CmdClasses.CommandResult isCommand(Context context, String textin) {
        CmdClasses.CommandResult ret = new CmdClasses.CommandResult();
        DBHelper dbHelper = null;
        try {
            dbHelper = new DBHelper(context);
            ArrayList<Table_VoiceCommandsKeywords> allCustomCmds = null;

            // If the custom lookup returns no match (0), the stored keywords are loaded; any
            // nonzero id skips that load, so only "execute" is tried.
            if (getCommand(dbHelper, textin, true) == 0)
                allCustomCmds = Table_VoiceCommandsKeywords.getList(dbHelper, CmdConstants.CMD_CUSTOM_COMMANDS);
            else {
                // a spoken custom keyword is routed through the default "execute" command
                textin = "execute " + textin;
            }
            if (allCustomCmds == null)
                allCustomCmds = new ArrayList<Table_VoiceCommandsKeywords>();
            // Inserted at index 0, so "execute" is always tried first; e.g. a found keyword turns
            // "lights on" into "execute lights on", which gives the processed text "lights on".
            Table_VoiceCommandsKeywords defaultCmd = new Table_VoiceCommandsKeywords();
            defaultCmd.setField("command_keyword", "execute");
            allCustomCmds.add(0, defaultCmd);
            // Commas and periods are removed before matching, so "execute, lights." compares as
            // "execute lights".
            String cleanedText = textin.replace(",", "").replace(".", "").trim();
            for (Table_VoiceCommandsKeywords cmd : allCustomCmds) {
                String cmdKeyword = cmd.getField("command_keyword");

                // The whole-text check ignores case, but the prefix check is case-sensitive, so
                // "Execute lights" matches only if a keyword is stored with that casing.
                if (cleanedText.equalsIgnoreCase(cmdKeyword) || cleanedText.startsWith(cmdKeyword + " ")) {
                    ret.mIsCommand = true;
                    ret.mCommandID = CmdConstants.CMD_CUSTOM_COMMANDS;
                    ret.mCommandString = cmdKeyword;
                    ret.mProcessedString = cleanedText.substring(cmdKeyword.length());
                    // A single "s" is stripped from the start or end, or the whole remainder is
                    // cleared if it is just "s"; e.g. remainder " lights s" becomes " lights" and
                    // is then trimmed to "lights".
                    if (ret.mProcessedString.startsWith("s "))
                        ret.mProcessedString = ret.mProcessedString.substring(2);
                    else if (ret.mProcessedString.endsWith(" s"))
                        ret.mProcessedString = ret.mProcessedString.substring(0, ret.mProcessedString.length() - 2);
                    else if (ret.mProcessedString.equalsIgnoreCase("s"))
                        ret.mProcessedString = "";
                    ret.mProcessedString = ret.mProcessedString.trim();
                    return ret;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) try {
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when no keyword matched or an exception was caught; the result is then the
        // default, not a command.
        return ret;
    }

    public static int getCommand(DBHelper dbHelper, String textin) {
        return getCommand(dbHelper, textin, false);
    }

    /**
     * Returns 0 for null or empty text, when no keyword is found, or when the lookup throws;
     * customCommands is passed unchanged to KeywordFinder.
     */
    public static int getCommand(DBHelper dbHelper, String textin, boolean customCommands) {
        try {
            if (TextUtils.isEmpty(textin))
                return 0;
            CmdClasses.KeyWordResult keyWordResult = KeywordFinder.getCustomKeyWordData(dbHelper, textin, customCommands);
            return (keyWordResult != null) ? keyWordResult.mCommandID : 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
}
