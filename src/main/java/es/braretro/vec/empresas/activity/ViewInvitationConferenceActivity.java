/*
 * Shows a received conference invitation, mostly read-only. onCreate takes the serialized
 * Conference from the launching intent and reloads it by id if it carries no groups or contacts.
 * It then cancels its notification, drops the user's own entry, turns raw contacts that match
 * phone contacts into contacts, and makes sure the owner is listed. It fills the title, the date
 * and time buttons, the alarm checkbox, the calendar spinner and a ContactsListAdapter holding
 * groups, contacts and raw contacts. Spinner and alarm changes are saved through
 * onUpdateInvitationConference only while the conference has not ended, and the join button dials
 * the conference number only while it is in progress.
 */
package es.braretro.vec.empresas.activity;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.integration.AutoConfigurationProxy;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.UIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * isApplicationAvailable and showApplicationNotAvailableDialog, called at the end of onCreate, are
 * not defined here and come through AutoConfigurationActivity.
 */
public class ViewInvitationConferenceActivity extends
		AutoConfigurationActivity {

	private ListView listView;
	private ContactsListAdapter cla;
	/**
	 * Months follow Calendar.MONTH and are zero-based; the display methods add one before
	 * printing.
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
	 * True when the layout contains a screenScroller view; in that mode the list height is
	 * recomputed from its rows whenever rows change.
	 */
	private boolean onScrollableMode;
	
	private Button startDateBtn;
	private Button startTimeBtn;
	private Button endDateBtn;
	private Button endTimeBtn;
	private CheckBox alarmCb;
	
	private Conference conference;
	private static final int ON_DELETE_ACTION = 1;
	/**
	 * Index 0 holds the "noone" label and the phone calendars follow, shifted by one, so spinner
	 * index 0 means no calendar.
	 */
	private CharSequence[] calendars;
	private Spinner calendarsSelector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_conference_invitation_view);

		// These start empty so that, without a conference extra, the adapter still gets a valid
		// empty list.
		ArrayList<Group> groups = new ArrayList<Group>(0);
		ArrayList<Contact> contacts = new ArrayList<Contact>(0);
		ArrayList<RawContact> rawContacts = new ArrayList<RawContact>(0);
		alarmCb = (CheckBox) findViewById(R.id.sconference_alarm_check);
		
		Calendar cal = Calendar.getInstance();
		// Captured once here and reused below to decide whether the spinner, the alarm and the
		// join button react, so those decisions reflect the moment the screen opened.
		final long now = cal.getTimeInMillis();
		startDateYear = cal.get(Calendar.YEAR);
		startDateMonth = cal.get(Calendar.MONTH);
		startDateDay = cal.get(Calendar.DAY_OF_MONTH);
		startTimeHour = cal.get(Calendar.HOUR_OF_DAY);
		startTimeMinute = cal.get(Calendar.MINUTE);
		
		endDateYear = startDateYear;
		endDateMonth = startDateMonth;
		endDateDay = startDateDay;

		// Default end is the same date with the hour incremented; these defaults are replaced by
		// the conference timestamps whenever a conference is present.
		endTimeHour = startTimeHour + 1;
		endTimeMinute = startTimeMinute;
		
		startDateBtn = (Button) findViewById(R.id.start_date_btn);
		startTimeBtn = (Button) findViewById(R.id.start_time_btn);
		endDateBtn = (Button) findViewById(R.id.end_date_btn);
		endTimeBtn = (Button) findViewById(R.id.end_time_btn);
		
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			conference = (Conference) intent.getExtras().getSerializable(
					"conference");
			// A conference with neither groups nor contacts (null or empty) is reloaded by id; if
			// loading fails the serialized copy is kept and only a warning is logged.
			if (conference != null && (conference.getGroups() == null || conference.getGroups()
					.isEmpty())
					&& (conference.getContacts() == null || conference
							.getContacts().isEmpty())) {
				ConferenceFacade confFac = new ConferenceFacade(this);
				try {
					conference = confFac.getConference(conference.getId());
				} catch (EasyConferenceException e) {
					DebugLogger.getInstance().warning(getClass(), "onCreate()",
							"Cannot load conference " + conference.getDescription() + " data.",
							e);
				}
			}
			if (conference != null) {
			// The notification is cancelled on a separate thread, using the conference id narrowed
			// to int as the notification id.
			Thread t = new Thread(new Runnable() {
				public void run() {
					NotificationManager notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
					notificationManager.cancel((int) conference.getId());
				}
			});

			t.start();

			PeopleFacade pFac = new PeopleFacade(this);
			try {
				LoginFacade lFac = new LoginFacade(this);
				// The user's number is compared with COUNTRY_CODE prepended to each stored number,
				// so stored numbers are expected without that prefix.
				String myPhoneNumber = lFac.getUserData().getPhoneNumber();
				Nameable ownContact = null;
				Collection<Contact> cs = conference.getContacts();
				// The loop only records the match (the last one wins); removal happens after the
				// loop because removing from cs while iterating it would break the iteration.
				for (Contact c : cs) {
					DebugLogger.getInstance().debug(getClass(), "onCreate()",
					"Checking own contact: " + myPhoneNumber + "=?" + AutoConfigurationProxy.COUNTRY_CODE + c.getPhoneNumber());
					if (myPhoneNumber.equals(AutoConfigurationProxy.COUNTRY_CODE + c.getPhoneNumber())) {
						ownContact = c;
					}
				}
				if (ownContact != null) {
					DebugLogger.getInstance().debug(getClass(), "onCreate()",
					"Removing own contact: " + ownContact);
					cs.remove(ownContact);
				} else {
					Collection<RawContact> rcs = conference.getRawContacts();
					Collection<RawContact> rawContactsToRemove = new ArrayList<RawContact>();
					for (RawContact c : rcs) {
						DebugLogger.getInstance().debug(getClass(), "onCreate()",
						"Checking own raw contact: " + myPhoneNumber + "=?" + AutoConfigurationProxy.COUNTRY_CODE + c.getPhoneNumber());
						if (myPhoneNumber.equals(AutoConfigurationProxy.COUNTRY_CODE + c.getPhoneNumber())) {
							ownContact = c;
						} else {
							DebugLogger.getInstance().debug(getClass(), "onCreate()",
							"Checking raw contact to convert: " + c);
							// Checks if raw contact should be a contact
							Contact ctct = pFac.convertToContact(c.getPhoneNumber());
							if (ctct != null) {
								rawContactsToRemove.add(c);
								DebugLogger.getInstance().debug(getClass(), "onCreate()",
								"Converted to: " + ctct);
								conference.addContact(ctct);
							}
						}
					}
					if (ownContact != null) {
						DebugLogger.getInstance().debug(getClass(), "onCreate()",
						"Removing own raw contact: " + ownContact);
						rcs.remove(ownContact);
					}
					for (RawContact toRemove : rawContactsToRemove) {
						conference.removeRawContact(toRemove);
					}
				}
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(getClass(), "onCreate()",
						"Error removing own contact...", ece);
			}
			// The owner string is compared with stored numbers as-is, without the country code; if
			// it matches neither list, the owner is added as a contact when convertible or else as
			// a new raw contact, so the owner row always has a place to show its icon.
			String confOwnerTlf = conference.getOwner();
			boolean ownerDataFound = false;
			for (Contact c : conference.getContacts()) {
				if (confOwnerTlf.equals(c.getPhoneNumber())) {
					ownerDataFound = true;
				}
			}
			if (!ownerDataFound) {
				for (RawContact c : conference.getRawContacts()) {
					if (confOwnerTlf.equals(c.getPhoneNumber())) {
						ownerDataFound = true;
					}
				}
			}
			if (!ownerDataFound) {
				try {
					Contact c = pFac.convertToContact(confOwnerTlf);
					if (c != null) {
						DebugLogger.getInstance().debug(getClass(), "onCreate()",
					"Adding conf owner (" + confOwnerTlf + ") as contact...");
						conference.addContact(c);
					} else {
						DebugLogger.getInstance().debug(getClass(), "onCreate()",
					"Adding conf owner (" + confOwnerTlf + ") as raw contact...");
						conference.addRawContact(new RawContact(confOwnerTlf));
					}
				} catch (EasyConferenceException ece) {
					DebugLogger.getInstance().error(getClass(), "onCreate()",
							"Error adding conference owner contact...", ece);
				}
			}


			TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
			mainTitle.setText(conference.getDescription());
			alarmCb.setChecked(conference.hasAlarm());

			if (conference.getGroups() != null) {
				groups.addAll(conference.getGroups());
			}
			if (conference.getContacts() != null) {
				contacts.addAll(conference.getContacts());
			}
			if (conference.getRawContacts() != null) {
				rawContacts.addAll(conference.getRawContacts());
			}

			DebugLogger.getInstance().debug(getClass(), "onCreate()",
			"Raw contacts (" + rawContacts.size() + "): " + rawContacts);

			// Timestamps overwrite the "now" defaults before the four buttons are refreshed.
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
			
			updateStartDateDisplay();
			updateStartTimeDisplay();
			updateEndDateDisplay();
			updateEndTimeDisplay();

			}
		}

		// This order (groups, then contacts, then raw contacts) is the display order of the list.
		List<Nameable> people = new ArrayList<Nameable>();
		people.addAll(groups);
		people.addAll(contacts);
		people.addAll(rawContacts);
		listView = (ListView) findViewById(R.id.cncslistview);
		cla = new ContactsListAdapter(this,
				R.layout.cncs_contacts_list, people);
		listView.setAdapter(cla);
		
		onScrollableMode = findViewById(R.id.screenScroller) != null;

		DebugLogger.getInstance().debug(getClass(), "onCreate(",
				"Scroll mode: " + onScrollableMode);

		ConferenceFacade confFac = new ConferenceFacade(
				this);
		CharSequence[] phoneCalendars = confFac.getCalendars();
		// For example, two phone calendars give an array of length three: the "noone" label
		// followed by both names.
		calendars = new CharSequence[phoneCalendars.length + 1];
		calendars[0] = getString(R.string.noone);
		for (int i = 0; i < phoneCalendars.length; i++) {
			calendars[i+1] = phoneCalendars[i];
		}
		
		calendarsSelector = (Spinner) findViewById(R.id.calendars);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, calendars);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarsSelector.setAdapter(spinnerAdapter);
		try {
			DebugLogger.getInstance().debug(getClass(), "onCreate()",
					"Retrieved calendar value: "
							+ (conference != null ? conference.getCalendarId() : null));
			// With no conference the name stays null, equals never matches and the selection
			// remains index 0; the last matching index wins when names repeat.
			String previousSelectedCalendarName = conference != null
					? confFac.getCalendarName(conference.getCalendarId()) : null;
			int calendarIndex = 0;
			for (int i = 0; i < calendars.length; i++) {
				if (calendars[i].equals(previousSelectedCalendarName)) {
					calendarIndex = i;
				}
			}
			DebugLogger.getInstance().debug(getClass(), "onCreate()",
					"Retrieved calendar: "
							+ calendars[calendarIndex]);
			calendarsSelector.setSelection(calendarIndex);
		} catch (NumberFormatException nfe) {
			DebugLogger.getInstance().warning(getClass(), "onCreate()",
					"Cannot retrieve calendar id. Reason: "
							+ nfe.getMessage() + ". No phone calendar assigned.");
		}
		// Edits are blocked when there is no conference or it has already ended; otherwise
		// listeners save every spinner or checkbox change immediately.
		if (conference == null || conference.getEndTimestamp() < now) {
			this.calendarsSelector.setEnabled(false);
		} else {
			// Android spinners usually report their initial selection once laid out, so this can
			// trigger one save without any user action.
			calendarsSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					onUpdateInvitationConference();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Alarm listener
			alarmCb.setEnabled(true);
			alarmCb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					onUpdateInvitationConference();
				}
			});
		}
		// Listeners
		ImageButton groupBtn = (ImageButton) findViewById(R.id.sconference_group_btn);
		groupBtn.setOnClickListener(new View.OnClickListener() {

			// Requires at least one entry of any kind; the adapter's getSelected* methods return
			// every listed entry of that type, not a user selection.
			public void onClick(View v) {
				// Checks that there's at least one contact or group in the
				// conference
				if ((cla.getSelectedContacts() != null && cla
						.getSelectedContacts().size() > 0)
						|| (cla.getSelectedRawContacts() != null && cla
								.getSelectedRawContacts().size() > 0)
						|| (cla.getSelectedGroups() != null && cla
								.getSelectedGroups().size() > 0)) {
					Intent groupIntent = new Intent(
							ViewInvitationConferenceActivity.this,
							CreateNewGroupActivity.class);
					// Passed in the order contacts, groups, raw contacts, which differs from the
					// list's display order.
					ArrayList<Nameable> allContactEntries = new ArrayList<Nameable>(
							cla.getSelectedContacts());
					allContactEntries.addAll(cla.getSelectedGroups());
					allContactEntries.addAll(cla.getSelectedRawContacts());
					groupIntent.putExtra("groupContacts", allContactEntries);
					startActivity(groupIntent);
				} else {
					Toast toast = Toast.makeText(
							ViewInvitationConferenceActivity.this,
							getString(R.string.errorcreategroupnocontacts),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		Button joinConfBtn = (Button) findViewById(R.id.view_join_conference_btn);
		// Without a conference both times are zero, so the join button is disabled; with one,
		// joining needs now strictly between start and end.
		long confStartTime = conference != null ? conference.getStartTimestamp() : 0;
		long confEndTime = conference != null ? conference.getEndTimestamp() : 0;
		if (confStartTime < now && confEndTime > now) {
			joinConfBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					onJoinConference();
					
				}
			});
		} else {
			joinConfBtn.setEnabled(false);
		}

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Shows application is not available
		showApplicationNotAvailableDialog(
				(ViewGroup) findViewById(R.id.layout_main),
				!isApplicationAvailable());
		
		// Keeps the list height fitted to its children in scroll mode
		if (onScrollableMode) {
			// Rows are attached and detached as the list lays out, so resizing on every change
			// keeps the whole list visible inside the outer scroller.
			listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				public void onChildViewRemoved(View parent, View child) {
					UIUtil.setListViewHeightBasedOnChildren(listView);
				}
				public void onChildViewAdded(View parent, View child) {
					UIUtil.setListViewHeightBasedOnChildren(listView);
				}
			});
		}
	}
	
	/**
	 * Formats dd/mm/yyyy; because the month is zero-based, the test "< 9" pads display months 1 to
	 * 9, e.g. index 8 gives "09" and index 9 gives "10".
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
		startDateBtn.setText(
	            dd + "/"
	            + dm + "/"
	            + dy);
	}
	
	/**
	 * Formats HH:mm with zero padding, e.g. hour 9 and minute 5 give "09:05".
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
		startTimeBtn.setText(
	            sth + ":"
	            + stm);
	}
	
	/**
	 * Same dd/mm/yyyy formatting as the start date, applied to the end fields.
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
		endDateBtn.setText(
	            dd + "/"
	            + dm + "/"
	            + dy);
	}
	
	/**
	 * Same HH:mm formatting as the start time, applied to the end fields.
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
		endTimeBtn.setText(
	            eth + ":"
	            + etm);
	}

	/**
	 * Dials the conference's PBX number through ACTION_CALL with a tel: URI; a null number does
	 * nothing and a missing handler is only logged.
	 */
	private void onJoinConference() {
		String mPhoneNumber = conference.getPbxConferencePhoneNumber();
		if (mPhoneNumber != null) {
			try {
				// Starts the call
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + mPhoneNumber));
				startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				DebugLogger.getInstance().error(getClass(),
						"onJoinConference()", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Maps the spinner's visible label back to a calendar id, stores it with the checkbox state in
	 * the conference and persists it; only reachable from listeners installed when a conference
	 * exists.
	 */
	private void onUpdateInvitationConference() {
		ConferenceFacade conFac = new ConferenceFacade(
				this);
		try {
			String calendarId = conFac.getCalendarId(this.calendarsSelector.getSelectedItem().toString());
			this.conference.setCalendarId(calendarId);
			this.conference.setAlarm(alarmCb.isChecked());
			conFac.onUpdateInvitationConference(conference);
		} catch (EasyConferenceException ece) {
			DebugLogger.getInstance().error(getClass(),
					"onUpdateConference()", "Error updating conference...",
					ece);
		}
	}

	/**
	 * Keeps its own reference to the list given to the superclass, so getView and the getSelected*
	 * methods read the same entries the adapter shows.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {

		private Context context;
		private List<Nameable> contacts;

		public ContactsListAdapter(Context context, int textViewResourceId,
				List<Nameable> contacts) {
			super(context, textViewResourceId, contacts);
			this.context = context;
			this.contacts = contacts;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			// Only fresh rows are inflated; recycled rows keep earlier state, which is why the
			// icon and the owner marker are reset below for every position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(
						R.layout.vf_component_basic_double_line_icon_layout,
						null);
				v.setEnabled(false);
			}
			Nameable contact = contacts.get(position);
			if (contact != null) {
				boolean isConferenceOwner = false;
				TextView tvcn = (TextView) v.findViewById(R.id.contact_name);
				TextView tvci = (TextView) v.findViewById(R.id.contact_data);
				final ImageView iv = (ImageView) v.findViewById(R.id.lgc_user_icon);
				// The position tag lets the background loader detect that this view was recycled
				// for another row before its image arrived.
				iv.setTag(Integer.valueOf(position));

				if (contact instanceof Contact
						|| contact instanceof RawContact) {
					iv.setImageDrawable(context.getResources().getDrawable(
							R.drawable.ic_listitem_user_big));
				} else {
					iv.setImageDrawable(context.getResources().getDrawable(
							R.drawable.ic_listitem_group_big));
				}
				
				Bitmap imageRef = null;
				if (tvcn != null && tvci != null) {
					if (contact instanceof Contact) {
						Contact c = (Contact) contacts.get(position);
						// A name of "EMPTY" is treated as no name, and the phone number is shown
						// in its place.
						if (!"EMPTY".equals(c.getName())) {
							tvcn.setText(c.getName());
						} else {
							tvcn.setText(c.getPhoneNumber());
						}
						tvci.setText(c.getPhoneNumber());
						PeopleFacade pFac = new PeopleFacade(
								ViewInvitationConferenceActivity.this);
						imageRef = pFac.getContactPhoto(
								getContentResolver(), 
								Long.parseLong(c.getId()));
						if (c.getPhoneNumber().equals(
								conference.getOwner())) {
							isConferenceOwner = true;
						}
					} else if (contact instanceof RawContact) {
						RawContact c = (RawContact) contacts.get(position);
						tvcn.setText(c.getName());
						tvci.setText(c.getPhoneNumber());
						if (c.getPhoneNumber().equals(
								conference.getOwner())) {
							isConferenceOwner = true;
						}
					} else {
						Group g = (Group) contacts.get(position);
						tvcn.setText(g.getName());
						int nbContacts = g.getAssignedContactsNumber();
						// Picks the singular string only for exactly one contact; zero and larger
						// counts use the plural.
						if (nbContacts == 1) {
							tvci.setText(nbContacts
									+ " "
									+ getString(R.string.contact));
						} else {
							tvci.setText(nbContacts
									+ " "
									+ getString(R.string.contacts));
						}
						// The stored image path is fetched once and cached on the group; a failed
						// lookup is ignored and the path stays null.
						if (g.getImagePath() == null) {
							PeopleFacade pFac = new PeopleFacade(context);
							// Try to get the stored path
							try {
								g.setImagePath(pFac.getGroupImagePath(g.getId()));
							} catch (EasyConferenceException e) {
							}
						}
						BitmapFactory.Options bfo = new BitmapFactory.Options();					
						// A sample size of 4 decodes a quarter of the width and height, e.g. a
						// 1016x1016 file becomes 254x254.
						bfo.inSampleSize = 4;
						bfo.outWidth = 254;
						bfo.outHeight = 254;
						imageRef = BitmapFactory.decodeFile(g
								.getImagePath(), bfo);
					}
				}
				
				// The placeholder icon's bounds give the target size for the photo; either
				// dimension falls back to 48 when not positive.
				final Rect iconRect = ImageHelper.getDrawableBounds(context,
						R.drawable.ic_listitem_user_big);
				
				final Bitmap contactImage = imageRef;
				// The background task runs only when a bitmap was obtained; otherwise the
				// placeholder drawable set above stays.
				if (contactImage != null) {
					class ImageHolder {
						ImageView imageView;
						int position;
						String imagePath;
					}
					AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {
						ImageHolder imageHolder;
						// Scales to the icon size, recycles the source when scaling made a new
						// bitmap, orients group images using their file path, then rounds the
						// corners with radius 10, recycling each intermediate bitmap.
						protected Bitmap doInBackground(
								ImageHolder... params) {
							imageHolder = params[0];
							int imageWidth = 48;
							int imageHeight = 48;
							if (iconRect.width() > 0) {
								imageWidth = iconRect.width();
							}
							if (iconRect.height() > 0) {
								imageHeight = iconRect.height();
							}
							Bitmap scaledImage = Bitmap
									.createScaledBitmap(
											contactImage,
											imageWidth,
											imageHeight,
											true);
							if (scaledImage != contactImage) contactImage.recycle();
							Bitmap result;
							if (imageHolder.imagePath == null) {
								result = ImageHelper
										.getRoundedCornerBitmapWithBorder(
												scaledImage,
												10);
								scaledImage.recycle();
							} else {
								Bitmap orientedImage = 
									ImageHelper.getImageVerticalOriented(scaledImage, imageHolder.imagePath);
								scaledImage.recycle();
								result = ImageHelper
								.getRoundedCornerBitmapWithBorder(
										orientedImage,
										10);
								orientedImage.recycle();
							}
							return result;
						}

						protected void onPostExecute(
								Bitmap result) {
							super.onPostExecute(result);
							// Sets the image only if the view still carries this position's tag,
							// so a recycled row never shows another row's photo.
							if (Integer.valueOf(imageHolder.position).equals(
									imageHolder.imageView.getTag())) {
								imageHolder.imageView
										.setImageBitmap(result);
							}
						}
					};
					ImageHolder imageHolder = new ImageHolder();
					imageHolder.imageView = iv;
					imageHolder.position = position;
					// If group has an assigned image, retrieves its path
					if (contacts.get(position) instanceof Group) {
						imageHolder.imagePath = 
							((Group) contacts.get(position)).getImagePath();
					}
					imageLoaderTask
					.execute(new ImageHolder[] { imageHolder });
				}
				// The marker visibility is set in both branches because recycled rows may carry it
				// from an earlier owner row.
				if (isConferenceOwner) {
					// Shows owner icon
					final ImageView conferenceOwnerIcon = (ImageView) v
							.findViewById(R.id.double_line_icon);
					conferenceOwnerIcon.setVisibility(View.VISIBLE);
				} else {
					final ImageView conferenceOwnerIcon = (ImageView) v
							.findViewById(R.id.double_line_icon);
					conferenceOwnerIcon.setVisibility(View.INVISIBLE);
				}
			}
			return v;
		}

		/**
		 * Builds a new list with every Contact entry on each call, in list order.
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
		 * Builds a new list with every RawContact entry on each call, in list order.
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
		 * Builds a new list with every Group entry on each call, in list order.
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

		/**
		 * In scroll mode the list height is recomputed after each add or remove so the new row
		 * count stays fully visible.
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

	}

}
