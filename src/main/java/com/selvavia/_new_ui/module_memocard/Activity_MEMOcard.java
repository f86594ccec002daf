package main.java.com.selvavia._new_ui.module_memocard;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.Activity_Recording;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Main;
import main.java.com.selvavia._new_ui.base.base.SectionsPagerAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

/**
 * Memo card screen: tab 0 text cards (Fragment_MemoCard, module 100), tab 1 voice memos
 * (Fragment_MemoCard_Voice, module 105). "Add" opens the card editor on tab 0 and the recorder on
 * tab 1. A search intent's "query" becomes the pages' "searchString". With "CUSTOM_CMD" the share
 * menu returns the selected cards to the share screen.
 */
public class Activity_MEMOcard extends Activity_Main {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && TextUtils.isEmpty(getIntent().getStringExtra("searchString")))
			getIntent().putExtra("searchString", getIntent().getStringExtra("query"));

		setModeToPages();
		setContainerView(0, getIntent().getBooleanExtra("CUSTOM_CMD", false) ? R.menu.__memocard_share : R.menu.__memocard);
		setHandles(true, true);
		attachSearchAndFilter(true, false, R.string.label_memocard, null);
		initPages();
	}

	private void initPages() {
		try {
			mSectionsPagerAdapter = new SectionsPagerAdapter(context, getSupportFragmentManager(), mPageCall);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			tabLayout.setupWithViewPager(mViewPager);
			mViewPager.setOffscreenPageLimit(2);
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
			// The "TAB" extra picks the start page: 0 text cards, 1 voice memos.
			int startPageId = getIntent().getIntExtra("TAB", 0); mViewPager.setCurrentItem(startPageId); tabLayout.getTabAt(startPageId).select();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case R.id.action_add:
					// The shell hands both results on to the current page.
					if (mViewPager.getCurrentItem() == 1)
						startActivityForResult(new Intent(context, Activity_Recording.class), REQ_RECORD);
					else
						startActivityForResult(new Intent(context, Activity_MEMOcardEntry.class), 1);
					return true;
				case R.id.action_share:
					mSectionsPagerAdapter.getLocalItem(mViewPager.getCurrentItem()).processCmd();
					return true;
				case android.R.id.home:
				case R.id.action_cancel:
					onBackPressed();
					return true;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * After the shell's own buttons, the card page's copy/share/SMS/WhatsApp buttons are handled
	 * by the page that is shown.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		try {
			mSectionsPagerAdapter.getLocalItem(mViewPager.getCurrentItem()).onClick(view);
		} catch (Exception e) { e.printStackTrace(); }
	}

    /* ADAPTER ACTIONS ***************************************************************************************************************/
	private final SectionsPagerAdapter.PageCall mPageCall = new SectionsPagerAdapter.PageCall() {
		@Override public FragmentEx getItem(int position) {
			switch (position) {
				case 0: return Fragment_MemoCard.newInstance(getIntent().getExtras());
				case 1: return Fragment_MemoCard_Voice.newInstance(getIntent().getExtras());
				default: return null;
			}
		}
		@Override public int getPosition(int position) { return position; }
		@Override public int getCount() { return 2; }
		@Override public String getPageTitle(int position) {
			switch (position) {
				case 0: return Lang.getString(context, R.string.label_memocard);
				case 1: return Lang.getString(context, R.string.label_memocard_voice);
				default: return null;
			}
		}
	};
}
