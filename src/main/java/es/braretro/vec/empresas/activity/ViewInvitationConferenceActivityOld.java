/*
 * Shows a scheduled conference received as the serializable "conference" extra. The owner is
 * resolved through PeopleFacade to a contact name and a scaled photo. The screen also shows the
 * description and start and end times in a resource-defined format. A grid, driven by the inner
 * ContactsGridAdapter, lists Contacts followed by RawContacts. The join button gets a click
 * listener only when the current time lies within the conference window, and the listener dials
 * the conference phone number. Finally, the base AutoConfigurationActivity's "application not
 * available" dialog is shown when isApplicationAvailable() returns false.
 */
package es.braretro.vec.empresas.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ViewInvitationConferenceActivityOld extends AutoConfigurationActivity {

	/**
	 * Set once in onCreate from the intent; onJoinConference later reads its phone number from it.
	 */
	private Conference conference;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invitation_conference_scheduled_view);
		// The extra must be present, because every following step dereferences conference.
		conference = (Conference) getIntent().getSerializableExtra("conference");
		
		//Owner
		String owner = conference.getOwner();
		// The raw owner string stays as the label if no contact matches or if the lookup throws
		// EasyConferenceException, which is swallowed.
		try {
			PeopleFacade pFac = new PeopleFacade(this);
			Contact c = pFac.convertToContact(conference.getOwner());
			if (c != null) {
				owner = c.getName();			
				
				// The contact id is parsed as a long, so it must be a numeric string or parseLong
				// throws.
				Bitmap bmp = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
				if (bmp != null) {
	                Rect r = ImageHelper.getDrawableBounds(this, R.drawable.conference_owner_contact_photo);
	                // createScaledBitmap can return the same object when the size already matches,
	                // so the original is recycled only when a new bitmap was made.
	                Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, r.width(), r.height(), true);
	                if (bmp2 != bmp) bmp.recycle();
	                ((ImageView) findViewById(R.id.ownerIv)).setImageBitmap(bmp2);
	            }				
			}			
		} catch (EasyConferenceException e) {}
		((TextView) findViewById(R.id.ownerTv)).setText(owner);
		//Description
		((TextView) findViewById(R.id.descriptionTv)).setText(conference.getDescription());
		//Start and end date
		Date start = new Date(conference.getStartTimestamp());
		Date end = new Date(conference.getEndTimestamp());
		String dateFormat = getString(R.string.confconflictstartdateformat);		
		// The pattern comes from a string resource and is applied in the default locale to both
		// timestamps.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String startDate = sdf.format(start);
		String endDate = sdf.format(end);

		String startValue = getString(R.string.startdate) + " " + startDate;
		String endValue = getString(R.string.enddate) + " " + endDate;
		((TextView) findViewById(R.id.startTv)).setText(startValue);
		((TextView) findViewById(R.id.endTv)).setText(endValue);
		//Contacts
		GridView contactsGrid = (GridView) findViewById(R.id.contactsGrid);
		// Contacts are added before RawContacts, and the grid keeps this order.
		List<Nameable> contacts = new ArrayList<Nameable>();
		Collection<Contact> confContacts = conference.getContacts();
		// A null collection is swapped for an empty list so addAll never receives null.
		if (confContacts == null) {
			confContacts = new ArrayList<Contact>(0);
		}
		contacts.addAll(confContacts);
		Collection<RawContact> confRawContacts = conference.getRawContacts();
		if (confRawContacts == null) {
			confRawContacts = new ArrayList<RawContact>(0);
		}
		contacts.addAll(confRawContacts);
		ContactsGridAdapter cga = new ContactsGridAdapter(this, contacts);
		contactsGrid.setAdapter(cga);
		
		//Join button
		Button joinBtn = (Button) findViewById(R.id.join_btn);
		
		long now = System.currentTimeMillis();
		//Si la conferencia ya esta comenzando
		if (start.getTime() <= now && now <= end.getTime()) {
			joinBtn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					onJoinConference();
				}
			});
		}

        // Show the "application not available" dialog when needed
        showApplicationNotAvailableDialog((ViewGroup)findViewById(R.id.layout_main), !isApplicationAvailable());
	}

	private void onJoinConference() {
		// A null number makes the join a no-op; no call is started.
		String mPhoneNumber = conference.getPbxConferencePhoneNumber();
		
		if (mPhoneNumber != null) {
			try {				
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + mPhoneNumber));
				startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				DebugLogger.getInstance().error(getClass(), "onJoinConference()", e.getMessage(), e);
			}
		}		
	}
	
	/**
	 * Binds the mixed Nameable list to grid cells, drawing any entry that is not a Contact as a
	 * RawContact.
	 */
	class ContactsGridAdapter extends BaseAdapter {

		private Context context;
		private List<Nameable> contacts;
		
		public ContactsGridAdapter(Context context, List<Nameable> contacts) {
			this.context = context;
			this.contacts = contacts;			
		}
		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int pos) {
			return contacts.get(pos);
		}

		public long getItemId(int pos) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A recycled cell reuses the child views cached in its tag, so inflation and
			// findViewById happen only for new cells.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.invitation_conference_contact_view, null);
				
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) view.findViewById(R.id.contactIv);
				viewHolder.name = (TextView) view.findViewById(R.id.nameTv);
				viewHolder.phone = (TextView) view.findViewById(R.id.phoneTv);
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}
			Nameable entry = contacts.get(position);
			// Contacts get a fresh photo lookup on every bind, scaled to the placeholder
			// drawable's bounds.
			if (entry instanceof Contact) {
				Contact c = (Contact) entry;
				viewHolder.name.setText(c.getName());
				viewHolder.phone.setText(c.getPhoneNumber());
				PeopleFacade pFac = new PeopleFacade(ViewInvitationConferenceActivityOld.this);
				Bitmap bmp = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
				// When a Contact has no photo the placeholder drawable is shown instead.
				if (bmp != null) {
	                Rect r = ImageHelper.getDrawableBounds(context, R.drawable.conference_participant_contact_photo);
	                Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, r.width(), r.height(), true);
	                if (bmp2 != bmp) bmp.recycle();
	                viewHolder.image.setImageBitmap(bmp2);
	            } else {
	                // The placeholder must be set explicitly, because a recycled cell may still
	                // show the previous row's photo.
	                viewHolder.image.setImageResource(R.drawable.conference_participant_contact_photo);
	            }
			}
			else {
				RawContact c = (RawContact) entry;
				// RawContacts never have a photo lookup and always show the placeholder.
				viewHolder.image.setImageResource(R.drawable.conference_participant_contact_photo);
				viewHolder.name.setText(c.getName());
				viewHolder.phone.setText(c.getPhoneNumber());
			}
			
			return view;
		}
		
		/**
		 * Holds one cell's child views so getView can rebind them without searching the hierarchy
		 * again.
		 */
		class ViewHolder {
			ImageView image;
			TextView name;
			TextView phone;			
		}		
	}
}
