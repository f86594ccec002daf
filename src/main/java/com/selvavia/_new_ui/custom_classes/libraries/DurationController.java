/*
 * Keeps a duration field, its unit button and a from/to time pair consistent with one another.
 * Views come from a given root view or from the activity. Changing the duration, its unit or the
 * from time recomputes the end time, while picking an end time recomputes the duration in minutes.
 * The shared mAllowChanges flag is cleared around programmatic text writes so that the duration
 * field's watcher does not recompute again.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class DurationController {

  public LinearLayout llDuration;
  public TextInputLayout edtDuration, edtFrom, edtTimeTo;
  public EditText edDuration, edFrom, edTimeTo;
  public ImageButton btnMinus, btnPlus;
  public Button btnDurnType;
  /**
   * When false, the duration watcher ignores edits; set during code-driven writes to edDuration.
   */
  public boolean mAllowChanges = true;
  private final Activity mActivity;
  private final View mView;

  public DurationController(Activity mActivity, View vw) {
    this.mActivity = mActivity;
    mView = vw;
    llDuration = findViewById(R.id.llDuration);
    edtDuration = findViewById(R.id.edtDuration);
    edDuration = findViewById(R.id.edDuration);
    btnDurnType = findViewById(R.id.btnDurnType);
    btnMinus = findViewById(R.id.btnMinus);
    btnPlus = findViewById(R.id.btnPlus);
    edtFrom = findViewById(R.id.edtFrom);
    edtTimeTo = findViewById(R.id.edtTimeTo);
    edFrom = findViewById(R.id.edFrom);
    edTimeTo = findViewById(R.id.edTimeTo);
    edDuration.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable editable) {
        // Empty text is ignored, and the flag is cleared before recalculating because getDuration
        // may rewrite edDuration and fire this watcher again.
        if (!mAllowChanges || editable.length() == 0) {return;}
        mAllowChanges = false;
        try {
          calculateToTime();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          mAllowChanges = true;
        }
      }
    });
  }

  public DurationController setTimingsVisibility(int visibility) {
    edtFrom.setVisibility(visibility);
    edtTimeTo.setVisibility(visibility);
    return this;
  }

  public DurationController setDurationHint(int strId) {
    edtDuration.setHint(Lang.getString(mActivity, strId));
    edDuration.setHint(Lang.getString(mActivity, strId));
    return this;
  }

  public DurationController setDuration(int duration) {
    edDuration.setText(String.valueOf(duration));
    return this;
  }

  public DurationController setFromTime(String fromTime) {
    edFrom.setText(fromTime);
    return this;
  }

  public Date getFromTime() {
    return DateUtils.getDateTime(DateUtils.getDateStr() + " " + DateUtils.localToTime(edFrom.getText().toString()));
  }

  public Date getToTime() {
    return DateUtils.getDateTime(DateUtils.getDateStr() + " " + DateUtils.localToTime(edTimeTo.getText().toString()));
  }

  /**
   * Focuses and selects the duration now, and shows the focus feedback either at once or 100 ms
   * later when delay is true.
   */
  public DurationController delayFocus(boolean delay) {
    edDuration.requestFocus();
    edDuration.selectAll();
    runAfter(() -> EditFx.showFocus(mActivity, edDuration), delay);
    return this;
  }

  public DurationController setDurnType(String durnType) {
    // Any code other than "D" or "H" falls back to minutes with tag "M".
    switch (durnType) {
      case "D": btnDurnType.setText(R.string.label_days);btnDurnType.setTag("D");break;
      case "H": btnDurnType.setText(R.string.label_hours);btnDurnType.setTag("H");break;
      default: btnDurnType.setText(R.string.label_mins);btnDurnType.setTag("M");break;
    }
    return this;
  }

  public String getDurnType() {
    if (btnDurnType.getTag() == null) {setDurnType("M");}
    return btnDurnType.getTag().toString();
  }

  public int getDuration() {
    // Empty or non-positive text is rewritten to "1" and 1 is returned; text that fails to parse
    // returns 1 but is left as it is. The finally block always resets the flag to true, not to its
    // earlier value.
    mAllowChanges = false;
    try {
      if (edDuration.getText().toString().equals("")) {edDuration.setText("1");}
      else if (Integer.parseInt(edDuration.getText().toString()) <= 0) {edDuration.setText("1");}
      return Integer.parseInt(edDuration.getText().toString());
    }
    catch (Exception e) {
      e.printStackTrace();
      return 1;
    }
    finally {mAllowChanges = true;}
  }

  public DurationController calculateDuration() {
    // The earlier flag value is saved and restored so a caller that had already cleared it stays
    // protected; the edDuration write here therefore does not trigger a to-time recompute.
    boolean allowChanges = mAllowChanges;
    mAllowChanges = false;
    try {
      Date fromTime = getFromTime();
      Date toTime = getToTime();
      long minutes = DateUtils.diffInMinutes(toTime, fromTime);
      edDuration.setText(String.valueOf(minutes));
      setDurnType("M");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {mAllowChanges = allowChanges;}
    return this;
  }

  public DurationController calculateFromTime() {
    try {
      // Moves backward from the end time by the duration in the current unit.
      edFrom.setText(DateUtils.getLocalTime(DateUtils.addDateTime(getToTime(),
          (getDuration() * -1), getDurnType())));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return this;
  }

  public DurationController calculateToTime() {
    try {
      edTimeTo.setText(DateUtils.getLocalTime(DateUtils.addDateTime(
          getFromTime(), getDuration(), getDurnType())));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return this;
  }

  public boolean handleClick(View view) {
    try {
      switch (view.getId()) {
        // Each change is followed by a to-time recompute so the end time tracks the new unit or
        // value.
        case R.id.btnDurnType:Reminder.changeTag(btnDurnType, "MH");calculateToTime();return true;
        // With no maximum (0), a value of 1 minus 1 becomes 0, which is raised to 1.
        case R.id.btnMinus:changeValueFor(edDuration, -1, 0);calculateToTime();return true;
        case R.id.btnPlus:changeValueFor(edDuration, +1, 0);calculateToTime();return true;
        case R.id.edFrom:DateUtils.pickTime(null, edFrom.getText().toString(), mActivity, (previousTime, pickedTime) -> {
          mAllowChanges = false;
          try {
            edFrom.setText(pickedTime);
            calculateToTime();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          finally {
            mAllowChanges = true;
          }
        });return true;
        // Picking an end time changes the duration rather than the start, and the result is always
        // in minutes.
        case R.id.edTimeTo:DateUtils.pickTime(null, edTimeTo.getText().toString(), mActivity, (previousTime, pickedTime) -> {
          mAllowChanges = false;
          try {
            edTimeTo.setText(pickedTime);
            calculateDuration();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          finally {
            mAllowChanges = true;
          }
        });return true;
      }
    }
    catch (Exception e) {
      return false;
    }
    // Views other than the five handled IDs return false, as does any exception thrown while
    // handling one.
    return false;
  }

  private void changeValueFor(EditText ed, int value, int maxValue) {
    try {
      int current = ed.getText().toString().equals("") ? 0 : Integer.parseInt(ed.getText().toString());
      value = (current + value);
      // Results of zero or below become 1; the cap applies only when maxValue is positive.
      value = (value <= 0) ? 1 : value;
      ed.setText(String.valueOf((maxValue > 0 && value > maxValue) ? maxValue : value));
    }
    catch (Exception e) {
      Log.e("changeValueFor", e.toString());
    }
  }

  private void runAfter(Runnable action, boolean delay) {
    try {
      if (delay) {edDuration.postDelayed(action, 100);}
      else {action.run();}
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks inside the given root view when there is one, otherwise in the activity; the cast is
   * unchecked, so the caller's field type must match the view.
   */
  private <T extends View> T findViewById(int id) {return (T) ((mView == null) ? mActivity.findViewById(id) : mView.findViewById(id));}
}
