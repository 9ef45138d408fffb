/*
 * Lets the user schedule a conference: name it, collect participants (contacts, raw contacts and
 * groups), choose start and end date and time, an optional phone calendar and an alarm, then
 * submit it. onCreate seeds every field from an incoming calendar, a conference to clone or a
 * shortcut group, and wires the buttons to picker dialogs and to ListGroupsAndContactsActivity.
 * The start and end values live in separate int fields, and each update*Display method keeps them
 * consistent through checkEndDate and checkMaxConferenceLength. On save, the validation checks
 * run, then onScheduleConference submits on a worker thread and posts the outcome to the UI
 * thread. A schedule conflict opens a dialog that can cancel the clashing conferences and resubmit
 * with checkedConflict set. Errors pass through the errorCode and serverErrorMsgId fields, which
 * onCreateDialog reads when it builds a dialog.
 */
package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import es.braretro.vec.empresas.exception.IdAlreadyUsedException;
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

/**
 * Members used here without qualification, such as isApplicationAvailable,
 * showApplicationNotAvailableDialog and SHORTCUT_GROUP_CONFERENCE, come through
 * AutoConfigurationActivity.
 */
public class CreateNewConferenceScheduledActivity extends
		AutoConfigurationActivity {

	/**
	 * Request code passed to startActivityForResult when picking a participant; onActivityResult
	 * does not check it.
	 */
	private static final int ON_SELECT_PEOPLE = 4;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog maps each of them to a dialog builder.
	 */
	private static final int ON_VALIDATION_GROUPNAME_ERROR = 10;
	private static final int ON_VALIDATION_CONTACTS_ERROR = 11;
	private static final int ON_VALIDATION_SCHEDULE_ERROR = 12;
	private static final int ON_ID_ERROR = 13;
	private static final int ON_NAME_ERROR = 14;
	private static final int ON_SCHEDULECONFLICT_ERROR = 15;
	private static final int ON_GETTINGGROUPS_ERROR = 16;
	private static final int ON_GETTINGCONTACTS_ERROR = 17;
	private static final int ON_GENERIC_ERROR = 18;
	private static final int ON_VALIDATION_MAX_CONTACTS_ALLOWED = 19;
	
	private EditText conferenceDescrTf;
	/**
	 * First "<conference> N" label not already used by a stored conference, found in onCreate.
	 */
	private String defaultConferenceName;
	private CheckBox	alarmCb;
	private ContactsListAdapter cla;
	private ListView listView;
	/**
	 * String resource id for the next error dialog. It must be set before showDialog, because
	 * onCreateDialog reads it when the dialog is built.
	 */
	private int errorCode;
	/**
	 * Key of a server-side error text. When set, it takes precedence over errorCode in
	 * onCreateDialog, and only onScheduleConference clears it.
	 */
	private String serverErrorMsgId;
	/**
	 * Passed to scheduleConference. It becomes true only after the user has resolved a conflict in
	 * the conflict dialog, so the retry submits with it set.
	 */
	private boolean checkedConflict = false;
	private Button startDateBtn;
	private Button endDateBtn;
	private int startDateYear;
	/**
	 * Spinner text read when the save button is pressed.
	 */
	private String selectedCalendarName;
	private int startDateMonth;
	private int startDateDay;
	private int endDateYear;
	private int endDateMonth;
	private int endDateDay;
	private Spinner calendarsSelector;
	/**
	 * Spinner entries: index 0 is the "no calendar" label, followed by the phone calendars in the
	 * order getCalendars returns them.
	 */
	private CharSequence[] calendars;
	/**
	 * True when the layout contains a scroll container. The participant list then has to be
	 * resized by hand whenever its contents change.
	 */
	private boolean onScrollableMode;
	
	private Button startTimeBtn;
	private int startTimeHour;
	private int startTimeMinute;
	private Button endTimeBtn;
	private int endTimeHour;
	private int endTimeMinute;
	
	/**
	 * Seed time for the start and end fields. It is advanced by an hour while onCreate runs, so
	 * after that it holds the initial end time.
	 */
	private Calendar calendar;

	/**
	 * Reads the launching intent in this order: clone data first, then the seed calendar, and last
	 * the shortcut group, which is appended after any cloned participants.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_conference_scheduled_view);
		TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setText(getString(R.string.conference));
		
		// Checks whether the loaded layout variant has a scroller.
		onScrollableMode = findViewById(R.id.screenScroller) != null;
		DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "Scroll mode: "+onScrollableMode);
		
		ConferenceFacade confFac = new ConferenceFacade(this);
		// Counter for the default name. For example, if "<conference> 1" and "<conference> 2"
		// already exist, the loop stops at 3.
		int confNum = 1;
		defaultConferenceName = getString(R.string.conference) + " " + confNum; 
		// If loading the conferences fails, the default stays at number 1.
		try {
			DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "Getting conference name...");
			List<Conference> conferencesList = confFac.getConferences();
			List<String> confNames = new ArrayList<String>();
			for (Conference conf : conferencesList) {
				confNames.add(conf.getDescription());
			}
			while (confNames.contains(defaultConferenceName)) {
				confNum++;
				defaultConferenceName = getString(R.string.conference) + " " + confNum;
			};
		} catch (EasyConferenceException e) {
			// ignore
		}
		
		conferenceDescrTf = (EditText)findViewById(R.id.sconference_description);
		conferenceDescrTf.setText(defaultConferenceName);
		alarmCb = (CheckBox) findViewById(R.id.sconference_alarm_check);
		
		listView = (ListView)findViewById(R.id.cncslistview);
		// Starts with an empty participant list; the clone branch may replace it before setAdapter
		// is called.
		cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, new ArrayList<Nameable>(0));
		Calendar nowCal = Calendar.getInstance();
		Intent intent = getIntent();
		// With no "calendar" extra, the seed is the current time plus 60 minutes.
		if(intent.hasExtra("calendar")) {
			calendar  = (Calendar) intent.getSerializableExtra("calendar");
		} else {
			calendar = java.util.Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 60);
		}
		// Cloning copies the description, the alarm flag and the participants, but not the times.
		// Entries are listed as groups, then contacts, then raw contacts.
		if(intent.hasExtra("conferenceToClone")) {
			Conference confToClone = (Conference) intent.getSerializableExtra("conferenceToClone");
			conferenceDescrTf.setText(confToClone.getDescription());
			alarmCb.setChecked(confToClone.hasAlarm());
			List<Group> groups = new ArrayList<Group>();
			List<Contact> contacts = new ArrayList<Contact>();
			List<RawContact> rawContacts = new ArrayList<RawContact>();
			groups.addAll(confToClone.getGroups());
			contacts.addAll(confToClone.getContacts());
			rawContacts.addAll(confToClone.getRawContacts());
			List<Nameable> people = new ArrayList<Nameable>();
			people.addAll(groups);
			people.addAll(contacts);
			people.addAll(rawContacts);
			cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, people);
		}
		// cla must be final before this call, because the clone branch above may swap it.
		listView.setAdapter(cla);
		startDateYear = calendar.get(Calendar.YEAR);
		startDateMonth = calendar.get(Calendar.MONTH);
		startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
		if(startTimeHour >= 24) {
			startTimeHour = 0;
		}
		// A seed already in the past is replaced by now plus 5 minutes and keeps its minute. For
		// example, a seed of 09:00 at 10:07 gives a start of 10:12.
		if(calendar.getTimeInMillis() < nowCal.getTimeInMillis()) {
			calendar.setTimeInMillis(nowCal.getTimeInMillis()+(5*60*1000));
			startDateYear = calendar.get(Calendar.YEAR);
			startDateMonth = calendar.get(Calendar.MONTH);
			startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
			startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
			startTimeMinute = calendar.get(Calendar.MINUTE);
		} else {
			// A seed that is not in the past is rounded down to the hour. With no extra at 14:20,
			// the seed is 15:20, so the start becomes 15:00.
			startTimeMinute = 0;
		}
		// The end hour is one hour after the seed. endTimeMinute is never assigned here, so it
		// stays 0: a 15:20 seed gives an end of 16:00, and a 10:12 start gives an end of 11:00.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		endDateYear = calendar.get(Calendar.YEAR);
		endDateMonth = calendar.get(Calendar.MONTH);
		endDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		endTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
		
		
		// Buttons show dates as dd/MM/yyyy and times as HH:mm. Each part is zero-padded to two
		// digits, and the month is shown 1-based.
		String sdy = ""+startDateYear;
		String sdm = ""+(startDateMonth+1);
		if(startDateMonth+1 < 10) {
			sdm = "0"+sdm;
		}
		String sdd = ""+startDateDay;
		if(startDateDay < 10) {
			sdd = "0"+sdd;
		}
		String sth = ""+startTimeHour;
		if(startTimeHour < 10) {
			sth = "0"+sth;
		}
		String stm = ""+startTimeMinute;
		if(startTimeMinute < 10) {
			stm = "0"+stm;
		}
		String edy = ""+endDateYear;
		String edm = ""+(endDateMonth+1);
		if(endDateMonth+1 < 10) {
			edm = "0"+edm;
		}
		String edd = ""+endDateDay;
		if(endDateDay < 10) {
			edd = "0"+edd;
		}
		String eth = ""+endTimeHour;
		if(endTimeHour < 10) {
			eth = "0"+eth;
		}
		String etm = ""+endTimeMinute;
		if(endTimeMinute < 10) {
			etm = "0"+etm;
		}
		
		startDateBtn = (Button)findViewById(R.id.start_date_btn);
		startDateBtn.setText(sdd+"/"+sdm+"/"+sdy);
		// Each date and time button opens a custom picker dialog. The dialog writes the chosen
		// value back to the fields and calls the matching update method.
		startDateBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartDateDialog();
				
			}
		});
		
		startTimeBtn = (Button)findViewById(R.id.start_time_btn);
		startTimeBtn.setText(sth+":"+stm);
		startTimeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartTimeDialog();
				
			}
		});
		
		endDateBtn = (Button)findViewById(R.id.end_date_btn);
		endDateBtn.setText(edd+"/"+edm+"/"+edy);
		endDateBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndDateDialog();
				
			}
		});
		
		endTimeBtn = (Button)findViewById(R.id.end_time_btn);
		endTimeBtn.setText(eth+":"+etm);
		endTimeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndTimeDialog();
				
			}
		});
		
		// Opens the participant picker; the chosen entry comes back through onActivityResult.
		ImageButton participantsBtn = (ImageButton) findViewById(R.id.sconference_people_btn);
		participantsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAddPeople();
			}
		});	
		
		// Starts group creation seeded with the current participants, or shows a toast if the list
		// is empty.
		ImageButton groupBtn = (ImageButton) findViewById(R.id.sconference_group_btn);
		groupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The getSelected* methods never return null; each returns a new, possibly empty,
				// list.
				if((cla.getSelectedContacts()!=null && cla.getSelectedContacts().size()>0) ||
						(cla.getSelectedRawContacts()!=null && cla.getSelectedRawContacts().size()>0) ||
				   (cla.getSelectedGroups()!=null && cla.getSelectedGroups().size()>0)) {
					Intent groupIntent = new Intent(CreateNewConferenceScheduledActivity.this, CreateNewGroupActivity.class);
					// Entries are passed as contacts, then groups, then raw contacts, in one
					// serializable ArrayList.
					ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(cla.getSelectedContacts());
					allContactEntries.addAll(cla.getSelectedGroups());
					allContactEntries.addAll(cla.getSelectedRawContacts());
					groupIntent.putExtra("groupContacts", allContactEntries);
					startActivity(groupIntent);
				} else {
					Toast.makeText(CreateNewConferenceScheduledActivity.this, getString(R.string.errorcreategroupnocontacts), Toast.LENGTH_SHORT).show();
				}
			}
		});	
		
		// The spinner name is captured before validation. When a check fails, the first failing
		// one in the order name, participants, maximum, start, end picks the message.
		Button confBtn = (Button) findViewById(R.id.cncsave_conference_btn);
		confBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedCalendarName = calendarsSelector.getSelectedItem().toString();
				DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "selected calendar name: "+selectedCalendarName);
				if (isValid()) {
					onScheduleConference();
				} else {
					// The dispatch order differs from isValid, but the same five conditions are
					// tested, so the final else branch is reached only when the end time is
					// invalid.
					if (!isConferenceNameValid()) {
						errorCode = R.string.errornoname;
						showDialog(ON_VALIDATION_GROUPNAME_ERROR);
					} else if (!areUsersSelected()) {
						errorCode = R.string.errornocontacts;
						showDialog(ON_VALIDATION_CONTACTS_ERROR);
					} else if (areMoreUsersThanAllowed()) {
						errorCode = R.string.errormaxcontactsallowed;
						showDialog(ON_VALIDATION_MAX_CONTACTS_ALLOWED);
					} else if (!isStartTimeValid()) {
						errorCode = R.string.errorstartschedulenovalid;
						// This dialog id is shared by the start and end messages, so the cached
						// dialog is dropped to make onCreateDialog rebuild it with the current
						// errorCode.
						removeDialog(ON_VALIDATION_SCHEDULE_ERROR);
						showDialog(ON_VALIDATION_SCHEDULE_ERROR);
					} else {
						errorCode = R.string.errorendschedulenovalid;
						removeDialog(ON_VALIDATION_SCHEDULE_ERROR);
						showDialog(ON_VALIDATION_SCHEDULE_ERROR);
					}
				}
				
			}
		});
		
		// Builds the spinner list with a leading "no calendar" entry. With two phone calendars,
		// for example, the array has three items and the phone calendars sit at indexes 1 and 2.
		CharSequence[] phoneCalendars = confFac.getCalendars();
		calendars = new CharSequence[phoneCalendars.length+1];
		calendars[0] = getString(R.string.nocalendar);
		for(int i=0; i<phoneCalendars.length;i++) {
			calendars[i+1] = phoneCalendars[i];
		}
		calendarsSelector = (Spinner)findViewById(R.id.calendars);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, calendars);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarsSelector.setAdapter(spinnerAdapter);
		
		// Keeps the keyboard hidden when the screen opens, even though the description field holds
		// text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// In scroll mode the list height is recomputed whenever the description field gains or
		// loses focus.
		if (onScrollableMode) {
			conferenceDescrTf.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
			    	UIUtil.setListViewHeightBasedOnChildren(listView);
				}
			});
		}
		
		// Shortcut handling
		Intent caller = getIntent();
		// A group passed under the shortcut key is appended to the participants, so the screen
		// opens with that group already selected.
		if (caller != null) { 
			Group shortcutGroup = (Group) caller.getSerializableExtra(SHORTCUT_GROUP_CONFERENCE);
			if(shortcutGroup != null) {
				cla.add(shortcutGroup);
				cla.notifyDataSetChanged();
			}
		}
		// The overlay is shown when isApplicationAvailable returns false.
		showApplicationNotAvailableDialog((ViewGroup)findViewById(R.id.layout_main), 
								!isApplicationAvailable());
	}
	
	/**
	 * Called by showDialog the first time an id is used, or after removeDialog. Unknown ids return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case ON_VALIDATION_GROUPNAME_ERROR:
		case ON_VALIDATION_CONTACTS_ERROR:
		case ON_VALIDATION_SCHEDULE_ERROR:
		case ON_ID_ERROR:
		case ON_NAME_ERROR:
		case ON_GETTINGGROUPS_ERROR:
		case ON_GETTINGCONTACTS_ERROR:
		case ON_GENERIC_ERROR:
		case ON_VALIDATION_MAX_CONTACTS_ALLOWED:
			// All these ids share one builder that reads errorCode at creation time. showDialog
			// reuses a created dialog for the same id, so an id whose text can change is removed
			// before it is shown again.
			String errMsg = getString(errorCode);
			// The server text is looked up by key. If the lookup yields null, the local errorCode
			// string is used instead.
			if(serverErrorMsgId != null) {
				ServerErrorMessageManager errManager = ServerErrorMessageManager.getInstance(this);
				errMsg = errManager.getErrorMessage(serverErrorMsgId);
			}
			if(errMsg == null) {
				errMsg = getString(errorCode);
			}
			// The limit is appended to the message and matches the threshold of 10 in
			// areMoreUsersThanAllowed.
			if(errorCode == R.string.errormaxcontactsallowed) {
				errMsg += "10";
			}
			dialog = createErrorDialog(errMsg);
			break;
		case ON_SCHEDULECONFLICT_ERROR:
			dialog = createScheduleConflictErrorDialog();
			break;
		}
		return dialog;
	}
	
	/**
	 * Valid only when the name, participants, start, end and maximum checks all pass.
	 */
	private boolean isValid() {
		return isConferenceNameValid() && areUsersSelected() && isStartTimeValid() && isEndTimeValid() && !areMoreUsersThanAllowed();
	}
	
	/**
	 * A name made only of whitespace is rejected because it is trimmed before the length check.
	 */
	private boolean isConferenceNameValid() {
		return conferenceDescrTf.getText().toString() != null 
				&& conferenceDescrTf.getText().toString().trim().length() != 0;
	}
	
	/**
	 * Counts distinct phone numbers, so a group and a member listed twice still count once.
	 */
	private boolean areUsersSelected() {
		int totalContacts = getTotalSelectedContacts();
		return totalContacts > 0;
	}
	
	/**
	 * The limit is 10 distinct numbers; exactly 10 is allowed.
	 */
	private boolean areMoreUsersThanAllowed() {
		return getTotalSelectedContacts() > 10;
	}
	
	/**
	 * Counts distinct phone numbers across direct contacts, raw contacts and every member of each
	 * selected group. A leading "+" plus country code is stripped first, so the local and
	 * international forms of a number count once.
	 */
	private int getTotalSelectedContacts() {
		ArrayList<String> differentContacts = new ArrayList<String>();
		List<Contact> ctcts = cla.getSelectedContacts();
		for (Contact ct : ctcts) {
			String phoneNumber = ct.getPhoneNumber();
			// The substring drops the first three characters, which are the "+" and the next two.
			if(phoneNumber.startsWith("+"+AutoConfigurationProxy.COUNTRY_CODE)) {
				phoneNumber = phoneNumber.substring(3);
			}
			if(!differentContacts.contains(phoneNumber)) {
				differentContacts.add(phoneNumber);
			}
		}
		List<RawContact> rctcts = cla.getSelectedRawContacts();
		for (RawContact ct : rctcts) {
			String phoneNumber = ct.getPhoneNumber();
			if(phoneNumber.startsWith("+"+AutoConfigurationProxy.COUNTRY_CODE)) {
				phoneNumber = phoneNumber.substring(3);
			}
			if(!differentContacts.contains(phoneNumber)) {
				differentContacts.add(phoneNumber);
			}
		}
		// Groups are reloaded by name so that the current members are counted. A new PeopleFacade
		// is built on each call.
		List<Group> grps = cla.getSelectedGroups();
		PeopleFacade pFac = new PeopleFacade(this);
		for (Group gr : grps) {
			try {
				// If the reload fails, the adapter's own Group object is counted as it is.
				gr = pFac.getGroupByName(gr.getName());
			} catch(EasyConferenceException ece) {
				DebugLogger.getInstance().error(this.getClass(), "getTotalSelectedContacts()", "Cannot retrieve group "+gr.getName()+" information.", ece);
			}
			List<Contact> gctcts = gr.getContacts();
			for (Contact ct : gctcts) {
				String phoneNumber = ct.getPhoneNumber();
				if(phoneNumber.startsWith("+"+AutoConfigurationProxy.COUNTRY_CODE)) {
					phoneNumber = phoneNumber.substring(3);
				}
				if(!differentContacts.contains(phoneNumber)) {
					differentContacts.add(phoneNumber);
				}
			}
			List<RawContact> grctcts = gr.getRawContacts();
			for (RawContact ct : grctcts) {
				String phoneNumber = ct.getPhoneNumber();
				if(phoneNumber.startsWith("+"+AutoConfigurationProxy.COUNTRY_CODE)) {
					phoneNumber = phoneNumber.substring(3);
				}
				if(!differentContacts.contains(phoneNumber)) {
					differentContacts.add(phoneNumber);
				}
			}
		}
		return differentContacts.size();
	}
	
	/**
	 * The start must be strictly after now. Seconds are zeroed, so at 10:07:30 a start of 10:07
	 * fails and 10:08 passes.
	 */
	private boolean isStartTimeValid() {
		Calendar cal;
		cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DAY_OF_MONTH, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long startScheduledTime = cal.getTimeInMillis();
		return startScheduledTime > now;
	}
	
	/**
	 * Fails only when the end is strictly before the start, so an end equal to the start passes.
	 * One Calendar is reused for both instants, and every field that matters is overwritten.
	 */
	private boolean isEndTimeValid() {
		boolean result = true;
		Calendar cal;
		cal = Calendar.getInstance();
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
		if (endScheduledTime < startScheduledTime) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Changing the start date resets the end date to the same day, then applies the two-hour cap.
	 */
	private void updateStartDateDisplay() {
		String dy = ""+startDateYear;
		String dm = ""+(startDateMonth+1);
		if(startDateMonth+1 < 10) {
			dm = "0"+dm;
		}
		String dd = ""+startDateDay;
		if(startDateDay < 10) {
			dd = "0"+dd;
		}
        startDateBtn.setText(dd+"/"+dm+"/"+dy);
        // The end date copies the start date even if the end was on a later day, so a conference
        // over midnight has to be re-adjusted through the time pickers.
        endDateYear = startDateYear;
        endDateMonth = startDateMonth;
        endDateDay = startDateDay;
        String edy = ""+endDateYear;
		String edm = ""+(endDateMonth+1);
		if(endDateMonth+1 < 10) {
			edm = "0"+edm;
		}
		String edd = ""+endDateDay;
		if(endDateDay < 10) {
			edd = "0"+edd;
		}
		endDateBtn.setText(edd+"/"+edm+"/"+edy);
		checkMaxConferenceLength();
    }
	
	/**
	 * Shows the new start time and, if the start hour is not earlier than the end hour, moves the
	 * end hour to start plus one. After that, checkEndDate may move the end day forward, and the
	 * cap is applied last.
	 */
	private void updateStartTimeDisplay() {
		String sth = ""+startTimeHour;
		if(startTimeHour < 10) {
			sth = "0"+sth;
		}
		String stm = ""+startTimeMinute;
		if(startTimeMinute < 10) {
			stm = "0"+stm;
		}
		startTimeBtn.setText(sth+":"+stm);
		// The minute terms divide by 60, which is 0 for minutes 0 to 59, so this compares hours
		// only. A start of 10:30 against an end of 10:45 still moves the end to 11:45.
		if(startTimeHour+(startTimeMinute/60) >= endTimeHour+(endTimeMinute/60)) {
			// Hour 23 wraps to 0 and the end minute is kept. For example, a start of 23:30 gives
			// an end of 00:xx, and checkEndDate then moves the end date to the next day.
			endTimeHour = startTimeHour+1;
			if(endTimeHour >= 24) {
				endTimeHour = 0;
			}
			String eth = ""+endTimeHour;
			if(endTimeHour < 10) {
				eth = "0"+eth;
			}
			String etm = ""+endTimeMinute;
			if(endTimeMinute < 10) {
				etm = "0"+etm;
			}
			endTimeBtn.setText(eth+":"+etm);
		}
		// These checks must run after the end hour has been updated, because both read the current
		// end fields.
		checkEndDate();
		checkMaxConferenceLength();
    }
	
	/**
	 * Shows the new end date. If it falls before the start date, the start date is pulled back to
	 * match, and then the cap is applied.
	 */
	private void updateEndDateDisplay() {
		String edy = ""+endDateYear;
		String edm = ""+(endDateMonth+1);
		if(endDateMonth+1 < 10) {
			edm = "0"+edm;
		}
		String edd = ""+endDateDay;
		if(endDateDay < 10) {
			edd = "0"+edd;
		}
		endDateBtn.setText(edd+"/"+edm+"/"+edy);
		String sdy = ""+startDateYear;
		String sdm = ""+(startDateMonth+1);
		if(startDateMonth+1 < 10) {
			sdm = "0"+sdm;
		}
		String sdd = ""+startDateDay;
		if(startDateDay < 10) {
			sdd = "0"+sdd;
		}
		// Zero-padded year, month and day digits parse to numbers that sort in calendar order. For
		// example, month 3, day 5 gives a number ending in 0305, which is less than one ending in
		// 0312.
		long startDate = Long.parseLong(sdy+sdm+sdd);
		long endDate = Long.parseLong(edy+edm+edd);
		// Only the date moves here; the start time is left unchanged.
		if(endDate < startDate) {
			startDateDay = endDateDay;
			startDateMonth = endDateMonth;
			startDateYear = endDateYear;
			startDateBtn.setText(edd+"/"+edm+"/"+edy);
		}
		checkMaxConferenceLength();
    }
	
	/**
	 * Shows the new end time, then handles a pass over midnight and the cap, as
	 * updateStartTimeDisplay does.
	 */
	private void updateEndTimeDisplay() {
		String eth = ""+endTimeHour;
		if(endTimeHour < 10) {
			eth = "0"+eth;
		}
		String etm = ""+endTimeMinute;
		if(endTimeMinute < 10) {
			etm = "0"+etm;
		}
		endTimeBtn.setText(eth+":"+etm);
		checkEndDate();
		checkMaxConferenceLength();
    }
	
	/**
	 * Treats an end hour earlier than the start hour as a pass over midnight. If the end day is
	 * not after the start day, the end date becomes the start date plus one day.
	 */
	private void checkEndDate() {
		if(endTimeHour < startTimeHour) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, endDateYear);
			cal.set(Calendar.MONTH, endDateMonth);
			cal.set(Calendar.DAY_OF_MONTH, endDateDay);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			// The end day's midnight is compared with 23:00 on the start day, so only the dates
			// decide. For example, start day D at 22:00 and end day D at 01:00 give D 00:00 < D
			// 23:00, and the end moves to D+1.
			long et = cal.getTimeInMillis();
			cal.set(Calendar.YEAR, startDateYear);
			cal.set(Calendar.MONTH, startDateMonth);
			cal.set(Calendar.DAY_OF_MONTH, startDateDay);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 0);
			long st = cal.getTimeInMillis();
			// updateEndDateDisplay runs the cap check again, so the cap is applied twice on this
			// path.
			if(et < st) {
				cal.add(Calendar.DAY_OF_YEAR,  1);
				endDateYear = cal.get(Calendar.YEAR);
				endDateMonth = cal.get(Calendar.MONTH);
				endDateDay = cal.get(Calendar.DAY_OF_MONTH);
				updateEndDateDisplay();
			}
		}
	}
	
	/**
	 * Limits a conference to two hours by pulling the end back to exactly start plus two hours. A
	 * negative or zero length is left as it is, and exactly two hours passes.
	 */
	private void checkMaxConferenceLength() {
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
		
		// Example: a start of 10:15 and an end of 13:00 differ by 165 minutes, which is over 120,
		// so the end becomes 12:15 on the same day.
		long milliSecsDiff = et-st;
		
		// Conferences last two hours at most
		if(milliSecsDiff > 2*60*60*1000L) {
			// All five end fields are recomputed from the clamped instant, so the end date can
			// change too. For example, 23:30 plus two hours moves to 01:30 on the next day.
			et = st+2*60*60*1000L;
			cal.setTimeInMillis(et);
			endDateYear = cal.get(Calendar.YEAR);
			endDateMonth = cal.get(Calendar.MONTH);
			endDateDay = cal.get(Calendar.DAY_OF_MONTH);
			endTimeHour = cal.get(Calendar.HOUR_OF_DAY);
			endTimeMinute = cal.get(Calendar.MINUTE);
			String edd = "";
			if(endDateDay > 9) {
				edd = ""+endDateDay;
			} else {
				edd = "0"+endDateDay;
			}
			String edm = "";
			if((endDateMonth+1) > 9) {
				edm = ""+(endDateMonth+1);
			} else {
				edm = "0"+(endDateMonth+1);
			}
			String edy = "";
			// The year padding branch only applies to years below 10; a normal four-digit year
			// prints unchanged.
			if(endDateYear > 9) {
				edy = ""+endDateYear;
			} else {
				edy = "0"+endDateYear;
			}
			String eth = "";
			if(endTimeHour > 9) {
				eth = ""+endTimeHour;
			} else {
				eth = "0"+endTimeHour;
			}
			String etm = "";
			if(endTimeMinute > 9) {
				etm = ""+endTimeMinute;
			} else {
				etm = "0"+endTimeMinute;
			}
			endDateBtn.setText(edd+"/"+edm+"/"+edy);
			endTimeBtn.setText(eth+":"+etm);
			// The maximum length is filled into the message as the text "2", which matches the cap
			// above.
			String message = getString(R.string.maxconferencelength);
			message = StringUtil.fill(message, new String[]{"2"} );
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The picker activity returns at most one entry per call; add more people by pressing the
	 * button again.
	 */
	private void onAddPeople() {
    	Intent intent = new Intent(CreateNewConferenceScheduledActivity.this, ListGroupsAndContactsActivity.class);
    	
    	startActivityForResult(intent, ON_SELECT_PEOPLE);
	}
	
    /**
     * Only the returned extras are used; request code and result code are not checked, and a
     * cancelled pick with no data does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(data != null) {
    		DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Managing selected contact...");
			// Extras are tried in the order Contact, Group, RawContact, and only the first
			// non-null one is added.
			Nameable entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");
			if(entry == null) {
				entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");
				if(entry == null) {
					entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
				}
			}
			// add does not filter duplicates, so the same entry can appear twice in the list. The
			// counting check dedupes by number.
			if(entry != null) {
				cla.add(entry);
				cla.notifyDataSetChanged();
			}
    	}
    }
	
	/**
	 * Turns a comma-separated list of group ids into loaded groups. An empty or blank string
	 * yields an empty list.
	 */
	private ArrayList<Group> getGroups(String selectedGroups) {
		ArrayList<Group> theGroups = new ArrayList<Group>();
		
		String[] gIds = selectedGroups.split(",");
		// Splitting "" gives one empty element, which is treated as no ids.
		if(gIds.length == 1 && gIds[0].trim().length() == 0) {
			gIds = new String[0];
		}
		PeopleFacade pFac = new PeopleFacade(this);
		for(String gid:gIds) {
			// Every id must be a decimal long, otherwise parseLong throws. A lookup failure shows
			// the error dialog and skips that id, and the loop continues.
			long id = Long.parseLong(gid);
			try {
				Group g = pFac.getGroup(id);
				theGroups.add(g);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(this.getClass(), "getGroups()", e.getMessage(), e);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
			}
		}
		return theGroups;
	}
	
	/**
	 * Same parsing as getGroups, but the ids are passed to getPhoneContact as strings, so no
	 * numeric parse takes place here.
	 */
	private ArrayList<Contact> getContacts(String selectedContacts) {
		ArrayList<Contact> theContacts = new ArrayList<Contact>();
		
		String[] cIds = selectedContacts.split(",");
		if(cIds.length == 1 && cIds[0].trim().length() == 0) {
			cIds = new String[0];
		}
		PeopleFacade pFac = new PeopleFacade(this);
		for(String cid:cIds) {
			try {
				Contact c = pFac.getPhoneContact(cid);
				theContacts.add(c);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(this.getClass(), "getContacts()", e.getMessage(), e);
				errorCode = R.string.errorgettingcontacts;
				showDialog(ON_GETTINGCONTACTS_ERROR);
			}
		}
		return theContacts;
	}
	  
	/**
	 * Builds the conference from the current fields and submits it off the UI thread. This method
	 * is also called again from the conflict dialog with checkedConflict set.
	 */
	private void onScheduleConference() {
		// Cleared so that an earlier server message key cannot override the texts of this attempt.
		serverErrorMsgId = null;
		String conferenceDescr = conferenceDescrTf.getText().toString();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DAY_OF_MONTH, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		// The start keeps whole minutes, as the store keeps it, so the phone-calendar event added
		// from it matches the event that a later edit or cancel rebuilds from the stored record.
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
		
		// Selected groups are reloaded by id. The first failure shows the groups error and returns
		// before the progress dialog appears.
		List<Group> selectedGroups = cla.getSelectedGroups();
		final ArrayList<Group> loadedGroups = new ArrayList<Group>();
		PeopleFacade pFac = new PeopleFacade(this);
		for(Group group:selectedGroups) {
			try {
				Group g = pFac.getGroup(group.getId());
				loadedGroups.add(g);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(this.getClass(), "onScheduleConference()", e.getMessage(), e);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
				return;
			}
		}
		// Id 0 is passed for a new conference; raw contacts are set separately after construction.
		final Conference conference = new Conference(0, conferenceDescr, cla.getSelectedContacts(), loadedGroups, startTime, endTime, 
				alarmCb.isChecked());
		conference.setRawContacts(cla.getSelectedRawContacts());
		// The progress dialog is dismissed on the UI thread on every outcome: success, id
		// conflict, schedule conflict or any other scheduling exception.
		final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
		connectingDialog.setTitle(getString(R.string.settingConferenceTitle));
		connectingDialog.setMessage(getString(R.string.settingConference));
		connectingDialog.show();
		// The calendar lookup and scheduling run on a plain worker thread. All dialog and finish
		// calls are posted back with runOnUiThread.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceScheduledActivity.this);
				try {
					// Resolves the spinner's label to a calendar id on the worker thread.
					String calendarId = confFac.getCalendarId(calendarsSelector.getSelectedItem().toString());
					conference.setCalendarId(calendarId);
					DebugLogger.getInstance().debug(this.getClass(), "onScheduleConference()", "checkedConflict: "+checkedConflict);
					// On success the activity returns RESULT_OK and closes.
					confFac.scheduleConference(conference,checkedConflict);
					runOnUiThread(new Runnable() {
						public void run() {
							connectingDialog.dismiss();
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				} catch (IdAlreadyUsedException e) {
					// The id-error dialog is reused if it was built before; its text is always
					// erroridused here.
					DebugLogger.getInstance().error(this.getClass(), "onScheduleConference()", e.getMessage(), e);
					runOnUiThread(new Runnable() {
						public void run() {
							errorCode = R.string.erroridused;
							connectingDialog.dismiss();
							showDialog(ON_ID_ERROR);
						}
					});
				} catch (ScheduledTimeInUseException e) {
					// The conflict dialog is removed and rebuilt so that its list reflects the
					// current times and stored conferences.
					DebugLogger.getInstance().error(this.getClass(), "onScheduleConference()", e.getMessage(), e);
					runOnUiThread(new Runnable() {
						public void run() {
							errorCode = R.string.errorscheduleconflict;
							connectingDialog.dismiss();
							removeDialog(ON_SCHEDULECONFLICT_ERROR);
							showDialog(ON_SCHEDULECONFLICT_ERROR);
						}
					});
				} catch (final EasyConferenceException e) {
					// The defaults are the generic string and key. A managed error with one of the
					// listed codes replaces both with its own pair, and any other code keeps the
					// defaults.
					runOnUiThread(new Runnable() {
						public void run() {
							DebugLogger.getInstance().debug(this.getClass(), "onScheduleConference(5): ", "connectingDialog.isShowing() = "+connectingDialog.isShowing()+
							" with error "+e.getErrorCode());
							errorCode = R.string.errorgeneric;
							serverErrorMsgId = "errorgeneric";
							if(e.isManagedError()) {
								if(e.getErrorCode() == 13001) {
									errorCode = R.string.errorscheduling13001;
									serverErrorMsgId = "errorscheduling13001";
								} else if(e.getErrorCode() == 13002) {
									errorCode = R.string.errorscheduling13002;
									serverErrorMsgId = "errorscheduling13002";
								} else if(e.getErrorCode() == 13003) {
									errorCode = R.string.errorscheduling13003;
									serverErrorMsgId = "errorscheduling13003";
								} else if(e.getErrorCode() == 13004) {
									errorCode = R.string.errorscheduling13004;
									serverErrorMsgId = "errorscheduling13004";
								} else if(e.getErrorCode() == 13005) {
									errorCode = R.string.errorscheduling13005;
									serverErrorMsgId = "errorscheduling13005";
								} else if(e.getErrorCode() == 13999) {
									errorCode = R.string.errorscheduling13999;
									serverErrorMsgId = "errorscheduling13999";
								}
							}
							
							// Rebuilt each time because errorCode and serverErrorMsgId vary
							// between attempts.
							removeDialog(ON_GENERIC_ERROR);
							showDialog(ON_GENERIC_ERROR);
							connectingDialog.dismiss();
							// For an unmanaged error the raw exception message is also shown as a
							// long toast on top of the generic dialog.
							if(!e.isManagedError()) {
								Toast.makeText(CreateNewConferenceScheduledActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
					
				}
			}
		});
		worker.start();
	}
    
    
	/**
	 * Asks for confirmation before removing one participant entry, with its name filled into the
	 * message.
	 */
	private void showRemoveEntryAlert(final Nameable entry) {
		String message = getString(R.string.deleteentryfromconference);
		message = StringUtil.fill(message, new String[]{entry.getName()});
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((TextView)alert.findViewById(R.id.text)).setText(message);
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Removes the entry through the adapter override, which also resizes the list in
				// scroll mode.
				cla.remove(entry);
				cla.notifyDataSetChanged();
				alert.dismiss();
			}
		});
		alert.show();
	}
	
	/**
	 * Builds a one-button alert: the cancel button is hidden and OK closes the dialog.
	 */
	private Dialog createErrorDialog(String message) {
		final Dialog	alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((TextView)alert.findViewById(R.id.text)).setText(message);
		((Button)alert.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		return alert;
	}
	
	/**
	 * Builds a probe conference with empty participants and the current start and end, asks for
	 * the conferences that clash with it, and lists them for the user to cancel.
	 */
	private Dialog createScheduleConflictErrorDialog() {
		Conference conference = new Conference("", new ArrayList<Contact>(0), new ArrayList<Group>(0));
		conference.setRawContacts(new ArrayList<RawContact>(0));
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DAY_OF_MONTH, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		// The start is one millisecond past the minute, while the end uses 0.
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
		try {
			// If the lookup fails, the dialog still opens with an empty list.
			conflictConferences = confFac.getConflictConferences(conference);
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(this.getClass(), "createScheduleConflictErrorDialog()", e.getMessage(), e);
		}
		final Dialog	alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_conference_conflict, null);
		alert.setContentView(layout);
		ListView conferencesList = (ListView)alert.findViewById(R.id.conferences);
		// The adapter keeps the checked conferences, which the OK handler reads.
		final ConferencesInConflictListAdapter cicla = new ConferencesInConflictListAdapter(this, R.layout.cncs_contacts_list, conflictConferences);
		conferencesList.setAdapter(cicla);
		
		((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((TextView)alert.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener() {
			// OK dismisses the alert and cancels each checked conference on a worker thread.
			// Active ones are ended and the others are cancelled as scheduled.
			public void onClick(View v) {
				alert.dismiss();
				final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(CreateNewConferenceScheduledActivity.this);
				connectingDialog.setTitle(getString(R.string.cancelingconferencestitle));
				connectingDialog.setMessage(getString(R.string.cancelingconferences));
				connectingDialog.show();
				Thread worker = new Thread(new Runnable() {
					public void run() {
						ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceScheduledActivity.this);
						List<Conference> conferencesInConflict = cicla.getConferencesToBeCancelled();
						for(Conference c:conferencesInConflict) {
							try {
								if(confFac.isActiveConference(c)) {
									confFac.endConference(c);
								} else {
									confFac.cancelScheduledConference(c);
								}
							} catch (EasyConferenceException e) {
								// A failure on one conference is logged and the loop continues
								// with the next.
								DebugLogger.getInstance().error(this.getClass(), "createScheduleConflictErrorDialog()", e.getMessage(), e);
							}
						}
						// Back on the UI thread, the retry is submitted with checkedConflict true,
						// whether or not every cancellation succeeded.
						runOnUiThread(new Runnable() {
							public void run() {
								connectingDialog.dismiss();
								checkedConflict = true;
								onScheduleConference();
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
	 * Opens a date picker set to the current start date. OK stores the choice and runs
	 * updateStartDateDisplay; cancel leaves the fields as they were.
	 */
	private void showStartDateDialog() {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_datepicker_dialog_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.setdate));
		final DatePicker datePicker = (DatePicker) alert.findViewById(R.id.datePicker);
		DebugLogger.getInstance().debug(this.getClass(), "showStartDateDialog()", "startDateYear: "+startDateYear+", startDateMonth: "+startDateMonth+", startDateDay: "+startDateDay);
		// No change listener is set; values are read only when OK is pressed.
		datePicker.init(startDateYear, startDateMonth, startDateDay, null);
		((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Focus is cleared first so that a value being typed into the picker is committed
				// before it is read.
				datePicker.clearFocus();
				startDateYear = datePicker.getYear();
				startDateMonth = datePicker.getMonth();
				startDateDay = datePicker.getDayOfMonth();
				updateStartDateDisplay();
				alert.dismiss();
			}
		});
		((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * Opens a 24-hour time picker set to the current start time. OK stores hour and minute and
	 * runs updateStartTimeDisplay.
	 */
	private void showStartTimeDialog() {
		final Dialog	alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_timepicker_dialog_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.settime));
		final TimePicker timePicker = (TimePicker)alert.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		DebugLogger.getInstance().debug(this.getClass(), "showStartTimeDialog()", "startTimeHour: "+startTimeHour+", startTimeMinute: "+startTimeMinute);
		timePicker.setCurrentHour(startTimeHour);
		timePicker.setCurrentMinute(startTimeMinute);
		((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timePicker.clearFocus();
				startTimeHour = timePicker.getCurrentHour();
				startTimeMinute = timePicker.getCurrentMinute();
				updateStartTimeDisplay();
				alert.dismiss();
			}
		});
		((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * End date picker: it works like the start one but writes the end fields and runs
	 * updateEndDateDisplay.
	 */
	private void showEndDateDialog() {
		final Dialog	alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_datepicker_dialog_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.setdate));
		final DatePicker datePicker = (DatePicker) alert.findViewById(R.id.datePicker);
		DebugLogger.getInstance().debug(this.getClass(), "showEndDateDialog()", "endDateYear: "+endDateYear+", endDateMonth: "+endDateMonth+", endDateDay: "+endDateDay);
		datePicker.init(endDateYear, endDateMonth, endDateDay, null);
		((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				datePicker.clearFocus();
				endDateYear = datePicker.getYear();
				endDateMonth = datePicker.getMonth();
				endDateDay = datePicker.getDayOfMonth();
				updateEndDateDisplay();
				alert.dismiss();
			}
		});
		((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * End time picker: it writes the end fields and runs updateEndTimeDisplay.
	 */
	private void showEndTimeDialog() {
		final Dialog	alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_timepicker_dialog_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.settime));
		final TimePicker timePicker = (TimePicker)alert.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(endTimeHour);
		timePicker.setCurrentMinute(endTimeMinute);
		((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timePicker.clearFocus();
				endTimeHour = timePicker.getCurrentHour();
				endTimeMinute = timePicker.getCurrentMinute();
				updateEndTimeDisplay();
				alert.dismiss();
			}
		});
		((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
	}
	
	
	/**
	 * Backs the participant list. The same List instance is handed to ArrayAdapter, so add and
	 * remove through the adapter change the list that getView and the getSelected* filters read.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {
		
		private final List<Nameable> contacts;
		private final Context context;
		
		public ContactsListAdapter(Context context, int textViewResourceId, List<Nameable> contacts) {
			super(context, textViewResourceId,contacts);
			this.contacts = contacts;
			this.context = context;
		}
		
		/**
		 * Fills one row with the name, a second line and an icon, and sets the remove button. A
		 * photo, when there is one, is scaled and rounded in the background.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
			}
			final Nameable contact = contacts.get(position);
			if(contact != null) {
				TextView tvcn = (TextView)v.findViewById(R.id.contact_name);
				TextView tvci = (TextView)v.findViewById(R.id.contact_data);
				ImageView iv = (ImageView)v.findViewById(R.id.lgc_user_icon);
				// The icon is tagged with its position so that a late image result can tell
				// whether the row was recycled for another entry.
				iv.setTag(Integer.valueOf(position));
				if(contact instanceof Contact || contact instanceof RawContact) {
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
				} else {
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
				}
				// Bounds of the user icon drawable set the size of any photo; the group icon is
				// not measured.
				final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
				
				
				final Bitmap imageRef;
				Bitmap imageRefT = null;
				if(tvcn != null && tvci != null) {
					if(contact instanceof Contact) {
						Contact c = (Contact)contacts.get(position);
						// A contact named "EMPTY" shows its phone number in both lines.
						if(!"EMPTY".equals(c.getName())) {
							tvcn.setText(c.getName());
						} else {
							tvcn.setText(c.getPhoneNumber());
						}
						tvci.setText(c.getPhoneNumber());
						PeopleFacade pFac = new PeopleFacade(CreateNewConferenceScheduledActivity.this);
						// Contact ids are stored as strings and must parse as a long for the photo
						// lookup. Raw contacts get no photo.
						imageRefT = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
					} else if(contact instanceof RawContact) {
						RawContact c = (RawContact)contacts.get(position);
						tvcn.setText(c.getName());
						tvci.setText(c.getPhoneNumber());
					} else {
						Group g = (Group)contacts.get(position);
						tvcn.setText(g.getName());
						final int nbContacts = g.getAssignedContactsNumber();
						if(nbContacts == 1) {
							tvci.setText(nbContacts+" "+getString(R.string.contact));
						} else {
							tvci.setText(nbContacts+" "+getString(R.string.contacts));
						}
						// A missing group image path is fetched once and stored on the Group
						// object. If the fetch fails, the path stays null.
						if(g.getImagePath() == null) {
							PeopleFacade pFac = new PeopleFacade(context);
							try {
								g.setImagePath(pFac.getGroupImagePath(g.getId()));
							} catch (EasyConferenceException ece) {
								// ignore
							}
						}
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						// A sample size of 4 decodes a quarter of the width and height, which
						// keeps the bitmap small before it is scaled.
						bfo.inSampleSize = 4;
						bfo.outWidth = 254;
						bfo.outHeight = 254;
						imageRefT = BitmapFactory.decodeFile(g.getImagePath(), bfo);
					}
				}
				imageRef = imageRefT;
				if(imageRef != null) {
					// Target of the asynchronously scaled and rounded image
					class ImageHolder {
						/**
						 * Carries the target view, its row position and, for groups, the image
						 * path used to correct orientation.
						 */
						String imagePath;
						ImageView imageView;
						int position;
					}
					// Each row with a bitmap starts its own task; results are applied in
					// onPostExecute on the UI thread.
					final AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {
						
						ImageHolder imageHolder;

						@Override
						protected Bitmap doInBackground(ImageHolder... params) {
							imageHolder = params[0];
							int imageWidth = 48;
							int imageHeight = 48;
							// The size falls back to 48 by 48 when the icon bounds are zero.
							if(iconRect.width() > 0) {
								imageWidth = iconRect.width();
							}
							if(iconRect.height() > 0) {
								imageHeight = iconRect.height();
							}
							Bitmap contactImage = Bitmap.createScaledBitmap(imageRef,imageWidth,imageHeight,true);	
							// Each intermediate bitmap is recycled once the next one has been made
							// from it; the source is recycled only when scaling produced a new
							// bitmap.
							if (contactImage != imageRef) imageRef.recycle();
							final Bitmap contactImageT;
							// Contact photos have no path and are only rounded. Group images are
							// first turned upright using the file's orientation, then rounded.
							if(imageHolder.imagePath == null) {
								contactImageT = ImageHelper.getRoundedCornerBitmapWithBorder(contactImage, 10);
								contactImage.recycle();
							} else {
								final Bitmap verticalImage = ImageHelper.getImageVerticalOriented(contactImage, imageHolder.imagePath);
								contactImage.recycle();
								contactImageT = ImageHelper.getRoundedCornerBitmapWithBorder(verticalImage, 10);
								verticalImage.recycle();
							}
							return contactImageT;
						}
						
						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							// The result is applied only if the view still belongs to this
							// position. A recycled row keeps its new icon and this bitmap is
							// dropped.
							if(Integer.valueOf(imageHolder.position).equals(imageHolder.imageView.getTag())) {
								imageHolder.imageView.setImageBitmap(result);
							}
						}
					};
					ImageHolder imageHolder = new ImageHolder();
					imageHolder.imageView = iv;
					imageHolder.position = position;
					// Only groups supply an image path; for contacts it stays null.
					if(contacts.get(position) instanceof Group) {
						imageHolder.imagePath = ((Group)contacts.get(position)).getImagePath();
					}
					imageLoaderTask.execute(imageHolder);
				}
				
				ImageButton removeBtn = (ImageButton)v.findViewById(R.id.double_line_button);
				removeBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showRemoveEntryAlert(contact);
					}
				});

			}
			return v;
		}
		
		/**
		 * Returns a new list holding only the Contact entries, in list order; it is never null.
		 */
		public ArrayList<Contact> getSelectedContacts() {
			ArrayList<Contact> thecontacts = new ArrayList<Contact>();

			for (Nameable n : contacts) {
				if (n instanceof Contact)
					thecontacts.add((Contact) n);
			}

			return thecontacts;
		}
		
		public ArrayList<RawContact> getSelectedRawContacts() {
			ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
			
			for (Nameable n : contacts) {
				if (n instanceof RawContact)
					thecontacts.add((RawContact) n);
			}
			
			return thecontacts;
		}
		
		public ArrayList<Group> getSelectedGroups() {
			ArrayList<Group> thegroups = new ArrayList<Group>();
			
			for (Nameable n : contacts) {
				if (n instanceof Group)
					thegroups.add((Group) n);
			}
			
			return thegroups;
		}
		
		/**
		 * After the base add, the list height is recomputed when the list sits inside a scroller.
		 */
		@Override
		public void add(Nameable object) {
			super.add(object);
			if(onScrollableMode) {
		    	UIUtil.setListViewHeightBasedOnChildren(listView);
			}
		}
		
		@Override
		public void remove(Nameable object) {
			super.remove(object);
			if(onScrollableMode) {
		    	UIUtil.setListViewHeightBasedOnChildren(listView);
			}
			
		}
		
	}
	
	/**
	 * Lists the clashing conferences and records which of the user's own conferences were ticked
	 * for cancellation.
	 */
	class ConferencesInConflictListAdapter extends ArrayAdapter<Conference> {

		private final Context context;
		private List<Conference> conferences;
		/**
		 * Conferences ticked by the user; the conflict dialog's OK handler reads it after the
		 * dialog closes.
		 */
		private List<Conference> conferencesToBeCancelled;
		
		public ConferencesInConflictListAdapter(Context context, int textViewResourceId, List<Conference> conferences) {
			super(context, textViewResourceId, conferences);
			this.context = context;
			this.conferences = conferences;
			conferencesToBeCancelled = new ArrayList<>();
		}
		
		public List<Conference> getConferencesToBeCancelled() {
			return conferencesToBeCancelled;
		}
		
		/**
		 * Caches the row's child views so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView confName;
			TextView confDate;
			CheckBox checkBox;
			LinearLayout ownConferenceMark;
			LinearLayout invitationConferenceMark;
		}
		
		/**
		 * Resets both marks before showing the right one, because a recycled row may still show
		 * the mark of its previous conference.
		 */
		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {
			Conference conf = null;
			ViewHolder viewHolder;
			View view = convertView;
			if(view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.vf_layout_alert_conference_conflict_item, null);
				viewHolder = new ViewHolder();
				viewHolder.confName = ((TextView)view.findViewById(R.id.conference_name));
				viewHolder.confDate = ((TextView)view.findViewById(R.id.conference_date));
				viewHolder.checkBox = ((CheckBox)view.findViewById(R.id.conferencecheck));
				viewHolder.ownConferenceMark = ((LinearLayout)view.findViewById(R.id.ownConferenceMark));
				viewHolder.invitationConferenceMark = ((LinearLayout)view.findViewById(R.id.invitationConferenceMark));
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			viewHolder.ownConferenceMark.setVisibility(View.GONE);
			viewHolder.invitationConferenceMark.setVisibility(View.GONE);
			conf = conferences.get(position);
			// Invitations show no checkbox, so they cannot be ticked for cancellation from this
			// list.
			if(conf.isInvitation()) {
				viewHolder.invitationConferenceMark.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.GONE);
			} else {
				viewHolder.ownConferenceMark.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
			viewHolder.confName.setText(conf.getDescription());
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.confconflictstartdateformat));
			String confDate = sdf.format(new Date(conf.getStartTimestamp()));
			sdf = new SimpleDateFormat(getResources().getString(R.string.confconflictenddateformat));
			confDate += " - "+sdf.format(new Date(conf.getEndTimestamp()));
			viewHolder.confDate.setText(confDate);
			// setSelected does not clear the checked state, so a recycled row takes the tick of this
			// conference, with the earlier row's listener detached first.
			viewHolder.checkBox.setSelected(false);
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(conferencesToBeCancelled.contains(conf));
			final Conference conf2 = conf;
			// Ticking adds the conference to the cancel list and unticking removes it. The
			// listener is attached after setChecked so that restoring the tick fires nothing.
			viewHolder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {
						conferencesToBeCancelled.add(conf2);
					} else {
						conferencesToBeCancelled.remove(conf2);
					}
					
				}
			});
			return view;
		}
	}
}
