/*
 * Part of the stand-in for the app's web servers (see Server): one reply, its status, type and body.
 */
package server;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Reply {
	public final int status;
	public final String type;
	public final byte[] body;

	private Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	/** Plain text, status 200 (the app's text replies: "success:…", "error:…"). */
	public static Reply text(String text) {
		return status(200, text);
	}

	public static Reply status(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply json(JsonElement json) {
		return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The file's bytes, or 404 when there is none. */
	public static Reply file(File file) throws IOException {
		if (!file.isFile()) return notFound();
		String type = Files.probeContentType(file.toPath());
		return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	public static Reply notFound() {
		return status(404, "error:Not found");
	}
}
