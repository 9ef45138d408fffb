/*
 * Handles the alarm broadcast for one conference. It reads the conference id from the
 * "conferenceAlarm" extra and loads the conference through ConferenceFacade. It posts a start
 * notification only if the conference still has its alarm set and its start time falls within 30
 * seconds of now. After posting, it clears the stored alarm through the facade. Facade failures
 * are logged and shown as a short toast.
 */
package es.braretro.vec.empresas.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.activity.AndroidCalendarActivity;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.StringUtil;

import java.util.Calendar;

public class ConferenceAlarmReceiver extends BroadcastReceiver {

    /**
     * Subtracted from the start timestamp to get the moment the alert is due; at zero the alert is
     * due exactly at the conference start.
     */
    public static final long TIME_MARGIN = 0l;

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default when the extra is missing, and the whole body is skipped in that case.
        long confId = intent.getLongExtra("conferenceAlarm", -1);

        DebugLogger.getInstance().debug(getClass(),"onReceive()", "Alarm for conference "+confId);

        if (confId != -1) {
            ConferenceFacade confFac = new ConferenceFacade(context);
            try {
                Conference conference = confFac.getConference(confId);

                if (conference != null) {
                    if (conference.hasAlarm()) {
                        long now = Calendar.getInstance().getTimeInMillis();
                        // The alarm counts as current only if the due time lies strictly inside a
                        // one-minute window centred on now. Example: now = 1,000,000 ms gives the
                        // open range 970,000 to 1,030,000. A start at 1,020,000 notifies, while
                        // one moved to 1,040,000 falls through to the "start time modified" log.
                        long marginBottom = now - 30000L;
                        long marginTop = now + 30000L;
                        long conferenceAlertTime = conference.getStartTimestamp() - TIME_MARGIN;

                        DebugLogger.getInstance().debug(getClass(),"onReceive()", "Checking conference start time: "+marginBottom+" < "+conferenceAlertTime+" < "+marginTop);

                        // I must check the current time in order to review if the conference has not been modified!!
                        if ((conferenceAlertTime > marginBottom) && (conferenceAlertTime < marginTop)) {
                            // Falls back to the anonymous text when the conference has no
                            // description; otherwise the description is filled into the
                            // notificationconference template.
                            String conferenceDescription = context.getString(R.string.notificationconferenceanonymous);
                            if (conference.getDescription() != null) {
                                conferenceDescription = StringUtil.fill(
                                    context.getString(R.string.notificationconference),
                                    new String[] {
                                            conference.getDescription()
                                    });
                            }

                            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification notification = new Notification(R.drawable.vec_notification,
                                    context.getString(R.string.notificationconferencetitle),
                                    System.currentTimeMillis());

                            Intent intentToLaunch = new Intent(context, AndroidCalendarActivity.class);
                            intentToLaunch.putExtra("onConference", conference.getId());
                            intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The request code is the conference id cast to int, so pending
                            // intents for different conferences don't match each other and each
                            // keeps its own onConference extra.
                            PendingIntent contentIntent = PendingIntent.getActivity(context,
                                    (int)confId, intentToLaunch, 0);

                            notification.setLatestEventInfo(context,
                                    context.getString(R.string.notificationconferencetitle),
                                    conferenceDescription,
                                    contentIntent);

                            // Auto-cancel removes the notification when tapped. The notification
                            // id is also the conference id, so a later notification for the same
                            // conference replaces this one.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            notification.defaults = Notification.DEFAULT_SOUND;
                            manager.notify((int)confId, notification);


                            // Runs only after the notification is posted, so an exception here
                            // reaches the catch below after the user has already been notified.
                            confFac.removeConferenceAlarm(confId);
                        } else {
                            DebugLogger.getInstance().debug(getClass(),"onReceive()", "Conference for id "+confId+" start time modified.");
                        }
                    } else {
                        DebugLogger.getInstance().debug(getClass(),"onReceive()", "Conference for id "+confId+" has no alarm service associated.");
                    }
                } else {
                    DebugLogger.getInstance().error(getClass(),"onReceive()", "Conference for id "+confId+" not found.");
                }
            } catch (EasyConferenceException ece) {
                // No notification is posted when the lookup fails, and removeConferenceAlarm is
                // not reached if the failure came before it; the toast shows only the id.
                DebugLogger.getInstance().error(getClass(), "onReceive()", ece.getMessage(), ece);
                Toast.makeText(context, "Alarm for "+confId+".", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
