/*
 * Lets the user build and immediately start a conference: a list of chosen contacts, raw contacts
 * and groups plus an editable name, prefilled with the first unused default name. Picks come back
 * from a picker activity through onActivityResult into ContactsListAdapter, which both renders the
 * rows and is the only store of the selection. On submit, the selection is validated by counting
 * distinct phone numbers, then a worker thread asks ConferenceFacade to start the conference. A
 * schedule clash opens a dialog where own clashing conferences can be ended or cancelled before
 * the start is retried with checkedConflict set. The shared fields errorCode and serverErrorMsgId
 * carry the message from whichever step failed into onCreateDialog, so they must be set before
 * showDialog is called.
 */
package es.braretro.vec.empresas.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen for starting a conference now; it can also be opened from a group shortcut, in which case
 * it preselects that group and offers a jump to the scheduling screen.
 */
public class CreateNewConferenceNowActivity extends AutoConfigurationActivity {

	/**
	 * Constants used for diplay error dialogs.
	 */
	private static final int ON_VALIDATION_GROUPNAME_ERROR = 0;
	/**
	 * Ids passed to showDialog; onCreateDialog sends every one of them except
	 * ON_SCHEDULECONFLICT_ERROR to the plain one-button error dialog, so only that id needs its
	 * own builder.
	 */
	private static final int ON_VALIDATION_CONTACTS_ERROR = 1;
	private static final int ON_ID_ERROR = 2;
	private static final int ON_NAME_ERROR = 3;
	private static final int ON_SCHEDULECONFLICT_ERROR = 4;
	private static final int ON_GETTINGGROUPS_ERROR = 5;
	private static final int ON_GETTINGCONTACTS_ERROR = 6;
	private static final int ON_GENERIC_ERROR = 7;
	private static final int ON_VALIDATION_MAX_CONTACTS_ALLOWED = 9;
	
	/**
	 * Constants used for dialogs.
	 */
	private static final int ON_ADDED_NEW_CONTACT = 0;
	/**
	 * Despite the heading, ON_SELECT_PEOPLE and ON_SCHEDULED_CONFERENCE are used as
	 * startActivityForResult request codes and are matched in onActivityResult; they do not
	 * collide with the error dialog ids because they travel through a different channel.
	 */
	private static final int ON_SELECT_PEOPLE = 1;
	private static final int ON_CALL_ENDED = 2;
	private static final int ON_SCHEDULED_CONFERENCE = 3;
	private static final int ON_UPDATED_GROUP = 8;
	
	/**
	 * Contacts list adapter.
	 */
	private ContactsListAdapter contactsAdapter;
	
	/**
	 * Last error code.
	 */
	private int errorCode;
	
	/**
	 * Default conference name
	 */
	private String defaultConferenceName;
	
	/**
	 * Conference description textfield.
	 */
	private EditText conferenceDescrTf;
	
	/**
	 * The pressed group.
	 */
	private Group onPressedGroup;
	
	/**
	 * Flag used for indicating wether the user checked for schedule conflicts or not.<br>
	 * When it is set to false and a conflict is detected, a popup window must be shown with the current conferences.<br>
	 * This window will have the flag to true so if the user wants to cancel the conflictive conferences we don't have to check 
	 * again for conflicts.
	 */
	private boolean checkedConflict = false;
	
	/**
	 * The server error ID. Needed to display the error message.
	 */
	private String serverErrorMsgId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_new_conference_now);
		
		TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setText(getString(R.string.conference));
		
		/**
		 * Contacts listview.
		 */
		ListView listView = (ListView) findViewById(R.id.cncnlistview); 
		// The adapter starts empty and owns the backing list; all later additions and removals go
		// through it, and the getSelected* methods read that same list.
		contactsAdapter = new ContactsListAdapter(this, R.layout.cncn_contacts_list, new ArrayList<Nameable>(0));
		listView.setAdapter(contactsAdapter);
		
		/**
		 * Generate a default conference name.
		 */
		ConferenceFacade confFac = new ConferenceFacade(this);
		// Finds the first free default name by counting up from 1 against the descriptions of
		// existing conferences. Example: if "Conference 1" and "Conference 2" exist, the loop
		// tries 1, then 2, then stops at 3. If the lookup throws, the name stays at number 1.
		int confNum = 1;
		defaultConferenceName = getString(R.string.conference) + " " + confNum;
		try {
			List<Conference> conferencesList = confFac.getConferences();
			List<String> confNames = new ArrayList<String>();
			for (Conference conf : conferencesList) {
				confNames.add(conf.getDescription());
			}
			
			while (confNames.contains(defaultConferenceName)) {
				defaultConferenceName = getString(R.string.conference) + " " + ++confNum;					
			}
		} catch (EasyConferenceException e1) {}
		
		/**
		 * Conference descr.
		 */
		conferenceDescrTf = (EditText) findViewById(R.id.nconference_description);
		// The generated name only prefills the field; the user may replace it, and validation
		// later reads whatever the field holds.
		conferenceDescrTf.setText(defaultConferenceName);
		
		/**
		 * Assign the button listener.
		 */
		Button createConfBtn = (Button) findViewById(R.id.newConfBtn);
		createConfBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isValid combines the three checks below; when it fails, the else-if chain
				// reports only the first failing rule in the order name, no participants, too many
				// participants, and stores its message id in errorCode before opening the dialog.
				if (isValid()) {
					onStartConference();
				} else if (!isConferenceNameValid()) {
					errorCode = R.string.errornoname;
					showDialog(ON_VALIDATION_GROUPNAME_ERROR);
				} else if (!areUsersSelected()) {
					errorCode = R.string.errornocontacts;
					showDialog(ON_VALIDATION_CONTACTS_ERROR);
				} else if (areMoreUsersThanAllowed()) {
					errorCode = R.string.errormaxcontactsallowed;
					showDialog(ON_VALIDATION_MAX_CONTACTS_ALLOWED);
				}
			}
		});
		
        /**
         * Assign listener to person button.
         */
        ImageButton participantsBtn  = (ImageButton) findViewById(R.id.sconferencenow_people_btn);
        participantsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAddPeople();
			}
		});
        ImageButton groupBtn = (ImageButton) findViewById(R.id.sconferencenow_group_btn);
        groupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The group screen is opened only if at least one entry of any kind is selected;
				// otherwise a short toast explains why nothing happened.
				if ((contactsAdapter.getSelectedContacts() != null && contactsAdapter.getSelectedContacts().size() > 0) ||
					(contactsAdapter.getSelectedRawContacts() != null && contactsAdapter.getSelectedRawContacts().size() > 0)||
					(contactsAdapter.getSelectedGroups() != null && contactsAdapter.getSelectedGroups().size() > 0)) {
					
					Intent groupIntent = new Intent(CreateNewConferenceNowActivity.this, CreateNewGroupActivity.class);
					// Entries are passed in the order contacts, groups, raw contacts as one
					// serializable list under the "groupContacts" extra, so the receiving screen
					// gets every current selection.
					ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(contactsAdapter.getSelectedContacts());
					allContactEntries.addAll(contactsAdapter.getSelectedGroups());
					allContactEntries.addAll(contactsAdapter.getSelectedRawContacts());
					groupIntent.putExtra("groupContacts", allContactEntries);
					startActivity(groupIntent);
				} else {
					/**
					 * Display an alert.
					 */
					Toast.makeText(CreateNewConferenceNowActivity.this, getString(R.string.errorcreategroupnocontacts), Toast.LENGTH_SHORT).show();
				}
			}
		});
            
		/**
		 * Keep the soft keyboard hidden.
		 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		/**
		 * Show application's accesibility dialog (if needed).
		 */
        showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
		
		/**
		 * If launching the activity from a shortcut, then preselect the contacts of the related group.
		 */
		Intent caller = getIntent();
		if(caller != null) {
			// The shortcut extra names a group; the lookup is done by name, and on failure the
			// error is only logged, leaving the list empty and the schedule button hidden.
			String groupName = (String) caller.getStringExtra(SHORTCUT_GROUP_CONFERENCE);
			PeopleFacade pFac = new PeopleFacade(this);
			try {
				final Group shortcutGroup = pFac.getGroupByName(groupName);
				contactsAdapter.add(shortcutGroup);
				contactsAdapter.notifyDataSetChanged();
				
				Button scheduleBtn = (Button) findViewById(R.id.scheduleConfBtn);
				// The schedule button is shown only on the shortcut path; its result code
				// ON_SCHEDULED_CONFERENCE makes onActivityResult close this screen with RESULT_OK
				// too.
				scheduleBtn.setVisibility(View.VISIBLE);
				scheduleBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent scheduleIntent = new Intent(CreateNewConferenceNowActivity.this, CreateNewConferenceScheduledActivity.class);
						scheduleIntent.putExtra(SHORTCUT_GROUP_CONFERENCE, shortcutGroup);
						startActivityForResult(scheduleIntent, ON_SCHEDULED_CONFERENCE);
					}
				});

			} catch (EasyConferenceException ecex) {
				DebugLogger.getInstance().error(getClass(), "onCreate()", "Error retrieving group by name...", ecex);
			}
		}

	}
	
	protected Dialog onCreateDialog(int id) {  

		// Builds the message text: the local string for errorCode by default, replaced by the
		// server-supplied text when serverErrorMsgId is set, and restored to the local string if
		// the server lookup gives null.
		String errMsg = getString(errorCode);
		if (serverErrorMsgId != null) {
			errMsg = ServerErrorMessageManager.getInstance(this).getErrorMessage(serverErrorMsgId);
		}
		if (errMsg == null) {
			errMsg = getString(errorCode);
		}
		
		Dialog dialog = null;			          
	    switch (id) {
		    case ON_VALIDATION_GROUPNAME_ERROR:
		    case ON_ID_ERROR:
		    case ON_VALIDATION_CONTACTS_ERROR:
		    case ON_NAME_ERROR:
		    case ON_GETTINGGROUPS_ERROR:
		    case ON_GETTINGCONTACTS_ERROR:
		    case ON_GENERIC_ERROR:
		    case ON_VALIDATION_MAX_CONTACTS_ALLOWED:
		    	// For the too-many-participants error the limit is appended to the text; the "10"
		    	// here has to stay equal to the threshold in areMoreUsersThanAllowed.
		    	if (errorCode == R.string.errormaxcontactsallowed) {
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so a null data intent is the only case skipped for the
		// picker.
		switch (requestCode) {
			/**
			 * Add contacts.
			 */
			case ON_SELECT_PEOPLE:{
				if (data != null) {
					DebugLogger.getInstance().debug(getClass(), "onActivityResult()", "Managing selected contact...");
					Nameable entry = null;
					// The picker returns exactly one entry under one of three keys; they are tried
					// in the order Contact, Group, RawContact and the first non-null value is
					// added to the list.
					entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");
					if (entry == null) {
						entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");
						if (entry == null) {
							entry = (Nameable) data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
						}
					}
					if (entry != null) {
						contactsAdapter.add(entry);
						contactsAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case ON_SCHEDULED_CONFERENCE:{
				// A conference was scheduled from the shortcut path, so this screen passes success
				// on to its own caller and closes.
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}
	
	
	/**
	 * onAddPeople.
	 *
	 */
	private void onAddPeople() {
		// Opens the picker; the chosen entry arrives in onActivityResult under ON_SELECT_PEOPLE.
		Intent intent = new Intent(CreateNewConferenceNowActivity.this, ListGroupsAndContactsActivity.class);
		startActivityForResult(intent, ON_SELECT_PEOPLE);
	}

	/**
	 * Get Groups.
	 * @param selectedGroups
	 * @return
	 */
	private ArrayList<Group> getGroups(String selectedGroups) {
		ArrayList<Group> theGroups = new ArrayList<Group>();
		// Parses a comma-separated id list; a blank string splits into one empty token, which is
		// turned into an empty array so no parse is tried. Each id must be a long, or
		// Long.parseLong throws. A group that fails to load is skipped, and an error dialog is
		// shown.
		String gIds[] = selectedGroups.split(",");
		if (gIds.length == 1 && gIds[0].trim().length() == 0) {
			gIds = new String[0];
		}
		/**
		 * Retrieve groups data.
		 */
		PeopleFacade pFac = new PeopleFacade(this);
		for (String gid : gIds) {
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
	 * Get phone contacts.
	 * @param selectedContacts
	 * @return
	 */
	private ArrayList<Contact> getContacts(String selectedContacts) {
		ArrayList<Contact> theContacts = new ArrayList<Contact>();
		// Same parsing as getGroups, but the ids are passed to the phone-contact lookup as
		// strings; each failure shows the contacts error dialog, and the loop goes on with the
		// rest.
		String cIds[] = selectedContacts.split(",");
		if (cIds.length == 1 && cIds[0].trim().length() == 0) {
			cIds = new String[0];
		}
		/**
		 * Retrieve contacts data.
		 */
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
	 * Compute if the current field is valid. 
	 * @return Valid state.
	 */
	private boolean isValid() {
		// The name is checked first; the two count checks each rebuild the distinct-number count,
		// reloading selected groups each time.
		return isConferenceNameValid() && areUsersSelected() && !areMoreUsersThanAllowed();
	}

	private boolean isConferenceNameValid() {
		return conferenceDescrTf.getText().toString() != null && conferenceDescrTf.getText().toString().trim().length() != 0;
	}
	
	private boolean areUsersSelected() {
		int totalContacts = getTotalSelectedContacts();
		return totalContacts > 0;
	}
	
	private boolean areMoreUsersThanAllowed() {
		// The limit is more than 10 distinct phone numbers across direct picks and group members;
		// exactly 10 still passes.
		return getTotalSelectedContacts() > 10;
	}
	
	/**
	 * Counts distinct phone numbers over direct contacts, raw contacts and every member of every
	 * selected group. When a number starts with "+" and the country code, its first three
	 * characters are removed before comparing, so the same person picked directly and through a
	 * group counts once. Example: 11 entries where one group member repeats a direct pick give 10,
	 * which passes the limit. Groups are reloaded by name to get their current members; if that
	 * reload fails, the stale copy from the list is used.
	 */
	private int getTotalSelectedContacts() {
		ArrayList<String> differentContacts = new ArrayList<String>();
		List<Contact> ctcts = contactsAdapter.getSelectedContacts();
		for (Contact ct : ctcts) {
			String phoneNumber = ct.getPhoneNumber();
			if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
				phoneNumber = phoneNumber.substring(3);
			}
			if (!differentContacts.contains(phoneNumber)) {
				differentContacts.add(phoneNumber);
			}
		}
		List<RawContact> rctcts = contactsAdapter.getSelectedRawContacts();
		for (RawContact ct : rctcts) {
			String phoneNumber = ct.getPhoneNumber();
			if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
				phoneNumber = phoneNumber.substring(3);
			}
			if (!differentContacts.contains(phoneNumber)) {
				differentContacts.add(phoneNumber);
			}
		}
		List<Group> grps = contactsAdapter.getSelectedGroups();
		PeopleFacade pFac = new PeopleFacade(this);
		for (Group gr : grps) {
			try {
				gr = pFac.getGroupByName(gr.getName());
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(getClass(), "getTotalSelectedContacts()", 
						"Cannot retrieve group " + gr.getName() + " information.", ece);
			}
			List<Contact> gctcts = gr.getContacts();
			for (Contact ct : gctcts) {
				String phoneNumber = ct.getPhoneNumber();
				if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
					phoneNumber = phoneNumber.substring(3);
				}
				if (!differentContacts.contains(phoneNumber)) {
					differentContacts.add(phoneNumber);
				}
			}
			List<RawContact> grctcts = gr.getRawContacts();
			for (RawContact ct : grctcts) {
				String phoneNumber = ct.getPhoneNumber();
				if (phoneNumber.startsWith("+" + AutoConfigurationProxy.COUNTRY_CODE)) {
					phoneNumber = phoneNumber.substring(3);
				}
				if (!differentContacts.contains(phoneNumber)) {
					differentContacts.add(phoneNumber);
				}
			}
		}
		return differentContacts.size();
	}
	
	/**
	 * Clears any server message key left by an earlier failure, so a new local error is not shown
	 * with old server text.
	 */
	private void onStartConference() {
		serverErrorMsgId = null;
		final String conferenceDescr = conferenceDescrTf.getText().toString();
		List<Group> selectedGroups = contactsAdapter.getSelectedGroups();
		ArrayList<Group> loadedGroups = new ArrayList<Group>();
		PeopleFacade pFac = new PeopleFacade(this);
		for (Group g : selectedGroups) {
			try {
				// Groups in the list may be partial copies, so each is reloaded by id to give the
				// conference full member data; a group that fails to reload stops the start with
				// the groups error.
				g = pFac.getGroup(g.getId());
				loadedGroups.add(g);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(getClass(), "onStartConference()", e.getMessage(), e);
				errorCode = R.string.errorgettinggroups;
				showDialog(ON_GETTINGGROUPS_ERROR);
				return;
			}
		}
		final Conference conference = new Conference(conferenceDescr, contactsAdapter.getSelectedContacts(), loadedGroups);
		conference.setRawContacts(contactsAdapter.getSelectedRawContacts());
		Calendar cal = Calendar.getInstance();
		// The conference end is set 60 minutes from now; the conflict probe in
		// createScheduleConflictErrorDialog uses the same window, so the two must be kept in step.
		cal.add(Calendar.MINUTE, 60);
		conference.setEndTimestamp(cal.getTimeInMillis());
		
		/**
		 * Show wait window.
		 */
		final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
		connectingDialog.setTitle(getString(R.string.startingconferencetitle));
		connectingDialog.setMessage(getString(R.string.startingconference));
		connectingDialog.show();
		
		/**
		 * Start the conference in background.
		 */
		Thread worker = new Thread(new Runnable() {
			public void run() {
				/**
				 * Start conference.
				 */
				ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceNowActivity.this);
				try {
					// Runs off the UI thread because the start may reach the server.
					// checkedConflict tells the facade whether the user already handled clashes;
					// it is true only after the conflict dialog's OK path.
					long confId = confFac.startConference(conference, checkedConflict);
					conference.setId(confId);

					// Dialog handling must go back to the UI thread; the result intent carries the
					// conference with its new id under "conference" for the caller.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectingDialog.dismiss();
						}
					});
					
					Intent data = new Intent();
					data.putExtra("conference", conference);
					setResult(RESULT_OK, data);
					finish();
				} catch (IdAlreadyUsedException e) {
					DebugLogger.getInstance().error(getClass(), "onStartConference()", e.getMessage(), e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorCode = R.string.erroridused;
							connectingDialog.dismiss();
							showDialog(ON_ID_ERROR);
						}
					});
				} catch (ScheduledTimeInUseException e) {
					DebugLogger.getInstance().error(getClass(), "onStartConference()", e.getMessage(), e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorCode = R.string.errorscheduleconflict;
							connectingDialog.dismiss();
							removeDialog(ON_SCHEDULECONFLICT_ERROR);
							showDialog(ON_SCHEDULECONFLICT_ERROR);
						}
					});
				} catch (EasyConferenceException e) {
					DebugLogger.getInstance().error(getClass(), "onStartConference()", e.getMessage(), e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Defaults to the generic message. For a managed error with one of the
							// listed codes, both the local string and the server message key are
							// switched to that code's pair, for example 13002 selects
							// errorscheduling13002 for both. Any other managed code keeps the
							// generic pair.
							errorCode = R.string.errorgeneric;
							serverErrorMsgId = "errorgeneric";
							if (e.isManagedError()) {
								if (e.getErrorCode() == 13001) {
									errorCode = R.string.errorscheduling13001;
									serverErrorMsgId = "errorscheduling13001";
								} else if (e.getErrorCode() == 13002) {
									errorCode = R.string.errorscheduling13002;
									serverErrorMsgId = "errorscheduling13002";
								} else if (e.getErrorCode() == 13003) {
									errorCode = R.string.errorscheduling13003;
									serverErrorMsgId = "errorscheduling13003";
								} else if (e.getErrorCode() == 13004) {
									errorCode = R.string.errorscheduling13004;
									serverErrorMsgId = "errorscheduling13004";
								} else if (e.getErrorCode() == 13005) {
									errorCode = R.string.errorscheduling13005;
									serverErrorMsgId = "errorscheduling13005";
								} else if (e.getErrorCode() == 13999) {
									errorCode = R.string.errorscheduling13999;
									serverErrorMsgId = "errorscheduling13999";
								}
							}
							// Unmanaged errors also get a long toast with the raw exception text,
							// in addition to the generic dialog.
							removeDialog(ON_GENERIC_ERROR);
							showDialog(ON_GENERIC_ERROR);
							connectingDialog.dismiss();
							if (!e.isManagedError()) {
								Toast.makeText(CreateNewConferenceNowActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
		worker.start();
	}
	
	private void showRemoveEntryAlert(final Nameable entry) {
    	String message = getString(R.string.deleteentryfromconference);
    	// Puts the entry's name into the placeholder of the confirmation text; OK removes that
    	// exact entry from the adapter and redraws the list.
    	message = StringUtil.fill(message, new String[]{entry.getName()});
    	
    	final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((TextView)alert.findViewById(R.id.text)).setText(message);
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contactsAdapter.remove(entry);
				contactsAdapter.notifyDataSetChanged();
				alert.dismiss();
			}
		});
		alert.show();
	}
	
	private Dialog createErrorDialog(String message) {
		final Dialog alert = new Dialog(this);
		// The shared alert layout has two buttons; here Cancel is hidden, and OK only closes the
		// dialog.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((TextView)alert.findViewById(R.id.text)).setText(message);
		((Button)alert.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		return alert;
	}

	private Dialog createScheduleConflictErrorDialog() {
		// The conference built here is only a probe for asking which conferences clash with the
		// next 60 minutes; it has no name or participants, and it mirrors the window set in
		// onStartConference. If the lookup fails, the list stays empty and the dialog shows no
		// rows.
		final Conference conference = new Conference("", new ArrayList<Contact>(0), new ArrayList<Group>(0));
		conference.setRawContacts(new ArrayList<RawContact>(0));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 60);
		conference.setEndTimestamp(cal.getTimeInMillis());

		ConferenceFacade confFac = new ConferenceFacade(this);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		List<Conference> conflictConferences = new ArrayList<Conference>(0);
		try {
			conflictConferences = confFac.getConflictConferences(conference);
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(getClass(), "onCreateDialog()", e.getMessage(), e);
		}

		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_conference_conflict, null);
		alert.setContentView(layout);
		ListView conferencesList = (ListView) alert.findViewById(R.id.conferences);

		// The adapter records which rows the user ticks; the OK handler reads that list later, so
		// the same adapter instance must be shared.
		final ConferencesInConflictListAdapter cicla = new ConferencesInConflictListAdapter(this, R.layout.cncs_contacts_list, conflictConferences);
		conferencesList.setAdapter(cicla);

		((TextView) alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((Button) alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});

		((Button) alert.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On OK, each ticked conference is ended if it is active and cancelled if it is
				// only scheduled. Each failure is logged and does not stop the loop. Then
				// checkedConflict is set and the start is retried, so the facade is told clashes
				// were handled. Unticked clashes are left as they are.
				alert.dismiss();

				/**
				 * Show wait window.
				 */
				final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(CreateNewConferenceNowActivity.this);
				connectingDialog.setTitle(getString(R.string.cancelingconferencestitle));
				connectingDialog.setMessage(getString(R.string.cancelingconferences));
				connectingDialog.show();

				Thread worker = new Thread(new Runnable() {
					public void run() {
						ConferenceFacade confFac = new ConferenceFacade(CreateNewConferenceNowActivity.this);
						List<Conference> conferencesInConflict = cicla.getConferencesToBeCancelled();
						for (Conference c : conferencesInConflict) {
							try {
								if (confFac.isActiveConference(c)) {
									confFac.endConference(c);
								} else {
									confFac.cancelScheduledConference(c);
								}
							} catch (EasyConferenceException e) {
								DebugLogger.getInstance().error(getClass(), "onCreateDialog()", e.getMessage(), e);
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								connectingDialog.dismiss();
								// checkedConflict is never set back to false, so every later start
								// from this screen skips the clash check.
								checkedConflict = true;
								onStartConference();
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
	 * Lists the clashing conferences and collects the ones the user ticks for cancellation. The
	 * list is filled once, when the dialog is built.
	 */
	class ConferencesInConflictListAdapter extends ArrayAdapter<Conference> {
		
		private final List<Conference> conferences;
		private final Context context;
		/**
		 * Grows and shrinks with checkbox changes; read once by the conflict dialog's OK handler.
		 */
		private List<Conference> conferencesToBeCancelled;
		
		public ConferencesInConflictListAdapter(Context context, int textViewResourceId, List<Conference> conferences) {
			super(context, textViewResourceId, conferences);
			this.context = context;
			this.conferences = conferences;
			this.conferencesToBeCancelled = new ArrayList<Conference>();
		}
		
		public List<Conference> getConferencesToBeCancelled() {
			return this.conferencesToBeCancelled;
		}
	
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Standard view-holder reuse: row children are looked up once per inflated view and
			// kept in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vf_layout_alert_conference_conflict_item, null);
				
				viewHolder = new ViewHolder();
				viewHolder.confName = (TextView) convertView.findViewById(R.id.conference_name);
				viewHolder.confDate = (TextView) convertView.findViewById(R.id.conference_date);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.conferencecheck);
				viewHolder.ownConferenceMark = (LinearLayout) convertView.findViewById(R.id.ownConferenceMark);
				viewHolder.invitationConferenceMark = (LinearLayout) convertView.findViewById(R.id.invitationConferenceMark);
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			/**
			 * Hide conference marks.
			 */
			viewHolder.ownConferenceMark.setVisibility(View.GONE);
			viewHolder.invitationConferenceMark.setVisibility(View.GONE);
			
			final Conference conf = conferences.get(position);
			// Invitations show no checkbox, so only the user's own conferences can be picked for
			// ending or cancelling.
			if (conf.isInvitation()) {
				viewHolder.invitationConferenceMark.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.GONE);
			} else {
				viewHolder.ownConferenceMark.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
			viewHolder.confName.setText(conf.getDescription());
			
			// Start and end are formatted with separate localized patterns and shown as "start -
			// end".
			SimpleDateFormat startDateFormat = new SimpleDateFormat(getResources().getString(R.string.confconflictstartdateformat));
			String confDate = startDateFormat.format(new Date(conf.getStartTimestamp()));
			SimpleDateFormat endDateFormat = new SimpleDateFormat(getResources().getString(R.string.confconflictenddateformat));
			confDate += " - " + endDateFormat.format(new Date(conf.getEndTimestamp()));
			viewHolder.confDate.setText(confDate);
			viewHolder.checkBox.setSelected(false);
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(conferencesToBeCancelled.contains(conf));
			// The listener is replaced on every bind so it always refers to the conference now
			// shown in this row; ticking adds it, unticking removes it.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						conferencesToBeCancelled.add(conf);
					} else {
						conferencesToBeCancelled.remove(conf);
					}
				}
			});		
			
			return convertView;
		}
	
		class ViewHolder {
			TextView confName;
			TextView confDate;
			CheckBox checkBox;
			LinearLayout ownConferenceMark;
			LinearLayout invitationConferenceMark;
		}
			
	}
	
	private Dialog createConfirmDialog(String message, View.OnClickListener okBtnListener) {
		// Generic two-button confirm; Cancel closes it, but the caller's OK listener must close
		// the dialog itself.
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		((TextView)alert.findViewById(R.id.alertTitle)).setText(getString(R.string.alert));
		((TextView)alert.findViewById(R.id.text)).setText(message);
		((Button)alert.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});
		((Button)alert.findViewById(R.id.buttonOk)).setOnClickListener(okBtnListener);
		return alert;
	}

	/**
	 * Holds the selected contacts, raw contacts and groups in one list of Nameable; rows are drawn
	 * by runtime type, and the getSelected* methods split the list back by type.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {
		
        private final List<Nameable> contacts;
        private final Context context; 
        
        public ContactsListAdapter(Context context, int textViewResourceId, List<Nameable> contacts) {
			super(context, textViewResourceId, contacts);
			this.contacts = contacts;
			this.context = context;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
            }
            final Nameable contact = contacts.get(position);
            if (contact != null) {
            	TextView tvcn = (TextView) v.findViewById(R.id.contact_name); 
                TextView tvci = (TextView) v.findViewById(R.id.contact_data);
                
                ImageView iv = (ImageView) v.findViewById(R.id.lgc_user_icon);
                iv.setTag(Integer.valueOf(position));
                // Contacts and raw contacts get the user icon, and anything else gets the group
                // icon; a loaded photo later replaces it.
                if ((contact instanceof Contact) || (contact instanceof RawContact)) {
                	iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
                } else {
                	iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
                }
                // The size of the user icon sets the target size for scaling photos, so photos
                // match the default icon's size.
                final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
                
                Bitmap imageRef = null;
                
                if(tvcn != null && tvci != null) {
                	if (contact instanceof Contact) {
                		Contact c = (Contact) contacts.get(position);
                        tvcn.setText(c.getName());
                        tvci.setText(c.getPhoneNumber());
                        
                        PeopleFacade pFac = new PeopleFacade(CreateNewConferenceNowActivity.this);
                        // Only phone contacts have a photo lookup; their id must be numeric or
                        // Long.parseLong throws. Raw contacts keep the default icon.
                        imageRef = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
                	} else if (contact instanceof RawContact) {
                		RawContact c = (RawContact) contacts.get(position);
                        tvcn.setText(c.getName());
                        tvci.setText(c.getPhoneNumber());
                	} else {
                		Group g = (Group) contacts.get(position);
                        tvcn.setText(g.getName());
                        int nbContacts = g.getAssignedContactsNumber();
                		// Picks the singular label for exactly one member and the plural one for
                		// every other count, zero included.
                		if (nbContacts == 1) {
                			tvci.setText(nbContacts + " " + getString(R.string.contact));
                		} else {
                			tvci.setText(nbContacts + " " + getString(R.string.contacts));
                		}
                		// A missing group image path is looked up once and stored on the group
                		// object, so later binds of the row reuse it; lookup failures are ignored
                		// and leave it null.
                		if (g.getImagePath() == null) {
                			PeopleFacade pFac = new PeopleFacade(context);
                    		try {
                    			g.setImagePath(pFac.getGroupImagePath(g.getId()));
                    		} catch (EasyConferenceException e) {}
                		}
                		
                		BitmapFactory.Options bfo = new BitmapFactory.Options();
                		// A sample size of 4 decodes the group image at a quarter of its width and
                		// height, which keeps memory use low before the later scaling.
                		bfo.inSampleSize = 4;
                		bfo.outWidth = 254;
                		bfo.outHeight = 254;
                		imageRef = BitmapFactory.decodeFile(g.getImagePath(), bfo);
                	} 
                }
                
                final Bitmap contactImage = imageRef;
				if (contactImage != null) {
					// Carries the target view, row position and, for groups only, the image path
					// into the background task.
					class ImageHolder {
						ImageView imageView;
						int position;
						String imagePath;
					}
					final AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = 
							new AsyncTask<ImageHolder, Void, Bitmap> () {
						ImageHolder imageHolder;
						@Override
						protected Bitmap doInBackground(ImageHolder... params) {
							imageHolder = params[0];
							// The target size falls back to 48 by 48 when the icon's bounds have
							// no width or height.
							int imageWidth = 48;
							int imageHeight = 48;
							if (iconRect.width() > 0) {
								imageWidth = iconRect.width();
							}
							if (iconRect.height() > 0) {
								imageHeight = iconRect.height();
							}
							Bitmap scaledImage = Bitmap.createScaledBitmap(contactImage, imageWidth, imageHeight, true);
							// Each intermediate bitmap is recycled as soon as the next one is
							// made, so only the final rounded image stays in memory.
							if (scaledImage != contactImage) contactImage.recycle();
							Bitmap roundedImage = null;
							// Contact photos are only rounded; group images are first turned
							// upright using their file path, then rounded with the same corner
							// radius of 10.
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
							if (Integer.valueOf(imageHolder.position).equals(imageHolder.imageView.getTag())) {
								imageHolder.imageView.setImageBitmap(result);
							}
						}
					};				

					ImageHolder imageHolder = new ImageHolder();
					imageHolder.imageView = iv;
					imageHolder.position = position;
					if (contacts.get(position) instanceof Group) {
						imageHolder.imagePath = ((Group) contacts.get(position)).getImagePath();
					}
					imageLoaderTask.execute(imageHolder);
                }
                
				ImageButton removeBtn = (ImageButton) v.findViewById(R.id.double_line_button);
				// The remove button asks for confirmation before dropping the entry.
				removeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showRemoveEntryAlert(contact);
					}
				});
            }
            return v;
        }
		
		/**
		 * Builds a new list on each call by filtering the backing list by type; changing the
		 * returned list does not change the adapter.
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
		
		/**
		 * Same filtering as getSelectedContacts, keeping raw contacts only.
		 */
		public ArrayList<RawContact> getSelectedRawContacts() {

			ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
			for (Nameable n : contacts) {
				if (n instanceof RawContact) {
					thecontacts.add((RawContact) n);
				}
			}
			return thecontacts;
		}
		
		/**
		 * Same filtering, keeping groups only; these may be partial copies, which is why callers
		 * reload them through PeopleFacade.
		 */
		public ArrayList<Group> getSelectedGroups() {
			ArrayList<Group> thegroups = new ArrayList<Group>();
			for (Nameable n : contacts) {
				if (n instanceof Group) {
					thegroups.add((Group) n);
				}
			}
			return thegroups;
		}
	}
}
