/*
 * Runs a fresh ServerStub around each test and checks the error codes that the proxies raise. One
 * test expects code 511 when auto-configuration gets no OTP. The other makes the server refuse a
 * conference and expects the server's own code, 13004, on the EasyConferenceException.
 */
package es.braretro.vec.empresas.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import stub.ServerStub;

/**
 * The error paths of the proxies that the job tests do not take: an OTP that never arrives, and a
 * conference that the server refuses with its code.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyErrorsTest {

	private ServerStub server;

	@Before
	public void setUp() {
		server = ServerStub.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void missingOtpGives511() {
		// Cleared in the finally block, so later tests run without this property whether the call
		// throws or not.
		System.setProperty("vec.otp.wait", "300");
		try {
			new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15", "600100201");
			fail("configured without an OTP");
		} catch (EasyConferenceException e) {
			assertEquals(511, e.getErrorCode());
		} finally {
			System.clearProperty("vec.otp.wait");
		}
	}

	@Test
	public void aRefusedConferenceGivesTheServersCode() throws Exception {
		// The device number is set before configuring, so the three-argument configuration
		// succeeds and yields the msisdn used below.
		server.setDeviceNumber("+34600100200");
		AutoConfigurationData acData = new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15");
		long now = System.currentTimeMillis();
		ArrayList<Contact> people = new ArrayList<Contact>();
		people.add(new Contact("1", "A", "600000001"));
		// The start time is two hours ahead and the end only one hour ahead, which the server
		// refuses with code 13004.
		Conference c = new Conference(0, "Budget", people, new ArrayList<Group>(), now + 7200000L, now + 3600000L);
		try {
			new EasyConferenceProxy(acData.application.msisdn, "Ana", acData).scheduleConference(c);
			fail("scheduled an end before its start");
		} catch (EasyConferenceException e) {
			assertEquals(13004, e.getErrorCode());
		}
	}
}
