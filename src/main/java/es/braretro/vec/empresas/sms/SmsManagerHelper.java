/*
 * Abstract entry point for sending SMS whose concrete class is picked at runtime. getDefault tries
 * each implementation's constructor in a fixed order and caches the first one that succeeds in a
 * static field, so later calls return that same instance. Subclasses provide sending of text, data
 * and multipart messages, and splitting of text.
 */
package es.braretro.vec.empresas.sms;

import android.app.PendingIntent;

import es.braretro.vec.empresas.sms.impl.Android15SmsManager;
import es.braretro.vec.empresas.sms.impl.Android16SmsManager;
import es.braretro.vec.empresas.sms.impl.GalaxyS2SmsManager;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.ArrayList;

public abstract class SmsManagerHelper {

    /**
     * Null until a constructor succeeds; it stays null if all three fail.
     */
    private static SmsManagerHelper helper;


    public static SmsManagerHelper getDefault(){

        // Any Throwable from a constructor, including class-loading errors, moves on to the next
        // candidate, and only the last failure is logged. If all three fail, null is returned and
        // the next call tries again.
        if (helper == null){

            // Checks if phone is a Samsung Galaxy S2
            try {

                helper = new GalaxyS2SmsManager();
                return helper;

            } catch (Throwable thr){ /* Ignore */ }


            // Check if phone is Android 1.6
            try {

                helper = new Android16SmsManager();
                return helper;

            } catch (Throwable thr){ /* Ignore */ }


            // Check if phone is Android 1.5
            try {

                helper = new Android15SmsManager();
                return helper;

            } catch (Throwable thr) {

                 DebugLogger.getInstance().debug(
                            SmsManagerHelper.class, "getDefault()",
                            thr.getMessage(), thr
                        );

            }


        }

        return helper;

    }


    public abstract void sendTextMessage(
                        String destinationAddress, String scAddress,
                        String text, PendingIntent sentIntent,
                        PendingIntent deliveryIntent
                    );


    public abstract void sendDataMessage(
                        String destinationAddress, String scAddress,
                        short destinationPort, byte[] data,
                        PendingIntent sentIntent, PendingIntent deliveryIntent
                    );


    public abstract ArrayList<String> divideMessage(String text);


    public abstract void sendMultipartTextMessage(
                        String destinationAddress, String scAddress,
                        ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                        ArrayList<PendingIntent> deliveryIntents
                    );

}
