/*
 * Tests the diary module: pages written in the diary editor, one page per date, page headings, and
 * the my-log events kept on the second tab with their editor. Pages are seeded through Scribbles
 * and events through MyLogs against the freshApp database. Screens are then opened by intent and
 * checked through their views, result codes and direct queries. Screens opened with openNext are
 * closed in reverse order, so each parent has the child's result before its list is read.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_Entry;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_View;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The diary pages and the my-log events, their lists and editors. */
@RunWith(RobolectricTestRunner.class)
public class DiaryModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/**
	 * Saves a page through Scribbles with type D and id 0, so a new row is made, and returns its
	 * id; the date is the same text the tests pass to getDiaryByDate.
	 */
	private int diaryPage(String date, String memo) {
		ContentValues row = new ContentValues();
		row.put("TITLE", "");
		row.put("MEMO", memo);
		row.put("DIARY_DATE", date);
		return new Scribbles(Screens.app(), db, "D").saveOrUpdateScribble(0, row);
	}

	/** The list of the page on view (tab 0 diary, tab 1 my events). */
	private static String pageRows(Screens.Screen screen, int listId) {
		return Screens.rows(Screens.page(screen).findViewById(listId));
	}

	@Test
	public void aDiaryPageWrittenInTheEditorIsSavedAndListed() throws Exception {
		Screens.Screen diary = Screens.open(Screens.intent(Modules.getActivity(Modules.DIARY)));
		// Adding from the diary goes through the page view first, which in turn opens the entry
		// editor; both are picked up in that order.
		Screens.menu(diary, R.id.action_add);
		Screens.Screen view = Screens.openNext(diary, Activity_Diary_View.class);
		Screens.Screen entry = Screens.openNext(view, Activity_Diary_Entry.class);

		Screens.type(entry, R.id.edContent, "Dear diary, it rained.");
		Screens.menu(entry, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		// The result carries the saved page's id, which must equal the page found for today's
		// date.
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		assertEquals(id, Activity_Diary_Entry.getDiaryByDate(DateUtils.getDateStr()));

		Screens.close(entry);
		// Once the editor closes, the view must show the text just saved.
		assertTrue(((EditText) view.activity.findViewById(R.id.edContent)).getText().toString().contains("it rained"));
		Screens.close(view);
		String rows = pageRows(diary, R.id.rvScribble);
		assertTrue(rows, rows.contains("Dear diary, it rained."));
	}

	@Test
	public void aNewPageForADateWithAPageOpensThatPage() throws Exception {
		// Seeds today's page so the editor, opened with no extras, loads it instead of starting
		// blank.
		int today = diaryPage(DateUtils.getDateStr(), "morning walk");
		// A date with no page gives 0.
		assertEquals(0, Activity_Diary_Entry.getDiaryByDate("2001-01-01"));

		Screens.Screen entry = Screens.open(Screens.intent(Activity_Diary_Entry.class));
		EditText content = entry.activity.findViewById(R.id.edContent);
		assertEquals("morning walk", content.getText().toString());
		content.append("\nevening tea");
		Screens.menu(entry, R.id.action_save);

		// Saving returns the existing page's id and the count of D pages stays 1, so the edit
		// updated the page rather than adding another.
		assertEquals(today, shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM scribble WHERE SCRIBBLE_TYPE='D'"));
	}

	@Test
	public void aPastPageIsHeadedWithItsOwnDate() throws Exception {
		Intent page = Screens.intent(Activity_Diary_View.class).putExtra("ID", diaryPage("2001-01-01", "old times"));
		String title = ((TextView) Screens.open(page).activity.findViewById(R.id.tvTitle)).getText().toString();
		// The heading must start with the page's own date in local form, followed by " - ".
		assertTrue(title, title.startsWith(DateUtils.getLocalDate("2001-01-01") + " - "));
	}

	@Test
	public void aMyLogEventTypedInTheEditorIsSavedAndListed() throws Exception {
		Intent logTab = Screens.intent(Modules.getActivity(Modules.DIARY));
		// TAB 1 opens the diary module on its my-events page.
		logTab.putExtra("TAB", 1);
		Screens.Screen events = Screens.open(logTab);
		Screens.menu(events, R.id.action_add);
		Screens.Screen entry = Screens.openNext(events, Activity_MyLog_Entry.class);

		Screens.type(entry, R.id.edName, "Dentist");
		Screens.type(entry, R.id.edDescription, "filling on the left molar");
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		// The event is stored as a transaction row with PTYPE MEMB holding the typed name and
		// description.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM transactions WHERE TRN_NAME='Dentist' AND TRN_DESC='filling on the left molar' AND PTYPE='MEMB'"));

		Screens.close(entry);
		String rows = pageRows(events, R.id.rvMyLog);
		assertTrue(rows, rows.contains("filling on the left molar"));
	}

	@Test
	public void aMyLogEventRenamedInTheEditorAsksToSaveOnBack() throws Exception {
		MyLogs log = new MyLogs(Screens.app(), db);
		// Saved directly with the current date-time, it is the only event, reached below by
		// position 0.
		log.record.PTYPE = MyLogs.PTYPE_MEMBER;
		log.record.TRN_NAME = "Dentist";
		log.record.TRN_DATE = DateUtils.getDateTimeStr(DateUtils.getDateTime());
		log.save();
		Screens.Screen events = Screens.open(Screens.intent(Modules.getActivity(Modules.DIARY)).putExtra("TAB", 1));
		Screens.tapRow((RecyclerView) Screens.page(events).findViewById(R.id.rvMyLog), 0);
		Screens.Screen entry = Screens.openNext(events, Activity_MyLog_Entry.class);

		// The editor opens read-only; edit must be chosen before the name can change.
		Screens.menu(entry, R.id.action_edit);
		Screens.type(entry, R.id.edName, "Dentist at nine");
		// With an unsaved change, back shows a dialog and leaves the screen open.
		entry.activity.onBackPressed();
		Screens.settle();
		assertNotNull(Screens.shownDialog(entry.activity));
		assertFalse(entry.activity.isFinishing());
	}
}
