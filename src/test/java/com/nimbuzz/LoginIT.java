package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class LoginIT {

	@Test
	public void aliceLogsInOverTcpToTheContactList() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().size() == 1
					&& server.getSessions().get(0).matches("alice@messenger.example/\\S+ tcp")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void anEmptyFieldIsNamedAndItsNoticeGoesBackToTheForm() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.awaitScreen("List");
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
			midlet.submitLogin("bob", "");
			midlet.awaitScreen("InfoScreen");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("LoginScreen");
			// the name entered is still there
			assertEquals("bob", midlet.send("static unnamed.AppController getCurrentScreen userField getText()"));
			assertTrue(server.getSessions().isEmpty());
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
