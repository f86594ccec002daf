package com.johnnysapp.modules1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_Entry;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_View;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J6: the diary pages and the my-log events, their lists and editors. */
@RunWith(RobolectricTestRunner.class)
public class DiaryModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = ModuleScreens.reset();
	}

	private int diaryPage(String date, String memo) {
		ContentValues row = new ContentValues();
		row.put("TITLE", "");
		row.put("MEMO", memo);
		row.put("DIARY_DATE", date);
		return new Scribbles(RuntimeEnvironment.getApplication(), db, "D").saveOrUpdateScribble(0, row);
	}

	private static int count(SQLiteDatabase db, String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** The list of the page on view (tab 0 diary, tab 1 my events). */
	private static String pageRows(ModuleScreens.Screen screen, int listId) {
		ViewPager pager = screen.activity.findViewById(R.id.vpPages);
		View page = ((Activity_Base) screen.activity).mSectionsPagerAdapter.getLocalItem(pager.getCurrentItem()).getView();
		return ModuleScreens.rows((RecyclerView) page.findViewById(listId));
	}

	@Test
	public void moduleScreenListsDiaryPagesAndMyEvents() throws Exception {
		diaryPage(DateUtils.getDateStr(), "a calm day at the lake");
		MyLogs logs = new MyLogs(RuntimeEnvironment.getApplication(), db);
		logs.record.clear();
		logs.record.PTYPE = MyLogs.PTYPE_MEMBER;
		logs.record.TRN_DATE = DateUtils.getDateTimeStr();
		logs.record.TRN_DESC = "blood pressure 120/80";
		logs.save();

		ModuleScreens.Screen diary = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.DIARY)), null, -1);
		String rows = pageRows(diary, R.id.rvScribble);
		assertTrue(rows, rows.contains("a calm day at the lake"));

		Intent logTab = ModuleScreens.intent(Modules.getActivity(Modules.DIARY));
		logTab.putExtra("TAB", 1);
		ModuleScreens.Screen events = ModuleScreens.open(logTab, null, -1);
		rows = pageRows(events, R.id.rvMyLog);
		assertTrue(rows, rows.contains("blood pressure 120/80"));
	}

	@Test
	public void aDiaryPageWrittenInTheEditorIsSavedAndListed() throws Exception {
		ModuleScreens.Screen diary = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.DIARY)), null, -1);
		ModuleScreens.menu(diary, R.id.action_add);
		ModuleScreens.Screen view = ModuleScreens.openNext(diary, Activity_Diary_View.class);
		ModuleScreens.Screen entry = ModuleScreens.openNext(view, Activity_Diary_Entry.class);

		((EditText) entry.activity.findViewById(R.id.edContent)).setText("Dear diary, it rained.");
		ModuleScreens.menu(entry, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		assertEquals(id, Activity_Diary_Entry.getDiaryByDate(DateUtils.getDateStr()));

		ModuleScreens.close(entry);
		assertTrue(((EditText) view.activity.findViewById(R.id.edContent)).getText().toString().contains("it rained"));
		ModuleScreens.close(view);
		String rows = pageRows(diary, R.id.rvScribble);
		assertTrue(rows, rows.contains("Dear diary, it rained."));
	}

	@Test
	public void aNewPageForADateWithAPageOpensThatPage() throws Exception {
		int today = diaryPage(DateUtils.getDateStr(), "morning walk");
		assertEquals(0, Activity_Diary_Entry.getDiaryByDate("2001-01-01"));

		ModuleScreens.Screen entry = ModuleScreens.open(ModuleScreens.intent(Activity_Diary_Entry.class), null, -1);
		EditText content = entry.activity.findViewById(R.id.edContent);
		assertEquals("morning walk", content.getText().toString());
		content.append("\nevening tea");
		ModuleScreens.menu(entry, R.id.action_save);

		assertEquals(today, shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM scribble WHERE SCRIBBLE_TYPE='D'"));
	}

	@Test
	public void aMyLogEventTypedInTheEditorIsSavedAndListed() throws Exception {
		Intent logTab = ModuleScreens.intent(Modules.getActivity(Modules.DIARY));
		logTab.putExtra("TAB", 1);
		ModuleScreens.Screen events = ModuleScreens.open(logTab, null, -1);
		ModuleScreens.menu(events, R.id.action_add);
		ModuleScreens.Screen entry = ModuleScreens.openNext(events, Activity_MyLog_Entry.class);

		((EditText) entry.activity.findViewById(R.id.edName)).setText("Dentist");
		((EditText) entry.activity.findViewById(R.id.edDescription)).setText("filling on the left molar");
		ModuleScreens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(1, count(db, "SELECT COUNT(*) FROM transactions WHERE TRN_NAME='Dentist' AND TRN_DESC='filling on the left molar' AND PTYPE='MEMB'"));

		ModuleScreens.close(entry);
		String rows = pageRows(events, R.id.rvMyLog);
		assertTrue(rows, rows.contains("filling on the left molar"));
	}
}
