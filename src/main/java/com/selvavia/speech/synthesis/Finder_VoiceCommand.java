/*
 * Resolves a spoken phrase to a voice command by handing it to KeywordFinder and packaging the
 * match. isCommand opens and closes its own DBHelper, searches keywords of every command type, and
 * tidies the matched text. getCommand instead uses a DBHelper the caller opened, applies a
 * command-type filter, and returns only the command id.
 */
package com.selvavia.speech.synthesis;

import android.content.Context;

import com.selvavia.speech.synthesis.DB.DBHelper;

public class Finder_VoiceCommand {

    /**
     * The returned CommandResult is never null: when nothing matches or an exception is caught, it
     * is returned as freshly constructed. Errors are printed, not thrown.
     */
    public static CmdClasses.CommandResult isCommand(Context context, String command){
        CmdClasses.CommandResult commandResult = new CmdClasses.CommandResult();
        DBHelper db = null;
        try{
            db = new DBHelper(context);
            CmdClasses.KeyWordResult keyWordResult = KeywordFinder.getVoiceKeyWordData(db, command);
            if(keyWordResult != null){
                commandResult.mIsCommand = true;
                commandResult.mCommandID = keyWordResult.mCommandID;
                commandResult.mCommandString = keyWordResult.mKeyword;
                commandResult.mProcessedString = keyWordResult.mResultString;

                // At most one of these three cases applies. For example, "s call mom" becomes
                // "call mom", "play s" becomes "play", and "S" becomes "". The first two checks
                // are case-sensitive, while the last ignores case.
                if(commandResult.mProcessedString.startsWith("s ")){
                    commandResult.mProcessedString = commandResult.mProcessedString.substring(2);
                }
                else if(commandResult.mProcessedString.endsWith(" s")){
                    commandResult.mProcessedString = commandResult.mProcessedString.substring(0, commandResult.mProcessedString.length() - 2);
                }
                else if(commandResult.mProcessedString.equalsIgnoreCase("s")){
                    commandResult.mProcessedString = "";
                }

                commandResult.mProcessedString = commandResult.mProcessedString.trim();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Closing in finally releases the helper on both the match and the exception paths. A
            // failure while closing is printed, so the result is still returned.
            try{
                if(db != null)
                    db.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return commandResult;
    }

    /**
     * The caller owns db and must close it. A return of 0 means no keyword matched or the search
     * threw.
     */
    public static int getCommand(DBHelper db, String command, int cmdWhat){
        int command_id = 0;
        try{
            CmdClasses.KeyWordResult keyWordResult = KeywordFinder.getVoiceKeyWordData(db, command, cmdWhat);
            if (keyWordResult != null) {
                command_id = keyWordResult.mCommandID;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return command_id;
    }
}
