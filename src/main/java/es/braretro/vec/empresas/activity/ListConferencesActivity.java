/*
 * Lists the user's conferences from ConferenceFacade and opens a detail screen for the tapped one.
 * One list object is shared by the activity and ConferencesListAdapter. It is cleared and refilled
 * in place when a child activity returns, and when an update broadcast carrying a conference
 * arrives while the activity is resumed. An empty result is replaced by a single placeholder
 * Conference whose description is the localized empty text, and the adapter draws it as a disabled
 * row. On creation the list jumps to the nearest future conference. A tap opens an invitation
 * view, an edit screen for a conference not yet ended, or a read-only view for a past one.
 */
package es.braretro.vec.empresas.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.util.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity to list all conferences ({@link ConferenceFacade}) for the calling user
 */
public class ListConferencesActivity extends AutoConfigurationActivity {
	/**
	 * Set from resources in onCreate; the adapter compares descriptions against it to recognise
	 * the placeholder entry.
	 */
	private static String EMPTY_LIST;

	private static String EMPTY_LIST_DESCRIPTION;

	private static final int ON_EDIT_CONFERENCE = 0;
	
	private static final int ON_VIEW_CONFERENCE = 1;

	private List<Conference> conferences;

	private SimpleDateFormat sdf;

	private ConferencesListAdapter conferencesListAdapter;

	private BroadcastReceiver updateRequirementReceiver;

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh receiver is registered on each resume and unregistered in onPause, so broadcasts
		// change the list only while the activity is in the foreground.
		IntentFilter intentFilter = new IntentFilter("es.braretro.vec.empresas.receiver.UpdateConferencesAction");

 		updateRequirementReceiver = new BroadcastReceiver() {
 			
 			@Override
 			public void onReceive(Context context, final Intent intent) {
 				//Only refresh the list when the broadcast carries a conference
 				Conference broadcastConference = (Conference)intent.getSerializableExtra("es.braretro.vec.empresas.receiver.Conference");
 				DebugLogger.getInstance().debug(getClass(), "onResume()", "Broadcast received... Conference: "+broadcastConference);
 				if ((broadcastConference != null) && (conferencesListAdapter != null)) {
 					ConferenceFacade confFac = new ConferenceFacade(context);
 					try {
 						List<Conference> newConfs = confFac.getConferences();
 						// The list is cleared and refilled in place because the adapter holds this
 						// same list object; an empty result here gets the placeholder
 						// entry.
 						conferences.clear();
 						manageEmptyList(newConfs);
 	 					conferences.addAll(newConfs);
 	 					conferencesListAdapter.notifyDataSetChanged();
 					} catch (EasyConferenceException ece) {
 						DebugLogger.getInstance().error(getClass(), "onResume()", "Cannot retrieve conferences...", ece);
 					}
 				}else {
 					DebugLogger.getInstance().warning(getClass(), "onResume()", "Conferences list adapter not initialized!!");
 				}
 			}
 		};
 		
 		registerReceiver(updateRequirementReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateRequirementReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_conferences_view);

		final TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setText(getString(R.string.myconferences));

		EMPTY_LIST = getString(R.string.empty);

		EMPTY_LIST_DESCRIPTION = getString(R.string.emptyDescription);

		// getConferences turns a facade error into an empty list, which the next call turns into
		// the placeholder.
		this.conferences = getConferences();

		ListView listView = (ListView) findViewById(R.id.lcview);
		// The placeholder is added before the adapter is built, so the adapter starts with at
		// least one entry.
		manageEmptyList(this.conferences);

		conferencesListAdapter = new ConferencesListAdapter(this, R.layout.list_conferences_list, this.conferences);

		listView.setAdapter(conferencesListAdapter);

		// Set next conference (by date) to be "selected" in the list by default
		int selectedConference = 0;
		// Keeps the conference with the smallest positive distance from now. For example, with now
		// = 1000 and starts 900, 1500 and 1200, index 2 wins with a distance of 200. If no
		// conference starts in the future, position 0 is selected.
		long timeDiff = Long.MAX_VALUE;
		long now = Calendar.getInstance().getTimeInMillis();
		for (int i=0; i < conferences.size(); i++) {
			Conference c = conferences.get(i);
			long diff = (c.getStartTimestamp() - now);
			if ((c.getStartTimestamp() > now) && (diff < timeDiff)) {
				timeDiff = diff;
				selectedConference = i;
			}
		}

		listView.setSelection(selectedConference);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				Conference conference = conferences.get(position);
				
				ConferenceFacade confFac = new ConferenceFacade(ListConferencesActivity.this);
				try {
					// A fresh copy is fetched by id so the detail screen gets current data; if
					// that fails, the copy already in the list is used.
					conference = confFac.getConference(conference.getId());
				}catch (EasyConferenceException e) {
					//Nothing to do but use existing conference object
				}
				
				long now = Calendar.getInstance().getTimeInMillis();

				// Invitations are routed first whatever their time; other conferences are split by
				// whether their end time is still ahead of now.
				if (conference.isInvitation()) {
					Intent viewConferenceIntent = new Intent(ListConferencesActivity.this,ViewInvitationConferenceActivity.class);
					viewConferenceIntent.putExtra("conference", conference);
					startActivity(viewConferenceIntent);
				} else if (conference.getEndTimestamp() > now) {
					Intent viewConferenceIntent = new Intent(ListConferencesActivity.this, EditConferenceScheduledActivity.class);
					viewConferenceIntent.putExtra("conference", conference);
					startActivityForResult(viewConferenceIntent, ON_EDIT_CONFERENCE);					
				} else {
					Intent viewConferenceIntent = new Intent(ListConferencesActivity.this, ViewPreviousConferenceActivity.class);
					viewConferenceIntent.putExtra("conference", conference);
					startActivityForResult(viewConferenceIntent, ON_VIEW_CONFERENCE);					
				}				
			}
		});

		// getView formats dates with this field; it is set here in onCreate, before the list is
		// laid out and draws its first rows.
		sdf = new SimpleDateFormat(getString(R.string.confconflictstartdateformat));

		// Show 'Not available on this device' dialog, if neccessary
		showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());

	}

	/**
	 * Changes the given list in place, so the caller must pass a mutable list.
	 */
	private void manageEmptyList(List<Conference> conferenceList) {

		if (conferenceList.isEmpty()) {
			conferenceList.add(new Conference(ListConferencesActivity.EMPTY_LIST, new ArrayList<>(0), new ArrayList<>(0)));
		}
	}
	
	/**
	 * The list is reloaded for every request and result code, including a cancelled child, so
	 * edits made there show up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		
		this.conferences.clear();
		List<Conference> confs = getConferences();
		manageEmptyList(confs);
		this.conferences.addAll(confs);

		conferencesListAdapter.notifyDataSetChanged();

	}
	
	private List<Conference> getConferences() {
		
		ConferenceFacade confFac = new ConferenceFacade(this);
		List<Conference> conferences;
		try {
			conferences = confFac.getConferences();
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(getClass(), "getConferences()", e.getMessage(), e);

			conferences = new ArrayList<Conference>(0);
		}

		return conferences;
	}

	class ConferencesListAdapter extends ArrayAdapter<Conference> {

		private List<Conference> conferences;

		private Context context;

		public ConferencesListAdapter(Context context, int textViewResourceId, List<Conference> conferences) {

			super(context, textViewResourceId, conferences);
			// This is the same list object the activity clears and refills, so the adapter sees
			// those changes once notifyDataSetChanged is called.
			this.conferences = conferences;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The main View
			View v = convertView;

			if (v == null) {
				// Create the view
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.list_conferences_list_item, null);
			}

			// Recycled rows keep their previous marks, so both marks are hidden first and only the
			// matching one is shown again.
			final LinearLayout ownConferenceMark = (LinearLayout) v.findViewById(R.id.ownConferenceMark);
			ownConferenceMark.setVisibility(View.GONE);
			
			final LinearLayout invitationConferenceMark = (LinearLayout) v.findViewById(R.id.invitationConferenceMark);
			invitationConferenceMark.setVisibility(View.GONE);
						
			//...but if no data is available of the Conference, just get the item layout 'empty string'...
			if ((conferences.size() == 1) && (ListConferencesActivity.EMPTY_LIST.equals(conferences.get(0).getDescription()))) {
				//...if possible...
				TextView descriptionTv = (TextView) v.findViewById(R.id.conference_description);
				TextView dateTv = (TextView) v.findViewById(R.id.conference_date);
				//...just set conference description and date values now
				if (descriptionTv != null && dateTv != null) {
					descriptionTv.setText(EMPTY_LIST);
					dateTv.setText(EMPTY_LIST_DESCRIPTION);
				}

				v.setEnabled(false);
				// The placeholder disables both its row and the whole ListView.
				parent.setEnabled(false);

			} else {
				// A recycled placeholder row and the list it disabled take clicks again.
				v.setEnabled(true);
				// Re-enables a recycled placeholder row and the list it disabled, so real entries
				// take clicks again.
				parent.setEnabled(true);
				// set values, if possible...
				Conference conference = conferences.get(position);
				
				if (conference.isInvitation()) {
					invitationConferenceMark.setVisibility(View.VISIBLE);
				}else {
					ownConferenceMark.setVisibility(View.VISIBLE);
				}
					
				//...just set conference description, date, description ...
				if (conference != null) {
					
					TextView descriptionTv = (TextView) v.findViewById(R.id.conference_description);
					TextView dateTv = (TextView) v.findViewById(R.id.conference_date);

					if (descriptionTv != null && dateTv != null) {
						descriptionTv.setText(conference.getDescription());
						// Shows the start time in the format from confconflictstartdateformat.
						dateTv.setText(sdf.format(new Date(conference.getStartTimestamp())));
					}
					
					ImageView iv = (ImageView) v.findViewById(R.id.conference_item);
					if (iv != null) {
						// The row icon changes with hasAlarm, so conferences with an alarm get
						// their own icon.
						if (conference.hasAlarm()) {
							iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_conference_alarm));
						}else {
							iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_conference));
						}
					}
				}
			}

			return v;
		}

	}
}
