package es.braretro.vec.empresas.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import stub.ServerStub;
import stub.SmsNetwork;

@RunWith(RobolectricTestRunner.class)
public class AutoConfigurationProxyTest {

	private ServerStub server;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() {
		server = ServerStub.start();
	}

	@After
	public void tearDown() {
		worker.shutdownNow();
		server.stop();
	}

	@Test
	public void unknownDeviceNeedsItsNumber() {
		server.setDeviceNumber(null);
		assertCode(511, () -> new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15"));
	}

	@Test
	public void renewalKeepsNumberAndUnknownTokenGives1000() throws Exception {
		server.setDeviceNumber("+34600100200");
		AutoConfigurationData acData = new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15");
		assertEquals("34600100200", acData.application.msisdn);
		assertTrue(acData.auth.token.length() > 0);
		assertTrue(acData.validity > System.currentTimeMillis());

		AutoConfigurationData renewed = new AutoConfigurationProxy().doRenewAutoConfigurationValidity(acData, "m", "d", "Android 15");
		assertNull(renewed.application.msisdn);
		assertTrue(renewed.validity > System.currentTimeMillis());

		server.forgetTokens();
		assertCode(1000, () -> new AutoConfigurationProxy().doRenewAutoConfigurationValidity(acData, "m", "d", "Android 15"));
	}

	@Test
	public void otpBySmsConfirmsTheNumber() throws Exception {
		Future<AutoConfigurationData> result = configure("600 100 201");
		String[] sms = takeSms();
		assertEquals("34600100201", sms[0]);
		SmsNetwork.deliver(RuntimeEnvironment.getApplication(), SmsNetwork.serverSender, sms[1]);
		AutoConfigurationData acData = result.get(10, TimeUnit.SECONDS);
		assertEquals("34600100201", acData.application.msisdn);
		assertTrue(acData.auth.token.length() > 0);
	}

	@Test
	public void wrongOtpGives511() throws Exception {
		Future<AutoConfigurationData> result = configure("600100201");
		assertTrue(takeSms()[1].startsWith("ece:"));
		SmsNetwork.deliver(RuntimeEnvironment.getApplication(), SmsNetwork.serverSender, "ece:wrong");
		try {
			result.get(10, TimeUnit.SECONDS);
			fail("configured with a wrong OTP");
		} catch (ExecutionException e) {
			assertEquals(511, ((EasyConferenceException) e.getCause()).getErrorCode());
		}
	}

	@Test
	public void missingOtpGives511() throws Exception {
		System.setProperty("vec.otp.wait", "300");
		try {
			assertCode(511, () -> new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15", "600100201"));
		} finally {
			System.clearProperty("vec.otp.wait");
		}
	}

	@Test
	public void serverDownGives500() {
		server.stop();
		assertCode(500, () -> new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15"));
	}

	private Future<AutoConfigurationData> configure(final String msisdn) {
		return worker.submit(() -> new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15", msisdn));
	}

	/** Waits for the server's one SMS. */
	private String[] takeSms() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			List<String[]> out = server.takeOutbox();
			if (!out.isEmpty()) {
				assertEquals(1, out.size());
				return out.get(0);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no SMS sent");
	}

	interface Call {
		Object run() throws EasyConferenceException;
	}

	static void assertCode(int code, Call call) {
		try {
			call.run();
			fail("no error " + code);
		} catch (EasyConferenceException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
