package com.johnnysapp.modules3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.custom_classes.module_classes.Contacts;

@RunWith(RobolectricTestRunner.class)
public class Dbg3Test {
	@Test
	public void dbg() {
		SQLiteDatabase db = Modules3Screens.reset();
		ContentValues c = new ContentValues();
		c.put("TYPE", "C");
		c.put("CONTACT_ID", 11);
		c.put("LOOKUP_KEY", "key11");
		c.put("DISPLAY_NAME", "Asha Menon");
		System.out.println("DBG insert c " + db.insert("tmp_contacts", null, c));
		ContentValues n = new ContentValues();
		n.put("CID", 11);
		n.put("CONTACT_ID", 11);
		n.put("NUMBER", "9876543210");
		n.put("TYPE", "Mobile");
		n.put("ACCOUNT_TYPE", "com.google");
		n.put("ACCOUNT_NAME", "Asha");
		System.out.println("DBG insert n " + db.insert("tmp_contact_numbers", null, n));
		org.robolectric.shadows.ShadowLog.stream = System.out;
		try {
			android.content.Intent i = Modules3Screens.intent(main.java.com.selvavia._new_ui.module_phone.Activity_Phone_Contacts.class);
			i.putExtra("searchString", "Asha");
			Modules3Screens.Screen s = Modules3Screens.open(i);
			main.java.com.selvavia._new_ui.base.base.Activity_Base host = (main.java.com.selvavia._new_ui.base.base.Activity_Base) s.activity;
			main.java.com.selvavia._new_ui.base.abstracts.FragmentEx f = host.mSectionsPagerAdapter.getLocalItem(0);
			System.out.println("DBG frag " + f + " args=" + f.getArgBundle());
			android.support.v7.widget.RecyclerView rv = f.getView().findViewById(com.johnnysapp.R.id.rvContactList);
			System.out.println("DBG count " + rv.getAdapter().getItemCount());
		} catch (Exception e) { e.printStackTrace(System.out); }
		Contacts contacts = new Contacts(Modules3Screens.app(), db, "C", "", false);
		contacts.filterExact("Asha").openSearch(main.java.com.selvavia._new_ui.base.base.Activity_Base.publicSearchMode);
		System.out.println("DBG exact " + contacts.recordList().size());
		contacts.filter("Asha").openSearchWithSuggestions(main.java.com.selvavia._new_ui.base.base.Activity_Base.publicSearchMode, () -> System.out.println("DBG next " + contacts.recordList().size()));
	}
}
