package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ConnectionTestIT {

	@Test
	public void theServerIsReachedBeforeTheLoginFormIsShown() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.awaitScreen("List");
			assertEquals(0, server.getConnectionCount());
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
			// the test connection opened the stream and was closed again, without a login
			assertEquals(1, server.getConnectionCount());
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().isEmpty()));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void theLoginFormStaysOnceTheStartUpTimeoutHasPassed() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		Map<String, String> settings = Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort());
		settings.put("TcpTimeoutValue", "2");
		try (Emulator midlet = Emulator.start(settings)) {
			midlet.awaitScreen("List");
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
			Thread.sleep(5000);
			assertEquals("LoginScreen", midlet.screen());
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void withTheServerDownRetryAndBackLeadToTheLoginFormWhoseOkLogsInOnceItIsUp() throws Exception {
		int tcpPort, boshPort;
		try (ServerSocket one = new ServerSocket(0); ServerSocket two = new ServerSocket(0)) {
			tcpPort = one.getLocalPort();
			boshPort = two.getLocalPort();
		}
		HttpServer www = Emulator.serveWww();
		Map<String, String> settings = Emulator.servers(tcpPort, boshPort, www.getAddress().getPort());
		settings.put("TcpTimeoutValue", "3");
		settings.put("HttpTimeoutValue", "3");
		XmppServer server = null;
		try (Emulator midlet = Emulator.start(settings)) {
			midlet.awaitScreen("List");
			midlet.select(0);
			// "No network connection could be opened": Retry
			assertTrue(Emulator.await(() -> startUpState(midlet).equals("2")));
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("LoginScreen");
			// a login that can't connect ends on "Urgh, the connection attempt ... failed": Back, then the settings' Back
			midlet.submitLogin("alice", "secret");
			assertTrue(Emulator.await(() -> startUpState(midlet).equals("9")));
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("AccountScreen");
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("LoginScreen");
			server = XmppServer.start(new File("stubs/users.properties"), tcpPort, boshPort);
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			// the own row shows the own status, not "Offline"
			assertEquals("false", midlet.send("static unnamed.AppController getInstance offline"));
			XmppServer up = server;
			assertTrue(Emulator.await(() -> up.getSessions().toString().contains("alice@messenger.example/")));
			// the server goes away (the session is down), fails a reconnection and comes back: the session is up again
			server.stop();
			assertTrue(Emulator.await(() -> value(midlet, "static unnamed.AppController getInstance connected").equals("false")));
			Thread.sleep(3000);
			server = XmppServer.start(new File("stubs/users.properties"), tcpPort, boshPort);
			XmppServer again = server;
			assertTrue(Emulator.await(() -> again.getSessions().toString().contains("alice@messenger.example/")));
			assertTrue(Emulator.await(() -> value(midlet, "static unnamed.AppController getInstance offline").equals("false")));
			midlet.awaitContactList();
		} finally {
			www.stop(0);
			if (server != null) {
				server.stop();
			}
		}
	}

	/** The state of the start-up screen while it is shown. */
	private static String startUpState(Emulator midlet) {
		return value(midlet, "static unnamed.AppController getInstance getDisplay() getCurrent() getState()");
	}

	/** The answer to a driver's command, empty when it failed. */
	static String value(Emulator midlet, String command) {
		try {
			return midlet.send(command);
		} catch (Throwable e) {
			return "";
		}
	}
}
