/*
 * Part of the stand-in for the app's web servers (see Server): the main API (…/kidsapp/mobile.html): accounts, push relay, synced sharing, reports and mail, festival places; and the avatars it was sent.
 */
package server;

final class MainApi {

	private final Server mServer;

	MainApi(Server server) {
		mServer = server;
	}

	Reply handle(Request request) throws Exception {
		return Reply.notFound();
	}
}
