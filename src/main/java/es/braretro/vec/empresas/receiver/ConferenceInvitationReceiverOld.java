/*
 * Handles SMS messages whose whole body is a bare numeric PBX conference id. For each message a
 * background thread fetches the conference from the server. If no local copy exists, the
 * conference is added; if one exists, the user's phone number is looked for among the participants
 * to choose between update and cancellation. If the fetch yields nothing, the id is treated as a
 * cancellation. Each outcome that changes something posts a notification and sends an
 * UPDATE_CONFERENCES_ACTION broadcast carrying the conference, and onReceive separately aborts the
 * ordered SMS broadcast only when every PDU body is all digits.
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
import es.braretro.vec.empresas.integration.AutoConfigurationProxy;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.Collection;

public class ConferenceInvitationReceiverOld extends BroadcastReceiver {

    public static final String BROADCAST_CONFERENCE =
            "es.braretro.vec.empresas.receiver.Conference";

    public static final String UPDATE_CONFERENCES_ACTION =
            "es.braretro.vec.empresas.receiver.UpdateConferencesAction";

    public static final String SMS_EXTRA_NAME = "pdus";

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLogger.getInstance().debug(getClass(),"onReceive()", "Processing message on thread: "+Thread.currentThread().getName());

        final Bundle extras = intent.getExtras();

        // Unlike the abort check below, the thread starts for any SMS with extras, numeric or not.
        // Non-numeric bodies reach the delete path, where Long.parseLong throws and the error is
        // caught and logged.
        if (extras!=null) {
            final Thread processInvitationMsgThr = new Thread(new Runnable() {
                @Override
                public void run() {
                    Conference conference = null;

                    Object[] msgs = (Object[]) extras.get(SMS_EXTRA_NAME);
                    String body = "";
                    // body and conference keep only the last PDU's values; body is reused by
                    // deleteConference to look up the local copy.
                    for (int i=0;i<msgs.length;i++) {
                        SmsMessage sms = SmsMessage.createFromPdu((byte[])msgs[i]);
                        body = sms.getMessageBody().toString();

                        conference = createConferenceFromMessageBody(context, body);
                    }

                    Conference conferenceToBeBroadcast = null;

                    DebugLogger.getInstance().debug(getClass(),"onReceive()", "Conference: "+conference);
                    ConferenceFacade confFac = new ConferenceFacade(context);
                    // A non-null conference means the server returned one for this id: it is
                    // either new here, still includes the user, or no longer does.
                    if (conference != null) {
                        try {
                            LoginFacade loginFac = new LoginFacade(context);

                            DebugLogger.getInstance().debug(getClass(),"onReceive()",
                                    "User configuration: "+loginFac.getUserData());

                            // User settings are applied first; the update branch replaces them
                            // with the local copy's values.
                            conference.setAlarm(loginFac.getUserData().isAlarmOnConferenceInvitation());
                            String calendarId = confFac.getCalendarId(loginFac.getUserData().getCalendarOnConferenceInvitation());
                            conference.setCalendarId(calendarId);
                            DebugLogger.getInstance().debug(getClass(),"onReceive()", "Conference invitation processed: "+conference);

                            Conference localConference = confFac.getConferenceByPbxConferenceId(conference.getPbxConferenceId());

                            String notificationTitle = "";

                            // Stays false in the add branch, so the notification block below runs
                            // for new conferences as well as for updates.
                            boolean myContactHasBeenRemovedFromConference = false;

                            if (localConference == null) {
                                // Adding a new conference
                                DebugLogger.getInstance().debug(getClass(), "onReceive()", "ADD NEW CONFERENCE...");

                                long confId = confFac.addConferenceInvitation(conference);

                                // Setting the id returned when the conference was added
                                conference.setId(confId);

                                notificationTitle = context.getString(R.string.notificationconferenceinvitationtitle);
                            } else {
                                // If the conference exists, I must check if I have been removed from the conference (participants).
                                DebugLogger.getInstance().debug(getClass(), "onReceive()", "UPDATE OR DELETE CONFERENCE...");

                                // Membership test: the stored user number must equal COUNTRY_CODE
                                // concatenated with a participant's number exactly, with no other
                                // normalisation. Any difference in format counts as removal.
                                String myPhoneNumber = new LoginFacade(context).getUserData().getPhoneNumber();
                                Collection<RawContact> ctcts = conference.getRawContacts();
                                boolean myContactFound = false;

                                for (RawContact rc : ctcts) {
                                    if (myPhoneNumber.equals(AutoConfigurationProxy.COUNTRY_CODE + rc.getPhoneNumber())) {
                                        myContactFound = true;
                                    }
                                }

                                if (!myContactFound) {
                                    // I have been removed from the conference
                                    myContactHasBeenRemovedFromConference = true;
                                } else {
                                    // I am still a part of the conference
                                    myContactHasBeenRemovedFromConference = false;
                                }

                                // Removal is handled as a cancellation: deleteConference posts its
                                // own notification, and the shared notification block below is
                                // skipped because the flag is true.
                                if (myContactHasBeenRemovedFromConference) {
                                    DebugLogger.getInstance().debug(getClass(), "onReceive()", "DELETE CONFERENCE...");
                                    conferenceToBeBroadcast = deleteConference(context, confFac, conference, body);
                            } else {
                                    DebugLogger.getInstance().debug(getClass(), "onReceive()", "UPDATE CONFERENCE...");

                                    // Keeping id, calendar id and alarm of the local conference
                                    conference.setId(localConference.getId());
                                    conference.setCalendarId(localConference.getCalendarId());
                                    conference.setAlarm(localConference.hasAlarm());
                            confFac.updateConferenceInvitation(conference);

                            notificationTitle = context.getString(R.string.notificationconferenceinvitationupdatetitle);
                                }
                            }

                            // The notification id and the PendingIntent request code are both the
                            // conference id cast to int, so each conference has one notification
                            // slot and its own pending intent.
                            if (!myContactHasBeenRemovedFromConference) {
                                // Creating the notification
                                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification notification = new Notification(R.drawable.vec_notification,
                                        notificationTitle,
                                        System.currentTimeMillis());

                                Intent intentToLaunch = new Intent(context, AndroidCalendarActivity.class);
                                intentToLaunch.putExtra("onConference", conference.getId());
                                intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent contentIntent = PendingIntent.getActivity(context,
                                        (int)conference.getId(), intentToLaunch, 0);

                                notification.setLatestEventInfo(context,
                                        notificationTitle,
                                        conference.getDescription(),
                                        contentIntent);

                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                notification.defaults = Notification.DEFAULT_SOUND;
                                DebugLogger.getInstance().debug(getClass(),"onReceive()", "Adding notification id: "+(int) conference.getId());
                                manager.notify((int)conference.getId(), notification);

                                // In the add and update paths this is set only after the
                                // notification is posted, so an exception earlier leaves it null
                                // and nothing is broadcast.
                                conferenceToBeBroadcast = conference;
                            }
                        } catch (Exception ece) {
                            DebugLogger.getInstance().error(getClass(),"onReceive()",
                                    "Error processing conference invitation...", ece);
                        }
                    } else {
                        // In that case the conference could have to be deleted
                        DebugLogger.getInstance().debug(getClass(), "onReceive()", "DELETE CONFERENCE...");
                        try {
                            // Reached when the body is not all digits or the server fetch returned
                            // null; only an existing local copy for that id is cancelled.
                            conferenceToBeBroadcast = deleteConference(context, confFac, conference, body);
                        } catch (Exception e) {
                            DebugLogger.getInstance().error(getClass(),"onReceive()",
                                    "Error deleting conference", e);
                        }
                    }

                    if (conferenceToBeBroadcast != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(UPDATE_CONFERENCES_ACTION);
                        broadcastIntent.putExtra(BROADCAST_CONFERENCE, conferenceToBeBroadcast);
                        context.sendBroadcast(broadcastIntent);
                    }
                }
            });
            processInvitationMsgThr.start();
        }

        // Checked after the thread is started and independently of its outcome: the SMS is
        // withheld from lower-priority receivers only when every PDU body is digits.
        if (extras != null && isConferenceMessage(extras)) {
            abortBroadcast();
        }
    }

    /**
     * Returns false for a missing or empty PDU array, and for any PDU whose trimmed body is not
     * one or more digits.
     */
    private boolean isConferenceMessage(Bundle extras) {
        Object[] msgs = (Object[]) extras.get(SMS_EXTRA_NAME);
        if (msgs == null || msgs.length == 0) {
            return false;
        }
        for (Object msg : msgs) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) msg);
            if (!isPbxConferenceId(sms.getMessageBody())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims before matching, so " 1234 " passes while "12 34", "-5" and "" do not.
     */
    private static boolean isPbxConferenceId(String body) {
        return body != null && body.trim().matches("\\d+");
    }

    /**
     * Returns null without a server request for non-numeric bodies. A failed fetch is logged and
     * also yields null, which onReceive treats as a possible cancellation.
     */
    private Conference createConferenceFromMessageBody(Context context, String body) {
        DebugLogger.getInstance().debug(getClass(),"createConferenceFromMessageBody()", "PBX Conference ID: "+body);
        if (isPbxConferenceId(body)) {

            Conference conference = null;

            ConferenceFacade confFac = new ConferenceFacade(context);
            try {
                // Getting conference from server
                conference = confFac.getConferenceFromServer(body);
            } catch (EasyConferenceException ece) {
                DebugLogger.getInstance().error(getClass(),"createConferenceFromMessageBody()",
                        "Error processing conference invitation: "+body, ece);
            }

            return conference;
        } else {
            return null;
        }
    }

    /**
     * Looks up the local conference by the PBX id parsed from the body and, if one exists, cancels
     * it through the facade and posts a cancellation notification keyed by its local id.
     * Long.parseLong reads the body untrimmed and throws NumberFormatException for anything but an
     * optionally signed integer; both callers catch it.
     */
    private Conference deleteConference(Context context, ConferenceFacade confFac,
                                        Conference conference, String body)
            throws EasyConferenceException {
        long pbxConferenceId = Long.parseLong(body);
        Conference localConf = confFac.getConferenceByPbxConferenceId(pbxConferenceId);
        if (localConf != null) {
            // The cancel comes before the notification, so a cancellation failure propagates to
            // the caller without notifying.
            confFac.cancelConferenceInvitation(localConf);

            // Creating the notification
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.vec_notification,
                    context.getString(R.string.notificationconferenceinvitationcancelationtitle),
                    System.currentTimeMillis());

            Intent intentToLaunch = new Intent(context, AndroidCalendarActivity.class);
            intentToLaunch.putExtra("onConference", localConf.getId());
            intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    (int)localConf.getId(), intentToLaunch, 0);

            notification.setLatestEventInfo(context,
                    context.getString(R.string.notificationconferenceinvitationcancelationtitle),
                    localConf.getDescription(),
                    contentIntent);

            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_SOUND;
            manager.notify((int)localConf.getId(), notification);

            // Returns the local copy, which carries the local id, for the caller to broadcast;
            // null means no stored conference matched and nothing is broadcast.
            return localConf;
        } else {
            return null;
        }
    }

}
