/*
 * Confirmation card for a voice command about a log entry: it shows the spoken name and event date
 * and lets the user confirm, cancel, pick another date or open the manual log-entry screen. The
 * date arrives as a string argument and is parsed in onCreate. The date field keeps the bare local
 * date in its tag while its text adds the day name. Confirm and cancel report to the host through
 * runCommandWithMyLog with the command code, and cancel and manual entry send an empty name and a
 * null date.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;

public class FragmentMyLogs extends FragmentEx {

    private static final String ARG_COMMAND = "commad";
    private static final String ARG_NAME = "name";
    private static final String ARG_TIME = "date";
    private static final String ARG_OPEN= "open";
    private int mParamCommand;
    private String mParamName;
    private Date mParamDate;
    private boolean mParamOpen;
    private EditText edName,edEventDate;
    private LinearLayout llEventDates;
    private Button btnOpenManualEntry;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private InteractionListener mListener;
    private View mRootView = null;
    public static FragmentMyLogs newInstance(int command, String paramName, Date eventDate,boolean open) {
        FragmentMyLogs fragment = new FragmentMyLogs();
        Bundle args = new Bundle();
        args.putInt(ARG_COMMAND, command);
        args.putString(ARG_NAME, paramName);
        // A null date is stored as an empty string; onCreate replaces any date that parses to null
        // with DateUtils.getDateTime(10).
        args.putString(ARG_TIME, eventDate==null?"":DateUtils.getDateTimeStr(eventDate));
        args.putBoolean(ARG_OPEN, open);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamCommand = getArguments().getInt(ARG_COMMAND);
            mParamName = getArguments().getString(ARG_NAME);
            mParamDate = DateUtils.getDateTime(getArguments().getString(ARG_TIME));
            mParamDate = mParamDate==null?DateUtils.getDateTime(10):mParamDate;
            mParamOpen = getArguments().getBoolean(ARG_OPEN);
        }
    }
    /**
     * Shared by button clicks, focus on the two fields and clicks forwarded from the host; each
     * action stops the voice first.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mListener.stopVoice();
                switch (v.getId()){
                    case R.id.btnConfirm: {
                        // The tag holds the local date text, which is converted and given a
                        // midnight time, so the confirmed date is always at 00:00:00.
                        Date date = DateUtils.getDateTime(DateUtils.localToDate(edEventDate.getTag().toString())+" 00:00:00");
                        mListener.runCommandWithMyLog(mParamCommand, edName.getText().toString(), date);
                        break;
                    }
                    case R.id.btnCancel:
                        // Cancel reports the same command with no name and no date.
                        mListener.runCommandWithMyLog(mParamCommand, "", null);
                        break;
                    case R.id.btnOpenManualEntry:
                        openManualEntry();
                        break;
                    case R.id.edEventDate:
                        // The picker opens at the current tag; the callback updates tag and text
                        // together, so confirm and manual entry read the picked date.
                        DateUtils.pickDate(null, edEventDate.getTag().toString(), getContext(), (previous, pickedDate) -> {
                            Date selDate = DateUtils.getDate(DateUtils.localToDate(pickedDate));
                            edEventDate.setTag(pickedDate);
                            edEventDate.setText(pickedDate+" "+DateUtils.getDayName(selDate));
                        });
                        break;
                }
            }catch (Exception e){e.printStackTrace();}
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.__fragment_voice_mylogs, container, false);
        try {
            edName = mRootView.findViewById(R.id.edName);
            edEventDate = mRootView.findViewById(R.id.edEventDate);
            llEventDates = mRootView.findViewById(R.id.llEventDates);
            btnOpenManualEntry = mRootView.findViewById(R.id.btnOpenManualEntry);
            edName.setText(mParamName);
            edEventDate.setText(DateUtils.getLocalDate(mParamDate)+" "+DateUtils.getDayName(mParamDate));
            // The tag keeps the bare local date for parsing, while the text above adds the day
            // name for display.
            edEventDate.setTag(DateUtils.getLocalDate(mParamDate));
            llEventDates.setVisibility(View.VISIBLE);
            // Gaining focus runs the click handler: focusing the date field opens the picker, while
            // focusing the name only stops the voice.
            View.OnFocusChangeListener focusListener = (view, hasFocus) -> { if (hasFocus) mOnClickListener.onClick(view); };
            edName.setOnFocusChangeListener(focusListener);
            edEventDate.setOnFocusChangeListener(focusListener);
            // Runs only after the fields are filled, because openManualEntry reads both of them.
            if(mParamOpen){
                openManualEntry();

            }


        }catch (Exception e){ Log.e("onCreateView", e.toString());}
        return mRootView;
    }


    @Override
    public void onClick(View v) {
        mOnClickListener.onClick(v); }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement InteractionListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()+ " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Opens the manual entry screen prefilled with the name and the absolute minutes between now
     * and the event's midnight (for an event today with the time now 09:30, that is 570). It then
     * reports an empty result to the host, as cancel does, and stops the voice.
     */
    private void openManualEntry(){
        try {
            Date date = DateUtils.getDateTime(DateUtils.localToDate(edEventDate.getTag().toString())+" 00:00:00");
            Intent intent = new Intent(getActivity(), Activity_MyLog_Entry.class);
            intent.putExtra(Intent.EXTRA_TEXT,edName.getText().toString());
            intent.putExtra("duration",DateUtils.diffInMinutesAbs(DateUtils.getDateTime(),date));
            startActivity(intent);
            mListener.runCommandWithMyLog(mParamCommand, "", null);
            mListener.stopVoice();

        }catch (Exception e){e.printStackTrace();}
    }
}
