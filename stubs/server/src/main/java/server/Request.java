/*
 * Part of the stand-in for the app's web servers (see Server): one request, its parameters from
 * the query string and from the text parts of a multipart/form-data body, and its file parts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Request {

	/** A file part of a multipart body. */
	public static final class Part {
		public final String name, filename;
		public final byte[] bytes;

		Part(String name, String filename, byte[] bytes) {
			this.name = name;
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	public final String method, path;
	/** scheme://host:port of this server as the app addressed it. */
	public final String base;
	public final Map<String, List<String>> params = new LinkedHashMap<>();
	public final List<Part> files = new ArrayList<>();

	private Request(String method, String path, String base) {
		this.method = method;
		this.path = path;
		this.base = base;
	}

	static Request read(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				"http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()));
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				request.add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (boundary != null && type.startsWith("multipart/") && boundary.find()) request.readParts(body, boundary.group(1));
		return request;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private void add(String name, String value) {
		params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	/** Splits a multipart/form-data body at its boundary; text parts become parameters, file parts files. */
	private void readParts(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int from = start + delimiter.length;
			if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break;
			from += 2; // CRLF after the boundary
			int next = indexOf(body, delimiter, from);
			if (next < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			if (headersEnd < 0 || headersEnd > next) break;
			String headers = new String(body, from, headersEnd - from, StandardCharsets.ISO_8859_1);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write(body, headersEnd + 4, Math.max(0, next - 2 - (headersEnd + 4))); // less the CRLF before the boundary
			String name = header(headers, "name"), filename = header(headers, "filename");
			if (filename != null) {
				files.add(new Part(name, filename, content.toByteArray()));
			} else if (name != null) {
				Matcher charset = Pattern.compile("(?i)charset=([\\w-]+)").matcher(headers);
				add(name, new String(content.toByteArray(), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String header(String headers, String attribute) {
		Matcher m = Pattern.compile("(?i)[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** The parameter's (first) value, or null. */
	public String get(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** The parameter's (first) value, or the default. */
	public String get(String name, String otherwise) {
		String value = get(name);
		return value != null ? value : otherwise;
	}

	/** Every value of the parameter (none: an empty list). */
	public List<String> all(String name) {
		return params.getOrDefault(name, new ArrayList<>());
	}

	/** The (first) file part of that name, or null. */
	public Part file(String name) {
		for (Part part : files) if (part.name.equals(name)) return part;
		return null;
	}
}
