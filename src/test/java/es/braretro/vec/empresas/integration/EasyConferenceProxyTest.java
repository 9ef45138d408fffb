package es.braretro.vec.empresas.integration;

import static es.braretro.vec.empresas.integration.AutoConfigurationProxyTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.RawContact;
import stub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class EasyConferenceProxyTest {

	private static final long HOUR = 3600000L;

	private ServerStub server;
	private EasyConferenceProxy proxy;

	@Before
	public void setUp() throws Exception {
		server = ServerStub.start();
		server.setDeviceNumber("+34600100200");
		AutoConfigurationData acData = new AutoConfigurationProxy().doFirstAutoConfiguration("m", "d", "Android 15");
		proxy = new EasyConferenceProxy(acData.application.msisdn, "Ana", acData);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void scheduleUpdateCancelTellParticipants() throws Exception {
		Group group = new Group(7, "Team", new ArrayList<Contact>(), new ArrayList<RawContact>(Arrays.asList(new RawContact("600000003"))));
		Conference c = conference("Budget", 2 * HOUR, 3 * HOUR, group, "+34600000001", "600000002");
		proxy.scheduleConference(c);
		assertTrue(c.getPbxConferenceId() > 0);
		assertTrue(c.getPbxConferencePhoneNumber().endsWith("," + c.getPbxConferenceId()));
		assertEquals("[34600000001 C-, 34600000002 C-, 34600000003 C-]", sms(c));

		c.setGroups(new ArrayList<Group>());
		c.addRawContact(new RawContact("600000004"));
		proxy.updateScheduledConference(c);
		assertEquals("[34600000001 U-, 34600000002 U-, 34600000004 C-, 34600000003 D-]", sms(c));

		c.setContacts(null);
		c.setGroups(null);
		proxy.cancelScheduledConference(c);
		assertEquals("[34600000001 D-, 34600000002 D-, 34600000004 D-]", sms(c));
		assertCode(13005, () -> proxy.getElement("" + c.getPbxConferenceId()));
	}

	@Test
	public void endBeforeStartIsRefused() {
		assertCode(13004, () -> { proxy.scheduleConference(conference("Budget", 3 * HOUR, 2 * HOUR, null, "600000001")); return null; });
	}

	@Test
	public void unknownPbxIdIsRefused() {
		Conference c = conference("Budget", 2 * HOUR, 3 * HOUR, null, "600000001");
		c.setPbxConferenceId(999999);
		assertCode(13005, () -> { proxy.endConference(c); return null; });
	}

	@Test
	public void someoneElsesConferenceIsAnInvitation() throws Exception {
		long now = System.currentTimeMillis();
		long pbxId = server.scheduleAs("600999888", "Review", now + HOUR, now + 2 * HOUR, "600100200", "600000001");
		Conference own = conference("Mine", HOUR, 2 * HOUR, null, "600000001");
		proxy.startConference(own);

		Conference c = proxy.getElement("" + pbxId);
		assertTrue(c.isInvitation());
		assertEquals("600999888", c.getOwner());
		assertEquals("Review", c.getDescription());
		assertEquals(now + HOUR, c.getStartTimestamp());
		assertEquals(Arrays.asList(new RawContact("600100200"), new RawContact("600000001")), c.getRawContacts());
		c.getContacts().add(new Contact("1", "A", "600000001"));

		List<Conference> list = proxy.getListByParticipant();
		assertEquals(2, list.size());
		assertEquals(pbxId, list.get(0).getPbxConferenceId());
		assertTrue(list.get(0).isInvitation());
		assertFalse(list.get(1).isInvitation());
		assertEquals(own.getPbxConferencePhoneNumber(), list.get(1).getPbxConferencePhoneNumber());
	}

	private static Conference conference(String description, long start, long end, Group group, String... numbers) {
		long now = System.currentTimeMillis();
		List<Group> groups = new ArrayList<Group>();
		if (group != null) groups.add(group);
		Conference c = new Conference(0, description, new ArrayList<Contact>(Arrays.asList(new Contact("1", "A", numbers[0]))), groups, now + start, now + end);
		for (int i = 1; i < numbers.length; i++) c.addRawContact(new RawContact(numbers[i]));
		return c;
	}

	/** The outbox as "to body-prefix" for this conference. */
	private String sms(Conference c) {
		List<String> out = new ArrayList<String>();
		for (String[] m : server.takeOutbox()) {
			assertEquals(c.getPbxConferenceId(), Long.parseLong(m[1].substring(2)));
			out.add(m[0] + " " + m[1].substring(0, 2));
		}
		return out.toString();
	}
}
