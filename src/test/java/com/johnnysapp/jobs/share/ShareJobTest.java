/*
 * Drives the in-app share flow under Robolectric through the Screens helper. One path goes from
 * the home screen's options to the module list, the record picker and the share-via dialog, then
 * checks the clipboard and the recent-shares table. Another starts on the quick-share screen's
 * custom tab, saves a scribble as a custom share, changes the scribble, and shows that copying the
 * saved share reads the record's current text. A third calls the static custom-command entry point
 * directly and inspects the mail intent it starts.
 */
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
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommandModules;
import com.selvavia.speech.synthesis.DB.Table_CustomVoiceCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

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

/** Share a record from any module, and repeat recent or saved (custom) shares. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

	/**
	 * Application context taken from Screens, used for string lookups, the clipboard service and
	 * the database helpers.
	 */
	private Context app;

	/**
	 * Runs before every test; the context is read again after the reset rather than kept from an
	 * earlier test.
	 */
	@Before
	public void setUp() {
		Screens.reset();
		app = Screens.app();
	}

	@Test
	public void aScribblePickedThroughOptionsShareIsCopiedAndKeptAsARecentShare() throws Exception {
		// Two scribbles make the scribbles row in the share list read "(2)", and the picker row
		// matched later belongs to the first one.
		Screens.scribble("Gate", "the gate code is 4711");
		Screens.scribble("Bus", "bus at 7");

		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		Screens.homeTab(home, 4);
		// Items are found by their localized label rather than by position, so the test follows
		// changes to the string resources.
		Screens.click(Screens.item(home.activity.findViewById(R.id.rvMoreOptions), R.id.text1, Lang.getString(app, R.string.action_share)));
		Screens.Screen share = Screens.openNext(home, Activity_Share.class);
		RecyclerView modules = share.activity.findViewById(R.id.rvModules);
		// Each module shows how many records it has; one without records can't be opened.
		Screens.click(Screens.item(modules, R.id.tvMemo, Lang.getString(app, R.string.label_module_assets) + " (0)"));
		assertNull(Screens.nextStarted(share.activity));
		Screens.click(Screens.item(modules, R.id.tvMemo, Lang.getString(app, R.string.label_module_scribbles) + " (2)"));
		Screens.Screen pick = Screens.openNext(share, Activity_FragmentActivity.class);
		// The picker is the generic fragment host, and the test checks both extras it is launched
		// with from the share list.
		assertEquals(20, pick.intent.getIntExtra("tag", 0));
		assertTrue(pick.intent.getBooleanExtra("FROM_SHARE", false));
		Screens.click(Screens.item(pick.activity.findViewById(R.id.rvScribble), R.id.tvMemo, "Gate: the gate code"));
		// Choosing a record shows a share-via dialog on the picker instead of opening another
		// screen.
		AlertDialog via = (AlertDialog) Screens.shownDialog(pick.activity);
		String copy = Lang.getString(app, R.string.action_copy_to_clipboard);
		// The copy action is found by its label among the dialog's rows; if no row matches,
		// nothing is clicked and the clipboard assertion below fails.
		for (int i = 0; i < via.getListView().getCount(); i++)
			if (copy.equals(via.getListView().getItemAtPosition(i).toString())) {
				via.getListView().performItemClick(via.getListView().getChildAt(i), i, i);
				break;
			}
		// The clipboard and the database are read only after Screens.settle(), once the click has
		// been handled.
		Screens.settle();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the memo, a newline and a signature naming the app, for example "the
		// gate code is 4711\n -shared from <app name>"; the title is not included.
		assertEquals("the gate code is 4711\n -shared from " + Lang.getString(app, R.string.app_name),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The recent-shares table stores the memo without the signature; any matching row passes,
		// whatever else the table holds.
		boolean kept = false;
		for (Table_QuickShareRecent recent : Table_QuickShareRecent.getAll(app, ActivityEx.Db))
			kept |= "the gate code is 4711".equals(recent.SHARE_TEXT);
		assertTrue("the copy is a recent share", kept);
	}

	@Test
	public void aSavedCustomShareSendsTheRecordAsItIsNow() throws Exception {
		// The id is kept so the same record can be updated after the custom share is saved.
		int bus = Screens.scribble("Bus", "bus at 7");
		Screens.Screen quick = Screens.open(Screens.intent(Activity_QuickShare.class));
		((TabLayout) quick.activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
		// Selecting tab 1 switches to the custom page, and settling lets the page attach before
		// page() looks it up.
		Screens.settle();
		View custom = page(quick, Fragment_QSCustom.class);
		Screens.click(custom.findViewById(R.id.btnAddNow));
		Screens.Screen share = Screens.openNext(quick, Activity_Share.class);
		// Because the share list is started for a result with CUSTOM_CMD set, picking a record
		// finishes the screens instead of showing the share-via dialog.
		assertEquals(110, share.requestCode);
		assertTrue(share.intent.getBooleanExtra("CUSTOM_CMD", false));
		Screens.click(Screens.item(share.activity.findViewById(R.id.rvModules), R.id.tvMemo, Lang.getString(app, R.string.label_module_scribbles) + " (1)"));
		Screens.Screen pick = Screens.open(Screens.nextStarted(share.activity), share);
		Screens.click(Screens.item(pick.activity.findViewById(R.id.rvScribble), R.id.tvMemo, "Bus: bus at 7"));
		// Picking finishes both the picker and the share screen; closing them in this order
		// returns to the quick-share screen.
		assertTrue(pick.activity.isFinishing());
		Screens.close(pick);
		assertTrue(share.activity.isFinishing());
		Screens.close(share);

		RecyclerView saved = custom.findViewById(R.id.rvShareList);
		assertEquals(1, saved.getAdapter().getItemCount());
		// The memo changes from "bus at 7" to "bus at 8" after the share is saved, so the copy
		// below can only show 8 if the saved share reads the record again.
		ContentValues later = new ContentValues();
		later.put("TITLE", "Bus");
		later.put("MEMO", "bus at 8");
		later.put("CATEGORY", "");
		new Scribbles(app, ActivityEx.Db, "S").saveOrUpdateScribble(bus, later);
		// Refreshing the custom page reloads its list before the saved row is clicked.
		page(quick, Fragment_QSCustom.class);
		Screens.click(Screens.item(saved, R.id.tvName, "Bus"));
		Screens.click(custom.findViewById(R.id.btnBBCopy));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy has the form "title: title, memo" and a newline, so it carries "bus at 8"
		// rather than the 7 that was current when the share was saved.
		assertEquals("Bus: Bus, bus at 8\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aCustomShareByEMailOpensTheMailToItsRecipient() throws Exception {
		int bus = Screens.scribble("Bus", "bus at 7");
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		// The custom command is built directly rather than through the UI, with one module row
		// that names the scribble by its id.
		Table_CustomVoiceCommands command = new Table_CustomVoiceCommands();
		command.setField("cmd_action", "S");
		command.setField("share_action", "E");
		command.setField("share_to", "bob@example.com");
		ArrayList<Table_CustomVoiceCommandModules> modules = new ArrayList<>();
		modules.add(new Table_CustomVoiceCommandModules(Activity_Share.MODULE_SCRIBBLE, bus));
		// The command runs from the home activity, so the mail intent shows up as that activity's
		// next started intent.
		Activity_Share.executeCustomCommand(home.activity, command, modules);
		Intent mail = shadowOf(home.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String uri = mail.getData().toString();
		// The mailto URI has the recipient before its query and the memo percent-encoded, so the
		// spaces appear as %20.
		assertTrue(uri, uri.startsWith("mailto:bob@example.com?") && uri.contains("bus%20at%207"));
	}

	/** The view of a page of a paged screen. */
	private static View page(Screens.Screen screen, Class<?> fragment) {
		// Returns the first attached fragment of the class, after refresh() and a settle bring its
		// view up to date; if none is attached it throws AssertionError, which fails the test.
		for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) screen.activity).getSupportFragmentManager().getFragments())
			if (fragment.isInstance(f)) {
				((FragmentEx) f).refresh();
				Screens.settle();
				return f.getView();
			}
		throw new AssertionError("no page " + fragment.getSimpleName());
	}
}
