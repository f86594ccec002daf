/*
 * An EditText that paints ruled lines behind its text, chosen by CURRENT_STYLE, which starts at
 * STYLE_NONE. onDraw paints the background before calling super, so the text lands on top. The
 * whitepaper style draws horizontal rules only. The notebook style first raises the padding to
 * minimum left and top margins, then draws two red vertical and two red horizontal margin lines,
 * and then the same rules. The row count comes from the display height, so lines continue below
 * the last line of text.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.WindowManager;

/**
 *
 * Edit text field with either notebook or whitelines background
 */
public class LinedEditText extends AppCompatEditText {

 private Rect mRect1, mRect2;
 private Paint mPaintM, mPaintL;
 public static final int STYLE_NONE = 0;
 public static final int STYLE_WHITEPAPER = 100;   // horizontal lines only, in-built padding
 public static final int STYLE_NOTEBOOK = 120;     // extended toward STYLE_WHITEPAPER: red margins, in-built padding
 private final int NOTEBOOK_MARGIN_LEFT = 25;
 private final int NOTEBOOK_MARGIN_TOP = 50;
 /**
  * Any value other than the two named styles draws no background.
  */
 private int CURRENT_STYLE = STYLE_NONE;

 public LinedEditText(Context context, AttributeSet attrs) {
  super(context, attrs);
  try {
   mRect1 = new Rect();
   mRect2 = new Rect();
   mPaintM = new Paint();
   mPaintM.setStyle(Paint.Style.STROKE);
   // ARGB colors: semi-opaque red for the margins and half-transparent blue for the rules.
   mPaintM.setColor(0xaaff0000);
   mPaintL = new Paint();
   mPaintL.setStyle(Paint.Style.STROKE);
   mPaintL.setColor(0x800000ff);
  } catch (Exception e){
   Log.e("Lined.create", e.toString());
  }
 }

 @Override
 protected void onDraw(Canvas canvas) {
  switch(CURRENT_STYLE){
   default:
    break;
   case STYLE_WHITEPAPER:
    drawWhitePaper(canvas);
    break;
   case STYLE_NOTEBOOK:
    drawNotebook(canvas);
    break;
  }
  super.onDraw(canvas);
 }
 
 private void drawWhitePaper(Canvas canvas){
  int s = getPaddingStart();
  int t = getPaddingTop();
  drawLines(canvas, s, t);
 }

 private void drawNotebook(Canvas canvas){
  int s = getPaddingStart();
  int t = getPaddingTop();
  // extend paddings to the notebook minimums
  boolean reset = false;
  if (s < NOTEBOOK_MARGIN_LEFT){
   reset = true;
   s = NOTEBOOK_MARGIN_LEFT;
  }
  if (t < NOTEBOOK_MARGIN_TOP){
   reset = true;
   t = NOTEBOOK_MARGIN_TOP;
  }
  // The padding is changed from inside onDraw only when a minimum was raised. The values are then
  // read back from the view rather than kept.
  if (reset){
   setPadding(s, t, getPaddingRight(), getPaddingBottom());
   s = getPaddingStart();
   t = getPaddingTop();
  }
  try { // draw margins: two vertical and two horizontal lines
   // Margin lines sit 10 and 5 px before the text start and above the text top, so s = 25 gives x
   // = 15 and x = 20.
   canvas.drawLine(s - 10, 0, s - 10, (float) getHeight(), mPaintM);
   canvas.drawLine(s - 5,  0, s - 5,  (float) getHeight(), mPaintM);
   canvas.drawLine(0, t - 10, (float) getWidth(), t - 10, mPaintM);
   canvas.drawLine(0, t - 5,  (float) getWidth(), t - 5,  mPaintM);
  } catch (Exception e){
   Log.e("Notebook.margins", e.toString());
  }
  drawLines(canvas, s, t);
 }

 private void drawLines(Canvas canvas, int s, int t){
  try { // draw horizontals
   // If the context is not an Activity, the cast fails and is logged, and no rules are drawn.
   WindowManager wm = ((Activity) getContext()).getWindowManager();
   Rect r = mRect1, r2 = mRect2;
   Paint paint = mPaintL;
   int lineCount = getLineCount(), rowCount = wm.getDefaultDisplay().getHeight() / ((lineCount > 0) ? getLineBounds(0, r) : 32);
   // There are never fewer rows than actual text lines.
   rowCount = (rowCount > lineCount) ? rowCount : lineCount;
   setMinLines(rowCount);
   r = mRect1;
   int spacing = getLineBounds(0, r2);
   for (int i = 0; i < rowCount; i++) {
    try {
     int baseline = getLineBounds(i, r);
     // Subtracting the start padding from r.left extends each rule back to the view's left edge.
     canvas.drawLine(r.left - s, baseline + 1, r.right, baseline + 1, paint);
     // spacing tracks the gap between consecutive baselines. The first gap is measured from the
     // top padding t.
     spacing = baseline - t;
     t = baseline;
    } catch (Exception er) { // when line-space is too much (avail w/o new-lines)
     // A gap of 25 or less is replaced by 32.
     if (spacing <= 25) {
      spacing = 32;
     }
     t += spacing;
     canvas.drawLine(r2.left - s, t + 1, r2.right, t + 1, paint);
    }
   }
  } catch (Exception e){
   Log.e("drawLines", e.toString());
  }
 }
}
