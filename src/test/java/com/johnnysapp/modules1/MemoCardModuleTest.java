package com.johnnysapp.modules1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardEntry;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardWizard;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J13: the memo card screen, its text cards and voice memos, and the card editor. */
@RunWith(RobolectricTestRunner.class)
public class MemoCardModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = ModuleScreens.reset();
	}

	private int card(String title, String content, String type) {
		MEMOcard memo = new MEMOcard(RuntimeEnvironment.getApplication(), db);
		memo.record.clear();
		memo.record.TITLE = title;
		memo.record.CONTENT = content;
		memo.record.TYP = type;
		return memo.save();
	}

	@Test
	public void moduleScreenListsTextCardsAndVoiceMemos() throws Exception {
		card("Locker", "2468", "M");
		card("/sdcard/voice_memo_1.m4a", "parking level 3", "A");

		ModuleScreens.Screen screen = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.MEMOCARD)), null, -1);
		String rows = ModuleScreens.rows((RecyclerView) screen.activity.findViewById(R.id.rvMemoPad));
		assertTrue(rows, rows.contains("Locker") && rows.contains("2468"));

		((ViewPager) screen.activity.findViewById(R.id.vpPages)).setCurrentItem(1);
		ModuleScreens.settle();
		LinearLayout voice = ((Activity_Base) screen.activity).mSectionsPagerAdapter.getLocalItem(1).getView().findViewById(R.id.llPlayerItems);
		assertEquals(1, voice.getChildCount());
		StringBuilder sb = new StringBuilder();
		ModuleScreens.collect(voice, sb);
		assertTrue(sb.toString(), sb.toString().contains("parking level 3"));
	}

	@Test
	public void aCardTypedInTheEditorIsSavedAndListed() throws Exception {
		ModuleScreens.Screen screen = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.MEMOCARD)), null, -1);
		ModuleScreens.menu(screen, R.id.action_add);
		ModuleScreens.Screen entry = ModuleScreens.openNext(screen, Activity_MEMOcardEntry.class);

		((EditText) entry.activity.findViewById(R.id.edTitle)).setText("Wi-Fi");
		((EditText) entry.activity.findViewById(R.id.edContent)).setText("river-stone-42");
		((CheckBox) entry.activity.findViewById(R.id.cbLocked)).setChecked(true);
		ModuleScreens.menu(entry, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());

		MEMOcard saved = new MEMOcard(RuntimeEnvironment.getApplication(), db);
		assertTrue(saved.open(shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0)));
		assertEquals("river-stone-42", saved.record.CONTENT);
		assertTrue(saved.record.LOCKED);
		assertEquals("M", saved.record.TYP);

		ModuleScreens.close(entry);
		String rows = ModuleScreens.rows((RecyclerView) screen.activity.findViewById(R.id.rvMemoPad));
		assertTrue(rows, rows.contains("Wi-Fi"));
	}

	@Test
	public void theFirstUseWizardSavesOnlyTheFilledCards() throws Exception {
		ModuleScreens.Screen wizard = ModuleScreens.open(ModuleScreens.intent(Activity_MEMOcardWizard.class), null, -1);
		LinearLayout cards = wizard.activity.findViewById(R.id.llCards);
		((EditText) cards.getChildAt(0)).setText("1234 5678 9012");
		wizard.activity.findViewById(R.id.btnAction2).performClick();
		ModuleScreens.settle();

		assertTrue(wizard.activity.isFinishing());
		MEMOcard saved = new MEMOcard(RuntimeEnvironment.getApplication(), db);
		assertTrue(saved.openMemoList());
		assertEquals(1, saved.recordsList.size());
		assertEquals(cards.getChildAt(0).getTag(), saved.recordsList.get(0).TITLE);
		assertEquals("1234 5678 9012", saved.recordsList.get(0).CONTENT);
	}
}
