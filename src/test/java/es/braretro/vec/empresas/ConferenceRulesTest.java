/*
 * Checks the conference rules on an app that the base class configures before each test. It covers
 * the facade's refusal of a known id, an unknown id and a time clash, and when a conference counts
 * as active. It also covers the error dialogs of the start-now, schedule and edit screens, which
 * server SMS bodies become stored invitations, and how the conference DAO stores, updates and
 * deletes a conference. The screens are driven through Host and Robolectric shadows. give feeds a
 * picker result back to a screen instead of running the picker, and shown reads the text of the
 * latest dialog.
 */
package es.braretro.vec.empresas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import es.braretro.vec.empresas.activity.CreateNewConferenceNowActivity;
import es.braretro.vec.empresas.activity.CreateNewConferenceScheduledActivity;
import es.braretro.vec.empresas.activity.EditConferenceScheduledActivity;
import es.braretro.vec.empresas.activity.ListGroupsAndContactsActivity;
import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.ConferenceDAO;
import es.braretro.vec.empresas.exception.IdAlreadyUsedException;
import es.braretro.vec.empresas.exception.IdDoesntExistException;
import es.braretro.vec.empresas.exception.ScheduledTimeInUseException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.RawContact;
import stub.Host;
import stub.Phone;
import stub.SmsNetwork;

/**
 * The rules jobs 8-14 rest on: ConferenceFacade's id, clash and active checks, the screens'
 * checks (name, people, the limit of 10, start and end), the receiver's reading of C-/U-/D- SMS,
 * and how DataBaseAccess keeps a conference.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceRulesTest extends ConfiguredAppTest {

	/**
	 * Taken from CalendarJobsTest, so the offsets here use the same hour as the conferences its
	 * helpers build.
	 */
	static final long HOUR = CalendarJobsTest.HOUR;

	ConferenceFacade fac;

	@Before
	public void setUp() throws Exception {
		fac = new ConferenceFacade(app);
	}

	@Test
	public void facadeRefusesAKnownIdAnUnknownOneAndAClashUnlessChecked() throws Exception {
		// book stores a conference at this start, so its id is already taken when the facade is
		// asked to add the same object again.
		long start = CalendarJobsTest.nextMonth(10, 10).getTimeInMillis();
		Conference first = CalendarJobsTest.book(app, "Primera", start, false);
		try {
			fac.addConference(first);
			fail("known id");
		} catch (IdAlreadyUsedException expected) {
		}
		Conference unknown = CalendarJobsTest.conference("Nadie", start, false);
		// Only one conference exists in this fresh store, so id 99 is unknown and the update must
		// be refused.
		unknown.setId(99);
		try {
			fac.updateConference(unknown);
			fail("unknown id");
		} catch (IdDoesntExistException expected) {
		}
		// Half an hour after the booked start falls inside the booked conference.
		Conference clash = CalendarJobsTest.conference("Choque", start + HOUR / 2, false);
		try {
			// With false the overlap is refused. With true, below, the same conference is stored
			// anyway, so the flag decides whether a clash stops scheduling.
			fac.scheduleConference(clash, false);
			fail("clash");
		} catch (ScheduledTimeInUseException expected) {
		}
		// None of the three refusals stored anything; only the first booking remains.
		assertEquals(1, fac.getConferences().size());
		fac.scheduleConference(clash, true);
		assertEquals(2, fac.getConferences().size());
		// Back to back is no clash.
		CalendarJobsTest.book(app, "Antes", start - HOUR, false);
		// Booked an hour earlier, it meets the first one end to start; the count reaching three
		// shows that touching intervals are not a clash.
		assertEquals(3, fac.getConferences().size());
	}

	@Test
	public void activeOnlyBetweenStartAndEnd() {
		long now = System.currentTimeMillis();
		// The start is a second ago; the first assertion shows that the helper's end is still
		// ahead.
		Conference c = CalendarJobsTest.conference("Ahora", now - 1000, false);
		assertTrue(fac.isActiveConference(c));
		// An end one millisecond in the past makes it inactive even though the start has not
		// changed.
		c.setEndTimestamp(now - 1);
		assertFalse(fac.isActiveConference(c));
		// A start one second ahead is not active, even with the end an hour away.
		c.setStartTimestamp(now + 1000);
		c.setEndTimestamp(now + HOUR);
		assertFalse(fac.isActiveConference(c));
	}

	@Test
	public void startNowWithoutPeopleOrNameSaysSo() {
		Activity now = Host.launch(CreateNewConferenceNowActivity.class, null);
		// Pressing start with nobody picked shows the no-contacts error, so people are checked
		// before the name.
		now.findViewById(R.id.newConfBtn).performClick();
		assertEquals(app.getString(R.string.errornocontacts), shown());
		give(now, R.id.sconferencenow_people_btn, "611000000");
		((EditText) now.findViewById(R.id.nconference_description)).setText(" ");
		// With one number but a name of a single space, the no-name error shows, so a blank name
		// counts as no name.
		now.findViewById(R.id.newConfBtn).performClick();
		assertEquals(app.getString(R.string.errornoname), shown());
	}

	@Test
	public void moreThanTenPeopleSaysSoAndNothingStarts() throws Exception {
		Activity now = Host.launch(CreateNewConferenceNowActivity.class, null);
		// Eleven distinct numbers: i from 0 to 10 gives 611000010 up to 611000020.
		for (int i = 0; i < 11; i++)
			give(now, R.id.sconferencenow_people_btn, "6110000" + (10 + i));
		now.findViewById(R.id.newConfBtn).performClick();
		// The shown text is the resource string with the limit 10 appended.
		assertEquals(app.getString(R.string.errormaxcontactsallowed) + "10", shown());
		// The refusal happens before anything is stored.
		assertTrue(fac.getConferences().isEmpty());
	}

	@Test
	public void aNumberWithTheCountryCodeCountsOnceTowardsTheLimit() throws Exception {
		Activity now = Host.launch(CreateNewConferenceNowActivity.class, null);
		for (int i = 0; i < 10; i++)
			give(now, R.id.sconferencenow_people_btn, "6110000" + (10 + i));
		// The eleventh entry is the first number with +34 in front. It counts as the same person,
		// so the total stays at ten and the start goes ahead.
		give(now, R.id.sconferencenow_people_btn, "+34611000010");
		now.findViewById(R.id.newConfBtn).performClick();
		// The screen finishing marks a started conference; exactly one is then stored.
		assertTrue(Host.idleUntil(now::isFinishing, 10000));
		assertEquals(1, fac.getConferences().size());
	}

	@Test
	public void aPastStartAndThenAnEndBeforeTheStartEachSaySoWhenScheduledOrEdited() throws Exception {
		Activity s = Host.launch(CreateNewConferenceScheduledActivity.class, null);
		// One participant, so the save reaches the date checks instead of stopping at the
		// no-contacts error.
		give(s, R.id.sconference_people_btn, "611000000");
		pastStartThenEndBeforeIt(s);
		// The edit screen gets the stored conference read back through the facade, so both screens
		// go through the same two checks.
		Conference c = CalendarJobsTest.book(app, "Antes", CalendarJobsTest.nextMonth(10, 10).getTimeInMillis(), false);
		pastStartThenEndBeforeIt(Host.launch(EditConferenceScheduledActivity.class,
				new Intent().putExtra("conference", fac.getConference(c.getId()))));
	}

	/** A start in the past, then one tomorrow with its end half an hour before it: each says so. */
	void pastStartThenEndBeforeIt(Activity s) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Yesterday's date as the start must be refused before any time is looked at.
		ConferenceJobsTest.setDate(s, R.id.start_date_btn, yesterday);
		s.findViewById(R.id.cncsave_conference_btn).performClick();
		assertEquals(app.getString(R.string.errorstartschedulenovalid), shown());
		// Closes the first error dialog before the second attempt.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Start tomorrow at 10:30 with an end at 10:00 puts the end half an hour before the start.
		ConferenceJobsTest.setDate(s, R.id.start_date_btn, tomorrow);
		ConferenceJobsTest.setTime(s, R.id.start_time_btn, 10, 30);
		ConferenceJobsTest.setTime(s, R.id.end_time_btn, 10, 0);
		s.findViewById(R.id.cncsave_conference_btn).performClick();
		assertEquals(app.getString(R.string.errorendschedulenovalid), shown());
	}

	@Test
	public void onlyCUAndDMessagesWithANumberAreTakenAsInvitations() throws Exception {
		long start = CalendarJobsTest.nextMonth(10, 10).getTimeInMillis();
		// Has the server schedule a conference that names this phone; pbxId is the server's id,
		// which the bodies below carry.
		long pbxId = host.server.scheduleAs("+34600999888", "Reunión", start, start + HOUR, Phone.msisdn);
		// Drains the server's queued SMS so that only the hand-written bodies below reach the app.
		host.server.takeOutbox();
		// An unknown X- prefix, a C- with no number and a D- for a conference the app never held
		// must each leave the store empty.
		SmsNetwork.deliver(app, SmsNetwork.serverSender, "X-" + pbxId);
		SmsNetwork.deliver(app, SmsNetwork.serverSender, "C-abc");
		SmsNetwork.deliver(app, SmsNetwork.serverSender, "D-" + pbxId);
		// Gives the receiver half a second to act before checking that nothing was stored.
		Host.idleFor(500);
		assertTrue(fac.getConferences().isEmpty());

		// Spaces around the number are tolerated: this padded C- body makes the conference appear.
		SmsNetwork.deliver(app, SmsNetwork.serverSender, "C- " + pbxId + " ");
		assertTrue(Host.idleUntil(() -> CalendarJobsTest.stored(fac, pbxId) != null, 5000));
	}

	@Test
	public void storeKeepsAConferenceItsPeopleOwnerAndAlarmAndFreesItsId() throws Exception {
		Phone.addContact("Luis Pérez", "600333444");
		PeopleFacade people = new PeopleFacade(app);
		// Loads the phone book into the app so convertToContact can find Luis by his number.
		people.preloadPhoneContacts();
		Contact luis = people.convertToContact("600333444");
		people.addGroup(new Group("Equipo", new ArrayList<Contact>(Arrays.asList(luis)), new ArrayList<RawContact>()));
		Group team = people.getGroupByName("Equipo");
		// Goes below the facade to the DAO so each stored part can be checked directly.
		ConferenceDAO dao = AbstractDAOFactory.getInstance(app).getConferenceDAO();
		long start = CalendarJobsTest.nextMonth(10, 10).getTimeInMillis();
		// The start is 45,300 ms past start, yet the read-back start below equals start, so those
		// extra 45.3 s are dropped when storing.
		Conference c = new Conference(0, "Guardada", new ArrayList<Contact>(Arrays.asList(luis)),
				new ArrayList<Group>(Arrays.asList(team)), start + 45300, start + HOUR, true);
		c.addRawContact(new RawContact("611222333"));
		c.setPbxConferenceId(1234);
		c.setPbxConferencePhoneNumber("+34910000000,1234");
		c.setCalendarId("1");
		c.setOwner("600999888");
		// The id passed to the constructor is 0; the DAO returns the id it assigned.
		long id = dao.addConference(c);

		Conference back = dao.getConference(id);
		assertEquals("Guardada", back.getDescription());
		assertEquals(start, back.getStartTimestamp());
		assertEquals(1234, back.getPbxConferenceId());
		assertEquals("+34910000000,1234", back.getPbxConferencePhoneNumber());
		assertEquals("1", back.getCalendarId());
		assertTrue(back.isInvitation());
		assertEquals("600999888", back.getOwner());
		assertEquals("600333444", back.getContacts().iterator().next().getPhoneNumber());
		assertEquals("611222333", back.getRawContacts().iterator().next().getPhoneNumber());
		assertEquals("Equipo", back.getGroups().iterator().next().getName());
		// The conference is listed as having an alarm pending.
		assertEquals(Arrays.asList(id), dao.getAlarmConferencesPending());
		// The conference can also be found by the server id set above.
		assertEquals(id, dao.getConferenceByPbxConferenceId(1234).getId());

		// Clearing the raw contacts and the alarm and then updating removes both from the store.
		back.setRawContacts(new ArrayList<RawContact>());
		back.setAlarm(false);
		dao.updateConference(back);
		assertTrue(dao.getConference(id).getRawContacts().isEmpty());
		assertTrue(dao.getAlarmConferencesPending().isEmpty());

		// This second conference takes the id after the first, as the last assertion shows.
		long second = dao.addConference(CalendarJobsTest.conference("Otra", start + 2 * HOUR, false));
		// Deleting the first frees its id: the next add reuses it, even though a higher id is
		// already taken.
		dao.deleteConference(back);
		assertNull(dao.getConference(id));
		assertEquals(id, dao.addConference(CalendarJobsTest.conference("Hueco", start + 4 * HOUR, false)));
		assertEquals(id + 1, second);
	}

	// ---- helpers ----

	/** Hands the screen what the picker returns for a typed number. */
	static void give(Activity screen, int peopleButton, String number) {
		// Pressing the people button must start the picker, which is checked and then
		// short-circuited.
		screen.findViewById(peopleButton).performClick();
		Intent asked = shadowOf(screen).getNextStartedActivity();
		assertEquals(ListGroupsAndContactsActivity.class.getName(), asked.getComponent().getClassName());
		// Delivers RESULT_OK with a RawContact for the number, as if it had been typed in the
		// picker.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra(ListGroupsAndContactsActivity.RAWCONTACT_SELECTED_KEY, new RawContact(number)));
	}

	/** The text of the dialog on screen. */
	static String shown() {
		// Reads R.id.text of the latest dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

}
