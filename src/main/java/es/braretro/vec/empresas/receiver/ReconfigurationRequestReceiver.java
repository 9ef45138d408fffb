/*
 * Watches incoming SMS for a part starting with "ECE:" and, when the text after it up to the next
 * colon is exactly "Reconfiguracion", renews the application's auto-configuration through
 * AutoConfigurationFacade and aborts the broadcast. Prefix checks are case-sensitive, so the
 * lowercase "ece:" messages that OTPReceiver handles do not match here, and any other message
 * passes on unchanged.
 */
package es.braretro.vec.empresas.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.util.DebugLogger;

/**
 * Broadcast receiver for receive the reconfiguration request of the Easy Conference application
 */
public class ReconfigurationRequestReceiver extends BroadcastReceiver
{
  public static final String SMS_EXTRA_NAME = "pdus";

  public static final String RECONFIGURATION_CMD = "Reconfiguracion";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Processing message on thread: " + Thread.currentThread().getName());

    Bundle bundle = intent.getExtras();
    String str = "";
    String commandLine = null;
    if (bundle != null)
    {
      //---retrieve the SMS message received---
      Object[] pdus = (Object[]) bundle.get(SMS_EXTRA_NAME);

      for (int i = 0; i < pdus.length; i++)
      {
        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
        String messageBody = smsMessage.getMessageBody().toString();

        if (messageBody.startsWith("ECE:"))
        {
          // A later matching part overwrites an earlier one, so only the last "ECE:" part's
          // command is processed; "ECE:Reconfiguracion:x" yields "Reconfiguracion".
          commandLine = messageBody.split(":", -1)[1];
        }

        String address = smsMessage.getOriginatingAddress();
        str += "SMS from " + address + " :\n";
        str += messageBody + "\n";
      }
      DebugLogger.getInstance().debug(this.getClass(), "onReceive()", str);

      if (commandLine != null)
      {
        // True means the command was recognised, not that the renewal worked, so the message is
        // consumed even after a failed renewal.
        if (this.processCommand(context, commandLine))
        {
          DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Message processed...");
          this.abortBroadcast();
        }
        else
        {
          DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "It is not a reconfiguration message...");
        }
      }
      else
      {
        DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "It is not a reconfiguration message...");
      }
    }
  }

  /**
   * Process the command text e. <br>
   * 
   * @param context
   *          the context
   * @param commandLine
   *          the command line to process
   * @return true if message is valid
   */
  private boolean processCommand(Context context, String commandLine)
  {
    // Exact, case-sensitive match; "reconfiguracion" or the command with a trailing space returns
    // false and the message is treated as unrelated.
    if (RECONFIGURATION_CMD.equals(commandLine))
    {
      AutoConfigurationFacade acFac = new AutoConfigurationFacade(context);
      try
      {
        acFac.doRenewAutoConfigurationValidity();
      }
      catch (EasyConferenceException ece)
      {
        DebugLogger.getInstance().error(this.getClass(), "processCommand()", "Error reconfiguration application.", ece);
        // For error code 1000 the stored validity is removed; any other code leaves it in place
        // and only the log records the failure.
        if (ece.getErrorCode() == 1000)
        {
          acFac.removeAutoConfigurationValidity();
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }

}
