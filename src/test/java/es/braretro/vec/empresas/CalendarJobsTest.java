/*
 * Drives the calendar screens and conference alarms through Robolectric, as a user's fingers and
 * the system would. Conferences are booked through ConferenceFacade or come in as invitations that
 * the server sends by SMS. The tests then launch AndroidCalendarActivity or
 * AndroidCalendarDayActivity through Host and check which screen each tap, swipe, menu item or
 * notification opens. Every touch goes through touch(), which moves it into the main layout's
 * coordinates and idles the main looper before the assertions run. Times come from nextMonth and
 * wholeMinuteNow, so the results do not depend on today's date or the current second.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import es.braretro.vec.empresas.activity.AndroidCalendarActivity;
import es.braretro.vec.empresas.activity.AndroidCalendarDayActivity;
import es.braretro.vec.empresas.activity.CreateNewConferenceNowActivity;
import es.braretro.vec.empresas.activity.CreateNewConferenceScheduledActivity;
import es.braretro.vec.empresas.activity.EditConferenceScheduledActivity;
import es.braretro.vec.empresas.activity.FirstLoginActivity;
import es.braretro.vec.empresas.activity.ListConferencesActivity;
import es.braretro.vec.empresas.activity.ManageGroupsActivity;
import es.braretro.vec.empresas.activity.ViewInvitationConferenceActivity;
import es.braretro.vec.empresas.activity.ViewPreviousConferenceActivity;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.view.CalendarDayView;
import es.braretro.vec.empresas.view.CalendarMonthView;
import stub.Host;
import stub.Phone;
import stub.SmsNetwork;

/**
 * Jobs 6 (month calendar), 7 (day view) and 15 (alarm and reboot), on a configured app whose
 * conferences are booked through ConferenceFacade against the server stand-in, and whose
 * invitations arrive by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarJobsTest extends ConfiguredAppTest {

	/**
	 * One hour in milliseconds, the length of every conference that conference() builds.
	 */
	static final long HOUR = 3600000L;
	/**
	 * ARGB colours that cellShows looks for in the drawn month, within near()'s tolerance, to tell
	 * an own conference from an invitation.
	 */
	static final int OWN = 0xff00b0ca, INVITATION = 0xffa8b400;

	@Test
	public void monthShowsItsConferencesOwnAndInvitedAndSwipesToTheNext() throws Exception {
		// Both conferences fall in next month, so the month shown at launch has none and only the
		// swipe brings them into view.
		Calendar own = nextMonth(10, 10), invited = nextMonth(12, 16);
		book(app, "Own", own.getTimeInMillis(), false);
		invite("Invited", invited.getTimeInMillis());
		AndroidCalendarActivity a = Host.launch(AndroidCalendarActivity.class, null);
		CalendarMonthView month = (CalendarMonthView) a.findViewById(R.id.monthView);
		assertEquals(0, month.getCalendarEvents().size());

		// A drag from 80% to 10% of the width moves the view forward one month; the reverse drag
		// further down moves it back.
		swipe(a, 0.8f, 0.1f);
		assertEquals(own.get(Calendar.MONTH), month.getCalendar().get(Calendar.MONTH));
		assertEquals(2, month.getCalendarEvents().size());
		Bitmap shown = draw(month);
		// The own day must show the own colour and not the invitation's, so the test proves the
		// two kinds are told apart, not merely both drawn.
		assertTrue(cellShows(month, shown, own, OWN));
		assertFalse(cellShows(month, shown, own, INVITATION));
		assertTrue(cellShows(month, shown, invited, INVITATION));
		Host.screenshot(a, "calendar-month");

		swipe(a, 0.1f, 0.8f);
		assertEquals(0, month.getCalendarEvents().size());
		// Swiping changes the month without starting any screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		AndroidCalendarActivity a = Host.launch(AndroidCalendarActivity.class, null);
		a.findViewById(R.id.newConfBtn).performClick();
		assertOpens(a, CreateNewConferenceScheduledActivity.class);
		a.findViewById(R.id.confNowBtn).performClick();
		assertOpens(a, CreateNewConferenceNowActivity.class);

		// The popup menu only supplies an empty Menu for onCreateOptionsMenu to fill; it is never
		// shown.
		Menu menu = new PopupMenu(a, a.findViewById(R.id.layout_main)).getMenu();
		assertTrue(a.onCreateOptionsMenu(menu));
		// items and screens pair up by index: each menu item must open the screen at the same
		// position.
		int[] items = { R.id.startlatermenu, R.id.startnowmenu, R.id.listconferencesmenu, R.id.groupsmenu,
				R.id.preferences };
		Class<?>[] screens = { CreateNewConferenceScheduledActivity.class, CreateNewConferenceNowActivity.class,
				ListConferencesActivity.class, ManageGroupsActivity.class, FirstLoginActivity.class };
		for (int i = 0; i < items.length; i++) {
			a.onOptionsItemSelected(menu.findItem(items[i]));
			assertOpens(a, screens[i]);
		}
	}

	@Test
	public void onConferenceOpensTheConferenceInItsScreen() throws Exception {
		long invited = invite("Invited", nextMonth(12, 16).getTimeInMillis());
		Conference later = book(app, "Later", nextMonth(10, 10).getTimeInMillis(), false);
		ConferenceFacade fac = new ConferenceFacade(app);
		Conference now = conference("Now", System.currentTimeMillis(), false);
		now.setId(fac.startConference(now, false));

		// openedFor checks the screen chosen for each state: an invitation, a future own
		// conference, a running one, and then the same conference once it has ended.
		assertEquals(ViewInvitationConferenceActivity.class, openedFor(invited));
		assertEquals(EditConferenceScheduledActivity.class, openedFor(later.getId()));
		assertEquals(EditConferenceScheduledActivity.class, openedFor(now.getId()));
		fac.endConference(now);
		// The short sleep puts the current time past the moment of ending before the calendar
		// chooses the screen.
		Thread.sleep(5);
		assertEquals(ViewPreviousConferenceActivity.class, openedFor(now.getId()));
	}

	@Test
	public void dayTapOpensTheDayWhoseConferencesAndFreeHoursOpenTheirScreens() throws Exception {
		Calendar day = nextMonth(10, 10);
		Conference own = book(app, "Own", day.getTimeInMillis(), false);
		invite("Invited", nextMonth(10, 12).getTimeInMillis());
		AndroidCalendarActivity a = Host.launch(AndroidCalendarActivity.class, null);
		swipe(a, 0.8f, 0.1f);
		// The tap on the month cell opens the day screen, with that day's midnight as its "date"
		// extra.
		tapMonthDay(a, day);
		Activity d = Host.follow(a);
		assertTrue(d instanceof AndroidCalendarDayActivity);
		assertEquals(midnight(day), d.getIntent().getSerializableExtra("date"));
		CalendarDayView view = (CalendarDayView) d.findViewById(R.id.dayView);
		assertEquals(2, view.getCalendarEvents().size());
		Host.screenshot(d, "calendar-day");

		// Hour 10 holds the own conference, so its tap edits it; hour 14 is free, so its tap
		// offers a new conference starting at 14:00 that day.
		tapHour(d, 10);
		Intent opened = shadowOf(d).getNextStartedActivity();
		assertEquals(EditConferenceScheduledActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(own.getId(), ((Conference) opened.getSerializableExtra("conference")).getId());

		tapHour(d, 14);
		opened = shadowOf(d).getNextStartedActivity();
		assertEquals(CreateNewConferenceScheduledActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(nextMonth(10, 14).getTime(), ((Calendar) opened.getSerializableExtra("calendar")).getTime());
	}

	@Test
	public void aConferenceThatEndsAtMidnightStandsBesideTheOnesItOverlaps() throws Exception {
		ConferenceFacade fac = new ConferenceFacade(app);
		// The first conference runs from 10:00 to the next midnight and the second from 11:00 to
		// 12:00, so they overlap in hour 11.
		Conference first = conference("Primera", nextMonth(10, 10).getTimeInMillis(), false);
		first.setEndTimestamp(nextMonth(11, 0).getTimeInMillis());
		fac.addConference(first);
		long second = fac.addConference(conference("Segunda", nextMonth(10, 11).getTimeInMillis(), false));
		Activity d = Host.launch(AndroidCalendarDayActivity.class, new Intent().putExtra("date", midnight(nextMonth(10, 0))));
		// A tap at 90% of the width in hour 11 must hit the second conference, which is laid out
		// beside the first.
		tapHour(d, 11, 0.9f);
		Intent opened = shadowOf(d).getNextStartedActivity();
		assertEquals(second, ((Conference) opened.getSerializableExtra("conference")).getId());
	}

	@Test
	public void aTapOnAPastHourSaysSo() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// This is yesterday at the current time of day, so every hour is past: the tap shows the
		// error toast and opens nothing.
		Activity d = Host.launch(AndroidCalendarDayActivity.class, new Intent().putExtra("date", yesterday.getTime()));
		tapHour(d, 11);
		assertEquals(app.getString(R.string.errorschedulepast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void alarmAtTheStartPostsTheNotificationThatOpensTheConference() throws Exception {
		// The start is on a whole minute close to now, so the alarm's trigger time can be compared
		// exactly.
		long start = wholeMinuteNow();
		Conference c = book(app, "Alarmed", start, true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(start, alarm.getTriggerAtMs());

		alarms.fireAlarm(alarm);
		// Idling runs the fired alarm's work, which posts the notification under the conference id
		// and leaves no alarm pending.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification((int) c.getId());
		assertNotNull(n);
		assertTrue(new ConferenceFacade(app).getAlarmConferencesPending().isEmpty());
		Activity calendar = Host.launch(AndroidCalendarActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		Intent opened = shadowOf(calendar).getNextStartedActivity();
		assertEquals(EditConferenceScheduledActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(c.getId(), ((Conference) opened.getSerializableExtra("conference")).getId());
	}

	@Test
	public void rebootArmsThePendingAlarmsAgain() throws Exception {
		Conference c = book(app, "Later", nextMonth(10, 10).getTimeInMillis(), true);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the armed alarm leaves the state a reboot leaves; the boot broadcast must arm
		// it again with the same start and conference id.
		am.cancel(shadowOf(am).getNextScheduledAlarm().operation);
		assertNull(shadowOf(am).peekNextScheduledAlarm());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(c.getStartTimestamp(), alarm.getTriggerAtMs());
		assertEquals(c.getId(), shadowOf(alarm.operation).getSavedIntent().getLongExtra("conferenceAlarm", -1));
	}

	// ---- the app's state and the user's hands ----

	static Conference conference(String name, long start, boolean alarm) {
		// An hour-long conference with a single raw-number participant, not yet stored.
		Conference c = new Conference(name, new ArrayList<Contact>(), new ArrayList<Group>());
		c.addRawContact(new RawContact("600333444"));
		c.setStartTimestamp(start);
		c.setEndTimestamp(start + HOUR);
		c.setAlarm(alarm);
		return c;
	}

	/** Books an hour-long conference as the schedule screen does. */
	static Conference book(Application app, String name, long start, boolean alarm) throws Exception {
		Conference c = conference(name, start, alarm);
		new ConferenceFacade(app).scheduleConference(c, false);
		return c;
	}

	/** Someone else schedules an hour with this phone; its SMS brings the invitation. Returns its id. */
	long invite(String name, long start) throws Exception {
		// The server books the conference as another number, with this phone's msisdn as
		// participant; deliverOutbox then hands the app the SMS the server queued.
		long pbxId = host.server.scheduleAs("+34600999888", name, start, start + HOUR, Phone.msisdn);
		SmsNetwork.deliverOutbox(app, host.server);
		ConferenceFacade fac = new ConferenceFacade(app);
		// The invitation is stored asynchronously, so the test polls for up to 5000 ms until a
		// conference with that pbx id exists.
		assertTrue(Host.idleUntil(() -> stored(fac, pbxId) != null, 5000));
		return stored(fac, pbxId).getId();
	}

	/**
	 * Any lookup failure counts as not stored yet, so the polling in invite keeps going instead of
	 * failing.
	 */
	static Conference stored(ConferenceFacade fac, long pbxId) {
		try {
			return fac.getConferenceByPbxConferenceId(pbxId);
		} catch (Exception e) {
			return null;
		}
	}

	/** Day d of next month at h:00. */
	static Calendar nextMonth(int d, int h) {
		Calendar c = Calendar.getInstance();
		// Moving to day 1 before adding a month keeps the step independent of today's day; for
		// example, on 31 January the result is day d of February.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Only the hour is cleared, so the result is midnight only for calendars whose minutes,
	 * seconds and milliseconds are already zero, as nextMonth's are.
	 */
	static Date midnight(Calendar day) {
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTime();
	}

	/** The nearest whole minute, once the clock is within 20 s of one (conferences keep whole minutes). */
	static long wholeMinuteNow() throws InterruptedException {
		// Sleeps while the time within the minute is more than 20 s and less than 40 s, then
		// rounds to the nearest minute. For example, at 50000 ms into a minute, (50000 + 20000) %
		// 60000 = 10000 lets it through, and (50000 + 30000) / 60000 * 60000 gives the next whole
		// minute.
		while ((System.currentTimeMillis() + 20000) % 60000 > 40000)
			Thread.sleep(500);
		return (System.currentTimeMillis() + 30000) / 60000 * 60000;
	}

	/** Drags a finger across the month, from one fraction of its width to another. */
	static void swipe(Activity a, float from, float to) {
		View month = a.findViewById(R.id.monthView);
		// Only a down and an up event are sent, at mid height, with no move events between them.
		touch(a, month, MotionEvent.ACTION_DOWN, month.getWidth() * from, month.getHeight() / 2f);
		touch(a, month, MotionEvent.ACTION_UP, month.getWidth() * to, month.getHeight() / 2f);
	}

	static void tapMonthDay(Activity a, Calendar day) {
		CalendarMonthView month = (CalendarMonthView) a.findViewById(R.id.monthView);
		// Scans the month in 4-pixel steps for a point whose hit test answers the day's midnight,
		// then taps 2 pixels further in; if no point matches, the test fails.
		for (int y = 0; y < month.getHeight(); y += 4)
			for (int x = 0; x < month.getWidth(); x += 4)
				if (midnight(day).equals(month.onTouchEvent(x, y))) {
					touch(a, month, MotionEvent.ACTION_DOWN, x + 2, y + 2);
					touch(a, month, MotionEvent.ACTION_UP, x + 2, y + 2);
					return;
				}
		throw new AssertionError("No cell for " + day.getTime());
	}

	/** Taps the middle of an hour's row of the day view, left of centre. */
	static void tapHour(Activity d, int hour) {
		tapHour(d, hour, 0.3f);
	}

	/** Taps the middle of an hour's row of the day view, at that share of its width. */
	static void tapHour(Activity d, int hour, float x) {
		CalendarDayView view = (CalendarDayView) d.findViewById(R.id.dayView);
		int top = -1, bottom = -1;
		// Each row is probed at x = 0 with onTouchFreeTimeSlot; the first and last rows that
		// answer the hour bound its band, and the tap lands in the band's middle.
		for (int y = 0; y < view.getHeight(); y++)
			if (view.onTouchFreeTimeSlot(0, y) == hour) {
				top = top < 0 ? y : top;
				bottom = y;
			}
		assertTrue("hour " + hour + " on screen", top >= 0);
		touch(d, view, MotionEvent.ACTION_DOWN, view.getWidth() * x, (top + bottom) / 2f);
		touch(d, view, MotionEvent.ACTION_UP, view.getWidth() * x, (top + bottom) / 2f);
	}

	/** A touch at a point of a view, as the screen hands it to the activity's main layout. */
	static void touch(Activity a, View view, int action, float x, float y) {
		// Events go to the main layout rather than to the view itself, so the activity's own touch
		// handling sees them; the difference between the two window positions turns the view's
		// coordinates into the layout's.
		View main = a.findViewById(R.id.layout_main);
		int[] v = new int[2], m = new int[2];
		view.getLocationInWindow(v);
		main.getLocationInWindow(m);
		MotionEvent e = MotionEvent.obtain(0, 0, action, x + v[0] - m[0], y + v[1] - m[1], 0);
		main.dispatchTouchEvent(e);
		e.recycle();
		// Idling the main looper runs what the touch posted, such as starting a screen, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap draw(View view) {
		// Renders the view at its current size into a bitmap that cellShows reads pixel by pixel.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/** Whether the day's cell of the month shows the colour somewhere. */
	static boolean cellShows(CalendarMonthView month, Bitmap shown, Calendar day, int colour) {
		// Every pixel is checked; a pixel counts only if its colour is near the wanted one and the
		// month's hit test maps it to that day.
		for (int y = 0; y < shown.getHeight(); y++)
			for (int x = 0; x < shown.getWidth(); x++)
				if (near(shown.getPixel(x, y), colour) && midnight(day).equals(month.onTouchEvent(x, y)))
					return true;
		return false;
	}

	static boolean near(int a, int b) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each may
		// differ by at most 6, so 200 and 206 pass while 200 and 207 fail.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 6)
				return false;
		return true;
	}

	static void assertOpens(Activity from, Class<?> screen) {
		// Host.follow gives the screen that from started; if there is none, the first assertion
		// fails under the expected screen's name.
		Activity next = Host.follow(from);
		assertNotNull(screen.getSimpleName(), next);
		assertEquals(screen, next.getClass());
	}

	static Class<?> openedFor(long id) throws Exception {
		// The "onConference" extra makes the calendar start that conference's screen at once, and
		// the test also checks that this screen received the same conference.
		Intent intent = new Intent().putExtra("onConference", id);
		Intent next = shadowOf(Host.launch(AndroidCalendarActivity.class, intent)).getNextStartedActivity();
		assertEquals(id, ((Conference) next.getSerializableExtra("conference")).getId());
		return Class.forName(next.getComponent().getClassName());
	}
}
