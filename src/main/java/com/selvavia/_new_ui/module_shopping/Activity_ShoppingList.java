package main.java.com.selvavia._new_ui.module_shopping;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

/**
 * Shopping screen: tab 0 the pending lists, tab 1 the item catalogue, tab 2 the history, each a
 * Fragment_ShoppingList of that type with this activity's extras (EDIT_IF_SINGLE, searchString).
 * The page on view handles the menu (add, stores, shortcut). Opened from a store notification, that
 * notification ("NID") is removed.
 */
public class Activity_ShoppingList extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModeToPages();
		setContainerView(0, R.menu.__shopping_list);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_module_shopping_list, null);
		initPages();

		try {
			int notID = getIntent().getIntExtra("NID", 0);
			if (notID > 0)
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notID);
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			mViewPager.setOffscreenPageLimit(3);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					try {
						mSectionsPagerAdapter.getLocalItem(position).refresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					try { mViewPager.setCurrentItem(tab.getPosition()); } catch (Exception e) { e.printStackTrace(); }
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
				}
				@Override public void onTabUnselected(TabLayout.Tab tab) {}
				@Override public void onTabReselected(TabLayout.Tab tab) {
					try { mSectionsPagerAdapter.getLocalItem(tab.getPosition()).refresh(); } catch (Exception e) { e.printStackTrace(); }
				}
			});
			tabLayout.setVisibility(View.VISIBLE);
			// The "TAB" extra picks the start page: 0 pending, 1 items, 2 history.
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * A page without a "searchString" argument opens the only shopping list on its first load, and
	 * "EDIT_IF_SINGLE" opens its only row. All pages are built at once, so only the pending page
	 * does either; the others get an empty search and no EDIT_IF_SINGLE.
	 */
	private Bundle getOtherPageExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) extras = new Bundle();
		if (!extras.containsKey("searchString")) extras.putString("searchString", "");
		extras.remove("EDIT_IF_SINGLE");
		return extras;
	}

    /* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				case 0: return Fragment_ShoppingList.newInstance(Fragment_ShoppingList._TYPE_PENDING, getIntent().getExtras());
				case 1: return Fragment_ShoppingList.newInstance(Fragment_ShoppingList._TYPE_ITEMS, getOtherPageExtras());
				case 2: return Fragment_ShoppingList.newInstance(Fragment_ShoppingList._TYPE_HISTORY, getOtherPageExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 3; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_pending);
				case 1: return Lang.getString(context, R.string.label_all_items);
				case 2: return Lang.getString(context, R.string.label_history_shopping_list);
				default: return null;
			}
		}
	};
}
