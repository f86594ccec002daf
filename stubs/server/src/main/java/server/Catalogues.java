/*
 * Part of the stand-in for the app's web servers (see Server): the content catalogues and look-ups:
 * crash reports and feedback (kept in the outbox of the state folder), festivals, greetings and
 * templates, lullabies, prayers, milestone contents, web links, update manifests, weather and
 * elevation. Each is read from a plain data file in the data folder at each request; "{base}" in
 * a JSON file becomes this server's address as the app reached it. The files of the sub-folders
 * (songs, prayers, milestone media, web-link pages, downloads) are served at their own path.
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
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

final class Catalogues {

	/** How far a weather or elevation reading holds from its place. */
	private static final double READING_RADIUS_KM = 50;

	private final Server mServer;
	private final AtomicInteger mSent = new AtomicInteger();

	Catalogues(Server server) {
		mServer = server;
	}

	Reply handle(Request request) throws Exception {
		switch (request.path) {
			case "/app/crm/api/main.html":
				return errors(request);
			case "/app/tourismpundit/festivals_and_greetings":
				return Reply.json(festivals(request.get("lfilter", ""), request));
			case "/app/tourismpundit/templates":
				return templates(request);
			case "/kidsapp/get_lullabies.html":
				return Reply.json(data(request, "lullabies.json"));
			case "/kidsapp/get_prayers.html":
				return Reply.json(data(request, "prayers.json"));
			case "/kidsapp/milestones.html":
				return "get_contents".equals(request.get("action")) ? Reply.json(data(request, "milestones.json")) : Reply.notFound();
			case "/web_links/index.php":
				return Reply.file(new File(mServer.data, "web_links/weblinks.html"));
			case "/apis/weather.php":
				return weather(request);
			case "/api/elevation":
				return elevation(request);
			default:
				return file(request);
		}
	}

	/** A JSON data file, with "{base}" as this server's address. */
	private JsonElement data(Request request, String name) throws IOException {
		String text = new String(Files.readAllBytes(new File(mServer.data, name).toPath()), StandardCharsets.UTF_8);
		return new JsonParser().parse(text.replace("{base}", request.base));
	}

	/** A file of a sub-folder of the data folder (a JSON file with "{base}" filled in). */
	private Reply file(Request request) throws IOException {
		String path = request.path;
		File file = new File(mServer.data, path);
		if (path.indexOf('/', 1) < 0 || path.contains("..") || !file.isFile()) return Reply.notFound();
		return path.endsWith(".json") ? Reply.json(data(request, path)) : Reply.file(file);
	}

	/** Crash reports (sub_action=report) and feedback with its attachments, kept in the outbox. */
	private Reply errors(Request request) throws IOException {
		String kind = request.get("sub_action", "");
		if (!"errors".equals(request.get("action")) || !(kind.equals("report") || kind.equals("feedback")))
			return Reply.text("error:Unknown action");
		String name = kind + "-" + System.currentTimeMillis() + "-" + mSent.incrementAndGet();
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, List<String>> param : request.params.entrySet())
			for (String value : param.getValue()) text.append(param.getKey()).append(": ").append(value).append('\n');
		for (Request.Part part : request.files) {
			mServer.keep("outbox/" + name, part.filename, part.bytes);
			text.append(part.name).append(": ").append(name).append('/').append(part.filename).append('\n');
		}
		mServer.keep("outbox", name + ".txt", text.toString().getBytes(StandardCharsets.UTF_8));
		return Reply.text("success");
	}

	/**
	 * The festivals of the places chosen (lfilter: ltype+id keys joined by ',', as the places list
	 * gives them; none chosen: all), with a festival of no place for every place; the types,
	 * groups and greetings whole.
	 */
	JsonObject festivals(String lfilter, Request request) throws IOException {
		JsonObject all = data(request, "festivals_and_greetings.json").getAsJsonObject();
		Set<String> chosen = new HashSet<>();
		for (String key : lfilter.split(",")) if (!key.trim().isEmpty()) chosen.add(key.trim());
		JsonArray festivals = new JsonArray();
		for (JsonElement festival : all.getAsJsonArray("festivals")) {
			JsonArray places = festival.getAsJsonObject().getAsJsonArray("places");
			boolean shown = chosen.isEmpty() || places == null || places.size() == 0;
			for (int i = 0; !shown && i < places.size(); i++) shown = chosen.contains(places.get(i).getAsString());
			if (shown) festivals.add(festival);
		}
		all.add("festivals", festivals);
		return all;
	}

	/**
	 * The whole list of templates, or an empty one when the app holds each of them at its version
	 * already (versionInfo: id=version, one per template it holds).
	 */
	private Reply templates(Request request) throws IOException {
		JsonArray templates = data(request, "templates.json").getAsJsonArray();
		Set<String> held = new TreeSet<>(request.all("versionInfo")), current = new TreeSet<>();
		for (JsonElement template : templates)
			current.add(template.getAsJsonObject().get("id").getAsInt() + "=" + template.getAsJsonObject().get("version_no").getAsInt());
		return Reply.json(held.equals(current) ? new JsonArray() : templates);
	}

	/** The reading of the place nearest to that point within READING_RADIUS_KM, or null. */
	private JsonObject reading(double lat, double lon) throws IOException {
		JsonObject nearest = null;
		double best = READING_RADIUS_KM;
		for (JsonElement element : new JsonParser().parse(new String(Files.readAllBytes(new File(mServer.data, "weather.json").toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
			JsonObject place = element.getAsJsonObject();
			double dLat = Math.toRadians(place.get("lat").getAsDouble() - lat), dLon = Math.toRadians(place.get("long").getAsDouble() - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
			double km = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			if (km <= best) {
				best = km;
				nearest = place;
			}
		}
		return nearest;
	}

	/**
	 * The weather at req_lat, req_lon in req_unit (C or F): the place, today's reading and a
	 * forecast for the days from today. Far from every place: an empty location (no data).
	 */
	private Reply weather(Request request) throws IOException {
		JsonObject reply = new JsonObject(), location = new JsonObject(), current = new JsonObject();
		JsonArray forecasts = new JsonArray();
		reply.add("location", location);
		reply.add("current_observation", current);
		reply.add("forecasts", forecasts);
		JsonObject place = reading(Double.parseDouble(request.get("req_lat", "0")), Double.parseDouble(request.get("req_lon", "0")));
		if (place == null) return Reply.json(reply);
		boolean fahrenheit = "F".equals(request.get("req_unit"));
		for (String key : new String[]{"woeid", "city", "country", "region", "lat", "long"}) location.add(key, place.get(key));
		Calendar day = Calendar.getInstance();
		current.addProperty("pubDate", day.getTimeInMillis() / 1000);
		JsonObject astronomy = new JsonObject(), condition = new JsonObject();
		astronomy.add("sunrise", place.get("sunrise"));
		astronomy.add("sunset", place.get("sunset"));
		current.add("astronomy", astronomy);
		condition.add("code", place.get("code"));
		condition.addProperty("temperature", temperature(place.get("temperature").getAsDouble(), fahrenheit));
		condition.add("text", place.get("text"));
		current.add("condition", condition);
		for (JsonElement element : place.getAsJsonArray("forecasts")) {
			JsonObject reading = element.getAsJsonObject(), forecast = new JsonObject();
			forecast.addProperty("day", new SimpleDateFormat("EEE", Locale.US).format(day.getTime()));
			forecast.addProperty("date", day.getTimeInMillis() / 1000);
			forecast.addProperty("low", temperature(reading.get("low").getAsDouble(), fahrenheit));
			forecast.addProperty("high", temperature(reading.get("high").getAsDouble(), fahrenheit));
			forecast.add("text", reading.get("text"));
			forecast.add("code", reading.get("code"));
			forecasts.add(forecast);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return Reply.json(reply);
	}

	private static double temperature(double celsius, boolean fahrenheit) {
		return fahrenheit ? Math.round(celsius * 9 / 5 + 32) : celsius;
	}

	/**
	 * The elevation at locations=lat,lon: {"results":[{"latitude","longitude","elevation"}]}, the
	 * form the altitude lookup reads; no results far from every place.
	 */
	private Reply elevation(Request request) throws IOException {
		String[] point = request.get("locations", "0,0").split(",");
		double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
		JsonObject reply = new JsonObject(), place = reading(lat, lon);
		JsonArray results = new JsonArray();
		if (place != null) {
			JsonObject result = new JsonObject();
			result.addProperty("latitude", lat);
			result.addProperty("longitude", lon);
			result.add("elevation", place.get("elevation"));
			results.add(result);
		}
		reply.add("results", results);
		return Reply.json(reply);
	}
}
