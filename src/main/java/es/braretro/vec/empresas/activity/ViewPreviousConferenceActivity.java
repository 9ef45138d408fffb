/*
 * Shows a stored conference read-only. It takes the conference from the starting intent, puts its
 * start and end into the date and time buttons, and lists its groups, contacts and raw contacts
 * through the nested ContactsListAdapter. When the conference needs server synchronization, a
 * worker thread fetches the server copy and swaps raw contacts for matching phone contacts. It
 * also drops the phone owner's own entry, then replaces the list and saves the conference on the
 * UI thread. The user can delete the conference after a confirmation dialog, clone it into another
 * activity (this one closes when that returns RESULT_OK), or send the listed entries to group
 * creation.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;
import es.braretro.vec.empresas.util.UIUtil;
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ViewPreviousConferenceActivity extends AutoConfigurationActivity {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; it must differ from
	 * ON_CLONE_CONFERENCE only if both are ever used in the same callback.
	 */
	private static final int ON_DELETE_ACTION = 1;
	private Button startDateBtn;
	private Button startTimeBtn;
	private Button endDateBtn;
	private Button endTimeBtn;
	/**
	 * Month fields hold Calendar.MONTH values, which run from 0 to 11; the display methods add 1
	 * before formatting.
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
	private Conference conference;
	private CheckBox alarmCb;
	/**
	 * Spinner labels: index 0 is the "none" entry, and phone calendar i sits at index i + 1.
	 */
	private CharSequence[] calendars;
	private Spinner calendarsSelector;
	/**
	 * True when the layout contains the screenScroller view; the adapter then recomputes the list
	 * height after each change so the list shows fully inside the scrolling body.
	 */
	private boolean onScrollableMode;
	private ListView listView;
	private ContactsListAdapter cla;
	/**
	 * Request code for the clone activity, checked in onActivityResult.
	 */
	private static final int ON_CLONE_CONFERENCE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_conference_scheduled_view);
		// Start empty so the adapter gets a valid list even when the intent carries no conference.
		ArrayList<Group> groups = new ArrayList<Group>(0);
		ArrayList<Contact> contacts = new ArrayList<Contact>(0);
		ArrayList<RawContact> rawContacts = new ArrayList<RawContact>(0);
		alarmCb = (CheckBox) findViewById(R.id.sconference_alarm_check);
		// Initialize date & time
		final Calendar cal = Calendar.getInstance();
		// Defaults are now and one hour later; they are overwritten below whenever a conference
		// arrives in the intent.
		startDateYear = cal.get(Calendar.YEAR);
		startDateMonth = cal.get(Calendar.MONTH);
		startDateDay = cal.get(Calendar.DAY_OF_MONTH);
		startTimeHour = cal.get(Calendar.HOUR_OF_DAY);
		startTimeMinute = cal.get(Calendar.MINUTE);
		endDateYear = startDateYear;
		endDateMonth = startDateMonth;
		endDateDay = startDateDay;
		endTimeHour = startTimeHour + 1;
		endTimeMinute = startTimeMinute;
		// Date and time buttons
		startDateBtn = (Button) findViewById(R.id.start_date_btn);
		startTimeBtn = (Button) findViewById(R.id.start_time_btn);
		endDateBtn = (Button) findViewById(R.id.end_date_btn);
		endTimeBtn = (Button) findViewById(R.id.end_time_btn);
		// Extract the objects passed by the caller intent
		Intent caller = getIntent();
		if (caller != null && caller.getExtras() != null) {
			// The extra must hold a serializable Conference under the key "conference";
			// onCloneConference sends the same object on under another key.
			conference = (Conference) caller.getExtras().getSerializable("conference");
			if (conference != null) {
				// Fill the title
				final TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
				mainTitle.setText(conference.getDescription());
				// Fill the "alarm" check box
				alarmCb.setChecked(conference.hasAlarm());
				// If the conference does NOT contain participants, load the full conference from the conference facade 
				if ((conference.getGroups() == null || conference.getGroups().isEmpty()) && (conference.getContacts() == null || conference.getContacts().isEmpty())) {
					// Load the full conference object including the participants
					ConferenceFacade confFac = new ConferenceFacade(this);
					// Reached only when the passed conference has neither groups nor contacts; if
					// the lookup fails, the partial object from the extra is kept and the failure
					// is logged.
					try {
						conference = confFac.getConference(conference.getId());
					} catch (EasyConferenceException e) {
						DebugLogger.getInstance().warning(getClass(), "onCreate()", "Cannot load conference " + conference.getDescription() + " data.", e);
					}
				}
				// Each participant kind is copied only when non-null, so a conference with missing
				// lists still yields an empty, usable list.
				if (conference.getGroups() != null) {
					groups.addAll(conference.getGroups());
				}
				if (conference.getContacts() != null) {
					contacts.addAll(conference.getContacts());
				}
				if (conference.getRawContacts() != null) {
					rawContacts.addAll(conference.getRawContacts());
				}
				// Fill date & time button labels
				long startTime = conference.getStartTimestamp();
				// The same Calendar instance is reused: first for the start timestamp, then for
				// the end timestamp. Each field is read right after its own setTimeInMillis.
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
				updateStartDateDisplay();
				updateStartTimeDisplay();
				updateEndDateDisplay();
				updateEndTimeDisplay();
				if (conference.isServerSynchronizationRequired()) {
					// Concatenating with "" turns the PBX conference id into the string the sync
					// method expects.
					showSynchronizationInProgressDialog("" + conference.getPbxConferenceId());
				}
			}
		}
		// Entries appear in the list in this order: groups first, then contacts, then raw
		// contacts.
		List<Nameable> people = new ArrayList<Nameable>();
		people.addAll(groups);
		people.addAll(contacts);
		people.addAll(rawContacts);
		// Populates the listview with the people assigned to the conference
		listView = (ListView) findViewById(R.id.cncslistview);
		cla = new ContactsListAdapter(this, R.layout.cncs_contacts_list, people);
		listView.setAdapter(cla);
		// Registers the layout in which the listview is included
		View bodyLayout = findViewById(R.id.screenScroller);
		onScrollableMode = bodyLayout != null;
		DebugLogger.getInstance().debug(getClass(), "onCreate(", "Scroll mode: " + onScrollableMode);
		// Calendar selector
		ConferenceFacade confFac = new ConferenceFacade(this);
		CharSequence[] phoneCalendars = confFac.getCalendars();
		// With two phone calendars, the array has length 3 and holds the "none" label followed by
		// both calendar names.
		calendars = new CharSequence[phoneCalendars.length + 1];
		calendars[0] = getString(R.string.noone); 
		for (int i = 0; i < phoneCalendars.length; i++) {
			calendars[i + 1] = phoneCalendars[i];
		}
		calendarsSelector = (Spinner) findViewById(R.id.calendars);
		final ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, calendars);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarsSelector.setAdapter(spinnerAdapter);
		try {
			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Retrieved calendar value: " + conference.getCalendarId());
			// If no calendar name matches, calendarIndex stays 0 and the spinner shows "none"; if
			// several match, the last match wins.
			String previousSelectedCalendarName = confFac.getCalendarName(conference.getCalendarId());
			int calendarIndex = 0;
			for (int i = 0; i < calendars.length; i++) {
				if (calendars[i].equals(previousSelectedCalendarName)) {
					calendarIndex = i;
				}
			}
			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Retrieved calendar: " + calendars[calendarIndex]);
			calendarsSelector.setSelection(calendarIndex);
		} catch (NumberFormatException nfe) {
			DebugLogger.getInstance().warning(getClass(), "onCreate()", "Cannot retrieve calendar id. Reason: " + nfe.getMessage() + ". No phone calendar assigned.");
		}
		// The spinner and the participants button are disabled because a previous conference is
		// only viewed here.
		calendarsSelector.setEnabled(false);
		final ImageButton participantsBtn = (ImageButton) findViewById(R.id.sconference_people_btn);
		participantsBtn.setEnabled(false);
		ImageButton groupBtn = (ImageButton) findViewById(R.id.sconference_group_btn);
		groupBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The getSelected methods build new lists and never return null. This branch
				// therefore runs whenever the adapter holds at least one entry of any kind.
				if ((cla.getSelectedContacts() != null && cla.getSelectedContacts().size() > 0) ||
					(cla.getSelectedRawContacts() != null && cla.getSelectedRawContacts().size() > 0) ||	
					(cla.getSelectedGroups() != null && cla.getSelectedGroups().size() > 0)) {
					// Create new group activity intent
					Intent groupIntent = new Intent(ViewPreviousConferenceActivity.this, CreateNewGroupActivity.class);
					// The extra lists contacts first, then groups, then raw contacts, all as
					// Nameable.
					ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(cla.getSelectedContacts());
					allContactEntries.addAll(cla.getSelectedGroups());
					allContactEntries.addAll(cla.getSelectedRawContacts());
					groupIntent.putExtra("groupContacts", allContactEntries);
					startActivity(groupIntent);
				}
				else {
					Toast.makeText(ViewPreviousConferenceActivity.this, getString(R.string.errorcreategroupnocontacts), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Delete conference button
		Button delConfBtn = (Button) findViewById(R.id.view_delete_conference_btn);
		delConfBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// On the first call for this id, showDialog builds the dialog through
				// onCreateDialog; the activity then keeps and reuses that dialog.
				showDialog(ON_DELETE_ACTION);
			}
		});
		// Clone conference button
		Button cloneConfBtn = (Button) findViewById(R.id.cncclone_conference_btn);
		cloneConfBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onCloneConference();
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids yield null, so the activity shows no dialog for them.
		Dialog dialog = null;
		switch (id) {
			case ON_DELETE_ACTION:
				dialog = createDeleteConfirmDialog();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}
	
	private Dialog createDeleteConfirmDialog() {
		// A title-less Dialog with a custom alert layout; the same layout is reused by
		// showSynchronizationErrorDialog.
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		TextView alertTitle = (TextView) alert
				.findViewById(R.id.alertTitle);
		alertTitle.setText(getString(R.string.alert));
		TextView alertText = (TextView) alert.findViewById(R.id.text);
		alertText.setText(R.string.deleteconference);
		// Set the button listener
		Button cancelbtn = (Button) alert.findViewById(R.id.buttonCancel);
		cancelbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Cancel only closes the dialog; the conference is left untouched.
				alert.cancel();
			}
		});
		Button okbtn = (Button) alert.findViewById(R.id.buttonOk);
		okbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The dialog is dismissed before deleting, so it is gone even if deletion fails
				// and a toast appears.
				alert.dismiss();
				onDeleteConference();
			}
		});
		return alert;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The clone activity reports RESULT_OK when it finishes successfully, and this view then
		// closes too; any other result keeps it open.
		if (requestCode == ON_CLONE_CONFERENCE && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Formats as day/month/year with two-digit day and month. Month value 8 becomes "09", while
	 * value 9 becomes "10" with no padding.
	 */
	private void updateStartDateDisplay() {
		String dy = "" + startDateYear;
		String dm = "" + (startDateMonth + 1);
		if (startDateMonth < 9) {
			dm = "0" + dm;
		}
		String dd = "" + startDateDay;
		if (startDateDay < 10) {
			dd = "0" + dd;
		}
		startDateBtn.setText(dd + "/" + dm + "/" + dy);
	}

	/**
	 * Pads hour and minute to two digits: hour 9 and minute 5 give "09:05".
	 */
	private void updateStartTimeDisplay() {
		String sth = "" + startTimeHour;
		if (startTimeHour < 10) {
			sth = "0" + sth;
		}
		String stm = "" + startTimeMinute;
		if (startTimeMinute < 10) {
			stm = "0" + stm;
		}
		startTimeBtn.setText(sth + ":" + stm);
	}

	/**
	 * Same formatting as updateStartDateDisplay, applied to the end fields.
	 */
	private void updateEndDateDisplay() {
		String dy = "" + endDateYear;
		String dm = "" + (endDateMonth + 1);
		if (endDateMonth < 9) {
			dm = "0" + dm;
		}
		String dd = "" + endDateDay;
		if (endDateDay < 10) {
			dd = "0" + dd;
		}
		endDateBtn.setText(dd + "/" + dm + "/" + dy);
	}

	/**
	 * Same formatting as updateStartTimeDisplay, applied to the end fields.
	 */
	private void updateEndTimeDisplay() {
		String eth = "" + endTimeHour;
		if (endTimeHour < 10) {
			eth = "0" + eth;
		}
		String etm = "" + endTimeMinute;
		if (endTimeMinute < 10) {
			etm = "0" + etm;
		}
		endTimeBtn.setText(eth + ":" + etm);
	}
	
	/**
	 * On success, RESULT_OK goes back to the caller and the activity closes. On
	 * EasyConferenceException, the message appears in a toast and the view stays open.
	 */
	private void onDeleteConference() {
		ConferenceFacade confFac = new ConferenceFacade(this);
		try {
			confFac.deleteConference(conference);
			setResult(Activity.RESULT_OK);
			finish();
		} catch (EasyConferenceException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void onCloneConference() {
		// clone activity intent
		Intent intent = new Intent(this, CreateNewConferenceScheduledActivity.class);
		intent.putExtra("conferenceToClone", conference);
		startActivityForResult(intent, ON_CLONE_CONFERENCE);
		
	}
	
	/**
	 * Shows a progress dialog and starts a plain thread for the server call. All view and adapter
	 * changes go back through runOnUiThread, because the worker must not touch them.
	 */
	protected void showSynchronizationInProgressDialog(final String pbxConferenceId) {
		DebugLogger.getInstance().debug(getClass(), "showSynchronizationInProgressDialog()", "Synchronizing conference : " + pbxConferenceId);
		final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
		connectingDialog.setTitle(getString(R.string.conferencesyncinprogresstitle));
		connectingDialog.setMessage(getString(R.string.conferencesyncinprogress));
		connectingDialog.show();
		// Start time of the sync, used below to decide whether to hold the dialog a moment longer.
		final long starttime = System.currentTimeMillis();
		Thread worker = new Thread(new Runnable() {

			public void run() {
				// Retrieve conference details from the PBX
				try {
					ConferenceFacade confFac = new ConferenceFacade(ViewPreviousConferenceActivity.this);
					Conference updConference = confFac.getConferenceFromServer(pbxConferenceId);
					// load full contact data & match them with server sync details
					final ArrayList<Nameable> syncContacts = new ArrayList<Nameable>(updConference.getContacts());
					ArrayList<Nameable> rawContactsToRemove = new ArrayList<Nameable>();
					ArrayList<Nameable> contactsToAdd = new ArrayList<Nameable>();
					syncContacts.addAll(updConference.getRawContacts());
					Nameable myOwnContact = null;
					PeopleFacade fac = new PeopleFacade(ViewPreviousConferenceActivity.this);
					// Raw contacts for which convertToContact finds a phone contact are queued for
					// swapping, unless their number is the owner's. Any entry with the owner's
					// number is remembered, and the last such entry wins.
					for (Nameable n : syncContacts) {
						String phoneNumber = "";
						if (n instanceof Contact) {
							phoneNumber = ((Contact) n).getPhoneNumber();
						}
						else if (n instanceof RawContact) {
							RawContact rc = (RawContact) n;
							phoneNumber = rc.getPhoneNumber();
							// If exists a contact whose phone number matches the give raw contact, swap them
							Contact c = fac.convertToContact(rc);
							if (c != null && !fac.isPhoneOwner(phoneNumber)) {
								rawContactsToRemove.add(rc);
								contactsToAdd.add(c);
							}
						}
						if (fac.isPhoneOwner(phoneNumber)) {
							myOwnContact = n;
						}
					}
					// Removals and additions run after the loop, because changing syncContacts
					// inside the for-each loop would throw ConcurrentModificationException.
					if (myOwnContact != null) {
						// List.remove drops only the first occurrence of the owner's entry.
						syncContacts.remove(myOwnContact);
					}
					// Swapped contacts are appended at the end, so a converted contact moves from
					// its raw contact's position to the tail of the list.
					for (Iterator<Nameable> it = rawContactsToRemove.iterator(); it.hasNext();) {
						Nameable toRemove = it.next();
						syncContacts.remove(toRemove);
					}
					for (Iterator<Nameable> it = contactsToAdd.iterator(); it.hasNext();) {
						Nameable toAdd = it.next();
						syncContacts.add(toAdd);
					}
					long endtime = System.currentTimeMillis();
					// If the sync took under 15000 ms, the dialog stays one more second. A 2000 ms
					// sync shows it for about 3000 ms, while a 16000 ms sync adds no wait.
					if (endtime - starttime < 15000) {
						// keep the progress dialog visible one more second
						try {
							Thread.sleep(1000);
						} catch (InterruptedException iex) {
							// NOP
						}
					}
					// The adapter, the conference update and the dialog must be handled on the UI
					// thread, so the results are posted there.
					ViewPreviousConferenceActivity.this.runOnUiThread(new Runnable() {

						public void run() {
							// update the whole list
							cla.updateAll(syncContacts);
							// Update conference info
							onUpdateConference();
							// The dialog is dismissed only after the list and the stored
							// conference are updated.
							connectingDialog.dismiss();
						}
					});
				} catch (final EasyConferenceException ecex) {
					// On failure, the error is logged, the dialog is closed and an error dialog is
					// shown; its OK button also closes this activity.
					DebugLogger.getInstance().error(getClass(), "showSynchronizationInProgressDialog()", ecex.getMessage(), ecex);
					// inform the user
					ViewPreviousConferenceActivity.this.runOnUiThread(new Runnable() {

						public void run() {
							connectingDialog.dismiss();
							showSynchronizationErrorDialog(ecex);
						}
					});
				}
			}
		});
		worker.start();
	}

	protected void showSynchronizationErrorDialog(EasyConferenceException ecex) {
		// Display synchronization error
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);
		// The shown text comes from the message manager under the "errorsyncconference" key, not
		// from the exception.
		String message = ServerErrorMessageManager.getInstance(this).getErrorMessage("errorsyncconference");
		TextView alertTitle = (TextView) alert
				.findViewById(R.id.alertTitle);
		alertTitle.setText(getString(R.string.alert));
		TextView alertText = (TextView) alert.findViewById(R.id.text);
		alertText.setText(message);
		// Only Ok button
		Button cancelbtn = (Button) alert.findViewById(R.id.buttonCancel);
		// The cancel button is hidden so the only way out is OK, which also finishes the activity.
		cancelbtn.setVisibility(View.GONE);
		// Set the button listener
		Button okbtn = (Button) alert.findViewById(R.id.buttonOk);
		okbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The dialog is closed first and then the activity, so the user returns to the
				// caller.
				alert.cancel();
				ViewPreviousConferenceActivity.this.finish();
			}
		});
		alert.show();
	}

	/**
	 * Each group in the adapter is reloaded by id; a group that fails to load is logged and left
	 * out. Contacts and raw contacts come straight from the adapter. The result is then saved with
	 * updateConference(conference, true), and a save failure is only logged.
	 */
	private void onUpdateConference() {
		// NOTE: original conference contacts & groups may not be properly loaded => Recall if needed
		List<Group> selectedGroups = cla.getSelectedGroups();
		ArrayList<Group> loadedGroups = new ArrayList<Group>();
		PeopleFacade pFac = new PeopleFacade(this);
		for (Group g : selectedGroups) {
			try {
				g = pFac.getGroup(g.getId());
				loadedGroups.add(g);
			} catch (EasyConferenceException e) {
				DebugLogger.getInstance().error(getClass(), "onUpdateConference()", e.getMessage(), e);
			}
		}
		conference.setGroups(loadedGroups);
		conference.setContacts(cla.getSelectedContacts());
		conference.setRawContacts(cla.getSelectedRawContacts());
		ConferenceFacade confFac = new ConferenceFacade(this);
		try {
			confFac.updateConference(conference, true);
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(getClass(), "onUpdateConference()", e.getMessage(), e);
		}
	}
	
	/**
	 * Passes its list to ArrayAdapter, which keeps that same list. The contacts field and the
	 * adapter therefore share one backing list, so super.add and super.remove change contacts too.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {
	
		private Context context;
		private List<Nameable> contacts;
		
		public ContactsListAdapter(Context context, int textViewResourceId, List<Nameable> contacts) {
			super(context, textViewResourceId, contacts);
			this.context = context;
			this.contacts = contacts;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only new rows are inflated and disabled, since rows
			// here are display-only.
			View v = convertView;	
			if (v == null) {
				final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
				v.setEnabled(false);
			}
			// Null entries return the row unchanged, so a recycled row keeps its old content.
			final Nameable contact = contacts.get(position);
			if (contact != null) {
				// Selects the sub views: name and phone number
				TextView tvcn = (TextView) v.findViewById(R.id.contact_name);
				TextView tvci = (TextView) v.findViewById(R.id.contact_data);
				final ImageView iv = (ImageView) v.findViewById(R.id.lgc_user_icon);
				// Sets the showing icon
				if (contact instanceof Contact || contact instanceof RawContact) {
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
				} else {
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
				}
				iv.setTag(null);
				// Sets the sub views content
				Bitmap imageRef = null;
				if (tvcn != null && tvci != null) {
					if (contact instanceof Contact) {
						Contact c = (Contact) contacts.get(position);
						// A contact named "EMPTY" shows its phone number on both lines instead of
						// the name.
						if ("EMPTY".equals(c.getName())) {
							tvcn.setText(c.getPhoneNumber());
						} else {
							tvcn.setText(c.getName());
						}
						tvci.setText(c.getPhoneNumber());
						PeopleFacade pFac = new PeopleFacade(ViewPreviousConferenceActivity.this);
						// The contact id must parse as a long; a non-numeric id throws
						// NumberFormatException from getView.
						imageRef = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
					}
					else if (contact instanceof RawContact) {
						RawContact c = (RawContact) contacts.get(position);
						tvcn.setText(c.getName());
						tvci.setText(c.getPhoneNumber());
					}
					else {
						Group g = (Group) contacts.get(position);
						tvcn.setText(g.getName());
						// One contact gives "1 contact"; zero or several use the plural string,
						// such as "3 contacts".
						int nbContacts = g.getAssignedContactsNumber();
						if (nbContacts == 1) {
							tvci.setText(nbContacts + " " + getString(R.string.contact));
						} else {
							tvci.setText(nbContacts + " " + getString(R.string.contacts));
						}
						// The image path is looked up once and cached in the Group object, so
						// later getView calls skip the lookup; on failure it stays null.
						if (g.getImagePath() == null) {
							PeopleFacade pFac = new PeopleFacade(context);
							try {
								String imgPath = pFac.getGroupImagePath(g.getId());
								g.setImagePath(imgPath);
							} catch (EasyConferenceException e) {
								// image path stays unset
							}
						}
						BitmapFactory.Options bfo = new BitmapFactory.Options();
						// inSampleSize 4 decodes at a quarter of the width and height. decodeFile
						// returns null for a null or unreadable path, and no image task is then
						// started.
						bfo.inSampleSize = 4;
						bfo.outWidth = 254;
						bfo.outHeight = 254;
						imageRef = BitmapFactory.decodeFile(g.getImagePath(), bfo); 
					}
				}
				// The user icon's bounds give the target size for photos, so they match the
				// placeholder icons.
				final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
				final Bitmap contactImage = imageRef;
				// Rounds the corner and add semitransparent border to the bitmap in a new thread
				if (contactImage != null) {
					// Links a task to the row it was started for; the tag check in onPostExecute
					// compares this exact object.
					class ImageHolder {
						String imagePath;
						ImageView imageView;
						int position;
					}
					AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {
						ImageHolder imageHolder;
						@Override
						protected Bitmap doInBackground(ImageHolder... params) {
							imageHolder = params[0];
							// 48 by 48 is used when the icon bounds report zero width or height.
							int imageWidth = 48;
							int imageHeight = 48;
							if (iconRect.width() > 0) {
								imageWidth = iconRect.width();
							}
							if (iconRect.height() > 0) {
								imageHeight = iconRect.height();
							}
							// The source bitmap is recycled only when createScaledBitmap returned
							// a new bitmap; if no scaling was needed, it may return the same
							// instance.
							final Bitmap scaledImage = Bitmap.createScaledBitmap(contactImage, imageWidth, imageHeight, true);
							if (scaledImage != contactImage) {
								contactImage.recycle();
							}
							final Bitmap roundedImage;
							// Only group images carry a path, and they are rotated by ImageHelper
							// using that path before rounding; contact photos are only rounded.
							// Each intermediate bitmap is recycled once the next one exists.
							if (imageHolder.imagePath == null) {
								roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(scaledImage, 10);
								scaledImage.recycle();
							} else {
								final Bitmap orientedImage = ImageHelper.getImageVerticalOriented(scaledImage, imageHolder.imagePath);
								scaledImage.recycle();
								roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder(orientedImage, 10);
								orientedImage.recycle();
							}
							return roundedImage;
						}
						// The result is applied only when the row's tag is still this task's
						// holder. If the row was recycled for another position meanwhile, the
						// bitmap is not shown.
						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							// Check the position of the view corresponds to the requested icon
							if (imageHolder.imageView.getTag() == imageHolder) {
								// Sets the dinamically generated images for the contacts
								imageHolder.imageView.setImageBitmap(result);
							}
						}
					};
					ImageHolder imageHolder = new ImageHolder();
					imageHolder.imageView = iv;
					imageHolder.position = position;
					// The tag is set before the task runs, so onPostExecute can tell whether the
					// row still belongs to this position.
					iv.setTag(imageHolder);
					if (contacts.get(position) instanceof Group) {
						imageHolder.imagePath = ((Group) contacts.get(position)).getImagePath();
					}
					imageLoaderTask.execute(imageHolder);
				}
				ImageButton removeBtn = (ImageButton) v.findViewById(R.id.double_line_button);
				// Rows are display-only, so the per-row remove button is disabled.
				removeBtn.setEnabled(false);
			}
			return v;
		}
		
		/**
		 * Returns a new list each call, in list order, holding every Contact in the adapter;
		 * nothing is actually selected here.
		 */
		public ArrayList<Contact> getSelectedContacts() {
			ArrayList<Contact> thecontacts = new ArrayList<Contact>();
			for (Iterator<Nameable> it = contacts.iterator(); it.hasNext();) {
				Nameable n = it.next();
				if (n instanceof Contact)
					thecontacts.add((Contact) n);
			}
			return thecontacts;
		}
		
		/**
		 * Same scan as getSelectedContacts, keeping RawContact entries.
		 */
		public ArrayList<RawContact> getSelectedRawContacts() {
			ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();
			for (Iterator<Nameable> it = contacts.iterator(); it.hasNext();) {
				Nameable n = it.next();
				if (n instanceof RawContact)
					thecontacts.add((RawContact) n);
			}
			return thecontacts;
		}
		
		/**
		 * Same scan, keeping Group entries; onUpdateConference reloads these before saving.
		 */
		public ArrayList<Group> getSelectedGroups() {
			ArrayList<Group> thegroups = new ArrayList<Group>();
			for (Iterator<Nameable> it = contacts.iterator(); it.hasNext();) {
				Nameable n = it.next();
				if (n instanceof Group)
					thegroups.add((Group) n);
			}
			return thegroups;
		}
		
		/**
		 * In scroll mode, the list height is recomputed after each change so the list inside the
		 * scrolling layout shows every row.
		 */
		@Override
		public void add(Nameable object) {
			super.add(object);
			if (onScrollableMode) {
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
		}
		
		@Override
		public void remove(Nameable object) {
			super.remove(object);
			if (onScrollableMode) {
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}	
		}
		
		/**
		 * Adds through super.add so the height is recomputed once after the loop, not once per
		 * entry.
		 */
		public void addAll(List<Nameable> contactsList) {
			for (Iterator<Nameable> it = contactsList.iterator(); it.hasNext();) {
				Nameable nameable = it.next();
				super.add(nameable);
			}
			if (onScrollableMode) {
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
		}
		
		public void removeAll() {
			// Iterate over a copy: the adapter removes from the same backing list
			for (Iterator<Nameable> it = new ArrayList<Nameable>(contacts).iterator(); it.hasNext();) {
				Nameable nameable = it.next();
				super.remove(nameable);
			}
			// Clears anything the removal loop left behind, then recomputes the height once.
			contacts.clear();
			if (onScrollableMode) {
				UIUtil.setListViewHeightBasedOnChildren(listView);
			}
		}
		
		/**
		 * Replaces the whole content: removeAll empties the shared list before addAll refills it
		 * from contactsList.
		 */
		public void updateAll(List<Nameable> contactsList) {
			removeAll();
			addAll(contactsList);
		}
	}
}
