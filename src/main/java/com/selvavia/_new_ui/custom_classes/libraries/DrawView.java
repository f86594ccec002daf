/*
 * A drawing view for freehand strokes that are recorded as text and rebuilt from it. A stroke only
 * starts after the finger has been held still for the long-press delay. Touch events pass through
 * onTouch into touch_start, touch_move and touch_up, which extend the current PathEx. onDraw
 * paints every stored path inside an inset dotted frame. The paths list always ends with the
 * in-progress path mPath, and undo, redo, clear and setString all preserve that. toString and
 * setString convert the strokes to and from lines of PathEx command text, and toBitmap renders the
 * framed area to an image.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.activities.common.Activity_DrawView;

public class DrawView extends View implements View.OnTouchListener {

  private static final int LONGCLICK_DELAY = 700;
  private static final float TOUCH_TOLERANCE = 1;
  /**
   * Static, so every instance shares these values; the constructor overwrites them with half the
   * pencil icon's size, and they serve as the touch offset and the frame inset.
   */
  private static float TOUCH_VIRTUAL_X = 75, TOUCH_VIRTUAL_Y = 75;

  /**
   * The last entry of paths is always mPath, which stays empty until a drag is drawing, so a count
   * of one means no finished strokes.
   */
  private ArrayList<PathEx> paths = new ArrayList<>(), undonePaths = new ArrayList<>();
  private Paint mPaint, paintIcon, pDotLines;
  private PathEx mPath, mDotLinePath;
  private Context mContext;
  private float mX, mY;
  private Runnable mRunnableAfter = null;
  private Bitmap drawIcon = null, touchIcon = null;
  private Boolean isTouching = false, isDrawing = false;
  private Handler hLongClickHandler;
  private Runnable rLongClickRunnable;
  private float fLongClickLast = 0;

  public DrawView(Context c) {
    super(c);
    mContext = c;
    setFocusable(true);
    setFocusableInTouchMode(true);
    this.setOnTouchListener(this);
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setColor(Color.BLACK);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeWidth(5);
    mPath = new PathEx();
    paths.add(mPath);
    drawIcon = Activity_DrawView.mutableResource(mContext, R.drawable.icon_pencil);
    touchIcon = Activity_Browse.toGrayscale(drawIcon);
    paintIcon = new Paint();
    paintIcon.setAntiAlias(true);
    paintIcon.setFilterBitmap(true);
    paintIcon.setDither(true);
    // The offset places the icon centred on the finger, and strokes land at the icon's top-left
    // corner.
    TOUCH_VIRTUAL_X = drawIcon.getWidth() / 2;
    TOUCH_VIRTUAL_Y = drawIcon.getHeight() / 2;
    pDotLines = new Paint();
    pDotLines.setAntiAlias(true);
    pDotLines.setDither(true);
    pDotLines.setColor(Color.DKGRAY);
    pDotLines.setStyle(Paint.Style.STROKE);
    pDotLines.setStrokeJoin(Paint.Join.ROUND);
    pDotLines.setStrokeCap(Paint.Cap.ROUND);
    pDotLines.setPathEffect(new DashPathEffect(new float[]{5, 15}, 0));
    pDotLines.setStrokeWidth(2);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    try {
      synchronized (canvas) {
        drawDottedBox(canvas);
        for (PathEx p : paths) {canvas.drawPath(p, mPaint);}
        // The icon is drawn with its top-left at the stroke point; it is coloured while drawing
        // and greyscale while only touching.
        if (isTouching) {canvas.drawBitmap((isDrawing) ? drawIcon :
            touchIcon, mX, mY, paintIcon);}
      }
    }
    catch (Exception e) {
    }
  }

  protected void drawDottedBox(Canvas canvas) {
    // The frame is built once, from the size of the first canvas drawn on, and reused afterwards,
    // so later size changes do not move it.
    if (mDotLinePath == null) {
      mDotLinePath = new PathEx();
      mDotLinePath.moveTo(TOUCH_VIRTUAL_X, TOUCH_VIRTUAL_Y);
      mDotLinePath.lineTo(canvas.getWidth() - TOUCH_VIRTUAL_X, TOUCH_VIRTUAL_Y);
      mDotLinePath.lineTo(canvas.getWidth() - TOUCH_VIRTUAL_X, canvas.getHeight() - TOUCH_VIRTUAL_Y);
      mDotLinePath.lineTo(TOUCH_VIRTUAL_X, canvas.getHeight() - TOUCH_VIRTUAL_Y);
      mDotLinePath.lineTo(TOUCH_VIRTUAL_X, TOUCH_VIRTUAL_Y);
    }
    canvas.drawPath(mDotLinePath, pDotLines);
  }

  public void afterDraw(Runnable mRunnableAfter) {this.mRunnableAfter = mRunnableAfter;}

  /**
   * Arms the long-press timer, and the path restarts at the touch point on each new press.
   */
  private void touch_start(float x, float y) {
    isTouching = true;
    startLongClickListener();
    mPath.reset();
    mPath.moveTo(x, y);
    mX = x;
    mY = y;
  }

  private void touch_move(float x, float y) {
    isTouching = true;
    float dx = Math.abs(x - mX);
    float dy = Math.abs(y - mY);
    // Movement of at least one pixel on either axis counts; smaller jitter neither extends the
    // stroke nor restarts the timer.
    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
      // strokes are only drawn once the long press has switched on drawing mode
      if (isDrawing) {mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);}
      else {resetLongClickListener();mPath.reset();mPath.moveTo(x, y);}
      mX = x;
      mY = y;
    }
  }

  private void touch_up() {
    stopLongClickListener();
    // A finished stroke is capped with a line to the last point and kept, and a fresh mPath
    // becomes the new trailing entry.
    if (isDrawing) {mPath.lineTo(mX, mY);mPath = new PathEx();paths.add(mPath);}
    isTouching = false;
    isDrawing = false;
    if (mRunnableAfter != null) {mRunnableAfter.run();}
  }

  private boolean touchInCanvasArea(float x, float y) {
    return !(x < TOUCH_VIRTUAL_X ||
        x > getWidth() - TOUCH_VIRTUAL_X ||
        y < TOUCH_VIRTUAL_Y ||
        y > getHeight() - TOUCH_VIRTUAL_Y);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // touch points are shifted by half the pencil icon size
    float x = event.getX() - TOUCH_VIRTUAL_X;
    float y = event.getY() - TOUCH_VIRTUAL_Y;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:touch_start(x, y);invalidate();break;
      case MotionEvent.ACTION_MOVE:touch_move(x, y);invalidate();break;
      case MotionEvent.ACTION_UP:touch_up();invalidate();break;
    }
    return true;
  }

  /**
   * The handler and runnable are created lazily on the first press and reused; the runnable turns
   * on drawing mode and redraws so the icon switches to colour.
   */
  private void startLongClickListener() {
    fLongClickLast = System.currentTimeMillis();
    if (hLongClickHandler == null) {
      hLongClickHandler = new Handler();
      rLongClickRunnable = new Runnable() {
        public void run() {
          isDrawing = true;
          invalidate();
        }
      };
    }
    hLongClickHandler.postDelayed(rLongClickRunnable, LONGCLICK_DELAY);
  }

  private void stopLongClickListener() {
    if (hLongClickHandler != null && rLongClickRunnable != null) {
      hLongClickHandler.removeCallbacks(rLongClickRunnable);
    }
  }

  private void resetLongClickListener() {
    stopLongClickListener();
    startLongClickListener();
  }

  public String getXY() {
    return String.valueOf(mX) + "," + String.valueOf(mY) + "\n" +
        String.valueOf(TOUCH_VIRTUAL_X) + "," + String.valueOf(TOUCH_VIRTUAL_Y);
  }

  /**
   * The count must be above one because the trailing entry is the empty in-progress path.
   */
  public boolean hasUndo() {return (paths.size() > 1);}

  public boolean hasRedo() {return (undonePaths.size() > 0);}

  /**
   * Example: paths [s1, s2, cur] becomes [s1, cur] with s2 on the redo list; with [s1, cur], both
   * are removed, so clear() restores the lone empty path.
   */
  public void undo() {
    if (paths.size() > 1) {
      // drop the current empty path, then move the last stroke to the redo list
      paths.remove(paths.size() - 1);
      undonePaths.add(paths.remove(paths.size() - 1));
      if (paths.size() == 0) {clear();}
      else {mPath.reset();paths.add(mPath);}
      invalidate();
    }
    else {
      Log.i("undo", "Undo elsecondition");
    }
  }

  public void redo() {
    if (undonePaths.size() > 0) {
      // The trailing current path is removed so the restored stroke goes before it, and then mPath
      // is appended again.
      paths.remove(paths.size() - 1);
      paths.add(undonePaths.remove(undonePaths.size() - 1));
      mPath.reset();
      paths.add(mPath);
      invalidate();
    }
    else {
      Log.i("undo", "Redo elsecondition");
    }
  }

  public void clear() {paths.clear();mPath.reset();paths.add(mPath);invalidate();}

  public void reset() {undonePaths.clear();clear();}

  /**
   * Each non-empty line is expected in PathEx.toString form; substring(1) drops the leading
   * bracket and the closing bracket is stripped before parsing.
   */
  public void setString(String str) {
    reset();
    paths.clear();
    String[] lines = str.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].length() == 0) {continue;}
      PathEx path = new PathEx();
      path.setString(lines[i].substring(1).replace("]", ""));
      paths.add(path);
    }
    mPath.reset();
    paths.add(mPath);
    invalidate();
  }

  public String toString() {
    String pathsStr = "";
    for (int i = 0; i < paths.size(); i++) {
      String pathStr = paths.get(i).toString();
      // Empty paths, including the trailing current one that prints as "[]", are skipped, and the
      // rest are joined with newlines.
      pathsStr += ((pathStr.equals("") || pathStr.equals("[]")) ? "" :
          (((pathsStr.equals("")) ? "" : "\n")) + pathStr);
    }
    return pathsStr;
  }

  public Bitmap toBitmap() {
    Bitmap fullBitmap;
    // These 720 x 720 defaults are used only when no WindowManager is available.
    int width = 720, height = 720;
    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager != null) {
      // Measures and lays out at the display size so the view can be drawn off-screen; both bitmap
      // sides take the measured width.
      measure(MeasureSpec.makeMeasureSpec(windowManager.getDefaultDisplay().getWidth(),
          MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowManager.getDefaultDisplay()
          .getHeight(), MeasureSpec.EXACTLY));
      width = getMeasuredWidth();
      height = getMeasuredWidth();
    }
    fullBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    layout(0, 0, width, height);
    Canvas canvas = new Canvas(fullBitmap);
    canvas.drawColor(Color.WHITE);
    draw(canvas);
    // Crops off the inset margin on each side; for example, width 720 with a 32 px inset yields a
    // 656 px square starting at (32,32).
    return Bitmap.createBitmap(fullBitmap, (int) (0 + TOUCH_VIRTUAL_X), (int) (0 + TOUCH_VIRTUAL_Y),
        (int) (width - (2 * TOUCH_VIRTUAL_X)), (int) (height - (2 * TOUCH_VIRTUAL_Y)));
  }

  /**
   * Records each move, quad and line command as text alongside the real path so the shape can be
   * serialised; reset clears both.
   */
  public class PathEx extends Path {
    ArrayList<String> mPathList = new ArrayList<>();

    public void reset() {mPathList.clear();super.reset();}

    public void moveTo(float x, float y) {
      // String.valueOf(float) writes no commas, so commas stay free to separate commands and
      // colons separate coordinates.
      mPathList.add("m(" + String.valueOf(x) + ":" + String.valueOf(y) + ")");
      super.moveTo(x, y);
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
      mPathList.add("q(" + String.valueOf(x1) + ":" + String.valueOf(y1) +
          ":" + String.valueOf(x2) + ":" + String.valueOf(y2) + ")");
      super.quadTo(x1, y1, x2, y2);
    }

    public void lineTo(float x, float y) {
      mPathList.add("l(" + String.valueOf(x) + ":" + String.valueOf(y) + ")");
      super.lineTo(x, y);
    }

    public String toString() {
      String commandsStr = "";
      for (int j = 0; j < mPathList.size(); j++) {
        commandsStr += ((commandsStr.equals("") ? "" : ",") + mPathList.get(j));
      }
      return "[" + commandsStr + "]";
    }

    public void setString(String commandsStr) {
      reset();
      if (commandsStr == null || commandsStr.equals("") || commandsStr.equals("[]")) {return;}
      String[] commands = commandsStr.split(",");
      if (commands.length == 0) {return;}
      for (int k = 0; k < commands.length; k++) {
        // For "q(1.0:2.0:3.0:4.0)" the first character picks the command, and substring(2) skips
        // the opening parenthesis, leaving four coordinates after splitting on colons.
        String command = commands[k].trim().substring(0, 1);
        String[] coords = commands[k].trim().substring(2).replace(")", "").split(":");
        // These calls go through the overrides, so the command list is rebuilt along with the
        // geometry.
        if (command.equals("m")) {moveTo(Float.parseFloat(coords[0].trim()), Float.parseFloat(coords[1].trim()));}
        else if (command.equals("q")) {quadTo(Float.parseFloat(coords[0].trim()), Float.parseFloat(coords[1].trim()),
            Float.parseFloat(coords[2].trim()), Float.parseFloat(coords[3].trim()));}
        else if (command.equals("l")) {lineTo(Float.parseFloat(coords[0].trim()), Float.parseFloat(coords[1].trim()));}
      }
    }
  }
}
