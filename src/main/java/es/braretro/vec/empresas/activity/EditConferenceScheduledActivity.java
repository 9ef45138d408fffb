/*
 * Edits an existing scheduled conference. On creation it reloads the conference passed in the
 * "conference" extra and fills in the description, alarm, start and end buttons, a participant
 * list and a phone-calendar spinner. Picker dialogs write into the ten start/end int fields, and
 * the update*Display methods reformat the buttons and adjust the other end so that the end follows
 * the start and the duration stays within MAX_CONFERENCE_LENGTH_HOURS. Saving, cancelling and
 * ending call the facades on worker threads, then use runOnUiThread to dismiss the progress dialog
 * and either finish with RESULT_OK or set errorCode/serverErrorMsgId and show a managed dialog
 * built in onCreateDialog. A schedule conflict opens a list of the clashing conferences;
 * cancelling the checked ones sets checkedConflict and retries the save.
 */
package es.braretro.vec.empresas.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.exception.IdDoesntExistException;
import es.braretro.vec.empresas.exception.ScheduledTimeInUseException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.integration.AutoConfigurationProxy;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.util.UIUtil;
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditConferenceScheduledActivity extends AutoConfigurationActivity
{
	/**
	 * Conference being edited. onCreate replaces it with the copy returned by the facade, and
	 * onUpdateConference writes the form values into this same object before sending it, so it
	 * holds the edited values even when the save fails.
	 */
	private Conference conference;
	private Button actionBtn;
	private Button joinConfBtn;
	private EditText conferenceDescrTf;
	private CheckBox alarmCb;
	private Button startDateBtn;
	private Button startTimeBtn;
	private Button endDateBtn;
	private Button endTimeBtn;
	
	/**
	 * Spinner entries. Index 0 is the "none" label and phone calendar i sits at index i+1.
	 */
	private CharSequence[] calendars;
	private Spinner calendarsSelector;
	
	/**
	 * Calendar name matched at load time. onEndConference resolves the calendar from this value,
	 * while onUpdateConference reads the spinner's current item instead. It stays null if the
	 * matching block in onCreate throws.
	 */
	private String selectedCalendarName;
	
	/**
	 * Key looked up through ServerErrorMessageManager when an error dialog is built. Each server
	 * operation resets it to null first, so a key left over from an earlier failure cannot
	 * override the errorCode message of a validation error.
	 */
	private String serverErrorMsgId;

	/**
	 * Adapter over the participant list (groups, contacts, raw contacts). Its backing list is what
	 * onUpdateConference saves, so adding or removing through it changes what gets persisted.
	 */
	private ContactsListAdapter cla;
	
	/**
	 * Passed to updateScheduledConference. It is set true once a conflict has been dealt with: the
	 * clashing conferences were cancelled, or the conference is already running. Nothing in this
	 * class sets it back to false.
	 */
	private boolean checkedConflict = false;

	/**
	 * Dialog ids for showDialog. Every error id shares one branch of onCreateDialog, which reads
	 * errorCode and serverErrorMsgId, so those fields must be set before the id is shown.
	 */
	private static final int ON_VALIDATION_GROUPNAME_ERROR = 10;
	private static final int ON_VALIDATION_CONTACTS_ERROR = 11;
	private static final int ON_VALIDATION_SCHEDULE_ERROR = 12;
	private static final int ON_ID_ERROR = 13;
	private static final int ON_NAME_ERROR = 14;
	private static final int ON_GENERIC_ERROR = 18;

	private static final int ON_SCHEDULECONFLICT_ERROR = 15;
	private static final int ON_GETTINGGROUPS_ERROR = 16;
	private static final int ON_GETTINGCONTACTS_ERROR = 17;
	
	/**
	 * Request code for the people picker, matched in onActivityResult.
	 */
	private static final int ON_SELECT_PEOPLE = 4;
	
	/**
	 * ON_DELETE_CONFERENCE and ON_END_CONFERENCE are confirm-dialog ids. ON_CLONE_CONFERENCE is a
	 * startActivityForResult request code. None of them clashes with the error dialog ids 10 to
	 * 18.
	 */
	private static final int ON_DELETE_CONFERENCE = 7;
	private static final int ON_END_CONFERENCE = 8;
	private static final int ON_CLONE_CONFERENCE = 9;
	
	//Aceptamos 10 contactos como validos
	private static final int MAX_CONTACTS = 10;
	/**
	 * Upper limit on the length of a conference, enforced by checkMaxConferenceLength whenever a
	 * date or time changes.
	 */
	private static final int MAX_CONFERENCE_LENGTH_HOURS = 2;
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 milliseconds, which fits in an int.
	 */
	private static final int MAX_CONFERENCE_LENGTH_HOURS_MILLIS = MAX_CONFERENCE_LENGTH_HOURS*60*60*1000;
	
	/**
	 * String resource id of the message shown by the shared error dialogs. It is also the fallback
	 * when no server message exists for serverErrorMsgId.
	 */
	private int errorCode;
	
	/**
	 * Start components in Calendar convention: the month is 0-based (January is 0) and the hour
	 * runs 0 to 23. They are combined into a timestamp only when validating, capping or saving.
	 */
	private int startDateYear;
	private int startDateMonth;
	private int startDateDay;
	private int startTimeHour;
	private int startTimeMinute;

	/**
	 * End components, in the same convention as the start fields.
	 */
	private int endDateYear;
	private int endDateMonth;
	private int endDateDay;
	private int endTimeHour;
	private int endTimeMinute;
	
	private ListView listView;
	/**
	 * True when the layout contains screenScroller. In that case the list height is recomputed
	 * after every change so that all rows show inside the outer scroller.
	 */
	private boolean onScrollableMode;
	/**
	 * True only while onCreate pushes the loaded values into the buttons. It keeps
	 * updateStartDateDisplay and updateStartTimeDisplay from overwriting the loaded end with
	 * values derived from the start.
	 */
	private boolean onFirstLoad;
	/**
	 * Last entry returned by the people picker. If the save that follows fails with an id or
	 * generic error, this entry is taken back out of the list.
	 */
	private Nameable newEntryAddedToActiveConference = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_conference_scheduled_view);
        
        TextView mainTitle = (TextView)findViewById(R.id.mainTitle);
    	mainTitle.setText(getString(R.string.conference));
        
        conferenceDescrTf = (EditText)findViewById(R.id.sconference_description);
        alarmCb = (CheckBox)findViewById(R.id.sconference_alarm_check);
        
        // Defaults for a screen opened without a conference: the start is now, to the minute.
        Calendar cal = Calendar.getInstance();
        startDateYear = cal.get(Calendar.YEAR);
        startDateMonth = cal.get(Calendar.MONTH);
        startDateDay = cal.get(Calendar.DAY_OF_MONTH);
        startTimeHour = cal.get(Calendar.HOUR_OF_DAY);
        startTimeMinute = cal.get(Calendar.MINUTE);
        
        //Tiempo para finalización (1 hora posterior)
        endDateYear = startDateYear;
        endDateMonth = startDateMonth;
        endDateDay = startDateDay;
        // The default end is one hour after the start on the same day, for example 14:30 becomes
        // 15:30.
        endTimeHour = startTimeHour + 1;
        endTimeMinute = startTimeMinute;
        
        startDateBtn = (Button)findViewById(R.id.start_date_btn);
        startDateBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                showStartDateDialog();
            }
        });
        
        startTimeBtn = (Button)findViewById(R.id.start_time_btn);
        startTimeBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                showStartTimeDialog();
            }
        });
        
        endDateBtn = (Button)findViewById(R.id.end_date_btn);
        endDateBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                showEndDateDialog();
            }
        });
        
        endTimeBtn = (Button)findViewById(R.id.end_time_btn);
        endTimeBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                showEndTimeDialog();
            }
        });
        
        List<Group> groups = new ArrayList<Group>();
        List<Contact> contacts = new ArrayList<Contact>();
        List<RawContact> rawContacts = new ArrayList<RawContact>();
        
        Intent caller = getIntent();
        if(caller != null && caller.getExtras() != null)
        {
			// The conference in the extras is used mainly for its id. The full object is then
			// reloaded through the facade, and if that reload throws, the copy from the extras is
			// kept.
			conference = (Conference)caller.getExtras().getSerializable("conference");

            if(conference != null)
            {
            	try
            	{
                	ConferenceFacade confFac = new ConferenceFacade(this);
                	conference = confFac.getConference(conference.getId());
            	}
            	catch(EasyConferenceException ece){}
            	
                conferenceDescrTf.setText(conference.getDescription());
                
                alarmCb.setChecked(conference.hasAlarm());
                
                groups.addAll(conference.getGroups());
                contacts.addAll(conference.getContacts());
                rawContacts.addAll(conference.getRawContacts());
                
                // Both stored timestamps are split back into local date and time components with
                // the same Calendar, which overwrites the defaults set above.
                long startTime = conference.getStartTimestamp();
                cal.setTimeInMillis(startTime);
                
                startDateYear = cal.get(Calendar.YEAR);
                startDateMonth = cal.get(Calendar.MONTH);
                startDateDay = cal.get(Calendar.DAY_OF_MONTH);
                startTimeHour = cal.get(Calendar.HOUR_OF_DAY);
                startTimeMinute = cal.get(Calendar.MINUTE);
                
                long endTime = conference.getEndTimestamp();
                cal.setTimeInMillis(endTime);
                
                endDateYear = cal.get(Calendar.YEAR);
                endDateMonth = cal.get(Calendar.MONTH);
                endDateDay = cal.get(Calendar.DAY_OF_MONTH);
                endTimeHour = cal.get(Calendar.HOUR_OF_DAY);
                endTimeMinute = cal.get(Calendar.MINUTE);
                
                // Suppresses the start-to-end propagation while the buttons are filled.
                // checkMaxConferenceLength still runs inside each update method, so a loaded end
                // more than two hours after the start is pulled back to start + 2h.
                onFirstLoad = true;
                updateStartDateDisplay();
                updateStartTimeDisplay();
                updateEndDateDisplay();
                updateEndTimeDisplay();
                
                onFirstLoad = false;
                
                // A conference flagged for server synchronization triggers a background fetch.
                // That fetch replaces the participant list and then saves straight away.
                if(conference.isServerSynchronizationRequired())
                {
                	showSynchronizationInProgressDialog(conference.getPbxConferenceId() + "");
                }
            }
        }
        
        // Rows are listed as groups first, then contacts, then raw contacts.
        List<Nameable> people = new ArrayList<Nameable>();
        people.addAll(groups);
        people.addAll(contacts);
        people.addAll(rawContacts);
        
        listView = (ListView) findViewById(R.id.cncslistview);
        // The adapter wraps this same people list, so later add and remove calls on the adapter
        // change it.
        cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, people);
        
        listView.setAdapter(cla);        

        onScrollableMode = findViewById(R.id.screenScroller) != null;
        DebugLogger.getInstance().debug(getClass(), "onCreate(", "Scroll mode: " + onScrollableMode);
        
        ConferenceFacade confFac = new ConferenceFacade(this);
    	CharSequence[] phoneCalendars = confFac.getCalendars();
    	
    	// The array is one longer than the phone calendars, so the "none" entry fits first. With
    	// two phone calendars A and B it becomes [none, A, B].
    	calendars = new CharSequence[phoneCalendars.length + 1];
    	calendars[0] = getString(R.string.noone);
    	
    	for(int i=0; i<phoneCalendars.length; i++)
    	{
    		calendars[i+1] = phoneCalendars[i];
    	}
    	
    	calendarsSelector = (Spinner) findViewById(R.id.calendars);
        
    	ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, calendars);
    	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	calendarsSelector.setAdapter(spinnerAdapter);

    	// Selects the spinner entry whose text equals the stored calendar's name. With no match
    	// the index stays 0 ("none"). A NumberFormatException from this block leaves the spinner
    	// on its first entry and selectedCalendarName null.
    	try
    	{
    		DebugLogger.getInstance().debug(getClass(), "onCreate()", "Retrieved calendar value: " + conference.getCalendarId());
    		
    		String previousSelectedCalendarName = confFac.getCalendarName(conference.getCalendarId());
    		DebugLogger.getInstance().debug(getClass(), "onCreate()", "Previous selected calendar name: " + previousSelectedCalendarName);

    		int calendarIndex = 0;
    		for(int i=0; i<calendars.length; i++)
    		{
    			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Checking for calendar array index: " + calendars[i] + "?=" + previousSelectedCalendarName);
    			
    			// The loop does not stop at the first match, so if two calendars share the name
    			// the later index wins.
    			if(calendars[i].equals(previousSelectedCalendarName))
    			{
    				calendarIndex = i;
    			}
    		}

    		DebugLogger.getInstance().debug(getClass(), "onCreate()", "Calendar array index: " + calendarIndex);
    		DebugLogger.getInstance().debug(getClass(), "onCreate()", "Retrieved calendar: " + calendars[calendarIndex]);
    		selectedCalendarName = calendars[calendarIndex].toString();
    		
    		calendarsSelector.setSelection(calendarIndex);
    	}
    	catch(NumberFormatException nfe)
    	{
    		DebugLogger.getInstance().warning(getClass(), "onCreate()", "Cannot retrieve calendar id. Reason: " + nfe.getMessage() + ". No phone calendar assigned.");
    	}
            		
        // This button stays enabled even for an active conference. A pick made then is saved
        // immediately in onActivityResult.
        ImageButton participantsBtn = (ImageButton)findViewById(R.id.sconference_people_btn);
        participantsBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	onAddPeople();
            }
        });
        
        ImageButton groupBtn = (ImageButton)findViewById(R.id.sconference_group_btn);
        groupBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            		// && binds tighter than ||, so the new-group screen opens when at least one
            		// contact, raw contact or group is in the list. Otherwise a toast explains why
            		// nothing happens.
            		if(cla.getSelectedContacts() != null && cla.getSelectedContacts().size() > 0 || 
            		   cla.getSelectedRawContacts() != null && cla.getSelectedRawContacts().size() > 0 ||
            		   cla.getSelectedGroups() != null && cla.getSelectedGroups().size() > 0)
            		{
	            		Intent groupIntent = new Intent(EditConferenceScheduledActivity.this, CreateNewGroupActivity.class);
	            		// All entry types are sent together as "groupContacts". The group screen
	            		// is started without awaiting a result, so this list is not refreshed
	            		// afterwards.
	            		ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(cla.getSelectedContacts());
	            		allContactEntries.addAll(cla.getSelectedGroups());
	            		allContactEntries.addAll(cla.getSelectedRawContacts());
	            		groupIntent.putExtra("groupContacts", allContactEntries);
	            		startActivity(groupIntent);
            		}
            		else
            		{
            			Toast.makeText(EditConferenceScheduledActivity.this, getString(R.string.errorcreategroupnocontacts), Toast.LENGTH_SHORT).show();	
            		}
            }
        });
        
        Button updateConfBtn = (Button)findViewById(R.id.cncsave_conference_btn);
        updateConfBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // The checks run in the same order as isValid, and the first failing one picks the
                // message. The last branch covers every remaining failure, either an end before
                // the start or more than MAX_CONTACTS distinct numbers, and shows the end-schedule
                // message.
                if(isValid())
                {
                	onUpdateConference();
                }
                else if(!isConferenceNameValid())
        		{
        			errorCode = R.string.errornoname;
        			showDialog(ON_VALIDATION_GROUPNAME_ERROR);
        		}
                else if(!areUsersSelected())
        		{
        			errorCode = R.string.errornocontacts;
        			showDialog(ON_VALIDATION_CONTACTS_ERROR);
        		}
        		else if(!isStartTimeValid())
        		{
        			errorCode = R.string.errorstartschedulenovalid;
        			// removeDialog drops the cached managed dialog so that onCreateDialog builds a
        			// new one carrying the current errorCode. Without it, a second failure would
        			// show the first message again.
        			removeDialog(ON_VALIDATION_SCHEDULE_ERROR);
        			showDialog(ON_VALIDATION_SCHEDULE_ERROR);
        		}
        		else
        		{
        			errorCode = R.string.errorendschedulenovalid;
        			removeDialog(ON_VALIDATION_SCHEDULE_ERROR);
        			showDialog(ON_VALIDATION_SCHEDULE_ERROR);
        		}
            }
        });
        
        actionBtn = (Button)findViewById(R.id.cncdelete_conference_btn);
        actionBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Whether the conference is running is decided at click time: a running conference
            	// is ended, any other is cancelled, each behind its own confirm dialog.
            	if(isActiveConference())
            	{
            		showDialog(ON_END_CONFERENCE);
            	}
            	else
            	{
            		showDialog(ON_DELETE_CONFERENCE);
            	}
            }
        });
        
        joinConfBtn = (Button)findViewById(R.id.cncjoin_conference_btn);
        joinConfBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                onJoinConference();
            }
        });

        Button cloneConfBtn = (Button)findViewById(R.id.cncclone_conference_btn);
        cloneConfBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                onCloneConference();
            }
        });
        
        // While the conference is running, every schedule field is locked and the save button
        // hidden. Only adding participants remains, and those additions are saved at once.
        if(isActiveConference())
        {
            conferenceDescrTf.setEnabled(false);
            alarmCb.setEnabled(false);
            startDateBtn.setEnabled(false);
            startDateBtn.setTextAppearance(this, R.style.form_disabled_black_button_fg);
            startTimeBtn.setEnabled(false);
            startTimeBtn.setTextAppearance(this, R.style.form_disabled_black_button_fg);
            endDateBtn.setEnabled(false);
            endDateBtn.setTextAppearance(this, R.style.form_disabled_black_button_fg);
            endTimeBtn.setEnabled(false);
            endTimeBtn.setTextAppearance(this, R.style.form_disabled_black_button_fg);
            participantsBtn.setEnabled(true);
            updateConfBtn.setVisibility(Button.GONE);
            actionBtn.setText(getString(R.string.end));
            calendarsSelector.setEnabled(false);
        }
        else
        {
        	actionBtn.setText(getString(R.string.cancel));
            joinConfBtn.setVisibility(Button.GONE);
        }
        
        //Ocultamos el teclado en caso de estar visible al cargar la actividad
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//Ajustamos el listview de personas al scroller si tenemos el foco
		if(onScrollableMode)
		{
			conferenceDescrTf.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus) 
				{
					UIUtil.setListViewHeightBasedOnChildren(listView);
				}
			});
		}
    
		// Overlays the main layout with the not-available notice when isApplicationAvailable
		// reports false.
		showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
    	super.onPostCreate(savedInstanceState);
    	
    	// Sizes the participant list once more after onCreate has finished, for the scroll-mode
    	// layout.
    	if(onScrollableMode)
		{
			UIUtil.setListViewHeightBasedOnChildren(listView);
		}
    }
    
    private void onJoinConference()
    {
		// With no conference phone number nothing happens. Otherwise ACTION_CALL places the call
		// to the "tel:" URI directly, and a missing handler is only logged.
		String mPhoneNumber = conference.getPbxConferencePhoneNumber();
		
		if(mPhoneNumber != null)
		{
		    try
		    {
			    Intent callIntent = new Intent(Intent.ACTION_CALL);
			    callIntent.setData(Uri.parse("tel:" + mPhoneNumber));
			    startActivity(callIntent);
		    }
		    catch(ActivityNotFoundException e)
		    {
		        DebugLogger.getInstance().error(getClass(), "onJoinConference()", e.getMessage(), e);
		    }
		}
    }
    
    /**
     * The clone screen receives this conference as "conferenceToClone". Its RESULT_OK makes this
     * screen finish with RESULT_OK as well (see onActivityResult).
     */
    private void onCloneConference()
    {
    	Intent intent = new Intent(this, CreateNewConferenceScheduledActivity.class);
    	intent.putExtra("conferenceToClone", conference);
		startActivityForResult(intent, ON_CLONE_CONFERENCE);
    }
    
    /**
     * Running means strictly between start and end: with start 10:00, end 11:00 and now exactly
     * 10:00 the result is false. The clock is read on every call, and getView calls this for every
     * row, so the answer can change while the screen is open.
     */
    private boolean isActiveConference()
    {
    	long st = conference.getStartTimestamp();
    	long et = conference.getEndTimestamp();
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		DebugLogger.getInstance().debug(getClass(), "isActiveConference()", "Start time: " + sdf.format(new Date(st)));
		DebugLogger.getInstance().debug(getClass(), "isActiveConference()", "Now time: " + sdf.format(new Date(now)));
		DebugLogger.getInstance().debug(getClass(), "isActiveConference()", "End time: " + sdf.format(new Date(et)));
		
    	return st < now && et > now;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// An id not handled below returns null.
    	Dialog dialog = null;
    	
    	switch(id)
    	{
	    	case ON_DELETE_CONFERENCE:
	    	{
	    		dialog = createDeleteConfirmDialog();
	    		break;
	    	}
	    	case ON_END_CONFERENCE:
	    	{
	    		dialog = createEndConfirmDialog();
	    		break;
	    	}
	    	case ON_VALIDATION_GROUPNAME_ERROR:
	    	case ON_VALIDATION_CONTACTS_ERROR:
	    	case ON_VALIDATION_SCHEDULE_ERROR:
	    	case ON_ID_ERROR:
	    	case ON_NAME_ERROR:
	    	case ON_GETTINGGROUPS_ERROR:
	    	case ON_GETTINGCONTACTS_ERROR:
	    	case ON_GENERIC_ERROR:
	    	{
        		// The message defaults to the errorCode string. When serverErrorMsgId is set, the
        		// manager's text for that key replaces it, and if the manager returns null the
        		// errorCode string is used again.
        		String errMsg = getString(errorCode);
        		
        		if(serverErrorMsgId != null)
        		{
        			errMsg = ServerErrorMessageManager.getInstance(this).getErrorMessage(serverErrorMsgId);
        		}
        		
        		if(errMsg == null)
        		{
        			errMsg = getString(errorCode);
        		}

	    		dialog = createErrorDialog(errMsg);
		    	break;
			}
	    	case ON_SCHEDULECONFLICT_ERROR:
	    	{
	    		dialog = createScheduleConflictErrorDialog();
	    		break;
	    	}
	    	default:
	    	{
	    		break;
	    	}
    	}
    	
    	return dialog;
    }
    
    /**
     * Short-circuit order matters: the first false check skips the rest, including the group
     * reloads done in getTotalSelectedContacts.
     */
    private boolean isValid()
    {
		return isConferenceNameValid() && areUsersSelected() && isStartTimeValid() &&
			isEndTimeValid() && !areMoreUsersThanAllowed();
    }
    
    private boolean isConferenceNameValid()
    {
		// The text is trimmed, so a name made only of spaces counts as empty.
		return conferenceDescrTf.getText().toString() != null  && conferenceDescrTf.getText().toString().trim().length() != 0;
    }
    
    private boolean areUsersSelected()
    {
    	int totalContacts = getTotalSelectedContacts();
    	return totalContacts > 0;
    }
    
    private boolean areMoreUsersThanAllowed()
    {
    	return getTotalSelectedContacts() > MAX_CONTACTS;
    }
    
    /**
     * Counts distinct phone numbers over direct contacts, raw contacts and the members of every
     * selected group. A number beginning with "+" and the country code loses its first three
     * characters before comparison, so one person listed directly and through a group counts once.
     */
    private int getTotalSelectedContacts()
    {
    	ArrayList<String> differentContacts = new ArrayList<String>();
    	
    	List<Contact> ctcts = cla.getSelectedContacts();
    	for(Contact ct : ctcts)
    	{
    		String phoneNumber = ct.getPhoneNumber();
    		if(phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE))
    		{
    			phoneNumber = phoneNumber.substring(3);
    		}
    		
    		if(!differentContacts.contains(phoneNumber))
    		{
    			differentContacts.add(phoneNumber);
    		}
    	}

    	List<RawContact> rctcts = cla.getSelectedRawContacts();
    	for(RawContact ct : rctcts)
    	{
    		String phoneNumber = ct.getPhoneNumber();
    		if(phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE))
    		{
    			phoneNumber = phoneNumber.substring(3);
    		}
    		
    		if(!differentContacts.contains(phoneNumber))
    		{
    			differentContacts.add(phoneNumber);
    		}
    	}
    	
    	List<Group> grps = cla.getSelectedGroups();
    	PeopleFacade pFac = new PeopleFacade(this);
    	for(Group gr : grps)
    	{
			try
			{
				// Each group is reloaded by name so that its current members are counted. If the
				// reload fails, the group object already in the list is used.
				gr = pFac.getGroupByName(gr.getName());
			}
			catch(EasyConferenceException ece)
			{
		        DebugLogger.getInstance().error(getClass(), "getTotalSelectedContacts()", "Cannot retrieve group " + gr.getName() + " information.", ece);
			}
    		
    		List<Contact> gctcts = gr.getContacts();
    		for(Contact ct : gctcts)
    		{
	    		String phoneNumber = ct.getPhoneNumber();
	    		if(phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE))
	    		{
	    			phoneNumber = phoneNumber.substring(3);
	    		}
	    		
	    		if(!differentContacts.contains(phoneNumber))
	    		{
	        		differentContacts.add(phoneNumber);
	    		}
    		}

    		List<RawContact> grctcts = gr.getRawContacts();
    		for(RawContact ct : grctcts)
    		{
	    		String phoneNumber = ct.getPhoneNumber();
	    		if(phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE))
	    		{
	    			phoneNumber = phoneNumber.substring(3);
	    		}
	    		
	    		if(!differentContacts.contains(phoneNumber))
	    		{
	        		differentContacts.add(phoneNumber);
	    		}
    		}
    	}
    	
    	return differentContacts.size();
    }
    
    /**
     * The start must be strictly later than the current time, with seconds and milliseconds
     * cleared. A conference whose start has already passed therefore fails validation on save.
     */
    private boolean isStartTimeValid()
    {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		
    	cal.set(Calendar.YEAR, startDateYear);
    	cal.set(Calendar.MONTH, startDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, startDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
    	cal.set(Calendar.MINUTE, startTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	long scheduledTime = cal.getTimeInMillis();
    	
    	return scheduledTime > now;
    }
    
    /**
     * Only an end strictly before the start is rejected. An end equal to the start passes.
     */
    private boolean isEndTimeValid()
    {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.YEAR, startDateYear);
    	cal.set(Calendar.MONTH, startDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, startDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
    	cal.set(Calendar.MINUTE, startTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	long startScheduledTime = cal.getTimeInMillis();
    	
    	cal.set(Calendar.YEAR, endDateYear);
    	cal.set(Calendar.MONTH, endDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, endDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
    	cal.set(Calendar.MINUTE, endTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	long endScheduledTime = cal.getTimeInMillis();
    	
    	return endScheduledTime < startScheduledTime ? false : true;
    }
    
    /**
     * Month index plus one is shown with zero padding: index 8 (September) gives "09" and index 9
     * gives "10". Outside the first load the end date is moved to the start date, then the length
     * cap is applied.
     */
    private void updateStartDateDisplay()
    {
    	String dy = startDateYear+"";
    	String dm = (startDateMonth+1)+"";
    	if(startDateMonth < 9)
    	{
    		dm = "0" + dm;
    	}
    	String dd = startDateDay+"";
    	if(startDateDay < 10)
    	{
    		dd = "0" + dd;
    	}
    	
    	startDateBtn.setText(dd + "/" + dm + "/" + dy);
    	
    	if(!onFirstLoad)
    	{
    		endDateYear = startDateYear;
    		endDateMonth = startDateMonth;
    		endDateDay = startDateDay;
    		
        	String edy = endDateYear+"";
        	String edm = (endDateMonth+1)+"";
        	if(endDateMonth < 9)
        	{
        		edm = "0" + edm;
        	}
        	String edd = endDateDay+"";
        	if(endDateDay < 10)
        	{
        		edd = "0" + edd;
        	}
    		
        	endDateBtn.setText(edd + "/" + edm + "/" + edy);
    	}

    	checkMaxConferenceLength();
    }
    
    /**
     * Outside the first load, if the start hour is not before the end hour, the end hour becomes
     * start + 1 and wraps 23 to 0, keeping the end minute. Minute/60 is always 0 for minutes 0 to
     * 59, so only hours are compared. For example, start 15:45 with end 15:50 gives an end of
     * 16:50.
     */
    private void updateStartTimeDisplay()
    {
    	String sth = startTimeHour+"";
    	if(startTimeHour < 10)
    	{
    		sth = "0" + sth;
    	}
    	String stm = startTimeMinute+"";
    	if(startTimeMinute < 10)
    	{
    		stm = "0" + stm;
    	}
    	
    	startTimeBtn.setText(sth + ":" + stm);

    	if(!onFirstLoad)
    	{
        	if(startTimeHour + (startTimeMinute/60) >= endTimeHour + (endTimeMinute/60))
        	{
        		endTimeHour = startTimeHour+1;
        		if(endTimeHour >= 24)
        		{
        			endTimeHour = 0;
        		}
        		
            	String eth = endTimeHour+"";
            	if(endTimeHour < 10)
            	{
            		eth = "0" + eth;
            	}
            	String etm = endTimeMinute+"";
            	if(endTimeMinute < 10)
            	{
            		etm = "0" + etm;
            	}
        		
            	endTimeBtn.setText(eth + ":" + etm);
        	}
    	}
    	
    	// Runs after the end hour may have wrapped. For example, start 23:30 with end 22:00 on the
    	// same date gives an end hour of 0, and checkEndDate then moves the end date to the next
    	// day.
    	checkEndDate();
    	checkMaxConferenceLength();
    }
    
    /**
     * Shows the end date, then compares both dates as yyyyMMdd numbers. Within one year, day 31 of
     * month index 0 gives ...0131 and day 1 of month index 1 gives ...0201, so the order of the
     * numbers follows the calendar.
     */
    private void updateEndDateDisplay()
    {
    	String edy = endDateYear+"";
    	String edm = (endDateMonth+1)+"";
    	if(endDateMonth < 9)
    	{
    		edm = "0" + edm;
    	}
    	String edd = endDateDay+"";
    	if(endDateDay < 10)
    	{
    		edd = "0" + edd;
    	}
    	
    	endDateBtn.setText(edd + "/" + edm + "/" + edy);
    	
    	String sdy = startDateYear+"";
    	String sdm = (startDateMonth+1)+"";
    	if(startDateMonth+1 < 10)
    	{
    		sdm = "0" + sdm;
    	}
    	String sdd = startDateDay+"";
    	if(startDateDay < 10)
    	{
    		sdd = "0" + sdd;
    	}
    	
    	//Comparamos las fechas como numeros yyyyMMdd
    	long startDate = Long.parseLong(sdy + sdm + sdd);
    	long endDate = Long.parseLong(edy + edm + edd);
    	
    	// An end date before the start date drags the start date back to it. The times are left
    	// alone.
    	if(endDate < startDate)
    	{
    		startDateDay = endDateDay;
    		startDateMonth = endDateMonth;
    		startDateYear = endDateYear;

    		startDateBtn.setText(edd + "/" + edm + "/" + edy);
    	}
    	
    	checkMaxConferenceLength();
    }
    
    private void updateEndTimeDisplay()
    {
    	String eth = endTimeHour+"";
    	if(endTimeHour < 10)
    	{
    		eth = "0" + eth;
    	}
    	String etm = endTimeMinute+"";
    	if(endTimeMinute < 10)
    	{
    		etm = "0" + etm;
    	}
    	
    	endTimeBtn.setText(eth + ":" + etm);
    	
    	checkEndDate();
    	checkMaxConferenceLength();
    }
    
    /**
     * Runs only when the end hour is earlier than the start hour, meaning the conference crosses
     * midnight. It compares midnight of the end date with 23:00 of the start date. If the end date
     * is not after the start date, the end date becomes the day after the start date; for example,
     * both on the same day gives end = start day + 1.
     */
    private void checkEndDate()
    {
    	//Si el endTimeHour es menor al startTimeHour tenemos que ajustar la endDate
    	if(endTimeHour < startTimeHour)
    	{
	    	Calendar cal = Calendar.getInstance();
	    	
	    	cal.set(Calendar.YEAR, endDateYear);
	    	cal.set(Calendar.MONTH, endDateMonth);
	    	cal.set(Calendar.DAY_OF_MONTH, endDateDay);
	    	cal.set(Calendar.HOUR_OF_DAY, 0);
	    	cal.set(Calendar.MINUTE, 0);
	    	long et = cal.getTimeInMillis();
	    	
	    	cal.set(Calendar.YEAR, startDateYear);
	    	cal.set(Calendar.MONTH, startDateMonth);
	    	cal.set(Calendar.DAY_OF_MONTH, startDateDay);
	    	cal.set(Calendar.HOUR_OF_DAY, 23);
	    	cal.set(Calendar.MINUTE, 0);
	    	long st = cal.getTimeInMillis();
	    	
	    	if(et < st)
	    	{
	    		cal.add(Calendar.DAY_OF_YEAR, 1);
	    		endDateYear = cal.get(Calendar.YEAR);
	    		endDateMonth = cal.get(Calendar.MONTH);
	    		endDateDay = cal.get(Calendar.DAY_OF_MONTH);
	    		
	    		// updateEndDateDisplay does not call checkEndDate, so this call cannot loop back
	    		// here.
	    		updateEndDateDisplay();
	    	}
    	}
    }
    
    /**
     * Rebuilds both timestamps to the minute. If the end lies more than 7,200,000 ms after the
     * start, the end is set to start + 2h, both end buttons are rewritten and a toast is shown.
     * For example, start 10:00 with end 13:15 becomes 12:00. An end before the start is not
     * changed here.
     */
    private void checkMaxConferenceLength()
    {
    	//Comprobamos que el fin no sea mayor a MAX_CONFERENCE_LENGTH_HOURS respecto al inicio
    	//El tiempo en max es una conferencia de un maximo de MAX_CONFERENCE_LENGTH_HOURS
    	Calendar cal = Calendar.getInstance();
    	
    	cal.set(Calendar.YEAR, endDateYear);
    	cal.set(Calendar.MONTH, endDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, endDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
    	cal.set(Calendar.MINUTE, endTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);

    	long et = cal.getTimeInMillis();
    	
    	cal.set(Calendar.YEAR, startDateYear);
    	cal.set(Calendar.MONTH, startDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, startDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
    	cal.set(Calendar.MINUTE, startTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	long st = cal.getTimeInMillis();
    	
    	if(et - st > MAX_CONFERENCE_LENGTH_HOURS_MILLIS)
    	{
    		et = st + MAX_CONFERENCE_LENGTH_HOURS_MILLIS;

    		cal.setTimeInMillis(et);
    		
    		endDateYear = cal.get(Calendar.YEAR);
    		endDateMonth = cal.get(Calendar.MONTH);
    		endDateDay = cal.get(Calendar.DAY_OF_MONTH);
    		endTimeHour = cal.get(Calendar.HOUR_OF_DAY);
    		endTimeMinute = cal.get(Calendar.MINUTE);

    		String edd = "";
    		if(endDateDay > 9)
    		{
    			edd = endDateDay + "";
    		}
    		else
    		{
    			edd = "0" + endDateDay;
    		}

    		String edm = "";
    		if(endDateMonth+1 > 9)
    		{
    			edm = (endDateMonth+1) + "";
    		}
    		else
    		{
    			edm = "0" + (endDateMonth+1);
    		}

    		String edy = "";
    		if(endDateYear > 9)
    		{
    			edy = endDateYear + "";
    		}
    		else
    		{
    			edy = "0" + endDateYear;
    		}

    		String eth = "";
    		if(endTimeHour > 9)
    		{
    			eth = endTimeHour + "";
    		}
    		else
    		{
    			eth = "0" + endTimeHour;
    		}

    		String etm = "";
    		if(endTimeMinute > 9)
    		{
    			etm = endTimeMinute + "";
    		}
    		else
    		{
    			etm = "0" + endTimeMinute;
    		}
    		
    		endDateBtn.setText(edd + "/" + edm + "/" + edy);
    		endTimeBtn.setText(eth + ":" + etm);
    		
    		String message = getString(R.string.maxconferencelength);
    		// Fills the placeholder of the message with the hour limit, "2".
    		message = StringUtil.fill(message, new String[]{""+MAX_CONFERENCE_LENGTH_HOURS});
    		Toast.makeText(EditConferenceScheduledActivity.this, message, Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void onAddPeople()
    {
		Intent intent = new Intent(this, ListGroupsAndContactsActivity.class);
		startActivityForResult(intent, ON_SELECT_PEOPLE);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The picker result is read from its Contact extra, then Group, then RawContact, and the
		// first non-null one is used. It is added to the list and remembered for rollback. For a
		// running conference the change is saved immediately.
		if(requestCode == ON_SELECT_PEOPLE)
		{
			if(data != null)
			{
	    		DebugLogger.getInstance().debug(getClass(), "onActivityResult()", "Managing selected contact...");

				Nameable entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");
	    		
	    		if(entry == null)
	    		{
	    			entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");

		    		if(entry == null)
		    		{
		    			entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
		    		}
	    		}

				if(entry != null)
				{
					newEntryAddedToActiveConference = entry;
					cla.add(entry);
					cla.notifyDataSetChanged();
				}
				
	    		DebugLogger.getInstance().debug(getClass(), "onActivityResult()", "newEntryAddedToActiveConference: " + newEntryAddedToActiveConference);
				
				// Outside a running conference the new entry only sits in the list until the save
				// button is pressed.
				if(isActiveConference())
				{
					onUpdateConference();
				}
			}
		}
		else if(requestCode == ON_CLONE_CONFERENCE)
		{
			// A clone that succeeded closes this screen too, so the caller sees RESULT_OK from
			// here.
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}
    
    /**
     * Parses a comma-separated list of group ids, for example "3,7" gives groups 3 and 7. A group
     * that fails to load shows the groups error dialog but the loop continues, so the result can
     * hold fewer groups than ids.
     */
    private ArrayList<Group> getGroups(String selectedGroups)
    {
    	ArrayList<Group> theGroups = new ArrayList<Group>();
    	
    	// Splitting "" yields one empty element, so that case is turned into an empty array rather
    	// than reaching Long.parseLong.
    	String[] gIds = selectedGroups.split(",");

		//Cuando el split es vacío, el resultado es 1
    	if(gIds.length == 1 && gIds[0].trim().length() == 0)
    	{
    		gIds = new String[0];
    	}

    	PeopleFacade pFac = new PeopleFacade(this);
    	
    	for(String gid : gIds)
    	{
    		long id = Long.parseLong(gid);
    		
    		try
    		{
	    		Group g = pFac.getGroup(id);
	    		theGroups.add(g);
    		}
    		catch(EasyConferenceException e)
			{
				DebugLogger.getInstance().error(getClass(), "getGroups()", e.getMessage(), e);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
			}
    	}
    	
    	return theGroups;
    }
    
    /**
     * Same parsing as getGroups, but the ids stay strings for getPhoneContact. A contact that
     * fails to load shows the contacts error dialog and is skipped.
     */
    private ArrayList<Contact> getContacts(String selectedContacts)
    {
    	ArrayList<Contact> theContacts = new ArrayList<Contact>();
    	
    	String[] cIds = selectedContacts.split(",");

		//Cuando el split es vacío, el resultado es 1
    	if(cIds.length == 1 && cIds[0].trim().length() == 0)
    	{
    		cIds = new String[0];
    	}

    	PeopleFacade pFac = new PeopleFacade(this);
    	
    	for(String cid : cIds)
    	{
    		try
    		{
	    		Contact c = pFac.getPhoneContact(cid);
	    		theContacts.add(c);
    		}
    		catch(EasyConferenceException e)
			{
				DebugLogger.getInstance().error(getClass(), "getContacts()", e.getMessage(), e);
				errorCode = R.string.errorgettingcontacts;
				showDialog(ON_GETTINGCONTACTS_ERROR);
			}
    	}
    	
    	return theContacts;
    }
    
	/**
	 * Shows a progress dialog, then calls cancelScheduledConference off the UI thread. Every
	 * outcome posts back with runOnUiThread, because the dialogs, setResult and finish must run on
	 * the main thread.
	 */
	private void onDeleteConference()
	{
		serverErrorMsgId = null;
		
        final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
        connectingDialog.setTitle(getString(R.string.cancelingconferencetitle)); 
        connectingDialog.setMessage(getString(R.string.cancelingconference)); 
        connectingDialog.show();
		
		Thread worker = new Thread(new Runnable() 
		{
			public void run() 
			{
				ConferenceFacade confFac = new ConferenceFacade(EditConferenceScheduledActivity.this);
				try 
				{
					confFac.cancelScheduledConference(conference);

					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
                            connectingDialog.dismiss();
                            setResult(RESULT_OK);
							finish();
						}
					});
				}
				catch(IdDoesntExistException e)
				{
					DebugLogger.getInstance().error(getClass(), "onDeleteConference()", e.getMessage(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errornoidconference;
							connectingDialog.dismiss();
							showDialog(ON_ID_ERROR);
						}
					});
				}
				catch(ScheduledTimeInUseException e)
				{
					DebugLogger.getInstance().error(getClass(), "onDeleteConference()", e.getMessage(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errorscheduleconflict;
							connectingDialog.dismiss();
							// removeDialog makes the conflict dialog be rebuilt, so it queries the
							// current conflicts each time it is shown.
							removeDialog(ON_SCHEDULECONFLICT_ERROR);
							showDialog(ON_SCHEDULECONFLICT_ERROR);
						}
					});
				}
				catch(final EasyConferenceException e)
				{
					DebugLogger.getInstance().error(getClass(), "onDeleteConference()", e.getMessage() + ". Error code: " + e.getErrorCode(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// Managed errors with one of the listed codes get their own string
							// resource and server message key. Any other code keeps the generic
							// pair. An unmanaged error also shows its raw message in a long toast.
							errorCode = R.string.errorgeneric;
							serverErrorMsgId = "errorgeneric";
							
							if(e.isManagedError())
							{
								if(e.getErrorCode() == 13001)
								{
									errorCode =  R.string.errorscheduling13001;
									serverErrorMsgId = "errorscheduling13001";
								}
								else if(e.getErrorCode() == 13002)
								{
									errorCode =  R.string.errorscheduling13002;
									serverErrorMsgId = "errorscheduling13002";
								}
								else if(e.getErrorCode() == 13003)
								{
									errorCode =  R.string.errorscheduling13003;
									serverErrorMsgId = "errorscheduling13003";
								}
								else if(e.getErrorCode() == 13004)
								{
									errorCode =  R.string.errorscheduling13004;
									serverErrorMsgId = "errorscheduling13004";
								}
								else if(e.getErrorCode() == 13005)
								{
									errorCode =  R.string.errorscheduling13005;
									serverErrorMsgId = "errorscheduling13005";
								}
								else if(e.getErrorCode() == 13999)
								{
									errorCode =  R.string.errorupdating13999;
									serverErrorMsgId = "errorupdating13999";
								}
							}
							
							// The cached generic dialog is discarded first so that the freshly
							// chosen errorCode and serverErrorMsgId are used.
							removeDialog(ON_GENERIC_ERROR);
							showDialog(ON_GENERIC_ERROR);
							
							connectingDialog.dismiss();
							
							if(!e.isManagedError())
							{
								Toast.makeText(EditConferenceScheduledActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
		
		worker.start();
	}
	
	/**
	 * Builds the start and end timestamps from the component fields with seconds and milliseconds
	 * cleared. It copies the form into the conference object, then saves on a worker thread.
	 * Validation is not repeated here: callers from the save button validate first, while the
	 * picker, sync and conflict paths call it directly.
	 */
	private void onUpdateConference()
	{
		serverErrorMsgId = null;

    	String conferenceDescr = conferenceDescrTf.getText().toString();
		
    	Calendar cal = Calendar.getInstance();
    	
    	cal.set(Calendar.YEAR, startDateYear);
    	cal.set(Calendar.MONTH, startDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, startDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
    	cal.set(Calendar.MINUTE, startTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	long startTime = cal.getTimeInMillis();
    	
    	cal.set(Calendar.YEAR, endDateYear);
    	cal.set(Calendar.MONTH, endDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, endDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
    	cal.set(Calendar.MINUTE, endTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	long endTime = cal.getTimeInMillis();
		
		List<Group> selectedGroups = cla.getSelectedGroups();
		ArrayList<Group> loadedGroups = new ArrayList<Group>();
		PeopleFacade pFac = new PeopleFacade(this);
		for(Group g : selectedGroups)
		{
			try
			{
				// Groups are reloaded by id so the saved conference carries full group data. A
				// group that fails to load stops the save with the groups error.
				g = pFac.getGroup(g.getId());
				loadedGroups.add(g);
			}
			catch(EasyConferenceException ece)
			{
		        DebugLogger.getInstance().error(getClass(), "onUpdateConference()", ece.getMessage(), ece);
		        errorCode = R.string.errorgettinggroups;
		        showDialog(ON_GETTINGGROUPS_ERROR);
		        // Returning here leaves the conference object unchanged and shows no progress
		        // dialog, because both happen after this loop.
		        return;
			}
		}
    	
    	// From here on the shared conference object holds the edited values, even if the server
    	// call below fails.
    	conference.setDescription(conferenceDescr);
    	conference.setGroups(loadedGroups);
        conference.setContacts(cla.getSelectedContacts());
        conference.setRawContacts(cla.getSelectedRawContacts());
        
        conference.setStartTimestamp(startTime);
        conference.setEndTimestamp(endTime);
        conference.setAlarm(alarmCb.isChecked());
        
        final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
        connectingDialog.setTitle(getString(R.string.updatingconferencetitle)); 
        connectingDialog.setMessage(getString(R.string.updatingconference)); 
        connectingDialog.show();
	    
	    Thread worker = new Thread(new Runnable() 
		{
	    	// Set only by the id and generic failures, not by a schedule conflict. After the catch
	    	// blocks it triggers removal of the entry just added.
	    	private boolean onUpdateError = false;
	    	
			public void run() 
			{
				ConferenceFacade confFac = new ConferenceFacade(EditConferenceScheduledActivity.this);
				try 
				{
					// The calendar id is looked up from the name the spinner shows at save time,
					// so changing the spinner is saved along with the rest.
					conference.setCalendarId(confFac.getCalendarId(calendarsSelector.getSelectedItem().toString()));
					confFac.updateScheduledConference(conference, checkedConflict);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
                            connectingDialog.dismiss();
                            setResult(RESULT_OK);
							finish();
						}
					});
				}
				catch(IdDoesntExistException e)
				{
					DebugLogger.getInstance().error(getClass(), "onUpdateConference()", e.getMessage(), e);
					onUpdateError = true;

					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errornoidconference;

							connectingDialog.dismiss();
							
							showDialog(ON_ID_ERROR);
						}
					});
				}
				catch(ScheduledTimeInUseException e)
				{
					DebugLogger.getInstance().error(getClass(), "onUpdateConference()", e.getMessage(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// When the conference is not running, the conflict dialog lets the
							// user cancel the clashes. When it is running, checkedConflict is set
							// and the save is retried at once, and that retry opens its own
							// progress dialog.
							if(!isActiveConference())
							{
								errorCode = R.string.errorscheduleconflict;
								connectingDialog.dismiss();
								
								removeDialog(ON_SCHEDULECONFLICT_ERROR);
								showDialog(ON_SCHEDULECONFLICT_ERROR);
							}
							else
							{
								checkedConflict = true;
								onUpdateConference();
							}
						}
					});
				}
				catch(final EasyConferenceException e)
				{
					DebugLogger.getInstance().error(getClass(), "onUpdateConference()", e.getMessage(), e);
					onUpdateError = true;
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errorgeneric;
							serverErrorMsgId = "errorgeneric";
							
							if(e.isManagedError())
							{
								if(e.getErrorCode() == 13001)
								{
									errorCode = R.string.errorscheduling13001;
									serverErrorMsgId = "errorscheduling13001";
								}
								else if(e.getErrorCode() == 13002)
								{
									errorCode =  R.string.errorscheduling13002;
									serverErrorMsgId = "errorscheduling13002";
								}
								else if(e.getErrorCode() == 13003)
								{
									errorCode =  R.string.errorscheduling13003;
									serverErrorMsgId = "errorscheduling13003";
								}
								else if(e.getErrorCode() == 13004)
								{
									errorCode =  R.string.errorscheduling13004;
									serverErrorMsgId = "errorscheduling13004";
								}
								else if(e.getErrorCode() == 13005)
								{
									errorCode =  R.string.errorscheduling13005;
									serverErrorMsgId = "errorscheduling13005";
								}
								else if(e.getErrorCode() == 13999)
								{
									errorCode =  R.string.errorupdating13999;
									serverErrorMsgId = "errorupdating13999";
								}
							}
							
							removeDialog(ON_GENERIC_ERROR);
							showDialog(ON_GENERIC_ERROR);
							
							connectingDialog.dismiss();
							
							if(!e.isManagedError())
							{
								Toast.makeText(EditConferenceScheduledActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				
				// Runs after every outcome, but acts only after an id or generic failure. The
				// entry picked last is removed from the list, so the screen matches what the
				// server kept.
				if(onUpdateError)
				{
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
				    		DebugLogger.getInstance().debug(getClass(), "onUpdateConference()", "On update error -> Checking entry to be removed: " + (newEntryAddedToActiveConference != null));
				    		
							if(newEntryAddedToActiveConference != null)
							{
					    		DebugLogger.getInstance().debug(getClass(), "onUpdateConference()", "Removing entry: " + newEntryAddedToActiveConference);
								cla.remove(newEntryAddedToActiveConference);
								cla.notifyDataSetChanged();
							}
						}
					});
				}
			}
	    });
	    
	    worker.start();
	}
	
	/**
	 * Same threading and error mapping as onDeleteConference. The calendar id comes from
	 * selectedCalendarName rather than the spinner, and the call made is endConference.
	 */
	private void onEndConference()
	{
		serverErrorMsgId = null;
		
        final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
        connectingDialog.setTitle(getString(R.string.endingconferencetitle)); 
        connectingDialog.setMessage(getString(R.string.endingconference)); 
        connectingDialog.show();
		
		Thread worker = new Thread(new Runnable() 
		{
			public void run() 
			{
				ConferenceFacade confFac = new ConferenceFacade(EditConferenceScheduledActivity.this);
				try 
				{
					conference.setCalendarId(confFac.getCalendarId(selectedCalendarName));
					confFac.endConference(conference);

					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
                            connectingDialog.dismiss();
                            setResult(RESULT_OK);
							finish();
						}
					});
				}
				catch(IdDoesntExistException e)
				{
					DebugLogger.getInstance().error(getClass(), "onEndConference()", e.getMessage(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errornoidconference;
							connectingDialog.dismiss();
							showDialog(ON_ID_ERROR);
						}
					});
				}
				catch(ScheduledTimeInUseException e)
				{
					DebugLogger.getInstance().error(getClass(), "onEndConference()", e.getMessage(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errorscheduleconflict;
							connectingDialog.dismiss();
							removeDialog(ON_SCHEDULECONFLICT_ERROR);
							showDialog(ON_SCHEDULECONFLICT_ERROR);
						}
					});
				}
				catch(final EasyConferenceException e)
				{
					DebugLogger.getInstance().error(getClass(), "onEndConference()", e.getMessage(), e);
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							errorCode = R.string.errorgeneric;
							serverErrorMsgId = "errorgeneric";

							if(e.isManagedError())
							{
								if(e.getErrorCode() == 13001)
								{
									errorCode =  R.string.errorscheduling13001;
									serverErrorMsgId = "errorscheduling13001";
								}
								else if(e.getErrorCode() == 13002)
								{
									errorCode =  R.string.errorscheduling13002;
									serverErrorMsgId = "errorscheduling13002";
								}
								else if(e.getErrorCode() == 13003)
								{
									errorCode =  R.string.errorscheduling13003;
									serverErrorMsgId = "errorscheduling13003";
								}
								else if(e.getErrorCode() == 13004)
								{
									errorCode =  R.string.errorscheduling13004;
									serverErrorMsgId = "errorscheduling13004";
								}
								else if(e.getErrorCode() == 13005)
								{
									errorCode =  R.string.errorscheduling13005;
									serverErrorMsgId = "errorscheduling13005";
								}
								else if(e.getErrorCode() == 13999)
								{
									errorCode =  R.string.errorupdating13999;
									serverErrorMsgId = "errorupdating13999";
								}
							}

							removeDialog(ON_GENERIC_ERROR);
							showDialog(ON_GENERIC_ERROR);
							
							connectingDialog.dismiss();

							if(!e.isManagedError())
							{
								Toast.makeText(EditConferenceScheduledActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
		
		worker.start();
	}

	/**
	 * Confirm dialog showing the entry's name. OK only removes the entry from the list; the server
	 * learns of it on the next save.
	 */
	private void showRemoveEntryAlert(final Nameable entry)
	{
		String message = getString(R.string.deleteentryfromconference);
		message = StringUtil.fill(message, new String[]{entry.getName()});
		
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)(alert.findViewById(R.id.alertTitle))).setText(getString(R.string.alert));
		((TextView)(alert.findViewById(R.id.text))).setText(message);

		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.cancel();
			}
		});
		
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				cla.remove(entry);
				cla.notifyDataSetChanged();
				
				alert.dismiss();
			}
		});

		alert.show();
	}
	
	/**
	 * Single-button alert: the cancel button is hidden and OK closes it. onCreateDialog returns it
	 * without showing it, and the managed-dialog mechanism shows it.
	 */
	private Dialog createErrorDialog(String message)
	{
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)(alert.findViewById(R.id.alertTitle))).setText(getString(R.string.alert));
		((TextView)(alert.findViewById(R.id.text))).setText(message);
		((Button)alert.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);

		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.cancel();
			}
		});
		
		return alert;
	}
	
	/**
	 * Builds a query conference carrying this conference's id, an empty description and no
	 * participants, but the form's current start and end. It asks the facade for the conferences
	 * that clash with it. The query runs on the UI thread, and a failure only leaves the list
	 * empty.
	 */
	private Dialog createScheduleConflictErrorDialog()
	{
		//Mostramos las conferencias conflictivas con esta
		Conference conference = new Conference(this.conference.getId(), "", new ArrayList<Contact>(0), new ArrayList<Group>(0));
		conference.setRawContacts(new ArrayList<RawContact>(0));
	    
    	Calendar cal = Calendar.getInstance();
    	
    	cal.set(Calendar.YEAR, startDateYear);
    	cal.set(Calendar.MONTH, startDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, startDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
    	cal.set(Calendar.MINUTE, startTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 1);
    	
    	long startTime = cal.getTimeInMillis();
	    
	    conference.setStartTimestamp(startTime);
	    
    	cal.set(Calendar.YEAR, endDateYear);
    	cal.set(Calendar.MONTH, endDateMonth);
    	cal.set(Calendar.DAY_OF_MONTH, endDateDay);
    	cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
    	cal.set(Calendar.MINUTE, endTimeMinute);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);

    	long endTime = cal.getTimeInMillis();
	    
	    conference.setEndTimestamp(endTime);
	    
	    ConferenceFacade confFac = new ConferenceFacade(this);

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    
	    List<Conference> conflictConferences = new ArrayList<Conference>(0);
	    
	    try 
	    {
			conflictConferences = confFac.getConflictConferences(conference);
	    }
	    catch(EasyConferenceException e) 
	    {
	        DebugLogger.getInstance().error(getClass(), "onCreateDialog()", e.getMessage(), e);
		}
	    
	    final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.vf_layout_alert_conference_conflict, null);
		alert.setContentView(layout);
		
		ListView conferencesList = (ListView)alert.findViewById(R.id.conferences);
        // The adapter keeps the checkbox selections. The OK handler reads them through the final
        // reference cicla.
        final ConferencesInConflictListAdapter cicla = new ConferencesInConflictListAdapter(this, R.layout.cncs_contacts_list, conflictConferences);
        conferencesList.setAdapter(cicla);        
		
		((TextView)(alert.findViewById(R.id.alertTitle))).setText(getString(R.string.alert));
		((TextView)(alert.findViewById(R.id.text))).setMovementMethod(new ScrollingMovementMethod());
		
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.cancel();
			}
		});

		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
		{
			// Ends each checked conference that is running and cancels each other one on a worker
			// thread. A failure on one conference is only logged and the loop continues.
			// Afterwards checkedConflict is set and the save is retried.
			public void onClick(View v)
			{
				alert.dismiss();

		        final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(EditConferenceScheduledActivity.this);
		        connectingDialog.setTitle(getString(R.string.cancelingconferencestitle)); 
		        connectingDialog.setMessage(getString(R.string.cancelingconferences)); 
		        connectingDialog.show();
				
				Thread worker = new Thread(new Runnable() 
				{
					public void run() 
					{
						ConferenceFacade confFac = new ConferenceFacade(EditConferenceScheduledActivity.this);
						List<Conference> conferencesInConflict = cicla.getConferencesToBeCancelled();
						
						for(Conference c : conferencesInConflict)
						{
							try 
							{
								if(confFac.isActiveConference(c))
								{
									confFac.endConference(c);
								}
								else
								{
									confFac.cancelScheduledConference(c);
								}
							}
							catch(EasyConferenceException e) 
							{
						        DebugLogger.getInstance().error(getClass(), "onCreateDialog()", e.getMessage(), e);
							}
						}
						
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
	                            connectingDialog.dismiss();
	                            checkedConflict = true;
	                            onUpdateConference();
							}
						});
					}
				});
				
				worker.start();
			}
		});

		return alert;
	}
	
	/**
	 * Confirm dialog for cancelling. OK closes it and starts onDeleteConference, cancel only
	 * closes it.
	 */
	private Dialog createDeleteConfirmDialog()
	{
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)(alert.findViewById(R.id.alertTitle))).setText(getString(R.string.alert));
		((TextView)(alert.findViewById(R.id.text))).setText(R.string.cancelconference);
		
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.cancel();
			}
		});
		
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.dismiss();
				onDeleteConference();
			}
		});
		
		return alert;
	}
	
	/**
	 * Confirm dialog for ending a running conference. OK closes it and starts onEndConference.
	 */
	private Dialog createEndConfirmDialog()
	{
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)(alert.findViewById(R.id.alertTitle))).setText(getString(R.string.alert));
		((TextView)(alert.findViewById(R.id.text))).setText(R.string.endconference);
		
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.cancel();
			}
		});
		
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				alert.dismiss();
				onEndConference();
			}
		});
		
		return alert;
	}
	
	/**
	 * The date picker starts at the current start date. On OK, clearFocus commits any value still
	 * being typed into the picker before it is read. The start fields are then updated and
	 * updateStartDateDisplay propagates the change to the end date. Cancel changes nothing.
	 */
	private void showStartDateDialog()
	{
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.vf_layout_datepicker_dialog_view, null);
        alert.setContentView(layout);
        ((TextView)(alert.findViewById(R.id.dialogTitle))).setText(getString(R.string.setdate));
        
        final DatePicker datePicker = (DatePicker)alert.findViewById(R.id.datePicker);
        
        DebugLogger.getInstance().debug(getClass(), "showStartDateDialog()", "startDateYear: " + startDateYear +
        		", startDateMonth: " + startDateMonth + ", startDateDay: " + startDateDay);
        
        datePicker.init(startDateYear, startDateMonth, startDateDay, null);
        
        ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	datePicker.clearFocus();

            	startDateYear = datePicker.getYear();
                startDateMonth = datePicker.getMonth();
                startDateDay = datePicker.getDayOfMonth();
            	
                updateStartDateDisplay();

                alert.dismiss();
            }
        });

        ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alert.cancel();
            }
        });
    	
        alert.show();
	}
	
	/**
	 * A 24-hour time picker seeded with the start time. OK stores the hour and minute, then
	 * updateStartTimeDisplay may push the end time, roll the end date and apply the length cap.
	 */
	private void showStartTimeDialog()
	{
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.vf_layout_timepicker_dialog_view, null);
        alert.setContentView(layout);
        ((TextView)(alert.findViewById(R.id.dialogTitle))).setText(getString(R.string.settime));

        final TimePicker timePicker = (TimePicker)alert.findViewById(R.id.timePicker);

        timePicker.setIs24HourView(true);
        
        DebugLogger.getInstance().debug(getClass(), "showStartTimeDialog()", "startTimeHour: " + startTimeHour +
        		", startTimeMinute: " + startTimeMinute);
        
        timePicker.setCurrentHour(startTimeHour);
        timePicker.setCurrentMinute(startTimeMinute);
        
        ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	timePicker.clearFocus();
            	
            	startTimeHour = timePicker.getCurrentHour();
            	startTimeMinute = timePicker.getCurrentMinute();

                updateStartTimeDisplay();

                alert.dismiss();
            }
        });

        ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alert.cancel();
            }
        });
    	
        alert.show();
	}
	
	/**
	 * The end-date picker mirrors the start one. After OK, updateEndDateDisplay may pull the start
	 * date back and then caps the length.
	 */
	private void showEndDateDialog()
	{
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.vf_layout_datepicker_dialog_view, null);
        alert.setContentView(layout);
        ((TextView)(alert.findViewById(R.id.dialogTitle))).setText(getString(R.string.setdate));
        
        final DatePicker datePicker = (DatePicker)alert.findViewById(R.id.datePicker);

        DebugLogger.getInstance().debug(getClass(), "showEndDateDialog()", "endDateYear: " + endDateYear +
        		", endDateMonth: " + endDateMonth + ", endDateDay: " + endDateDay);
        
        datePicker.init(endDateYear, endDateMonth, endDateDay, null);
        
        ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	datePicker.clearFocus();

            	endDateYear = datePicker.getYear();
                endDateMonth = datePicker.getMonth();
                endDateDay = datePicker.getDayOfMonth();
            	
                updateEndDateDisplay();

                alert.dismiss();
            }
        });

        ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alert.cancel();
            }
        });
    	
        alert.show();
	}
	
	/**
	 * The end-time picker stores its values, then checkEndDate rolls the end date forward when the
	 * end hour is before the start hour, and checkMaxConferenceLength caps the length.
	 */
	private void showEndTimeDialog()
	{
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.vf_layout_timepicker_dialog_view, null);
        alert.setContentView(layout);
        ((TextView)(alert.findViewById(R.id.dialogTitle))).setText(getString(R.string.settime));

        final TimePicker timePicker = (TimePicker)alert.findViewById(R.id.timePicker);

        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(endTimeHour);
        timePicker.setCurrentMinute(endTimeMinute);
        
        ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	timePicker.clearFocus();
            	
            	endTimeHour = timePicker.getCurrentHour();
            	endTimeMinute = timePicker.getCurrentMinute();

                updateEndTimeDisplay();

                alert.dismiss();
            }
        });

        ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alert.cancel();
            }
        });
    	
        alert.show();
	}
	
	/**
	 * Fetches the conference from the server on a worker thread and merges its contacts and raw
	 * contacts into one list. A raw contact that converts to a local contact is swapped for it
	 * unless it is the phone owner's number. The owner's own entry is dropped, and then the list
	 * is saved.
	 */
	protected void showSynchronizationInProgressDialog(final String pbxConferenceId)
	{
    	DebugLogger.getInstance().debug(getClass(), "showSynchronizationInProgressDialog()", "Synchronizing conference : " + pbxConferenceId);
    	
        final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
        connectingDialog.setTitle(getString(R.string.conferencesyncinprogresstitle)); 
        connectingDialog.setMessage(getString(R.string.conferencesyncinprogress)); 
        connectingDialog.show();

	    final long starttime = System.currentTimeMillis();

	    Thread worker = new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
			    	ConferenceFacade confFac = new ConferenceFacade(EditConferenceScheduledActivity.this);
			    	Conference syncConference = confFac.getConferenceFromServer(pbxConferenceId);
			    	
			    	final ArrayList<Nameable> syncContacts = new ArrayList<Nameable>(syncConference.getContacts());
			    	ArrayList<Nameable> rawContactsToRemove = new ArrayList<Nameable>();
			    	ArrayList<Nameable> contactsToAdd = new ArrayList<Nameable>();
			    	syncContacts.addAll(syncConference.getRawContacts());
			    	
			    	// Only the last entry matching the owner's number is remembered, so only that
			    	// one is removed below.
			    	Nameable myOwnContact = null;
					PeopleFacade fac = new PeopleFacade(EditConferenceScheduledActivity.this);
					for(Nameable n : syncContacts)
					{
						String phoneNumber = "";
						if(n instanceof Contact)
						{
							phoneNumber = ((Contact)n).getPhoneNumber();
						}
						else if(n instanceof RawContact)
						{
							RawContact rc = (RawContact)n;
							phoneNumber = rc.getPhoneNumber();
	    	        		Contact c = fac.convertToContact(rc);
	    	        		
	    	        		if(c != null)
	    	        		{
	    	        			// The owner's number is not converted; it is handled by the
	    	        			// own-entry removal further down.
	    	        			if(!fac.isPhoneOwner(phoneNumber))
	    	        			{
		    	        			rawContactsToRemove.add(rc);
		    	        			contactsToAdd.add(c);
	    	        			}
	    	        		}
						}
						
						if(fac.isPhoneOwner(phoneNumber))
						{
							myOwnContact = n;
						}
					}
	    	        		
					if(myOwnContact != null)
					{
						syncContacts.remove(myOwnContact);
					}
					
					for(Nameable toRemove : rawContactsToRemove)
					{
						syncContacts.remove(toRemove);
					}
					
					for(Nameable toAdd : contactsToAdd)
					{
						syncContacts.add(toAdd);
					}
			    	
	    	        long endtime = System.currentTimeMillis();
	    	        // A fetch that took under 15000 ms waits an extra second before the UI update.
	    	        // For example, a 2 s fetch shows the dialog for about 3 s, while a 16 s fetch
	    	        // adds no wait.
	    	        if(endtime - starttime < 15000)
	    	        {
	    	            try 
	    	            {
	    					Thread.sleep(1000);
	    				} 
	    	            catch (InterruptedException e1) {}
	    	        }
	    	        
	    	        runOnUiThread(new Runnable() 
		   	    	{
	    	            public void run() 
	    	            {
                            // updateAll clears the whole list first, so groups that were listed
                            // before disappear and only the server's contacts remain.
                            // onUpdateConference then saves that list without the save button's
                            // validation.
                            cla.updateAll(syncContacts);
                            onUpdateConference();
	    	            	connectingDialog.dismiss();
	    	            }
		   	    	});	    
				}
				catch(final EasyConferenceException e)
				{
	    	        DebugLogger.getInstance().error(getClass(), "showSynchronizationInProgressDialog()", e.getMessage(), e);
	    	        
	    	        runOnUiThread(new Runnable() 
		   	    	{
	    	            public void run() 
	    	            {
	    	            	connectingDialog.dismiss();
	    	            	showSynchronizationErrorDialog(e);
	    	            }
		   	    	});
				}
			}
		});
		
		worker.start();
	}
	
	/**
	 * Shows the manager's "errorsyncconference" text with a single OK button. OK closes the dialog
	 * and finishes the activity, so the screen is not left with unsynchronized data. The
	 * exception's details are not shown.
	 */
	protected void showSynchronizationErrorDialog(EasyConferenceException ecex)
	{
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(layout);
        
        String message = ServerErrorMessageManager.getInstance(this).getErrorMessage("errorsyncconference");
        
        ((TextView)(alert.findViewById(R.id.alertTitle))).setText(getString(R.string.alert));
        ((TextView)(alert.findViewById(R.id.text))).setText(message);
        ((Button)alert.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
        
        ((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                alert.cancel();
                finish();
            }
        });
    	
        alert.show();
	}

    /**
     * Adapter over the shared participant list, holding contacts, raw contacts and groups. The
     * three getSelected* methods split the list by type for validation and saving. The add and
     * remove overrides resize the list view in scroll mode.
     */
    class ContactsListAdapter extends ArrayAdapter<Nameable> 
    {
        private final List<Nameable> contacts;
        private final Context context;
        
        public ContactsListAdapter(Context context, int textViewResourceId, List<Nameable> contacts) 
        {
            super(context, textViewResourceId, contacts);
            this.contacts = contacts;
            this.context = context;
        }
        
    	@Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
    	    View v = convertView;
    	    
            // Reuses a recycled row when one is given and inflates a new one otherwise, so every
            // field below must be set again on each call.
            if (v == null) 
            {
            	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
            }

            //Inhabilitamos todos los campos en caso de conferencia activa
            v.setEnabled(!isActiveConference());
            
            final Nameable contact = contacts.get(position);

            if(contact != null) 
            {
                TextView tvcn = (TextView) v.findViewById(R.id.contact_name);
                TextView tvci = (TextView) v.findViewById(R.id.contact_data);
                final ImageView iv = (ImageView) v.findViewById(R.id.lgc_user_icon);
                // Tags the icon with its position so that the image task can tell whether the row
                // still shows the same entry when it finishes.
                iv.setTag(Integer.valueOf(position));

                if(contact instanceof Contact || contact instanceof RawContact)
                {
                	iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
                }
                else
                {
                	iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
                }
                
                //cargamos el tamaño desde el xml
                final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
                
                Bitmap imageRef = null;

                if (tvcn != null && tvci != null) 
                {
                	if(contact instanceof Contact)
                	{
	                	Contact c = (Contact) contacts.get(position);
	
	                	// A contact named "EMPTY" shows its phone number on both lines.
	                	if(!"EMPTY".equals(c.getName()))
	                	{
	                		tvcn.setText(c.getName());
	                	}
	                	else
	                	{
	                		tvcn.setText(c.getPhoneNumber());
	                	}
	                	
	                    tvci.setText(c.getPhoneNumber());
	                    
	                    PeopleFacade pFac = new PeopleFacade(EditConferenceScheduledActivity.this);
	                    //Buscamos la imagen del contacto si es que existe
	                    imageRef = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
                	}
                	else if(contact instanceof RawContact)
                	{
                		RawContact c = (RawContact) contacts.get(position);

                		tvcn.setText(c.getName());
	                    tvci.setText(c.getPhoneNumber());
                	}
                	else
                	{
                		Group g = (Group) contacts.get(position);
                		tvcn.setText(g.getName());
                        
                		// Chooses the singular label for exactly one contact and the plural for 0
                		// or more than 1.
                		int nbContacts = g.getAssignedContactsNumber();
                		if(nbContacts == 1)
                		{
                			tvci.setText(nbContacts + " " + getString(R.string.contact));
                		}
                		else
                		{
                			tvci.setText(nbContacts + " " + getString(R.string.contacts));
                		}

                		// The image path is looked up only once and then cached on the group
                		// object. A lookup failure leaves it null.
                		if(g.getImagePath() == null)
                		{
	                    	PeopleFacade pFac = new PeopleFacade(context);
	                		try
	                		{
	                			g.setImagePath(pFac.getGroupImagePath(g.getId()));
	                		}
	                		catch(EasyConferenceException e){}
                		}
                		
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						// inSampleSize 4 decodes the group image at a quarter of its width and
						// height, which keeps memory use down before it is scaled to the icon
						// size.
						bfo.inSampleSize = 4;
						bfo.outWidth = 254;
						bfo.outHeight = 254;
						imageRef = BitmapFactory.decodeFile(g.getImagePath(), bfo);
                	}
                }

                final Bitmap contactImage = imageRef;

                if (contactImage != null) 
                {
                	// Carries the target view, its position and the group's image path into the
                	// background task.
                	class ImageHolder
                	{
                		ImageView imageView;
                		String imagePath;
                		int position;
                	}
                	
                	AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>()
                	{
                		ImageHolder imageHolder;
                		
						@Override
						protected Bitmap doInBackground(ImageHolder... values) 
						{
							imageHolder = values[0];
							
							//Tamaño por defecto si los limites del icono no son validos
							int imageWidth = 48;
							int imageHeight = 48;
							if(iconRect.width() > 0)
							{
								imageWidth = iconRect.width();
							}
							if(iconRect.height() > 0)
							{
								imageHeight = iconRect.height();
							}
						
							// Scales the photo to the icon bounds. createScaledBitmap can return
							// the same bitmap when the size already matches, so the source is
							// recycled only when a new bitmap was made.
							Bitmap scaledImage = Bitmap.createScaledBitmap(contactImage, imageWidth, imageHeight, true);
							
							if (scaledImage != contactImage) contactImage.recycle();
							
							Bitmap roundedImage = null;
							
							// Contact photos are rounded directly. Group images are first passed
							// through getImageVerticalOriented with their file path and then
							// rounded, with every intermediate bitmap recycled.
							if(imageHolder.imagePath == null)
							{
								roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(scaledImage, 10);
								scaledImage.recycle();
							}
							else
							{
								Bitmap orientedImage = ImageHelper.getImageVerticalOriented(scaledImage, imageHolder.imagePath);
								scaledImage.recycle();
								
								roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(orientedImage, 10);
								orientedImage.recycle();
							}
                			
                			return roundedImage;
						}
						
				        @Override
						protected void onPostExecute(Bitmap result) 
						{
							super.onPostExecute(result);

            				// A row recycled for another position by now has a different tag, so a
            				// late result is dropped instead of showing on the wrong entry.
            				if(Integer.valueOf(imageHolder.position).equals(imageHolder.imageView.getTag()))
    						{
            					imageHolder.imageView.setImageBitmap(result);
    						}
						}
                	};

                	ImageHolder imageHolder = new ImageHolder();
                	imageHolder.imageView = iv;
                	imageHolder.position = position;

                	if(contacts.get(position) instanceof Group)
                	{
                		imageHolder.imagePath = ((Group)contacts.get(position)).getImagePath();
                	}

                	imageLoaderTask.execute(imageHolder);
                }
                
                ImageButton removeBtn = (ImageButton) v.findViewById(R.id.double_line_button);
                removeBtn.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) 
                    {
                    	showRemoveEntryAlert(contact);
                    }
                });
                
                // While the conference is running, entries cannot be removed, matching the
                // disabled row.
                removeBtn.setEnabled(!isActiveConference());
            }

            return v;
        }
    	
    	/**
    	 * Returns a new list of the Contact entries in list order. Changing the returned list does
    	 * not change the adapter.
    	 */
    	public ArrayList<Contact> getSelectedContacts()
    	{
    		ArrayList<Contact> thecontacts = new ArrayList<Contact>();
    		
    		for(Nameable n : contacts)
    		{
    			if(n instanceof Contact)
    			{
    				thecontacts.add((Contact)n);
    			}
    		}
    		
    		return thecontacts;
    	}
    	
    	public ArrayList<RawContact> getSelectedRawContacts()
    	{
    		ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
    		
    		for(Nameable n : contacts)
    		{
    			if(n instanceof RawContact)
    			{
    				thecontacts.add((RawContact)n);
    			}
    		}
    		
    		return thecontacts;
    	}
    	
    	public ArrayList<Group> getSelectedGroups()
    	{
    		ArrayList<Group> thegroups = new ArrayList<Group>();
    		
    		for(Nameable n : contacts)
    		{
    			if(n instanceof Group)
    			{
    				thegroups.add((Group)n);
    			}
    		}
    		
    		return thegroups;
    	}
    	
    	/**
    	 * Besides adding, re-measures the list height in scroll mode so that the new row is
    	 * visible in the outer scroller.
    	 */
    	@Override
    	public void add(Nameable object) 
    	{
    		super.add(object);

    		if(onScrollableMode)
			{
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
    	}
    	
    	/**
    	 * Adds each entry through super.add so that the height is recomputed once at the end
    	 * rather than once per entry.
    	 */
    	public void addAll(List<Nameable> contactsList)
    	{
    		for(Nameable n : contactsList)
    		{
    			super.add(n);
    		}

    		if(onScrollableMode)
			{
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
    	}
    	
    	/**
    	 * Removes the entry and then, in scroll mode, shrinks the list height to match.
    	 */
    	@Override
    	public void remove(Nameable object) 
    	{
    		super.remove(object);

    		if(onScrollableMode)
			{
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
    	}
    	
    	public void removeAll()
    	{
    		//Iteramos sobre una copia, super.remove modifica la misma lista
    		for(Nameable n : new ArrayList<Nameable>(contacts))
    		{
    			super.remove(n);
    		}
    		
    		// Ensures the shared list is empty even after the removals above.
    		contacts.clear();
    		
    		if(onScrollableMode)
			{
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
    	}
    	
    	/**
    	 * Afterwards the list holds exactly the given entries, in their given order.
    	 */
    	public void updateAll(List<Nameable> contactsList)
    	{
    		removeAll();
    		addAll(contactsList);
    	}
    }

	/**
	 * Lists the conflicting conferences, each with a checkbox for owned conferences.
	 * conferencesToBeCancelled starts empty and collects the checked rows, and the conflict
	 * dialog's OK handler reads it.
	 */
	class ConferencesInConflictListAdapter extends ArrayAdapter<Conference> 
	{
		private final Context context;
		private List<Conference> conferences;
		private List<Conference> conferencesToBeCancelled;
		
		public ConferencesInConflictListAdapter(Context context, int textViewResourceId, List<Conference> conferences) 
		{
			super(context, textViewResourceId, conferences);
			this.context = context;
			this.conferences = conferences;
			this.conferencesToBeCancelled = new ArrayList<Conference>();
		}
		
		public List<Conference> getConferencesToBeCancelled()
		{
			return conferencesToBeCancelled;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder;
			if(convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vf_layout_alert_conference_conflict_item, null);

				viewHolder = new ViewHolder();
		        viewHolder.confName = (TextView) convertView.findViewById(R.id.conference_name);
		        viewHolder.confDate = (TextView) convertView.findViewById(R.id.conference_date);
		        viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.conferencecheck);
		        viewHolder.ownConferenceMark = (LinearLayout) convertView.findViewById(R.id.ownConferenceMark);
		        viewHolder.invitationConferenceMark = (LinearLayout) convertView.findViewById(R.id.invitationConferenceMark);
		        convertView.setTag(viewHolder);
			} 
			else 
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

	        // Both marks are hidden first because a recycled row may still show the previous
	        // conference's mark.
	        viewHolder.ownConferenceMark.setVisibility(LinearLayout.GONE);
	        viewHolder.invitationConferenceMark.setVisibility(LinearLayout.GONE);
			
			final Conference conf = conferences.get(position);
		    
        	// Invitations get their mark and no checkbox, so they can never enter the cancel list.
        	if(conf.isInvitation())
        	{
				viewHolder.invitationConferenceMark.setVisibility(LinearLayout.VISIBLE);
				viewHolder.checkBox.setVisibility(CheckBox.GONE);
        	}
        	else
        	{
				viewHolder.ownConferenceMark.setVisibility(LinearLayout.VISIBLE);
				viewHolder.checkBox.setVisibility(CheckBox.VISIBLE);
        	}

        	viewHolder.confName.setText(conf.getDescription());

        	// Both the start and end formats come from string resources, and the row shows "start
        	// - end".
        	SimpleDateFormat sdf = new SimpleDateFormat(EditConferenceScheduledActivity.this.getResources().getString(R.string.confconflictstartdateformat));
			String confDate = sdf.format(new Date(conf.getStartTimestamp()));

			SimpleDateFormat sdf1 = new SimpleDateFormat(EditConferenceScheduledActivity.this.getResources().getString(R.string.confconflictenddateformat));
			confDate = confDate + " - " + sdf1.format(new Date(conf.getEndTimestamp()));
        	
			viewHolder.confDate.setText(confDate);
            
			viewHolder.checkBox.setSelected(false);
			// The old listener is detached before setChecked. Otherwise re-checking a recycled row
			// would fire the previous conference's listener and change the wrong entry in the
			// cancel list.
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(conferencesToBeCancelled.contains(conf));
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if(isChecked)
					{
						conferencesToBeCancelled.add(conf);
					}
					else
					{
						conferencesToBeCancelled.remove(conf);
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the row's view lookups in the row's tag so that reused rows skip findViewById.
		 */
		class ViewHolder
		{
			TextView confName;
			TextView confDate;
			CheckBox checkBox;
			LinearLayout ownConferenceMark;
			LinearLayout invitationConferenceMark;
		}
	}
}
