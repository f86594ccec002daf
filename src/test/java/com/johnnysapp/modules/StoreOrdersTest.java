package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingMessages;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingStores;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.module_shopping.classes.ChatHelper;

/**
 * A shopping list sent as an order to a store and the chat about it, through the store server
 * (the stand-in in stubs/server, whose stores come from its stores.json; the tests act as the
 * store's side of the chat with the store's phone and password).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreOrdersTest {

	/** Green Leaf Grocers, store 1 of stubs/server/data/stores.json. */
	private static final String STORE = "+919847100001", STORE_PASSWORD = "leaf123";

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		Screens.online();
	}

	/** The phone signed in as sign-in leaves it (its number and password kept in the settings). */
	private static void signedIn(String phone) {
		Settings settings = new Settings(Screens.app(), ActivityEx.Db);
		settings.setSetting("P_PHONE", phone);
		settings.setSetting("P_PWD", "secret12");
		settings.setSetting("P_STATUS", "IN");
	}

	/** A request of the store's side of the chat (utype S), as the store's app sends it, with an attachment or none. */
	private static JSONObject asTheStore(File attachment, String... parts) throws Exception {
		MultipartEntity entity = new MultipartEntity();
		String[] login = {"action", "orders", "username", STORE, "password", STORE_PASSWORD, "utype", "S"};
		for (int i = 0; i < login.length; i += 2) entity.addPart(login[i], new StringBody(login[i + 1]));
		for (int i = 0; i < parts.length; i += 2) entity.addPart(parts[i], new StringBody(parts[i + 1]));
		if (attachment != null) entity.addPart("attachment", new FileBody(attachment));
		return new JSONObject(Http.submitMultiDataEx(entity, Http.HTTP_STORE));
	}

	/** Adds a store through the stores screen's "Add" and its number prompt. */
	private static void addStore(Screens.Screen stores, String number) {
		Screens.click(stores.activity.findViewById(R.id.btnAddNew));
		AlertDialog prompt = (AlertDialog) Screens.shownDialog(stores.activity);
		((EditText) prompt.findViewById(R.id.input)).setText(number);
		Screens.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void aListSentToAnAddedStoreBecomesAnOrderWithAReferenceAndItsChatIsKept() throws Exception {
		Screens.register("Customer", "+919847300001");
		signedIn("+919847300001");
		int id = Screens.shoppingList(db, "Weekly groceries", 2.0, "Rice", "Milk");

		Screens.Screen view = Screens.open(Screens.intent(Activity_ShoppingView.class).putExtra("ID", id));
		Screens.click(view.activity.findViewById(R.id.btnSend));
		Screens.Screen stores = Screens.open(Screens.started(view, Activity_ShoppingStores.class), view);
		addStore(stores, "98471 00001");
		RecyclerView list = stores.activity.findViewById(R.id.rvStores);
		assertTrue(Screens.waitFor(() -> Screens.rows(list).contains("Green Leaf Grocers")));

		Screens.tapRow(list, "Green Leaf Grocers");
		Screens.answer(stores, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.waitFor(stores.activity::isFinishing));
		String order = Screens.query(db, "SELECT id, order_ref, store_id, order_id, order_status FROM order_store");
		String[] fields = order.trim().split("\\|");
		assertEquals(order, "1|" + id + "|NEW", fields[2] + "|" + fields[3] + "|" + fields[4]);
		assertTrue(order, Integer.parseInt(fields[1]) > 0);

		Screens.Screen chat = Screens.open(Screens.intent(Activity_ShoppingMessages.class).putExtra("ID", Integer.parseInt(fields[0])));
		assertEquals("#" + fields[1], ((TextView) chat.activity.findViewById(R.id.tvOrderID)).getText().toString());
		Screens.type(chat, R.id.edCompose, "Please deliver by 6 pm");
		Screens.click(chat, R.id.btnSendMessage);
		assertTrue(Screens.waitFor(() -> Screens.count(db, "SELECT COUNT(*) FROM order_messages WHERE sent_by='U' AND msg_text='Please deliver by 6 pm'") == 1));

		// The store answers, by text and by voice, and reads the order's messages; the chat lists
		// what the server keeps and tells it the store's messages were read.
		assertEquals("success", asTheStore(null, "task", "send_message", "order_id", fields[0], "message_text", "Packed, on the way").getString("result"));
		File voice = new File(Screens.app().getCacheDir(), "store.amr");
		Files.write(voice.toPath(), "#!AMR\n voice".getBytes());
		int voiceId = asTheStore(voice, "task", "send_message", "order_id", fields[0], "message_text", ChatHelper.ATTACHED_AUDIO)
				.getJSONObject("data").getJSONObject("msg_data").getInt("id");
		asTheStore(null, "task", "msg_read", "msg_id", Screens.text(db, "SELECT id FROM order_messages WHERE msg_text='Please deliver by 6 pm'"));
		Screens.close(chat);
		chat = Screens.open(Screens.intent(Activity_ShoppingMessages.class).putExtra("ID", Integer.parseInt(fields[0])));
		RecyclerView messages = chat.activity.findViewById(R.id.rvMessages);
		assertTrue(Screens.waitFor(() -> "U|R\nS|R\nS|R\n".equals(Screens.query(db, "SELECT sent_by, msg_status FROM order_messages ORDER BY id"))));
		String shown = Screens.rows(messages);
		assertTrue(shown, shown.contains("Please deliver by 6 pm") && shown.contains("Packed, on the way"));
		assertTrue(asTheStore(null, "task", "get_messages").toString().contains("\"msg_text\":\"Packed, on the way\",\"msg_status\":\"R\""));

		// The voice message is fetched from the server when played.
		File played = new File(ChatHelper.getAudioFileName(chat.activity, voiceId, false));
		Screens.click(Screens.laidOut(messages).getChildAt(2).findViewById(R.id.imgPlay));
		assertTrue(Screens.waitFor(played::isFile));
		assertEquals("#!AMR\n voice", new String(Files.readAllBytes(played.toPath())));

		// The user's voice message: recorded while Record is held, then Delete and Play show, and
		// Send sends it; before and after, the bar shows no recording.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		View record = chat.activity.findViewById(R.id.imgAudioRecord), recording = chat.activity.findViewById(R.id.tvRecording);
		View recPlay = chat.activity.findViewById(R.id.imgRecPlay), recDelete = chat.activity.findViewById(R.id.imgRecDelete);
		assertFalse(recording.isShown() || recPlay.isShown() || recDelete.isShown());
		touch(record, MotionEvent.ACTION_DOWN);
		assertTrue(recording.isShown() && !recPlay.isShown());
		touch(record, MotionEvent.ACTION_UP);
		assertTrue(recPlay.isShown() && recDelete.isShown() && !record.isShown());
		Screens.click(chat, R.id.btnSendMessage);
		assertTrue(Screens.waitFor(() -> Screens.count(db, "SELECT COUNT(*) FROM order_messages WHERE sent_by='U' AND msg_text=?", ChatHelper.ATTACHED_AUDIO) == 1));
		assertFalse(recording.isShown() || recPlay.isShown() || recDelete.isShown());
		assertTrue(record.isShown());
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	@Test
	public void onlyARegisteredAccountFindsAStoreAndAFailedLookupAsksAgain() throws Exception {
		signedIn("+919847300002");
		Screens.Screen stores = Screens.open(Screens.intent(Activity_ShoppingStores.class));
		addStore(stores, "9847100002");
		assertTrue(Screens.waitFor(() -> "Store not found. Please try again".equals(ShadowToast.getTextOfLatestToast())));
		AlertDialog again = (AlertDialog) Screens.shownDialog(stores.activity);
		assertEquals("9847100002", ((EditText) again.findViewById(R.id.input)).getText().toString());
		again.dismiss();

		Screens.register("Customer", "+919847300002");
		addStore(stores, "9847100002");
		RecyclerView list = stores.activity.findViewById(R.id.rvStores);
		assertTrue(Screens.waitFor(() -> Screens.rows(list).contains("Corner Bakery")));
		// A store with no UPI id takes no payment.
		assertEquals("2|F", Screens.query(db, "SELECT store_id, store_has_payment FROM order_stores_list").trim());
	}

	@Test
	public void aStoreThatReferredTheUserIsAddedWhenTheListsOpen() throws Exception {
		// The store side referred this number (customers of store 1 in stores.json).
		Screens.register("Customer", "+919847200001");
		signedIn("+919847200001");
		Screens.open(Screens.intent(Activity_ShoppingView.class).putExtra("ID", Screens.shoppingList(db, "Fruit", 2.0)));
		assertTrue(Screens.waitFor(() -> Screens.count(db, "SELECT COUNT(*) FROM order_stores_list WHERE store_id=1") == 1));
		assertTrue(new Settings(Screens.app(), ActivityEx.Db).getSettingBoolean("SHOPPING_SPECIAL_APP", false));
	}
}
