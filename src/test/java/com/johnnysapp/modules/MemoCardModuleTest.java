/*
 * Robolectric tests for the memo card module. They cover the voice tab listing only "A" cards, the
 * editor saving a locked text card, and the first-use wizard saving just its filled fields. They
 * also cover a row's copy button after a drag, and Encrypter round trips checked against
 * MEMOcard.decryptContent. The card helper writes cards through MEMOcard's own save, so they are
 * stored the same way the screens store them. Each test begins from Screens.freshApp.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardEntry;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardWizard;
import main.java.com.selvavia._new_ui.module_memocard.Encrypter;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The memo card screen, its text cards and voice memos, the card editor, and sealed card text. */
@RunWith(RobolectricTestRunner.class)
public class MemoCardModuleTest {

	/**
	 * Database from Screens.freshApp, passed to every MEMOcard built in these tests.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/**
	 * Clears the record before filling it so no field carries over, then returns what save
	 * returns. Type "M" is a text card; with "A" the title here is an audio file path.
	 */
	private int card(String title, String content, String type) {
		MEMOcard memo = new MEMOcard(Screens.app(), db);
		memo.record.clear();
		memo.record.TITLE = title;
		memo.record.CONTENT = content;
		memo.record.TYP = type;
		return memo.save();
	}

	@Test
	public void theVoiceTabListsOnlyTheVoiceMemos() throws Exception {
		card("Locker", "2468", "M");
		card("/sdcard/voice_memo_1.m4a", "parking level 3", "A");

		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEMOCARD)));
		((ViewPager) screen.activity.findViewById(R.id.vpPages)).setCurrentItem(1);
		// Page 1 of the pager is the voice tab. Of the two cards, only the "A" one may appear
		// there, as the single child of llPlayerItems.
		Screens.settle();
		LinearLayout voice = Screens.page(screen, 1).findViewById(R.id.llPlayerItems);
		assertEquals(1, voice.getChildCount());
		String rows = Screens.rows(voice);
		assertTrue(rows, rows.contains("parking level 3"));
	}

	@Test
	public void aCardTypedInTheEditorIsSavedAndListed() throws Exception {
		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEMOCARD)));
		Screens.menu(screen, R.id.action_add);
		Screens.Screen entry = Screens.openNext(screen, Activity_MEMOcardEntry.class);

		Screens.type(entry, R.id.edTitle, "Wi-Fi");
		Screens.type(entry, R.id.edContent, "river-stone-42");
		((CheckBox) entry.activity.findViewById(R.id.cbLocked)).setChecked(true);
		Screens.menu(entry, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());

		// Reopening by that id checks the stored content, the lock flag, and type "M" for a card
		// typed in the editor.
		MEMOcard saved = new MEMOcard(Screens.app(), db);
		assertTrue(saved.open(shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0)));
		assertEquals("river-stone-42", saved.record.CONTENT);
		assertTrue(saved.record.LOCKED);
		assertEquals("M", saved.record.TYP);

		Screens.close(entry);
		String rows = Screens.rows(screen.activity.findViewById(R.id.rvMemoPad));
		assertTrue(rows, rows.contains("Wi-Fi"));
	}

	@Test
	public void theFirstUseWizardSavesOnlyTheFilledCards() throws Exception {
		Screens.Screen wizard = Screens.open(Screens.intent(Activity_MEMOcardWizard.class));
		LinearLayout cards = wizard.activity.findViewById(R.id.llCards);
		((EditText) cards.getChildAt(0)).setText("1234 5678 9012");
		// Only the first of the wizard's fields is filled. btnAction2 must finish the wizard and
		// save that one card, titled by the field's tag, leaving the empty fields out.
		Screens.click(wizard, R.id.btnAction2);

		assertTrue(wizard.activity.isFinishing());
		MEMOcard saved = new MEMOcard(Screens.app(), db);
		assertTrue(saved.openMemoList());
		assertEquals(1, saved.recordsList.size());
		assertEquals(cards.getChildAt(0).getTag(), saved.recordsList.get(0).TITLE);
		assertEquals("1234 5678 9012", saved.recordsList.get(0).CONTENT);
	}

	@Test
	public void aCardDraggedToAnotherPlaceCopiesItsOwnText() throws Exception {
		card("Locker", "2468", "M");
		card("Gate", "1357", "M");
		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEMOCARD)));
		RecyclerView list = Screens.laidOut((RecyclerView) screen.activity.findViewById(R.id.rvMemoPad));
		RecyclerListAdapter<MEMOcard.Record> adapter = (RecyclerListAdapter<MEMOcard.Record>) list.getAdapter();

		// What a drag does: the two rows swap places and are not bound again.
		Collections.swap(adapter.mItems, 0, 1);
		// A drag swaps mItems and only notifies the move, so the rows are not rebound. The copy
		// button at position 0 must still copy the text of the item now there, and the row's name
		// must match that item's title.
		adapter.notifyItemMoved(0, 1);
		View row = Screens.laidOut(list).findViewHolderForAdapterPosition(0).itemView;
		Screens.click(row.findViewById(R.id.imgCopy));

		ClipboardManager clipboard = (ClipboardManager) Screens.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(adapter.mItems.get(0).CONTENT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(adapter.mItems.get(0).TITLE, ((TextView) row.findViewById(R.id.tvName)).getText().toString());
	}

	/** Card text kept sealed under the app's password is shown opened, any other text as it is. */
	@Test
	public void sealedCardTextIsShownOpenedAndOtherTextAsItIs() throws Exception {
		// A key is generated from the password before sealing. The sealed text must differ from
		// the plain text, decryptContent must open it, and plain text passed to decryptContent
		// comes back unchanged.
		Encrypter encrypter = new Encrypter("ENCRYPTION_PASSWORD_PLACEHOLDER");
		encrypter.generateKey();
		String sealed = encrypter.encryptMsg("Locker code 2468");
		assertNotEquals("Locker code 2468", sealed);
		assertEquals("Locker code 2468", MEMOcard.decryptContent(sealed));
		assertEquals("Locker code 2468", MEMOcard.decryptContent("Locker code 2468"));

		// What is not sealed, or sealed under another password, does not open.
		for (String plain : new String[]{"Bank account", "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo0NTY3ODkw", ""}) {
			// Plain words, a string that is not sealed text, and the empty string must each make
			// decryptMsg throw; reaching fail means one was accepted.
			try {
				encrypter.decryptMsg(plain);
				fail("no exception for " + plain);
			} catch (Exception expected) {
			}
		}
		// Text sealed under a different password must not decrypt under the first key.
		Encrypter other = new Encrypter("another password");
		other.generateKey();
		try {
			encrypter.decryptMsg(other.encryptMsg("secret"));
			fail("opened with the wrong password");
		} catch (Exception expected) {
		}
	}
}
