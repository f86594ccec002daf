/*
 * Part of the stand-in for the app's web servers (see Server): the main API (…/kidsapp/mobile.html):
 * accounts, push relay, synced sharing, reports and mail, festival places; and the avatars it was
 * sent. The call is named by the parameter "action" (and "subAction"); the replies take the forms
 * the app reads: JSON with "status", or text "success[:…]" / "error:<message shown>".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Accounts.Account;

final class MainApi {

	private static final String AVATARS = "/kidsapp/assets/avatar/";

	/** One shared scribble, prescription or shopping list. */
	private static final class Share {
		final int id;
		/** The record handed out: the last upload, under the server's id, its creator and its last sender. */
		JsonObject record;
		String creator, creatorName, createdOn;
		/** The numbers (Accounts.key) that share it: the creator and the contacts the creator chose. */
		Set<String> members = new LinkedHashSet<>();

		Share(int id) {
			this.id = id;
		}
	}

	private final Server mServer;
	private final Accounts mAccounts;
	/** The shares of each kind (scribble, medication, shopping_list) by global id. */
	private final Map<String, Map<Integer, Share>> mShares = new HashMap<>();
	/** The global ids waiting to be fetched, by kind and number ("kind key"). */
	private final Map<String, Set<Integer>> mPending = new HashMap<>();
	private int mLastShareId;

	MainApi(Server server) {
		mServer = server;
		mAccounts = server.accounts;
	}

	synchronized Reply handle(Request request) throws Exception {
		if (request.path.startsWith(AVATARS))
			return Reply.file(new File(new File(mServer.state, "avatar"), new File(request.path.substring(AVATARS.length())).getName()));
		String action = request.get("action", "");
		switch (action) {
			case "login":
				return login(request);
			case "register":
				return register(request);
			case "update_profile":
				return updateProfile(request);
			case "fcm":
				return fcm(request);
			case "scribble":
			case "medication":
			case "shopping_list":
				return share(action, request);
			case "sendmail":
				append("outbox.txt", "To: " + request.get("toname", "") + " <" + request.get("email", "") + ">\nSubject: "
						+ request.get("subject", "") + "\n\n" + request.get("message", "") + "\n\n");
				return Reply.text("success");
			case "update_progress":
			case "update_mail":
			case "update_token":
			case "lastseen":
				return report(action, request);
			case "get_places":
				return success(object("places", places()));
			case "get_events":
				return events(request);
			default:
				return Reply.text("error:Unknown action " + action);
		}
	}

	// ------------------------------------------------------------------ accounts

	private Reply login(Request request) {
		Account account = mAccounts.byEmail(request.get("login_id", ""));
		if (account == null) return Reply.text("error:No account with this e-mail address");
		if (!account.password.equals(request.get("login_pwd"))) return Reply.text("error:Wrong password");
		if (Accounts.given(request.get("device"))) account.device = request.get("device");
		return profile(account);
	}

	private Reply register(Request request) {
		String email = request.get("email", "").trim(), phone = phone(request.get("phone"));
		if (!email.contains("@")) return Reply.text("error:The e-mail address is not valid");
		if (!Accounts.given(request.get("password"))) return Reply.text("error:The password is missing");
		if (mAccounts.byEmail(email) != null) return Reply.text("error:Email already registered");
		if (!phone.isEmpty() && mAccounts.byPhone(phone) != null) return Reply.text("error:Phone number already registered");
		Account account = mAccounts.create(email);
		account.password = request.get("password");
		account.name = request.get("name", "");
		account.phone = phone;
		account.device = request.get("device");
		mAccounts.setToken(account, request.get("token"));
		return profile(account);
	}

	/** The account named by its e-mail address takes the name, phone, device, token and avatar sent. */
	private Reply updateProfile(Request request) throws IOException {
		Account account = mAccounts.byEmail(request.get("email", ""));
		if (account == null) return Reply.text("error:No account with this e-mail address");
		String phone = phone(request.get("phone"));
		Account holder = phone.isEmpty() ? null : mAccounts.byPhone(phone);
		if (holder != null && holder != account) return Reply.text("error:Phone number already registered");
		if (Accounts.given(request.get("name"))) account.name = request.get("name");
		if (!phone.isEmpty()) account.phone = phone;
		if (Accounts.given(request.get("device"))) account.device = request.get("device");
		mAccounts.setToken(account, request.get("token"));
		Request.Part avatar = request.file("avatar");
		if (avatar != null) {
			account.avatar = "avatar" + account.id + ".jpg";
			mServer.keep("avatar", account.avatar, avatar.bytes);
		}
		return profile(account);
	}

	/** The profile as sign-in, sign-up and the profile update read it. */
	private static Reply profile(Account account) {
		JsonObject data = new JsonObject();
		data.addProperty("fullname", account.name);
		data.addProperty("profile_avatar", account.avatar);
		data.addProperty("phone_number", account.phone);
		data.addProperty("email_id", account.email);
		return success(data);
	}

	/** A phone number as sent, or "" for none (the app sends an unparsable one as "null"). */
	private static String phone(String phone) {
		return Accounts.given(phone) ? phone.trim() : "";
	}

	// ------------------------------------------------------------------ push relay

	/**
	 * Pushes from one installation to another: a chat message or to-do, its delivery report, the
	 * end of a chat; and the push token of a number. Each push is kept for its recipient.
	 */
	private Reply fcm(Request request) {
		String subAction = request.get("subAction", "");
		if (subAction.equals("get_token")) {
			Account account = mAccounts.byPhone(request.get("number"));
			return account != null && !account.token.isEmpty() ? Reply.text("success:" + account.token) : Reply.text("error:No app user with this number");
		}
		if (subAction.equals("chat_stop")) {
			for (String token : request.get("to", "").split(",")) {
				String to = recipient(token, null);
				if (to != null) mServer.push(to, push("what", "chat_stop", "session_id", request.get("session_id")));
			}
			return Reply.text("success");
		}
		String to = recipient(request.get("to"), request.get("to_number"));
		if (to == null) return Reply.text("error:No app user with this number");
		if (subAction.equals("send_status_to")) {
			mServer.push(to, push("what", "report", "message_id", request.get("message_id"), "message_status", request.get("message_status"),
					"message_time", request.get("message_time")));
			return Reply.text("success");
		}
		if (!subAction.equals("send_to")) return Reply.text("error:Unknown subAction " + subAction);
		Account from = mAccounts.byToken(request.get("from"));
		if (from == null) from = mAccounts.byEmail(request.get("email", ""));
		String name = from != null ? from.name : "";
		mServer.push(to, push("what", request.get("what", "message"), "title", name, "body", request.get("message", ""),
				"message_id", request.get("message_id"), "fromNumber", from != null ? from.phone : "", "fromToken", request.get("from", ""),
				"fromName", name, "chat_name", request.get("chat_name", ""), "session_id", request.get("session_id", "0"),
				"message_time", request.get("message_time")));
		return Reply.text("success");
	}

	/**
	 * Who a push goes to: the account of that token, else of that number; kept under its phone
	 * number (its token when it has none). Null when neither names an account.
	 */
	private String recipient(String token, String number) {
		Account account = mAccounts.byToken(token);
		if (account == null && Accounts.given(number)) account = mAccounts.byPhone(number);
		if (account == null) return null;
		return account.phone.isEmpty() ? account.token : account.phone;
	}

	/** A push's data from its keys and values. */
	private static Map<String, String> push(String... keysAndValues) {
		Map<String, String> data = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
		return data;
	}

	// ------------------------------------------------------------------ synced sharing

	private Reply share(String kind, Request request) {
		switch (request.get("subAction", "")) {
			case "validateAccounts":
				return validate(request.get("numbers", ""));
			case "uploadjson":
				return upload(kind, request.file("json_file"));
			case "getPendingFor":
				return pendingFor(kind, request.get("number"));
			case "updatePendingFor":
				Set<Integer> pending = pending(kind, request.get("number"));
				for (Matcher id = Pattern.compile("\\d+").matcher(request.get("ids", "")); id.find(); ) pending.remove(Integer.valueOf(id.group()));
				return success(null);
			case "send_alert":
				return alert(request);
			default:
				return Reply.text("error:Unknown subAction " + request.get("subAction", ""));
		}
	}

	/** Whether each number (";"-joined, URL-encoded once more by the app) has an account, in the order sent. */
	private Reply validate(String numbers) {
		JsonArray data = new JsonArray();
		numbers = URLDecoder.decode(numbers, StandardCharsets.UTF_8);
		if (!numbers.isEmpty()) {
			for (String number : numbers.split(";", -1)) {
				Account account = mAccounts.byPhone(number);
				JsonObject entry = new JsonObject();
				entry.addProperty("number", number);
				entry.addProperty("fcm_token", account != null ? account.token : "");
				entry.addProperty("valid", account != null ? "true" : "false");
				data.add(entry);
			}
		}
		return success(data);
	}

	/**
	 * A share's upload (a JSON file): a new one (global id 0) gets its id, its creator and members;
	 * a known one is replaced by a member's edit, and by its creator's list of contacts when one
	 * comes. It then waits for every member but the sender. Someone no longer a member, or a share
	 * that is gone, is told "removed".
	 */
	private Reply upload(String kind, Request.Part file) {
		if (file == null) return failure("No file sent");
		JsonObject json = new JsonParser().parse(new String(file.bytes, StandardCharsets.UTF_8)).getAsJsonObject();
		String by = text(json, "sent_by"), sender = Accounts.key(by);
		if (mAccounts.byPhone(by) == null) return failure("No account for the number " + by);
		Map<Integer, Share> shares = mShares.computeIfAbsent(kind, k -> new HashMap<>());
		int id = json.has("global_id") ? json.get("global_id").getAsInt() : 0;
		Share share;
		if (id == 0) {
			share = new Share(++mLastShareId);
			share.creator = by;
			share.creatorName = text(json, "sent_by_name");
			share.createdOn = text(json, "sent_on");
			share.members.add(sender);
			shares.put(share.id, share);
		} else {
			share = shares.get(id);
			if (share == null || !share.members.contains(sender)) return status("removed");
		}
		JsonArray contacts = json.has("contact_items") ? json.getAsJsonArray("contact_items") : new JsonArray();
		if (Accounts.samePhone(by, share.creator) && contacts.size() > 0) {
			Set<String> members = new LinkedHashSet<>();
			members.add(sender);
			for (JsonElement contact : contacts) members.add(Accounts.key(text(contact.getAsJsonObject(), "number")));
			for (String member : share.members) if (!members.contains(member)) pending(kind, member).remove(share.id);
			share.members = members;
		}
		JsonObject record = json.deepCopy();
		record.addProperty("global_id", share.id);
		record.addProperty("sent_by", share.creator);
		record.addProperty("sent_by_name", share.creatorName);
		record.addProperty("sent_on", share.createdOn);
		record.addProperty("last_sent_by", by);
		record.addProperty("last_sent_by_name", text(json, "sent_by_name"));
		record.addProperty("last_sent", text(json, "sent_on"));
		share.record = record;
		String what = kind.equals("scribble") ? "a scribble" : kind.equals("medication") ? "a prescription" : "a shopping list";
		String title = text(json, kind.equals("scribble") ? "title" : kind.equals("medication") ? "medicine_symptom" : "list_name");
		for (String member : share.members) {
			if (member.equals(sender)) continue;
			pending(kind, member).add(share.id);
			Account account = mAccounts.byPhone(member);
			if (account != null)
				mServer.push(account.phone, push("what", "share_" + kind, "title", text(json, "sent_by_name") + " shared " + what, "body", title, "body_info", ""));
		}
		return success(object("global_id", share.id));
	}

	/** What waits for the number: each share's record, under "data" with its "count". */
	private Reply pendingFor(String kind, String number) {
		JsonArray records = new JsonArray();
		Map<Integer, Share> shares = mShares.getOrDefault(kind, new HashMap<>());
		for (int id : pending(kind, number)) if (shares.containsKey(id)) records.add(shares.get(id).record);
		JsonObject data = object("count", records.size());
		data.add("data", records);
		return success(data);
	}

	private Set<Integer> pending(String kind, String number) {
		return mPending.computeIfAbsent(kind + " " + Accounts.key(number), k -> new LinkedHashSet<>());
	}

	/** A dose alert for the person a prescription is for, when that number has an account. */
	private Reply alert(Request request) {
		Account to = mAccounts.byPhone(request.get("to"));
		if (to == null) return Reply.status(404, "error:No app user with this number");
		mServer.push(to.phone, push("what", "medication_alert", "title", "Medication from " + request.get("name", ""),
				"body", "Dose " + request.get("schedule_no", "") + " at " + request.get("schedule_time", ""), "body_info", "",
				"schedule_no", request.get("schedule_no"), "schedule_time", request.get("schedule_time")));
		return Reply.text("success");
	}

	// ------------------------------------------------------------------ reports and catalogues

	/** Install, last-seen, token and progress reports are logged; a token also goes to the account of its e-mail. */
	private Reply report(String action, Request request) throws IOException {
		StringBuilder line = new StringBuilder(action);
		for (Map.Entry<String, List<String>> param : request.params.entrySet())
			if (!param.getKey().equals("action")) line.append(' ').append(param.getKey()).append('=').append(String.join(",", param.getValue()));
		append("reports.txt", line.append('\n').toString());
		Account account = mAccounts.byEmail(request.get("email", ""));
		if (account != null && (action.equals("update_token") || action.equals("lastseen"))) mAccounts.setToken(account, request.get("token"));
		return Reply.text("success");
	}

	/** The festivals of the places chosen (as the festivals catalogue gives them), with types, groups and greetings. */
	private Reply events(Request request) throws IOException {
		JsonObject all = mServer.catalogues.festivals(request.get("lfilter", ""), request), data = new JsonObject();
		data.add("data", all.get("festivals"));
		data.add("types", all.get("event_types"));
		data.add("groups", all.get("event_groups"));
		data.add("greets", all.get("greetings"));
		return success(data);
	}

	/** The festival places the server serves (data/places.json). */
	private JsonElement places() throws IOException {
		return new JsonParser().parse(new String(Files.readAllBytes(new File(mServer.data, "places.json").toPath()), StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ replies and files

	private static Reply success(JsonElement data) {
		JsonObject reply = object("status", "success");
		if (data != null) reply.add("data", data);
		return Reply.json(reply);
	}

	private static Reply status(String status) {
		return Reply.json(object("status", status));
	}

	private static Reply failure(String message) {
		JsonObject reply = object("status", "error");
		reply.addProperty("msg", message);
		return Reply.json(reply);
	}

	private static JsonObject object(String key, Object value) {
		JsonObject object = new JsonObject();
		if (value instanceof Number) object.addProperty(key, (Number) value);
		else if (value instanceof JsonElement) object.add(key, (JsonElement) value);
		else object.addProperty(key, String.valueOf(value));
		return object;
	}

	/** A member's text, "" when it is missing or null. */
	private static String text(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
	}

	/** Adds the text to a file of the state folder (the outbox, the reports). */
	private void append(String name, String text) throws IOException {
		mServer.state.mkdirs();
		Files.write(new File(mServer.state, name).toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
