package stub;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import es.braretro.vec.empresas.activity.SplashScreenActivity;

/**
 * Stands for the phone's launcher: starts the server stand-in and the phone (a few contacts, one
 * calendar), launches the app's start (SplashScreenActivity) and follows each activity the app
 * starts until a screen waits for the user, saving each screen under target/screens. Run by the
 * README's start command only (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start()
	{
		Host host = Host.boot();
		Phone.addContact("Ana García", "+34 600 111 222");
		Phone.addContact("Luis Pérez", "600333444");
		Phone.addContact("Oficina", "910123456");
		Phone.addCalendar("Personal");
		Activity screen = Host.launch(SplashScreenActivity.class, null);
		for (int n = 1; screen != null; n++)
		{
			Activity current = screen;
			boolean moved = Host.idleUntil(
					() -> Shadows.shadowOf(current).peekNextStartedActivity() != null || current.isFinishing(), 10000);
			String name = n + "-" + current.getClass().getSimpleName();
			System.out.println("Screen " + n + ": " + current.getClass().getName()
					+ (moved ? "" : " (waits for the user)") + " -> " + Host.screenshot(current, name));
			screen = moved ? Host.follow(current) : null;
		}
		host.shutdown();
	}
}
