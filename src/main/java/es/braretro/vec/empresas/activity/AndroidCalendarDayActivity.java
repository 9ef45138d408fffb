/*
 * Shows one calendar day of conference events and lets the user swipe between days, flick-scroll
 * the hours, and open or schedule conferences by tapping. onCreate reads the start date from the
 * intent into the shared calendar field, which every later step reads and changes: swipes move it
 * a day, taps build hour slots from it, and child results reload events for it. onTouch on the
 * main layout receives every gesture, sorts it into swipe, tap or vertical drag, and forwards it
 * to CalendarDayView. Flick scrolling runs on a background thread that posts moves to the UI
 * thread until it slows to zero or stopAnimation is set. A broadcast receiver, live only between
 * onResume and onPause, refreshes the day when a conference touching it changes.
 */
package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.CalendarEventFacade;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.view.CalendarDayView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements OnTouchListener itself so the main layout's touch stream comes here; the gesture
 * fields below carry state from ACTION_DOWN through ACTION_MOVE to ACTION_UP.
 */
public class AndroidCalendarDayActivity extends AutoConfigurationActivity implements OnTouchListener {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, and all
	 * three reload the day's events when the child returns RESULT_OK.
	 */
	private final static int TOSCHEDULE_ACTIVITY_RESULT = 0;
	private final static int EDITCONFERENCE_ACTIVITY_RESULT = 1;
	private final static int VIEW_ACTIVITY_RESULT = 2;
	
    private LinearLayout vodafoneHeader;
    private Button scheduleConferenceBtn;
	private ViewFlipper dayViewFlipper;
	private BroadcastReceiver updateRequirementReceiver;
	private CalendarEventFacade calEvtFac;
    private CalendarDayView calendarDayView;
    /**
     * The day being shown, shared by all handlers; its date selects the day and its hour is set to
     * the current hour in onCreate.
     */
    private Calendar calendar;
    /**
     * X of the last press, compared with the release or move X against ANIMATION_THRESHOLD to tell
     * swipes from taps.
     */
    private float downXValue;
    /**
     * Y of the press in day-view coordinates, overwritten on release; a tap must stay within a
     * third of a slot height of it.
     */
    private float lastDownYValueForClick = 0;
    /**
     * Y at press time, the start point for the flick speed measured at release.
     */
    private float lastDownYValueForMove = 0;
    /**
     * Y of the previous move event, updated on each ACTION_MOVE so scrolling receives only the
     * change since the last event.
     */
    private float downYValue;
    /**
     * Press time in milliseconds; release time minus this is the flick duration.
     */
    private long lastTimeValueForMove = 0;


	/**
	 * Horizontal pixels a finger must travel between press and release to count as a day swipe;
	 * below it a tap is still possible.
	 */
	private final static int ANIMATION_THRESHOLD = 100;
	/**
	 * Sum of absolute vertical move changes since the press; a tap needs less than one slot
	 * height. Reset on every release.
	 */
	private float distanceOnMove = 0;
	/**
	 * Deceleration in pixels per millisecond squared, applied by the flick loops.
	 */
	private double acceleration = 0.0005;
	/**
	 * Set on the UI thread and read by the flick thread's loop condition; true ends the loop at
	 * its next check.
	 */
	private volatile boolean stopAnimation = false;
	/**
	 * The most recently started flick thread; older flick loops end when they are no longer it.
	 */
	private volatile Thread animationThread;
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	IntentFilter intentFilter = new IntentFilter("es.braretro.vec.empresas.receiver.UpdateConferencesAction");
		// A new receiver is created on every resume and unregistered in onPause, so updates arrive
		// only while the activity is in the foreground.
		updateRequirementReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// When the extra is absent the null conference falls into the warning branch.
				Conference broadcastConference = (Conference)intent.getSerializableExtra("es.braretro.vec.empresas.receiver.Conference");
				
				DebugLogger.getInstance().debug(getClass(), "onResume()", "Broadcast received... Conference: " + broadcastConference);
				
				if (broadcastConference != null && calendarDayView != null) {
					// Cloned so the day bounds are computed without moving the view's own
					// calendar; date1 is 00:00:00.000 and date2 23:59:59.999 of that day.
					Calendar dayCal = (Calendar) calendarDayView.getCalendar().clone();
					dayCal.set(Calendar.HOUR_OF_DAY, 0);
					dayCal.set(Calendar.MINUTE, 0);
					dayCal.set(Calendar.SECOND, 0);
					dayCal.set(Calendar.MILLISECOND, 0);
					Date date1 = dayCal.getTime();
					dayCal.set(Calendar.HOUR_OF_DAY, 23);
					dayCal.set(Calendar.MINUTE, 59);
					dayCal.set(Calendar.SECOND, 59);
					dayCal.set(Calendar.MILLISECOND, 999);
					Date date2 = dayCal.getTime();
					
					// Check if broadcast conference starts or ends in the current calendar day
					DebugLogger.getInstance().debug(getClass(), "onResume()", "Checking if conference is in date range...");
					// Start must lie in [date1, date2) or end in (date1, date2]; e.g. a conference
					// from 22:00 to 01:00 the next day matches by its start, one from 23:00 the
					// day before to 00:30 by its end.
					if ((broadcastConference.getStartTimestamp() >= date1.getTime() && broadcastConference.getStartTimestamp() < date2.getTime()) ||
						(broadcastConference.getEndTimestamp() > date1.getTime() && broadcastConference.getEndTimestamp() <= date2.getTime())) {

						// Update events for the current day
						try {
							DebugLogger.getInstance().debug(getClass(), "onResume()", "Updating calendar day view!!");
							calendarDayView.setCalendarEvents(calEvtFac.getCalendarEvents(date1, date2));

							calendarDayView.setCalendar(calendar);
						} catch (EasyConferenceException ece) {
							DebugLogger.getInstance().error(getClass(), "onResume()", "Error updating calendar view...", ece);
						}
					}
				}
				else {
					DebugLogger.getInstance().warning(getClass(), "onResume()", "Calendar day view not initialized!!");
				}
			}
		};
		registerReceiver(updateRequirementReceiver, intentFilter);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Unregister receiver
    	unregisterReceiver(updateRequirementReceiver);
    }
    
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_day_view);
        
        calEvtFac = new CalendarEventFacade(this);
        
        Intent sender = getIntent();
        // The launching intent must carry a Date under "date"; a missing extras bundle throws
        // NullPointerException here before any view is set up.
        Date date = (Date) sender.getExtras().getSerializable("date");

        calendar = Calendar.getInstance();
        // Keeps the current hour on the chosen date so the view opens near the present time of
        // day; e.g. opened at 15:40 for the 3rd, calendar becomes the 3rd at hour 15 with the
        // date's own minutes.
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, nowHour);
		
		dayViewFlipper = (ViewFlipper) findViewById(R.id.dayFlipper);
		calendarDayView = (CalendarDayView) findViewById(R.id.dayView);
		try {
			// Events are loaded before setCalendar, the order kept at every reload in this class.
			calendarDayView.setCalendarEvents(calEvtFac.getCalendarDayEvents(calendar));
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(getClass(), "onTouch()", "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);

		}
		calendarDayView.setCalendar(calendar);
		
		vodafoneHeader = (LinearLayout) findViewById(R.id.vodafoneHeader);
    	
    	// Setup button for schedule a new conference
    	scheduleConferenceBtn = (Button) findViewById(R.id.newConfBtn);
    	scheduleConferenceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DebugLogger.getInstance().debug(getClass(), "onCreate()", "Create conference for date: " + calendar.getTime());
				
				Intent intent = new Intent(AndroidCalendarDayActivity.this, CreateNewConferenceScheduledActivity.class);
				// The shared calendar, including its current hour, is sent as the proposed start.
				intent.putExtra("calendar", calendar);
				
				startActivityForResult(intent, TOSCHEDULE_ACTIVITY_RESULT);
			}
		});
    	manageScheduleConferenceBtnStatus();
    	
	    LinearLayout layMain = (LinearLayout) findViewById(R.id.layout_main);
	    layMain.setOnTouchListener(this);
	    // The root layout gets the touch listener so gestures over the day view reach onTouch; the
	    // second argument is true when isApplicationAvailable returns false.
	    showApplicationNotAvailableDialog(layMain, !isApplicationAvailable());
    }
	
    /**
     * Disables scheduling for days before today: tmp is today's midnight, and since calendar
     * carries an hour, today and later days stay enabled. E.g. yesterday at 15:00 is before today
     * 00:00, so the button is disabled.
     */
    private void manageScheduleConferenceBtnStatus() {
    	Calendar tmp = Calendar.getInstance();
    	tmp.set(Calendar.HOUR_OF_DAY, 0);
    	tmp.set(Calendar.MINUTE, 0);
    	tmp.set(Calendar.SECOND, 0);
    	tmp.set(Calendar.MILLISECOND, 0);
    	
    	if (calendar.before(tmp)) {
    		scheduleConferenceBtn.setEnabled(false);
    	}
    	else {
    		scheduleConferenceBtn.setEnabled(true);
    	}
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Builds the day view's area from its screen position; touches outside it return false so
		// the event is not consumed.
		int[] dayViewLocation = new int[2];
		calendarDayView.getLocationOnScreen(dayViewLocation);
		
		RectF dayViewRect = new RectF(dayViewLocation[0], dayViewLocation[1], calendarDayView.getRight(), 
										dayViewLocation[1] + calendarDayView.getHeight());
		
		if (dayViewRect.contains(event.getX(), event.getY())) {
		
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	
	        	float currentX = event.getX();
	        	// The header layout's height is subtracted so Y is in the coordinates the
	        	// CalendarDayView calls use.
	        	float currentY = event.getY() - vodafoneHeader.getHeight();
	            // Worked case: press at x=300, release at x=450; 400 < 450, so a right swipe shows
	            // the previous day. Releasing at x=150 gives 200 > 150 and the next day.
	            if (downXValue+ANIMATION_THRESHOLD < currentX) {
	            	
	            	dayViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
	            	// Moves the shared calendar back a day; events are reloaded for it before the
	            	// flipper changes page, then the button state is rechecked for the new date.
	            	calendar.add(Calendar.DAY_OF_MONTH, -1);
	            	try {
	            		calendarDayView.setCalendarEvents(calEvtFac.getCalendarDayEvents(calendar));
	    			} catch (EasyConferenceException e) {
	    				DebugLogger.getInstance().error(getClass(), "onTouch()", "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);

	    			}
	    			calendarDayView.setCalendar(calendar);
	            	dayViewFlipper.showPrevious();
	            	manageScheduleConferenceBtnStatus();
	            	
	            } else if (downXValue-ANIMATION_THRESHOLD > currentX) {
	            	
	            	dayViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
	            	calendar.add(Calendar.DAY_OF_MONTH, +1);
	            	try {
	            		calendarDayView.setCalendarEvents(calEvtFac.getCalendarDayEvents(calendar));
	    			} catch (EasyConferenceException e) {
	    				DebugLogger.getInstance().error(getClass(), "onTouch()", "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
	    			}
	    			calendarDayView.setCalendar(calendar);
	            	dayViewFlipper.showNext();
	            	manageScheduleConferenceBtnStatus();
	            }
	            
	            boolean escapeAnimation = false;
	            // A tap needs the release within a third of a slot height of the press Y, under
	            // one slot of total vertical travel, and under the swipe threshold sideways. With
	            // a 60 px slot: drift under 20 px and travel under 60 px.
	            if (Math.abs(lastDownYValueForClick - currentY) < calendarDayView.getTimeSlotHeight()/3 && 
	            		distanceOnMove < calendarDayView.getTimeSlotHeight() &&
	            		(downXValue+ANIMATION_THRESHOLD > currentX && downXValue-ANIMATION_THRESHOLD < currentX)) {
	            	onClick(currentX, currentY);
	            	// A tap skips the flick animation so the view does not scroll after the action
	            	// opens.
	            	escapeAnimation = true;
	            }
	            
	            lastDownYValueForClick = currentY;
	            
	            // Change status of calendar time slots to free
	            calendarDayView.onPressUpFreeTimeSlot(currentX, currentY);
	            
	            // Change status of calendar events
	            distanceOnMove = 0;
	            calendarDayView.onPressUpCalendarEvent(event.getX(), event.getY() - vodafoneHeader.getHeight());
	            
	            if (!escapeAnimation) {
		            // Speed is total vertical distance from press to release over the whole press
		            // time, in pixels per millisecond; e.g. 150 px up in 300 ms gives 0.5,
		            // positive, so the upward animation runs.
		            double distance = lastDownYValueForMove-currentY;
		            long time = System.currentTimeMillis();
		            long ellapsedTime = time-lastTimeValueForMove;
		            double iVel = distance / ellapsedTime;
		            
		            DebugLogger.getInstance().debug(getClass(), "onTouch()", "Distance: " + distance + ", ellapsedTime: " + ellapsedTime + ", speed: " + iVel);
		            
		            // Runs after swipes as well, since only a tap sets escapeAnimation.
		            startVerticalAnimation(iVel, time);
	            }
	            
	            // Return true to consume event
	            return true;
	        case MotionEvent.ACTION_DOWN:
	        	downXValue = event.getX();
	            downYValue = event.getY() - vodafoneHeader.getHeight();
	            lastDownYValueForClick = event.getY() - vodafoneHeader.getHeight();
	            lastDownYValueForMove = downYValue;
	            lastTimeValueForMove = System.currentTimeMillis();
	            
	            // A new press halts any running flick.
	            stopVerticalAnimation();
	            
	            // Change status of calendar time slots to selected
	            onPressDown(downXValue, downYValue);

		    	// Change status of calendar events
	            if (calendarDayView.onTouchCalendarEvent(downXValue, downYValue) != null) {
	            	
	            	// The event is highlighted only when the press lands on one; onPressDown
	            	// handles the free slot otherwise.
	            	calendarDayView.onPressDownCalendarEvent(downXValue, downYValue);
	            }
	            
	            // Return true to consume event
	            return true;
	            
	        case MotionEvent.ACTION_MOVE:

	        	float currentXMove = event.getX();
	        	float currentYMove = event.getY() - vodafoneHeader.getHeight();

	            // Move contents
	        	distanceOnMove += Math.abs(downYValue - currentYMove);
	        	// Passes the change since the previous move event, negative when the finger goes
	        	// up; distanceOnMove is summed before downYValue is overwritten.
	        	calendarDayView.onVerticalMove(currentYMove-downYValue);
        	
	            downYValue = currentYMove;
                
	            // Once the finger drifts past a third of a slot from the press, or past the swipe
	            // threshold sideways, the press highlights are cleared because the gesture can no
	            // longer be a tap.
	            if (Math.abs(lastDownYValueForClick - currentYMove) > calendarDayView.getTimeSlotHeight()/3 || 
	            		(downXValue+ANIMATION_THRESHOLD < currentXMove || downXValue-ANIMATION_THRESHOLD > currentXMove)) {

		            // Change status of calendar time slots to free
		            calendarDayView.onPressUpFreeTimeSlot(currentXMove, currentYMove);
		            
		            // Change status of calendar events
		            calendarDayView.onPressUpCalendarEvent(currentXMove, currentYMove);
	            }
	            
	            // Return true to consume event
	            return true;
	        }
		}
		
		// Reached for touches outside the day view and for actions other than down, move and up,
		// which stay unconsumed.
		return false;
	}
	
	public void startVerticalAnimation(final double iVel, final long time) {
		
		// Cleared before the thread starts so an earlier stop does not end the new run; a later
		// press sets it again.
		stopAnimation = false;
		Thread thr = new Thread(
			new Runnable() {
				@Override
				public void run() {
					try {
						// Delay before the first step; an interruption is ignored.
						Thread.sleep(50);
					}
					catch (InterruptedException ie) {}
					// Positive speed means the finger moved up. Zero goes to startDownAnimation,
					// whose loop never runs because its first velocity is not below zero.
					if (iVel > 0.0)
						startUpAnimation(iVel, time, System.currentTimeMillis());
					else
						startDownAnimation(iVel, time, System.currentTimeMillis());
				}
		});
		animationThread = thr;
		thr.start();
	}
	
	public void stopVerticalAnimation() {
		
		stopAnimation = true;
	}
	
	/**
	 * Mutable holder so the final reference captured by each UI-thread Runnable sees the value the
	 * loop keeps rewriting; a Runnable reads movement when it runs, not when it is posted.
	 */
	private class MovementManager {
		float movement;
	}
	
	/**
	 * Slows an upward flick on the background thread. time is the release time and lastTime the
	 * start of this animation; both stay fixed, so each step's movement is the current velocity
	 * times the milliseconds since the animation began.
	 */
	private void startUpAnimation(double iVel, final long time, long lastTime) {
		
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException ie) {}
		long thisLastTime = System.currentTimeMillis();
		long ellapsedTime = thisLastTime-time;
		// E.g. iVel 0.5 and this line about 60 ms after release: vel = 0.5 - 0.0005*60 = 0.47, and
		// with lastTime about 10 ms earlier the movement is -4.7 px.
		double vel = -acceleration*ellapsedTime+iVel;
		
		final MovementManager movMgr = new MovementManager();
		movMgr.movement = -(float)vel*(thisLastTime-lastTime);
		
		// Stops when the speed reaches zero, the step gives no movement, or stopAnimation is set
		// by a press, a tap or the view.
		while (vel > 0.0 && movMgr.movement != 0.0 && !stopAnimation && Thread.currentThread() == animationThread) {
			DebugLogger.getInstance().debug(getClass(), "startUpAnimation()", "vel: " + vel + ", time: " + (System.currentTimeMillis()-time));
			
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	// onVerticalMove returning false ends the loop at its next check.
		        	if (!calendarDayView.onVerticalMove(movMgr.movement))
		        		stopVerticalAnimation();
		        }
	        });
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ie) {}
			thisLastTime = System.currentTimeMillis();
			ellapsedTime = thisLastTime-time;
			// Each step subtracts acceleration times the whole time since release: at 70 ms, 0.47
			// - 0.035 = 0.435, and the movement is -0.435*20 = -8.7 px.
			vel = vel+-acceleration*ellapsedTime;
			movMgr.movement = -(float)vel*(thisLastTime-lastTime);
		}
	}
	
	/**
	 * Mirror of startUpAnimation for a downward flick: velocity starts negative and acceleration
	 * is added until it reaches zero, giving positive movement.
	 */
	private void startDownAnimation(double iVel, final long time, long lastTime) {
		
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException ie) {}
		long thisLastTime = System.currentTimeMillis();
		long ellapsedTime = thisLastTime-time;
		// E.g. iVel -0.5 at 60 ms gives -0.47, and over 10 ms a movement of +4.7 px.
		double vel = acceleration*ellapsedTime+iVel;
		
		final MovementManager movMgr = new MovementManager();
		movMgr.movement = -(float)vel*(thisLastTime-lastTime);
		
		while (vel < 0.0 && movMgr.movement != 0.0 && !stopAnimation && Thread.currentThread() == animationThread) {
			DebugLogger.getInstance().debug(getClass(), "startDownAnimation()", "vel: " + vel + ", time: " + time);
			
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	if (!calendarDayView.onVerticalMove(movMgr.movement))
		        		stopVerticalAnimation();
		        }
	        });
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ie) {}
			thisLastTime = System.currentTimeMillis();
			ellapsedTime = thisLastTime-time;
			vel = vel+acceleration*ellapsedTime;
			movMgr.movement = -(float)vel*(thisLastTime-lastTime);
		}
	}
	
	private void onPressDown(float currentX, float currentY) {
		
		// Change status of calendar time slots to selected
        if (calendarDayView.onTouchCalendarEvent(currentX, currentY) == null) { // don't select free time slot if event is selected
        	calendarDayView.onPressDownFreeTimeSlot(currentX, currentY);
        }
	}
	
	/**
	 * Handles a tap in day-view coordinates: an event opens its conference, and a free slot either
	 * lists the conferences overlapping that hour or schedules directly.
	 */
	private void onClick(float currentX, float currentY) {
		
		// Stop any active animation
		stopVerticalAnimation();
		
		CalendarEvent selectedEvent = calendarDayView.onTouchCalendarEvent(currentX, currentY);
		if (selectedEvent != null) {
			CalendarEventFacade calEvtFac = new CalendarEventFacade(this);
			try {
				// When the event has no conference, the tap does nothing.
				Conference selectedConference = calEvtFac.getConference(selectedEvent);
				if (selectedConference != null) {
					long now = Calendar.getInstance().getTimeInMillis();

					// Invitations open the invitation view with no result; conferences that have
					// not ended open for editing; ended ones open read-only. Edit and view return
					// results that reload the day.
					if (selectedConference.isInvitation()) {

						Intent intent = new Intent(this, ViewInvitationConferenceActivity.class);
						intent.putExtra("conference", selectedConference);

						startActivity(intent);
					} else if (selectedConference.getEndTimestamp() > now) { 
						Intent intent = new Intent(this, EditConferenceScheduledActivity.class);
						intent.putExtra("conference", selectedConference);

						startActivityForResult(intent, EDITCONFERENCE_ACTIVITY_RESULT);
					}
					else {
						Intent viewConferenceIntent = new Intent(this, ViewPreviousConferenceActivity.class);
			    		viewConferenceIntent.putExtra("conference", selectedConference);
			    		
			    		startActivityForResult(viewConferenceIntent, VIEW_ACTIVITY_RESULT);
					}
				}

			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(getClass(), "onClick()", "Cannot retrieve selected conference. Reason: " + e.getMessage(), e);
			}
		}
		else {
            int hour = calendarDayView.onTouchFreeTimeSlot(currentX, currentY);
            if (hour != -1) { // -1 means no time slot has been selected

            	ConferenceFacade confFac = new ConferenceFacade(this);
            	// The slot runs from hour:00:00.000 for one hour on the shown date; e.g. hour 14
            	// gives 14:00 to 15:00.
            	Calendar tmp1 = Calendar.getInstance(); tmp1.setTime(calendar.getTime()); tmp1.set(Calendar.HOUR_OF_DAY, hour); tmp1.set(Calendar.MINUTE, 0); tmp1.set(Calendar.SECOND, 0); tmp1.set(Calendar.MILLISECOND, 0);
            	Calendar tmp2 = Calendar.getInstance(); tmp2.setTimeInMillis(tmp1.getTimeInMillis()); tmp2.add(Calendar.MINUTE, 60);
            	try {
            		List<Conference> timeSlotConferences = confFac.getTimeSlotConferences(tmp1.getTime(), tmp2.getTime());
            		// Any conference in that hour leads to the choice dialog; none, or a null
            		// list, schedules at once.
            		if (timeSlotConferences != null && timeSlotConferences.size() > 0) {
            			showTimeSlotOptions(timeSlotConferences, hour);
            		}
            		else {
                    	launchScheduleConference(hour);
            		}
            	} catch (EasyConferenceException ece) {
            		DebugLogger.getInstance().error(getClass(), "onClick(", ece.getMessage(), ece);
            		// A failed lookup still lets the user schedule.
            		launchScheduleConference(hour);
            	}
            }
        }
	}
	
	/**
	 * Builds a dialog with one row per conference in the hour plus, if the hour is not over, a
	 * create row; each row's listener dismisses the dialog and runs its action.
	 */
	private void showTimeSlotOptions(List<Conference> conferences, final int hour) {
		
		ArrayList<String> entries = new ArrayList<String>();
		for (Conference c : conferences) {
			entries.add(StringUtil.fill(getString(R.string.viewconf), new String[] { c.getDescription() }));
		}
		entries.add(getString(R.string.createnewconf));
		
		final Dialog timeSlotOptionsDlg = new Dialog(this);
		ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
		for (final Conference c : conferences) {
			actions.add(new ActionItem(StringUtil.fill(getString(R.string.viewconf), new String[] { c.getDescription() }),new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					timeSlotOptionsDlg.dismiss();
					
					long now = Calendar.getInstance().getTimeInMillis();
					
					// Conferences that have not ended open for editing, the rest read-only;
					// invitations take the same route here.
					if (c.getEndTimestamp() > now) {
						Intent intent = new Intent(AndroidCalendarDayActivity.this, EditConferenceScheduledActivity.class);
						intent.putExtra("conference", c);
	
						startActivityForResult(intent, EDITCONFERENCE_ACTIVITY_RESULT);
					}
					else {
						Intent viewConferenceIntent = new Intent(AndroidCalendarDayActivity.this, ViewPreviousConferenceActivity.class);
			    		viewConferenceIntent.putExtra("conference", c);
			    		
			    		startActivityForResult(viewConferenceIntent, VIEW_ACTIVITY_RESULT);
					}
				}
			}));
		}
    	// End of the chosen hour, hh:59:59; e.g. at 14:30, hour 14 gives 14:59:59, later than now,
    	// so create is offered; hour 13 gets no create row.
    	Calendar tmp = (Calendar) calendar.clone(); tmp.set(Calendar.HOUR_OF_DAY, hour); tmp.set(Calendar.MINUTE, 59); tmp.set(Calendar.SECOND, 59);
    	Calendar nowHour = Calendar.getInstance();
    	if (tmp.getTimeInMillis() > nowHour.getTimeInMillis()) // offer creating a new conference only if selected hour is not over yet
    		actions.add(new ActionItem(getString(R.string.createnewconf),new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					timeSlotOptionsDlg.dismiss();
					
			    	launchScheduleConference(hour);
				}
			}));
		

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		timeSlotOptionsDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_list_dialog_view, null);
		timeSlotOptionsDlg.setContentView(layout);
		
		((TextView)timeSlotOptionsDlg.findViewById(R.id.dialogTitle)).setText(getString(R.string.selectoption));
	    ((Button)timeSlotOptionsDlg.findViewById(R.id.dialogButtonOk)).setText(getString(R.string.cancel));
	    ((Button)timeSlotOptionsDlg.findViewById(R.id.dialogButtonOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeSlotOptionsDlg.cancel();
				
			}
		});
	    ((Button)timeSlotOptionsDlg.findViewById(R.id.dialogButtonCancel)).setVisibility(View.GONE);
		
		ListView lv = (ListView) timeSlotOptionsDlg.findViewById(R.id.dialogList);
		
		DialogActionsListViewAdapter adapter = new DialogActionsListViewAdapter(this, R.layout.vf_component_basic_single_line_layout, actions);
		
		lv.setAdapter(adapter);
		
		timeSlotOptionsDlg.show();
	}
	
    /**
     * Inflates one action row per ActionItem and puts the item's listener on the row view itself,
     * so a row tap runs the action directly and not through the ListView's item click.
     */
    class DialogActionsListViewAdapter extends ArrayAdapter<ActionItem> {
    	  private List<ActionItem> items;
    	  
    	  public DialogActionsListViewAdapter(Context context, int textViewResourceId,
    	  	List<ActionItem> items) {
    	    super(context, textViewResourceId, items);
    	    this.items = items;
    	  }
    	  
    	  @Override
  		public View getView(int position, View convertView, ViewGroup parent) {
    		  View rowView = convertView;
    		  // Rows are reused when convertView is given; only new rows are inflated.
    		  if (rowView == null) {
    			  
  			    	LayoutInflater inflater2 = (LayoutInflater) getContext()
  			    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			    	rowView = inflater2.inflate(R.layout.vf_component_action_item_layout, null);
  			    	// configure view holder
  			    	ViewHolder viewHolder = new ViewHolder();
  			    	rowView.setTag(viewHolder);
  			    }
    		  else {
  			    	ViewHolder holder = (ViewHolder) rowView.getTag();
    		  }

  			    // fill data
  			    ActionItem item = items.get(position);
  			    // A null item leaves a reused row with its earlier title and listener.
  			    if (item != null) {
  			      ((TextView) rowView.findViewById(R.id.action_title)).setText(item.getTitle());
  			      rowView.setOnClickListener(item.getOnClickListener());
  			    }
  			    return rowView;
  			  }
  			  class ViewHolder {
  			  }
  	} 
    
    /**
     * Pairs a row label with the action run when that row is tapped.
     */
    class ActionItem {
    	private String title;
    	private View.OnClickListener listener;
    	
    	public ActionItem(String title, View.OnClickListener listener) {
    		this.title = title;
    		this.listener = listener;
    	}
    	
    	public String getTitle() {
    		return title;
    	}
    	public void setTitle(String title) {
    		this.title = title;
    	}
    	public View.OnClickListener getOnClickListener() {
    		return this.listener;
    	}
    	public void setOnClickListener(View.OnClickListener listener) {
    		this.listener = listener;
    	}
    }
	
	/**
	 * Opens scheduling for the given hour of the shown day. At 10:20: hour 11 is in the future and
	 * starts at 11:00; hour 10 holds the present, so the start becomes now minus half a second;
	 * hour 9 is over and only shows a toast.
	 */
	private void launchScheduleConference(int hour) {
		
		DebugLogger.getInstance().debug(getClass(), "launchScheduleConference()", "Hour: " + hour);
		
		// Schedule a new conference
		Intent intent = new Intent(this, CreateNewConferenceScheduledActivity.class);
		Calendar tmp = Calendar.getInstance(); tmp.setTime(calendar.getTime()); 
											   tmp.set(Calendar.HOUR_OF_DAY, hour); 
											   tmp.set(Calendar.MINUTE, 0); 
											   tmp.set(Calendar.SECOND, 0); 
											   tmp.set(Calendar.MILLISECOND, 0);
		if (tmp.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) { // hour is in the future
			intent.putExtra("calendar", tmp);
			startActivityForResult(intent, TOSCHEDULE_ACTIVITY_RESULT);
		}
		else if (tmp.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && (tmp.getTimeInMillis()+3600000) > Calendar.getInstance().getTimeInMillis()) {
			  // the selected time slot contains the present moment
			tmp.setTimeInMillis(Calendar.getInstance().getTimeInMillis()-500); // start slightly before the present moment
			intent.putExtra("calendar", tmp);
			startActivityForResult(intent, TOSCHEDULE_ACTIVITY_RESULT);
		}
		else {
			
			Toast.makeText(this, getString(R.string.errorschedulepast), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// All three request codes are handled the same way: on RESULT_OK the current calendar's
		// events are reloaded before setCalendar; any other result changes nothing.
		switch (requestCode) {
		case TOSCHEDULE_ACTIVITY_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// Reload conference events for this day
				try {
					calendarDayView.setCalendarEvents(calEvtFac.getCalendarDayEvents(calendar));
				} catch (EasyConferenceException e) {
					DebugLogger.getInstance().error(getClass(), "onActivityResult()", "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
				}
				calendarDayView.setCalendar(calendar);
			}
			break;
		case EDITCONFERENCE_ACTIVITY_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// Reload conference events for this day
				try {
					calendarDayView.setCalendarEvents(calEvtFac.getCalendarDayEvents(calendar));
				} catch (EasyConferenceException e) {
					DebugLogger.getInstance().error(getClass(), "onActivityResult()", "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
				}
				calendarDayView.setCalendar(calendar);
			}
			break;
		case VIEW_ACTIVITY_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// Reload conference events for this day
				try {
					calendarDayView.setCalendarEvents(calEvtFac.getCalendarDayEvents(calendar));
				} catch (EasyConferenceException e) {
					DebugLogger.getInstance().error(getClass(), "onActivityResult()", "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
				}
				calendarDayView.setCalendar(calendar);
			}
			break;
		}
	}
	
	/**
	 * Formats the shown day as weekday, day number, month name and year with the literal 'de'
	 * between parts, in the default locale. Only year, month and day are copied from calendar onto
	 * a Calendar at the current time.
	 */
	private String getDayFormatedDate() {
		
		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEE, dd 'de' MMMMMMMMM 'de' yyyy");
		
		Calendar tmp = Calendar.getInstance();
		tmp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		tmp.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		tmp.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
		return sdf.format(tmp.getTime());
	}

}
