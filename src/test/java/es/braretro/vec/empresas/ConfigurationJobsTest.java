/*
 * Runs the app's start and configuration paths end to end. It covers the first start on a known
 * device, a typed number confirmed by OTP, the number dialog that other screens show, renewal of
 * expired validity, reconfiguration by SMS, saved preferences with a sync, and start errors shown
 * on the splash. Each test boots its own host, using boot(false) where the app must ask for the
 * number, and tearDown shuts it down. The static helpers follow the screens the splash starts
 * (next, finished, setUpName, firstStart) and read or change the stored configuration, which is
 * keyed by the SIM serial. deliverUntil pumps the server's queued SMS into the app while it waits.
 */
package es.braretro.vec.empresas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import es.braretro.vec.empresas.activity.AndroidCalendarActivity;
import es.braretro.vec.empresas.activity.FirstLoginActivity;
import es.braretro.vec.empresas.activity.ManageGroupsActivity;
import es.braretro.vec.empresas.activity.SplashScreenActivity;
import es.braretro.vec.empresas.activity.SplashScreenMsisdnActivity;
import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.AutoConfigurationDAO;
import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.PhoneOwner;
import stub.Host;
import stub.Phone;
import stub.SmsNetwork;

/**
 * Jobs 1-5: start and configuration, number and OTP, renewal, reconfiguration by SMS, name and
 * preferences; from the app's start (or the SMS the network delivers) against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJobsTest {

	/**
	 * One day in milliseconds, for checking that a renewed validity reaches past tomorrow.
	 */
	static final long DAY = 24 * 3600000L;

	/**
	 * Set by each test because they boot differently; tearDown shuts it down.
	 */
	Host host;

	@After
	public void tearDown() {
		host.shutdown();
	}

	/**
	 * Waits until the activity starts another one, then launches that one; the splash's two
	 * threads must not both start it (checked a second and a half later).
	 */
	static Activity next(Activity a) {
		// Waits up to ten seconds for any activity to be started.
		assertTrue("no next screen from " + a.getClass().getSimpleName(),
				Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		// The extra 1.5 s gives a duplicate start from the splash's second thread time to appear.
		Host.idleFor(1500);
		Activity next = Host.follow(a);
		// follow has already taken the first start, so anything still queued means a second screen
		// was started.
		assertNull("a second screen from " + a.getClass().getSimpleName(), shadowOf(a).getNextStartedActivity());
		return next;
	}

	/** Waits until the activity finishes, then hands its result to the caller. */
	static void finished(Activity caller, Activity a) {
		assertTrue(Host.idleUntil(a::isFinishing, 10000));
		// Hands the finished screen's result to the caller, which then decides on the next screen.
		Host.returnResult(caller, a);
	}

	/** Enters the name on the setup screen, returns to the splash, which opens the calendar. */
	static void setUpName(SplashScreenActivity splash, Activity setup, String name) {
		assertEquals(FirstLoginActivity.class, setup.getClass());
		((EditText) setup.findViewById(R.id.et_flogin_username)).setText(name);
		setup.findViewById(R.id.firstLoginButton).performClick();
		finished(splash, setup);
		// Once the name is saved, the splash's next screen is the calendar.
		assertEquals(AndroidCalendarActivity.class, next(splash).getClass());
	}

	/** Starts the app on a device the server knows and sets the name up. */
	static void firstStart(String name) {
		SplashScreenActivity splash = Host.launch(SplashScreenActivity.class, null);
		// On a device the server knows, the first screen the splash starts is the name setup.
		setUpName(splash, next(splash), name);
	}

	static AutoConfigurationDAO dao() {
		// Uses Robolectric's application, so the static helpers work without holding a Host.
		return AbstractDAOFactory.getInstance(RuntimeEnvironment.getApplication()).getAutoConfigurationDAO();
	}

	static AutoConfigurationData stored() {
		// The stored configuration is looked up by the SIM serial.
		return dao().getAutoConfigurationData(Phone.simSerial);
	}

	/** Sets the stored configuration's validity, ms from now. */
	static void validFor(long ms) {
		AutoConfigurationData acData = stored();
		// Validity is an absolute time, for example validFor(-1) leaves it one millisecond in the
		// past, so the next start treats it as expired.
		acData.validity = System.currentTimeMillis() + ms;
		dao().setAutoConfigurationData(acData);
	}

	/** Lets the looper run, delivering the server's SMS, until the condition holds. */
	boolean deliverUntil(BooleanSupplier done) {
		return Host.idleUntil(() -> {
			// Every poll hands the app whatever SMS the server has queued, so OTP and
			// reconfiguration messages arrive while waiting.
			SmsNetwork.deliverOutbox(host.app, host.server);
			return done.getAsBoolean();
		}, 10000);
	}

	@Test
	public void firstStartConfiguresAsksTheNameAndOpensTheCalendar() throws Exception {
		host = Host.boot();
		firstStart("Ana");
		// The number the server knows for this device is stored with its country code and without
		// a plus sign.
		assertEquals("34600100200", stored().application.msisdn);
		assertEquals("Ana", new LoginFacade(host.app).getUserData().getUserName());

		// A second start on the configured app goes straight to the calendar.
		Activity again = next(Host.launch(SplashScreenActivity.class, null));
		assertEquals(AndroidCalendarActivity.class, again.getClass());
	}

	@Test
	public void unknownNumberIsTypedAndConfirmedByOtp() throws Exception {
		// boot(false): the splash must ask for the number.
		host = Host.boot(false);
		SplashScreenActivity splash = Host.launch(SplashScreenActivity.class, null);
		Activity number = next(splash);
		assertEquals(SplashScreenMsisdnActivity.class, number.getClass());

		// A wrong OTP brings the number screen back, filled in, with the error text
		((EditText) number.findViewById(R.id.et_msisdn)).setText("600100200");
		// Submitting the number makes the server queue an OTP SMS. Taking its outbox discards it,
		// so the wrong code below is the only one delivered.
		number.findViewById(R.id.msisdnButton).performClick();
		assertTrue(Host.idleUntil(() -> !host.server.takeOutbox().isEmpty(), 10000));
		SmsNetwork.deliver(host.app, SmsNetwork.serverSender, "ece:wrong");
		// The failed OTP finishes the number screen, and the splash reopens it with the typed
		// number and the OTP error text.
		finished(splash, number);
		number = next(splash);
		assertEquals("600100200", ((EditText) number.findViewById(R.id.et_msisdn)).getText().toString());
		assertEquals(host.app.getString(R.string.errorretrievingotp),
				((TextView) number.findViewById(R.id.name_tf)).getText().toString());

		// This time the server's own SMS is delivered while waiting, so the check passes and the
		// screen finishes.
		number.findViewById(R.id.msisdnButton).performClick();
		// Effectively final copy of number, for use inside the lambda.
		final Activity shown = number;
		assertTrue(deliverUntil(shown::isFinishing));
		finished(splash, number);
		setUpName(splash, next(splash), "Ana");
		assertEquals("34600100200", stored().application.msisdn);
	}

	@Test
	public void otherScreensAskTheNumberInTheirDialog() throws Exception {
		host = Host.boot(false);
		// Opened while unconfigured, this screen asks for the number in a dialog of its own.
		Activity screen = Host.launch(ManageGroupsActivity.class, null);
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.msisdn) != null, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.msisdn)).setText("912345678");
		// Submitting this number leads to a new dialog whose text is the error resource checked
		// below.
		dialog.findViewById(R.id.buttonOk).performClick();
		// Waits for a dialog other than the number dialog that has a text view, which is the
		// error.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text) != null, 10000));
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.errorautoconfiguringotp511),
				((TextView) error.findViewById(R.id.text)).getText().toString());

		// Closing the error reopens the number dialog with the number that was typed.
		error.findViewById(R.id.buttonOk).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("912345678", ((EditText) again.findViewById(R.id.msisdn)).getText().toString());
		((EditText) again.findViewById(R.id.msisdn)).setText("600100200");
		again.findViewById(R.id.buttonOk).performClick();
		// The latest dialog after submitting is the progress dialog; configuration is complete
		// when it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(deliverUntil(() -> !progress.isShowing()));
		assertEquals("34600100200", stored().application.msisdn);
		// The screen itself stays open after configuring.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void expiredValidityIsRenewedOrConfiguredAgainOn1000() throws Exception {
		host = Host.boot();
		firstStart("Ana");
		// Kept to tell a renewal, which keeps the token, from a fresh configuration, which
		// replaces it.
		String token = stored().auth.token;
		validFor(-1);

		// While the server still knows the token, an expired start renews the configuration,
		// keeping the token and moving validity past tomorrow.
		assertEquals(AndroidCalendarActivity.class, next(Host.launch(SplashScreenActivity.class, null)).getClass());
		assertEquals(token, stored().auth.token);
		assertTrue(stored().validity > System.currentTimeMillis() + DAY);

		validFor(-1);
		// With validity expired and the tokens forgotten, the start must configure from scratch
		// through SMS, which yields a new token.
		host.server.forgetTokens();
		SplashScreenActivity splash = Host.launch(SplashScreenActivity.class, null);
		// deliverUntil is needed here because the fresh configuration waits on the server's SMS.
		assertTrue(deliverUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
		assertEquals(AndroidCalendarActivity.class, next(splash).getClass());
		assertNotEquals(token, stored().auth.token);
		assertEquals("34600100200", stored().application.msisdn);
		assertTrue(stored().validity > System.currentTimeMillis() + DAY);
	}

	@Test
	public void reconfigurationSmsRenewsTheConfiguration() throws Exception {
		host = Host.boot();
		firstStart("Ana");
		// Validity one second ahead, so a renewal shows by reaching more than a day ahead.
		validFor(1000);

		// A bare command is no reconfiguration
		SmsNetwork.deliver(host.app, "+34611222333", "ECE:");
		// Only the server's request counts. deliverOutbox reports one SMS, and validity is renewed
		// afterwards.
		host.server.requestReconfiguration(Phone.msisdn);
		assertEquals(1, SmsNetwork.deliverOutbox(host.app, host.server));
		assertTrue(stored().validity > System.currentTimeMillis() + DAY);

		AndroidCalendarActivity calendar = Host.launch(AndroidCalendarActivity.class, null);
		// With the tokens forgotten, the reconfiguration SMS cannot renew, and the app is left
		// needing a first configuration.
		host.server.forgetTokens();
		host.server.requestReconfiguration(Phone.msisdn);
		SmsNetwork.deliverOutbox(host.app, host.server);
		assertTrue(new AutoConfigurationFacade(host.app).isFirstAutoConfigurationRequired());

		// The preferences open without a configuration (the server holds its answer meanwhile)
		// and configure the app again
		synchronized (host.server) {
			shadowOf(calendar).clickMenuItem(R.id.preferences);
			// The check that the preferences screen opened runs while the lock is still held.
			assertEquals(FirstLoginActivity.class, Host.follow(calendar).getClass());
		}
		// Once the lock is released, the configuration completes in the background.
		assertTrue(Host.idleUntil(() -> !new AutoConfigurationFacade(host.app).isFirstAutoConfigurationRequired(), 10000));
		assertEquals("34600100200", stored().application.msisdn);
	}

	@Test
	public void preferencesAreSavedAndSyncPullsTheServersConferences() throws Exception {
		host = Host.boot();
		// A phone calendar added before the start, which the preferences spinner offers at
		// position 1.
		long calendarId = Phone.addCalendar("Trabajo");
		firstStart("Ana");
		AndroidCalendarActivity calendar = Host.launch(AndroidCalendarActivity.class, null);
		shadowOf(calendar).clickMenuItem(R.id.preferences);
		Activity prefs = next(calendar);
		assertEquals("Ana", ((EditText) prefs.findViewById(R.id.et_flogin_username)).getText().toString());
		((EditText) prefs.findViewById(R.id.et_flogin_username)).setText("Ana B");
		((CheckBox) prefs.findViewById(R.id.alertCheck)).setChecked(false);
		((Spinner) prefs.findViewById(R.id.calendars)).setSelection(1);
		prefs.findViewById(R.id.firstLoginButton).performClick();
		// Saving closes the preferences screen straight away.
		assertTrue(prefs.isFinishing());
		PhoneOwner owner = new LoginFacade(host.app).getUserData();
		assertEquals("Ana B", owner.getUserName());
		assertFalse(owner.isAlarmOnConferenceInvitation());
		assertEquals("Trabajo", owner.getCalendarOnConferenceInvitation());

		// A fresh preferences screen shows the saved values.
		prefs = Host.launch(FirstLoginActivity.class, new Intent());
		assertEquals("Ana B", ((EditText) prefs.findViewById(R.id.et_flogin_username)).getText().toString());
		assertFalse(((CheckBox) prefs.findViewById(R.id.alertCheck)).isChecked());
		assertEquals("Trabajo", ((Spinner) prefs.findViewById(R.id.calendars)).getSelectedItem().toString());

		long start = System.currentTimeMillis() + 2 * DAY;
		// Has the server schedule a conference two days ahead that invites this phone, so that
		// sync has something to pull.
		host.server.scheduleAs("+34611222333", "Reunión", start, start + 3600000L, Phone.msisdn);
		prefs.findViewById(R.id.syncButton).performClick();
		final Activity p = prefs;
		// The test treats the sync button being enabled again as the end of the sync.
		assertTrue(Host.idleUntil(() -> p.findViewById(R.id.syncButton).isEnabled(), 10000));
		List<Conference> pulled = new ConferenceFacade(host.app).getConferences();
		assertEquals(1, pulled.size());
		assertEquals("Reunión", pulled.get(0).getDescription());
		// The pulled conference takes the calendar chosen in preferences and, with alerts turned
		// off, no alarm.
		assertEquals("" + calendarId, pulled.get(0).getCalendarId());
		assertFalse(pulled.get(0).hasAlarm());

		// With the server stopped, a second sync shows the sync error dialog.
		host.server.stop();
		prefs.findViewById(R.id.syncButton).performClick();
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text) != null, 10000));
		assertEquals(host.app.getString(R.string.errorsyncconference),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void stoppedStartShowsTheErrorOnTheSplash() throws Exception {
		host = Host.boot();
		// With the SIM not ready, the splash shows its error as soon as it is launched, with no
		// wait.
		Phone.setSimReady(false);
		SplashScreenActivity splash = Host.launch(SplashScreenActivity.class, null);
		assertEquals(host.app.getString(R.string.errorautoconfiguring1001),
				((TextView) splash.findViewById(R.id.loadingStr)).getText().toString());

		Phone.setSimReady(true);
		// With the SIM ready but the server stopped, the error only appears after the failed
		// request, so the test polls for it.
		host.server.stop();
		SplashScreenActivity down = Host.launch(SplashScreenActivity.class, null);
		String text = host.app.getString(R.string.errorautoconfiguring500);
		assertTrue(Host.idleUntil(() -> text.equals(((TextView) down.findViewById(R.id.loadingStr)).getText().toString()), 10000));
	}
}
