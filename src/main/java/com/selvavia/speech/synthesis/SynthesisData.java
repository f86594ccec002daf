package com.selvavia.speech.synthesis;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Result of one parse: the matched command parts, the leftover text, and the date and time fields,
 * each with its own found flag.
 */
public class SynthesisData {
    public String mActionCommand = "";
    public String mSpecialCommand = "";
    public CmdClasses.CommandResult mMainModule = null;
    public CmdClasses.CommandResult mSubModule = null;
    public String mOriginalVoiceCommandString = ""; //raw voice string
    public String mProcessedText = ""; //modified string after removing special characaters etc
    public String mTextOnlyText = ""; //text that are not part of timestamp.
    //time part of the string
    public int mYear = 0;
    /**
     * Uses Calendar's 0-based month, passed straight through by getTime and setTime, so 0 is
     * January; -1 means no month has been stored yet.
     */
    public int mMonth = -1;
    public int mDay = 0;
    public int mHour = 0;
    public int mMin = 0;
    public int mSec = 0;
    //time found flags
    public boolean mYearFound = false;
    public boolean mMonthFound = false;
    public boolean mDayFound = false;
    public boolean mHourFound = false;
    public boolean mMinFound = false;
    public boolean mSecFound = false;
    public boolean mTimePartsFound = false;

    /**
     * 0 means no module; subModuleID follows the same rule.
     */
    public int moduleID() {
        if (mMainModule == null) {
            return 0;
        }
        return mMainModule.mCommandID;
    }

    public int subModuleID() {
        if (mSubModule == null) {
            return 0;
        }
        return mSubModule.mCommandID;
    }

    public boolean anythingFound() {
        return actionFound() ||
                moduleFound() ||
                specialFound();
    }

    public boolean actionFound() {
        return !TextUtils.isEmpty(mActionCommand);
    }

    public boolean specialFound() {
        return !TextUtils.isEmpty(mSpecialCommand);
    }

    public boolean moduleFound() {
        // A module counts as found only when its id is positive.
        if ((mMainModule != null) && (mMainModule.mCommandID > 0)) {
            return true;
        }
        return false;
    }

    public boolean subModuleFound() {
        if ((mSubModule != null) && (mSubModule.mCommandID > 0)) {
            return true;
        }
        return false;
    }

    public boolean timeFound() {
        // Also refreshes the stored mTimePartsFound from the individual flags.
        mTimePartsFound = mYearFound | mMonthFound | mDayFound | mHourFound | mMinFound | mSecFound;
        return mTimePartsFound;
    }

    public boolean textFound() {
        if (mTextOnlyText.isEmpty()) {
            return false;
        }
        return true;
    }

    public Date getTime() {
        // Every field is set whether or not it was found, so unfound parts are 0 (a month never
        // stored is -1). The default lenient Calendar rolls these over: with mMonth 2 and mDay 0,
        // the result is the last day of February.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, mYear);
        c.set(Calendar.MONTH, mMonth);
        c.set(Calendar.DATE, mDay);
        c.set(Calendar.HOUR_OF_DAY, mHour);
        c.set(Calendar.MINUTE, mMin);
        c.set(Calendar.SECOND, mSec);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public void setTime(Date time) {
        // Null clears every value and every found flag.
        if (time == null) {
            mYear = 0;
            mMonth = 0;
            mDay = 0;
            mHour = 0;
            mMin = 0;
            mSec = 0;

            mTimePartsFound = false;
            mYearFound = false;
            mMonthFound = false;
            mDayFound = false;
            mHourFound = false;
            mMinFound = false;
            mSecFound = false;
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);

        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DATE);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMin = cal.get(Calendar.MINUTE);
        mSec = cal.get(Calendar.SECOND);

        // A non-null date marks every part as found.
        mTimePartsFound = true;
        mYearFound = true;
        mMonthFound = true;
        mDayFound = true;
        mHourFound = true;
        mMinFound = true;
        mSecFound = true;
    }

    public SynthesisData copy() {
        try {
            SynthesisData data = new SynthesisData();
            data.mActionCommand = mActionCommand;
            data.mSpecialCommand = mSpecialCommand;
            data.mMainModule = new CmdClasses.CommandResult(mMainModule);
            data.mSubModule = new CmdClasses.CommandResult(mSubModule);
            data.mOriginalVoiceCommandString = mOriginalVoiceCommandString;
            data.mProcessedText = mProcessedText; //modified string after removing special characaters etc
            data.mTextOnlyText = mTextOnlyText; //text that are not part of timestamp.
            //time part of the string
            data.mYear = mYear;
            data.mMonth = mMonth;
            data.mDay = mDay;
            data.mHour = mHour;
            data.mMin = mMin;
            data.mSec = mSec;
            //time found flags
            data.mYearFound = mYearFound;
            data.mMonthFound = mMonthFound;
            data.mDayFound = mDayFound;
            data.mHourFound = mHourFound;
            data.mMinFound = mMinFound;
            data.mSecFound = mSecFound;
            data.mTimePartsFound = mTimePartsFound;
            return data;

        } catch (Exception e) {
            // Returns null if any copy step throws, so callers must check for it.
            return (null);
        }
    }
}
