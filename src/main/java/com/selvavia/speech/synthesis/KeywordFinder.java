/*
 * Matches free text against keyword lists that CmdArrayData keeps in static fields, which the
 * public entry points fill from the database before scanning. Each search runs a cascade over the
 * full text: exact match, then keyword-at-start, then the text with one end word split off, then
 * keyword-anywhere as a whole word. Every pass in getKeyWordData also retries with "s" appended to
 * each keyword. If the cascade finds nothing after splitting off the last word, it runs once more
 * splitting off the first word, and the first hit ends the search.
 */
package com.selvavia.speech.synthesis;

import android.content.Context;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.CmdClasses.KeyWordData;
import com.selvavia.speech.synthesis.CmdClasses.KeyWordResult;
import com.selvavia.speech.synthesis.DB.DBHelper;
import com.selvavia.speech.synthesis.DB.Table_VoiceCommandsKeywords;

import java.util.ArrayList;

@SuppressWarnings({"Convert2Diamond"})
public class KeywordFinder {
    // Holds one word split of the input: text is what is still to be matched, prefix the removed
    // first word, and sufix the removed last word. The unused side stays "".
    private static class ExtractedWords{
        String prefix = "";
        String sufix = "";
        String text = "";
    }

    public static KeyWordResult getVoiceKeyWordData(DBHelper db, String stringToCheck){
        // COMMAND_WHAT_ANY turns off the command-type filter.
        return getVoiceKeyWordData(db, stringToCheck, CmdConstants.COMMAND_WHAT_ANY);
    }

    public static KeyWordResult getVoiceKeyWordData(DBHelper db, String stringToCheck, int cmdWhat){
        return getVoiceKeyWordData(db, stringToCheck, cmdWhat, true);
    }

    // The public overloads call this with startFromEnd true. If that run finds nothing, it
    // recurses once with false, and the false run never recurses, so the depth is at most two. It
    // returns null for empty input, an empty keyword list, no match, or a caught exception.
    private static KeyWordResult getVoiceKeyWordData(DBHelper db, String stringToCheck, int cmdWhat, boolean startFromEnd){
        KeyWordResult toReturn = null;
        try{
            if(TextUtils.isEmpty(stringToCheck))
                return toReturn;

            // The shared static lists must be filled before ALL_KEYWORDS is read below.
            CmdArrayData.initializeAll(db.getWritableDatabase(), false);
            if(CmdArrayData.ALL_KEYWORDS == null || CmdArrayData.ALL_KEYWORDS.size() == 0)
                return toReturn;

            toReturn = getKeyWordData(stringToCheck, "", "", CmdArrayData.ALL_KEYWORDS, cmdWhat, CmdConstants.SEARCH_HOW_EQUAL);   // -- Check for exact match
            if(toReturn == null){
                toReturn = getKeyWordData(stringToCheck, "", "", CmdArrayData.ALL_KEYWORDS, cmdWhat, CmdConstants.SEARCH_HOW_STARTS);  // -- Check for FIRSTPART
            }
            // For example, "call mom please" is tried as "call mom" with sufix " please" when
            // startFromEnd is true, and as "mom please" with prefix "call" when it is false.
            if(toReturn == null && stringToCheck.contains(" ")){   // -- Get first word/last word & check again
                final ExtractedWords extractedWords;
                if(startFromEnd)
                    extractedWords = extractLastWord(stringToCheck);
                else
                    extractedWords = extractFirstWord(stringToCheck);
                toReturn = getKeyWordData(extractedWords.text, extractedWords.prefix, extractedWords.sufix, CmdArrayData.ALL_KEYWORDS, cmdWhat, CmdConstants.SEARCH_HOW_EQUAL);
                if(toReturn == null){
                    toReturn = getKeyWordData(extractedWords.text, extractedWords.prefix, extractedWords.sufix, CmdArrayData.ALL_KEYWORDS, cmdWhat, CmdConstants.SEARCH_HOW_EQUAL); // -- Check for exact match
                }
            }
            if(toReturn == null){  // -- Check for CONTAINS
                toReturn = getKeyWordData(stringToCheck, "", "", CmdArrayData.ALL_KEYWORDS, cmdWhat, CmdConstants.SEARCH_HOW_ANY);
            }

            if(toReturn == null && startFromEnd){
                toReturn = getVoiceKeyWordData(db, stringToCheck, cmdWhat, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return toReturn;
    }

    // Runs the same cascade over CUSTOM_COMMAND_KEYWORDS with no command-type filter. When
    // exactMatch is true, only the exact and starts-with passes run.
    public static KeyWordResult getCustomKeyWordData(DBHelper db, String stringToCheck, boolean exactMatch){
        return getCustomKeyWordData(db, stringToCheck, exactMatch, true);
    }

    private static KeyWordResult getCustomKeyWordData(DBHelper db, String stringToCheck, boolean exactMatch, boolean startFromEnd){
        KeyWordResult toReturn = null;
        try{
            if(TextUtils.isEmpty(stringToCheck))
                return toReturn;

            CmdArrayData.initCustomCommandKeywords(db.getReadableDatabase());
            if(CmdArrayData.CUSTOM_COMMAND_KEYWORDS == null || CmdArrayData.CUSTOM_COMMAND_KEYWORDS.size() == 0)
                return toReturn;

            toReturn = getKeyWordData(stringToCheck, "", "", CmdArrayData.CUSTOM_COMMAND_KEYWORDS, CmdConstants.SEARCH_HOW_EQUAL);   // -- Check for exact match
            if(toReturn == null){
                toReturn = getKeyWordData(stringToCheck, "", "", CmdArrayData.CUSTOM_COMMAND_KEYWORDS, CmdConstants.SEARCH_HOW_STARTS);  // -- Check for FIRSTPART
            }

            if(!exactMatch){
                if(toReturn == null && stringToCheck.contains(" ")){   // -- Get first word/last word & check again
                    final ExtractedWords extractedWords;
                    if(startFromEnd)
                        extractedWords = extractLastWord(stringToCheck);
                    else
                        extractedWords = extractFirstWord(stringToCheck);
                    toReturn = getKeyWordData(extractedWords.text, extractedWords.prefix, extractedWords.sufix, CmdArrayData.CUSTOM_COMMAND_KEYWORDS, CmdConstants.SEARCH_HOW_EQUAL);
                    if(toReturn == null){
                        toReturn = getKeyWordData(extractedWords.text, extractedWords.prefix, extractedWords.sufix, CmdArrayData.CUSTOM_COMMAND_KEYWORDS, CmdConstants.SEARCH_HOW_EQUAL); // -- Check for exact match
                    }
                }
                if(toReturn == null){  // -- Check for CONTAINS
                    toReturn = getKeyWordData(stringToCheck, "", "", CmdArrayData.CUSTOM_COMMAND_KEYWORDS, CmdConstants.SEARCH_HOW_ANY);
                }
            }

            if(toReturn == null && startFromEnd){
                toReturn = getCustomKeyWordData(db, stringToCheck, exactMatch, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return toReturn;
    }

    private static KeyWordResult getKeyWordData(String textToCheck, String prefix, String sufix, ArrayList<KeyWordData> list, int matchWith){
        return getKeyWordData(textToCheck, prefix, sufix, list, CmdConstants.COMMAND_WHAT_ANY, matchWith);
    }

    private static KeyWordResult getKeyWordData(String textToCheck, String prefix, String sufix, ArrayList<KeyWordData> list, int cmdWhat, int matchWith){
        return getKeyWordData(textToCheck, prefix, sufix, list, cmdWhat, matchWith, false);
    }

    // Scans the list in order and returns the first entry that passes the type filter and the
    // match mode, so list order settles ties. Only the input is lowercased, so the starts-with and
    // anywhere checks compare against the keyword as stored. If nothing matches, the scan repeats
    // once with "s" appended, so keyword "alarm" matches "alarms". The result carries the lowered
    // text, prefix, sufix and mode.
    private static KeyWordResult getKeyWordData(String textToCheck, String prefix, String sufix, ArrayList<KeyWordData> list, int cmdWhat, int matchWith, boolean checkPlurals){
        KeyWordResult toReturn = null;
        try{
            if(TextUtils.isEmpty(textToCheck))
                return toReturn;

            textToCheck = textToCheck.toLowerCase().trim();
            boolean condition = false;
            for(KeyWordData keyData : list){
                if(cmdWhat != CmdConstants.COMMAND_WHAT_ANY && cmdWhat != keyData.mCommandWhat)
                    continue;

                final String keyword = keyData.mKeyword + (checkPlurals ? "s" : "");

                // EQUAL: exact match, STARTS: keyword at the start, ANY: keyword anywhere as a whole word
                switch (matchWith) {
                    case CmdConstants.SEARCH_HOW_EQUAL:
                        // Any other matchWith leaves condition false, so nothing
                        // matches.
                        condition = textToCheck.equalsIgnoreCase(keyword);
                        break;
                    case CmdConstants.SEARCH_HOW_STARTS:
                        // The trailing space means the keyword must be followed by another word.
                        // For example, "call" matches "call mom" but not "caller" or "call" alone.
                        condition = textToCheck.startsWith(keyword + " ");
                        break;
                    case CmdConstants.SEARCH_HOW_ANY:
                        // Spaces mark whole-word boundaries. For example, "timer" matches "timer
                        // on", "set timer" and "set timer now", but not "timers" until the plural
                        // pass.
                        condition = textToCheck.startsWith(keyword + " ") || textToCheck.endsWith(" " + keyword) || textToCheck.contains(" " + keyword + " ");
                        break;
                }
                if(condition){
                    toReturn = new KeyWordResult(keyData, textToCheck, prefix, sufix, matchWith);
                    return toReturn;
                }
            }

            // The flag stops the recursion after a single plural pass.
            if(!checkPlurals) {
                toReturn = getKeyWordData(textToCheck, prefix, sufix, list, cmdWhat, matchWith, true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return toReturn;
    }

    // Line breaks become spaces and carriage returns are dropped before the split. For example,
    // "open the door" gives prefix "open" and text "the door". Text with no space is returned
    // unchanged with an empty prefix.
    public static ExtractedWords extractFirstWord(String text){
        ExtractedWords toReturn = new ExtractedWords();
        toReturn.text = text;
        try{
            if(text.contains("\n"))
                text = text.replace("\n", " ").replace("\r", "");

            if(text.contains(" ")){
                toReturn.prefix = text.substring(0, text.indexOf(" ")).trim();
                toReturn.text = text.substring(text.indexOf(" ")).trim();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return toReturn;
    }
    // Text keeps everything before the last space untrimmed, and sufix keeps its leading space.
    // For example, "open the door" gives text "open the" and sufix " door". getKeyWordData trims
    // the text before comparing.
    public static ExtractedWords extractLastWord(String text){
        ExtractedWords toReturn = new ExtractedWords();
        toReturn.text = text;
        try{
            if(text.contains("\n"))
                text = text.replace("\n", " ").replace("\r", "");

            if(text.contains(" ")){
                toReturn.text = text.substring(0, text.lastIndexOf(" "));
                toReturn.sufix = text.substring(text.lastIndexOf(" ") );
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return toReturn;
    }

    // Opens its own DBHelper and closes it in finally, even if getList throws; that exception
    // still reaches the caller. Returns the command_keyword field of the first row for command_id,
    // or "" when there are no rows.
    public static String getCommandKey(Context ctx, int command_id){
        final DBHelper db = new DBHelper(ctx);
        try{
            final ArrayList<Table_VoiceCommandsKeywords> list = Table_VoiceCommandsKeywords.getList(db, command_id);
            return (list != null && list.size() > 0) ? list.get(0).getField("command_keyword") : "";
        }finally {
            db.close();
        }
    }
}
