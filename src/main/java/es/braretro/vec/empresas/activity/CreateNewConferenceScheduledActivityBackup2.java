/*
 * Runs the screen for scheduling a conference: a description, an alarm flag, a start and end date
 * and time, a target calendar and a list of contacts, raw contacts and groups. onCreate fills the
 * form from the intent (an optional start calendar and an optional conference to clone) and wires
 * the buttons. Each picker writes into the integer date and time fields, and the matching update
 * method redraws the buttons and then applies checkEndDate and checkMaxConferenceLength. Saving
 * first validates the form and then schedules on a worker thread through ConferenceFacade. A
 * schedule conflict opens a dialog that can cancel the other conferences and then retries with
 * checkedConflict set.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.util.UIUtil;
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateNewConferenceScheduledActivityBackup2 extends AutoConfigurationActivity {
	
	/**
	 * Request code for the people picker; onActivityResult never compares requestCode with it, so
	 * any returned intent is handled the same way.
	 */
	private static final int ON_SELECT_PEOPLE = 4;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds every one of them except the
	 * schedule-conflict id from the string resource held in errorCode.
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
	private CheckBox alarmCb;
	/**
	 * Starts as the start instant taken from the intent or from now, and onCreate then moves it
	 * forward one hour to derive the end fields, so after onCreate it holds the end time.
	 */
	private Calendar calendar;
	
	private ListView listView;
	private ContactsListAdapter cla;
	
	/**
	 * First label of the form "<conference> N" not already used by a stored conference; it
	 * prefills the description field.
	 */
	private String defaultConferenceName;

	private Spinner calendarsSelector;
	/**
	 * Spinner entries: index 0 is the no-calendar label, followed by the names returned by
	 * ConferenceFacade.getCalendars().
	 */
	private CharSequence[] calendars;
	
	private String selectedCalendarName;
	
	/**
	 * True when the layout has a scroll container; in that mode the list height is recomputed
	 * whenever entries change, so every row stays visible inside the scroller.
	 */
	private boolean onScrollableMode;
	
	private Button startDateBtn;
	private Button startTimeBtn;
	private Button endDateBtn;
	private Button endTimeBtn;
	
	/**
	 * Months are zero-based as in Calendar (January is 0) and hours run 0 to 23; the displays add
	 * one to the month and pad each part to two digits.
	 */
	private int startDateYear;
	private int startDateMonth;
	private int startDateDay;
	private int startTimeHour;
	private int startTimeMinute;
	private int endDateYear;
	private int endDateMonth;
	private int endDateDay;
	private int endTimeHour;
	private int endTimeMinute;
	
	/**
	 * String resource id that onCreateDialog and createScheduleConflictErrorDialog read; it must
	 * be set before showDialog is called with one of the error ids.
	 */
	private int errorCode;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_conference_scheduled_view);
		
		TextView mainT = (TextView) findViewById(R.id.mainTitle);
		mainT.setText(getString(R.string.conference));
		
		// A layout variant without R.id.screenScroller yields null here, which turns off the
		// height recalculation.
		onScrollableMode = findViewById(R.id.screenScroller) != null;
		
		DebugLogger.getInstance().debug(this.getClass(), "onCreate(", "Scroll mode: " + onScrollableMode);
		
		ConferenceFacade confFac = new ConferenceFacade(this);
		// The counter grows until the label is free: if "<conference> 1" and "<conference> 2"
		// exist, the default becomes "<conference> 3". If listing the conferences fails, the empty
		// catch leaves the label ending in 1.
		int confNum = 1;
		defaultConferenceName = getString(R.string.conference) + " " + confNum;
		
		try {
			DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "Getting conference name...");
			
			List<Conference> conferencesList = confFac.getConferences();
			List<String> confNames = new ArrayList<String>();
			
			for (Conference conf : conferencesList)
				confNames.add(conf.getDescription());
			
			while (confNames.contains(defaultConferenceName)) {
				defaultConferenceName = getString(R.string.conference) + " " + ++confNum;
			}
		} catch (EasyConferenceException ece) {}
		
		conferenceDescrTf = (EditText) findViewById(R.id.sconference_description);
		conferenceDescrTf.setText(defaultConferenceName);
		alarmCb = (CheckBox) findViewById(R.id.sconference_alarm_check);
		
		listView = (ListView) findViewById(R.id.cncslistview);
		// Starts empty; when a conference is cloned below, this adapter is replaced before it is
		// attached to the list.
		cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, new ArrayList<Nameable>(0));
		
		Calendar nowCal = Calendar.getInstance(); 
		
		Intent intent = getIntent();
	    // A caller can pass the start instant as a serialized Calendar; without one, the start is
	    // now plus 60 minutes.
	    if (intent.hasExtra("calendar")) {
	    	calendar = (Calendar) intent.getSerializableExtra("calendar");
	    } else {
	    	calendar = Calendar.getInstance();
	    	calendar.add(Calendar.MINUTE, 60);
	    }
		
		// Cloning copies the description, the alarm flag and every participant, but not the times,
		// which still come from the calendar above.
		if (intent.hasExtra("conferenceToClone")) {
			Conference confToClone = (Conference) intent.getSerializableExtra("conferenceToClone");
			
			conferenceDescrTf.setText(confToClone.getDescription());
			alarmCb.setChecked(confToClone.hasAlarm());
			
			List<Group> groups = new ArrayList<Group>();
			List<Contact> contacts = new ArrayList<Contact>();
			List<RawContact> rawContacts = new ArrayList<RawContact>();
			
			groups.addAll(confToClone.getGroups());
			contacts.addAll(confToClone.getContacts());
			rawContacts.addAll(confToClone.getRawContacts());
			
			// Groups come first, then contacts, then raw contacts, which is the order the rows
			// appear in.
			List<Nameable> people = new ArrayList<Nameable>();
			
			people.addAll(groups);
			people.addAll(contacts);
			people.addAll(rawContacts);
			
			cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, people);
		}
		
		listView.setAdapter(cla);
		
		startDateYear = calendar.get(Calendar.YEAR);
		startDateMonth = calendar.get(Calendar.MONTH);
		startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
		
		if (startTimeHour >= 24) {
			startTimeHour = 0;
		}
		
		// A start already in the past is replaced by now plus five minutes, and this branch keeps
		// the exact minute.
		if (calendar.getTimeInMillis() < nowCal.getTimeInMillis()) {
			// Past start time: schedule five minutes from now instead.
			calendar.setTimeInMillis(nowCal.getTimeInMillis() + 5 * 60000);
			startDateYear = calendar.get(Calendar.YEAR);
			startDateMonth = calendar.get(Calendar.MONTH);
			startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
			startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
			startTimeMinute = calendar.get(Calendar.MINUTE);
		} else {
			// A future start keeps its hour and drops its minutes: a calendar at 15:40 gives a
			// start of 15:00, and the default of now plus 60 minutes at 14:20 gives 15:00.
			startTimeMinute = 0;
		}
		
		// End date is the start time + 1 hour
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		// Adding the hour through Calendar rolls the date, so a start at 23:00 gives an end at
		// 00:00 on the following day.
		endDateYear = calendar.get(Calendar.YEAR);
		endDateMonth = calendar.get(Calendar.MONTH);
		endDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		endTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
		
		// Each part is padded to two digits, for example month index 2 gives "03" and day 5 gives
		// "05", so the buttons read dd/MM/yyyy and HH:mm.
		String sdy = "" + startDateYear;
		String sdm = "" + (startDateMonth + 1);
		if (startDateMonth + 1 < 10) {
			sdm = "0" + sdm;
		}
		String sdd = "" + startDateDay;
		if (startDateDay < 10) {
			sdd = "0" + sdd;
		}
		String sth = "" + startTimeHour;
		if (startTimeHour < 10 ) {
			sth = "0" + sth;
		}
		String stm = "" + startTimeMinute;
		if (startTimeMinute < 10) {
			stm = "0" + stm;
		}
		
		String edy = "" + endDateYear;
		String edm = "" + (endDateMonth + 1);
		if (endDateMonth + 1 < 10) {
			edm = "0" + edm;
		}
		String edd = "" + endDateDay;
		if (endDateDay < 10) {
			edd = "0" + edd;
		}		
		String eth = "" + endTimeHour;
		if (endTimeHour < 10 ) {
			eth = "0" + eth;
		}
		// endTimeMinute is never assigned in onCreate, so the end button shows whatever the field
		// holds at this point.
		String etm = "" + endTimeMinute;
		if (endTimeMinute < 10) {
			etm = "0" + etm;
		}
		
		startDateBtn = (Button) findViewById(R.id.start_date_btn);
		startDateBtn.setText((sdd + "/" + sdm + "/" + sdy));
		startDateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartDateDialog();
			}
		});
		
		startTimeBtn = (Button) findViewById(R.id.start_time_btn);
		startTimeBtn.setText((sth + ":" + stm));
		startTimeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartTimeDialog();
			}
		});
		
		endDateBtn = (Button) findViewById(R.id.end_date_btn);
		endDateBtn.setText((edd + "/" + edm + "/" + edy));
		endDateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndDateDialog();
			}
		});
		
		endTimeBtn = (Button) findViewById(R.id.end_time_btn);
		endTimeBtn.setText((eth + ":" + etm));
		endTimeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndTimeDialog();
			}
		});
		
		ImageButton participantsBtn = (ImageButton) findViewById(R.id.sconference_people_btn);
		participantsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddPeople();
			}
		});
		
		ImageButton groupBtn = (ImageButton) findViewById(R.id.sconference_group_btn);
		groupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The group screen is opened only when at least one contact, raw contact or group
				// is in the list; otherwise a toast explains that a group needs contacts.
				if ((cla.getSelectedContacts() != null && cla.getSelectedContacts().size() > 0) ||
					(cla.getSelectedRawContacts() != null && cla.getSelectedRawContacts().size() > 0) ||
					(cla.getSelectedGroups() != null && cla.getSelectedGroups().size() > 0)) {
					
					Intent groupIntent = new Intent(CreateNewConferenceScheduledActivityBackup2.this, CreateNewGroupActivity.class);
					
					// The three kinds go in one Serializable list under the "groupContacts" extra:
					// contacts first, then groups, then raw contacts.
					ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(cla.getSelectedContacts());
					allContactEntries.addAll(cla.getSelectedGroups());
					allContactEntries.addAll(cla.getSelectedRawContacts());
					
					groupIntent.putExtra("groupContacts", allContactEntries);
					
					startActivity(groupIntent);
					
				} else {
					Toast.makeText(CreateNewConferenceScheduledActivityBackup2.this, getString(R.string.errorcreategroupnocontacts), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button confBtn = (Button) findViewById(R.id.cncsave_conference_btn);
		
		confBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read when saving so the chosen calendar name can be logged; the worker thread in
				// onScheduleConference reads the spinner again to resolve the calendar id.
				selectedCalendarName = calendarsSelector.getSelectedItem().toString();
				DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "selected calendar name: " + selectedCalendarName);
				
				// When validation fails, the checks are repeated one at a time to choose the
				// message for the first failing rule: name, participants, participant limit, start
				// time, and finally the end time.
				if (isValid()) {
					onScheduleConference();					
				} else {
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
						// The schedule dialog id carries two different messages, so the cached
						// dialog is removed so that onCreateDialog runs again with the current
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
		
		CharSequence[] phoneCalendars = confFac.getCalendars();
		// One extra slot holds the no-calendar label at index 0: with two phone calendars the
		// array has three entries.
		calendars = new CharSequence[phoneCalendars.length + 1];
		calendars[0] = getString(R.string.nocalendar);
		for (int i = 0; i < phoneCalendars.length; i++){ 
			calendars[i + 1] = phoneCalendars[i];
		}
		
		calendarsSelector = (Spinner) findViewById(R.id.calendars);
		
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, calendars);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		calendarsSelector.setAdapter(spinnerAdapter);
		
		// Keeps the soft keyboard closed when the screen opens even though the description field
		// can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// When the description field gains or loses focus, the list is measured again, because the
		// layout around it may have changed height.
		if (onScrollableMode) {
			conferenceDescrTf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					UIUtil.setListViewHeightBasedOnChildren(listView);
				}
			});
		}
		
		// The flag passed is the negation of isApplicationAvailable(), so the inherited helper is
		// told whether the service is unavailable.
		showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
	}
	
	/**
	 * Each error case shares one dialog built from errorCode. showDialog caches a dialog per id,
	 * so an id whose message can change is removed before it is shown again.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			
			case ON_NAME_ERROR:
			case ON_VALIDATION_GROUPNAME_ERROR:
			case ON_VALIDATION_CONTACTS_ERROR:
			case ON_VALIDATION_SCHEDULE_ERROR:
			case ON_ID_ERROR:
			case ON_GETTINGGROUPS_ERROR:
			case ON_GETTINGCONTACTS_ERROR:
			case ON_GENERIC_ERROR:
			case ON_VALIDATION_MAX_CONTACTS_ALLOWED:
				// Every error id shares this path, so the message depends only on errorCode at the
				// moment the dialog is first created.
				String errMsg = getString(errorCode);				
				if (errorCode == R.string.errormaxcontactsallowed) {
					// The participant-limit message gets the number 10 appended, which is the same
					// limit that areMoreUsersThanAllowed checks.
					errMsg += 10;
				}
				dialog = createErrorDialog(errMsg);				
				break;				
			// The conflict dialog builds its own message and list of conflicting conferences from
			// the current start and end fields.
			case ON_SCHEDULECONFLICT_ERROR:
				dialog = createScheduleConflictErrorDialog();
				break;
		}
		return dialog;
	}
	
	private boolean isValid() {
		// The && operators stop at the first failure, so groups are loaded through
		// getTotalSelectedContacts only when the name is set; on success that method runs twice,
		// once for each of the two participant checks.
		return 		isConferenceNameValid() 
					&& areUsersSelected()
					&& isStartTimeValid()
					&& isEndTimeValid()
					&& !areMoreUsersThanAllowed();
	}
	
	private boolean isConferenceNameValid() {
		// A name made only of spaces trims to length zero and is rejected.
		return conferenceDescrTf.getText().toString() != null && conferenceDescrTf.getText().toString().trim().length() != 0;	
	}
	
	private boolean areUsersSelected() {
		int totalContacts = getTotalSelectedContacts();
		return totalContacts > 0;
	}
	
	private boolean areMoreUsersThanAllowed() {
		// The limit counts distinct phone numbers, so a contact that is also in a selected group
		// is counted once.
		return getTotalSelectedContacts() > 10;
	}
	
	private int getTotalSelectedContacts() {
		// Collects normalized phone numbers; contains() keeps one copy of each, so the list size
		// is the number of distinct callees.
		ArrayList<String> differentContacts = new ArrayList<String>();
		
		List<Contact> ctcts = cla.getSelectedContacts();
		
		String phoneNumber;
		for (Contact ct : ctcts) {
			phoneNumber = ct.getPhoneNumber();
			// The first three characters are dropped when the number begins with a plus sign and
			// the configured country code, so the prefixed and local forms of one number match.
			if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
				phoneNumber = phoneNumber.substring(3);
			}
			if (!differentContacts.contains(phoneNumber)) {
				differentContacts.add(phoneNumber);
			}
		}
		
		List<RawContact> rctcts = cla.getSelectedRawContacts();
		
		for (RawContact ct : rctcts) {
			phoneNumber = ct.getPhoneNumber();
			if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
				phoneNumber = phoneNumber.substring(3);
			}
			if (!differentContacts.contains(phoneNumber)) {
				differentContacts.add(phoneNumber);
			}
		}
		
		List<Group> grps = cla.getSelectedGroups();
		
		PeopleFacade pFac = new PeopleFacade(this);
		
		// Each group is loaded again by name so that its member lists are filled; a load failure
		// is logged and the group's original lists are used instead.
		for (Group gr : grps) {
			// Reload the group by name to get its members.
			try {
				gr = pFac.getGroupByName(gr.getName());
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(this.getClass(), "getTotalSelectedContacts()", "Cannot retrieve group " + gr.getName() + " information.", ece);
			}
			
			List<Contact> gctcts = gr.getContacts();
			
			for (Contact ct : gctcts) {
				phoneNumber = ct.getPhoneNumber();
				if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
					phoneNumber = phoneNumber.substring(3);
				}
				if (!differentContacts.contains(phoneNumber)) {
					differentContacts.add(phoneNumber);
				}
			}
			List<RawContact> grctcts = gr.getRawContacts();
			
			for (RawContact ct : grctcts) {
				phoneNumber = ct.getPhoneNumber();
				if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
					phoneNumber = phoneNumber.substring(3);
				}
				if (!differentContacts.contains(phoneNumber)) {
					differentContacts.add(phoneNumber);
				}
			}
		}
		
		// Example: contacts with numbers 600 and "+" country code 600, plus a group holding 600
		// and 700, give two distinct numbers.
		return differentContacts.size();
	}
	
	private boolean isStartTimeValid() {
		
		// The calendar starts at the current instant and only the fields set below are replaced,
		// so seconds and milliseconds are zeroed for the comparison.
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DATE, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long startScheduledTime = cal.getTimeInMillis();
		
		// Strictly later than now: a start at the current minute fails once any second of that
		// minute has passed, for example 10:00:00 against now at 10:00:30.
		return startScheduledTime > now;
	}
	
	private boolean isEndTimeValid() {
		
		// An end equal to the start passes, because the comparison below uses >=.
		boolean result = true;
		
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DATE, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long startScheduledTime = cal.getTimeInMillis();
		
		cal.set(Calendar.YEAR, endDateYear);
		cal.set(Calendar.MONTH, endDateMonth);
		cal.set(Calendar.DATE, endDateDay);
		cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
		cal.set(Calendar.MINUTE, endTimeMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long endScheduledTime = cal.getTimeInMillis();
		
		result = endScheduledTime >= startScheduledTime;
		
		return result;
	}
	
	/**
	 * Choosing a start date redraws it and also moves the end date to the same day, before the
	 * duration limit is applied.
	 */
	private void updateStartDateDisplay() {
		String dy = "" + startDateYear;
		String dm = "" + (startDateMonth + 1);
		if (startDateMonth + 1 < 10) {
			dm = "0" + dm;
		}
		String dd = "" + startDateDay;
		if (startDateDay < 10) {
			dd = "0" + dd;
		}		
		
		startDateBtn.setText((dd + "/" + dm + "/" + dy));
		
		// Only the date is copied, so the end keeps its hour and minute; a conference that
		// previously crossed midnight ends on the start day after this.
		endDateYear = startDateYear;
		endDateMonth = startDateMonth;
		endDateDay = startDateDay;
		
		String edy = "" + endDateYear;
		String edm = "" + (endDateMonth + 1);
		if (endDateMonth + 1 < 10) {
			edm = "0" + edm;
		}
		String edd = "" + endDateDay;
		if (endDateDay < 10) {
			edd = "0" + edd;
		}		
		
		endDateBtn.setText((edd + "/" + edm + "/" + edy));
		
		// Runs last so the two-hour limit sees the new dates.
		checkMaxConferenceLength();
	}
	
	private void updateStartTimeDisplay() {
		String sth = "" + startTimeHour;
		if (startTimeHour < 10) {
			sth = "0" + sth;
		}
		String stm = "" + startTimeMinute;
		if (startTimeMinute < 10) {
			stm = "0" + stm;
		}
		
		startTimeBtn.setText((sth + ":" + stm));
		
		// Minutes divided by 60 are zero for every value from 0 to 59, so this compares hours
		// only: start 10:30 against end 11:00 gives 10 >= 11, which is false, and the end is kept.
		if (startTimeHour + startTimeMinute / 60 >= endTimeHour + endTimeMinute / 60) {
			
			// Start hour 23 wraps the end to hour 0; the end date is not changed here, and
			// checkEndDate then moves it to the next day.
			endTimeHour = startTimeHour + 1;
			if (endTimeHour >= 24) {
				endTimeHour = 0;
			}
			
			String eth = "" + endTimeHour;
			if (endTimeHour < 10) {
				eth = "0" + eth;
			}
			String etm = "" + endTimeMinute;
			if (endTimeMinute < 10) {
				etm = "0" + etm;
			}
			
			endTimeBtn.setText((eth + ":" + etm));
		}
		
		// checkEndDate runs first, so the two-hour limit is measured on the corrected end date.
		checkEndDate();
		checkMaxConferenceLength();
	}
	
	private void updateEndDateDisplay() {
		String edy = "" + endDateYear;
		String edm = "" + (endDateMonth + 1);
		if (endDateMonth + 1 < 10) {
			edm = "0" + edm;
		}
		String edd = "" + endDateDay;
		if (endDateDay < 10) {
			edd = "0" + edd;
		}		
		
		endDateBtn.setText((edd + "/" + edm + "/" + edy));
		
		String sdy = "" + startDateYear;
		String sdm = "" + (startDateMonth + 1);
		if (startDateMonth + 1 < 10) {
			sdm = "0" + sdm;
		}
		String sdd = "" + startDateDay;
		if (startDateDay < 10) {
			sdd = "0" + sdd;
		}		
		
		// Padding to two digits makes yyyyMMdd ordered like the date: month index 2 and day 9 give
		// "...0309", which is above "...0228".
		long startDate = Long.parseLong(sdy + sdm + sdd);
		long endDate = Long.parseLong(edy + edm + edd);
		
		if (endDate < startDate) {
			// An end date earlier than the start date drags the start date back to the same day;
			// the times are not touched.
			startDateDay = endDateDay;
			startDateMonth = endDateMonth;
			startDateYear = endDateYear;
			
			startDateBtn.setText((edd + "/" + edm + "/" + edy));
		}
		checkMaxConferenceLength();
	}
	
	private void updateEndTimeDisplay() {
		String eth = "" + endTimeHour;
		if (endTimeHour < 10) {
			eth = "0" + eth;
		}
		String etm = "" + endTimeMinute;
		if (endTimeMinute < 10) {
			etm = "0" + etm;
		}
		
		endTimeBtn.setText((eth + ":" + etm));
		
		checkEndDate();
		checkMaxConferenceLength();
	}
	
	private void checkEndDate() {
		// Only an end hour earlier than the start hour is treated as crossing midnight: start
		// 23:00 and end 00:00 on the same day give end midnight before start 23:00, so the end
		// moves to the day after the start date.
		if (endTimeHour < startTimeHour) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, endDateYear);
			cal.set(Calendar.MONTH, endDateMonth);
			cal.set(Calendar.DATE, endDateDay);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			long et = cal.getTimeInMillis();
			cal.set(Calendar.YEAR, startDateYear);
			cal.set(Calendar.MONTH, startDateMonth);
			cal.set(Calendar.DATE, startDateDay);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 0);
			long st = cal.getTimeInMillis();
			
			if (et < st) {
				// cal still holds the start date at 23:00, so adding one day yields the day after
				// the start regardless of the old end date.
				cal.add(Calendar.DATE, 1);
				endDateYear = cal.get(Calendar.YEAR);
				endDateMonth = cal.get(Calendar.MONTH);
				endDateDay = cal.get(Calendar.DAY_OF_MONTH);
				// updateEndDateDisplay redraws the end date and applies the length limit itself.
				updateEndDateDisplay();
			}
		}
	}
	
	/**
	 * Builds both instants with zero seconds and compares them; 7200000 ms is two hours.
	 */
	private void checkMaxConferenceLength() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, endDateYear);
		cal.set(Calendar.MONTH, endDateMonth);
		cal.set(Calendar.DATE, endDateDay);
		cal.set(Calendar.HOUR_OF_DAY, endTimeHour);
		cal.set(Calendar.MINUTE, endTimeMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long et = cal.getTimeInMillis();
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DATE, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long st = cal.getTimeInMillis();
		// Example: start 10:00 and end 13:30 differ by 3.5 hours, so the end becomes 12:00, both
		// end buttons are rewritten and a toast names the limit.
		if (et - st > 7200000) {
			// 2 horas máximo.
			et = st + 7200000;
			cal.setTimeInMillis(et);
			
			endDateYear = cal.get(Calendar.YEAR);
			endDateMonth = cal.get(Calendar.MONTH);
			endDateDay = cal.get(Calendar.DAY_OF_MONTH);
			endTimeHour = cal.get(Calendar.HOUR_OF_DAY);
			endTimeMinute = cal.get(Calendar.MINUTE);
			
			String edd = endDateDay > 9 ? "" + endDateDay : "0" + endDateDay;
			String edm = endDateMonth + 1 > 9 ? "" + (endDateMonth + 1) : "0" + (endDateMonth + 1);
			String edy = endDateYear > 9 ? "" + endDateYear : "0" + endDateYear;
			String eth = endTimeHour > 9 ? "" + endTimeHour : "0" + endTimeHour;
			String etm = endTimeMinute > 9 ? "" + endTimeMinute : "0" + endTimeMinute;
			
			endDateBtn.setText(edd + "/" + edm + "/" + edy);
			endTimeBtn.setText(eth + ":" + etm);
			
			String message = getString(R.string.maxconferencelength);
			// The limit message is formatted with "2" through StringUtil.fill, matching the
			// two-hour cap applied above.
			message = StringUtil.fill(message, new String[]{"2"});
			
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onAddPeople() {
		Intent intent = new Intent(this, ListGroupsAndContactsActivity.class);
		
		// The result comes back through onActivityResult, which adds the picked entry to the list.
		startActivityForResult(intent, ON_SELECT_PEOPLE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled picker with no data adds nothing; resultCode is not checked.
		if (data != null)  {
			DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Managing selected contact...");
			Nameable entry;
			entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");
				
			// The picker returns one entry under one of three keys, tried as contact, then group,
			// then raw contact; the first non-null one is used.
			if (entry == null) {
				entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");
				if (entry == null) {
					entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
				}
			}
			if (entry != null) {
				// The adapter's add override also recomputes the list height in scroll mode;
				// picking the same entry twice adds a second row.
				cla.add(entry);
				cla.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Turns a comma-separated list of numeric group ids into loaded groups; a group that fails to
	 * load is reported with the groups error dialog and skipped.
	 */
	private ArrayList<Group> getGroups(String selectedGroups) {
		ArrayList<Group> theGroups = new ArrayList<Group>();
		
		String[] gIds = selectedGroups.split(",");
		
		// Fix cuando el elemento queda vacio.
		if ((gIds.length == 1) && (gIds[0].trim().length() == 0)) {
			gIds = new String[0];
		}
		
		PeopleFacade pFac = new PeopleFacade(this);
		
		for (String gid : gIds) {
			// A part that is not a number throws NumberFormatException, which the catch below does
			// not handle.
			long id = Long.parseLong(gid);
			
			try {
				Group g = pFac.getGroup(id);
				theGroups.add(g);
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(this.getClass(), "getGroups()", ece.getMessage(), ece);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
			}
		}
		
		return theGroups;		
	}
	
	/**
	 * Same splitting as getGroups, but each id is passed to getPhoneContact as text; failures show
	 * the contacts error dialog and are skipped.
	 */
	private ArrayList<Contact> getContacts(String selectedContacts) {
		ArrayList<Contact> theContacts = new ArrayList<Contact>();
		
		String[] cIds = selectedContacts.split(",");
		
		// Fix cuando el elemento queda vacio.
		if ((cIds.length == 1) && (cIds[0].trim().length() == 0)) {
			cIds = new String[0];
		}
		
		PeopleFacade pFac = new PeopleFacade(this);
		
		for (String cid : cIds) {
			try {
				Contact c = pFac.getPhoneContact(cid);
				theContacts.add(c);
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(this.getClass(), "getContacts()", ece.getMessage(), ece);
				errorCode = R.string.errorgettingcontacts;
				showDialog(ON_GETTINGCONTACTS_ERROR);
			}
		}
		return theContacts;		
	}
		
	
	/**
	 * False until the user confirms the conflict dialog; once set to true it stays true for the
	 * rest of this screen and is passed to scheduleConference on every later attempt.
	 */
	private boolean checkedConflict = false;
	
	private void onScheduleConference() {
		String conferenceDescr = conferenceDescrTf.getText().toString();
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DAY_OF_MONTH, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		// The start carries one millisecond while the end sits exactly on its minute, so a
		// conference ending at 10:00 and one starting at 10:00 share no instant.
		cal.set(Calendar.MILLISECOND, 1);		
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
		
		// Esto es para que se carguen bien los telefonos de los contactos de cada grupo.
		ArrayList<Group> loadedGroups = new ArrayList<Group>();
		
		PeopleFacade pFac = new PeopleFacade(this);
		
		// Each selected group is reloaded by id so that its members carry phone numbers. A group
		// that fails to load stops the scheduling with the groups error.
		for (Group group : selectedGroups) {
			try {
				Group g = pFac.getGroup(group.getId());
				loadedGroups.add(g);
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(this.getClass(), "onScheduleConference()", ece.getMessage(), ece);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
				return;
			}
		}
		
		// Built with id 0, the loaded groups and the adapter's contacts; raw contacts are set
		// separately below.
		final Conference conference = new Conference(0L, conferenceDescr, cla.getSelectedContacts(), loadedGroups, startTime, endTime, alarmCb.isChecked());
		conference.setRawContacts(cla.getSelectedRawContacts());
		
		// Shown before the worker starts and dismissed on each outcome path inside runOnUiThread.
		final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
		connectingDialog.setTitle(getString(R.string.settingConferenceTitle));
		connectingDialog.setMessage(getString(R.string.settingConference));
		connectingDialog.show();
		
		// The facade calls run on this background thread; every view update and dialog is posted
		// back through runOnUiThread.
		new Thread(new Runnable() {
			
			public void run() {
				ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceScheduledActivityBackup2.this);
				
				try {
					// The spinner's displayed name is mapped to a calendar id, including the
					// no-calendar label at index 0.
					String calendarId = confFac.getCalendarId(calendarsSelector.getSelectedItem().toString());
					conference.setCalendarId(calendarId);
					
					// checkedConflict es un parametro que indica si previamente se ha informado
					// al usuario que hay conflictos de agenda y este ha elegido continuar.
					DebugLogger.getInstance().debug(this.getClass(), "onScheduleConference()", "checkedConflict: " + checkedConflict);
					// With checkedConflict false, a clash with an existing conference comes back
					// as ScheduledTimeInUseException and opens the conflict dialog.
					confFac.scheduleConference(conference, checkedConflict);
					// On success the screen returns RESULT_OK to its caller and closes.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Dismiss connecting dialog
							connectingDialog.dismiss();
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
					
				} catch (IdAlreadyUsedException iaue) {
					// The two specific exceptions are caught before the general
					// EasyConferenceException, so each gets its own dialog.
					DebugLogger.getInstance().error(this.getClass(), "onScheduleConference()", iaue.getMessage(), iaue);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							errorCode = R.string.erroridused;
							// Dismiss connecting dialog
							connectingDialog.dismiss();
							showDialog(ON_ID_ERROR);
						}
					});
				} catch (ScheduledTimeInUseException stiue) {
					DebugLogger.getInstance().error(this.getClass(), "onScheduleConference()", stiue.getMessage(), stiue);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							errorCode = R.string.errorscheduleconflict;
							// Dismiss connecting dialog
							connectingDialog.dismiss();
							// The conflict dialog lists the current clashing conferences, so any
							// cached one is dropped and rebuilt.
							removeDialog(ON_SCHEDULECONFLICT_ERROR);
							showDialog(ON_SCHEDULECONFLICT_ERROR);
						}
					});
				} catch (final EasyConferenceException ece) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DebugLogger.getInstance().debug(this.getClass(), "onScheduleConference(5): ", "connectingDialog.isShowing() = " + connectingDialog.isShowing() + " with error " +  ece.getErrorCode());
							// Starts from the generic message; a managed error with one of the
							// listed codes switches to that code's own string, and any other code
							// keeps the generic text.
							errorCode = R.string.errorgeneric;
							
							if (ece.isManagedError()) {
								if (ece.getErrorCode() == 13001) {
									errorCode = R.string.errorscheduling13001;
								} else if (ece.getErrorCode() == 13002) {
									errorCode = R.string.errorscheduling13002;
								} else if (ece.getErrorCode() == 13003) {
									errorCode = R.string.errorscheduling13003;
								} else if (ece.getErrorCode() == 13004) {
									errorCode = R.string.errorscheduling13004;
								} else if (ece.getErrorCode() == 13005) {
									errorCode = R.string.errorscheduling13005;
								} else if (ece.getErrorCode() == 13999) {
									errorCode = R.string.errorscheduling13999;
								}
							}
							
							// Removed first so the dialog is built again with the errorCode chosen
							// above.
							removeDialog(ON_GENERIC_ERROR);
							showDialog(ON_GENERIC_ERROR);
							
							connectingDialog.dismiss();
							
							// An unmanaged error also shows the exception's own message in a long
							// toast beside the dialog.
							if (!ece.isManagedError()) {
								Toast.makeText(CreateNewConferenceScheduledActivityBackup2.this, ece.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			};
		}).start();
	}
	
	/**
	 * Asks for confirmation with the entry's name filled into the message; OK removes it from the
	 * adapter and Cancel leaves the list unchanged.
	 */
	private void showRemoveEntryAlert(final Nameable entry) {
		
		String message = getString(R.string.deleteentryfromconference);
		message = StringUtil.fill(message, new String[]{entry.getName()});
		
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	    View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
	    ((TextView)alert.findViewById(R.id.text)).setText(message);
	    
	    ((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });

	    ((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	// The adapter's remove override also recomputes the list height in scroll mode.
	        	cla.remove(entry);
	        	cla.notifyDataSetChanged();
	        	alert.dismiss();
	        }
	    });
	    
	    alert.show(); 
	    
	}
	
	/**
	 * Single-button alert: the cancel button is hidden and OK closes the dialog; the caller
	 * decides when to show it.
	 */
	private Dialog createErrorDialog(String msg) {

		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	    View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
	    ((TextView)alert.findViewById(R.id.text)).setText(msg);
	    
	    ((Button)alert.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
	    ((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });
	    
	    return alert;
	}
	
	private Dialog createScheduleConflictErrorDialog() {

		// The conflict string is later filled with the list of clashing conferences through
		// StringUtil.fill.
		String schErrMsg = getString(errorCode);
		
		// A probe conference with no participants, carrying only the start and end times computed
		// the same way as in onScheduleConference.
		final Conference conference = new Conference("", new ArrayList<Contact>(0), new ArrayList<Group>(0));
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
		
		try {
			// If this lookup fails, the message keeps its unfilled text and the list stays empty,
			// so confirming cancels nothing and only retries.
			conflictConferences = confFac.getConflictConferences(conference);
			String conferenceList = "";
			
			for (Conference c : conflictConferences) {
				// Each clash becomes one line: a space, the description and its start and end in
				// dd/MM/yyyy HH:mm within parentheses.
				conferenceList += " " + c.getDescription() + " ( " + sdf.format(new Date(c.getStartTimestamp())) + " - " + sdf.format(new Date(c.getEndTimestamp())) + " )\n";
			}
			
			schErrMsg = StringUtil.fill(schErrMsg, new String[] {conferenceList});
		} catch (EasyConferenceException ece) {
			DebugLogger.getInstance().error(this.getClass(), "createScheduleConflictErrorDialog()", ece.getMessage(), ece);
		}	
		
		// A final copy so the OK handler's worker thread can use the list.
		final List<Conference> conferencesInConflict = conflictConferences;
		
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // This layout holds the radio group for how to handle the conflict, plus the OK and cancel
	    // buttons.
	    View layout = inflater.inflate(R.layout.vf_layout_alert_view_3buttons, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
	    ((TextView)alert.findViewById(R.id.text)).setText(schErrMsg);
	    ((TextView)alert.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
	    
	    ((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });
	    
	    ((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	// The dialog is dismissed, not destroyed, so its radio group can still be read
	        	// below.
	        	alert.dismiss();
	        	
	        	final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(CreateNewConferenceScheduledActivityBackup2.this);
	    		connectingDialog.setTitle(getString(R.string.cancelingconferencestitle));
	    		connectingDialog.setMessage(getString(R.string.cancelingconferences));
	    		connectingDialog.show();
	    		
	    		RadioGroup radioGroup = (RadioGroup) alert.findViewById(R.id.options_conference_conflict);

                // Read on the UI thread before the worker starts; any other radio choice retries
                // without touching the clashing conferences.
                final boolean clearConferences = (radioGroup.getCheckedRadioButtonId() == R.id.option_clear_conference);

                Thread worker = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (clearConferences) {
                            ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceScheduledActivityBackup2.this);
                            for (Conference c : conferencesInConflict) {
                                try {
                                    // A conference already in progress is ended, and one not yet
                                    // started is canceled.
                                    if (confFac.isActiveConference(c)) {
                                        confFac.endConference(c);
                                    } else {
                                        confFac.cancelScheduledConference(c);
                                    }
                                } catch (EasyConferenceException ece) {
                                    // A failure on one conference is logged and the loop goes on
                                    // with the next.
                                    DebugLogger.getInstance().error(this.getClass(), "createScheduleConflictErrorDialog()", ece.getMessage(), ece);
                                }
                            }
                        }
                        
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                connectingDialog.dismiss();
                                
                                // Retrying with the flag set tells scheduleConference that the
                                // user accepted the conflict.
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
	 * Opens a date picker set to the current start date; OK stores the chosen date and redraws
	 * through updateStartDateDisplay, and Cancel changes nothing.
	 */
	private void showStartDateDialog() {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	    View layout = inflater.inflate(R.layout.vf_layout_datepicker_dialog_view, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.setdate));
	    
	    final DatePicker datePicker = (DatePicker) alert.findViewById(R.id.datePicker);
	    
	    DebugLogger.getInstance().debug(this.getClass(), "showStartDateDialog()", "startDateYear: " + startDateYear + ", startDateMonth: " + startDateMonth + ", startDateDay: " + startDateDay);
	    
	    datePicker.init(startDateYear, startDateMonth, startDateDay, null);
	    
	    ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	// Clearing focus commits a value still being typed into the picker before it is
	        	// read.
	        	datePicker.clearFocus();
	        	startDateYear = datePicker.getYear();
	        	startDateMonth = datePicker.getMonth();
	        	startDateDay = datePicker.getDayOfMonth();
	        	
	        	updateStartDateDisplay();
	        	
	        	alert.dismiss();	        	
	        }
	    });

	    ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });
	    
	    alert.show(); 
	}
	
	/**
	 * Same flow as the date dialog for the start hour and minute, using a 24-hour picker so the
	 * values match HOUR_OF_DAY.
	 */
	private void showStartTimeDialog() {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	    View layout = inflater.inflate(R.layout.vf_layout_timepicker_dialog_view, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.settime));
	    
	    final TimePicker timePicker = (TimePicker) alert.findViewById(R.id.timePicker);
	    
	    timePicker.setIs24HourView(true);
	    
	    DebugLogger.getInstance().debug(this.getClass(), "showStartTimeDialog()", "startTimeHour: " + startTimeHour + ", startTimeMinute: " + startTimeMinute);
	    
	    timePicker.setCurrentHour(startTimeHour);
	    timePicker.setCurrentMinute(startTimeMinute);
	    
	    ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	timePicker.clearFocus();
	        	startTimeHour = timePicker.getCurrentHour();
	        	startTimeMinute = timePicker.getCurrentMinute();
	        	
	        	updateStartTimeDisplay();
	        	
	        	alert.dismiss();
	        }
	    });

	    ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });
	    
	    alert.show(); 
	}
	
	/**
	 * Opens a date picker set to the end date; OK runs updateEndDateDisplay, which can pull the
	 * start date back and clamps the length.
	 */
	private void showEndDateDialog() {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	    View layout = inflater.inflate(R.layout.vf_layout_datepicker_dialog_view, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.setdate));
	    
	    final DatePicker datePicker = (DatePicker) alert.findViewById(R.id.datePicker);
	    
	    DebugLogger.getInstance().debug(this.getClass(), "showEndDateDialog()", "endDateYear: " + endDateYear + ", endDateMonth: " + endDateMonth + ", endDateDay: " + endDateDay);
	    
	    datePicker.init(endDateYear, endDateMonth, endDateDay, null);
	    
	    ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new android.view.View.OnClickListener() {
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

	    ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });
	    
	    alert.show(); 
	}
	
	/**
	 * End time picker; OK runs updateEndTimeDisplay, which applies the midnight rollover and the
	 * two-hour limit.
	 */
	private void showEndTimeDialog() {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	    View layout = inflater.inflate(R.layout.vf_layout_timepicker_dialog_view, null);
	    alert.setContentView(layout);
	    
	    ((TextView)alert.findViewById(R.id.dialogTitle)).setText(getString(R.string.settime));
	    
	    final TimePicker timePicker = (TimePicker) alert.findViewById(R.id.timePicker);
	    
	    timePicker.setIs24HourView(true);
	    timePicker.setCurrentHour(endTimeHour);
	    timePicker.setCurrentMinute(endTimeMinute);
	    
	    ((Button)alert.findViewById(R.id.dialogButtonOk)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	timePicker.clearFocus();
	        	endTimeHour = timePicker.getCurrentHour();
	        	endTimeMinute = timePicker.getCurrentMinute();
	        	
	        	updateEndTimeDisplay();
	        	
	        	alert.dismiss();
	        }
	    });

	    ((Button)alert.findViewById(R.id.dialogButtonCancel)).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v)
	        {
	        	alert.cancel();
	        }
	    });
	    
	    alert.show(); 
	}
	
	/**
	 * Backs the participant list; one list mixes Contact, RawContact and Group entries, and the
	 * three getters below split it by type.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {

		private final Context context;
		private final List<Nameable> contacts;
		
		public ContactsListAdapter(Context context, int textViewResourceId, List<Nameable> contacts) {
			super(context, textViewResourceId, contacts);
			// The same list is handed to ArrayAdapter, so add and remove through the adapter
			// change what the selection getters return.
			this.contacts = contacts;
			this.context = context;
		}
		
		/**
		 * Fills a recycled or new row with name, detail line, icon and remove button; row images
		 * are scaled and rounded on an AsyncTask.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int position1 = position;
			
			View v = convertView;
			
			if (v == null) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
			}
			
			final Nameable contact = contacts.get(position);
			
			if (contact != null) {
				
				TextView tvcn = (TextView) v.findViewById(R.id.contact_name);
				TextView tvci = (TextView) v.findViewById(R.id.contact_data);
				ImageView iv = (ImageView) v.findViewById(R.id.lgc_user_icon);
				// The row's position is stored on the icon so the async image load can tell
				// whether the row has been reused since.
				iv.setTag(Integer.valueOf(position1));
				
				if (contact instanceof Contact || contact instanceof RawContact) {
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
				} else {
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
				}
				
				// The size of the default user icon sets the target size of every loaded image.
				final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
				
				Bitmap imageRef = null;
				
				if ((tvcn != null) && (tvci != null)) {
					if (contact instanceof Contact) {
						Contact c = (Contact) contacts.get(position);
						
						tvcn.setText(c.getName());				
						tvci.setText(c.getPhoneNumber());
						
						PeopleFacade pFac = new PeopleFacade(CreateNewConferenceScheduledActivityBackup2.this);
						// A contact's photo is looked up by parsing its id as a long; a
						// non-numeric id throws NumberFormatException here.
						imageRef = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
						
					} else if (contact instanceof RawContact) {
						RawContact c = (RawContact) contacts.get(position);
						
						tvcn.setText(c.getName());				
						tvci.setText(c.getPhoneNumber());
							
					} else {
						Group g = (Group) contacts.get(position);
											
						tvcn.setText(g.getName());
						
						int nbContacts = g.getAssignedContactsNumber();
						
						if (nbContacts == 1) {
							tvci.setText(nbContacts + " " + getString(R.string.contact));
						} else {
							tvci.setText(nbContacts + " " + getString(R.string.contacts));				
						}
						
						// The image path is fetched once and stored on the group; if the lookup
						// fails, the path stays null and no bitmap is decoded.
						if (g.getImagePath() == null) {
							PeopleFacade pFac = new PeopleFacade(context);
							try {
								g.setImagePath(pFac.getGroupImagePath(g.getId()));
							} catch (EasyConferenceException ece) {
								// Without image path the default icon is kept.
							}
						}
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 4 decodes a quarter of the width and height, which
						// reduces memory before scaling down to icon size.
						options.inSampleSize = 4;
						
						options.outWidth = 254;
						options.outHeight = 254;
						
						imageRef = BitmapFactory.decodeFile(g.getImagePath(), options);
					}
					
				}
				
				final Bitmap contactImage = imageRef;
				
				// Carries the target view, the image path and the row position from getView into
				// the AsyncTask.
				class ImageHolder {
					ImageView imageView;
					String imagePath;
					int position;
				}
				
				// Raw contacts, and contacts or groups without a picture, keep the default icon
				// chosen above.
				if (contactImage != null) {
					AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {

						private ImageHolder imageHolder;
						
						@Override
						protected Bitmap doInBackground(ImageHolder... params) {
							imageHolder = params[0];
							
							// Falls back to 48 by 48 when the icon bounds report a zero width or
							// height.
							int imageWidth = 48;
							int imageHeight = 48;
							
							if (iconRect.width() > 0) {
								imageWidth = iconRect.width();
							} 
							
							if (iconRect.height() > 0) {
								imageHeight = iconRect.height();
							}
							
							Bitmap scaledImage = Bitmap.createScaledBitmap(contactImage, imageWidth, imageHeight, true);
							// createScaledBitmap can return its input unchanged, so the source is
							// recycled only when a new bitmap was made.
							if (scaledImage != contactImage) contactImage.recycle();
							Bitmap roundedImage;
							// Only group images carry a path; those are first rotated upright by
							// ImageHelper using the file, then rounded with the same radius of 10.
							if (imageHolder.imagePath == null) {
								roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(scaledImage, 10);
								scaledImage.recycle();
							} else {								
								Bitmap orientedImage = ImageHelper.getImageVerticalOriented(scaledImage, imageHolder.imagePath);
								scaledImage.recycle();
								roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(orientedImage, 10);
								orientedImage.recycle();
							}
							
							return roundedImage;
						}
						
						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							
							// The bitmap is applied only if the image view's tag still holds the
							// position this task was started for, so a row reused meanwhile is
							// left alone.
							if (Integer.valueOf(imageHolder.position).equals(imageHolder.imageView.getTag())) {
								imageHolder.imageView.setImageBitmap(result);
							}
						}
						
					};

					// Dummy holder for provide this information to the AsyncTask.
					ImageHolder imageHolder = new ImageHolder();
					imageHolder.imageView = iv;
					imageHolder.position = position1;
					// Contacts leave imagePath null, which selects the branch without orientation.
					if (contacts.get(position) instanceof Group) {
						imageHolder.imagePath = ((Group) contacts.get(position)).getImagePath();
					}
					
					imageLoaderTask.execute(imageHolder);
				}
				
				// Each row's remove button asks for confirmation through showRemoveEntryAlert
				// before the entry is dropped.
				ImageButton removeBtn = (ImageButton) v.findViewById(R.id.double_line_button);
				
				removeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showRemoveEntryAlert(contact);
					}
				});
			}
			
			return v;
		}
		
		/**
		 * Each call builds a fresh list by type from the current entries, so the callers get an
		 * empty list rather than null when nothing matches.
		 */
		public ArrayList<Contact> getSelectedContacts() {
			ArrayList<Contact> thecontacts = new ArrayList<Contact>();
			
			for (Nameable n : contacts) {
				if (n instanceof Contact) {
					thecontacts.add((Contact) n);
				}
			}
			
			return thecontacts;
		}
		
		public ArrayList<RawContact> getSelectedRawContacts() {
			ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
			
			for (Nameable n : contacts) {
				if (n instanceof RawContact) {
					thecontacts.add((RawContact) n);
				}
			}
			
			return thecontacts;
		}
		
		public ArrayList<Group> getSelectedGroups() {
			ArrayList<Group> thegroups = new ArrayList<Group>();
			
			for (Nameable n : contacts) {
				if (n instanceof Group) {
					thegroups.add((Group) n);
				}
			}
			
			return thegroups;
		}
		
		/**
		 * Adding through the adapter keeps the list's measured height in step with its rows in
		 * scroll mode.
		 */
		@Override
		public void add(Nameable object) {
			super.add(object);
			
			if (onScrollableMode) {
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
		}
		
		/**
		 * Same height update as add, for entries removed after confirmation.
		 */
		@Override
		public void remove(Nameable object) {
			super.remove(object);
			
			if (onScrollableMode) {
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
		}
	}
}
