package com.co.aldefen.sococa;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** A test that begins behind the licence check, logged in as "user" at the server stand-in. */
public abstract class LoggedInTest {

	protected StandInServer server;

	@Before
	public void loggedIn() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.behindLicence();
		AppTestSupport.loggedInAs("user", "user123");
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
