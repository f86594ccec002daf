/*
 * Stands in for the app's web servers, which are example hosts that can't be had here: the
 * vendor's main API and store, its content catalogues, crash reports and update manifests, and the
 * weather and elevation look-ups. A plain HTTP server on 127.0.0.1, written from what the app's own
 * code sends and reads (each call's request and reply as the app builds and parses them). Its state
 * is kept in memory; the files it is sent (avatars, voice messages, attachments) and its outbox
 * (mails, crash reports, feedback) go to the state folder it is given; the catalogues it serves are
 * plain data files in stubs/server/data.
 *
 * Point the app at it with the system property server=http://127.0.0.1:PORT (Http.address).
 * Run on its own: java server.Server [port] [state folder] [data folder].
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

	/** Where the files it is sent and its outbox go. */
	public final File state;
	/** Where the catalogues it serves come from. */
	public final File data;
	/** The accounts of the main API, which the store's login check uses too. */
	public final Accounts accounts = new Accounts();
	/** Pushes relayed to each recipient (a phone number or a push token); no push service delivers them here. */
	private final Map<String, List<Map<String, String>>> mPushes = new LinkedHashMap<>();

	private final MainApi mMain = new MainApi(this);
	private final StoreApi mStore = new StoreApi(this);
	final Catalogues catalogues = new Catalogues(this);
	private final HttpServer mHttp;

	private Server(int port, File state, File data) throws IOException {
		this.state = state;
		this.data = data;
		state.mkdirs();
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mHttp.createContext("/", this::serve);
		mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "server");
			thread.setDaemon(true);
			return thread;
		}));
		mHttp.start();
	}

	/** Starts a server on that port of 127.0.0.1 (0: any free one). */
	public static Server start(int port, File state, File data) throws IOException {
		return new Server(port, state, data);
	}

	public static void main(String[] args) throws IOException {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "target/server"), new File(args.length > 2 ? args[2] : "stubs/server/data"));
		System.out.println("serving at " + server.url() + "; start the app with -Dserver=" + server.url());
	}

	/**
	 * Starts a server on a free port for the app run in this JVM, with its state in that folder,
	 * and points the app at it (the "server" setting), unless the setting names a server already.
	 */
	public static void forTheApp(File state) throws IOException {
		if (System.getProperty("server", "").isEmpty()) {
			System.setProperty("server", start(0, state, new File("stubs/server/data")).url());
			System.setProperty("server.state", state.getPath());
		}
	}

	/** The value of the app's "server" setting for this server. */
	public String url() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort();
	}

	public void stop() {
		mHttp.stop(0);
	}

	/** Keeps a push for the recipient (a phone number or a push token). */
	public synchronized void push(String to, Map<String, String> data) {
		mPushes.computeIfAbsent(to, k -> new ArrayList<>()).add(data);
	}

	/** The pushes kept for the recipient. */
	public synchronized List<Map<String, String>> pushes(String to) {
		return new ArrayList<>(mPushes.getOrDefault(to, new ArrayList<>()));
	}

	/** Writes a file into the state folder (a sub-folder and a name) and gives it back. */
	public File keep(String folder, String name, byte[] bytes) throws IOException {
		File file = new File(new File(state, folder), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = Request.read(exchange);
			String path = request.path;
			if (path.startsWith("/kidsapp/store/") || path.startsWith("/assets/audios/")) reply = mStore.handle(request);
			else if (path.equals("/kidsapp/mobile.html") || path.startsWith("/kidsapp/assets/avatar/")) reply = mMain.handle(request);
			else reply = catalogues.handle(request);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, "error:" + e);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}
}
