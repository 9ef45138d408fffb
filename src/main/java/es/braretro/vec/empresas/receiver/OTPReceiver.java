/*
 * Catches an SMS part whose body starts with "ece:" and passes the text between the first and
 * second colon, such as "1234" from "ece:1234:x", to the registered OTPListener. Listener and last
 * code are static, so they are shared by every instance, and setOTPListener on any instance
 * affects the one the system creates for each broadcast.
 */
package es.braretro.vec.empresas.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import es.braretro.vec.empresas.util.DebugLogger;

/**
 * Broadcast receiver for receive the PIN access to the Easy Conference application
 */
public class OTPReceiver extends BroadcastReceiver
{
  public static final String SMS_EXTRA_NAME = "pdus";

  private static OTPListener listener;

  private static String otp = null;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Processing message on thread: " + Thread.currentThread().getName());
    // Reset per broadcast so a code from an earlier message never triggers the abort below.
    OTPReceiver.otp = null;

    Bundle bundle = intent.getExtras();
    String str = "";
    if (bundle != null)
    {
      //---retrieve the SMS message received---
      Object[] pdus = (Object[]) bundle.get(SMS_EXTRA_NAME);

      for (int i = 0; i < pdus.length; i++)
      {
        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
        String messageBody = smsMessage.getMessageBody().toString();

        if (messageBody.startsWith("ece:"))
        {
          OTPReceiver.otp = messageBody.split(":", -1)[1];
          // Called once per matching part, so a broadcast with two "ece:" parts notifies twice and
          // the last code stays in otp.
          listener.onOTPReceived(otp);
        }

        String address = smsMessage.getOriginatingAddress();
        str += "SMS from " + address + " :\n";
        // The OTP itself is kept out of the log
        str += (messageBody.startsWith("ece:") ? "ece:****" : messageBody) + "\n";
      }
      DebugLogger.getInstance().debug(this.getClass(), "onReceive()", str);

      if (OTPReceiver.otp != null)
      {
        DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Message processed...");
        // Only a message that yielded a code is withheld from other receivers.
        this.abortBroadcast();
      }
    }
  }

  /**
   * @param listener the listener to set
   */
  public void setOTPListener(OTPListener listener)
  {
    OTPReceiver.listener = listener;
  }
}
