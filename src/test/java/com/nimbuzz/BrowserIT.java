package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.AnalyticsStub;
import stubs.XmppServer;

public class BrowserIT {

	@Test
	public void aliceBrowsesFollowsALinkGoesBackAndSubmitsAForm() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		AnalyticsStub web = new AnalyticsStub(0, new File(new File(System.getProperty("midlet.jad")).getParentFile(), "www"));
		Map<String, String> settings = Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort());
		settings.put("Nimbuzz-Browser-URL", "http://127.0.0.1:" + web.getPort() + "/browser/index.html");
		try (Emulator midlet = Emulator.start(settings)) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// menu: Add contact, Refresh contact list, Show, Search contacts, View, Messages, Browser
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
					Emulator.DOWN, Emulator.SOFT_LEFT);
			midlet.awaitScreen("BrowserScreen");
			assertTrue(web.getRequests().toString(), Emulator.await(() -> web.getRequests().contains("GET /browser/dot.png")));
			// a roster update from another client: the contact list's refresh 10 s later leaves the browser in use
			server.openSession("alice");
			server.sendAs("alice", "<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='carol@messenger.example'/></query></iq>");
			Thread.sleep(12000);
			// the first link: the second page
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			assertTrue(web.getRequests().toString(), Emulator.await(() -> web.getRequests().contains("GET /browser/second.html")));
			// back (the browser menu's first row) to the home page
			Thread.sleep(1000);
			midlet.keys(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
			assertTrue(web.getRequests().toString(), Emulator.await(() -> web.getRequests().lastIndexOf("GET /browser/index.html") > web.getRequests().indexOf("GET /browser/second.html")));
			// the second link: the form; its text field gets "bob", then Send
			Thread.sleep(1000);
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			assertTrue(web.getRequests().toString(), Emulator.await(() -> web.getRequests().contains("GET /browser/form.html")));
			Thread.sleep(1000);
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			midlet.text("bob");
			midlet.command("OK");
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			assertTrue(web.getSubmissions().toString(), Emulator.await(() -> web.getSubmissions().contains("POST name=bob&news=yes")));
			// back to the form, Send again, and back again: the form once more
			Thread.sleep(1000);
			midlet.keys(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
			assertTrue(web.getRequests().toString(), Emulator.await(() -> web.getRequests().lastIndexOf("GET /browser/form.html") > web.getRequests().indexOf("POST /echo")));
			Thread.sleep(1000);
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			assertTrue(web.getSubmissions().toString(), Emulator.await(() -> web.getSubmissions().size() == 2));
			Thread.sleep(1000);
			midlet.keys(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
			assertTrue(web.getRequests().toString(), Emulator.await(() -> web.getRequests().lastIndexOf("GET /browser/form.html") > web.getRequests().lastIndexOf("POST /echo")));
			assertEquals("BrowserScreen", midlet.screen());
		} finally {
			web.stop();
			www.stop(0);
			server.stop();
		}
	}
}
