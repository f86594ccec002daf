/*
 * Stand-in for net.gotev.speech.ui.SpeechProgressView from net.gotev:speech (not served): a row
 * of coloured dots that bob while idle, grow into bars with the voice level while the user
 * speaks, and circle while the speech is being recognised. Speech drives it through
 * onBeginningOfSpeech, onRmsChanged, onEndOfSpeech and onResultOrOnError; the setters change only
 * its geometry.
 */
package net.gotev.speech.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpeechProgressView extends View {

    private static final int[] COLORS = {0xFF4285F4, 0xFFDB4437, 0xFFF4B400, 0xFF0F9D58, 0xFF4285F4};

    private static final int STATE_STOPPED = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_RMS = 2;
    private static final int STATE_ROTATING = 3;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private int[] mBarMaxHeightsDp = {60, 46, 70, 54, 64};
    private int mCircleRadiusDp = 5;
    private int mSpacingDp = 11;
    private int mIdleAmplitudeDp = 3;
    private int mRotationRadiusDp = 25;

    private int mState = STATE_STOPPED;
    private boolean mSpeaking;
    /** Current bar heights in px, one per bar; they follow the voice level in STATE_RMS. */
    private float[] mBarHeights;
    private long mStateStart;

    public SpeechProgressView(Context c) {
        super(c);
        mDensity = c.getResources().getDisplayMetrics().density;
    }

    public SpeechProgressView(Context c, AttributeSet a) {
        super(c, a);
        mDensity = c.getResources().getDisplayMetrics().density;
    }

    public void setBarMaxHeightsInDp(int[] heights) {
        if (heights == null || heights.length == 0) return;
        mBarMaxHeightsDp = heights.clone();
        mBarHeights = null;
        requestLayout();
        invalidate();
    }

    public void setCircleRadiusInDp(int r) {
        mCircleRadiusDp = r;
        requestLayout();
        invalidate();
    }

    public void setSpacingInDp(int s) {
        mSpacingDp = s;
        requestLayout();
        invalidate();
    }

    public void setIdleStateAmplitudeInDp(int a) {
        mIdleAmplitudeDp = a;
        invalidate();
    }

    public void setRotationRadiusInDp(int r) {
        mRotationRadiusDp = r;
        invalidate();
    }

    /** Starts the idle animation. */
    public void play() {
        setState(STATE_IDLE);
    }

    /** Stops every animation and shows still dots. */
    public void stop() {
        mSpeaking = false;
        setState(STATE_STOPPED);
    }

    public void onBeginningOfSpeech() {
        mSpeaking = true;
        if (mState == STATE_STOPPED) setState(STATE_IDLE);
    }

    /** rmsdB is the recognizer's level, roughly -2 (silence) to 10 (loud). */
    public void onRmsChanged(float rmsdB) {
        if (mState == STATE_STOPPED || rmsdB < 1) return;
        if (mState != STATE_RMS && mSpeaking) setState(STATE_RMS);
        if (mState != STATE_RMS) return;
        float level = Math.min(1f, Math.max(0f, rmsdB / 10f));
        float min = 2 * dp(mCircleRadiusDp);
        float[] heights = barHeights();
        for (int i = 0; i < heights.length; i++) {
            float max = dp(mBarMaxHeightsDp[i]);
            float target = min + (max - min) * level;
            heights[i] = heights[i] + (target - heights[i]) * 0.6f;
        }
        invalidate();
    }

    public void onEndOfSpeech() {
        mSpeaking = false;
        // This stub switches straight from the bars to the circling dots, while the library's view
        // first runs a transform animation that moves the bars into the circle and only then
        // starts rotating.
        setState(STATE_ROTATING);
    }

    public void onResultOrOnError() {
        mSpeaking = false;
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        mState = state;
        mStateStart = System.currentTimeMillis();
        float[] heights = barHeights();
        for (int i = 0; i < heights.length; i++) heights[i] = 2 * dp(mCircleRadiusDp);
        invalidate();
    }

    private float[] barHeights() {
        if (mBarHeights == null || mBarHeights.length != mBarMaxHeightsDp.length) {
            mBarHeights = new float[mBarMaxHeightsDp.length];
            for (int i = 0; i < mBarHeights.length; i++) mBarHeights[i] = 2 * dp(mCircleRadiusDp);
        }
        return mBarHeights;
    }

    private float dp(float v) {
        return v * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = mBarMaxHeightsDp.length;
        float radius = dp(mCircleRadiusDp);
        int wantedWidth = (int) (count * 2 * radius + (count - 1) * dp(mSpacingDp)) + getPaddingLeft() + getPaddingRight();
        int maxBar = 0;
        for (int h : mBarMaxHeightsDp) maxBar = Math.max(maxBar, h);
        int wantedHeight = (int) Math.max(dp(maxBar), 2 * dp(mRotationRadiusDp) + 2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mBarMaxHeightsDp.length;
        float radius = dp(mCircleRadiusDp);
        float spacing = dp(mSpacingDp);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float total = count * 2 * radius + (count - 1) * spacing;
        float left = cx - total / 2f;
        long t = System.currentTimeMillis() - mStateStart;
        float[] heights = barHeights();

        for (int i = 0; i < count; i++) {
            mPaint.setColor(COLORS[i % COLORS.length]);
            float x = left + radius + i * (2 * radius + spacing);
            float y = cy;
            float h = 2 * radius;
            switch (mState) {
                case STATE_IDLE:
                    y = cy + (float) Math.sin(t / 250.0 + i * 0.9) * dp(mIdleAmplitudeDp);
                    break;
                case STATE_RMS:
                    h = Math.max(h, heights[i]);
                    break;
                case STATE_ROTATING: {
                    double angle = t / 300.0 + i * 2 * Math.PI / count;
                    float r = dp(mRotationRadiusDp);
                    x = cx + (float) Math.cos(angle) * r;
                    y = cy + (float) Math.sin(angle) * r;
                    break;
                }
                default:
                    break;
            }
            mRect.set(x - radius, y - h / 2f, x + radius, y + h / 2f);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
        if (mState == STATE_IDLE || mState == STATE_ROTATING) postInvalidateOnAnimation();
    }
}
