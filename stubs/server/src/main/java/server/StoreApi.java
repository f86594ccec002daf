/*
 * Part of the stand-in for the app's web servers (see Server): the store (…/kidsapp/store/mobile.html,
 * action=orders, dispatched on task): the stores, which the store side creates (the plain data file
 * stores.json: id, name, phone, UPI id, the store's password and the customers it referred), the
 * links of users to stores, the orders with their items, reference and status, the order messages
 * with their status (S sent, D delivered, R read) and voice files (served at
 * /assets/audios/voice<id>.amr), and each user's delivery address, kept in memory between calls.
 * Every request logs in: a registered account by phone and password (utype U, the app), or a store
 * by its phone and password (utype S, the store side of the chat). Replies are JSON:
 * {"result":"success","data":{…}} or {"result":"error","msg":…}. A new message is kept as a
 * "shopping_order" push for the other side.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StoreApi {

	private static final class Order {
		int id, ref, storeId;
		String user, localId, name, notes, status = "NEW", date;
		final List<JsonObject> items = new ArrayList<>();
	}

	private static final class Message {
		int id, orderId;
		String sentBy, sentOn, text, status = "S";
	}

	private final Server mServer;
	private List<JsonObject> mStores;
	/** The users (phone numbers) linked to each store: the customers it referred, and those who added it. */
	private final Map<Integer, List<String>> mLinks = new HashMap<>();
	private final List<Order> mOrders = new ArrayList<>();
	private final List<Message> mMessages = new ArrayList<>();
	private final Map<String, Map<String, String>> mAddresses = new HashMap<>();

	StoreApi(Server server) {
		mServer = server;
	}

	synchronized Reply handle(Request request) throws Exception {
		if (mStores == null) loadStores();
		if (request.path.startsWith("/assets/audios/"))
			return Reply.file(new File(mServer.state, "audios/" + new File(request.path).getName()));
		if (!"orders".equals(request.get("action"))) return error("Unknown action");
		String task = request.get("task", "");
		boolean storeSide = "S".equals(request.get("utype"));
		JsonObject store = storeSide ? storeLogin(request.get("username"), request.get("password")) : null;
		Accounts.Account user = storeSide ? null : mServer.accounts.login(request.get("username"), request.get("password"));
		if (store == null && user == null) return error("Invalid login");
		if (storeSide && !Arrays.asList("get_messages", "send_message", "msg_read", "msg_got").contains(task))
			return error("Not for a store");
		JsonObject data = new JsonObject();
		switch (task) {
			case "read_refer": {
				JsonArray stores = new JsonArray();
				for (JsonObject s : mStores) {
					if (!linked(s, user.phone)) continue;
					JsonObject refer = new JsonObject();
					refer.add("store_id", s.get("id"));
					refer.add("fullname", s.get("fullname"));
					refer.add("phone_number", s.get("phone_number"));
					stores.add(refer);
				}
				if (stores.size() > 0) data.add("stores", stores);
				break;
			}
			case "get_store":
			case "get_store_by_id": {
				JsonObject s = task.equals("get_store") ? storeByPhone(request.get("number")) : storeById(request.get("store_id"));
				if (s == null) return error("Store not found");
				if (task.equals("get_store") && !linked(s, user.phone)) mLinks.get(s.get("id").getAsInt()).add(user.phone);
				data.add("store", described(s));
				break;
			}
			case "save_order": {
				JsonObject s = storeById(request.get("store_id"));
				if (s == null) return error("Store not found");
				Order order = new Order();
				order.id = mOrders.size() + 1;
				order.storeId = s.get("id").getAsInt();
				order.ref = 1 + (int) mOrders.stream().filter(o -> o.storeId == order.storeId).count();
				order.user = user.phone;
				order.localId = request.get("order_id");
				order.name = request.get("order_name", "");
				order.notes = request.get("order_notes", "");
				order.date = now();
				for (int i = 0; request.get("items[" + i + "][item_name]") != null; i++) {
					JsonObject item = new JsonObject();
					for (String field : new String[]{"item_name", "qty", "item_order"})
						item.addProperty(field, request.get("items[" + i + "][" + field + "]"));
					order.items.add(item);
				}
				mOrders.add(order);
				if (!linked(s, user.phone)) mLinks.get(order.storeId).add(user.phone);
				data.addProperty("order_id", order.id);
				data.addProperty("order_ref", order.ref);
				break;
			}
			case "update_address": {
				Map<String, String> address = new LinkedHashMap<>();
				for (String field : new String[]{"place_name", "place_address", "place_landmark", "place_direction", "place_lat", "place_lng"})
					address.put(field, request.get(field, ""));
				mAddresses.put(user.phone, address);
				break;
			}
			case "get_messages": {
				JsonArray messages = new JsonArray();
				for (Message message : mMessages)
					if (isParty(order(message.orderId), user, store)) messages.add(json(message));
				data.add("order_msgs", messages);
				break;
			}
			case "send_message": {
				Order order = order(Integer.parseInt(request.get("order_id", "0")));
				if (!isParty(order, user, store)) return error("Order not found");
				Message message = new Message();
				message.id = mMessages.size() + 1;
				message.orderId = order.id;
				message.sentBy = storeSide ? "S" : "U";
				message.sentOn = now();
				message.text = request.get("message_text", "");
				Request.Part voice = request.file("attachment");
				if (voice != null) mServer.keep("audios", "voice" + message.id + ".amr", voice.bytes);
				mMessages.add(message);
				data.add("msg_data", json(message));
				pushToOtherSide(order, storeSide, message);
				break;
			}
			case "msg_read":
			case "msg_got": {
				for (String id : request.get("msg_id", "").split(",")) {
					Message message = id.trim().isEmpty() ? null : message(Integer.parseInt(id.trim()));
					// Only the other side's messages, and a read one stays read.
					if (message == null || !isParty(order(message.orderId), user, store) || message.sentBy.equals(storeSide ? "S" : "U")) continue;
					if (task.equals("msg_read") || message.status.equals("S")) message.status = task.equals("msg_read") ? "R" : "D";
				}
				break;
			}
			case "get_amount_upi": {
				JsonObject s = storeById(request.get("store_id"));
				Order order = order(Integer.parseInt(request.get("order_id", "0")));
				if (s == null || !isParty(order, user, null) || order.storeId != s.get("id").getAsInt()) return error("Order not found");
				JsonObject details = new JsonObject();
				details.add("upi_id", s.get("upi_id"));
				details.addProperty("upi_text", "");
				details.addProperty("pay_amount", "");
				data.add("details", details);
				break;
			}
			default:
				return error("Unknown task");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("result", "success");
		reply.add("data", data);
		return Reply.json(reply);
	}

	private void loadStores() throws IOException {
		mStores = new ArrayList<>();
		String text = new String(Files.readAllBytes(new File(mServer.data, "stores.json").toPath()), StandardCharsets.UTF_8);
		for (JsonElement element : new JsonParser().parse(text).getAsJsonArray()) {
			JsonObject store = element.getAsJsonObject();
			List<String> customers = new ArrayList<>();
			for (JsonElement phone : store.getAsJsonArray("customers")) customers.add(phone.getAsString());
			mLinks.put(store.get("id").getAsInt(), customers);
			mStores.add(store);
		}
	}

	private static Reply error(String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", "error");
		reply.addProperty("msg", message);
		return Reply.json(reply);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private JsonObject storeLogin(String phone, String password) {
		JsonObject store = storeByPhone(phone);
		return store != null && store.get("password").getAsString().equals(password) ? store : null;
	}

	private JsonObject storeByPhone(String phone) {
		for (JsonObject store : mStores) if (Accounts.samePhone(store.get("phone_number").getAsString(), phone)) return store;
		return null;
	}

	private JsonObject storeById(String id) {
		for (JsonObject store : mStores) if (store.get("id").getAsString().equals(id)) return store;
		return null;
	}

	/** A store as the app reads it: id, name, phone and UPI id (none: empty). */
	private static JsonObject described(JsonObject store) {
		JsonObject described = new JsonObject();
		for (String field : new String[]{"id", "fullname", "phone_number", "upi_id"}) described.add(field, store.get(field));
		return described;
	}

	private boolean linked(JsonObject store, String phone) {
		for (String customer : mLinks.get(store.get("id").getAsInt())) if (Accounts.samePhone(customer, phone)) return true;
		return false;
	}

	private Order order(int id) {
		return id > 0 && id <= mOrders.size() ? mOrders.get(id - 1) : null;
	}

	private Message message(int id) {
		return id > 0 && id <= mMessages.size() ? mMessages.get(id - 1) : null;
	}

	/** Whether the order is the user's own, or one sent to the store. */
	private static boolean isParty(Order order, Accounts.Account user, JsonObject store) {
		return order != null && (user != null ? Accounts.samePhone(order.user, user.phone) : store != null && order.storeId == store.get("id").getAsInt());
	}

	private static JsonObject json(Message message) {
		JsonObject json = new JsonObject();
		json.addProperty("id", message.id);
		json.addProperty("order_id", message.orderId);
		json.addProperty("sent_by", message.sentBy);
		json.addProperty("sent_on", message.sentOn);
		json.addProperty("msg_text", message.text);
		json.addProperty("msg_status", message.status);
		json.addProperty("msg_ref", 0);
		json.addProperty("msg_ref_src", "");
		json.addProperty("msg_ref_text", "");
		return json;
	}

	/** Keeps the new message as a "shopping_order" push for the store's or the user's phone. */
	private void pushToOtherSide(Order order, boolean fromStore, Message message) {
		JsonObject store = storeById(String.valueOf(order.storeId));
		Map<String, String> push = new LinkedHashMap<>();
		push.put("what", "shopping_order");
		push.put("task", "message");
		push.put("title", fromStore ? store.get("fullname").getAsString() : "Order #" + order.ref);
		push.put("body", message.text);
		push.put("body_info", "Order #" + order.ref);
		push.put("msg_data", json(message).toString());
		push.put("order_status", order.status);
		push.put("order_ref", String.valueOf(order.ref));
		push.put("message_id", String.valueOf(message.id));
		push.put("order_id", String.valueOf(order.id));
		mServer.push(fromStore ? order.user : store.get("phone_number").getAsString(), push);
	}
}
