/*
 * Provides the SmsManagerHelper send and split methods on the older android.telephony.gsm
 * SmsManager. Each call hands its arguments to that manager unchanged. The warning suppression
 * covers the deprecated class that every method uses.
 */
package es.braretro.vec.empresas.sms.impl;

import android.app.PendingIntent;
import android.telephony.gsm.SmsManager;

import es.braretro.vec.empresas.sms.SmsManagerHelper;

import java.util.ArrayList;

/**
 * SMS through android.telephony.gsm.SmsManager, the manager of Android 1.5.
 */
@SuppressWarnings("deprecation")
public class Android15SmsManager extends SmsManagerHelper {

	/**
	 * Taken once from getDefault when the instance is built, then shared by all four methods.
	 */
	private final SmsManager manager = SmsManager.getDefault();

	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		manager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}

	public void sendDataMessage(String destinationAddress, String scAddress, short destinationPort,
			byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		manager.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);
	}

	/**
	 * The platform does the splitting; the returned parts are what sendMultipartTextMessage takes.
	 */
	public ArrayList<String> divideMessage(String text) {
		return manager.divideMessage(text);
	}

	public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		manager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
	}

}
