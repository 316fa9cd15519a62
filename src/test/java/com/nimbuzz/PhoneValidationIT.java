package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class PhoneValidationIT {

	@Test
	public void aliceGivesHerPhoneNumberAndValidatesItWithTheSmsCode() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// Menu, Settings, Account, Phone number
			midlet.keys(Emulator.SOFT_LEFT);
			for (int i = 0; i < 7; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("AccountScreen");
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			Thread.sleep(1000);
			// the country (first of the list) and the number
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
			midlet.text("+12025550123");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue("no SMS code was sent", Emulator.await(() -> server.getSmsCode("alice") != null));
			assertEquals("+12025550123", server.getPhone("alice"));
			midlet.awaitScreen("InfoScreen");
			midlet.keys(Emulator.SOFT_LEFT);
			// Push SMS (below the Camera row): activate, the number, the code
			for (int i = 0; i < 9; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("SettingsScreen");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
			Thread.sleep(1000);
			midlet.keys(Emulator.FIRE);
			midlet.text(server.getSmsCode("alice"));
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(server.getPhone("alice"), Emulator.await(() -> "+12025550123 verified".equals(server.getPhone("alice"))));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
