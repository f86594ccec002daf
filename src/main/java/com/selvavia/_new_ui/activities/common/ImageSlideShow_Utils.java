package main.java.com.selvavia._new_ui.activities.common;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Types used by Activity_ImageSlideShow and the image thumbnails of the media and document screens.
 */
public class ImageSlideShow_Utils {

    /**
     * The image loader of the music player, under the name these screens import.
     */
    public static class ImageHelper extends com.selvavia.musicplayer.ImageHelper {
    }

    /**
     * What a slide page needs from the activity that shows it.
     */
    public interface InterfaceActivity {
        ContentValues getItem(int position);

        int getPage();

        void loadBitmap(String path, ImageView imageView);

        boolean slideShow();

        void pauseSlideShow();

        void playSlideShow();
    }

    public static class PageTransformer {
        /**
         * The leaving page fades and shrinks in place while the next one slides over it.
         */
        public static class DepthPageTransformer implements ViewPager.PageTransformer {
            private static final float MIN_SCALE = 0.75f;

            @Override
            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();

                if (position < -1) {
                    // Off screen to the left.
                    view.setAlpha(0f);
                } else if (position <= 0) {
                    // The page moving to the left uses the default slide.
                    view.setAlpha(1f);
                    view.setTranslationX(0f);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                } else if (position <= 1) {
                    // The page moving to the right fades out and is held in place while it shrinks.
                    view.setAlpha(1 - position);
                    view.setTranslationX(pageWidth * -position);
                    float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                } else {
                    // Off screen to the right.
                    view.setAlpha(0f);
                }
            }
        }
    }

    /**
     * One page: the image at "path" of the host's item. A tap pauses a running slide show or
     * resumes a paused one.
     */
    public static class ScreenSlidePageFragment extends Fragment {
        public static final String ARG_PAGE = "page";
        private int mPageNumber;

        public static ScreenSlidePageFragment create(int position) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, position);
            fragment.setArguments(args);
            return fragment;
        }

        public ScreenSlidePageFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPageNumber = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.__fragment_image_slide_page, container, false);
            try {
                final InterfaceActivity host = (InterfaceActivity) getActivity();
                ImageView imgSlide = rootView.findViewById(R.id.imgSlide);
                host.loadBitmap(host.getItem(mPageNumber).getAsString("path"), imgSlide);
                imgSlide.setOnClickListener(v -> {
                    if (!host.slideShow()) return;
                    if (isRunning) {
                        host.pauseSlideShow();
                    } else {
                        host.playSlideShow();
                    }
                    isRunning = !isRunning;
                });
            } catch (Exception e) {
                Log.e("ScreenSlidePageFragment", e.toString());
            }
            return rootView;
        }

        /**
         * The slide show runs when a page is shown, so the first tap pauses it.
         */
        private boolean isRunning = true;
    }
}
