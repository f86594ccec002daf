/*
 * Part of the stand-in for the app's web servers (see Server): the store (…/kidsapp/store/mobile.html, action=orders): stores, orders, order messages and their voice files.
 */
package server;

final class StoreApi {

	private final Server mServer;

	StoreApi(Server server) {
		mServer = server;
	}

	Reply handle(Request request) throws Exception {
		return Reply.notFound();
	}
}
