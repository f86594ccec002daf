/*
 * Reads date and time phrases out of a tokenized command and records the resulting moment in a
 * SynthesisData object. processTime runs a fixed sequence of passes over the same token list:
 * counted units such as "5 minutes" or "3 o'clock", ordinal days such as "12th", clock times, bare
 * numbers and years, and finally the weekday, month and week phrases from CmdArrayData. Each token
 * a pass uses is overwritten with an empty string, so later passes skip it while the indexes of
 * the neighbouring tokens stay put. Every match goes through validateAndPrepareTime, which
 * rebuilds a Calendar from the found flags and the current clock and writes every date and time
 * field back, so later matches build on earlier ones.
 */
package com.selvavia.speech.synthesis;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance is built per processTime call, and both fields refer to the caller's objects, so
 * the caller sees the blanked tokens and the filled SynthesisData afterwards.
 */
public class TimeProcessor {
    /**
     * Tokens are blanked to "" rather than removed, which keeps indexes stable for the i - 1, i +
     * 1 and i + 2 neighbour lookups in every pass.
     */
    private final ArrayList<String> mStringTokens;
    /**
     * Found flags and values here are read and written by every pass; after any
     * validateAndPrepareTime call the month holds a zero-based Calendar.MONTH value.
     */
    private final SynthesisData mSynthesisData;

    private TimeProcessor(ArrayList<String> userInput, SynthesisData synthesisData) {
        this.mStringTokens = userInput;
        this.mSynthesisData = synthesisData;
    }

    /**
     * Returns true once all passes have run and false only if an exception reaches process; each
     * pass also catches exceptions inside its own body.
     */
    public static boolean processTime(ArrayList<String> userInput, SynthesisData synthesisData) {
        TimeProcessor timeProcessor = new TimeProcessor(userInput,synthesisData);
        return timeProcessor.process();
    }

    /**
     * The order matters. Counted units run first so their numbers are blanked before
     * exactTimeProcessor could read them as hours, days or years. Each prefixed phrase also runs
     * before its bare form, so "next" plus a key is used up together rather than the bare pass
     * blanking the key alone and leaving the modifier behind.
     */
    private boolean process() {
        try {
            // to get special times like 5 minutes, 3 o'clock
            specialTimeProcessor();

            // to get exact dates like 12th
            exactDateProcessor();

            // to get exact times like 12:00
            exactTimeProcessor();

            // to get days like sunday,monday and so on...
            validateAKeySet(CmdArrayData.DAYS, "");

            // to get last month,next month and so on..

            validateAKeySet(CmdArrayData.MONTHS, "last ");
            validateAKeySet(CmdArrayData.MONTHS, "next ");
            validateAKeySet(CmdArrayData.MONTHS, "coming ");
            validateAKeySet(CmdArrayData.MONTHS, "");

            // to get last week,next week and so on

            validateAKeySet(CmdArrayData.WEEKS, "last ");
            validateAKeySet(CmdArrayData.WEEKS, "next ");
            validateAKeySet(CmdArrayData.WEEKS, "coming ");
            // Ordinal modifiers are tried as separate spellings; a phrase matched by one of them
            // is blanked, so the bare pass at the end cannot match its key again.
            validateAKeySet(CmdArrayData.WEEKS, "first ");
            validateAKeySet(CmdArrayData.WEEKS, "1st ");
            validateAKeySet(CmdArrayData.WEEKS, "2nd ");
            validateAKeySet(CmdArrayData.WEEKS, "3rd ");
            validateAKeySet(CmdArrayData.WEEKS, "4th ");
            validateAKeySet(CmdArrayData.WEEKS, "");

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * For each unit word in CmdArrayData.DAYS_EX, finds a token equal to it and reads the token
     * just before it as the count. Example: with tokens "remind", "in", "5", "minutes", the unit
     * matches at index 3 with quantity 5. validateAndPrepareTime("minutes", 5) runs, "5" and
     * "minutes" are blanked, and "in" is replaced by its trimmed ModuleManager.stripUnwantedText
     * result.
     */
    private void specialTimeProcessor() {
        try {
            for (int i = 0; i < CmdArrayData.DAYS_EX.size(); i++) {
                String each = CmdArrayData.DAYS_EX.get(i);
                // Starts at 1 because the count must sit on the token before the unit, so a unit
                // at index 0 is never matched.
                for (int j = 1; j < mStringTokens.size(); j++) {
                    String eachToken = mStringTokens.get(j);
                    if(!eachToken.equals("")){
                        // A spoken "o clock" arrives as two tokens: "clock" is blanked and "o" is
                        // treated as "o'clock". The blanking happens before the count is checked,
                        // so "clock" is used up even when no valid count precedes it.
                        if(each.equals("o'clock")){
                            if(eachToken.equals("o")){
                                if(j+1<mStringTokens.size()){
                                    if(mStringTokens.get(j+1).equals("clock")){
                                        mStringTokens.set(j+1,"");
                                        eachToken = "o'clock";
                                    }
                                }

                            }
                        }

                        if (eachToken.equals(each)) {
                            Integer quantity = tryStringTokenToInteger(mStringTokens.get(j - 1));
                            // Counts come from digits, number words in NUMERAL_STRINGS or "a" (1),
                            // so "a minute" works; a zero, negative or unreadable count leaves the
                            // unit and count tokens in place.
                            if(quantity!=null && quantity>0){
                                validateAndPrepareTime(each, quantity);
                                mStringTokens.set(j,"");
                                mStringTokens.set(j-1,"");
                                // The word before the count is kept but cleaned; at j == 1 there
                                // is no such word.
                                if(j>1){
                                    mStringTokens.set(j-2, ModuleManager.stripUnwantedText(mStringTokens.get(j-2)).trim());
                                }
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for ordinal days in every non-empty token and stores the day number. When that day has
     * already passed this month, the next month is chosen: on the 20th, "12th" sets mMonth to the
     * current zero-based Calendar.MONTH plus one, meaning the 12th of next month. In December this
     * gives 12, which the lenient Calendar in validateAndPrepareTime rolls into January of the
     * next year.
     */
    private void exactDateProcessor() {
        try {
            for (int i = 0; i < mStringTokens.size(); i++) {
                if(!mStringTokens.get(i).equals("")){
                    // Ordinal day such as "12th". If one token holds several matches, the last one
                    // wins. With no match, dayDigits stays "0" and the token is skipped.
                    Pattern p = Pattern.compile("(\\d+)(st|nd|rd|th)");
                    Matcher m = p.matcher(mStringTokens.get(i));
                    String dayDigits = "0";
                    while (m.find()) {
                        dayDigits = m.group(1);
                    }
                    Integer dayVal = tryStringTokenToInteger(dayDigits);
                    if(dayVal!=null && dayVal>0){

                        mSynthesisData.mDayFound=true;
                        mSynthesisData.mDay=dayVal;
                        Calendar cal = Calendar.getInstance();
                        int today = cal.get(Calendar.DAY_OF_MONTH);

                        if (today > dayVal) {
                            mSynthesisData.mMonthFound=true;
                            mSynthesisData.mMonth= Calendar.getInstance().get(Calendar.MONTH) + 1;
                        }

                        mStringTokens.set(i,"");

                        // Type "" matches no case in validateAndPrepareTime, so this call only
                        // folds the found day and month into the Calendar and writes all fields
                        // back.
                        validateAndPrepareTime("", dayVal);

                    }


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles three kinds of token: clock times such as "7:30" or "7.30" with an optional am/pm
     * after them, years from 1901 to 2499, and bare numbers whose meaning comes from the words
     * around them. Tokens that are neither a time nor a number are skipped untouched. So are bare
     * numbers with no month, week or am/pm context.
     */
    private void exactTimeProcessor() {
        try {
            for (int i = 0; i < mStringTokens.size(); i++) {
                if(!mStringTokens.get(i).equals("")){

                    Point time = tryStringTokenToTime(mStringTokens.get(i));
                    if (time != null) {

                        String t1 = "";
                        // t1 and t2 are the next two tokens with dots removed, so "p.m." as one
                        // token and "p." "m." as two both reduce to pm.
                        if(i<mStringTokens.size()- 1){
                            t1 = mStringTokens.get(i + 1).replace(".", "");
                        }
                        String t2 = "";
                        if (i < mStringTokens.size() - 2) {
                            t2 = mStringTokens.get(i + 2).replace(".", "");
                        }
                        // Example: "7:30 pm" gives 19:30, "12:15 pm" stays 12:15 and "12:15 am"
                        // gives 0:15; with no marker the 1 to 12 hour is used as is.
                        if(t1.equalsIgnoreCase("pm") || (t1+t2).equalsIgnoreCase("pm") ){
                            if(time.x<12){
                                time.x+=12;
                            }
                        }else if (t1.equalsIgnoreCase("am") || (t1+t2).equalsIgnoreCase("am") ){
                            if(time.x==12){
                                time.x=0;
                            }
                        }

                        if (time.x==24) {
                            time.x=0;
                        }

                        // Seconds and milliseconds keep the current clock's values, so a time
                        // equal to the current minute is not before now and stays today.
                        Calendar cal = Calendar.getInstance();
                        Date now = cal.getTime();

                        cal.set(Calendar.HOUR_OF_DAY, time.x);
                        cal.set(Calendar.MINUTE, time.y);

                        Date newTime = cal.getTime();

                        // A time already past today is moved to tomorrow, and the day is marked
                        // found (with tomorrow's month and year kept), unless a day, month or
                        // year was found already.
                        if(newTime.before(now) && !mSynthesisData.mDayFound && !mSynthesisData.mMonthFound && !mSynthesisData.mYearFound){
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                            mSynthesisData.mDayFound=true;
                            mSynthesisData.mDay=cal.get(Calendar.DAY_OF_MONTH);
                            mSynthesisData.mMonth=cal.get(Calendar.MONTH);
                            mSynthesisData.mYear=cal.get(Calendar.YEAR);
                        }

                        mSynthesisData.mHourFound=true;
                        mSynthesisData.mHour=cal.get(Calendar.HOUR_OF_DAY);
                        mSynthesisData.mMinFound=true;
                        mSynthesisData.mMin=cal.get(Calendar.MINUTE);

                        // Only the tokens that spell am or pm are used up; other words stay for
                        // the later passes.
                        if (!t1.equals("") && (t1.equalsIgnoreCase("am") || t1.equalsIgnoreCase("pm") || (t1+t2).equalsIgnoreCase("am") || (t1+t2).equalsIgnoreCase("pm"))) {
                            mStringTokens.set(i+1, "");

                        }
                        // t2 is blanked only when the marker was split over two tokens; when t1
                        // alone is am or pm, t2 is left for later passes.
                        if (!t2.equals("") && ((t1+t2).equalsIgnoreCase("am") || (t1+t2).equalsIgnoreCase("pm"))) {
                            mStringTokens.set(i+2, "");

                        }

                    } else {
                        // Not a clock time: try the token as a number, by digits or by number
                        // word.
                        Integer thisToken = tryStringTokenToInteger(mStringTokens.get(i));

                        if(thisToken == null) continue;
                        // Years are applied on their own, and the loop moves on without the shared
                        // blank-and-apply step at the end.
                        if (thisToken>1900 && thisToken<2500){
                            mSynthesisData.mYearFound=true;
                            mSynthesisData.mYear=thisToken;
                            mStringTokens.set(i,"");
                            validateAndPrepareTime("", 0);
                            continue;
                        }


                        // The plain neighbours are passed here, without the dot removal used for
                        // am/pm.
                        String left = "";
                        if(i>0){
                            left = mStringTokens.get(i - 1);
                        }

                        String right = "";
                        if(i< mStringTokens.size()-1){
                            right = mStringTokens.get(i + 1);
                        }

                        // When ModuleManager.leftRightIsMonth accepts the neighbours, the number
                        // is taken as a day of the month; the month word itself is not blanked
                        // here and is left for the MONTHS passes in process.
                        if (ModuleManager.leftRightIsMonth(left, right)) {

                            mSynthesisData.mDayFound=true;
                            mSynthesisData.mDay=thisToken;
                        } else if (ModuleManager.leftRightIsWeek(left, right)) {

                            mSynthesisData.mHourFound=true;
                            mSynthesisData.mHour=thisToken;
                            mSynthesisData.mMinFound=true;
                            mSynthesisData.mMin=0;

                        } else {// may be am and pm
                            String t1 = "";
                            if (i < mStringTokens.size() - 1) {
                                t1 = mStringTokens.get(i + 1).replace(".", "");
                            }
                            String t2 = "";
                            if (i < mStringTokens.size() - 2) {
                                t2 = mStringTokens.get(i + 2).replace(".", "");
                            }
                            if (t1.equalsIgnoreCase("am") || t1.equalsIgnoreCase("pm") ||
                                    (t1 + t2).equalsIgnoreCase("am") || (t1 + t2).equalsIgnoreCase("pm")) {


                                // Example: "3 pm" gives hour 15, "12 pm" stays at 12 and "12 am"
                                // gives 0. Any other am form leaves the number unchanged.
                                if (t1.equalsIgnoreCase("pm") || (t1 + t2).equalsIgnoreCase("pm") )
                                {
                                    if (thisToken < 12) {
                                        thisToken += 12;
                                    }
                                } else if (thisToken == 12) {
                                    thisToken = 0;
                                }

                                // Only the hour is replaced, so the current minute and seconds
                                // stay in cal, and an hour equal to the current one is not before
                                // now. Example at 15:40: "3 pm" (15) stays today, while "2 pm"
                                // (14) moves to tomorrow when no day, month or year was found.
                                Calendar cal = Calendar.getInstance();
                                Date now = cal.getTime();

                                cal.set(Calendar.HOUR_OF_DAY, thisToken);

                                Date newTime = cal.getTime();

                                if(newTime.before(now) && !mSynthesisData.mDayFound && !mSynthesisData.mMonthFound && !mSynthesisData.mYearFound){
                                    cal.add(Calendar.DAY_OF_MONTH, 1);
                                    mSynthesisData.mDayFound=true;
                                    mSynthesisData.mDay=cal.get(Calendar.DAY_OF_MONTH);
                                    mSynthesisData.mMonth=cal.get(Calendar.MONTH);
                                    mSynthesisData.mYear=cal.get(Calendar.YEAR);
                                }

                                mSynthesisData.mHourFound=true;
                                mSynthesisData.mHour=thisToken;
                                mSynthesisData.mMinFound=true;
                                mSynthesisData.mMin=0;
                                // A token at i + 1 exists here, because t1 or t1 + t2 could only
                                // spell am or pm if something followed index i.
                                mStringTokens.set(i + 1, "");
                                if (!t2.equals("") && ((t1 + t2).equalsIgnoreCase("am") || (t1 + t2).equalsIgnoreCase("pm"))) {
                                    mStringTokens.set(i + 2, "");
                                }
                            } else {
                                // A bare number with no context is neither blanked nor applied, so
                                // it stays visible to the key-set passes.
                                continue;
                            }
                        }


                    }
                    // Reached by clock times, month-day numbers, week-hour numbers and am/pm
                    // hours: the token is blanked and the found fields are folded into a full
                    // date.
                    mStringTokens.set(i, "");

                    validateAndPrepareTime("", 0);


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches each key, with the modifier in front, against the tokens. A key of several words
     * must appear on consecutive tokens in order, with exact, case-sensitive equality; a single
     * word must equal one token. Every occurrence is blanked, but validateAndPrepareTime runs only
     * once per key that matched, with the full phrase as its type.
     */
    private void validateAKeySet(ArrayList<String> keySet,String modifier) {
        try {
            for (int i = 0; i < keySet.size(); i++) {
                String eachDate = modifier + keySet.get(i);
                boolean foundADate = false;
                if (eachDate.contains(" ")) {

                    foundADate = false;

                    String[] parts = eachDate.split(" ");

                    for (int k = 0; k < mStringTokens.size(); k++) {
                        boolean foundAllParts = true;
                        for (int j = 0; j < parts.length; j++) {
                            // The bounds check makes a phrase that would run past the last token
                            // count as no match.
                            if (mStringTokens.size() > k + j && mStringTokens.get(k + j).equals(parts[j])) {
                                foundAllParts = true;

                            } else {
                                foundAllParts = false;

                            }
                            if (foundAllParts == false) {
                                //no need to continue the search for other
                                break;
                            }
                        }
                        if (foundAllParts == true) {
                            for (int j = 0; j < parts.length; j++) {
                                if (mStringTokens.size() > k + j) {
                                    mStringTokens.set(k + j,"");
                                }
                            }
                            foundADate = true;
                        }
                    }
                } else {
                    foundADate = false;
                    // Every equal token is blanked, so a repeated word still triggers only one
                    // call.
                    for (int j = 0; j < mStringTokens.size(); j++) {
                        if (mStringTokens.get(j).equals(eachDate)) {
                            mStringTokens.set(j,"");
                            foundADate = true;
                        }
                    }
                }
                if (foundADate) {
                    validateAndPrepareTime(eachDate, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the target moment from the current time. Found year, month and day are laid over it,
     * then the found hour and minute, then type adjusts it. Finally every value field of
     * SynthesisData is overwritten from the result. After any call, all six values are therefore
     * set whatever their flags say, and the next call reapplies the date values when any date flag
     * is on and the hour or minute when its own flag is on.
     */
    private void validateAndPrepareTime(String type, int quantity) {
        try {
            Calendar myCalendar = Calendar.getInstance();
            // A year or day of 0 and a negative month count as unset and are not applied; month 0
            // is January.
            if (mSynthesisData.mYearFound || mSynthesisData.mMonthFound || mSynthesisData.mDayFound) {
                if (mSynthesisData.mYear > 0) {
                    myCalendar.set(Calendar.YEAR, mSynthesisData.mYear);
                }
                if (mSynthesisData.mMonth >= 0) {
                    myCalendar.set(Calendar.MONTH, mSynthesisData.mMonth);
                }
                if (mSynthesisData.mDay > 0) {
                    myCalendar.set(Calendar.DATE, mSynthesisData.mDay);
                }
            }

            if (mSynthesisData.mHourFound) {
                myCalendar.set(Calendar.HOUR_OF_DAY, mSynthesisData.mHour);
            }
            if (mSynthesisData.mMinFound) {
                myCalendar.set(Calendar.MINUTE, mSynthesisData.mMin);
            }

            // today is a separate Calendar taken from now, so the relative words below are
            // measured from the present, not from fields laid over myCalendar.
            Calendar today = Calendar.getInstance();

            switch (type) {

                // This case, and those for tomorrow, the day after, yesterday and last or next
                // week, first reset the date to today's, dropping any found day, month or year,
                // and then step by whole days.
                case "today":
                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.DATE, today.get(Calendar.DATE));
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    break;

                case "tomorrow":
                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.DATE, today.get(Calendar.DATE));
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    myCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    break;

                // Unlike "tomorrow", this adds a day to whatever date myCalendar already holds, so
                // a found date moves forward by one.
                case "next day":
                    mSynthesisData.mDayFound=true;
                    myCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    break;

                // Replaces everything laid over myCalendar with now plus 30 minutes and marks
                // every flag except the seconds one as found.
                case "half an hour":
                    mSynthesisData.mHourFound=true;
                    mSynthesisData.mMinFound=true;

                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;


                    myCalendar.setTime((today.getTime()));
                    myCalendar.add(Calendar.MINUTE,30);

                    break;

                case "day after tomorrow":
                case "after tomorrow":
                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.DATE, today.get(Calendar.DATE));
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    myCalendar.add(Calendar.DAY_OF_MONTH, 2);
                    break;

                case "yesterday":

                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.DATE, today.get(Calendar.DATE));
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    myCalendar.add(Calendar.DAY_OF_MONTH, -1);

                    break;

                // Adding one WEEK_OF_MONTH moves the date by seven days.
                case "last week":
                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.DATE, today.get(Calendar.DATE));
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    myCalendar.add(Calendar.WEEK_OF_MONTH, -1);
                    break;

                case "next week":
                    mSynthesisData.mDayFound=true;
                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.DATE, today.get(Calendar.DATE));
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    myCalendar.add(Calendar.WEEK_OF_MONTH, 1);
                    break;

                // Only month and year are set, and the day stays as myCalendar holds it. Today's
                // month minus one relies on the lenient Calendar, so in January it gives December
                // of the previous year.
                case "last month":

                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH) - 1);
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    break;

                case "next month":

                    mSynthesisData.mMonthFound=true;
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.MONTH, today.get(Calendar.MONTH) + 1);
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    break;

                case "last year":
                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR) - 1);
                    break;

                case "next year":

                    mSynthesisData.mYearFound=true;
                    myCalendar.set(Calendar.YEAR, today.get(Calendar.YEAR) + 1);
                    break;

                // Fixed hours leave the date untouched: morning is 8:00, afternoon 14:00, evening
                // 18:00 and night 21:00.
                case "morning":

                    mSynthesisData.mHourFound=true;
                    mSynthesisData.mMinFound=true;
                    myCalendar.set(Calendar.HOUR_OF_DAY, 8);
                    myCalendar.set(Calendar.MINUTE, 0);
                    break;

                case "afternoon":

                    mSynthesisData.mHourFound=true;
                    mSynthesisData.mMinFound=true;
                    myCalendar.set(Calendar.HOUR_OF_DAY, 14);
                    myCalendar.set(Calendar.MINUTE, 0);
                    break;

                case "evening":

                    mSynthesisData.mHourFound=true;
                    mSynthesisData.mMinFound=true;
                    myCalendar.set(Calendar.HOUR_OF_DAY, 18);
                    myCalendar.set(Calendar.MINUTE, 0);
                    break;

                // There is no break: "tonight" pins the day to today's and then falls into "night"
                // for 21:00.
                case "tonight":

                    mSynthesisData.mDayFound=true;
                    myCalendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

                case "night":

                    mSynthesisData.mHourFound=true;
                    mSynthesisData.mMinFound=true;
                    myCalendar.set(Calendar.HOUR_OF_DAY, 21);
                    myCalendar.set(Calendar.MINUTE, 0);
                    break;

                // These are counted units from specialTimeProcessor. The matching field is reset
                // to its present value and quantity is added to it, except for o'clock, which sets
                // the hour directly.
                case "seconds":
                case "second":
                case "secs":
                case "sec":
                case "minutes":
                case "minute":
                case "hours":
                case "hour":
                case "days":
                case "day":
                case "weeks":
                case "week":
                case "months":
                case "month":
                case "years":
                case "year":
                case "o'clock":
                    if (!mSynthesisData.mHourFound) {
                        myCalendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

                    }
                    if (!mSynthesisData.mMinFound) {
                        myCalendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
                    }

                    // Example at 10:58: "5 minutes" sets MINUTE to 58 and adds 5, giving 11:03
                    // because add carries into the hour; with hour 9 found earlier, the same call
                    // gives 10:03. Week counts mark the day as found, since each week moves the
                    // date by seven days.
                    int field = Calendar.MINUTE;
                    switch (type) {

                        case "seconds":
                        case "second":
                        case "secs":
                        case "sec":
                            field = Calendar.SECOND;
                            mSynthesisData.mSecFound=true;
                            break;
                        case "minutes":
                        case "minute":
                            field = Calendar.MINUTE;
                            mSynthesisData.mMinFound=true;
                            break;
                        case "hours":
                        case "hour":
                            field = Calendar.HOUR_OF_DAY;
                            mSynthesisData.mHourFound=true;
                            break;
                        case "days":
                        case "day":
                            field = Calendar.DAY_OF_MONTH;
                            mSynthesisData.mDayFound=true;
                            break;
                        case "weeks":
                        case "week":
                            field = Calendar.WEEK_OF_MONTH;
                            mSynthesisData.mDayFound=true;
                            break;
                        case "months":
                        case "month":
                            field = Calendar.MONTH;
                            mSynthesisData.mMonthFound=true;
                            break;
                        case "years":
                        case "year":
                            field = Calendar.YEAR;
                            mSynthesisData.mYearFound=true;
                            break;
                    }

                    // Example: quantity 5 gives 17:00 and 9 gives 9:00; the minute always becomes
                    // 0.
                    if (type.equals("o'clock")) {
                        mSynthesisData.mHourFound=true;
                        mSynthesisData.mMinFound=true;

                        // hours 6 to 11 are taken as morning, 12 as noon, everything else as afternoon/evening
                        myCalendar.set(Calendar.HOUR_OF_DAY, (quantity<6 || quantity>12)?quantity+12:quantity);
                        myCalendar.set(Calendar.MINUTE, 0);
                    } else {
                        // The field is reset from a fresh now before adding, so the count runs
                        // from that field's present value while the other fields keep their
                        // laid-over values.
                        myCalendar.set(field, Calendar.getInstance().get(field));
                        myCalendar.add(field, quantity);
                    }

                    break;
            }

            // The last word of type selects weekday or month handling, so modified phrases from
            // validateAKeySet reach it too; the whole phrase, modifier included, is passed on to
            // ModuleManager.
            String[] parts;
            if (type.contains(" ")) {
                parts = type.split(" ");
            } else {
                parts = new String[1];
                parts[0] = type;
            }

            switch (parts[parts.length - 1]) {

                case "sunday":
                case "monday":
                case "tuesday":
                case "wednesday":
                case "thursday":
                case "friday":
                case "saturday":
                    mSynthesisData.mDayFound=true;
                    myCalendar.setTime(ModuleManager.getDateByDayName(myCalendar.getTime(), type, mSynthesisData.mMonthFound, 1));
                    break;
                case "january":
                case "february":
                case "march":
                case "april":
                case "may":
                case "june":
                case "july":
                case "august":
                case "september":
                case "october":
                case "november":
                case "december":
                    mSynthesisData.mMonthFound=true;
                    myCalendar.setTime(ModuleManager.getDateByMonthName(myCalendar.getTime(), type));
                    break;

            }
            // Month is stored as zero-based Calendar.MONTH. Seconds come from the current clock
            // unless a second count changed them.
            mSynthesisData.mDay=myCalendar.get(Calendar.DAY_OF_MONTH);
            mSynthesisData.mMonth=myCalendar.get(Calendar.MONTH);
            mSynthesisData.mYear=myCalendar.get(Calendar.YEAR);
            mSynthesisData.mHour=myCalendar.get(Calendar.HOUR_OF_DAY);
            mSynthesisData.mMin=myCalendar.get(Calendar.MINUTE);
            mSynthesisData.mSec=myCalendar.get(Calendar.SECOND);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tries parsing a string as a number. If that fails then it looks up the cmdArrayData
    // to convert the string.
    // If that fails as well then null will be returned.
    private static Integer tryStringTokenToInteger(String input) {
        // Integer.parseInt also accepts a sign, so "-3" returns -3; specialTimeProcessor and
        // exactDateProcessor reject values of 0 or less themselves.
        try {
            return Integer.parseInt(input);

        } catch (Exception ignored) {
            try {
                if (CmdArrayData.NUMERAL_STRINGS.containsKey(input)) {
                    return CmdArrayData.NUMERAL_STRINGS.get(input);
                } else if (input.equalsIgnoreCase("a")) {
                    return (1);
                }
            } catch (Exception ignored2) {

            }
        }
        return null;
    }

    // Returns a Point object with x = hour and y = minutes, if the time was valid (null otherwise)
    private static Point tryStringTokenToTime(String input) {
        try {
            String[] slot = null;
            // A colon is preferred, and a dot is only tried when there is no colon. Only the first
            // two pieces are read. A token such as "7:" has no piece after the separator, so
            // reading slot[1] throws and the method returns null.
            if (input.contains(":")) {
                slot = input.split(":");
            } else if (input.contains(".")) {
                slot = input.split("\\.");
            }

            if (null == slot) {

                return null;

            }

            Integer hour = tryStringTokenToInteger(slot[0]);

            Integer min = tryStringTokenToInteger(slot[1]);

            if (hour != null && min != null) {
                // Only 12-hour values pass: "7:30" gives (7, 30), while "0:30", "13:00" or "7:75"
                // return null, after which exactTimeProcessor tries the token as a plain number.
                if (hour >= 1 && hour <= 12 && min >= 0 && min <= 59) {
                    return new Point(hour,min);
                }

            }

        } catch (Exception ignored) {

        }
        return null;
    }


}
