/*
 * Normalizes recognized speech text and maps it to bracketed command tokens, integers and calendar
 * dates, through static methods with no state of their own. A typical path cleans raw text with
 * preprocessText, which fixes punctuation and drops repeated words and word groups. It then
 * matches the result against the command lists in CmdArrayData with preprocessSpecialCommands or
 * the is...Command checks, and isInList strips the braces that the preprocess methods add. A
 * leftover-length test built from stripUnwantedText and lengthPercent rejects a command word
 * buried in a longer sentence. CmdArrayData.initializeConstantArrays() is called before the
 * linguistic and numeral maps are read, while the fixed command lists are read without it; most
 * methods catch their own exceptions and fall back to their input, an empty string, null or the
 * unchanged date.
 */
package com.selvavia.speech.synthesis;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class ModuleManager {

    /**
     * Lowercase vowels only, so linguisticReplace treats an uppercase A or E as a consonant.
     */
    private static final String Vowels = "aeiou";

    public static String cleanupVoiceCommandString(final String iSpeechString){
        // Each listed mark becomes a space, and one pass then turns each pair of spaces into one
        // before trimming: "stop, now." becomes "stop  now " and then "stop now". A null argument
        // is not caught here.
        return iSpeechString.replace(",", " ").replace(".", " ").replace("-", " ").replace("(", " ").replace(")", " ").replace("  ", " ").trim();
    }

    /**
     * Example: "open open scrabble" loses the second "open" and becomes "open scribble". The
     * result then goes through pair and triple group removal and punctuation cleanup.
     */
    public static String preprocessText(String iCmdString){
        try{
            final StringBuilder lOutput = new StringBuilder();
            final StringTokenizer strtokens = new StringTokenizer(iCmdString);
            String lPrevToken = "";

            while (strtokens.hasMoreTokens()){

                // "scrabbles" is replaced before "scrabble", so the plural becomes "scribble"
                // rather than "scribbles". Both replacements are case-sensitive, so "Scrabble" is
                // left as it is.
                String lToken = strtokens.nextToken().replace("scrabbles", "scribble").replace("scrabble", "scribble");

                // The comparison is with the previous token even when that token was dropped, so
                // "go go go" keeps a single "go".
                if(lPrevToken.isEmpty() || !lPrevToken.equalsIgnoreCase(lToken)){
                    lOutput.append(lToken).append(" ");
                }
                lPrevToken = lToken;
            }
            // Punctuation is removed only after both duplicate checks, so "go, go" compares "go,"
            // with "go" and keeps both words.
            iCmdString = clearRepeatingWords(lOutput.toString());
            iCmdString = cleanupVoiceCommandString(iCmdString);
        }catch (Exception lE){

        }
        // If anything throws, for example on a null argument where StringTokenizer fails, the
        // value assigned so far is returned; for null input that is null.
        return iCmdString;
    }

    /**
     * Pairs are cleared before triples. For example "turn on turn on light" becomes "turn on
     * light" in the pair pass, and the triple pass then finds nothing.
     */
    public static String clearRepeatingWords(String iString){
        iString = clearRepeatingWords(iString, 2);
        iString = clearRepeatingWords(iString, 3);
        return iString;
    }

    /**
     * The grouping pass is run once for each start offset from 0 to iLimit-1, so a repeat is found
     * whatever its position relative to the start. Each pass works on the output of the previous
     * one.
     */
    private static String clearRepeatingWords(String iCmdString, final int iLimit){
        try{
            // Text without a space is a single word and cannot hold a repeated group.
            if(!TextUtils.isEmpty(iCmdString) && iCmdString.contains(" ")) {
                for (int i = 0; i < iLimit; ++i){
                    final String lOutput = clearRepeatingWords(iCmdString, iLimit, i);
                    // A null result means the inner pass threw, and the text from the previous
                    // offset is kept.
                    if(lOutput != null) iCmdString = lOutput;
                }
            }
        }catch (Exception lE){

        }
        return iCmdString;
    }

    /**
     * Splits on single spaces and copies the first iMin tokens as they are. The remaining tokens
     * are cut into groups of exactly iLimit tokens plus a possibly shorter last group, and a group
     * equal (ignoring case) to the group before it is dropped.
     */
    private static String clearRepeatingWords(final String iCmdString, final int iLimit, final int iMin){
        try{
            String[] lTokens = iCmdString.split(" ");

            // Fewer than two full groups cannot contain a repeat; for example with iLimit 3 at
            // least 6 tokens are needed.
            if(lTokens.length < (iLimit*2)){
                return iCmdString;
            }

            final ArrayList<String> lOutputList = new ArrayList<>();
            String lPending = "";

            String lOutput = "";
            // The prefix keeps the first iMin tokens outside the groups, so that grouping starts
            // at that offset.
            for (int j = 0; j < iMin; ++j){
                lOutput += (TextUtils.isEmpty(lOutput) ? "" : " ")
                        + lTokens[j];
            }

            // lCounter counts the tokens of the current group. Tokens are added to lPending until
            // the iLimit-th one, which closes the group and resets the counter to 1.
            int lCounter = 1;
            for (int i = iMin; i < lTokens.length; ++i){
                if(lCounter < iLimit){
                    lPending += (TextUtils.isEmpty(lPending) ? "" : " ") + lTokens[i];
                    ++lCounter;
                }else if(lCounter == iLimit){
                    lOutputList.add(lPending + " " + lTokens[i]);
                    lCounter = 1;
                    lPending = "";
                }
            }

            // A trailing partial group is kept as one entry. It is compared like any other group,
            // but it can never equal a full group of a different size.
            if(!TextUtils.isEmpty(lPending)) lOutputList.add(lPending);

            for (int j = 0; j < lOutputList.size(); ++j){
                // Empty tokens made by consecutive spaces can yield blank groups, and these are
                // skipped.
                if(TextUtils.isEmpty(lOutputList.get(j).trim())) continue;

                // Each group is compared with the group before it in the list, not with the last
                // group kept, so a run of identical groups collapses to one. With iLimit 2 and
                // iMin 1, "a b c b c" gives prefix "a" and groups "b c", "b c", so the result is
                // "a b c".
                if (j == 0||!lOutputList.get(j).equalsIgnoreCase(lOutputList.get(j-1))){
                    lOutput += (TextUtils.isEmpty(lOutput) ? "" : " ")
                            + lOutputList.get(j);
                }
            }

            return lOutput;
        }catch (Exception lE){
        }
        // Null tells the caller that this pass failed.
        return null;
    }

    /**
     * Returns "{command}" for the first token found in any fixed command list, or "" when none
     * matches or when too much other speech surrounds it. Tokens before the match, except matching
     * ones, and every token after it count as leftover.
     */
    public static String preprocessSpecialCommands(final String iCmdString){
        String lOutputCmdString = "";
        try{
            final StringBuilder lOutput = new StringBuilder();

            final StringTokenizer strtokens = new StringTokenizer(iCmdString);

            //navigation
            //reminders
            //repeats
            //stops
            //exit
            //continue

            int lValueIndex = -1;
            String lValue = "";

            while (strtokens.hasMoreTokens()){
                final String lToken = strtokens.nextToken();

                // Once a match is found, all later tokens go to the leftover without lookup, so
                // only the first command word counts.
                if(lValueIndex >= 0){
                    //sequence started
                    //lets push rest of stream to output
                    lOutput.append(lToken).append(" ");
                }else{
                    //sequence not started yet
                    //lets scan for the sequence
                    if(lValueIndex < 0){
                        //mainly to avoid double scanning
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_NAV.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_NAV.get(lValueIndex) + "}";
                    }
                    // The lists are tried in a fixed order (nav, reminder, repeat, stop, exit,
                    // extended exit, continue) and the first hit wins. A word in two lists
                    // therefore yields the earlier list's entry. Each miss resets lValue to "".
                    if(lValueIndex < 0){
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_REMINDER.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_REMINDER.get(lValueIndex) + "}";
                    }
                    if(lValueIndex < 0){
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_REPEAT.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_REPEAT.get(lValueIndex) + "}";
                    }
                    if(lValueIndex < 0){
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_STOP.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_STOP.get(lValueIndex) + "}";
                    }
                    if(lValueIndex < 0){
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_EXIT.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_EXIT.get(lValueIndex) + "}";
                    }
                    if(lValueIndex < 0){
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_EXIT_EX.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_EXIT_EX.get(lValueIndex) + "}";
                    }
                    if(lValueIndex < 0){
                        lValueIndex = CmdArrayData.FIXED_COMMANDS_CONTINUE.indexOf(lToken.toLowerCase());
                        lValue = lValueIndex < 0 ? "" : "{" + CmdArrayData.FIXED_COMMANDS_CONTINUE.get(lValueIndex) + "}";
                    }

                    // Only unmatched tokens are added here; the matched command word itself never
                    // counts as leftover.
                    if(lValueIndex < 0){
                        lOutput.append(lToken).append(" ");
                    }
                }
            }

            // The leftover is stripped of ignored words at both ends and compared by length with
            // the whole input. For "stop the music now", if "stop" matches and nothing is
            // stripped, 11 of 15 non-space characters remain, which gives 73 and so "".
            final int lLeftoverPercent = lengthPercent(iCmdString,
                    stripUnwantedText(lOutput.toString().trim()));
            // Inputs of 5 characters or fewer skip the leftover test and return whatever matched.
            if(lLeftoverPercent >= 30 && iCmdString.length() > 5){
                lOutputCmdString = "";
            }else{
                lOutputCmdString = lValue;
            }
        }catch (Exception lE){

        }
        return lOutputCmdString;
    }

    /**
     * Removes all spaces from both strings and returns the second length as a truncated percentage
     * of the first. For example 11 of 15 characters gives 73.
     */
    public static int lengthPercent(String iCmdString, String iStripUnwantedText){
        try{
            iCmdString = iCmdString.replace(" ", "").trim();
            iStripUnwantedText = iStripUnwantedText.replace(" ", "").trim();

            float lStrippedLength = iStripUnwantedText.length();
            float lCmdLength = iCmdString.length();

            // Float division does not throw on a zero input length: 0/0 gives NaN, which casts to
            // 0, and a positive value over 0 gives Infinity, which casts to Integer.MAX_VALUE.
            final float lRatio = lStrippedLength / lCmdLength;
            return (int)(lRatio * 100.0f);
        }catch (Exception lE){
            // Reached for a null argument.
            return 100;
        }
    }

    /**
     * Same leftover rule as preprocessSpecialCommands, but the lookup uses the caller's list.
     */
    public static String preprocessSpecialCustomCommands(final String iCmdString, final String[] iCustomStrings){
        String lOutputCmdString = "";
        try{
            final StringBuilder lOutput = new StringBuilder();

            final ArrayList<String> iCustomStringsList = new ArrayList<>(Arrays.asList(iCustomStrings));

            final StringTokenizer strtokens = new StringTokenizer(iCmdString);

            int lValueIndex = -1;
            String lValue = "";

            while (strtokens.hasMoreTokens()){
                final String lToken = strtokens.nextToken();

                // The token is lowercased but list entries are compared as given, so an entry
                // containing uppercase letters never matches.
                lValueIndex = iCustomStringsList.indexOf(lToken.toLowerCase());

                if(lValueIndex < 0) lValue = "";
                else lValue = "{" + iCustomStringsList.get(lValueIndex) + "}";

                // Scanning stops at the first match, so tokens after it are not leftover; in
                // preprocessSpecialCommands they are.
                if(lValueIndex >= 0){
                    //have found
                    break;
                }else{
                    lOutput.append(lToken).append(" ");
                }
            }
            final int lLeftoverPercent = lengthPercent(iCmdString,
                    stripUnwantedText(lOutput.toString().trim()));
            if(lLeftoverPercent >= 30 && iCmdString.length() > 5){
                lOutputCmdString = "";
            }else{
                lOutputCmdString = lValue;
            }
        }catch (Exception lE){

        }
        return lOutputCmdString;
    }

    /**
     * Matches only when the whole string, ignoring case and braces, equals a list entry. So "redo
     * last" matches, while "please redo" does not.
     */
    public static String preprocessSpecialCustomCommandRedo(final String iCmdString){
        String lOutputCmdString = "";
        try{
            final ArrayList<String> iCustomStringsList
                    = new ArrayList<>(Arrays.asList("redo", "undo", "clear", "clearone",
                    "redo last", "undo last", "clear last"));

            if(isInList(iCmdString, iCustomStringsList, true)){
                // The caller's string is wrapped, not the list entry, so "REDO" yields "{REDO}".
                lOutputCmdString = "{"+iCmdString+"}";
            }
        }catch (Exception lE){

        }
        return lOutputCmdString;
    }

    /**
     * Same whole-string rule as preprocessSpecialCustomCommandRedo, for the session phrases.
     */
    public static String preprocessSpecialCustomCommandRedoSession(final String iCmdString){
        String lOutputCmdString = "";
        try{
            final ArrayList<String> iCustomStringsList
                    = new ArrayList<>(Arrays.asList("redo session", "clear session", "undo session"));

            if(isInList(iCmdString, iCustomStringsList, true)){
                lOutputCmdString = "{"+iCmdString+"}";
            }
        }catch (Exception lE){

        }
        return lOutputCmdString;
    }

    /**
     * Same whole-string rule, for the "all" phrases.
     */
    public static String preprocessSpecialCustomCommandRedoAll(final String iCmdString){
        String lOutputCmdString = "";
        try{
            final ArrayList<String> iCustomStringsList
                    = new ArrayList<>(Arrays.asList("redo all", "clear all", "undo all"));

            if(isInList(iCmdString, iCustomStringsList, true)){
                lOutputCmdString = "{"+iCmdString+"}";
            }
        }catch (Exception lE){

        }
        return lOutputCmdString;
    }

    /**
     * Same whole-string rule, for the save and close words.
     */
    public static String preprocessSpecialCustomCommandSave(final String iCmdString){
        String lOutputCmdString = "";
        try{
            final ArrayList<String> iCustomStringsList
                    = new ArrayList<>(Arrays.asList("save", "close", "finish", "exit", "complete"));

            if(isInList(iCmdString, iCustomStringsList, true)){
                lOutputCmdString = "{"+iCmdString+"}";
            }
        }catch (Exception lE){

        }
        return lOutputCmdString;
    }

    /**
     * Shortens a string longer than iToPos by keeping equal parts of its start and end around
     * "...". Null or empty input gives "".
     */
    public static String compressedText(String iString, final int iToPos){
        try{
            if(iString == null || iString.isEmpty()) return "";

            if(iString.length() <= iToPos) return iString;

            // For a 20-character string and iToPos 11, 4 characters are kept at each end, giving
            // 4+3+4 = 11. For an even iToPos such as 10 the result is one shorter (9). For iToPos
            // below 2 the keep length is negative, substring throws, and the original is returned.
            final int lKeepLength = ((iToPos - 3) / 2);

            iString = iString.substring(0, lKeepLength)
                    + "..." + iString.substring(
                    iString.length() - lKeepLength);

        }catch (Exception lE){}
        return iString;
    }

    /**
     * Each pass removes at most one ignored word from each end, so up to three are removed from
     * each side.
     */
    public static String stripUnwantedText(String iText){
        iText = stripUnwantedTextEx(iText);
        iText = stripUnwantedTextEx(iText);
        iText = stripUnwantedTextEx(iText);
        return iText;
    }

    private static String stripUnwantedTextEx(String iText){
        try{
            //removes at most one ignored word from the start and one from the end

            String lTrailPadded = iText + " ";
            String lLeadPadded = " " + iText;

            boolean lPreWordRemoved = false;
            boolean lPostWordRemoved = false;
            // The padded copies let an entry match at either end, including when the text is
            // exactly that entry. At the start, the entry must be followed by a space; at the end,
            // it must be preceded by one.
            for (int i = 0; i < CmdArrayData.IGNORE_LIST.size(); ++i) {
                // Entries are tried in list order, and the first entry that matches at the start
                // wins.
                if(!lPreWordRemoved) if(lTrailPadded.startsWith(CmdArrayData.IGNORE_LIST.get(i) + " ")){
                    iText = iText.substring(CmdArrayData.IGNORE_LIST.get(i).length());
                    // The padded copy is cut by the same length so later checks stay aligned with
                    // iText. The leading space left in iText is trimmed by the cleanup below.
                    lTrailPadded = lTrailPadded.substring(CmdArrayData.IGNORE_LIST.get(i).length());
                    lPreWordRemoved = true;
                }
                if(!lPostWordRemoved) if (lLeadPadded.endsWith(" " + CmdArrayData.IGNORE_LIST.get(i))){
                    iText = iText.substring(0, iText.length() -
                            CmdArrayData.IGNORE_LIST.get(i).length());
                    lLeadPadded = lLeadPadded.substring(0, lLeadPadded.length() -
                            CmdArrayData.IGNORE_LIST.get(i).length());
                    lPostWordRemoved = true;
                }
            }
            return cleanupVoiceCommandString(iText);
        }catch (Exception lE){}
        // If a removal throws, the text is returned as stripped so far, without the punctuation
        // cleanup.
        return iText;
    }

    /**
     * For each whitespace token, goes through every key of the linguistic map and swaps key and
     * value in whichever direction occurs. Tokens are rejoined with single spaces.
     */
    public static String linguisticReplace(String iString){
        try{
            // The map is initialized here, before it is read.
            CmdArrayData.initializeConstantArrays();
            final StringBuilder lOutput = new StringBuilder();
            String lValOfKey;
            final StringTokenizer strtokens = new StringTokenizer(iString);
            while (strtokens.hasMoreTokens()){
                String lToken = strtokens.nextToken();
                for (String key : CmdArrayData.LINGUISTIC_LIST.keySet()) {
                    lValOfKey = CmdArrayData.LINGUISTIC_LIST.get(key);
                    // The key is checked before the value, and each later key sees the token as
                    // already changed, so one token can be rewritten more than once.
                    if(lToken.contains(key)){
                        lToken = linguisticReplace(lToken, key, lValOfKey);
                    }else if(lToken.contains(lValOfKey)){
                        lToken = linguisticReplace(lToken, lValOfKey, key);
                    }
                }
                lOutput.append(lToken).append(" ");
            }
            iString = lOutput.toString().trim();
        }catch (Exception lE){

        }
        return iString;
    }

    //replaces the first occurrence; a pattern starting with a consonant inside a word
    //is only replaced when a vowel follows it
    public static String linguisticReplace(String iString, final String iStrToLook, final String iReplace){
        try{
            if(!iString.contains(iStrToLook)) return iString;

            final int lIndex = iString.indexOf(iStrToLook);

            // A pattern starting with a vowel is replaced wherever it occurs. lMustAlsoBeInEnd is
            // true when the first occurrence ends the string.
            final boolean lMustAlsoBeInBeginning = Vowels.contains(iStrToLook.substring(0, 1));
            final boolean lMustAlsoBeInEnd = (iStrToLook.length()+lIndex) == iString.length();

            if(lMustAlsoBeInBeginning || lMustAlsoBeInEnd){
                iString = iString.substring(0, lIndex) + iReplace + iString.substring(lIndex+iStrToLook.length());
            }else{
                // Example with pattern "ph" and replacement "f": "phone" becomes "fone" because
                // 'o' follows, "graph" becomes "graf" because the match ends the word, and
                // "phrase" stays as it is. An empty pattern throws at substring and leaves the
                // string unchanged.
                final String lNextChar = iString.substring(lIndex+iStrToLook.length(), lIndex+iStrToLook.length()+1);
                if(Vowels.contains(lNextChar)){
                    iString = iString.substring(0, lIndex) + iReplace + iString.substring(lIndex+iStrToLook.length());
                }
            }

        }catch (Exception lE){

        }
        return iString;
    }

    //input is "[sequence] dayname", e.g. "next monday", "last friday", "2nd tuesday"
    public static Date getDateByDayName(final Date iDate, final String iDayName, final boolean iPriority, int iOccurance){
        // The calendar starts at iDate, and every step below moves it. It is returned even if a
        // step throws.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(iDate);
        try {
            // Occurrence counts the recursion for "2nd", "3rd" and "4th" and starts at 1.
            if(iOccurance <= 0) iOccurance = 1;
            String lDayName = iDayName;
            String lSequence = "";
            // Only the first two words are used. "coming" becomes "next". A single word is taken
            // as the day name with sequence "next".
            if(iDayName.contains(" ")){
                lSequence = iDayName.replace("coming", "next"); //one use case
                lSequence = lSequence.split(" ")[0];
                lDayName = iDayName.split(" ")[1];
            }if(TextUtils.isEmpty(lSequence)){
                //default sequence
                lSequence = "next";
            }

            // Any name not matched below, including "sunday" or a capitalized name, selects
            // Sunday.
            int lDay_Of_Week = Calendar.SUNDAY;

            switch (lDayName){
                case "monday":
                    lDay_Of_Week = Calendar.MONDAY; break;
                case "tuesday":
                    lDay_Of_Week = Calendar.TUESDAY; break;
                case "wednesday":
                    lDay_Of_Week = Calendar.WEDNESDAY; break;
                case "thursday":
                    lDay_Of_Week = Calendar.THURSDAY; break;
                case "friday":
                    lDay_Of_Week = Calendar.FRIDAY; break;
                case "saturday":
                    lDay_Of_Week = Calendar.SATURDAY; break;
            }

            if(calendar.get(Calendar.DAY_OF_WEEK) == lDay_Of_Week){
                //the given date is already on that day of week
                final Calendar tomorrow = Calendar.getInstance();
                // "Tomorrow" is computed from the current clock, not from iDate. A "next" request
                // is returned unchanged only when iDate is itself tomorrow and already on that
                // weekday.
                tomorrow.add(Calendar.DATE, 1);
                if(lSequence.equalsIgnoreCase("next")){
                    if(tomorrow.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                            tomorrow.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH) ||
                            tomorrow.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)){
                        //not tomorrow, keep searching
                    }else{
                        //the given date is tomorrow, keep it
                        return iDate;
                    }
                }
            }

            if(lSequence.equalsIgnoreCase("first") || lSequence.equalsIgnoreCase("1st") ||
                    (iOccurance == 1 && (lSequence.equalsIgnoreCase("2nd") ||
                            lSequence.equalsIgnoreCase("3rd") || lSequence.equalsIgnoreCase("4th")))
            ){
                //set date to 1st of month
                calendar.set(Calendar.DATE, 1);
            }else if(iPriority && lSequence.equalsIgnoreCase("last")){
                // With iPriority, "last" also starts from the 1st. The month step below then makes
                // the backward search cover the whole month.
                calendar.set(Calendar.DATE, 1);
            }

            // Month handling runs only in the outer call. Recursive calls with occurrence 2 or
            // more search straight on from where they start.
            if(iOccurance == 1){
                // Month index and year are joined into text so one comparison tells whether the
                // calendar is in the current month.
                String lCurrentMonthYear = String.valueOf(Calendar.getInstance().get(Calendar.MONTH));
                lCurrentMonthYear += String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                String lDateMonthYear = String.valueOf(calendar.get(Calendar.MONTH));
                lDateMonthYear += String.valueOf(calendar.get(Calendar.YEAR));
                if(!lCurrentMonthYear.equalsIgnoreCase(lDateMonthYear)){
                    //not the current month
                    if(lSequence.equalsIgnoreCase("last")){
                        if(iPriority){
                            //start from the first day of the next month
                            calendar.set(Calendar.DATE, 1);
                            // Setting day 1 before adding a month keeps, for example, January 31
                            // from overflowing past February. The backward search then starts at
                            // the last day of the calendar's month.
                            calendar.add(Calendar.MONTH, 1);
                            calendar.set(Calendar.DATE, 1);
                        }else {
                            //start from the last day of the previous month
                            calendar.set(Calendar.DATE, 1);
                            calendar.add(Calendar.DATE, -1);
                        }
                    }else{
                        // Stepping back one day lets the loop's first step land on the start day,
                        // so the start day itself can match.
                        calendar.add(Calendar.DATE, -1);
                    }
                }else if(lSequence.equalsIgnoreCase("first") || lSequence.equalsIgnoreCase("1st") ||
                        lSequence.equalsIgnoreCase("2nd") || lSequence.equalsIgnoreCase("3rd") ||
                        lSequence.equalsIgnoreCase("4th")){
                    //current month: step back from the 1st so the loop can match the 1st itself
                    calendar.add(Calendar.DATE, -1);
                }
            }

            // Any weekday recurs within 7 days, so 8 steps always reach it. "last" searches
            // backward and every other sequence searches forward.
            for (int i = 1; i <= 8; ++i){
                if(lSequence.equalsIgnoreCase("last")){
                    calendar.add(Calendar.DATE, -1);
                }else{
                    calendar.add(Calendar.DATE, 1);
                }
                if(calendar.get(Calendar.DAY_OF_WEEK) == lDay_Of_Week){
                    if((iOccurance < 2 && lSequence.equalsIgnoreCase("2nd")) ||
                            (iOccurance < 3 && lSequence.equalsIgnoreCase("3rd")) ||
                            (iOccurance < 4 && lSequence.equalsIgnoreCase("4th"))){
                        // Moving one day past the match and recursing with occurrence+1 finds the
                        // same weekday 7 days later. For "2nd tuesday" the first call finds the
                        // month's first Tuesday and the recursion returns the second one; "4th"
                        // recurses three times.
                        calendar.add(Calendar.DATE, 1);
                        calendar.setTime(
                                getDateByDayName(calendar.getTime(), iDayName, iPriority, iOccurance+1)
                        );
                    }
                    break;
                }
            }

        }catch (Exception lE){

        }
        return calendar.getTime();
    }

    /**
     * Moves iDate to the named month and keeps its day of month. "next", the default, searches
     * forward and "last" searches backward. Only the first two words of iMonthName are used.
     */
    public static Date getDateByMonthName(final Date iDate, String iMonthName){
        // Unmatched month names, including "january", select January.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(iDate);
        try {
            String lSequence = "";
            if(iMonthName.contains(" ")){
                lSequence = iMonthName.replace("coming", "next"); //one use case
                lSequence = lSequence.split(" ")[0];
                iMonthName = iMonthName.split(" ")[1];
            }if(TextUtils.isEmpty(lSequence)){
                //default sequence
                lSequence = "next";
            }

            int lMonth = Calendar.JANUARY;

            switch (iMonthName){
                case "february":
                    lMonth = Calendar.FEBRUARY; break;
                case "march":
                    lMonth = Calendar.MARCH; break;
                case "april":
                    lMonth = Calendar.APRIL; break;
                case "may":
                    lMonth = Calendar.MAY; break;
                case "june":
                    lMonth = Calendar.JUNE; break;
                case "july":
                    lMonth = Calendar.JULY; break;
                case "august":
                    lMonth = Calendar.AUGUST; break;
                case "september":
                    lMonth = Calendar.SEPTEMBER; break;
                case "october":
                    lMonth = Calendar.OCTOBER; break;
                case "november":
                    lMonth = Calendar.NOVEMBER; break;
                case "december":
                    lMonth = Calendar.DECEMBER; break;
            }

            // The day of month is saved so it can be restored after the search has moved the
            // calendar to day 1.
            String lDate = String.valueOf(calendar.get(Calendar.DATE));

            // Day 1 keeps each month step from overflowing. For example March 31 stepped back one
            // month would otherwise roll past February.
            calendar.set(Calendar.DATE, 1);

            if(calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)){
                //not the current year: step back one month so the search can match the start month
                if(lSequence.equalsIgnoreCase("last")){
                    calendar.add(Calendar.MONTH, 1);
                }else{
                    calendar.add(Calendar.MONTH, -1);
                }
            }

            // Twelve steps reach every month. In the current year the start month itself is
            // skipped, so asking for the current month gives the same month a year away.
            for (int i = 1; i <= 13; ++i){
                if(lSequence.equalsIgnoreCase("last")){
                    calendar.add(Calendar.MONTH, -1);
                }else{
                    calendar.add(Calendar.MONTH, 1);
                }
                if(calendar.get(Calendar.MONTH) == lMonth){
                    break;
                }
            }

            // The restored day uses the calendar's default lenient mode. So January 31 moved to
            // February rolls over into March.
            calendar.set(Calendar.DATE, Integer.parseInt(lDate));

        }catch (Exception lE){

        }
        return calendar.getTime();
    }

    /**
     * True when either word is in the month list. It is false on any exception.
     */
    public static boolean leftRightIsMonth(String iLeft, String iRight){
        boolean lFound = false;
        try{
            boolean lFound1 = CmdArrayData.MONTHS.indexOf(iLeft) >= 0;
            boolean lFound2 = CmdArrayData.MONTHS.indexOf(iRight) >= 0;
            if(lFound1 || lFound2) lFound = true;
        }catch (Exception lE){}
        return lFound;
    }

    /**
     * True when either word is in either week list.
     */
    public static boolean leftRightIsWeek(String iLeft, String iRight){
        boolean lFound = false;
        try{
            boolean lFound1 = CmdArrayData.WEEKS.indexOf(iLeft) >= 0 || CmdArrayData.WEEKS_EX.indexOf(iLeft) >= 0;
            boolean lFound2 = CmdArrayData.WEEKS.indexOf(iRight) >= 0 || CmdArrayData.WEEKS_EX.indexOf(iRight) >= 0;
            if(lFound1 || lFound2) lFound = true;
        }catch (Exception lE){}
        return lFound;
    }

    public static Integer getAsInteger(final String iCmdString){
        try{
            if(iCmdString.equalsIgnoreCase("to")) return 2; //hack
            int lParsed = 0;
            try {
                lParsed = Integer.parseInt(iCmdString);
            } catch (Exception e) {
                lParsed = 0;
            }
            // The round trip rejects forms such as "007" or "+5", which parseInt in
            // tryStringToInteger still accepts. It also rejects any non-number, for which lParsed is 0.
            if(String.valueOf(lParsed).equals(iCmdString)){
                return lParsed;
            }
            // A failed fallback returns null, so callers must check before unboxing to int.
            return tryStringToInteger(iCmdString);
        }catch (Exception lE){
            lE.printStackTrace();
        }
        return null;
    }

    /**
     * A parseable string is returned directly. Otherwise the spoken-numeral map is tried, then "a"
     * as 1, then the positional-numeral map, and null is returned if nothing matches.
     */
    public static Integer tryStringToInteger(final String iCmdString){
        try{
            return Integer.parseInt(iCmdString);
        }catch (Exception lE){
            //fall back to spoken numerals
            try{
                CmdArrayData.initializeConstantArrays();
                // The map lookup is exact, so "Five" does not match a lowercase key.
                if(CmdArrayData.NUMERAL_STRINGS.containsKey(iCmdString)) return CmdArrayData.NUMERAL_STRINGS.get(iCmdString);
                if(iCmdString.equalsIgnoreCase("a")) return 1;
                if(CmdArrayData.NUMERAL_POS_STRINGS.containsKey(iCmdString)) return CmdArrayData.NUMERAL_POS_STRINGS.get(iCmdString);
            }catch (Exception lE2){}
        }
        return null;
    }

    /**
     * Null or empty input becomes "" and is lowercased, so an empty entry in the list would match
     * it.
     */
    public static boolean isInList(String lCmdString, final ArrayList<String> iList, final boolean iMatchWords){
        boolean lFoundCommand = false;
        lCmdString = TextUtils.isEmpty(lCmdString) ? "" : lCmdString.toLowerCase();
        // Braces are removed so that outputs such as "{stop}" from the preprocess methods can be
        // checked directly.
        lCmdString = lCmdString.replace("{", "").replace("}", "");
        for (String s : iList) {
            if(iMatchWords){
                if(lCmdString.equalsIgnoreCase(s)){
                    lFoundCommand = true;
                    break;
                }
            }else {
                // Partial matching is by substring: with entry "stop", "stop now" and "nonstop
                // now" both match, because each contains "stop ".
                if(lCmdString.contains(s+" ")
                        || lCmdString.contains(" "+s)
                        || lCmdString.equalsIgnoreCase(s)){
                    lFoundCommand = true;
                    break;
                }
            }
        }
        return lFoundCommand;
    }

    /**
     * isRepeatCommandEx, isStopCommandEx and isContinueCommandEx use partial matching within a
     * phrase. The other checks, including isExitCommandEx, need the whole string to equal a list
     * entry.
     */
    public static boolean isRepeatCommandEx(final String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_REPEAT, false);
    }

    public static boolean isNavCommand(final String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_NAV, true);
    }

    public static boolean isStopCommand(final String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_STOP, true);
    }

    public static boolean isStopCommandEx(final String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_STOP, false);
    }

    public static boolean isContinueCommandEx(String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_CONTINUE, false);
    }

    public static boolean isContinueCommand(String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_CONTINUE, true);
    }

    public static boolean isExitCommand(String lCmdString){
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_EXIT, true);
    }

    public static boolean isExitCommandEx(String lCmdString){
        // Differs from isExitCommand only in the list it reads.
        return isInList(lCmdString, CmdArrayData.FIXED_COMMANDS_EXIT_EX, true);
    }

    public static boolean isActionCommandOpen(String lCmdString){
        return isInList(lCmdString, CmdArrayData.ACTION_COMMANDS_OPEN, true);
    }

    public static boolean isActionCommandEdit(String lCmdString){
        return isInList(lCmdString, CmdArrayData.ACTION_COMMANDS_EDIT, true);
    }
}
