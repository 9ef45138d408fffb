package stub;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

/**
 * Stands for the mobile network's SMS delivery to this phone: an incoming SMS reaches the app as
 * the system's SMS_RECEIVED ordered broadcast, carrying one SMS-DELIVER PDU (UCS-2 body) under
 * extra "pdus". Messages the server stand-in sends (its outbox) are delivered if addressed to this
 * device's number (Phone.msisdn).
 */
public class SmsNetwork
{
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/** The number the server's SMS come from. */
	public static String serverSender = "+34607000000";

	/** Delivers one SMS from the given number to this phone, and lets the receivers run. */
	public static void deliver(Context context, String from, String body)
	{
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", new Object[] { pdu(from, body) });
		intent.putExtra("format", "3gpp");
		context.sendOrderedBroadcast(intent, null);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes everything from the server's outbox and delivers the messages addressed to this
	 * device; returns how many were delivered (the others go to other phones).
	 */
	public static int deliverOutbox(Context context, ServerStub server)
	{
		int n = 0;
		List<String[]> outbox = server.takeOutbox();
		for (String[] sms : outbox)
		{
			if (sameNumber(sms[0], Phone.msisdn))
			{
				deliver(context, serverSender, sms[1]);
				n++;
			}
		}
		return n;
	}

	/** Two numbers are the same line when their digits agree, ignoring a country prefix. */
	static boolean sameNumber(String a, String b)
	{
		if (a == null || b == null)
			return false;
		String x = a.replaceAll("[^0-9]", "");
		String y = b.replaceAll("[^0-9]", "");
		if (x.isEmpty() || y.isEmpty())
			return false;
		if (x.equals(y))
			return true;
		String longer = x.length() > y.length() ? x : y;
		String shorter = x.length() > y.length() ? y : x;
		return shorter.length() >= 9 && longer.endsWith(shorter);
	}

	/**
	 * An SMS-DELIVER PDU: no SMSC (0x00), first octet 0x04, originating address as international
	 * semi-octets, PID 0x00, DCS 0x08 (UCS-2), timestamp, user-data length, body as UTF-16BE.
	 */
	public static byte[] pdu(String from, String body)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		String digits = from.replaceAll("[^0-9]", "");
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		writeSemiOctets(out, digits);
		out.write(0x00);
		out.write(0x08);
		Calendar now = Calendar.getInstance();
		String ts = String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
		writeSemiOctets(out, ts);
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		if (ud.length > 140)
			throw new IllegalArgumentException("SMS body longer than 70 UCS-2 characters");
		out.write(ud.length);
		out.write(ud, 0, ud.length);
		return out.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits)
	{
		for (int i = 0; i < digits.length(); i += 2)
		{
			int lo = digits.charAt(i) - '0';
			int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write((hi << 4) | lo);
		}
	}
}
