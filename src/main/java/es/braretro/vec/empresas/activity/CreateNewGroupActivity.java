/*
 * Builds a new group from a name, an optional picture and a list of contacts and raw contacts, and
 * saves it through PeopleFacade. onCreate picks an unused default name and seeds the list from the
 * launching intent, expanding any group into its members. It also wires the buttons that open the
 * contact picker and the gallery, whose results come back through onActivityResult. Entries are
 * kept unique by phone number, both while seeding and through ContactsListAdapter.contains.
 * errorCode must be set before each showDialog call because onCreateDialog reads it, and imagePath
 * is set when a picture is picked and read by onSaveGroup.
 */
package es.braretro.vec.empresas.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.AlreadyExistsException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.exception.IdAlreadyUsedException;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.StringUtil;
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen state is the name field, the adapter that owns the member list, and the chosen picture;
 * saving happens on a worker thread and ends the activity with the new group as its result.
 */
public class CreateNewGroupActivity extends AutoConfigurationActivity {
	
	/**
	 * Extra key under which onSaveGroup returns the saved Group to the caller together with
	 * RESULT_OK.
	 */
	public static final String CREATED_GROUP = "es.braretro.vec.empresas.activity.CreateNewGroupActivity.CREATED_GROUP";
	
	/**
	 * Ids 0 to 5 are dialog ids passed to showDialog, and all of them build the same error dialog;
	 * ids 6 to 8 are startActivityForResult request codes told apart in onActivityResult.
	 */
	private static final int ON_VALIDATION_GROUPNAME_ERROR = 0;
	private static final int ON_VALIDATION_CONTACTS_ERROR = 1;
	private static final int ON_ID_ERROR = 2;
	private static final int ON_NAME_ERROR = 3;
	private static final int ON_GETTINGCONTACTS_ERROR = 4;
	private static final int ON_GENERIC_ERROR = 5;
	private static final int ON_ADDED_NEW_CONTACT = 6;
	/**
	 * Result for this code carries a file path in a string extra rather than a content Uri.
	 */
	private static final int ON_SELECT_IMAGE_SCREEN = 7;
	private static final int ON_SELECT_IMAGE_SCREEN_FROM_GALLERY = 8;

	private EditText groupNameTf;
	private String defaultGroupName;
	/**
	 * String resource id of the message for the next error dialog; onCreateDialog reads it when it
	 * builds the dialog, so it is assigned right before every showDialog call.
	 */
	private int errorCode;
	private ContactsListAdapter cla;
	private ImageView groupIcon;
	/**
	 * File path of the picked picture, or null if none was picked; it is stored on the Group as is
	 * when saving.
	 */
	private String imagePath;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_new_group_view);

		// Set the title in the header of the application
		final TextView mainTitle = (TextView)findViewById(R.id.mainTitle);
		mainTitle.setText(getString(R.string.group));
			
		final PeopleFacade pFac = new PeopleFacade(this);
		
		// Look for the number of the group in the group list
		int groupNum=1;
		// Starts from the group label followed by 1 and moves to the next number until no existing
		// group has that exact name.
		defaultGroupName = getString(R.string.group)+" "+groupNum;
		// If the group list cannot be loaded the exception is swallowed and the name keeps the
		// number 1.
		try {
			List<Group> groupsList = pFac.getGroups();
			// After a match, i = -1 restarts the scan from the first group, because an earlier
			// group may hold the new name. For example, with existing groups named "label 2" then
			// "label 1", the number goes 1 → 2 (matched at index 1), restarts, goes 2 → 3 (matched
			// at index 0), restarts, and ends on 3.
			for(int i=0; i<groupsList.size(); i++) {
				if(groupsList.get(i).getName().equals(defaultGroupName))
				{defaultGroupName = getString(R.string.group)+" "+(++groupNum);i=-1;}
				}
		} catch (EasyConferenceException e) {}	
		
		
		// Recover and set the group name text field
		groupNameTf = (EditText)this.findViewById(R.id.cngnametf);
		groupNameTf.setText(defaultGroupName);
		
		// Recover the ImageView that contains the icon of the group
		groupIcon = (ImageView)findViewById(R.id.group_icon);

		// If there is available additional info with the contacts in a group
		final ArrayList<Nameable> contacts = new ArrayList<Nameable>(0);
		// Parallel record of the phone numbers already in contacts; an entry whose number is
		// already present is skipped, so the seeded list has no duplicate numbers.
		final ArrayList<String> phoneNumbers = new ArrayList<String>(0);
		
		Intent caller = this.getIntent();
		// A "groupName" extra replaces the computed default name; a "groupContacts" extra is a
		// serialized list of Nameable entries used to prefill the members.
		if (caller!=null && caller.getExtras()!=null) {
				if (caller.getExtras().getString("groupName") != null)
					groupNameTf.setText(caller.getExtras().getString("groupName"));
				
				if (caller.getExtras().getSerializable("groupContacts") != null)
					for (Nameable n : (List<Nameable>)caller.getExtras().getSerializable("groupContacts")) {
						// Contacts and raw contacts are added directly. Any other entry is treated
						// as a Group and reloaded by id, so its current stored members are the
						// ones added.
						if (n instanceof Contact) {
							final Contact c = (Contact)n;
							if (!phoneNumbers.contains(c.getPhoneNumber())) {
								contacts.add(c);
								phoneNumbers.add(c.getPhoneNumber());
							}
						} else if (n instanceof RawContact) {
							final RawContact c = (RawContact)n;
							if (!phoneNumbers.contains(c.getPhoneNumber())) {
								contacts.add(c);
								phoneNumbers.add(c.getPhoneNumber());	
							}
						} else {
							final Group group = (Group)n;
							
							try {
								final Group g = pFac.getGroup(group.getId());
								for (final Contact contact : g.getContacts()) {
									if (!phoneNumbers.contains(contact.getPhoneNumber())) {
										contacts.add(contact);
										phoneNumbers.add(contact.getPhoneNumber());										
									}
								}
								for (final RawContact contact : g.getRawContacts()) {
									if (!phoneNumbers.contains(contact.getPhoneNumber())) {
										contacts.add(contact);
										phoneNumbers.add(contact.getPhoneNumber());										
									}
								}
							} catch (EasyConferenceException e) {
								// A group that fails to load is only logged; its members are left
								// out and the remaining extras are still processed.
								DebugLogger.getInstance().error(getClass(), "onCreate()", e.getMessage(), e);
							}
						}
					}
		}

		DebugLogger.getInstance().debug(this.getClass(), "onCreate()", "Selected contacts: "+contacts.size());
		final ListView listView = (ListView)findViewById(R.id.cnglistview);
		// The adapter wraps the same list that was just filled, so later adds and removes through
		// cla change the list that the getSelected methods read.
		cla = new ContactsListAdapter(this, R.layout.cng_contacts_list, contacts);
		listView.setAdapter(cla);
		
		// Declare 'add group' button and its behavior
		final Button addGroupButton = (Button)this.findViewById(R.id.addGroupBtn);
		addGroupButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The name check runs before the member check, so an empty name with no members
				// reports only the name error.
				if (isValid())
					onSaveGroup();
				else {
					if (!isGroupNameValid())
						{errorCode = R.string.errornoname; showDialog(ON_VALIDATION_GROUPNAME_ERROR);}
					else
						{errorCode = R.string.errornocontacts; showDialog(ON_VALIDATION_CONTACTS_ERROR);}				
				}
			}
		});
		// Declare 'add contact' button and it's behavior
		final ImageButton addContactButton = (ImageButton)this.findViewById(R.id.group_people_btn);
		addContactButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(CreateNewGroupActivity.this, ListGroupsAndContactsActivity.class);
				// The picker's answer comes back in onActivityResult under ON_ADDED_NEW_CONTACT.
				startActivityForResult(intent, ON_ADDED_NEW_CONTACT);
			}
		});
		
		// Declare 'choose image' button and it's behavior
		final Button changeImageBtn = (Button)this.findViewById(R.id.buttonChangeImageBtn);
		changeImageBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// When the user clicks on it we open the image selector view
				Intent selImageActivityIntent = new Intent(Intent.ACTION_PICK);
				// The gallery returns a content Uri, which getImagePath turns into a file path.
				selImageActivityIntent.setType("image/*");
				startActivityForResult(selImageActivityIntent, ON_SELECT_IMAGE_SCREEN_FROM_GALLERY);
			}
		});

		final Window window = getWindow();
		// Keeps the keyboard hidden on entry even though the name field is prefilled and editable.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Passes the negated availability flag to the base class helper, together with the root
		// layout.
		showApplicationNotAvailableDialog((ViewGroup)findViewById(R.id.layout_main), !isApplicationAvailable());
	}	


	/**
	 * Resolves a content Uri to a file path by querying the MediaStore DATA column and reading the
	 * first row. It returns null only when the query yields no cursor. managedQuery ties the
	 * cursor's lifetime to this activity.
	 */
	public String getImagePath(Uri uri){
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if(cursor!=null){
			int column_index = cursor
			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "requestCode: "+requestCode+", resultCode: "+resultCode+", "+data);
		switch(requestCode) { 
		case ON_ADDED_NEW_CONTACT:
			// Any result other than RESULT_OK, or a missing intent, leaves the list unchanged.
			if (resultCode == RESULT_OK && data != null) {
				DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Managing selected contact...");
				// The picker returns a single Contact, RawContact or Group extra; the two person
				// keys are tried first and the Group key only when both are absent.
				Nameable entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact");
				if (entry == null)
					entry = (Nameable)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact");
				if (entry != null) {
					DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Adding selected contact: "+entry.getName());
					// contains compares phone numbers, so a different entry with a number already
					// listed shows a toast with that number instead of being added.
					if (!cla.contains(entry)) {
						cla.add(entry);
						cla.notifyDataSetChanged();
					} else {
						String phoneNumber;
						if (entry instanceof Contact)
							phoneNumber = ((Contact)entry).getPhoneNumber();
						else
							phoneNumber = ((RawContact)entry).getPhoneNumber();
						
						Toast.makeText(CreateNewGroupActivity.this, StringUtil.fill(getString(R.string.entryallreadyexistsingroup),
			    				new String[]{phoneNumber}), Toast.LENGTH_SHORT).show();
					}
				} else {
					// The group is logged only after the null check, so a missing Group extra is
					// ignored.
					Group group = (Group)data.getSerializableExtra("es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group");
					if (group != null) {
						DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Adding selected group: "+group.getName());
						// The picked group is reloaded by id to get its members. Each member is
						// added unless its number is already listed, with one toast per duplicate.
						final PeopleFacade pFac = new PeopleFacade(this);
						try {
							group = pFac.getGroup(group.getId());
							
							for (final Contact contact : group.getContacts())
								if (!cla.contains(contact))
									cla.add(contact);
								else {
									String phoneNumber = contact.getPhoneNumber();
									
									Toast.makeText(CreateNewGroupActivity.this, StringUtil.fill(getString(R.string.entryallreadyexistsingroup),
						    				new String[]{phoneNumber}), Toast.LENGTH_SHORT).show();
								}
							for (final RawContact contact : group.getRawContacts())
								if (!cla.contains(contact)) 
									cla.add(contact);
								else {
									String phoneNumber = contact.getPhoneNumber();
									
									Toast.makeText(CreateNewGroupActivity.this, StringUtil.fill(getString(R.string.entryallreadyexistsingroup),
						    				new String[]{phoneNumber}), Toast.LENGTH_SHORT).show();
								}
						} catch (EasyConferenceException e) {
							DebugLogger.getInstance().error(getClass(), "onActivityResult()", e.getMessage(), e);
						}
						// Refreshes the list once after the loop, including when loading the group
						// failed.
						cla.notifyDataSetChanged();
					}
				}
			}
			break;
			case ON_SELECT_IMAGE_SCREEN:
				if(resultCode == RESULT_OK) {
					// Picture path from the selection screen; imagePath is updated before
					// decoding, so it keeps the new path even when decoding returns null.
					this.imagePath = data.getExtras().getString("es.braretro.android.vec.particulares.activity.SelectImageScreenActivity.selectedImagePath");
					
					
					// Load the image
					BitmapFactory.Options options=new BitmapFactory.Options();
					// Decoding with inSampleSize 4 reads a quarter of the width and height (1/16
					// of the pixels) to limit memory before scaling down to 128x128.
					options.inSampleSize = 4;					
					Bitmap groupImage = BitmapFactory.decodeFile(this.imagePath,options);
					if (groupImage == null) break;
					
					// Scale the image
					Bitmap groupImage2 = Bitmap.createScaledBitmap(groupImage, 128, 128, true);
					// createScaledBitmap can hand back the source bitmap when the size already
					// matches, so the source is recycled only when a distinct bitmap was produced.
					if (groupImage2 != groupImage) groupImage.recycle();
					
					Bitmap groupImage3 = ImageHelper.getRoundedCornerBitmapWithBorder(groupImage2,10);
					groupImage2.recycle();
					groupIcon.setImageBitmap(groupImage3);
				}
				break;
			case ON_SELECT_IMAGE_SCREEN_FROM_GALLERY:
				if(resultCode == RESULT_OK) {
					Uri selectedImageUri = data.getData();
					// A Uri that resolves to no path leaves both imagePath and the icon unchanged.
					String selectedImagePath = getImagePath(selectedImageUri);
					DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Selected image: " + selectedImagePath);
					if (selectedImagePath != null) {
						this.imagePath = selectedImagePath;
						
						// Load the image
						BitmapFactory.Options options=new BitmapFactory.Options();
						options.inSampleSize = 4;					
						Bitmap groupImage = BitmapFactory.decodeFile(this.imagePath,options);
						if (groupImage == null) break;
						
						// Scale the image
						Bitmap groupImage2 = Bitmap.createScaledBitmap(groupImage, 128, 128, true);
						if (groupImage2 != groupImage) groupImage.recycle();

						// We see if the image must be rotated
						Bitmap groupImage3 = ImageHelper.getImageVerticalOriented(groupImage2, this.imagePath);
						groupImage2.recycle();
						
						Bitmap groupImage4 = ImageHelper.getRoundedCornerBitmapWithBorder(groupImage3,10);
						groupImage3.recycle();
						groupIcon.setImageBitmap(groupImage4);
					}
				}
				break;
		}
	}

	/**
	 * Método que crea los distintos tipos de diálogos que podemos usar dentro de esta actividad.
	 * Depende del valor de id que reciba se mostrará el cuadro de diálogo con el texto correspondiente.
	 * 
	 * @param id El identificador que nos informa del texto que debe mostrarse.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog alert = null;

		switch(id) {
			case ON_VALIDATION_GROUPNAME_ERROR:
			case ON_VALIDATION_CONTACTS_ERROR:
			case ON_ID_ERROR:
			case ON_NAME_ERROR:
			case ON_GETTINGCONTACTS_ERROR:
			case ON_GENERIC_ERROR:
				// The six error ids share one dialog that shows the errorCode message; any other
				// id returns null.
				String errMsg = getString(errorCode);
				alert = createErrorDialog(errMsg);
			break;
		}
		return alert;
	}

	/**
	 * Checks that the group has a name and at least one member.
	 * 
	 * @return 'true' if the group can be saved, 'false' otherwise.
	 */
	private boolean isValid()
	{
		return isGroupNameValid() && areUsersSelected();
	}
	
	private boolean isGroupNameValid() {
		// The name is valid only when it has at least one non-whitespace character, so "   " is
		// rejected.
		return groupNameTf.getText().toString() != null &&
			   groupNameTf.getText().toString().trim().length() != 0;
	}
	
	private boolean areUsersSelected() {
		// At least one Contact or one RawContact must be listed.
		return (cla.getSelectedContacts() != null && cla.getSelectedContacts().size() != 0) ||
		       (cla.getSelectedRawContacts() != null && cla.getSelectedRawContacts().size() != 0);
	}
	
	/**
	 * Save the group in function of what has been set in the user interface.
	 */
	private void onSaveGroup() {
		// The name is stored exactly as typed, without trimming; the member lists are fresh copies
		// filtered by type from the adapter.
		final Group group = new Group(groupNameTf.getText().toString(), cla.getSelectedContacts(), cla.getSelectedRawContacts());
		group.setImagePath(this.imagePath);
		
		// The progress dialog is shown on the UI thread before the worker starts, and every
		// outcome dismisses it through runOnUiThread.
		final VodafoneProgressDialog progessDialog = new VodafoneProgressDialog(this);
		
		progessDialog.setTitle(getString(R.string.creatinggrouptitle));
		progessDialog.setMessage(getString(R.string.creatinggroup));
		progessDialog.show(); 
		
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				final PeopleFacade pFac = new PeopleFacade(CreateNewGroupActivity.this);

				try {
					// addGroup runs off the UI thread. On success the group goes back under
					// CREATED_GROUP with RESULT_OK and the activity finishes.
					pFac.addGroup(group);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							progessDialog.dismiss();
						}
					});
					
					Intent data = new Intent();
    				data.putExtra(CREATED_GROUP, group);
    				setResult(RESULT_OK, data);
					finish();
				
				} catch (final IdAlreadyUsedException e) {
					DebugLogger.getInstance().error(getClass(), "onSaveGroup()", e.getMessage(), e);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							progessDialog.dismiss();
							// errorCode is assigned on the UI thread just before showDialog, so
							// onCreateDialog reads the message for this failure.
							errorCode = R.string.erroridused;
							showDialog(ON_ID_ERROR);
						}
					});

				} catch (final AlreadyExistsException e) {
					DebugLogger.getInstance().error(getClass(), "onSaveGroup()", e.getMessage(), e);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							progessDialog.dismiss();
							errorCode = R.string.errornameused;
							showDialog(ON_NAME_ERROR);
						}
					});
					
				} catch (final EasyConferenceException e) {
					DebugLogger.getInstance().error(getClass(), "onSaveGroup()", e.getMessage(), e);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							progessDialog.dismiss();
							// Any EasyConferenceException not caught by the two handlers above
							// gets the generic message.
							errorCode = R.string.errorgeneric;
							showDialog(ON_GENERIC_ERROR);
						}
					});
				}
			}
		});

		worker.start();	
	}
	
	/**
	 * Asks the user to confirm removing an entry from the group.
	 * 
	 * @param entry The entry to remove.
	 */
	private void showRemoveEntryAlert(final Nameable entry) {
		String message = getString(R.string.deleteentryfromgroup);
		// StringUtil.fill places the entry's name into the confirmation template.
		message = StringUtil.fill(message, new String[]{entry.getName()});
		
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final String inflater = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater li = (LayoutInflater) getSystemService(inflater);
        final View vistaAlert = li.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(vistaAlert);

        TextView tvTitle = (TextView)alert.findViewById(R.id.alertTitle);
		tvTitle.setText(getString(R.string.alert));
		TextView tv = (TextView)alert.findViewById(R.id.text);
		tv.setText(message);
	    
		// Button cancel and its behaviour: closes the alert
		Button buttonCancel = (Button)alert.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				alert.cancel();
			}
		});
		
		// Button Ok and its behaviour: removes the entry from the list
		Button buttonOk = (Button)alert.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The entry is removed only on confirmation. The adapter's list is the shared
				// member list, so the removal also changes what onSaveGroup will store.
				cla.remove(entry);
				cla.notifyDataSetChanged();
				alert.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Builds an alert dialog that shows the given error message with a single OK button.
	 * 
	 * @return The dialog.
	 */
	private Dialog createErrorDialog(String errorMsg) {
		// Uses the same alert layout as the removal prompt, but hides its cancel button so only OK
		// remains.
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final String inflater = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater li = (LayoutInflater) getSystemService(inflater);
        final View vistaAlert = li.inflate(R.layout.vf_layout_alert_view, null);
        alert.setContentView(vistaAlert);

        TextView tvTitle = (TextView)alert.findViewById(R.id.alertTitle);
		tvTitle.setText(getString(R.string.alert));
		TextView tv = (TextView)alert.findViewById(R.id.text);
		tv.setText(errorMsg);
	    
		// Button cancel is hidden
		Button buttonCancel = (Button)alert.findViewById(R.id.buttonCancel);
		buttonCancel.setVisibility(View.GONE);
		
		// Button Ok and its behaviour: closes the alert
		Button buttonOk = (Button)alert.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				alert.cancel();
			}
		});
		
	    return alert;
	}
	
	/**
	 * Shows the member list and owns it. Each row shows a name and phone number plus a remove
	 * button, and Contact rows load their photo in the background.
	 */
	class ContactsListAdapter extends ArrayAdapter<Nameable> {
		private Context context;
		private List<Nameable> contacts;
		
		/**
		 * Constructor that saves the list of entries.
		 * 
		 * @param context ApplicationContext.
		 * @param textViewResourceId The resource asociated with the text view.
		 * @param contacts The entries of the group.
		 */
		public ContactsListAdapter(final Context context,
				final int textViewResourceId, final List<Nameable> contacts) {
			super(context, textViewResourceId, contacts);
			
			// Keeps a reference to the same list handed to ArrayAdapter, so entries added or
			// removed through the adapter are seen by getView and the filtering methods.
			this.contacts = contacts;
			this.context = context;
		}
		
		/**
		 * This  method is called by the os each time a item of the list must be viewed.
		 * In this case we paint every item with its contact.
		 * 
		 * @param position The position of the item to view. 
		 * @param convertView 'null' the first time or the view.
		 * @param parent The parentg of the list.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Painting position: " + position);
			View v = convertView;
			
			// Recycled row views are reused and only inflated when the list has none to offer.
			if (v == null) {
				final LayoutInflater vi = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.vf_component_basic_double_line_button_layout, null);
			}
			
			final Nameable contact = contacts.get(position);
	
			if (contact != null) {
				DebugLogger.getInstance().debug(this.getClass(), "onActivityResult()", "Painting contact: " + contact.getName());
				final TextView tvcn = (TextView) v.findViewById(R.id.contact_name);
				final TextView tvci = (TextView) v.findViewById(R.id.contact_data);
				ImageView iv = (ImageView)v.findViewById(R.id.lgc_user_icon);
				// The row's icon is tagged with its current entry so the photo task can later tell
				// whether the row still shows the entry it loaded for.
				iv.setTag(contact);
				// Contact and RawContact rows get the person icon first, which stays if no photo
				// is loaded; any other entry gets the group icon.
				if (contact instanceof Contact || contact instanceof RawContact)
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_user_big));
				else
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listitem_group_big));
				
				if (tvcn != null) {
					if (tvci != null) {
						if (contact instanceof Contact) {
							final Contact c = (Contact)contacts.get(position);
							tvcn.setText(c.getName());
							tvci.setText(c.getPhoneNumber());

							// The placeholder icon's bounds are measured here on the UI thread and
							// captured by the task, which scales the photo to that size.
							final Rect iconRect = ImageHelper.getDrawableBounds(context, R.drawable.ic_listitem_user_big);
							
							class ImageHolder {
								ImageView imageView;
								int position;
							}
							
							AsyncTask<ImageHolder, Void, Bitmap> imageLoaderTask = new AsyncTask<ImageHolder, Void, Bitmap>() {
								ImageHolder imageHolder;
								
								@Override
								protected Bitmap doInBackground(ImageHolder... params) {
									imageHolder = params[0];
									
									BitmapFactory.Options bfo = new BitmapFactory.Options();
									bfo.inSampleSize = 4;
									
									bfo.outWidth = 254;
									bfo.outHeight = 254;
									
									final PeopleFacade pFac = new PeopleFacade(CreateNewGroupActivity.this);
									// The contact id string is parsed as a long to fetch the photo
									// through the content resolver.
									Bitmap contactImage = pFac.getContactPhoto(getContentResolver(), Long.parseLong(c.getId()));
									
									Bitmap roundedCornerBitmapWithBorder = null;
									if (contactImage != null) {
										// Falls back to 64x64 when the drawable reports a zero or
										// negative width or height.
										int imageWidth = 64;
										int imageHeight = 64;
										
										if (iconRect.width() > 0)
											imageWidth = iconRect.width();
										if (iconRect.height() > 0)
											imageHeight = iconRect.height();
										
										final Bitmap contactImage2 = Bitmap.createScaledBitmap(contactImage, imageWidth, imageHeight, true);
										if (contactImage2 != contactImage) contactImage.recycle();
										
										roundedCornerBitmapWithBorder = ImageHelper.getRoundedCornerBitmapWithBorder(contactImage2,10);
										contactImage2.recycle();
									}
									
									return roundedCornerBitmapWithBorder;
								}
								
								protected void onPostExecute(Bitmap result) {
									super.onPostExecute(result);
									
									// Compares the entry the row is currently bound to with the
									// one this load was started for, so a recycled row is left
									// alone. A null result leaves the default icon in place.
									if (imageHolder.imageView.getTag() == c && result != null)
										imageHolder.imageView.setImageBitmap(result);
								};
							};
							
							final ImageHolder imageHolder = new ImageHolder();
							imageHolder.imageView = iv;
							imageHolder.position = position;
							
							// A new task is started on each bind of a Contact row; RawContact rows
							// only get their name and number and no photo.
							imageLoaderTask.execute(imageHolder);						
						} else if (contact instanceof RawContact) {
							final RawContact c = (RawContact)contacts.get(position);
							tvcn.setText(c.getName());
							tvci.setText(c.getPhoneNumber());	
						}
					}
				}

				// The remove listener is set again on every bind so that a recycled row targets
				// its current entry.
				final ImageButton removeBtn = (ImageButton)v.findViewById(R.id.double_line_button);
				removeBtn.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						showRemoveEntryAlert(contact);
					}
				});
			}				
			
			return v;
		}
		
		/**
		 * Returns the entries of the list that are contacts.
		 * 
		 * @return All the contacts in the list.
		 */
		public ArrayList<Contact> getSelectedContacts() {
			// Returns a new list with only the Contact entries, in list order; it is never null
			// and is empty when there are none.
			final ArrayList<Contact> thecontacts = new ArrayList<Contact>();

			for (Nameable n : contacts)
				if (n instanceof Contact)
					thecontacts.add((Contact)n);

			return thecontacts;
		}
		
		/**
		 * Same filtering as getSelectedContacts, but for RawContact entries.
		 */
		public ArrayList<RawContact> getSelectedRawContacts() {
			final ArrayList<RawContact> thecontacts = new ArrayList<RawContact>();

			for (Nameable n : contacts)
				if (n instanceof RawContact)
					thecontacts.add((RawContact)n);

			return thecontacts;
		}
		
		/**
		 * Equality here is by phone number only, across both entry kinds: a Contact and a
		 * RawContact with the same number count as the same member. Any argument that is not a
		 * Contact is read as a RawContact, and the callers pass only those two kinds.
		 */
		public boolean contains(Nameable nameable) {
			String phoneNumber;
			if (nameable instanceof Contact)
				phoneNumber = ((Contact)nameable).getPhoneNumber();
			else
				phoneNumber = ((RawContact)nameable).getPhoneNumber();
			
			for (final Nameable n : contacts)
				if (n instanceof Contact) {
					if (phoneNumber.equals(((Contact)n).getPhoneNumber()))
						return true;
				} else {
					if (phoneNumber.equals(((RawContact)n).getPhoneNumber()))
						return true;
				}
			
			return false;
		}
	}
}
