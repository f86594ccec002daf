/*
 * Part of the stand-in for the app's web servers (see Server): the content catalogues and look-ups: crash reports and feedback, festivals, greetings and templates, lullabies, prayers, milestone contents, web links, update manifests, weather and elevation.
 */
package server;

final class Catalogues {

	private final Server mServer;

	Catalogues(Server server) {
		mServer = server;
	}

	Reply handle(Request request) throws Exception {
		return Reply.notFound();
	}
}
