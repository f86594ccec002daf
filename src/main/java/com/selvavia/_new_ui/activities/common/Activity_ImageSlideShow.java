/*
 * Shows a list of images from the launching intent as a swipeable, optionally auto-advancing
 * slideshow. onCreate reads the start index and the list of ContentValues, and closes the activity
 * when the list is missing or empty. A ViewPager then gets one fragment per list entry, and the
 * activity serves item data and bitmap loading back to those fragments through InterfaceActivity.
 * A Handler timer moves currentIndex forward and wraps it to the start; the page-change listener
 * writes swipes back into currentIndex and restarts the timer. The toolbar title and the "n/total"
 * menu counter are rebuilt whenever the page changes.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ImageHelper;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.InterfaceActivity;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.PageTransformer;
import main.java.com.selvavia._new_ui.activities.common.ImageSlideShow_Utils.ScreenSlidePageFragment;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Implements InterfaceActivity so pages can fetch their ContentValues by position, ask for the
 * current page and load bitmaps through ImageHelper.
 */
public class Activity_ImageSlideShow extends AppCompatActivity implements InterfaceActivity {

    private Toolbar toolbar;
    private ViewPager mPager;
    private ArrayList<ContentValues> mImagesList;
    /**
     * Shared by the page-change listener and the timer runnable, so a manual swipe and an
     * automatic advance both continue from the same position.
     */
    private int currentIndex = 0;
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slide_show);
        // Returning right after finish() skips all view setup, so mPager and toolbar stay null for
        // this instance.
        if (!setImageIndexAndCount()) {
            finish();
            return;
        }
        toolbar = findViewById(R.id.myToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);        // Disable the default title for the Action Bar;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);          // Enable the `Up` button for navigation;
        }

        // Instantiate a ViewPager and a PagerAdapter;
        mPager = findViewById(R.id.pager);
        // Uses the platform FragmentManager because the v13 FragmentStatePagerAdapter works with
        // android.app.Fragment.
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(false, new PageTransformer.DepthPageTransformer());
        // The listener is attached only after this call, so the initial selection triggers no
        // callback and refreshToolbar is called explicitly below.
        mPager.setCurrentItem(currentIndex, true);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Syncs the index with the page actually shown, so after a swipe the timer
                // advances from the page the user landed on.
                currentIndex = mPager.getCurrentItem();
                // While running, restarts the timer, giving each newly selected page a full delay.
                if (bSlideShowRunning) {
                    playSlideShow();
                }
                refreshToolbar();
            }
        });
        refreshToolbar();
        // onResume also calls playSlideShow; because playSlideShow pauses first, the duplicate
        // call leaves only one pending callback.
        playSlideShow();
    }

    public void refreshToolbar() {
        String title = Lang.getString(this, R.string.title_activity_media_tracking);
        if (mPager != null && mImagesList != null) {
            // Uses the current entry's "name" value as the title; the resource string is only the
            // fallback when the pager or list is not yet set.
            ContentValues mItem = mImagesList.get(mPager.getCurrentItem());
            title = mItem.getAsString("name");
        }
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else {
            setTitle(title);
        }
        // Re-runs onPrepareOptionsMenu so the counter matches the new page.
        invalidateOptionsMenu();
    }

    @Override
    public void onResume () {
        playSlideShow();
        super.onResume();
    }

    @Override
    public void onPause() {
        pauseSlideShow();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        pauseSlideShow();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_share_count, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mPager != null && mImagesList != null) {
            // Converts the zero-based page to one-based, e.g. page 0 of 5 images gives "1/5".
            String count = String.valueOf(mPager.getCurrentItem()+1) + "/" + String.valueOf(mImagesList.size());
            menu.findItem(R.id.action_count).setTitle(count);
        } else {
            menu.findItem(R.id.action_count).setTitle("");
        }

        // In slideshow mode (the default) only play/pause is kept; otherwise only share is kept.
        if (slideShow()) {
            menu.removeItem(R.id.action_share);
        } else {
            menu.removeItem(R.id.action_play_pause);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_share:
                // Shares the file stored under "path" in the currently displayed entry.
                ContentValues mItem = mImagesList.get(mPager.getCurrentItem());
                String path = mItem.getAsString("path");
                Activity_Browse.shareAFile(this, path);
                break;

            case R.id.action_play_pause:
                if (bSlideShowRunning) {
                    pauseSlideShow();
                } else {
                    playSlideShow();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ContentValues getItem(int position) {
        return mImagesList.get(position);
    }

    @Override
    public int getPage() {
        return mPager.getCurrentItem();
    }

    @Override
    public void loadBitmap(String path, ImageView imageView) {
        ImageHelper.loadBitmap(path, imageView);
    }

    private boolean setImageIndexAndCount() {
        Intent mIntent = getIntent();
        // The start index defaults to 0 when the intent has no EXTRA_INDEX.
        currentIndex = mIntent.getIntExtra(Intent.EXTRA_INDEX, 0);
        mImagesList = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only a non-null, non-empty list counts as valid, so every later mImagesList.get(...) has
        // at least one entry.
        return (mImagesList != null && mImagesList.size() > 0);
    }

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity.
     */
    private Handler handler = new Handler();
    private boolean bSlideShowRunning = false;

    @Override
    public boolean slideShow() {
        // A missing "slideshow" extra means slideshow mode.
        return getIntent().getBooleanExtra("slideshow", true);
    }

    @Override
    public void pauseSlideShow() {
        try {
            bSlideShowRunning = false;
            // stop the slide show by removing the pending handler callback;
            handler.removeCallbacks(runnable);
            if (slideShow()) {
                // The play/pause item is looked up with null checks because the menu may not have
                // been inflated yet, for example during onCreate.
                Menu mMenu = toolbar.getMenu();
                if (mMenu != null) {

                    MenuItem action_play_pause = mMenu.findItem(R.id.action_play_pause);
                    if (action_play_pause != null) {
                        action_play_pause.setIcon(android.R.drawable.ic_media_play);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("pauseSlideShow", e.toString());
        }
    }

    @Override
    public void playSlideShow() {
        try {
            // Clears any pending callback first, so repeated calls never stack several timers.
            pauseSlideShow();
            if (slideShow()) {

                bSlideShowRunning = true;
                // The first automatic advance comes 4 seconds after play starts.
                handler.postDelayed(runnable, 4000);

                Menu mMenu = toolbar.getMenu();
                if (mMenu != null) {
                    MenuItem action_play_pause = mMenu.findItem(R.id.action_play_pause);
                    if (action_play_pause != null) {
                        action_play_pause.setIcon(android.R.drawable.ic_media_pause);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("playSlideShow", e.toString());
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            currentIndex++;
            // Wraps past the last image, e.g. with 3 images index 2 becomes 3, which equals the
            // size, so it resets to 0.
            currentIndex = (mImagesList.size() == currentIndex) ? 0 : currentIndex;
            mPager.setCurrentItem(currentIndex);
            // Reschedules itself, so the slideshow keeps running until pauseSlideShow removes the
            // callback.
            handler.postDelayed(this, 5000);
        }
    };


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is handed to the page; the page's data stays in this activity's
            // mImagesList.
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            // Page count follows the intent's list, which setImageIndexAndCount guarantees is
            // non-empty.
            return mImagesList.size();
        }
    }
}
