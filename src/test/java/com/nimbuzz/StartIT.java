package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import stubs.AnalyticsStub;

public class StartIT {

	@Test
	public void startSendsTheAnalyticsReport() throws Exception {
		AnalyticsStub analytics = new AnalyticsStub(0);
		try (Emulator midlet = Emulator.start(Collections.singletonMap("Flurry-Report-URL",
				"http://127.0.0.1:" + analytics.getPort() + "/aar.do"))) {
			assertTrue("no analytics report arrived", Emulator.await(() -> !analytics.getReports().isEmpty()));
			AnalyticsStub.Report report = analytics.getReports().get(0);
			assertEquals("YOUR_FLURRY_API_KEY", report.apiKey);
			assertEquals("1.0.0", report.versionName);
		} finally {
			analytics.stop();
		}
	}
}
