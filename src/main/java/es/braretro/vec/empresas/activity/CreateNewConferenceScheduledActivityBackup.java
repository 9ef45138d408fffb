/*
 * Lets the user schedule a conference by editing a description, a start and end date and time, an
 * alarm flag, a list of contacts, raw contacts and groups, and a target calendar, then hands the
 * result to ConferenceFacade on a background thread. The chosen dates and times live in separate
 * int fields that the picker dialogs write and the update*Display methods format onto the buttons.
 * The participant list lives in the inner ContactsListAdapter, which the validators and the
 * scheduling step read. Every error dialog reads its message from errorCode, so errorCode must be
 * set before showDialog is called. A schedule conflict offers to end or cancel the clashing
 * conferences and then retries the scheduling.
 */
package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateNewConferenceScheduledActivityBackup extends Activity {

	/**
	 * Ids passed to showDialog and handled by onCreateDialog, except ON_SELECT_PEOPLE, which is
	 * the request code for the people picker in onAddPeople.
	 */
	private static final int ON_START_DATE = 0;
	private static final int ON_START_TIME = 1;
	private static final int ON_END_DATE = 2;
	private static final int ON_END_TIME = 3;
	private static final int ON_SELECT_PEOPLE = 4;
	private static final int ON_SCHEDULE_CONFERENCE = 5;
	private static final int ON_SELECT_CALENDAR = 6;
	/**
	 * Error dialog ids; most share one message dialog built from errorCode, while
	 * ON_SCHEDULECONFLICT_ERROR gets its own dialog that lists the conflicting conferences.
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
	private Button startDateBtn;
	private Button startTimeBtn;
	private Button endDateBtn;
	private Button endTimeBtn;
	private CheckBox alarmCb;
	/**
	 * Picker state: months are zero-based as in Calendar, so buttons show month + 1, and hours run
	 * 0 to 23.
	 */
	private int startDateYear, startDateMonth, startDateDay;
	private int startTimeHour, startTimeMinute;
	private int endDateYear, endDateMonth, endDateDay;
	private int endTimeHour, endTimeMinute;
	/**
	 * Seed time for the form, taken from the "calendar" intent extra or one hour from now, and
	 * then moved one more hour ahead to derive the default end.
	 */
	private Calendar calendar;
	private ListView listView;
	private ContactsListAdapter cla;
	/**
	 * First "<conference string> N" name not already used by a stored conference, prefilled into
	 * the description field.
	 */
	private String defaultConferenceName;
	/**
	 * String resource id of the message that the next error dialog shows; onCreateDialog reads it
	 * when it builds the dialog.
	 */
	private int errorCode;
	/**
	 * True when the layout contains screenScroller; in that mode the list height is recomputed
	 * after each add, each remove and each focus change of the description field.
	 */
	private boolean onScrollableMode;
	/**
	 * Choices for the calendar dialog: index 0 is the "noone" string and each phone calendar
	 * follows, shifted up by one.
	 */
	private CharSequence[] calendars;
	/**
	 * Set only when the user taps an item in the calendar dialog, and null until then;
	 * onScheduleConference resolves it to a calendar id.
	 */
	private String selectedCalendarName;
	private Spinner calendarsSelector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_conference_scheduled_view);
		
		TextView mainTitle = (TextView)findViewById(R.id.mainTitle);
		mainTitle.setText(getString(R.string.conference));
		
		listView = (ListView)findViewById(R.id.cncslistview);
		// The adapter starts from an empty mutable list that later grows with each entry returned
		// by the people picker.
		cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, new ArrayList<Nameable>(0));
		listView.setAdapter(cla);
		
		onScrollableMode = findViewById(R.id.screenScroller) != null;
		DebugLogger.getInstance().debug(getClass(), "onCreate(", "Scroll mode: " + onScrollableMode);
		
		ConferenceFacade confFac = new ConferenceFacade(this);
		// Finds a free default name by numbering upward: if names ending in 1 and 2 already exist,
		// the scan restarts after each match and ends on 3. If loading the conferences fails, the
		// name reached so far is kept.
		int confNum = 1;
		defaultConferenceName = getString(R.string.conference) + " " + confNum;
		try {
			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Getting conference name...");
			List<Conference> conferencesList = confFac.getConferences();
			for (int i = 0, count = conferencesList.size(); i < count; i++) {
				Conference conf = conferencesList.get(i);
				if (conf.getDescription().equals(defaultConferenceName)) {
					// Restart the scan from the first conference after the loop increment
					i = -1;
					defaultConferenceName = getString(R.string.conference) + " " + (++confNum);
				}
			}
			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Conference name: " + defaultConferenceName);
		} catch (EasyConferenceException e) {
		}
		
		conferenceDescrTf = (EditText)findViewById(R.id.sconference_description);
		conferenceDescrTf.setText(defaultConferenceName);
		alarmCb = (CheckBox)findViewById(R.id.sconference_alarm_check);
		Calendar nowCal = Calendar.getInstance();
		
		// With no "calendar" extra the seed is now + 60 minutes, so the start lands on the next
		// hour once the minutes are zeroed below.
		Intent executor = getIntent();
		if (executor.hasExtra("calendar"))
			calendar = (Calendar)executor.getSerializableExtra("calendar");
		else {
			calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 60);
		}
		startDateYear = calendar.get(Calendar.YEAR);
		startDateMonth = calendar.get(Calendar.MONTH);
		startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
		if (startTimeHour >= 24)
			startTimeHour = 0;
		// A seed already in the past becomes now + 300000 ms (five minutes) and keeps its real
		// minute. Otherwise the minute is zeroed, so a seed of 11:20 gives a start of 11:00.
		if (calendar.getTimeInMillis() < nowCal.getTimeInMillis()) {
			calendar.setTimeInMillis(nowCal.getTimeInMillis() + 300000);
			startDateYear = calendar.get(Calendar.YEAR);
			startDateMonth = calendar.get(Calendar.MONTH);
			startDateDay = calendar.get(Calendar.DAY_OF_MONTH);
			startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
			startTimeMinute = calendar.get(Calendar.MINUTE);
		} else
			startTimeMinute = 0;
		// The end is one hour after the seed. endTimeMinute is never set here, so it keeps its
		// default of 0 and the end always falls on the hour: a start of 10:25 gives an end of
		// 11:00.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		endDateYear = calendar.get(Calendar.YEAR);
		endDateMonth = calendar.get(Calendar.MONTH);
		endDateDay = calendar.get(Calendar.DAY_OF_MONTH);
		endTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
		
		// Pads each part to two digits, so the date buttons read dd/mm/yyyy and the time buttons
		// read hh:mm.
		String sdy = "" + startDateYear;
		String sdm = (startDateMonth + 1) + "";
		if (startDateMonth + 1 < 10)
			sdm = "0" + sdm;
		String sdd = startDateDay + "";
		if (startDateDay < 10)
			sdd = "0" + sdd;
		String sth = startTimeHour + "";
		if (startTimeHour < 10)
			sth = "0" + sth;
		String stm = startTimeMinute + "";
		if (startTimeMinute < 10)
			stm = "0" + stm;
		String edy = endDateYear + "";
		String edm = (endDateMonth + 1) + "";
		if (endDateMonth + 1 < 10)
			edm = "0" + edm;
		String edd = endDateDay + "";
		if (endDateDay < 10)
			edd = "0" + edd;
		String eth = endTimeHour + "";
		if (endTimeHour < 10)
			eth = "0" + eth;
		String etm = endTimeMinute + "";
		if (endTimeMinute < 10)
			etm = "0" + etm;
		
		startDateBtn = (Button)findViewById(R.id.start_date_btn);
		startDateBtn.setText(sdd + "/" + sdm + "/" + sdy);
		startDateBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				showDialog(ON_START_DATE);
			}
		});
		
		startTimeBtn = (Button)findViewById(R.id.start_time_btn);
		startTimeBtn.setText(sth + ":" + stm);
		startTimeBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				showDialog(ON_START_TIME);
			}
		});
		
		endDateBtn = (Button)findViewById(R.id.end_date_btn);
		endDateBtn.setText(edd + "/" + edm + "/" + edy);
		endDateBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				showDialog(ON_END_DATE);
			}
		});
		
		endTimeBtn = (Button)findViewById(R.id.end_time_btn);
		endTimeBtn.setText(eth + ":" + etm);
		endTimeBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				showDialog(ON_END_TIME);
			}
		});
		
		ImageButton participantsBtn = (ImageButton)findViewById(R.id.sconference_people_btn);
		participantsBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				onAddPeople();
			}
		});
		
		ImageButton groupBtn = (ImageButton)findViewById(R.id.sconference_group_btn);
		groupBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				// The new-group screen opens only when at least one contact, raw contact or group
				// is selected; otherwise a toast explains that there are no contacts.
				if ((cla.getSelectedContacts() != null && cla.getSelectedContacts().size() > 0) ||
					(cla.getSelectedRawContacts() != null && cla.getSelectedRawContacts().size() > 0) ||
					(cla.getSelectedGroups() != null && cla.getSelectedGroups().size() > 0)) {
					Intent groupIntent = new Intent(CreateNewConferenceScheduledActivityBackup.this, CreateNewGroupActivity.class);
					// Contacts come first, then groups, then raw contacts, all sent in one list
					// under the "groupContacts" extra.
					ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(cla.getSelectedContacts());
					allContactEntries.addAll(cla.getSelectedGroups());
					allContactEntries.addAll(cla.getSelectedRawContacts());
					groupIntent.putExtra("groupContacts", allContactEntries);
					startActivity(groupIntent);
				} else
					Toast.makeText(CreateNewConferenceScheduledActivityBackup.this, getString(R.string.errorcreategroupnocontacts), Toast.LENGTH_SHORT).show();
			}
		});
		
		// Saving does not schedule directly: it opens the calendar dialog, and that dialog's OK
		// button runs the validation and the scheduling.
		Button confBtn = (Button)findViewById(R.id.cncsave_conference_btn);
		confBtn.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				showDialog(ON_SELECT_CALENDAR);
			}
		});
		
		// Two phone calendars, for example, give a three-item array: the "noone" entry plus both
		// calendars.
		CharSequence[] phoneCalendars = confFac.getCalendars();
		calendars = new CharSequence[phoneCalendars.length + 1];
		calendars[0] = getString(R.string.noone);
		for (int i = 0; i < phoneCalendars.length; i++)
			calendars[i + 1] = phoneCalendars[i];
		calendarsSelector = (Spinner)findViewById(R.id.calendars);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, calendars);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarsSelector.setAdapter(spinnerAdapter);
		
		// Keeps the soft keyboard hidden on entry, even though the description field is prefilled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if (onScrollableMode) {
			conferenceDescrTf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					UIUtil.setListViewHeightBasedOnChildren(listView);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
	    
		// Activity caches each dialog by id after the first call, which is why the conflict dialog
		// and the schedule error dialog are removed before being shown again, so that they are
		// rebuilt from the current state.
		switch (id) {
			case ON_START_DATE:
				d = new DatePickerDialog(this,
			            new DatePickerDialog.OnDateSetListener() {
	
			                public void onDateSet(DatePicker view, int year, 
			                                      int monthOfYear, int dayOfMonth) {
			                	startDateYear = year;
			                	startDateMonth = monthOfYear;
			                	startDateDay = dayOfMonth;
			                	updateStartDateDisplay();
			                }
			            }, startDateYear, startDateMonth, startDateDay);
				break;
			case ON_START_TIME:
				d = new TimePickerDialog(this,
			            new TimePickerDialog.OnTimeSetListener() {
			                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			                    startTimeHour = hourOfDay;
			                    startTimeMinute = minute;
			                    updateStartTimeDisplay();
			                }
			            }, startTimeHour, startTimeMinute, true);
				break;
			case ON_END_DATE:
				d = new DatePickerDialog(this,
			            new DatePickerDialog.OnDateSetListener() {
	
			                public void onDateSet(DatePicker view, int year, 
			                                      int monthOfYear, int dayOfMonth) {
			                	endDateYear = year;
			                	endDateMonth = monthOfYear;
			                	endDateDay = dayOfMonth;
			                	updateEndDateDisplay();
			                }
			            }, endDateYear, endDateMonth, endDateDay);
				break;
			case ON_END_TIME:
				d = new TimePickerDialog(this,
			            new TimePickerDialog.OnTimeSetListener() {
			                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			                    endTimeHour = hourOfDay;
			                    endTimeMinute = minute;
			                    updateEndTimeDisplay();
			                }
			            }, endTimeHour, endTimeMinute, true);
				break;
			case ON_SELECT_CALENDAR:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.selectcalendar));
				// Item 0 starts checked, but the listener runs only on a tap, so
				// selectedCalendarName stays unchanged unless the user picks an entry.
				builder.setSingleChoiceItems(calendars, 0, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	selectedCalendarName = calendars[item].toString();
				    }
				});
				// On OK, a valid form goes straight to scheduling. An invalid one shows the first
				// failing rule in this order: empty name, no participants, more than 10
				// participants, start not in the future, and otherwise an end before the start.
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
						if (isValid()) {
							dialog.dismiss();
							onScheduleConference();
						} else {
							if (!isConferenceNameValid()) {
				        		errorCode = R.string.errornoname;
				        		showDialog(ON_VALIDATION_GROUPNAME_ERROR);
				        	} else {
				        		if (!areUsersSelected()) {
					        		errorCode = R.string.errornocontacts;
					        		showDialog(ON_VALIDATION_CONTACTS_ERROR);
				        		} else {
				        			if (areMoreUsersThanAllowed()) {
				        				errorCode = R.string.errormaxcontactsallowed;
					        			showDialog(ON_VALIDATION_MAX_CONTACTS_ALLOWED);
				        			} else {
				        				if (!isStartTimeValid()) {
				        					errorCode = R.string.errorstartschedulenovalid;
				        					// Both schedule messages share one dialog id, so the
				        					// cached dialog is removed first and the new text from
				        					// errorCode is used.
				        					removeDialog(ON_VALIDATION_SCHEDULE_ERROR);
				        					showDialog(ON_VALIDATION_SCHEDULE_ERROR);
				        				} else {
				        					errorCode = R.string.errorendschedulenovalid;
				        					removeDialog(ON_VALIDATION_SCHEDULE_ERROR);
				        					showDialog(ON_VALIDATION_SCHEDULE_ERROR);
				        				}
				        			}
				        		}
				        	}
						}
				    }
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
				    }
				});
				d = builder.create();
				break;
			case ON_VALIDATION_GROUPNAME_ERROR:
			case ON_VALIDATION_CONTACTS_ERROR:
			case ON_VALIDATION_SCHEDULE_ERROR:
			case ON_ID_ERROR:
			case ON_NAME_ERROR:
			case ON_GETTINGGROUPS_ERROR:
			case ON_GETTINGCONTACTS_ERROR:
			case ON_GENERIC_ERROR:
			case ON_VALIDATION_MAX_CONTACTS_ALLOWED:
				// The message comes from errorCode as it is when this id's dialog is first
				// created.
				String errMsg = getString(errorCode);
				// The limit 10 is appended to the text as a literal, matching the check in
				// areMoreUsersThanAllowed.
				if (errorCode == R.string.errormaxcontactsallowed) {
					errMsg = errMsg + "10";
				}
				AlertDialog.Builder ebuilder = new AlertDialog.Builder(this);
				ebuilder.setTitle(getString(R.string.errortitle))
					   .setMessage(errMsg)
			 	       .setCancelable(false)
			 	       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					           }
				       });
				d = ebuilder.create();
				break;
			case ON_SCHEDULECONFLICT_ERROR:
				String schErrMsg = getString(errorCode);
				
				AlertDialog.Builder schbuilder = new AlertDialog.Builder(this);				
				// A throwaway conference with no participants, used only to ask the facade which
				// stored conferences overlap the chosen times.
				Conference conference = new Conference("", new ArrayList<Contact>(0), new ArrayList<Group>(0));
				conference.setRawContacts(new ArrayList<RawContact>(0));
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, startDateYear);
				cal.set(Calendar.MONTH, startDateMonth);
				cal.set(Calendar.DAY_OF_MONTH, startDateDay);
				cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
				cal.set(Calendar.MINUTE, startTimeMinute);
				cal.set(Calendar.SECOND, 0);
				// Built like the timestamps in onScheduleConference: the start carries 1 ms and
				// the end carries 0 ms.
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
					conflictConferences = confFac.getConflictConferences(conference);
					String conferenceList = "";
					for (Conference c : conflictConferences)
						conferenceList = conferenceList + " " + c.getDescription() + " ( " + sdf.format(new Date(c.getStartTimestamp())) + " - " + sdf.format(new Date(c.getEndTimestamp())) + " )\n";
					// Each conflict adds a line such as " Name ( dd/MM/yyyy HH:mm - dd/MM/yyyy
					// HH:mm )", and StringUtil.fill puts the whole block into the message. If the
					// lookup throws, the list stays empty and the unfilled message is shown.
					schErrMsg = StringUtil.fill(schErrMsg, new String[] {conferenceList});
				} catch (EasyConferenceException e) {
					DebugLogger.getInstance().error(getClass(), "onCreateDialog()", e.getMessage(), e);
				}
				// A final copy so the Yes handler and its worker thread can read the conflicts.
				final List<Conference> conferencesInConflict = conflictConferences;
				
				schbuilder.setTitle(getString(R.string.errortitle))
					   .setMessage(schErrMsg)
			 	       .setCancelable(false)
			 	       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					        	   final ProgressDialog connectingDialog = ProgressDialog.show(CreateNewConferenceScheduledActivityBackup.this, "", 
					         		   		"Cancelando convocatorias...", true);
					        	   // On Yes, the facade calls run off the UI thread while a
					        	   // progress dialog is shown, and the retry of scheduling is
					        	   // posted back to the UI thread.
					        	   Thread worker = new Thread(new Runnable() {
									
									@Override
									public void run() {
										ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceScheduledActivityBackup.this);
										// Active conferences are ended and the rest are cancelled;
										// a failure on one is logged and the loop moves on to the
										// next.
										for (Conference c : conferencesInConflict) {
											try {
												if (confFac.isActiveConference(c))
													confFac.endConference(c);
												else
													confFac.cancelScheduledConference(c);
											} catch (EasyConferenceException e) {
												DebugLogger.getInstance().error(getClass(), "onCreateDialog()", e.getMessage(), e);
											}
										}
										try {
											// A fixed two-second pause before retrying; an
											// interrupt only cuts the pause short.
											Thread.sleep(2000);
										} catch (InterruptedException ie) {}
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												connectingDialog.dismiss();
												onScheduleConference();
											}
										});
									}
								});
					        	   worker.start();
					           }
				       }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					           }
				       });
				d = schbuilder.create();
				break;
			default:
				d = null;
		}
		
		return d;
	}

	private boolean isValid() {
		// Evaluation stops at the first false check, with the contact limit tested last.
		return isConferenceNameValid() && areUsersSelected() && isStartTimeValid() && isEndTimeValid() && !areMoreUsersThanAllowed();
	}

	private boolean isConferenceNameValid() {
		// A name made only of whitespace counts as empty.
		return conferenceDescrTf.getText().toString() != null && conferenceDescrTf.getText().toString().trim().length() != 0;
	}

	private boolean areUsersSelected() {		
		int totalContacts = getTotalSelectedContacts();
		
		return totalContacts > 0;
	}

	private boolean areMoreUsersThanAllowed() {
		return getTotalSelectedContacts() > 10;
	}

	/**
	 * Contacts and raw contacts count 1 each, and a group counts its assigned contacts: 2 contacts
	 * plus a 9-member group give 11, which is over the limit. The same person reached twice is
	 * counted twice.
	 */
	private int getTotalSelectedContacts() {
		int totalContacts = 0;
		
		List<Nameable> people = new ArrayList<Nameable>(cla.getSelectedContacts());
		people.addAll(cla.getSelectedRawContacts());
		people.addAll(cla.getSelectedGroups());
		
		for (Nameable entry : people) {
			if (entry instanceof Contact || entry instanceof RawContact)
				totalContacts++;
			else {
				Group g = (Group)entry;
				totalContacts += g.getAssignedContactsNumber();
			}
		}
		
		return totalContacts;
	}

	/**
	 * Seconds and milliseconds are zeroed while now keeps them, so a start of 10:20 checked at
	 * 10:20:30 is not after now and fails.
	 */
	private boolean isStartTimeValid() {
		Calendar cal = Calendar.getInstance();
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
	 * Only an end strictly before the start fails, so an end equal to the start passes.
	 */
	private boolean isEndTimeValid() {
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
		
		return (endScheduledTime < startScheduledTime) ? false : true;
	}

	/**
	 * Picking a start date also moves the end date to the same day and redraws it, while the end
	 * time is left as it was.
	 */
	private void updateStartDateDisplay() {
    	String dy = startDateYear+"";
    	String dm = (startDateMonth + 1)+"";
    	if (startDateMonth + 1 < 10)
    		dm = "0" + dm;
    	String dd = startDateDay+"";
    	if (startDateDay < 10)
    		dd = "0" + dd;
    	startDateBtn.setText(dd + "/" + dm + "/" + dy);
    	endDateYear = startDateYear;
    	endDateMonth = startDateMonth;
    	endDateDay = startDateDay;
    	String edy = endDateYear+"";
    	String edm = (endDateMonth + 1)+"";
    	if (endDateMonth + 1 < 10)
    		edm = "0" + edm;
    	String edd = endDateDay+"";
    	if (endDateDay < 10)
    		edd = "0" + edd;
    	endDateBtn.setText(edd + "/" + edm + "/" + edy);
    }
    
    /**
     * Runs after the start time picker; it may push the end time forward and then lets
     * checkEndDate roll the end date over midnight.
     */
    private void updateStartTimeDisplay() {
    	String sth = startTimeHour+"";
    	if (startTimeHour < 10)
    		sth = "0" + sth;
    	String stm = startTimeMinute+"";
    	if (startTimeMinute < 10)
    		stm = "0" + stm;
        startTimeBtn.setText(sth + ":" + stm);
        // minute / 60 is always 0 for minutes 0 to 59, so only the hours are compared. When the
        // end hour is not after the start hour, the end becomes start + 1, and 23 wraps to 0. The
        // end date goes back to the start day; checkEndDate moves it on when the end wraps.
        if (startTimeHour + (startTimeMinute / 60) >= endTimeHour + (endTimeMinute / 60)) {
        	endTimeHour = startTimeHour + 1;
        	if (endTimeHour >= 24)
        		endTimeHour = 0;
        	endDateYear = startDateYear;
        	endDateMonth = startDateMonth;
        	endDateDay = startDateDay;
        	updateEndDateDisplay();
        	String eth = endTimeHour+"";
        	if (endTimeHour < 10)
        		eth = "0" + eth;
        	String etm = endTimeMinute+"";
        	if (endTimeMinute < 10)
        		etm = "0" + etm;
        	endTimeBtn.setText(eth + ":" + etm);
        }
    	// Example: with a start of 23:30 and an end of 23:00, the end becomes 00:00 on the start
    	// day, and checkEndDate then moves it to the next day.
    	checkEndDate();
    }
    
    private void updateEndDateDisplay() {
    	String dy = endDateYear+"";
    	String dm = (endDateMonth + 1)+"";
    	if (endDateMonth + 1 < 10)
    		dm = "0" + dm;
    	String dd = endDateDay+"";
    	if (endDateDay < 10)
    		dd = "0" + dd;
    	endDateBtn.setText(dd + "/" + dm + "/" + dy);
    }
    
    private void updateEndTimeDisplay() {
    	String eth = endTimeHour+"";
    	if (endTimeHour < 10)
    		eth = "0" + eth;
    	String etm = endTimeMinute+"";
    	if (endTimeMinute < 10)
    		etm = "0" + etm;
        endTimeBtn.setText(eth + ":" + etm);
        checkEndDate();
    }
    
    /**
     * Acts only when the end hour is earlier than the start hour, which is read as the end falling
     * after midnight.
     */
    private void checkEndDate() {
    	if (endTimeHour < startTimeHour) {
    		Calendar cal = Calendar.getInstance();
    		cal.set(Calendar.YEAR, endDateYear);
    		cal.set(Calendar.MONTH, endDateMonth);
    		cal.set(Calendar.DAY_OF_MONTH, endDateDay);
    		// Midnight of the end day is compared with 23:00 of the start day, so the result
    		// depends only on the two days and not on the minutes.
    		cal.set(Calendar.HOUR_OF_DAY, 0);
    		cal.set(Calendar.MINUTE, 0);
    		long et = cal.getTimeInMillis();
    		cal.set(Calendar.YEAR, startDateYear);
    		cal.set(Calendar.MONTH, startDateMonth);
    		cal.set(Calendar.DAY_OF_MONTH, startDateDay);
    		cal.set(Calendar.HOUR_OF_DAY, 23);
    		cal.set(Calendar.MINUTE, 0);
    		long st = cal.getTimeInMillis();
    		// An end day that is the same as the start day, or earlier, becomes start day + 1, and
    		// the cal already holding the start day gives that date. An end day already later than
    		// the start day is kept.
    		if (et < st) {
    			cal.add(Calendar.DAY_OF_YEAR, 1);
    			endDateYear = cal.get(Calendar.YEAR);
    			endDateMonth = cal.get(Calendar.MONTH);
    			endDateDay = cal.get(Calendar.DAY_OF_MONTH);
    			updateEndDateDisplay();
    		}
    	}
    }

	/**
	 * The picked entry comes back through onActivityResult, which adds it to the list.
	 */
	private void onAddPeople() {
		Intent intent = new Intent(this, ListGroupsAndContactsActivity.class);
		
		startActivityForResult(intent, ON_SELECT_PEOPLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// requestCode and resultCode are not checked; any returned Intent with one of the three
		// extras adds an entry, and an entry already in the list can be added again.
		if (data != null) {
			DebugLogger.getInstance().debug(getClass(), "onActivityResult()", "Managing selected contact...");
			// The extras are tried in the order Contact, Group, RawContact, and only the first one
			// found is added.
			Nameable entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");
			if (entry == null) {
				entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");
				if (entry == null) {
					entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
				}
			}
			if (entry != null) {
				cla.add(entry);

				cla.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Turns a comma-separated id string into groups. An empty or blank string gives an empty list,
	 * while a non-numeric id makes Long.parseLong throw.
	 */
	private ArrayList<Group> getGroups(String selectedGroups) {
		ArrayList<Group> theGroups = new ArrayList<Group>();
		
		String[] gIds = selectedGroups.split(",");
		// split on an empty string returns one empty element, so this check is what makes blank
		// input mean no ids.
		if (gIds.length == 1 && gIds[0].trim().length() == 0)
			gIds = new String[0];
		PeopleFacade pFac = new PeopleFacade(this);
		for (String gid : gIds) {
			// A lookup failure shows the groups error but keeps looping, so the list returned can
			// be shorter than the ids given.
			long id = Long.parseLong(gid);
			try {
				Group g = pFac.getGroup(id);
				theGroups.add(g);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(getClass(), "getGroups()", e.getMessage(), e);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
			}
		}
		
		return theGroups;
	}
	
	/**
	 * Same parsing as getGroups, but the ids go to the facade as strings, and each failed lookup
	 * shows the contacts error and is skipped.
	 */
	private ArrayList<Contact> getContacts(String selectedContacts) {
		ArrayList<Contact> theContacts = new ArrayList<Contact>();
		
		String[] cIds = selectedContacts.split(",");
		if (cIds.length == 1 && cIds[0].trim().length() == 0)
			cIds = new String[0];
		PeopleFacade pFac = new PeopleFacade(this);
		for (String cid : cIds) {
			try {
				Contact c = pFac.getPhoneContact(cid);
				theContacts.add(c);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(getClass(), "getContacts()", e.getMessage(), e);
				errorCode = R.string.errorgettingcontacts;
				showDialog(ON_GETTINGCONTACTS_ERROR);
			}
		}
		
		return theContacts;
	}
	
	/**
	 * Builds the conference from the form and the adapter, then schedules it on a worker thread.
	 * Success returns RESULT_OK and finishes the activity, and each failure maps to an error
	 * dialog on the UI thread.
	 */
	private void onScheduleConference() {
		String conferenceDescr = conferenceDescrTf.getText().toString();
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, startDateYear);
		cal.set(Calendar.MONTH, startDateMonth);
		cal.set(Calendar.DAY_OF_MONTH, startDateDay);
		cal.set(Calendar.HOUR_OF_DAY, startTimeHour);
		cal.set(Calendar.MINUTE, startTimeMinute);
		cal.set(Calendar.SECOND, 0);
		// Start at 1 ms past the minute and end at exactly the minute, the same way as the
		// conflict query in onCreateDialog.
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
		
		// Groups are reloaded through the facade so that the conference gets their stored data;
		// the first group that fails to load is logged and stops the scheduling with the groups
		// error.
		List<Group> selectedGroups = cla.getSelectedGroups();
		final ArrayList<Group> loadedGroups = new ArrayList<Group>();
		PeopleFacade pFac = new PeopleFacade(this);
		// Groups are reloaded through the facade so the conference gets their stored data. A group
		// that fails to load is logged and stops the scheduling with the groups error.
		for (Group group : selectedGroups) {
			try {
				Group g = pFac.getGroup(group.getId());
				loadedGroups.add(g);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(getClass(), "onScheduleConference()", e.getMessage(), e);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
				return;
			}
		}
		
		// Id 0 with the selected contacts, the reloaded groups, both timestamps and the alarm
		// checkbox state; raw contacts are attached separately on the next line.
		final Conference conference = new Conference(0L, conferenceDescr, cla.getSelectedContacts(), loadedGroups, 
				startTime, endTime, alarmCb.isChecked());
		conference.setRawContacts(cla.getSelectedRawContacts());
		
		final ProgressDialog connectingDialog = ProgressDialog.show(CreateNewConferenceScheduledActivityBackup.this, "", 
  		   		"Preparando convocatoria...", true);
		
		// Resolving the calendar and scheduling both run off the UI thread, and every dialog
		// change is posted back with runOnUiThread.
		Thread schedulerThread = new Thread(new Runnable () {

			@Override
			public void run() {
				ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceScheduledActivityBackup.this);
				try {
					// The "noone" entry and a null name are both passed through to the facade
					// unchanged.
					String calendarId = confFac.getCalendarId(selectedCalendarName);
					conference.setCalendarId(calendarId);
					confFac.scheduleConference(conference, false);
		 			
		 			runOnUiThread(new Runnable () {

						@Override
						public void run() {
							connectingDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
		 				
		 			});
		 			
				} catch (IdAlreadyUsedException e) {
					// The two specific exceptions are caught before the general
					// EasyConferenceException, so each keeps its own message.
					DebugLogger.getInstance().error(getClass(), "onScheduleConference()", e.getMessage(), e);
					runOnUiThread(new Runnable () {

						@Override
						public void run() {
							errorCode = R.string.erroridused;
				 			connectingDialog.dismiss();
							showDialog(ON_ID_ERROR);
						}
		 				
		 			});
				} catch (ScheduledTimeInUseException e) {
					DebugLogger.getInstance().error(getClass(), "onScheduleConference()", e.getMessage(), e);
					runOnUiThread(new Runnable () {

						@Override
						public void run() {
							errorCode = R.string.errorscheduleconflict;
				 			connectingDialog.dismiss();
							// The conflict dialog is removed first so that it is rebuilt and
							// queries the conflicts for the current times.
							removeDialog(ON_SCHEDULECONFLICT_ERROR);
							showDialog(ON_SCHEDULECONFLICT_ERROR);
						}
		 				
		 			});
				} catch (final EasyConferenceException e) {
					runOnUiThread(new Runnable () {

						@Override
						public void run() {
							DebugLogger.getInstance().debug(getClass(), "onScheduleConference(" + ON_SCHEDULE_CONFERENCE + "): ", "connectingDialog.isShowing() = " + connectingDialog.isShowing());
							// The generic dialog is shown and the exception text also appears in a
							// long toast.
							errorCode = R.string.errorgeneric;
							showDialog(ON_GENERIC_ERROR);
				 			connectingDialog.dismiss();
				 			Toast.makeText(CreateNewConferenceScheduledActivityBackup.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
		 				
		 			});
				}
			}
			
		});
	 	schedulerThread.start();
	}

	/**
	 * Confirms removing one entry, with its name filled into the message, and removes it only on
	 * OK.
	 */
	private void showRemoveEntryAlert(final Nameable entry) {
		String message = getString(R.string.deleteentryfromconference);
    	message = StringUtil.fill(message, new String[]{entry.getName()});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getString(R.string.alert))
			   .setMessage(message)
		 	   .setCancelable(true)
		 	   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	    // Removing through the adapter also resizes the list in scroll
				        	    // mode.
				        	    cla.remove(entry);
			    				cla.notifyDataSetChanged();
					            dialog.dismiss();
				           }
			       })
			   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			           }
			   });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Holds the mixed list of contacts, raw contacts and groups shown under the form, draws each
	 * row with a type icon and optional photo, and splits the list back out by type for validation
	 * and scheduling.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {

		/**
		 * The same list handed to ArrayAdapter; getView and the getSelected methods read it
		 * directly.
		 */
		private final List<Nameable> contacts;
		private final Context context;
		
		public ContactsListAdapter(Context context, int textViewResourceId,
				List<Nameable> contacts) {
			super(context, textViewResourceId, contacts);
			this.contacts = contacts;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, so every visible field is set again below, including
			// the tag and the default icon.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
			}
			final Nameable contact = contacts.get(position);
			if (contact != null) {
				TextView tvcn = (TextView)v.findViewById(R.id.contact_name);
				TextView tvci = (TextView)v.findViewById(R.id.contact_data);
				ImageView iv = (ImageView)v.findViewById(R.id.lgc_user_icon);
				// Tagging the icon with its position lets the image task check later that the row
				// was not reused for another entry.
				iv.setTag(Integer.valueOf(position));
				// The default user or group icon is set first and stays shown until a loaded image
				// replaces it.
				if (contact instanceof Contact || contact instanceof RawContact) {
        			iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
        		} else {
        			iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
        		}
				
				Bitmap imageRef = null;
				if (tvcn != null && tvci != null) {
					if (contact instanceof Contact) {
						Contact c = (Contact)contacts.get(position);
						tvcn.setText(c.getName());
						tvci.setText(c.getPhoneNumber());
						PeopleFacade pFac = new PeopleFacade(CreateNewConferenceScheduledActivityBackup.this);
						// Contact photos are looked up by the contact id parsed as a long; raw
						// contacts get no photo.
						imageRef = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
					} else {
						if (contact instanceof RawContact) {
							RawContact c = (RawContact)contacts.get(position);
							tvcn.setText(c.getName());
							tvci.setText(c.getPhoneNumber());
						} else {
							Group g = (Group)contacts.get(position);
							tvcn.setText(g.getName());
							int nbContacts = g.getAssignedContactsNumber();
							if (nbContacts == 1)
								tvci.setText(nbContacts +" " + getString(R.string.contact));
							else
								tvci.setText(nbContacts +" " + getString(R.string.contacts));
							// A group's image path is fetched once and stored on the Group object;
							// a failed lookup leaves it null.
							if (g.getImagePath() == null) {
					 			PeopleFacade pFac = new PeopleFacade(context);
					 			try {
									g.setImagePath(pFac.getGroupImagePath(g.getId()));
								} catch (EasyConferenceException e) {
								}
					 		}
							BitmapFactory.Options bfo = new BitmapFactory.Options();
							// inSampleSize 4 decodes at a quarter of the width and height to save
							// memory.
							bfo.inSampleSize = 4;
							bfo.outWidth = 254;
							bfo.outHeight = 254;
							imageRef = BitmapFactory.decodeFile(g.getImagePath(), bfo);
						}
					}
				}
				
				// Rounding and scaling run in an AsyncTask only when a bitmap was found; otherwise
				// the row keeps its default icon.
				final Bitmap contactImage = imageRef;
				if (contactImage != null) {
					class ImageHolder {
						ImageView imageView;
						int position;
					}
					
					AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {
						
						ImageHolder imageHolder;
						
						@Override
						protected Bitmap doInBackground(ImageHolder... params) {
							imageHolder = params[0];
							
							// Scales to 64 x 64 and recycles the source only when a new bitmap was
							// made, since createScaledBitmap can return the same object.
							Bitmap contactImage2 = Bitmap.createScaledBitmap(contactImage, 64, 64, true);
							if (contactImage2 != contactImage) contactImage.recycle();
							Bitmap contactImage3 = ImageHelper.getRoundedCornerBitmapWithBorder(contactImage2, 10);
							contactImage2.recycle();
							
							return contactImage3;
						}
						
						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							// Only set the image if the row still shows the same position
							if (Integer.valueOf(imageHolder.position).equals(imageHolder.imageView.getTag())) {
								imageHolder.imageView.setImageBitmap(result);
							}
						}
						
					};
					
					ImageHolder imageHolder = new ImageHolder();
					imageHolder.imageView = iv;
					imageHolder.position = position;
					
					imageLoaderTask.execute(imageHolder);
				}
        		
        		ImageButton removeBtn = (ImageButton)v.findViewById(R.id.double_line_button);
        		// Each redraw sets a new listener bound to the entry now in this row, so reused
        		// views remove the right item.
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
		 * Each call returns a new list in adapter order; the raw contact and group versions below
		 * filter the same way.
		 */
		public ArrayList<Contact> getSelectedContacts() {
			ArrayList<Contact> thecontacts = new ArrayList<Contact>();
			for (Nameable n : contacts) {
				if (n instanceof Contact)
					thecontacts.add((Contact)n);
			}
			
			return thecontacts;
		}
		
		public ArrayList<RawContact> getSelectedRawContacts() {
			ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
			for (Nameable n : contacts) {
				if (n instanceof RawContact)
					thecontacts.add((RawContact)n);
			}
			
			return thecontacts;
		}
		
		public ArrayList<Group> getSelectedGroups() {
			ArrayList<Group> thegroups = new ArrayList<Group>();
			for (Nameable n : contacts) {
				if (n instanceof Group)
					thegroups.add((Group)n);
			}
			
			return thegroups;
		}
		
		/**
		 * Scroll mode needs the list height recomputed after every change, since the list is not
		 * scrolled on its own.
		 */
		@Override
		public void add(Nameable object) {
			super.add(object);
			
			if (onScrollableMode)
				UIUtil.setListViewHeightBasedOnChildren(listView);
		}
		
		/**
		 * Same height update after a removal, done here rather than by the callers.
		 */
		@Override
		public void remove(Nameable object) {
			super.remove(object);
			
			if (onScrollableMode)
				UIUtil.setListViewHeightBasedOnChildren(listView);
		}
	}
}
