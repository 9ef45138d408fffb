/*
 * Stores conferences just inside and just outside the edges of a month's visible weeks and of a
 * single day, opens the month and day screens, and compares the titles their views list. It also
 * covers three other rules. A month set in the Europe/Madrid zone must still show the week row
 * that follows its last day. Filling the hours-menu pattern with a name that holds its own
 * placeholder must end, and leave that placeholder unchanged. An alarm fired two hours before its
 * conference must post nothing and stay pending.
 */
package es.braretro.vec.empresas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import es.braretro.vec.empresas.activity.AndroidCalendarActivity;
import es.braretro.vec.empresas.activity.AndroidCalendarDayActivity;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.receiver.ConferenceAlarmReceiver;
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.view.CalendarDayView;
import es.braretro.vec.empresas.view.CalendarMonthView;
import stub.Host;

/**
 * The rules the calendar jobs rest on: which conferences a month and a day show, and the time
 * window in which an alarm still notifies.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest extends ConfiguredAppTest {

	/**
	 * Taken from CalendarJobsTest so that every offset below matches the conferences that class
	 * builds.
	 */
	static final long HOUR = CalendarJobsTest.HOUR;

	/** A conference stored as the app stores it, from start to end. */
	void store(String name, long start, long end) throws Exception {
		// The end is set after construction, so the stored interval runs exactly from start to
		// end, whatever end the builder gave.
		Conference c = CalendarJobsTest.conference(name, start, false);
		c.setEndTimestamp(end);
		new ConferenceFacade(app).addConference(c);
	}

	@Test
	public void aMonthShowsTheConferencesThatTouchItsWeeks() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// first is midnight of the Monday on or before the 1st, the opening edge of the month's
		// grid.
		long first = monday(day, -1);
		day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
		// last is midnight of the Monday strictly after the month's last day, so the grid is
		// [first, last). If the last day is itself a Monday, last falls a week later.
		long last = monday(day, 1);
		// "before" ends exactly at first and "after" starts exactly at last, so an event that only
		// touches an edge is not shown. "across" and "lastDay" overlap the grid by an hour.
		store("before", first - 2 * HOUR, first);
		store("across", first - HOUR, first + HOUR);
		store("lastDay", last - 2 * HOUR, last - HOUR);
		store("after", last, last + HOUR);

		// The view must open on the current month, because day was built from the current time.
		AndroidCalendarActivity a = Host.launch(AndroidCalendarActivity.class, null);
		List<CalendarEvent> shown = ((CalendarMonthView) a.findViewById(R.id.monthView)).getCalendarEvents();
		List<String> names = titles(shown);
		// Only which conferences appear is checked, not their order.
		Collections.sort(names);
		assertEquals(Arrays.asList("across", "lastDay"), names);
		// "across" starts an hour before first, yet its shown start equals first, so the view
		// clips events to the grid's opening edge.
		assertEquals(first, eventNamed(shown, "across").getStartTime());

		// March 2025 ends on a Monday, the day after the spring clock change: its row still shows
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
			Calendar march = Calendar.getInstance();
			march.set(2025, Calendar.MARCH, 10, 9, 0);
			CalendarMonthView month = (CalendarMonthView) a.findViewById(R.id.monthView);
			month.setCalendar(march);
			Calendar lastShown = Calendar.getInstance();
			// Read back into a Calendar in the Madrid zone, so MONTH is judged in that zone.
			lastShown.setTime(month.getLastVisibleDate());
			assertEquals(Calendar.APRIL, lastShown.get(Calendar.MONTH));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aConferenceNamedWithAPlaceholderFillsTheHoursMenuOnce() throws Exception {
		// The expected "Ver Sala {0}" shows that the pattern's placeholder takes the argument
		// once, and that the "{0}" inside the argument is left as it is.
		String pattern = app.getString(R.string.viewconf);
		String[] filled = new String[1];
		// On a thread of its own, so that a fill that never ends fails the test instead of hanging it
		Thread fill = new Thread(() -> filled[0] = StringUtil.fill(pattern, new String[] { "Sala {0}" }));
		// As a daemon, a fill that never returns cannot keep the test process alive after the test
		// fails.
		fill.setDaemon(true);
		fill.start();
		// After five seconds the test moves on. A fill still running leaves filled[0] null, and
		// the assertion then fails.
		fill.join(5000);
		assertEquals("Ver Sala {0}", filled[0]);
	}

	/** Midnight of the Monday that opens the day's week (step -1) or the next week (step 1). */
	static long monday(Calendar day, int step) {
		// Works on a clone, because the caller's day is reused afterwards and must keep its date.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// For step 1 the day is advanced first, so a Monday input yields the following Monday. For
		// step -1 a Monday returns itself.
		if (step > 0)
			c.add(Calendar.DATE, 1);
		// At most six steps, one day at a time, in the step's direction.
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			c.add(Calendar.DATE, step);
		return c.getTimeInMillis();
	}

	@Test
	public void aDayShowsTheConferencesThatOverlapIt() throws Exception {
		Calendar day = CalendarJobsTest.nextMonth(10, 0);
		// The day is taken as the 24 hours from the Calendar's own time.
		long start = day.getTimeInMillis(), end = start + 24 * HOUR;
		// The two edge cases end at the day's start or begin at its end, and neither counts. A
		// conference that ends exactly at the day's end still counts.
		store("endsAtItsStart", start - HOUR, start);
		store("overnight", start - HOUR, start + HOUR);
		store("lastHour", end - HOUR, end);
		store("nextDay", end, end + HOUR);

		// The date goes as a java.util.Date extra under the "date" key.
		AndroidCalendarDayActivity d = Host.launch(AndroidCalendarDayActivity.class,
				new Intent().putExtra("date", new Date(start)));
		List<CalendarEvent> shown = ((CalendarDayView) d.findViewById(R.id.dayView)).getCalendarEvents();
		List<String> names = titles(shown);
		Collections.sort(names);
		assertEquals(Arrays.asList("lastHour", "overnight"), names);
	}

	@Test
	public void anAlarmWhoseConferenceMovedNotifiesNothing() throws Exception {
		// Booked two hours ahead, so an alarm delivered now comes far earlier than the conference.
		Conference moved = CalendarJobsTest.book(app, "Moved", System.currentTimeMillis() + 2 * HOUR, true);
		// Delivers the alarm directly, with the conference id under the "conferenceAlarm" extra,
		// as a scheduled alarm would carry it.
		new ConferenceAlarmReceiver().onReceive(app, new Intent().putExtra("conferenceAlarm", moved.getId()));
		// Notifications are keyed by the conference id cast to int.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification((int) moved.getId()));
		// The conference still appears among pending alarms, so the early delivery did not use it
		// up.
		assertEquals(Arrays.asList(moved.getId()), new ConferenceFacade(app).getAlarmConferencesPending());
	}

	/**
	 * One title per event, in the list's order.
	 */
	static List<String> titles(List<CalendarEvent> events) {
		List<String> names = new ArrayList<String>();
		for (CalendarEvent e : events)
			names.add(e.getTitle());
		return names;
	}

	/**
	 * Returns the first event with that title, or null if none has it. A null title throws.
	 */
	static CalendarEvent eventNamed(List<CalendarEvent> events, String name) {
		for (CalendarEvent e : events)
			if (e.getTitle().equals(name))
				return e;
		return null;
	}
}
