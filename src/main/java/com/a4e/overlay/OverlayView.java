package main.java.com.a4e.overlay;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Base of the floating windows run by an OverlayService. The constructor inflates the given
 * layout into this view and then calls onInflateView, where the subclass builds its own window and
 * adds it through WindowManager, so the view is ready as soon as it is constructed.
 */
public abstract class OverlayView extends FrameLayout {

    public OverlayView(OverlayService service, int layoutRes) {
        super(service);
        LayoutInflater.from(service).inflate(layoutRes, this);
        onInflateView();
    }

    protected abstract void onInflateView();

    /** Called after the subclass removed its window: drops what the constructor inflated. */
    public void destory() {
        removeAllViews();
    }
}
