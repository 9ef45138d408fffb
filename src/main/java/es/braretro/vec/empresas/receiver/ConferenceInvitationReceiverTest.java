/*
 * Receives incoming SMS broadcasts and, when the joined text of all message parts starts with
 * "ECI", turns it into a conference invitation. onReceive concatenates the part bodies and hands
 * the text to createConferenceFromMessageBody, which parses "KEY:value" lines into a Conference
 * and resolves its phone numbers through PeopleFacade. The result then takes the user's alarm and
 * calendar settings from LoginFacade, is stored through ConferenceFacade, and is announced by a
 * notification that opens AndroidCalendarActivity on the stored id. Once an invitation parses, the
 * broadcast is aborted so it is not passed on.
 */
package es.braretro.vec.empresas.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.activity.AndroidCalendarActivity;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ConferenceInvitationReceiverTest extends BroadcastReceiver
{
  /**
   * Extra key under which the SMS broadcast carries its raw PDUs, one byte array per message part.
   */
  public static final String SMS_EXTRA_NAME = "pdus";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Processing message on thread: " + Thread.currentThread().getName());

    Bundle bundle = intent.getExtras();
    // All parts are joined in PDU order into one body, since a long invitation arrives split over
    // several parts and the "ECI" prefix and line layout only hold for the whole text.
    String str = "";
    Conference ci = null;
    if (bundle != null)
    {
      //---retrieve the SMS message received---
      Object[] pdus = (Object[]) bundle.get(SMS_EXTRA_NAME);
      for (int i = 0; i < pdus.length; i++)
      {
        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
        String messageBody = smsMessage.getMessageBody().toString();
        str += messageBody;
      }
      //Comprobamos si es una invitación de un a conferencia, en cuyo caso desactivamos el broadcast y procesamos la invitación
      ci = this.createConferenceFromMessageBody(context, str);
      DebugLogger.getInstance().debug(this.getClass(), "onReceive()", str);

      // A null result means the text did not start with "ECI" or could not be read, and the
      // broadcast then goes on to other receivers untouched.
      if (ci != null)
      {
        try
        {
          // Pasamos a modificar los datos de la invitacion con la confifuración del usuario (sonido y calendario)
          LoginFacade lFac = new LoginFacade(context);
          DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "User configuration: " + lFac.getUserData());
          // User settings override whatever the parse left, so the alarm flag and the target
          // calendar come from LoginFacade rather than from the message.
          ci.setAlarm(lFac.getUserData().isAlarmOnConferenceInvitation());
          ci.setCalendarId(lFac.getUserData().getCalendarOnConferenceInvitation());

          DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Conference invitation processed: " + ci);

          // Pasamos a guardarla en el sistema de la aplicaci贸n.
          ConferenceFacade ciFac = new ConferenceFacade(context);
          // The id returned by storage keys both the pending intent and the notification, so a
          // later notification posted under the same int value replaces the earlier one.
          long confId = ciFac.addConference(ci);

          // Generamos una notificaci贸n sobre la actualizaci贸n del datos de conferencia
          // Preparamos la notificación que vamos a lanzar
          NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          Notification notification = new Notification(R.drawable.vec_notification,
              (String) context.getString(R.string.notificationconferenceinvitationtitle), System.currentTimeMillis());

          final Intent launcherIntent = new Intent(context, AndroidCalendarActivity.class);
          // The activity reads "onConference" to open the stored conference; CLEAR_TOP brings an
          // existing instance of it to the top instead of stacking a new one.
          launcherIntent.putExtra("onConference", confId);
          launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

          PendingIntent pIntent = PendingIntent.getActivity(context, (int) confId, launcherIntent, 0);
          notification.setLatestEventInfo(context, (String) context.getString(R.string.notificationconferenceinvitationtitle), ci
              .getDescription(), pIntent);

          // Plain assignment, so auto-cancel is the only flag set and the notification clears when
          // tapped.
          notification.flags = Notification.FLAG_AUTO_CANCEL;
          notification.defaults = Notification.DEFAULT_SOUND;

          // Lanzamos la notificación
          nm.notify((int) confId, notification);
        }
        catch (EasyConferenceException ece)
        {
          DebugLogger.getInstance().error(this.getClass(), "onReceive()", "Error adding conference invitation...", ece);
        }

        // Reached for every parsed invitation, including when storing or notifying threw an
        // EasyConferenceException, so such a message is consumed either way.
        this.abortBroadcast();
      }
    }
  }

  /**
   * Returns null unless the body starts with "ECI". Only the text up to the next colon is kept as
   * a value, so "DESC:Room:5" gives "Room". Unknown keys are skipped, and a repeated key
   * overwrites its earlier value except PHONE, which adds one raw contact per line.
   */
  private Conference createConferenceFromMessageBody(Context context, String messageBody)
  {
    Conference ci = null;

    // Está debe contener "ECI:numero-de-conferencia \r\n PHONE:telefonoContacto1 \r\n OWNER:telefono"
    if (messageBody.startsWith("ECI"))
    {
      try
      {
        ci = new Conference();
        List<RawContact> contacts = new ArrayList<RawContact>();
        StringReader stringReader = new StringReader(messageBody);
        BufferedReader bufferedReader = new BufferedReader(stringReader);
        String str;
        while ((str = bufferedReader.readLine()) != null)
        {
          // Trimming drops the spaces around each line break, so " PHONE:600 " gives key "PHONE"
          // and value "600"; a line like "DESC:" splits to a single token and is skipped below.
          String[] tokens = str.trim().split(":");
          if (tokens.length < 2)
          {
            continue;
          }
          if ("ECI".equals(tokens[0]))
          {
            // A non-numeric ECI, START or END value makes Long.parseLong throw
            // NumberFormatException, which this method does not catch.
            ci.setPbxConferenceId(Long.parseLong(tokens[1]));
          }
          else if ("DESC".equals(tokens[0]))
          {
            ci.setDescription(tokens[1]);
          }
          else if ("START".equals(tokens[0]))
          {
            // The start is stored 59 seconds later than sent: START:1700000000000 becomes
            // 1700000059000.
            ci.setStartTimestamp(Long.parseLong(tokens[1]) + (59 * 1000));
          }
          else if ("END".equals(tokens[0]))
          {
            ci.setEndTimestamp(Long.parseLong(tokens[1]));
          }
          else if ("PHONE".equals(tokens[0]))
          {
            contacts.add(new RawContact(tokens[1]));
          }
          else if ("OWNER".equals(tokens[0]))
          {
            ci.setOwner(tokens[1]);
          }
        }
        PeopleFacade pFac = new PeopleFacade(context);
        List<Contact> processedContacts = new ArrayList<Contact>(0);
        try
        {
          // If conversion fails the empty list stands, but the raw numbers are still stored below.
          processedContacts = pFac.convertToContacts(contacts);
        }
        catch (EasyConferenceException ece)
        {
          DebugLogger.getInstance().error(this.getClass(), "createConferenceFromMessageBody()",
              "Error processing converting contacts invitation: " + messageBody, ece);
        }
        ci.setContacts(processedContacts);
        ci.setRawContacts(contacts);
        ci.setInvitation(true);
      }
      catch (IOException ioe)
      {
        DebugLogger.getInstance().error(this.getClass(), "createConferenceFromMessageBody()",
            "Error processing conference invitation: " + messageBody, ioe);
        ci = null;
      }
    }

    return ci;
  }
}
