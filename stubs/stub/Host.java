package stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Stands for what hosts the app on a real phone: the system that starts its activities and the
 * screen they are drawn on. It boots the server stand-in and the phone stand-in, launches
 * activities as the system would, follows the activities an activity starts, lets the main
 * looper run while the app's worker threads finish, and saves what a screen shows as a PNG.
 */
public class Host
{
	public final ServerStub server;

	public final Application app;

	private Host(ServerStub server, Application app)
	{
		this.server = server;
		this.app = app;
	}

	/** Starts the server stand-in and sets up the phone; the network knows this device's number. */
	public static Host boot()
	{
		return boot(true);
	}

	/**
	 * Starts the server stand-in and sets up the phone. With knownNumber false the network does
	 * not identify the caller (the server answers 511 and asks for the number).
	 */
	public static Host boot(boolean knownNumber)
	{
		ServerStub server = ServerStub.start();
		Application app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		server.setDeviceNumber(knownNumber ? Phone.msisdn : null);
		return new Host(server, app);
	}

	/** Stops the server stand-in. */
	public void shutdown()
	{
		server.stop();
	}

	/**
	 * Lets the main looper run (what worker threads post to it) until the condition holds; false
	 * if it still does not after ms milliseconds.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Lets the main looper run for ms milliseconds. */
	public static void idleFor(long ms)
	{
		idleUntil(() -> false, ms);
	}

	/** Launches an activity as the system would: created, started, resumed and visible. */
	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent)
	{
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
		else if (intent.getComponent() == null)
			intent.setClassName(RuntimeEnvironment.getApplication(), activityClass.getName());
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Launches the next activity that the given one started (its component), or returns null if
	 * it started none.
	 */
	public static Activity follow(Activity from)
	{
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null)
			return null;
		try
		{
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			return launch(cls, next);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("No activity " + next.getComponent(), e);
		}
	}

	/**
	 * Hands the result that a finished activity set back to the activity that started it for a
	 * result (its onActivityResult), as the system does.
	 */
	public static void returnResult(Activity caller, Activity finished)
	{
		ShadowActivity done = Shadows.shadowOf(finished);
		Shadows.shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the activity's window, and the dialog it shows if any, into target/screens/name.png
	 * (needs GraphicsMode NATIVE on the test class); returns the file.
	 */
	public static File screenshot(Activity activity, String name)
	{
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth()
				: activity.getResources().getDisplayMetrics().widthPixels;
		int h = root.getHeight() > 0 ? root.getHeight()
				: activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// A dialog the activity shows is drawn on top, dimmed behind, as the user sees it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity)
		{
			View d = dialog.getWindow().getDecorView();
			d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((w - d.getMeasuredWidth()) / 2f, (h - d.getMeasuredHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return file;
	}
}
