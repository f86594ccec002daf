/*
 * Sets up the left navigation drawer of Activity_Main: it finds the drawer views, widens the list,
 * adds a profile header and fills an expandable menu from ExpandableListDataSource. Tapping a
 * group or a child passes its menu id to the activity's navigate and closes the drawer, although
 * groups with non-positive ids are left to expand normally. The drawer opens through an
 * ActionBarDrawerToggle or a toggle button, and the right-hand drawer is locked closed. The
 * profile header is filled asynchronously: updateNavProfileIcons waits 500 ms on the UI thread,
 * AvatarReader loads the avatar on a single-thread executor, and its callback shows either the
 * stored profile or app defaults.
 */
package main.java.com.selvavia._new_ui.base.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.navigation_drawer.CustomExpandableListAdapter;
import main.java.com.selvavia._new_ui.base.base.navigation_drawer.ExpandableListDataSource;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;

public class Activity_Base_NavigationDrawer
{

    /**
     * Public fields are read by Activity_Main, which owns the drawer.
     */
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    public final Activity_Main mMainView;

    public ExpandableListView mExpandableListView;
    /**
     * Groups are indexed directly by group and child position in the click listeners and searched
     * by id in isChecked.
     */
    private List<ExpandableListDataSource.GroupMenu> mExpandableListData;
    private CustomExpandableListAdapter mExpandableListAdapter;
    public ImageButton imgNavToggle;
    public Toolbar toolbar;
    /**
     * Header views are assigned in prepareNavBar; the avatar callback checks imAppLogo for null in
     * case it runs before then.
     */
    private TextView tvUserName, tvUserEmail, tvEdit;
    private CircleImageView imAppLogo;

    public Activity_Base_NavigationDrawer(Activity_Main aMainView)
    {
        mMainView = aMainView;
        init();
    }

    private void init()
    {
        mDrawerLayout = mMainView.findViewById(R.id.drawer_layout);
        mExpandableListView = mMainView.findViewById(R.id.navList);
        imgNavToggle = mMainView.findViewById(R.id.imgNavToggle);

        // Keeps the list at least 60% of the screen width; on a 1080 px screen, navWidth is 648,
        // so a layout width of 500 becomes 648 and 800 stays; MATCH_PARENT and WRAP_CONTENT are
        // negative, so they are always replaced by navWidth.
        int navWidth = (int)(mMainView.getResources().getDisplayMetrics().widthPixels * .6);
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)mExpandableListView.getLayoutParams();
        layoutParams.width = layoutParams.width >= navWidth ? layoutParams.width : navWidth;
        mExpandableListView.setLayoutParams(layoutParams);

        imgNavToggle.setVisibility(View.VISIBLE);

        // This order matters: prepareNavBar needs the list view found above, and setupDrawer needs
        // mDrawerLayout and imgNavToggle.
        prepareNavBar();
        setupDrawer();
    }

    private void prepareNavBar()
    {
        try {
            // The header is inflated without a parent and added to the list before addDrawerItems
            // sets the adapter; older ListView versions reject headers added after an adapter.
            View header = mMainView.getLayoutInflater().inflate(R.layout.__activity_base_navbar_header, null, false);
            imAppLogo = header.findViewById(R.id.imAppLogo);
            tvUserName = header.findViewById(R.id.tvUserName);
            tvUserEmail = header.findViewById(R.id.tvUserEmail);
            tvEdit = header.findViewById(R.id.tvEdit);
            imAppLogo.setImageResource(R.drawable.wmv);

            tvEdit.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putBoolean("FORCE", true);
                // Opens the login screen with FORCE set to true, through the activity's
                // startActivity helper with request code 12321.
                mMainView.startActivity(Activity_Login.class, 12321, b);
            });
            tvEdit.setPaintFlags(tvEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Only schedules the profile load; the header is filled about 500 ms later.
            updateNavProfileIcons(false);

            mExpandableListView.addHeaderView(header);

            mExpandableListData = ExpandableListDataSource.getData(this);
            addDrawerItems();
        }catch (Exception ex) { ex.printStackTrace(); }
    }

    private void addDrawerItems()
    {
        mExpandableListAdapter = new CustomExpandableListAdapter(mMainView, mExpandableListData);
        mExpandableListView.setAdapter(mExpandableListAdapter);

        mExpandableListView.setOnGroupExpandListener(groupPosition -> {

        });

        mExpandableListView.setOnGroupCollapseListener(groupPosition -> {

        });

        mExpandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // A group with id <= 0 returns false, so the list performs its default expand or
            // collapse; a positive id navigates and consumes the click.
            if (mExpandableListData.get(groupPosition).id > 0) {

                // Only the first two groups and the children of group 2 go through setChecked.
                if (groupPosition == 0 || groupPosition == 1)
                    setChecked(mExpandableListData.get(groupPosition).id);

                mMainView.navigate(mExpandableListData.get(groupPosition).id);
                mDrawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
            return false;
        });

        mExpandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {

            if (groupPosition == 2)
                setChecked(mExpandableListData.get(groupPosition).get(childPosition).id);

            // Every child click navigates and closes the drawer, whatever its id.
            mMainView.navigate(mExpandableListData.get(groupPosition).get(childPosition).id);
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
    }

    private void setupDrawer()
    {
        if (mMainView.getSupportActionBar() != null){
            mMainView.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mMainView.getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Opening or closing the drawer invalidates the options menu so that it is rebuilt;
        // opening also passes the current focus to hideFocus.
        mDrawerToggle = new ActionBarDrawerToggle(mMainView, mDrawerLayout, R.string.msg_navigation_drawer_open, R.string.msg_navigation_drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                mMainView.hideFocus(mMainView.getCurrentFocus());
                mMainView.invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mMainView.invalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // syncState aligns the toggle indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        imgNavToggle.setOnClickListener(v -> {
            try{
                mDrawerLayout.openDrawer(GravityCompat.START);
            }catch(Exception ex) { ex.printStackTrace(); }
        });

        // Only the start drawer can be swiped open; the end drawer stays locked closed.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
    }

    public void closeDrawer()
    {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public boolean isDrawerOpen()
    {
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Ids <= 0 are never checked; otherwise groups and their children are scanned in order, the
     * selected flag of the first match is returned, and false is returned when nothing matches.
     */
    public boolean isChecked(int id)
    {
        if(id <= 0)
            return false;

        for(ExpandableListDataSource.GroupMenu g : mExpandableListData) {
            if (g.id == id)
                return g.selected;

            if(g.children != null) {
                for (ExpandableListDataSource.NavMenu n : g.children) {
                    if (n.id == id)
                        return n.selected;
                }
            }
        }

        return false;
    }

    public void setChecked(int id)
    {
    }

    public void updateNavProfileIcons(boolean retrying)
    {
        // postDelayed on the drawer layout runs updateNavProfileIconsEx on the UI thread half a
        // second later.
        mMainView.runOnUiThread(() -> {
            mDrawerLayout.postDelayed(()->{
                updateNavProfileIconsEx(retrying);
            }, 500);
        });
    }

    private void updateNavProfileIconsEx(boolean retrying)
    {
        try {
            // A new single-thread executor is made on each call; shutdown after the task is queued
            // lets that task finish before the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            new AvatarReader(mMainView, retrying, new AvatarReaderListener(){
                @Override
                public void onResult(Bitmap avatar) {
                    try{
                        Pref.init(mMainView);

                        // If the header is not built yet on a first attempt, one more attempt is
                        // scheduled; retrying true stops any further rescheduling.
                        if(imAppLogo == null)
                            if(!retrying) {
                                updateNavProfileIcons(true);
                                return;
                            }

                        // An empty stored email means there is no profile, so the logo and app
                        // name are shown; otherwise the loaded avatar, full name and email are
                        // shown.
                        if(Settings.getString(mMainView, ActivityEx.Db, "P_EMAIL").equals("")) {
                            imAppLogo.setImageResource(R.drawable.wmv);
                            tvUserName.setText(Lang.getString(mMainView, R.string.app_name));
                            tvUserEmail.setText("info@company.example");
                        }
                        else {
                            imAppLogo.setImageBitmap(avatar);
                            tvUserName.setText(Settings.getString(mMainView, ActivityEx.Db, "P_FULLNAME"));
                            tvUserEmail.setText(Settings.getString(mMainView, ActivityEx.Db, "P_EMAIL"));
                        }


                    }catch (Exception ex) { ex.printStackTrace(); }
                }
            }).executeOnExecutor(executor);
            executor.shutdown();
        }catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Loads the avatar in doInBackground and hands it to the listener in onPostExecute, on the UI
     * thread; the context is held weakly, so it may already be gone when the load runs.
     */
    public static class AvatarReader extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> mContext;
        private final AvatarReaderListener mListener;
        private final boolean mRetrying;
        private Bitmap mAvatar = null;

        public AvatarReader(Context context, boolean retrying, AvatarReaderListener listener){
            super();
            mContext = new WeakReference<>(context);
            mRetrying = retrying;
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            try {
                mAvatar = Activity_Login.getAvatar(mContext.get());
            }catch (Exception ex) { Log.e("AvatarReader.do", ex.toString()); }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try{
                if(mListener != null)
                    mListener.onResult(mAvatar);
            }catch (Exception ex) { Log.e("AvatarReader.post", ex.toString()); }

            super.onPostExecute(aVoid);
        }
    }

    public interface AvatarReaderListener{
        public void onResult(Bitmap bitmap);
    }
}
