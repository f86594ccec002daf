package com.johnnysapp.jobs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import main.java.com.selvavia._new_ui.activities.Activity_FragmentActivity;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_QuickShareRecent;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_share.Activity_QuickShare;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.module_share.Fragment_QSCustom;

/** J38: share a record from any module, and repeat recent or saved (custom) shares. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

	private Context app;

	@Before
	public void setUp() {
		Screens.reset();
		Screens.offline();
		app = RuntimeEnvironment.getApplication();
	}

	private int scribble(String title, String memo) {
		ContentValues row = new ContentValues();
		row.put("TITLE", title);
		row.put("MEMO", memo);
		row.put("CATEGORY", "");
		return new Scribbles(app, ActivityEx.createDb(app), "S").saveOrUpdateScribble(0, row);
	}

	/** The row of a list whose text view shows that text (starting with it). */
	private static View row(RecyclerView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder == null) continue;
			TextView tv = holder.itemView.findViewById(textId);
			if (tv != null && tv.getText().toString().startsWith(text)) return holder.itemView;
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void aScribblePickedThroughOptionsShareIsCopiedAndKeptAsARecentShare() throws Exception {
		scribble("Gate", "the gate code is 4711");
		scribble("Bus", "bus at 7");

		Screens.Screen home = Screens.open(new Intent(app, Activity_Home.class), null, -1);
		ViewGroup bottomBar = home.activity.findViewById(R.id.llBottomActionBar);
		Screens.click(bottomBar.getChildAt(bottomBar.getChildCount() - 1));
		RecyclerView options = home.activity.findViewById(R.id.rvMoreOptions);
		Screens.click(row(options, R.id.text1, Lang.getString(app, R.string.action_share)));
		ShadowActivity.IntentForResult next = Screens.nextStarted(home.activity);
		assertEquals(Activity_Share.class.getName(), next.intent.getComponent().getClassName());

		Screens.Screen share = Screens.open(next.intent, home, next.requestCode);
		RecyclerView modules = share.activity.findViewById(R.id.rvModules);
		// Each module shows how many records it has; one without records can't be opened.
		Screens.click(row(modules, R.id.tvMemo, Lang.getString(app, R.string.label_module_assets) + " (0)"));
		assertNull(Screens.nextStarted(share.activity));
		Screens.click(row(modules, R.id.tvMemo, Lang.getString(app, R.string.label_module_scribbles) + " (2)"));
		next = Screens.nextStarted(share.activity);
		assertEquals(Activity_FragmentActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(20, next.intent.getIntExtra("tag", 0));
		assertTrue(next.intent.getBooleanExtra("FROM_SHARE", false));

		Screens.Screen pick = Screens.open(next.intent, share, next.requestCode);
		Screens.click(row(pick.activity.findViewById(R.id.rvScribble), R.id.tvMemo, "Gate: the gate code"));
		AlertDialog via = (AlertDialog) Screens.shownDialog(pick.activity);
		String copy = Lang.getString(app, R.string.action_copy_to_clipboard);
		for (int i = 0; i < via.getListView().getCount(); i++)
			if (copy.equals(via.getListView().getItemAtPosition(i).toString())) {
				via.getListView().performItemClick(via.getListView().getChildAt(i), i, i);
				break;
			}
		Screens.settle();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("the gate code is 4711\n -shared from " + Lang.getString(app, R.string.app_name),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		boolean kept = false;
		for (Table_QuickShareRecent recent : Table_QuickShareRecent.getAll(app, ActivityEx.Db))
			kept |= "the gate code is 4711".equals(recent.SHARE_TEXT);
		assertTrue("the copy is a recent share", kept);
	}

	@Test
	public void aSavedCustomShareSendsTheRecordAsItIsNow() throws Exception {
		int bus = scribble("Bus", "bus at 7");
		Screens.Screen quick = Screens.open(new Intent(app, Activity_QuickShare.class), null, -1);
		((TabLayout) quick.activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
		Screens.settle();
		View custom = page(quick, Fragment_QSCustom.class);
		Screens.click(custom.findViewById(R.id.btnAddNow));
		ShadowActivity.IntentForResult next = Screens.nextStarted(quick.activity);
		assertEquals(110, next.requestCode);
		assertTrue(next.intent.getBooleanExtra("CUSTOM_CMD", false));

		Screens.Screen share = Screens.open(next.intent, quick, next.requestCode);
		Screens.click(row(share.activity.findViewById(R.id.rvModules), R.id.tvMemo, Lang.getString(app, R.string.label_module_scribbles) + " (1)"));
		next = Screens.nextStarted(share.activity);
		Screens.Screen pick = Screens.open(next.intent, share, next.requestCode);
		Screens.click(row(pick.activity.findViewById(R.id.rvScribble), R.id.tvMemo, "Bus: bus at 7"));
		assertTrue(pick.activity.isFinishing());
		Screens.close(pick);
		assertTrue(share.activity.isFinishing());
		Screens.close(share);

		RecyclerView saved = custom.findViewById(R.id.rvShareList);
		assertEquals(1, saved.getAdapter().getItemCount());
		ContentValues later = new ContentValues();
		later.put("TITLE", "Bus");
		later.put("MEMO", "bus at 8");
		later.put("CATEGORY", "");
		new Scribbles(app, ActivityEx.Db, "S").saveOrUpdateScribble(bus, later);
		page(quick, Fragment_QSCustom.class);
		Screens.click(row(saved, R.id.tvName, "Bus"));
		Screens.click(custom.findViewById(R.id.btnBBCopy));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Bus: Bus, bus at 8\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** The view of a page of a paged screen. */
	private static View page(Screens.Screen screen, Class<?> fragment) {
		for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) screen.activity).getSupportFragmentManager().getFragments())
			if (fragment.isInstance(f)) {
				((FragmentEx) f).refresh();
				Screens.settle();
				return f.getView();
			}
		throw new AssertionError("no page " + fragment.getSimpleName());
	}
}
