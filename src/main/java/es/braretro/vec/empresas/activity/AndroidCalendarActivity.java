/*
 * Shows the main month calendar of conferences, lets the user swipe between months, tap a day or
 * the view's action areas, and opens the screens that create, list, edit or view conferences. The
 * calendar field holds the shown month; each reload sets it on CalendarMonthView, reads that
 * view's first and last visible dates, and loads the events in that range from
 * CalendarEventFacade. Child screens are started with request codes that onActivityResult uses to
 * decide whether to reload the month or dial a new conference. A broadcast receiver is registered
 * in onResume and removed in onPause, so updates pushed by other parts of the app only refresh the
 * month while the activity is in the foreground.
 */
package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.CalendarEventFacade;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.CalendarEvent;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.view.CalendarMonthView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Main activity. Shows the calendar view and some links to do main actions in the application
 */
public class AndroidCalendarActivity extends AutoConfigurationActivity implements View.OnTouchListener {

    /**
     * Minimum horizontal distance, in the touch event's X units, between finger down and finger up
     * for the gesture to count as a month swipe instead of a tap.
     */
    private static final int ANIMATION_THRESHOLD = 100;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct, including the call code ON_CALL_ENDED.
     */
    private static final int CALENDAR_DAY_ACTIVITY_RESULT = 1;
    private static final int LIST_CONFERENCES_ACTIVITY_RESULT = 2;
    private static final int CONFERENCE_NOW_ACTIVITY_RESULT = 3;
    private static final int TOSCHEDULE_ACTIVITY_RESULT = 0;
    private static final int SYNC_CONFERENCES_RESULT = 5;
    private static final int ON_CALL_ENDED = 4;

    /**
     * Month currently displayed; swipes move it by one month and most reloads pass it back to
     * calendarMonthView before reading the visible range.
     */
    private Calendar calendar;
    private CalendarMonthView calendarMonthView;

    /**
     * X position saved on ACTION_DOWN and compared with the ACTION_UP position to detect a swipe.
     */
    private float downXValue;
    private ViewFlipper monthViewFlipper;
    private CalendarEventFacade calEvtFac;
    /**
     * Conference just created through the start-now screen, kept between dialing its PBX number
     * and the ON_CALL_ENDED result so the call's end can open it; it is reset to null once
     * handled.
     */
    private Conference activeConference;
    /**
     * Created anew on every onResume and unregistered in onPause, so there is never more than one
     * live registration.
     */
    private BroadcastReceiver updateRequirementReceiver;


    /**
     * Registers a receiver that reloads the visible month's events when another component
     * broadcasts a changed conference falling inside that month.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only broadcasts with this exact action string reach the receiver; senders must use the
        // same string and put the conference under the matching extra key.
        IntentFilter intentFilter = new IntentFilter("es.braretro.vec.empresas.receiver.UpdateConferencesAction");
        updateRequirementReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Conference broadcastConference = (Conference) intent.getSerializableExtra("es.braretro.vec.empresas.receiver.Conference");

                DebugLogger.getInstance().debug(getClass(), "onResume()",
                        "Broadcast received... Conference: " + broadcastConference);

                if (broadcastConference != null && calendarMonthView != null) {
                    // The range is recomputed from the view at receive time, so it follows
                    // whatever month the user has swiped to. For example, with a range of 1 to 31
                    // March, a conference starting on 10 March passes the start test, and one
                    // starting on 28 February and ending on 2 March passes the end test.
                    Date dateSince = calendarMonthView.getFirstVisibleDate();
                    Date dateTo = calendarMonthView.getLastVisibleDate();

                    // Only sync if the modified conference is within the shown month...
                    if ((broadcastConference.getStartTimestamp() >= dateSince.getTime()
                            && broadcastConference.getStartTimestamp() < dateTo.getTime()) ||
                            (broadcastConference.getEndTimestamp() > dateSince.getTime()
                                    && broadcastConference.getEndTimestamp() <= dateTo.getTime())) {

                        try {
                            DebugLogger.getInstance().debug(getClass(), "onResume()",
                                    "Updating calendar month view!!");

                            // Replaces the whole event list for the range rather than patching the
                            // single conference.
                            calendarMonthView.setCalendarEvents(calEvtFac.getCalendarEvents(dateSince, dateTo));
                        } catch (EasyConferenceException ece) {
                            DebugLogger.getInstance().error(getClass(), "onResume()",
                                    "Error updating calendar view...", ece);
                        }
                    }
                }
                else {
                    DebugLogger.getInstance().warning(getClass(), "onResume()",
                            "Calendar month view not initialized!!");
                }
            }
        };


        // Must be balanced by the unregisterReceiver call in onPause; registering again without it
        // would leak the previous receiver.
        registerReceiver(updateRequirementReceiver, intentFilter);
    }

    /**
     * Shows a small untitled dialog at the bottom of the screen, like a notification bar, with
     * only an OK button; it closes on OK or on its own after five seconds.
     */
    protected void showConferenceInvitationNotification() {
        final Dialog notification = new Dialog(this);

        // Creation of the alert dialog
        notification.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater l = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = l.inflate(R.layout.vf_layout_notification_view, null);
        notification.setContentView(v);

        String text = "NOTIFICACION DE INVITACION";

        ((TextView) notification.findViewById(R.id.text)).setText(text);
        ((Button) notification.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
        ((Button) notification.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notification.cancel();
            }
        });

        /**
         * Show the alert dialog as it was a notification bar
         * style
         */
        android.view.Window window = notification.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Anchors the dialog to the bottom edge, and clearing FLAG_DIM_BEHIND keeps the calendar
        // behind it undimmed.
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity, so the calendar
        // stays usable while it is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        notification.show();

        // auto close dialog after 5 seconds
        Thread autoCloseDlg = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 5000 ms on a background thread so the UI thread is not blocked; an
                    // interruption just ends the wait early.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                // Dialog methods must run on the UI thread, so the close is posted back there; if
                // OK was already pressed, this cancels an already closed dialog.
                AndroidCalendarActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        notification.cancel();
                    }
                });
            }
        });
        autoCloseDlg.start();
    }

    /**
     * Pairs with the registration in onResume, so no broadcast updates reach a paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(updateRequirementReceiver);
    }

    /**
     * Header layout above the month view; its height is subtracted from touch Y positions to turn
     * activity coordinates into month view coordinates.
     */
    private LinearLayout vodafoneHeader;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the month view for the current month and loads its events, wires the two creation
        // buttons and the swipe or tap handling, and then acts on launch extras to open a
        // conference or a group shortcut.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_month_view);

        // Set the calendar to current month just to build the view
        calendar = Calendar.getInstance();
        // The facade is created once and reused by every reload in this activity.
        calEvtFac = new CalendarEventFacade(this);

        vodafoneHeader = (LinearLayout) findViewById(R.id.vodafoneHeader);

        monthViewFlipper = (ViewFlipper) findViewById(R.id.monthFlipper);
        calendarMonthView = (CalendarMonthView) findViewById(R.id.monthView);

        // Retrieves all the events (conferences) for the current displayed month
        try {
            // setCalendar must come first, because getFirstVisibleDate and getLastVisibleDate
            // describe the month that was last set.
            calendarMonthView.setCalendar(calendar);
            Date dateSince = calendarMonthView.getFirstVisibleDate();
            Date dateTo = calendarMonthView.getLastVisibleDate();
            calendarMonthView.setCalendarEvents(calEvtFac.getCalendarEvents(dateSince, dateTo));
        } catch (EasyConferenceException e) {
            DebugLogger.getInstance().error(getClass(), "onCreate()",
                    "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
        }

        final Button scheduleConferenceBtn = (Button) findViewById(R.id.newConfBtn);
        scheduleConferenceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent scheduleIntent = new Intent(AndroidCalendarActivity.this,
                        CreateNewConferenceScheduledActivity.class);
                startActivityForResult(scheduleIntent, TOSCHEDULE_ACTIVITY_RESULT);
            }
        });

        final Button confNowBtn = (Button) findViewById(R.id.confNowBtn);
        confNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scheduleIntent = new Intent(AndroidCalendarActivity.this,
                        CreateNewConferenceNowActivity.class);

                startActivityForResult(scheduleIntent, CONFERENCE_NOW_ACTIVITY_RESULT);
            }
        });

        final LinearLayout layMain = (LinearLayout) findViewById(R.id.layout_main);

        layMain.setOnTouchListener(this);

        Intent myCaller = getIntent();
        if (myCaller != null) {
            // -1 is the sentinel for "no conference requested"; any other value is looked up as a
            // conference id.
            long confId = myCaller.getLongExtra("onConference", -1);
            if (confId != -1) {
                try {
                    Conference conference = new ConferenceFacade(this).getConference(confId);
                    if (conference != null) {
                        Intent sintent = null;
                        // Invitations open the invitation viewer; other conferences open the
                        // editor, unless they already ended before now, in which case the past
                        // conference viewer is used instead.
                        if (conference.isInvitation()) {
                            sintent = new Intent(this, ViewInvitationConferenceActivity.class);
                        } else {
                            sintent = new Intent(this, EditConferenceScheduledActivity.class);
                            if (conference.getEndTimestamp() < System.currentTimeMillis()) {
                                sintent = new Intent(this, ViewPreviousConferenceActivity.class);
                            }
                        }
                        sintent.putExtra("conference", conference);
                        startActivity(sintent);
                    }
                } catch (EasyConferenceException e) {
                    DebugLogger.getInstance().error(getClass(), "onCreate()",
                            e.getMessage(), e);
                }
            }

            String groupName = myCaller.getStringExtra(SHORTCUT_GROUP_CONFERENCE);

            // A group name made only of whitespace is ignored; otherwise it is passed on so the
            // start-now screen can use it, and the result comes back through
            // CONFERENCE_NOW_ACTIVITY_RESULT like a normal start-now.
            if (groupName != null && groupName.trim().length() > 0) {
                Intent schedNowIntent = new Intent(this,
                        CreateNewConferenceNowActivity.class);

                schedNowIntent.putExtra(SHORTCUT_GROUP_CONFERENCE, groupName);

                startActivityForResult(schedNowIntent, CONFERENCE_NOW_ACTIVITY_RESULT);
            }
        }
        /**
         * Show a notification bar if application is not available
         */
        showApplicationNotAvailableDialog(layMain, !isApplicationAvailable());
    }

    /**
     * Inflates the app menu; returning true makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_menu, menu);
        return true;
    }

    /**
     * Each menu entry starts its screen with the request code whose result handler reloads the
     * month; managing groups expects no result. The method returns true for every item, including
     * unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.startlatermenu:
                startActivityForResult(new Intent(this, CreateNewConferenceScheduledActivity.class), TOSCHEDULE_ACTIVITY_RESULT);
                break;
            case R.id.startnowmenu:
                startActivityForResult(new Intent(this, CreateNewConferenceNowActivity.class), CONFERENCE_NOW_ACTIVITY_RESULT);
                break;
            case R.id.listconferencesmenu:
                startActivityForResult(new Intent(this, ListConferencesActivity.class), LIST_CONFERENCES_ACTIVITY_RESULT);
                break;
            case R.id.groupsmenu:
                startActivity(new Intent(AndroidCalendarActivity.this, ManageGroupsActivity.class));
                break;
            case R.id.preferences:
                // The preferences screen returns under SYNC_CONFERENCES_RESULT, which always
                // reloads the month whatever the result code.
                startActivityForResult(new Intent(this, FirstLoginActivity.class), SYNC_CONFERENCES_RESULT);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Date cell under the finger at ACTION_DOWN, or null; a tap opens a day only if ACTION_UP
     * lands on the same date.
     */
    private Date onPushDownDate = null;

    /**
     * Handles both swipes and taps on the main layout. A horizontal move longer than
     * ANIMATION_THRESHOLD changes month, and the release point is then checked for an action area
     * or a day tap.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the start point for the swipe test on ACTION_UP.
                downXValue = event.getX();
                DebugLogger.getInstance().debug(getClass(), "onTouch()",
                        "calendarMonthView: " + calendarMonthView);
                // Y is shifted by the header height because the month view lies below the header,
                // while the event is reported in the main layout's coordinates.
                onPushDownDate = calendarMonthView.onPushDown(event.getX(),
                        event.getY() - vodafoneHeader.getHeight());
                break;

            case MotionEvent.ACTION_UP:
                // For example, down at X 50 and up at X 200: 50 + 100 < 200, so it is a left to
                // right swipe and the previous month is shown; up at X 120 is neither a swipe one
                // way nor the other.
                float currentX = event.getX();
                // Handling left to right screen swap.
                if (downXValue + ANIMATION_THRESHOLD < currentX) {
                    // Set the required Animation type to ViewSwitcher
                    monthViewFlipper.setInAnimation(
                            AnimationUtils.loadAnimation(this, R.anim.push_right_in));
                    // Show previous screen
                    calendar.add(Calendar.MONTH, -1);
                    try {
                        // The new month is applied to the view before the visible range is read,
                        // and events are loaded before the flipper animates.
                        calendarMonthView.setCalendar(calendar);
                        Date dateSince = calendarMonthView.getFirstVisibleDate();
                        Date dateTo = calendarMonthView.getLastVisibleDate();
                        List<CalendarEvent> calendarEvts = calEvtFac.getCalendarEvents(dateSince, dateTo);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        DebugLogger.getInstance().debug(getClass(), "onTouch()",
                                "On previous -> Events from " + sdf.format(dateSince)
                                        + " to " + sdf.format(dateTo) + ": "
                                        + calendarEvts.size());
                        calendarMonthView.setCalendarEvents(calendarEvts);
                    } catch (EasyConferenceException e) {
                        DebugLogger.getInstance().error(getClass(), "onTouch()",
                                "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
                    }

                    // Moves the flipper back only for the animation; the content comes from
                    // calendarMonthView, which was already switched to the new month.
                    monthViewFlipper.showPrevious();

                } else if (downXValue - ANIMATION_THRESHOLD > currentX) {
                    // Set the required Animation type to ViewSwitcher
                    monthViewFlipper.setInAnimation(
                            AnimationUtils.loadAnimation(this, R.anim.slide_left));
                    // Show next screen
                    calendar.add(Calendar.MONTH, 1);
                    try {
                        calendarMonthView.setCalendar(calendar);
                        Date dateSince = calendarMonthView.getFirstVisibleDate();
                        Date dateTo = calendarMonthView.getLastVisibleDate();
                        List<CalendarEvent> calendarEvts = calEvtFac.getCalendarEvents(dateSince, dateTo);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        DebugLogger.getInstance().debug(getClass(), "onTouch()",
                                "On next -> Events from " + sdf.format(dateSince)
                                        + " to " + sdf.format(dateTo) + ": "
                                        + calendarEvts.size());
                        calendarMonthView.setCalendarEvents(calendarEvts);
                    } catch (EasyConferenceException e) {
                        DebugLogger.getInstance().error(getClass(), "onTouch()",
                                "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
                    }
                    // Same sequence as the previous month branch, one month ahead.
                    monthViewFlipper.showNext();
                }
                // The view maps the release point to an action area; 1 and 2 start the screens
                // shown below, and any other value falls through to day selection.
                int monthViewActionId = calendarMonthView.onPushUpAction(event.getX(),
                        event.getY() - vodafoneHeader.getHeight());

                // 1: schedule a conference, 2: list conferences
                if (monthViewActionId == 1) {
                    startActivityForResult(new Intent(this, CreateNewConferenceScheduledActivity.class), TOSCHEDULE_ACTIVITY_RESULT);
                } else if (monthViewActionId == 2) {
                    startActivityForResult(new Intent(this, ListConferencesActivity.class), LIST_CONFERENCES_ACTIVITY_RESULT);
                } else {
                    Date onPushUpDate = calendarMonthView.onPushUp(event.getX(),
                            event.getY() - vodafoneHeader.getHeight());

                    // Requiring the same date at down and up stops a drag across cells from
                    // opening a day; equals on a null onPushDownDate simply returns false.
                    if (onPushUpDate != null
                            && onPushUpDate.equals(onPushDownDate)) {
                        // The date is resolved a third time from the same release point; a null
                        // result opens nothing.
                        Date touchedDate = calendarMonthView.onTouchEvent(event.getX(), event.getY() - vodafoneHeader.getHeight());
                        if (touchedDate != null) {
                            Intent calendarDayIntent = new Intent(this, AndroidCalendarDayActivity.class);
                            calendarDayIntent.putExtra("date", touchedDate);

                            startActivityForResult(calendarDayIntent, CALENDAR_DAY_ACTIVITY_RESULT);
                        }
                    }
                }
                break;
        }
        // Returning true consumes the events; without consuming ACTION_DOWN the layout would not
        // receive the matching ACTION_UP.
        return true;
    }

    /**
     * Refreshes the month after a child screen returns. Schedule and start-now reload only on
     * RESULT_OK, while day, list and preferences reload always. A successful start-now also dials
     * the new conference, and the end of that call may open it for editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLogger.getInstance().debug(getClass(), "onActivityResult()",
                "Request code: " + requestCode + ". Result code: " + resultCode);
        switch (requestCode) {
            case TOSCHEDULE_ACTIVITY_RESULT:
                if (resultCode
                        == Activity.RESULT_OK) {
                    try {
                        // Resets the view to the month in calendar before reading the range, so
                        // the reload covers the month the user was on.
                        calendarMonthView.setCalendar(calendar);
                        Date dateSince = calendarMonthView.getFirstVisibleDate();
                        Date dateTo = calendarMonthView.getLastVisibleDate();
                        calendarMonthView.setCalendarEvents(calEvtFac.getCalendarEvents(dateSince, dateTo));
                    } catch (EasyConferenceException e) {
                        DebugLogger.getInstance().error(getClass(), "onActivityResult()",
                                "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
                    }
                }
                break;
            case CALENDAR_DAY_ACTIVITY_RESULT:
            case LIST_CONFERENCES_ACTIVITY_RESULT:
                try {
                    // Here the range is read before setCalendar, so the events are loaded for
                    // whatever month the view already shows.
                    Date dateSince = calendarMonthView.getFirstVisibleDate();
                    Date dateTo = calendarMonthView.getLastVisibleDate();
                    calendarMonthView.setCalendarEvents(calEvtFac.getCalendarEvents(dateSince, dateTo));
                } catch (EasyConferenceException e) {
                    DebugLogger.getInstance().error(getClass(), "onActivityResult()",
                            "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
                }
                // in all cases returns the calendar view to the current month
                calendarMonthView.setCalendar(calendar);
                break;
            case CONFERENCE_NOW_ACTIVITY_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        calendarMonthView.setCalendar(calendar);
                        Date dateSince = calendarMonthView.getFirstVisibleDate();
                        Date dateTo = calendarMonthView.getLastVisibleDate();
                        calendarMonthView.setCalendarEvents(calEvtFac.getCalendarEvents(dateSince, dateTo));
                    } catch (EasyConferenceException e) {
                        DebugLogger.getInstance().error(getClass(), "onActivityResult()",
                                "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
                    }

                    // Calling to the pbx number of the new conference...
                    if (data != null) {
                        // Keeps the returned conference so the ON_CALL_ENDED branch can check
                        // whether it is still active after the call.
                        activeConference = (Conference) data.getExtras().getSerializable("conference");

                        String mPhoneNumber = activeConference.getPbxConferencePhoneNumber();

                        if (mPhoneNumber != null) {
                            try {
                                Intent call = new Intent(Intent.ACTION_CALL);
                                call.setData(Uri.parse("tel:" + mPhoneNumber));
                                // ACTION_CALL is started for a result so that its return, when the
                                // call screen is left, arrives as ON_CALL_ENDED.
                                startActivityForResult(call, ON_CALL_ENDED);
                            } catch (ActivityNotFoundException e) {
                                DebugLogger.getInstance().error(getClass(), "onActivityResult()",
                                        e.getMessage(), e);
                            }
                        }
                    }
                }
                break;
            case ON_CALL_ENDED:
                // Only does something after a dial started above; activeConference is cleared in
                // both branches so a later result cannot reopen the same conference.
                if (activeConference != null) {
                    ConferenceFacade confFac = new ConferenceFacade(this);
                    boolean active = confFac.isActiveConference(activeConference);

                    if (active) {
                        Intent cnfIntent = new Intent(this, EditConferenceScheduledActivity.class);
                        cnfIntent.putExtra("conference", activeConference);

                        // After dialing the phone number erase the last active conference
                        activeConference = null;

                        startActivity(cnfIntent);
                    } else {
                        activeConference = null;
                    }
                }
                break;
            case SYNC_CONFERENCES_RESULT:
                DebugLogger.getInstance().debug(getClass(), "onActivityResult()",
                        "On SYNC_CONFERENCES_RESULT case");
                try {
                    calendarMonthView.setCalendar(calendar);
                    Date dateSince = calendarMonthView.getFirstVisibleDate();
                    Date dateTo = calendarMonthView.getLastVisibleDate();
                    calendarMonthView.setCalendarEvents(calEvtFac.getCalendarEvents(dateSince, dateTo));
                } catch (EasyConferenceException e) {
                    DebugLogger.getInstance().error(getClass(), "onActivityResult()",
                            "Cannot retrieve calendar events. Reason: " + e.getMessage(), e);
                }
                break;
        }
    }

    /**
     * Asks for confirmation instead of leaving at once; the default back behaviour runs only from
     * the dialog's OK button.
     */
    @Override
    public void onBackPressed() {
        createExitAppConfirmDialog(getString(R.string.exitapp)).show();
    }

    /**
     * Builds, but does not show, an untitled confirm dialog with the given text; Cancel closes it
     * and OK closes it and then runs the default back handling.
     */
    private Dialog createExitAppConfirmDialog(String text) {
        final Dialog alert = new Dialog(this);

        // Creation of the alert dialog
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater l = (LayoutInflater) AndroidCalendarActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = l.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(v);

        ((TextView) alert.findViewById(R.id.alertTitle)).setText(getString(R.string.info));
        ((TextView) alert.findViewById(R.id.text)).setText(text);
        ((Button) alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
        ((Button) alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // Calls the superclass method directly, because calling onBackPressed here would
                // reopen this confirm dialog instead of leaving.
                AndroidCalendarActivity.super.onBackPressed();
            }
        });

        return alert;
    }

    /**
     * Compares the versionCode of the installed package with the one saved in default shared
     * preferences and, if the saved one is lower, shows the changelog and saves the new code, so
     * the message appears once per upgrade.
     */
    private void checkUpdatedApp() {
        PackageInfo pInfo = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            pInfo = getPackageManager().getPackageInfo("es.braretro.vec.empresas", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The default of 0 makes a first run count as an upgrade; for example, saved 0 and
        // installed 12 shows the changelog and stores 12, and the next check finds 12 against 12
        // and shows nothing.
        int version = prefs.getInt("version", 0);
        if (version < pInfo.versionCode) {
            // if true display latest changes
            showMessage(getString(R.string.changelog));
            // save version into preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version", pInfo.versionCode);
            editor.commit();
        }
    }

    /**
     * Shows a simple message dialog titled with the app name; the neutral button's listener is
     * empty because AlertDialog already closes itself when a button is pressed.
     */
    public void showMessage(String msg) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(msg)
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

}
