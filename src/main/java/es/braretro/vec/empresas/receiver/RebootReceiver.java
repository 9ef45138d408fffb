package es.braretro.vec.empresas.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.List;

/**
 * Broadcast receiver for rearm the alarms for the notification of pending conferences
 */
public class RebootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Reboot detected...");

    ConferenceFacade confFac = new ConferenceFacade(context);
    try
    {
      List<Long> ids = confFac.getAlarmConferencesPending();
      for (Long id : ids)
      {
        DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Managing id: " + id);
        Conference conference = confFac.getConference(id);
        DebugLogger.getInstance().debug(this.getClass(), "onReceive()", "Setting notification to: " + conference.getDescription());

        // Now we specify the type of our broadcast
        Intent myIntent = new Intent(context, ConferenceAlarmReceiver.class);

        //Pass the conference id to the Broadcast
        myIntent.putExtra("conferenceAlarm", id);

        //Now lets use the PendingIntent class to make an Intent that will go into the AlarmManager
        // Id must be an int, no an long
        PendingIntent sender = PendingIntent.getBroadcast(context, (int) id.longValue(), myIntent, 0);

        //Finally we need to access the AlarmManager and pass it the pending intent for execution
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, conference.getStartTimestamp() - 0, sender);
      }
    }
    catch (EasyConferenceException e)
    {
      DebugLogger.getInstance().error(this.getClass(), "onReceive()", e.getMessage(), e);
    }
  }
}
