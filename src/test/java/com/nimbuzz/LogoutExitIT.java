package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class LogoutExitIT {

	@Test
	public void aliceLogsOutThenLogsInAgainAndExits() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertTrue(Emulator.await(() -> server.getSessions().size() == 1));
			logOut(midlet);
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().isEmpty()));
			// the saved ID and password log in again; Menu, Exit, Exit
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			assertTrue(Emulator.await(() -> server.getSessions().size() == 1));
			midlet.keys(Emulator.SOFT_LEFT);
			for (int i = 0; i < 8; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE, Emulator.SOFT_LEFT);
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().isEmpty()));
			assertTrue(midlet.output(), Emulator.await(() -> midlet.output().contains("notifyDestroyed")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/** Menu, Settings, Account, Log out, Yes: the login form. */
	static void logOut(Emulator midlet) throws Exception {
		SettingsIT.openSettings(midlet);
		midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
		midlet.awaitScreen("LoginScreen");
	}
}
