/*
 * Drives the conference screens under Robolectric through clicks, dialogs and pickers, the way a
 * user would: start now, schedule, edit, cancel, clone, past conferences, the list and SMS
 * invitations. Each test then checks the same outcome in several places. These are the local store
 * through ConferenceFacade, the server's copy through server(), the phone calendar through
 * events(), and the shadow AlarmManager and NotificationManager. setUp adds one contact and a
 * calendar called "Personal" and loads contacts into the app before each test. The helpers at the
 * end fall into two groups: open, pick, conflict, setDate and setTime act as the user, while
 * schedule, past, invite and update create conferences.
 */
package es.braretro.vec.empresas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import es.braretro.vec.empresas.activity.AndroidCalendarActivity;
import es.braretro.vec.empresas.activity.CreateNewConferenceNowActivity;
import es.braretro.vec.empresas.activity.CreateNewConferenceScheduledActivity;
import es.braretro.vec.empresas.activity.EditConferenceScheduledActivity;
import es.braretro.vec.empresas.activity.ListConferencesActivity;
import es.braretro.vec.empresas.activity.ViewInvitationConferenceActivity;
import es.braretro.vec.empresas.activity.ViewPreviousConferenceActivity;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.view.CalendarMonthView;
import stub.Host;
import stub.Phone;
import stub.SmsNetwork;

/**
 * Jobs 8-14: start now, schedule, edit/end/cancel/clone, past conferences, the list, invitations
 * by SMS and the invitation screen, from the calendar and the app's screens, with participants
 * picked in the app's picker, against the server, phone and SMS stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConferenceJobsTest extends ConfiguredAppTest {

	static final long HOUR = CalendarJobsTest.HOUR;
	/**
	 * The organiser number used for server calls made as someone else. Stored invitations record
	 * it as owner without its leading "+34".
	 */
	static final String OTHER = "+34600999888";

	/**
	 * Rebuilt in setUp for each test.
	 */
	ConferenceFacade fac;
	/**
	 * Id of the "Personal" calendar. Conferences keep calendar ids as strings, so it is compared
	 * as "" + personal.
	 */
	long personal;
	/**
	 * Contact id of the one person added in setUp, used to attach a photo.
	 */
	long luis;

	@Before
	public void setUp() throws Exception {
		luis = Phone.addContact("Luis Pérez", "600333444");
		personal = Phone.addCalendar("Personal");
		// Runs after the contact is added, so the app's picker can find it by search.
		new PeopleFacade(app).preloadPhoneContacts();
		fac = new ConferenceFacade(app);
	}

	// ---- job 8 ----

	@Test
	public void startNowFromTheCalendarStartsStoresAndDials() throws Exception {
		Phone.addContact("Oficina", "910123456");
		PeopleFacade people = new PeopleFacade(app);
		people.preloadPhoneContacts();
		// A group holding the second contact, so the conference gets one participant picked
		// directly and one through a group.
		people.addGroup(new Group("Equipo", new ArrayList<Contact>(Arrays.asList(people.convertToContact("910123456"))),
				new ArrayList<RawContact>()));
		AndroidCalendarActivity cal = Host.launch(AndroidCalendarActivity.class, null);
		Activity now = open(cal, R.id.confNowBtn);
		((EditText) now.findViewById(R.id.nconference_description)).setText("Ya");
		pick(now, R.id.sconferencenow_people_btn, "Luis");
		// Picks are cumulative: the server's participant list ends up with the direct contact
		// first and the group member second.
		pick(now, R.id.sconferencenow_people_btn, "Equipo");
		now.findViewById(R.id.newConfBtn).performClick();
		// Saving runs asynchronously, so the test waits up to ten seconds for the screen to
		// finish.
		assertTrue(Host.idleUntil(now::isFinishing, 10000));

		Conference c = only(fac.getConferences());
		assertEquals("Ya", c.getDescription());
		// Only the directly picked person is stored among contacts. The group is kept on its own
		// list, checked below.
		assertEquals("600333444", fac.getConference(c.getId()).getContacts().iterator().next().getPhoneNumber());
		// The dial intent appears only once the start-now screen's result reaches the calendar.
		Host.returnResult(cal, now);
		Intent call = shadowOf(cal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + c.getPbxConferencePhoneNumber(), call.getData().toString());
		assertEquals("Ya", server(c.getPbxConferenceId()).getString("description"));
		assertEquals("[\"600333444\",\"910123456\"]", server(c.getPbxConferenceId()).getJSONArray("participants").toString());
		assertEquals("Equipo", fac.getConference(c.getId()).getGroups().iterator().next().getName());
		// Back from the call, the running conference opens.
		shadowOf(cal).receiveResult(call, Activity.RESULT_OK, null);
		assertEquals(EditConferenceScheduledActivity.class, Host.follow(cal).getClass());
	}

	@Test
	public void startNowIntoAClashListsTheClashesOfEachTryUnticked() throws Exception {
		// Booked a minute ahead, so starting a conference now clashes with it.
		Conference first = CalendarJobsTest.book(app, "Primera", System.currentTimeMillis() + 60000, false);
		Activity now = Host.launch(CreateNewConferenceNowActivity.class, null);
		((EditText) now.findViewById(R.id.nconference_description)).setText("Ya");
		pick(now, R.id.sconferencenow_people_btn, "Luis");
		ListView list = conflict(now, R.id.newConfBtn);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.conferencecheck)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
		// An invitation two minutes ahead, so the second try clashes with two conferences.
		invite("Ajena", System.currentTimeMillis() + 120000);
		list = conflict(now, R.id.newConfBtn);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertFalse("a new try starts unticked", ((CheckBox) row.findViewById(R.id.conferencecheck)).isChecked());
		((CheckBox) row.findViewById(R.id.conferencecheck)).setChecked(true);
		// Passing the ticked row as convertView for row 1 checks that the adapter sets each row's
		// tick from its own conference.
		assertFalse("a reused row shows its conference unticked",
				((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.conferencecheck)).isChecked());
		// Row 0 is ticked, so OK cancels that conference and the new one is started.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertTrue(Host.idleUntil(now::isFinishing, 10000));

		// The server answers with code 13005 for the cancelled one, the same answer the cancel
		// test expects.
		assertEquals(13005, server(first.getPbxConferenceId()).getInt("code"));
		// What is left is the invitation and the conference just started.
		assertEquals(2, fac.getConferences().size());
	}

	// ---- job 9 ----

	@Test
	public void scheduleStoresItOnServerPhoneCalendarAndAlarm() throws Exception {
		// Scheduled with the alarm ticked.
		Conference c = schedule("Semanal", true);
		assertEquals("Semanal", c.getDescription());
		assertTrue(c.hasAlarm());
		assertEquals("" + personal, c.getCalendarId());
		assertEquals("Semanal", server(c.getPbxConferenceId()).getString("description"));
		// The phone calendar event's description joins the name and the PBX number with " : ".
		assertEquals("[Semanal : " + c.getPbxConferencePhoneNumber() + "]", events().toString());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent carries the conference id under
		// "conferenceAlarm".
		assertEquals(c.getId(), shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent()
				.getLongExtra("conferenceAlarm", -1));
		// Drains the server's outbox. The first message's second field names the conference as
		// "C-" plus its PBX id.
		List<String[]> sms = host.server.takeOutbox();
		assertEquals("C-" + c.getPbxConferenceId(), sms.get(0)[1]);
	}

	@Test
	public void aClashOffersTheConflictDialogWhoseTickedConferenceIsCancelled() throws Exception {
		Conference first = schedule("Primera", false);
		// Tercera goes in "Personal" through the facade. Cuarta is booked an hour after Tercera's
		// start.
		Calendar day = CalendarJobsTest.nextMonth(10, 10);
		Conference third = CalendarJobsTest.conference("Tercera", day.getTimeInMillis(), false);
		third.setCalendarId("" + personal);
		fac.scheduleConference(third, false);
		Conference fourth = CalendarJobsTest.book(app, "Cuarta", day.getTimeInMillis() + HOUR, false);
		AndroidCalendarActivity cal = Host.launch(AndroidCalendarActivity.class, null);
		// The new screen's default times clash only with Primera, as the one-row list shows.
		Activity s = open(cal, R.id.newConfBtn);
		((EditText) s.findViewById(R.id.sconference_description)).setText("Segunda");
		pick(s, R.id.sconference_people_btn, "Luis");
		ListView list = conflict(s, R.id.cncsave_conference_btn);
		Host.screenshot(s, "schedule-conflict");
		assertEquals(1, list.getAdapter().getCount());
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.conferencecheck)).setChecked(true);
		// Ticked, then turned down: the next clash lists its own conferences, none ticked.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
		// Moved onto Tercera's day at 10:30–11:30, it overlaps both Tercera and Cuarta, as the
		// two-row list shows.
		setDate(s, R.id.start_date_btn, day);
		setTime(s, R.id.start_time_btn, 10, 30);
		setTime(s, R.id.end_time_btn, 11, 30);
		list = conflict(s, R.id.cncsave_conference_btn);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Tercera", ((Conference) list.getAdapter().getItem(0)).getDescription());
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.conferencecheck)).setChecked(true);
		// The ticked row, reused for the next conference, shows that one unticked.
		assertFalse("a reused row shows its conference unticked",
				((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.conferencecheck)).isChecked());
		// Only the ticked Tercera is cancelled. Primera's earlier tick was discarded with the
		// cancelled dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertTrue(Host.idleUntil(s::isFinishing, 10000));

		List<String> kept = new ArrayList<String>();
		for (Conference c : fac.getConferences())
			kept.add(c.getDescription());
		// Sorted, so the check does not depend on the store's order.
		kept.sort(null);
		assertEquals("[Cuarta, Primera, Segunda]", kept.toString());
		assertEquals(13005, server(third.getPbxConferenceId()).getInt("code"));
		assertEquals("Primera", server(first.getPbxConferenceId()).getString("description"));
		assertEquals("Cuarta", server(fourth.getPbxConferenceId()).getString("description"));
		// Tercera's phone calendar event is gone. Segunda, saved without choosing a calendar on
		// its screen, added none.
		assertEquals("[Primera : " + first.getPbxConferencePhoneNumber() + "]", events().toString());
	}

	// ---- job 10 ----

	@Test
	public void editSavesToServerAndPhoneCalendar() throws Exception {
		Conference c = schedule("Antes", false);
		// The whole Conference object travels as the "conference" extra.
		Activity e = Host.launch(EditConferenceScheduledActivity.class, new Intent().putExtra("conference", c));
		((EditText) e.findViewById(R.id.sconference_description)).setText("Después");
		e.findViewById(R.id.cncsave_conference_btn).performClick();
		assertTrue(Host.idleUntil(e::isFinishing, 10000));

		// The edit reaches all three places: the store, the server and the phone calendar event.
		assertEquals("Después", fac.getConference(c.getId()).getDescription());
		assertEquals("Después", server(c.getPbxConferenceId()).getString("description"));
		assertEquals("[Después : " + c.getPbxConferencePhoneNumber() + "]", events().toString());
	}

	@Test
	public void cancelRemovesItFromServerStoreCalendarAndAlarms() throws Exception {
		// Scheduled with an alarm, so the cancel has an alarm to remove.
		Conference c = schedule("Cancelada", true);
		Activity e = Host.launch(EditConferenceScheduledActivity.class, new Intent().putExtra("conference", c));
		e.findViewById(R.id.cncdelete_conference_btn).performClick();
		// Deleting asks for confirmation, and OK in that dialog performs it.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertTrue(Host.idleUntil(e::isFinishing, 10000));

		assertNull(fac.getConference(c.getId()));
		assertEquals(13005, server(c.getPbxConferenceId()).getInt("code"));
		assertEquals("[]", events().toString());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling also clears the conference's scheduled alarm.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aRunningOneTakesMorePeopleJoinsAndEnds() throws Exception {
		Phone.addContact("Oficina", "910123456");
		new PeopleFacade(app).preloadPhoneContacts();
		Conference c = CalendarJobsTest.conference("Ahora", System.currentTimeMillis(), false);
		// The new id is set back on c, because the screens receive this object as their extra.
		c.setId(fac.startConference(c, false));
		Activity e = Host.launch(EditConferenceScheduledActivity.class, new Intent().putExtra("conference", c));
		// On a running conference, picking a person sends them to the server and closes the screen
		// without a save click.
		pick(e, R.id.sconference_people_btn, "Ofi");
		assertTrue(Host.idleUntil(e::isFinishing, 10000));
		assertTrue(server(c.getPbxConferenceId()).getJSONArray("participants").toString().contains("910123456"));

		// Relaunched, because the previous screen has finished.
		e = Host.launch(EditConferenceScheduledActivity.class, new Intent().putExtra("conference", c));
		e.findViewById(R.id.cncjoin_conference_btn).performClick();
		assertEquals("tel:" + c.getPbxConferencePhoneNumber(), shadowOf(e).getNextStartedActivity().getData().toString());
		e.findViewById(R.id.cncdelete_conference_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		// e is reassigned above, so the lambda needs this final copy.
		final Activity ending = e;
		assertTrue(Host.idleUntil(ending::isFinishing, 10000));
		// Deleting a running conference ends it, and after that it no longer counts as active.
		assertFalse(fac.isActiveConference(fac.getConference(c.getId())));
	}

	@Test
	public void cloneOpensTheScheduleScreenFilledAndSavesANewOne() throws Exception {
		Conference c = schedule("Original", false);
		Activity e = Host.launch(EditConferenceScheduledActivity.class, new Intent().putExtra("conference", c));
		// The clone button opens the schedule screen already filled with the original's
		// description.
		Activity s = open(e, R.id.cncclone_conference_btn);
		assertTrue(s instanceof CreateNewConferenceScheduledActivity);
		assertEquals("Original", ((EditText) s.findViewById(R.id.sconference_description)).getText().toString());
		((EditText) s.findViewById(R.id.sconference_description)).setText("Copia");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		setDate(s, R.id.start_date_btn, tomorrow);
		// The copied hours may run past midnight, which the new date would turn round.
		setTime(s, R.id.start_time_btn, 10, 0);
		setTime(s, R.id.end_time_btn, 11, 0);
		s.findViewById(R.id.cncsave_conference_btn).performClick();
		assertTrue(Host.idleUntil(s::isFinishing, 10000));
		// Delivering the schedule screen's result finishes the edit screen.
		Host.returnResult(e, s);
		assertTrue(e.isFinishing());
		// The original and the copy are both stored.
		assertEquals(2, fac.getConferences().size());
	}

	// ---- job 11 ----

	@Test
	public void aPastConferenceIsViewedClonedAndDeleted() throws Exception {
		// A photo already at the icon's size
		Phone.addContactPhoto(luis, PeopleJobsTest.png(Color.YELLOW, 48));
		// past() starts and ends a conference with the contact from setUp as its one participant.
		Conference c = past("Pasada");
		Activity v = Host.launch(ViewPreviousConferenceActivity.class, new Intent().putExtra("conference", c));
		assertEquals("Pasada", ((android.widget.TextView) v.findViewById(R.id.mainTitle)).getText().toString());
		ListView people = (ListView) v.findViewById(R.id.cncslistview);
		assertEquals(1, people.getAdapter().getCount());
		// The row's icon must show the contact's photo.
		assertTrue(PeopleJobsTest.shows(people.getAdapter().getView(0, null, people), R.id.lgc_user_icon, Color.YELLOW));
		Activity s = open(v, R.id.cncclone_conference_btn);
		assertEquals("Pasada", ((EditText) s.findViewById(R.id.sconference_description)).getText().toString());

		v.findViewById(R.id.view_delete_conference_btn).performClick();
		// Deleting a past conference finishes the screen without waiting, and the store no longer
		// has it.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertTrue(v.isFinishing());
		assertNull(fac.getConference(c.getId()));
	}

	// ---- job 12 ----

	@Test
	public void listShowsOwnAndInvitationsAndATapOpensTheirScreen() throws Exception {
		Conference own = schedule("Propia", false);
		Conference gone = past("Pasada");
		// One each of own, past and invitation, for the three row kinds.
		long invited = invite("Invitación", System.currentTimeMillis() + 3 * HOUR);
		AndroidCalendarActivity cal = Host.launch(AndroidCalendarActivity.class, null);
		// A throwaway PopupMenu supplies a real MenuItem with the list entry's id, which is then
		// passed to the options handler.
		cal.onOptionsItemSelected(new android.widget.PopupMenu(cal, cal.findViewById(R.id.layout_main)).getMenu()
				.add(0, R.id.listconferencesmenu, 0, ""));
		Activity l = Host.follow(cal);
		ListView list = (ListView) l.findViewById(R.id.lcview);
		assertEquals(3, list.getAdapter().getCount());
		Host.screenshot(l, "conference-list");

		// Each kind opens its own screen: own scheduled, past, and invitation.
		assertEquals(EditConferenceScheduledActivity.class, tap(l, own.getId()));
		assertEquals(ViewPreviousConferenceActivity.class, tap(l, gone.getId()));
		assertEquals(ViewInvitationConferenceActivity.class, tap(l, invited));
		// An invitation row shows the invitation mark and hides the own-conference mark.
		View row = list.getAdapter().getView(position(list, invited), null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.invitationConferenceMark).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.ownConferenceMark).getVisibility());
	}

	// ---- job 13 ----

	@Test
	public void invitationSmsAddsUpdatesAndCancelsWithTheOwnersPreferences() throws Exception {
		LoginFacade login = new LoginFacade(app);
		PhoneOwner owner = login.getUserData();
		owner.setAlarmOnConferenceInvitation(true);
		owner.setCalendarOnConferenceInvitation("Personal");
		// With these preferences, an incoming invitation gets an alarm and an event in "Personal".
		login.saveUserData(owner);
		AndroidCalendarActivity cal = Host.launch(AndroidCalendarActivity.class, null);
		// Both screens are open before the SMS arrives, so they must refresh while shown.
		Activity l = Host.launch(ListConferencesActivity.class, null);
		// Two hours ahead, rounded down to a whole minute.
		long start = System.currentTimeMillis() / 60000 * 60000 + 2 * HOUR;

		// The server schedules as OTHER with this phone as a participant. Its SMS waits in the
		// outbox until deliverOutbox hands it to the app.
		long pbxId = host.server.scheduleAs(OTHER, "Reunión", start, start + HOUR, Phone.msisdn);
		SmsNetwork.deliverOutbox(app, host.server);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CalendarMonthView month = (CalendarMonthView) cal.findViewById(R.id.monthView);
		// The month view refreshes asynchronously, so the test waits for the one event.
		assertTrue(Host.idleUntil(() -> month.getCalendarEvents().size() == 1, 10000));
		Conference c = CalendarJobsTest.stored(fac, pbxId);
		assertEquals(c.getId(), ((Conference) ((ListView) l.findViewById(R.id.lcview)).getAdapter().getItem(0)).getId());
		assertEquals(ViewInvitationConferenceActivity.class, tap(l, c.getId()));
		assertTrue(c.isInvitation());
		assertEquals("600999888", c.getOwner());
		assertTrue(c.hasAlarm());
		assertEquals("[Reunión : " + c.getPbxConferencePhoneNumber() + "]", events().toString());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(c.getId(), shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent()
				.getLongExtra("conferenceAlarm", -1));
		// The arrival of the invitation posts a notification keyed by the conference id cast to
		// int.
		assertNotNull(shadowOf(nm).getNotification((int) c.getId()));

		// The update SMS renames the stored invitation and its phone calendar event.
		update(pbxId, "Reunión 2", start);
		SmsNetwork.deliverOutbox(app, host.server);
		assertTrue(Host.idleUntil(() -> "Reunión 2".equals(CalendarJobsTest.stored(fac, pbxId).getDescription()), 10000));
		assertEquals("[Reunión 2 : " + c.getPbxConferencePhoneNumber() + "]", events().toString());

		// A cancel from the organiser removes the invitation from the store and from the calendar.
		host.server.callAs(OTHER, "/conference/cancel", new JSONObject().put("pbxId", pbxId));
		SmsNetwork.deliverOutbox(app, host.server);
		assertTrue(Host.idleUntil(() -> CalendarJobsTest.stored(fac, pbxId) == null, 10000));
		// Waits up to two seconds without asserting. The next line checks the result.
		Host.idleUntil(() -> "[]".equals(events().toString()), 2000);
		assertEquals("[]", events().toString());
		ListView list = (ListView) l.findViewById(R.id.lcview);
		// When empty, the open list falls back to one placeholder row whose description is the
		// "empty" string.
		assertTrue("the open list shows its empty row again", Host.idleUntil(() -> list.getAdapter().getCount() == 1
				&& app.getString(R.string.empty).equals(((Conference) list.getAdapter().getItem(0)).getDescription()), 5000));
	}

	@Test
	public void anUpdateForAnInvitationThatNeverArrivedStoresIt() throws Exception {
		long start = System.currentTimeMillis() / 60000 * 60000 + 2 * HOUR;
		long pbxId = host.server.scheduleAs(OTHER, "Reunión", start, start + HOUR, Phone.msisdn);
		// The invitation SMS is thrown away, so only the update's SMS reaches the phone.
		host.server.takeOutbox();
		update(pbxId, "Reunión 2", start);
		SmsNetwork.deliverOutbox(app, host.server);
		// An update for an unknown conference is stored as new, with the updated description.
		assertTrue(Host.idleUntil(() -> CalendarJobsTest.stored(fac, pbxId) != null, 10000));
		assertEquals("Reunión 2", CalendarJobsTest.stored(fac, pbxId).getDescription());
	}

	// ---- job 14 ----

	@Test
	public void invitationShowsItsPeopleWithTheOrganiserChangesAlarmAndCalendarAndJoins() throws Exception {
		long now = System.currentTimeMillis();
		// Started a minute ago, so it is already running when viewed.
		long id = invite("En curso", now - 60000);
		Conference c = fac.getConference(id);
		Activity v = Host.launch(ViewInvitationConferenceActivity.class, new Intent().putExtra("conference", c));
		ListView list = (ListView) v.findViewById(R.id.cncslistview);
		// The only row is the organiser, shown by number with the double-line icon.
		assertEquals(1, list.getAdapter().getCount());
		View organiser = list.getAdapter().getView(0, null, list);
		assertEquals("600999888", ((android.widget.TextView) organiser.findViewById(R.id.contact_data)).getText().toString());
		assertEquals(View.VISIBLE, organiser.findViewById(R.id.double_line_icon).getVisibility());

		((CheckBox) v.findViewById(R.id.sconference_alarm_check)).setChecked(true);
		((Spinner) v.findViewById(R.id.calendars)).setSelection(1);
		// Waits up to three seconds for the calendar event, without asserting. The checks follow.
		Host.idleUntil(() -> !events().isEmpty(), 3000);
		assertTrue(fac.getConference(id).hasAlarm());
		assertEquals("[En curso : " + c.getPbxConferencePhoneNumber() + "]", events().toString());

		v.findViewById(R.id.view_join_conference_btn).performClick();
		assertEquals("tel:" + c.getPbxConferencePhoneNumber(), shadowOf(v).getNextStartedActivity().getData().toString());
	}

	// ---- the user's hands and what the app keeps ----

	/** Taps a button and launches the screen it opens. */
	static Activity open(Activity from, int button) {
		// Host.follow is asked for what the click started on this screen.
		from.findViewById(button).performClick();
		return Host.follow(from);
	}

	/** Picks a phone contact as the user does: the people button, a search, a tap, back. */
	static void pick(Activity screen, int peopleButton, String search) {
		screen.findViewById(peopleButton).performClick();
		Activity picker = Host.follow(screen);
		((EditText) picker.findViewById(R.id.lgcsearchtf)).setText(search);
		ListView list = (ListView) picker.findViewById(R.id.lgcview);
		// Taps the last row of the filtered list, so the search must leave the wanted entry last.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		// The pick reaches the screen only when the picker's result is returned to it.
		Host.returnResult(screen, picker);
	}

	/** Saves the screen through its button into a clash; returns the conflict dialog's list. */
	static ListView conflict(Activity s, int button) {
		s.findViewById(button).performClick();
		// Saving is asynchronous. The test waits up to ten seconds for a dialog that is showing
		// and holds the conferences list.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.conferences) != null, 10000));
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.conferences);
	}

	/** Sets a date through the date button's dialog, as the user does. */
	static void setDate(Activity s, int button, Calendar day) {
		s.findViewById(button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.dialogButtonOk).performClick();
	}

	/** Sets a time through the time button's dialog. */
	static void setTime(Activity s, int button, int hour, int minute) {
		// Each setter looks up the latest dialog, so it must follow straight after the button's
		// click.
		s.findViewById(button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(hour);
		((TimePicker) d.findViewById(R.id.timePicker)).setMinute(minute);
		d.findViewById(R.id.dialogButtonOk).performClick();
	}

	/** Schedules a conference with Luis from the calendar's button, in "Personal"; returns it stored. */
	Conference schedule(String name, boolean alarm) throws Exception {
		AndroidCalendarActivity cal = Host.launch(AndroidCalendarActivity.class, null);
		Activity s = open(cal, R.id.newConfBtn);
		((EditText) s.findViewById(R.id.sconference_description)).setText(name);
		((CheckBox) s.findViewById(R.id.sconference_alarm_check)).setChecked(alarm);
		((Spinner) s.findViewById(R.id.calendars)).setSelection(1);
		pick(s, R.id.sconference_people_btn, "Luis");
		if (name.equals("Semanal"))
			Host.screenshot(s, "schedule");
		// The count taken before saving lets the test check that exactly one conference was added.
		int before = fac.getConferences().size();
		s.findViewById(R.id.cncsave_conference_btn).performClick();
		assertTrue(Host.idleUntil(s::isFinishing, 10000));
		List<Conference> all = fac.getConferences();
		assertEquals(before + 1, all.size());
		// Returns the first conference with this description, re-read from the facade as stored.
		// If none matches, it fails with the name.
		for (Conference c : all)
			if (name.equals(c.getDescription()))
				return fac.getConference(c.getId());
		throw new AssertionError(name);
	}

	/** A conference started now and ended at once: a past one. */
	Conference past(String name) throws Exception {
		Conference c = CalendarJobsTest.conference(name, System.currentTimeMillis() - 60000, false);
		// Raw contacts start as an empty list before the one contact is added.
		c.setRawContacts(new ArrayList<RawContact>());
		c.addContact(new PeopleFacade(app).convertToContact("600333444"));
		// Started a minute in the past and ended at once, so the stored conference counts as past.
		c.setId(fac.startConference(c, true));
		fac.endConference(c);
		Thread.sleep(5);
		return fac.getConference(c.getId());
	}

	/** The organiser renames the hour-long conference and moves it to the start; the server's SMS waits in its outbox. */
	void update(long pbxId, String name, long start) throws Exception {
		// Sends the full new state: description, start, an end one hour later, and this phone as
		// the only participant.
		host.server.callAs(OTHER, "/conference/update", new JSONObject().put("pbxId", pbxId).put("description", name)
				.put("start", start).put("end", start + HOUR).put("participants", new org.json.JSONArray().put(Phone.msisdn)));
	}

	/** Someone else schedules an hour with this phone; its SMS brings the invitation. */
	long invite(String name, long start) throws Exception {
		// Waits up to ten seconds for the SMS to be stored, then returns the local id, not the PBX
		// id.
		long pbxId = host.server.scheduleAs(OTHER, name, start, start + HOUR, Phone.msisdn);
		SmsNetwork.deliverOutbox(app, host.server);
		assertTrue(Host.idleUntil(() -> CalendarJobsTest.stored(fac, pbxId) != null, 10000));
		return CalendarJobsTest.stored(fac, pbxId).getId();
	}

	/** The conference as the server holds it for this phone (or its refusal). */
	JSONObject server(long pbxId) throws Exception {
		// Asked as this phone, so the reply is what a participant sees, or an error code.
		return host.server.callAs(Phone.msisdn, "/conference/get", new JSONObject().put("pbxId", pbxId));
	}

	/** The phone calendar's events, by description. */
	List<String> events() {
		List<String> all = new ArrayList<String>();
		// Reads the DESCRIPTION column of every event, from all calendars.
		Cursor cur = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { CalendarContract.Events.DESCRIPTION }, null, null, null);
		while (cur.moveToNext())
			all.add(cur.getString(0));
		cur.close();
		return all;
	}

	static Conference only(List<Conference> all) {
		// Fails unless the list holds exactly one conference.
		assertEquals(1, all.size());
		return all.get(0);
	}

	static int position(ListView list, long id) {
		// Matches on the local conference id and fails if no row has it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Conference) list.getAdapter().getItem(i)).getId() == id)
				return i;
		throw new AssertionError("No row for " + id);
	}

	static Class<?> tap(Activity l, long id) throws Exception {
		ListView list = (ListView) l.findViewById(R.id.lcview);
		// Fails if the list is disabled, since a disabled list would take no tap.
		assertTrue("the list takes no taps", list.isEnabled());
		int p = position(list, id);
		// The row's position is passed as both the position and the id of the click.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		Intent next = shadowOf(l).getNextStartedActivity();
		// The started intent must carry the tapped conference. The screen's class is returned for
		// the caller to compare.
		assertEquals(id, ((Conference) next.getSerializableExtra("conference")).getId());
		return Class.forName(next.getComponent().getClassName());
	}
}
