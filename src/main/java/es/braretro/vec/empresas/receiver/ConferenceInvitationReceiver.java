/*
 * Handles incoming SMS messages that announce a conference change, recognised by a "C-", "U-" or
 * "D-" prefix followed by a PBX conference id. onReceive checks the PDUs synchronously, then hands
 * the work to a background thread. For create and update the thread fetches the conference from
 * the server; for delete it builds a conference carrying only the PBX id. It then applies the
 * change locally through ConferenceFacade, using the user's alarm and calendar settings from
 * LoginFacade, posts a notification and sends an UPDATE_CONFERENCES_ACTION broadcast with the
 * affected conference. The conferenceAction field is written by the thread and read by
 * createConferenceFromMessageBody, so that method depends on the action being set first.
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
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;

public class ConferenceInvitationReceiver extends BroadcastReceiver {

    /**
     * Returned by getConferenceAction for any body without one of the known prefixes, and for a
     * null body.
     */
    public static final int UNDEFINED_CONFERENCE_ACTION = -1;

    /**
     * Extra key under which the changed Conference is attached to the UPDATE_CONFERENCES_ACTION
     * broadcast.
     */
    public static final String BROADCAST_CONFERENCE =
            "es.braretro.vec.empresas.receiver.Conference";

    public static final String UPDATE_CONFERENCES_ACTION =
            "es.braretro.vec.empresas.receiver.UpdateConferencesAction";

    public static final int CREATE_CONFERENCE_ACTION = 0;
    public static final int UPDATE_CONFERENCE_ACTION = 1;
    public static final int DELETE_CONFERENCE_ACTION = 2;

    /**
     * Action of the PDU currently being handled by the worker thread;
     * createConferenceFromMessageBody refuses to fetch while it is -1.
     */
    private int conferenceAction = -1;

    public static final String SMS_EXTRA_NAME = "pdus";

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLogger.getInstance().debug(getClass(),"onReceive()", "Processing message on thread: "+Thread.currentThread().getName());

        final Bundle extras = intent.getExtras();

        // The prefix of the last PDU in the bundle decides whether the message is taken at all.
        if ((extras!=null) && (isProcessableMessage(extras))) {
            // Work runs on a separate thread so onReceive returns at once; the server fetch and
            // the facade calls happen there.
            final Thread processInvitationMsgThr = new Thread(new Runnable() {
                @Override
                public void run() {
                    Conference conference = null;

                    Object[] msgs = (Object[]) extras.get(SMS_EXTRA_NAME);
                    // Each PDU overwrites conference and conferenceAction, so with several PDUs
                    // only the last one's result survives the loop.
                    for (int i=0;i<msgs.length;i++) {
                        SmsMessage sms = SmsMessage.createFromPdu((byte[])msgs[i]);
                        String body = sms.getMessageBody().toString();

                        conferenceAction = getConferenceAction(body);
                        // -1 when the body has no parsable id; it is still turned into the string
                        // "-1", which is non-blank and passes the check in
                        // createConferenceFromMessageBody.
                        long pbxConferenceId = getPbxConferenceId(body);

                        if ((conferenceAction == CREATE_CONFERENCE_ACTION) ||
                            (conferenceAction == UPDATE_CONFERENCE_ACTION)) {
                            conference = createConferenceFromMessageBody(context, "" + pbxConferenceId);
                        } else if (conferenceAction == DELETE_CONFERENCE_ACTION) {
                            // Delete needs no server round trip: a bare Conference with only the
                            // PBX id is enough to look up the local copy.
                            conference = new Conference();
                            conference.setPbxConferenceId(pbxConferenceId);
                        }
                    }

                    Conference conferenceToBeBroadcast = null;

                    DebugLogger.getInstance().debug(getClass(),"onReceive()", "Conference: "+conference);
                    ConferenceFacade confFac = new ConferenceFacade(context);

                    String notificationTitle = "";

                    // Nothing is stored, notified or broadcast when the action is unknown or the
                    // server fetch returned null.
                    if ((conferenceAction != UNDEFINED_CONFERENCE_ACTION) &&
                        (conference != null)) {
                        try {
                            LoginFacade loginFac = new LoginFacade(context);

                            DebugLogger.getInstance().debug(getClass(),"onReceive()",
                                    "User configuration: "+loginFac.getUserData());

                            // A newly received conference takes its alarm and calendar from the
                            // user settings; the update branch overwrites them with the local
                            // copy's values.
                            conference.setAlarm(loginFac.getUserData().isAlarmOnConferenceInvitation());
                            String calendarId = confFac.getCalendarId(loginFac.getUserData().getCalendarOnConferenceInvitation());
                            conference.setCalendarId(calendarId);
                            DebugLogger.getInstance().debug(getClass(),"onReceive()", "Conference invitation processed: "+conference);

                            // Looked up before branching: the update branch needs it to keep local
                            // fields, and the delete branch cancels this local copy rather than
                            // the bare message conference.
                            Conference localConference = confFac.getConferenceByPbxConferenceId(conference.getPbxConferenceId());

                            if ((conferenceAction == CREATE_CONFERENCE_ACTION) && (conference != null)) {
                                // Adding a new conference
                                DebugLogger.getInstance().debug(getClass(), "onReceive()", "ADD NEW CONFERENCE...");

                                // The facade returns the new local id, which the notification id,
                                // pending intent and broadcast rely on.
                                long confId = confFac.addConferenceInvitation(conference);

                                // Setting the id returned when the conference was added
                                conference.setId(confId);

                                notificationTitle = context.getString(R.string.notificationconferenceinvitationtitle);
                                conferenceToBeBroadcast = conference;
                            } else if ((conferenceAction == UPDATE_CONFERENCE_ACTION) && (conference != null)) {
                                DebugLogger.getInstance().debug(getClass(), "onReceive()", "UPDATE CONFERENCE...");

                                // An update for a conference not stored here is added as new,
                                // still under the update title.
                                if (localConference != null) {
                                    // Keeping id, calendar id and alarm of the local conference
                                    conference.setId(localConference.getId());
                                    conference.setCalendarId(localConference.getCalendarId());
                                    conference.setAlarm(localConference.hasAlarm());
                                    confFac.updateConferenceInvitation(conference);
                                } else {
                                    // Conference not stored locally, adding it
                                    conference.setId(confFac.addConferenceInvitation(conference));
                                }

                                notificationTitle = context.getString(R.string.notificationconferenceinvitationupdatetitle);
                                conferenceToBeBroadcast = conference;
                            } else if ((conferenceAction == DELETE_CONFERENCE_ACTION) && (conference != null)) {
                                DebugLogger.getInstance().debug(getClass(), "onReceive()", "DELETE CONFERENCE...");

                                try {
                                    // Failures here are caught locally, so the outer catch is not
                                    // reached; conferenceToBeBroadcast stays null and nothing is
                                    // notified or broadcast.
                                    confFac.cancelConferenceInvitation(localConference);
                                    notificationTitle = context.getString(R.string.notificationconferenceinvitationcancelationtitle);
                                    conferenceToBeBroadcast = localConference;
                                } catch (Exception e) {
                                    DebugLogger.getInstance().error(getClass(), "onReceive()", "Error cancelling conference invitation...", e);
                                }
                            }
                        } catch (Exception ece) {
                            // Every branch assigns conferenceToBeBroadcast last, so a failure
                            // anywhere before that leaves it null and suppresses both the
                            // notification and the broadcast.
                            DebugLogger.getInstance().error(getClass(), "onReceive()", "Error processing conference invitation...", ece);
                        }
                    }

                    if (conferenceToBeBroadcast != null) {
                        // The notification comes first, then the broadcast carrying the conference
                        // under BROADCAST_CONFERENCE for listeners of UPDATE_CONFERENCES_ACTION.
                        createNotification(context, notificationTitle, conferenceToBeBroadcast);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(UPDATE_CONFERENCES_ACTION);
                        broadcastIntent.putExtra(BROADCAST_CONFERENCE, conferenceToBeBroadcast);

                        context.sendBroadcast(broadcastIntent);
                    }
                }
            });
            // abortBroadcast is called right after start, on the receiving thread, because it only
            // has effect while onReceive is running. It stops lower-priority receivers of this
            // ordered broadcast from getting the SMS.
            processInvitationMsgThr.start();

            // Broadcast is abort to not be received by other receivers
            abortBroadcast();
        } else {
            DebugLogger.getInstance().debug(getClass(),"onReceive()", "It is not a conference invitation message...");
        }
    }

    /**
     * Parses every PDU but keeps only the last one's action. It uses a local variable, so the
     * conferenceAction field is left untouched.
     */
    private boolean isProcessableMessage(Bundle extras) {
        int conferenceAction = -1;

        Object[] msgs = (Object[]) extras.get(SMS_EXTRA_NAME);
        for (int i=0;i<msgs.length;i++) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[])msgs[i]);
            String body = sms.getMessageBody().toString();

            conferenceAction = getConferenceAction(body);
        }

        return conferenceAction != -1;
    }

    /**
     * Only the leading two characters matter, and the match is case-sensitive: "C-12" is create,
     * while "c-12" and " C-12" are undefined.
     */
    private int getConferenceAction(String body) {
        if (body != null) {
            if (body.startsWith("C-")) {
                return CREATE_CONFERENCE_ACTION;
            } else if (body.startsWith("U-")) {
                return UPDATE_CONFERENCE_ACTION;
            } else if (body.startsWith("D-")) {
                return DELETE_CONFERENCE_ACTION;
            } else {
                return UNDEFINED_CONFERENCE_ACTION;
            }
        } else {
            return UNDEFINED_CONFERENCE_ACTION;
        }
    }

    /**
     * Takes the text between the first and second hyphen. Example: "U- 42 " splits into "U" and "
     * 42 ", which trims to 42. "C-12-3" gives 12. "C-" and "C-x" throw inside the try and yield
     * -1.
     */
    private long getPbxConferenceId(final String body) {
        long pbxConferenceId;

        try {
            pbxConferenceId = Long.parseLong(body.split("-")[1].trim());
        } catch (Exception e) {
            DebugLogger.getInstance().error(getClass(),"getPbxConferenceId()",
                    "Error processing PBX conference id: "+body, e);
            pbxConferenceId = -1;
        }

        return pbxConferenceId;
    }

    /**
     * Fetches only when conferenceAction is defined and the id string is non-blank. A failed fetch
     * is logged and returns null, which the caller treats as nothing to process.
     */
    private Conference createConferenceFromMessageBody(Context context, String cId) {
        Conference conference = null;

        DebugLogger.getInstance().debug(getClass(),"createConferenceFromMessageBody()", "PBX Conference ID: "+cId);
        if ((conferenceAction != UNDEFINED_CONFERENCE_ACTION) &&
            (cId != null) && (cId.trim().length() > 0)) {
            ConferenceFacade confFac = new ConferenceFacade(context);
            try {
                // Getting conference from server
                conference = confFac.getConferenceFromServer(cId);
            } catch (EasyConferenceException ece) {
                DebugLogger.getInstance().error(getClass(),"createConferenceFromMessageBody()",
                        "Error processing conference invitation: "+cId, ece);
            }
        }

        return conference;
    }

    /**
     * Shared by create, update and delete, with the conference description as the text. Both the
     * notification id and the request code are the conference id cast to int, so repeated messages
     * about one conference replace its notification.
     */
    private void createNotification(Context context, String notificationTitle, Conference conference) {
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
        DebugLogger.getInstance().debug(getClass(),"createNotification()", "Adding notification id: "+(int) conference.getId());
        manager.notify((int)conference.getId(), notification);
    }

}
