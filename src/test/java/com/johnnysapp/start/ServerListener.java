package com.johnnysapp.start;

import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;

import server.Server;

/**
 * Starts the stand-in for the app's web servers (stubs/server) before the tests and points the app
 * at it; its files and outbox go to target/server-test (system property server.state).
 */
public class ServerListener extends RunListener {
	public ServerListener() throws IOException {
		Server.forTheApp(new File("target/server-test"));
	}
}
