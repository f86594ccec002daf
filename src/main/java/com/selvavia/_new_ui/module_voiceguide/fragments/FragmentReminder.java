/*
 * Shows a voice guide reminder form, fills it from fragment arguments, and hands the result back
 * to the host activity through InteractionListener. newInstance packs the command id, name, date
 * (as a date-time string, empty when null), note and open flag into arguments. onCreate unpacks
 * them. onCreateView fills the fields and shows either a duration entry (command 120) or date and
 * time fields (any other command). One click handler, reached from clicks and from fields gaining
 * focus, stops voice output, then picks a date or time, confirms, cancels or opens a full entry
 * screen.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DurationController;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderSet;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;

public class FragmentReminder extends FragmentEx {
	private static final String ARG_COMMAND = "commad";
	private static final String ARG_NAME = "name";
	private static final String ARG_TIME = "date";
	private static final String ARG_NOTE = "note";
	private static final String ARG_OPEN = "open";

	/**
	 * Set in onCreate from the arguments; without arguments they keep Java defaults, so mParamDate
	 * stays null and is passed unchanged to DateUtils in onCreateView.
	 */
	private int mParamCommand;
	private String mParamName;
	private Date mParamDate;
	private String mParamNote;
	private boolean mParamOpen;

	private View mRootView = null;
	private EditText edName, edEventDate, edEventTime, edNote;
	private TextInputLayout edtNote;
	private LinearLayout llEventDates;
	private Button btnOpenManualEntry;
	DurationController mDurationController;

	private InteractionListener mListener;

	public FragmentReminder() { }

	public static FragmentReminder newInstance(int moduleId, String name, Date date,
											   String note, boolean open) {
		FragmentReminder fragment = new FragmentReminder();
		Bundle args = new Bundle();
		args.putInt(ARG_COMMAND, moduleId);
		args.putString(ARG_NAME, name);
		// onCreate parses this string back and replaces a null result with
		// DateUtils.getDateTime(10).
		args.putString(ARG_TIME, (date == null) ? "" : DateUtils.getDateTimeStr(date));
		args.putString(ARG_NOTE, note);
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
			// The date travels as a string, so it is parsed back here; a null result, as the empty
			// string stored for a null date may give, falls back on the next line.
			mParamDate = DateUtils.getDateTime(getArguments().getString(ARG_TIME));
			mParamDate = (mParamDate == null) ? DateUtils.getDateTime(10) : mParamDate;
			mParamNote = getArguments().getString(ARG_NOTE);
			mParamOpen = getArguments().getBoolean(ARG_OPEN);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.fragment_voice_reminder, container, false);
		// All lookup and setup share one try; on any exception the error is logged and the root
		// view is still returned, so fields after the failing step stay null.
		try {
			edName = mRootView.findViewById(R.id.edName);
			edEventDate = mRootView.findViewById(R.id.edEventDate);
			edEventTime = mRootView.findViewById(R.id.edEventTime);
			edNote = mRootView.findViewById(R.id.edNote);
			edtNote = mRootView.findViewById(R.id.edtNote);
			llEventDates = mRootView.findViewById(R.id.llEventDates);
			btnOpenManualEntry = mRootView.findViewById(R.id.btnOpenManualEntry);
			mDurationController = new DurationController(getActivity(), mRootView);
			mDurationController.setDurationHint(R.string.label_set_for);
			mDurationController.btnDurnType.setVisibility(View.VISIBLE);
			// The duration type button is shown but cannot be pressed.
			mDurationController.btnDurnType.setEnabled(false);

			// Absolute difference, so a date in the past also gives a positive count; it is
			// narrowed to int when passed to setDuration.
			long mins = DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), mParamDate);
			// Consider quick reminder (command 120)
			if (mParamCommand == 120) {
				btnOpenManualEntry.setText("Open Quick Reminder");
			} // Consider toDo
			else {
				btnOpenManualEntry.setText("Open toDo");
			}

			edName.setText(mParamName);
			edNote.setText(mParamNote);
			edEventDate.setText(DateUtils.getLocalDate(mParamDate) + " " + DateUtils.getDayName(mParamDate));
			// The tag keeps the bare local date without the day name; the date picker and both
			// date-building paths read the tag, not the shown text.
			edEventDate.setTag(DateUtils.getLocalDate(mParamDate));
			edEventTime.setText(DateUtils.getLocalTime(mParamDate));
			mDurationController.setDuration((int) mins);

			// Command 120 shows only the duration row; other commands show the date row and note
			// field. This visibility is read back later to choose how the final date is built.
			llEventDates.setVisibility((mParamCommand == 120) ? View.GONE : View.VISIBLE);
			edtNote.setVisibility((mParamCommand == 120) ? View.GONE : View.VISIBLE);
			mDurationController.llDuration.setVisibility((mParamCommand == 120)
					? View.VISIBLE : View.GONE);

			// Only gaining focus runs the click handler; losing focus does nothing.
			View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
				if (hasFocus) { mOnClickListener.onClick(v); }
			};
			edName.setOnFocusChangeListener(focusChangeListener);
			edNote.setOnFocusChangeListener(focusChangeListener);
			edEventDate.setOnFocusChangeListener(focusChangeListener);
			edEventTime.setOnFocusChangeListener(focusChangeListener);
			mDurationController.edDuration.setOnFocusChangeListener(focusChangeListener);
			// A direct click listener is also set, since a tap on a field that already has focus
			// does not change focus and would not reach the focus listener.
			mDurationController.edDuration.setOnClickListener(mOnClickListener);

			// Runs only after the fields are filled, because openManualEntry reads the date and
			// name from these views.
			if (mParamOpen) {
				openManualEntry();
			}
		}
		catch (Exception ex) {
			Log.e("onCreateView", ex.toString());
		}

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		// Clicks dispatched to the fragment reach the shared handler here; btnConfirm, btnCancel
		// and btnOpenManualEntry get no listener in onCreateView, so their cases are reached only
		// through this path.
		mOnClickListener.onClick(v);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Every click or focus gain first stops voice output.
				mListener.stopVoice();
				// Clicks on the duration controller's own views are handled there, and nothing
				// else runs for them.
				if (mDurationController.handleClick(v)) { return; }

				switch (v.getId()) {
					case R.id.edEventDate:
						// The picker starts from the tag's date string; the callback stores the
						// picked string back in the tag and shows it with the weekday of its
						// parsed date.
						DateUtils.pickDate(null, edEventDate.getTag().toString(),
										   getContext(), (previous, pickedDate) -> {
											   Date selDate = DateUtils.getDate(DateUtils.localToDate(pickedDate));
											   edEventDate.setTag(pickedDate);
											   edEventDate.setText(pickedDate + " " + DateUtils.getDayName(selDate));
										   });
						break;
						
					case R.id.edEventTime:
						DateUtils.pickTime(null, edEventTime.getText().toString(),
										   getContext(), (previous, pickedTime) -> {
											   edEventTime.setText(pickedTime);
										   });
						break;
						
					case R.id.btnConfirm:
						// With the duration row visible (command 120) the date comes from the
						// entered duration; otherwise the tag date and shown time are converted,
						// joined with a space and parsed as one date-time.
						Date mDate = (mDurationController.llDuration.getVisibility() == View.VISIBLE)
								? DateUtils.getDateTime(mDurationController.getDuration())
								: DateUtils.getDateTime(DateUtils.localToDate(edEventDate.getTag().toString())
														+ " " + DateUtils.localToTime(edEventTime.getText().toString()));
						mListener.runCommandWithReminder(mParamCommand, edName.getText().toString(),
														 mDate, edNote.getText().toString());
						break;
						
					case R.id.btnCancel:
						// Cancel reports the command with an empty name and note and a null date.
						mListener.runCommandWithReminder(mParamCommand, "", null, "");
						break;
						
					case R.id.btnOpenManualEntry:
						openManualEntry();
						break;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that does not implement InteractionListener fails at once, not on
		// the first click.
		if (context instanceof InteractionListener) {
			mListener = (InteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach a handler call throws on the null listener, and its try catches it.
		mListener = null;
	}

	private void openManualEntry() {
		try {
			// Same date rule as the confirm case, read from the current view state.
			Date mDate = (mDurationController.llDuration.getVisibility() == View.VISIBLE)
					? DateUtils.getDateTime(mDurationController.getDuration())
					: DateUtils.getDateTime(DateUtils.localToDate(edEventDate.getTag().toString())
												+ " " + DateUtils.localToTime(edEventTime.getText().toString()));

			// Open screen for Quick Reminder
			if (mParamCommand == 120) {
				Intent intent = new Intent(getActivity(), Activity_QuickReminderSet.class);
				intent.putExtra(Intent.EXTRA_TEXT, edName.getText().toString());
				// The quick reminder screen gets the absolute minutes from now to the chosen date
				// as a long extra.
				intent.putExtra("duration", DateUtils.diffInMinutesAbs(DateUtils.getDateTime(), mDate));
				startActivity(intent);
			}
			else {
				// For other commands a to-do is built in memory with a reminder at the chosen date
				// and no attachments, then passed to the entry screen as a parcel.
				ToDo mToDo = new ToDo(getActivity(), ActivityEx.Db);
				ContentValues cv = new ContentValues();
				cv.put("LAST_TIME", DateUtils.getDateTimeStr());
				cv.put("TASK_NAME", edName.getText().toString());
				cv.put("TASK_TYPE", "");
				cv.put("TASK_TIME", DateUtils.getDateTimeStr(mDate));
				cv.put("TASK_NOTE", edNote.getText().toString());
				cv.put("CONTACT_URI", "");
				cv.put("ASSET_ID", "0");
				mToDo.reminder.changed = true;
				mToDo.reminder.enabled = true;
				mToDo.reminder.remindOn = DateUtils.getDateTimeStr(mDate);
				mToDo.reminder.repeatFrq = "N";
				mToDo.reminder.frqDays = 1;
				mToDo.reminder.snooze_total = 0.0;
				mToDo.attachments.alAttachments.clear();
				mToDo.setRecord(cv);

				Intent intent = new Intent(getActivity(), Activity_ToDoEntry_GNRL.class);
				intent.putExtra("todo", new ToDoParcel(mToDo));
				startActivity(intent);
			}
			// After either screen starts, the listener gets the same empty result as Cancel and
			// voice stops; an exception earlier skips both calls.
			mListener.runCommandWithReminder(mParamCommand, "", null, "");
			mListener.stopVoice();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
