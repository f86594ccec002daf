package main.java.com.selvavia._new_ui.activities.common;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Full-screen viewer for the image in the "attach_data" extra, zoomed by pinching or a double tap
 * and moved by dragging. Unless "attach_readonly" is false, there is no delete. Delete returns
 * -101 with the launching intent, so "attach_id" and "POSITION" go back to the caller; close
 * returns 10.
 */
public class Activity_ShowImage extends ActivityEx implements View.OnClickListener {
    private static final float MAX_ZOOM = 5f;

    ImageView imgImage;
    ImageButton imgBtnClose, imgBtnDelete;
    TextView tvImageName;
    String attach_data = "";

    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private float mFitScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_show_image);

        imgImage = findViewById(R.id.imgImage);
        imgBtnClose = findViewById(R.id.imgBtnClose);
        imgBtnDelete = findViewById(R.id.imgBtnDelete);
        tvImageName = findViewById(R.id.tvImageName);
        imgBtnClose.setOnClickListener(this);
        imgBtnDelete.setOnClickListener(this);

        attach_data = getIntent().getStringExtra("attach_data");
        if (attach_data == null) attach_data = "";
        // Read-only is the default when the extra is missing, as in the other attachment viewers.
        imgBtnDelete.setVisibility(getIntent().getBooleanExtra("attach_readonly", true) ? View.GONE : View.VISIBLE);
        tvImageName.setText(new File(attach_data).getName());

        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mBitmap = ImageHelper.decodeSampledBitmapFromFile(attach_data, dm.widthPixels, dm.heightPixels);
        } catch (Exception e) {
            Log.e("Activity_ShowImage", e.toString());
        }
        if (mBitmap != null) {
            imgImage.setImageBitmap(mBitmap);
        } else {
            imgImage.setImageResource(R.drawable.type_picture_broken);
        }

        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted view and a 2.5x zoom at the tapped point.
                if (currentScale() > mFitScale * 1.01f) fitImage();
                else zoomBy(2.5f, e.getX(), e.getY());
                return true;
            }
        });
        imgImage.setOnTouchListener((v, event) -> {
            if (mBitmap == null) return false;
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            return true;
        });
        imgImage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) fitImage();
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgBtnClose) {
            setResult(RES_CANCEL, getIntent());
            finish();
        } else if (id == R.id.imgBtnDelete) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_confirm)
                    .setMessage(R.string.msg_delete_confirm)
                    .setNegativeButton(R.string.action_no_no, null)
                    .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> {
                        setResult(RES_DELETE, getIntent());
                        finish();
                    }).show();
        }
    }

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitImage() {
        if (mBitmap == null || imgImage.getWidth() == 0 || imgImage.getHeight() == 0) return;
        float viewW = imgImage.getWidth(), viewH = imgImage.getHeight();
        mFitScale = Math.min(viewW / mBitmap.getWidth(), viewH / mBitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(mFitScale, mFitScale);
        mMatrix.postTranslate((viewW - mBitmap.getWidth() * mFitScale) / 2f, (viewH - mBitmap.getHeight() * mFitScale) / 2f);
        imgImage.setScaleType(ImageView.ScaleType.MATRIX);
        imgImage.setImageMatrix(mMatrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms around the focus point, between the fitted size and MAX_ZOOM times it.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(mFitScale, Math.min(currentScale() * factor, mFitScale * MAX_ZOOM));
        float applied = target / currentScale();
        mMatrix.postScale(applied, applied, focusX, focusY);
        keepInView();
    }

    /**
     * Moves the image back so that it covers the view where it can, or stays centred where it is
     * smaller than the view.
     */
    private void keepInView() {
        if (mBitmap == null) return;
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rect);
        float viewW = imgImage.getWidth(), viewH = imgImage.getHeight();
        float dx = 0, dy = 0;
        if (rect.width() <= viewW) dx = (viewW - rect.width()) / 2f - rect.left;
        else if (rect.left > 0) dx = -rect.left;
        else if (rect.right < viewW) dx = viewW - rect.right;
        if (rect.height() <= viewH) dy = (viewH - rect.height()) / 2f - rect.top;
        else if (rect.top > 0) dy = -rect.top;
        else if (rect.bottom < viewH) dy = viewH - rect.bottom;
        mMatrix.postTranslate(dx, dy);
        imgImage.setImageMatrix(mMatrix);
    }
}
