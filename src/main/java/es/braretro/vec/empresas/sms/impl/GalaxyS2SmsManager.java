package es.braretro.vec.empresas.sms.impl;

import android.os.Build;

/**
 * SMS on a Samsung Galaxy S2 (model GT-I9100), through the platform's SmsManager; on any other
 * device the constructor throws, so that SmsManagerHelper tries the next manager.
 */
public class GalaxyS2SmsManager extends Android16SmsManager {

	public GalaxyS2SmsManager() {
		if (Build.MODEL == null || !Build.MODEL.startsWith("GT-I9100"))
			throw new UnsupportedOperationException("Not a Galaxy S2: " + Build.MODEL);
	}

}
