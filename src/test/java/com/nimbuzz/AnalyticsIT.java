package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.AnalyticsStub;
import stubs.XmppServer;

public class AnalyticsIT {

	@Test
	public void anEventLoggedInUseIsReportedOnTheNextStart() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		AnalyticsStub analytics = new AnalyticsStub(0);
		File home = Files.createTempDirectory("analytics").toFile();
		Map<String, String> settings = Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort());
		settings.put("Flurry-Report-URL", "http://127.0.0.1:" + analytics.getPort() + "/aar.do");
		try {
			try (Emulator midlet = Emulator.start(settings, home)) {
				midlet.login("alice", "secret");
				midlet.awaitContactList();
				// the own row's menu: Name, Status > Away
				midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
				Thread.sleep(1000);
				// the menu's last row: Exit, confirmed
				midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
						Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
				// ended: the host shows its launcher
				midlet.awaitScreen("List");
			}
			try (Emulator midlet = Emulator.start(settings, home)) {
				assertTrue(analytics.getReports().toString(), Emulator.await(() -> analytics.getReports().toString()
						.contains("onPresenceUpdateState=1")));
			}
		} finally {
			Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			analytics.stop();
			www.stop(0);
			server.stop();
		}
	}
}
