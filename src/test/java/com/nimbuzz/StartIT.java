package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import stubs.AnalyticsStub;
import stubs.XmppServer;

public class StartIT {

	@Test
	public void startDownloadsTheChosenLanguageAndReportsToAnalytics() throws Exception {
		AnalyticsStub web = new AnalyticsStub(0, new File(new File(System.getProperty("midlet.jad")).getParentFile(), "www"));
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), web.getPort()))) {
			midlet.awaitScreen("List");
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
			assertTrue("no analytics report arrived", Emulator.await(() -> !web.getReports().isEmpty()));
			AnalyticsStub.Report report = web.getReports().get(0);
			assertEquals("YOUR_FLURRY_API_KEY", report.apiKey);
			assertEquals("1.0.0", report.versionName);
		} finally {
			server.stop();
			web.stop();
		}
	}
}
