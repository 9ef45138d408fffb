package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ImageHelper;
import es.braretro.vec.empresas.util.StringUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for managing conference contacts as "Groups" &amp; "Contacts" entries. This activity also allows to create 
 * new conference contacts or groups if needed.
 */
public class ListGroupsAndContactsActivity extends AutoConfigurationActivity
{	
	/**
	 * Key for retrieving the selected group.
	 */
	public static final String GROUP_SELECTED_KEY = "es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Group";
	
	/**
	 * Key for retrieving the selected contact;
	 */
	public static final String CONTACT_SELECTED_KEY = "es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.Contact";
	
	/**
	 * Key for retrieving the selected phone number.
	 */
	public static final String RAWCONTACT_SELECTED_KEY = "es.braretro.android.calendar.activity.ListGroupsAndContactsActivity.RawContact";
	
	/**
	 * Code for create new conference contact.
	 */
	private static final int ON_ADDED_NEW_CONTACT = 0;
	
	/**
	 * Code for create new conference group.
	 */
	private static final int ON_ADDED_NEW_GROUP = 1;
	
	/**
	 * Code for update an existing conference group.
	 */
	private static final int ON_UPDATED_GROUP = 2;
	
	/**
	 * Fake phone for headers.
	 */
	private static final String LIST_HEADER_PHONE_KEY = "-0x00";
	
	/**
	 * "Freq. Contacts" localized string. 
	 */
	private String FREQ_HEADER_TITLE;

	/**
	 * "All Contacts" localized string.
	 */
	private String ALL_HEADER_TITLE;
	
	/**
	 * Hosted adapter.
	 */
	private PeopleListAdapter peopleAdapter;
	
	/**
	 * Flag to indicate if list is empty or not.
	 */
	private boolean emptyList;
	
	/**
	 * Group selected for update.
	 */
	private Group onPressedGroup;
	
	/**
	 * Text field for search entries. 
	 */
	private EditText searchTf;

	
	/** 
     * Called when the activity is first created. 
     */
	@Override
	public void onCreate ( Bundle savedInstanceState ) 
	{
	        super.onCreate( savedInstanceState );

	        // Configure view.
	        setContentView( R.layout.list_groups_contacts_view );
	        
	        // Get and set main title.
	        TextView mainTitle = ( TextView ) findViewById( R.id.mainTitle );
	        mainTitle.setText( getString( R.string.mygroupscontacts ) );

			// Retrieve frequent contacts.
			List <Nameable> frequents = getFrequentEntries();
			int frequentsNumber = frequents.size();
			
			// Retrieve groups and contacts.
			List <Group> groups = getGroups();
			
			if ( groups == null )
			{
				groups = new ArrayList<Group>( 0 );
			}
			
			List <Contact> contacts = getContacts();
			
			if ( contacts == null )
			{
				contacts = new ArrayList<Contact>( 0 );
			}
	        
			// Set list header titles.
			FREQ_HEADER_TITLE = getResources().getString( R.string.frequentcontacts );						
			ALL_HEADER_TITLE = getResources().getString( R.string.allcontacts );
			
	        List <Nameable> people = new ArrayList <Nameable> ();
	        
			// Build ordered list of entries to be displayed. 
	        // Add frequent contacts.
			if ( frequentsNumber > 0 )
			{
				// Add the "Frequent Contacts" header.
				people.add( new Contact( "-1", FREQ_HEADER_TITLE, LIST_HEADER_PHONE_KEY ) );
				people.addAll( frequents );
			}

			// Add all contacts header if necessary.
  			if ( frequentsNumber > 0 )
  			{
  				people.add( new Contact( "-1", ALL_HEADER_TITLE, LIST_HEADER_PHONE_KEY ) );
  			}
			
			// Now add groups and contacts.
			people.addAll( groups );
			people.addAll( contacts );
			
	        // Configure list.
	        ListView listView = ( ListView ) findViewById( R.id.lgcview );

	        this.peopleAdapter = new PeopleListAdapter( this, R.layout.list_groups_contacts_list, people );
	        // This must be set after the list is built. getView uses the count to decide which
	        // rows show the remove-from-frequents button.
	        this.peopleAdapter.setFrequentEntriesNumber( frequentsNumber );
	        
	        listView.setAdapter( this.peopleAdapter );
	        listView.setTextFilterEnabled( true );
	        
	        // Config search text field.
	        this.searchTf = ( EditText ) findViewById( R.id.lgcsearchtf );
	        this.searchTf.addTextChangedListener( new TextWatcher()
					{
						public void afterTextChanged( Editable s )
						{
							// Do nothing
						}
					
						public void beforeTextChanged( CharSequence s , int start , int count , int after )
						{
							// Do nothing
						}
					
						public void onTextChanged( CharSequence s , int start , int before , int count )
						{
							// Clearing the field restores the full backup and the original
							// frequent count, rather than filtering with an empty pattern.
							if ( s.length() == 0 )
							{
								ListGroupsAndContactsActivity.this.peopleAdapter.showAllContacts();
							}
							else
							{
								ListGroupsAndContactsActivity.this.peopleAdapter.filterBy( s.toString() );
							}
						}
	        		
	        		}		);
	        
	        // Config Add button.
	        ImageButton addEntryBtn = ( ImageButton ) findViewById( R.id.addEntryBtn );
	        
	        addEntryBtn.setOnClickListener( new OnClickListener()
					{
						public void onClick( View v )
						{
							// The add options build a contact, group or raw number from the search
							// text, so an empty field only shows a toast.
							if ( ListGroupsAndContactsActivity.this.searchTf.getText().toString().trim().length() > 0 )
							{
								showAddEntryOptions();
							}
							else
							{
								Toast.makeText( ListGroupsAndContactsActivity.this 
														   , R.string.emptyfiltertextfield 
														   , Toast.LENGTH_SHORT ).show();
							}
						}

					}		);
	        
	        // To avoid problems with focus.
	        getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	        
	        // CONTROL IF PLUGIN IS INSTALLED OR NOT.
	        showApplicationNotAvailableDialog(( ViewGroup ) findViewById( R.id.layout_main )
											  , !isApplicationAvailable() );
	}
	
	
	/**
	 * Method called when new contact, group or existing group are added or created.
	 */
	@Override
	protected void onActivityResult ( int requestCode , int resultCode , Intent data )
	{
		DebugLogger.getInstance().debug( getClass() 
										, "onActivityResult()"
										, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data );
		
		switch ( requestCode )
		{
			// Add new contact case.
			case ON_ADDED_NEW_CONTACT:
			
					// Reset contacts.
					reloadContactsGroupsList();
					
					// Refresh content and get new contact.
					if ( resultCode == Activity.RESULT_OK && data != null )
		            {
		                Uri contactData = data.getData();
		                // The query uses the URI returned by the contact editor. Only the first
		                // row is read.
		                Cursor cursor = managedQuery( contactData, null, null, null, null );
		                
		                if (cursor.moveToFirst()) 
		                {
		                    String name = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
		                    String id = cursor.getString(cursor.getColumnIndex( Contacts._ID ) );
		                    
		                    DebugLogger.getInstance().debug( getClass() , "onActivityResult()", "On new contact: " + name + " ( " + id + " )" );
		                    
		                    PeopleFacade peopleFacade = new PeopleFacade( this );
		                    
		                    // Retrieve the new created contact.
		                    try
							{
		                    	Contact addedContact = peopleFacade.getPhoneContact( id );
							
								if ( addedContact != null )
								{
									DebugLogger.getInstance().debug( getClass()
																   , "onActivityResult()"
																   , "On new contact: " 
																      + addedContact.getName()
																      + " ( " + addedContact.getPhoneNumber() + " )" );
								
									// Final result.
									data.putExtra( CONTACT_SELECTED_KEY , ( Serializable ) addedContact );
									setResult( RESULT_OK , data );
			        				
			        				// To finish editor activity.
			        				DebugLogger.getInstance().debug( getClass() , "onActivityResult()" , "Finish activity..." );
			        				finish();
								}
							}
							catch ( EasyConferenceException ece )
							{
								DebugLogger.getInstance().error( getClass() 
															   , "onActivityResult()" 
															   , "On new contact: " + name + " ( " + id 
															     + " ). Reason: " + ece.getMessage() 
															   , ece );
							}
		                }
		            }
					
					break;
					
			case ON_ADDED_NEW_GROUP:
					
					DebugLogger.getInstance().debug( getClass() , "onActivityResult()" , "On new group..." );
					
					if ( data != null )
					{
						Group addedGroup = ( Group ) data.getSerializableExtra( "es.braretro.vec.empresas.activity.CreateNewGroupActivity.CREATED_GROUP" );
	                    PeopleFacade peopleFacade = new PeopleFacade( this );
	                    
	                    try
						{
							// The group is read again by id to get stored contents. If that fails,
							// the unrefreshed group from the creation activity is returned
							// instead. A missing extra makes addedGroup null here.
							addedGroup = peopleFacade.getGroup( addedGroup.getId() );
						}
						catch ( EasyConferenceException e )
						{
							DebugLogger.getInstance().error( getClass() , "onActivityResult()" , e.getMessage() , e );
						}
						
						data.putExtra( GROUP_SELECTED_KEY , ( Serializable ) addedGroup );
						
						// Final result.
						setResult( RESULT_OK , data );
					}
					else
					{
						DebugLogger.getInstance().warning( getClass() , "onActivityResult()" , "No group data received..." );
						
						// Final result for non selectable groups.
						setResult( RESULT_OK );
					}
					
					// To finish editor activity.
					finish();

					break;
					
			case ON_UPDATED_GROUP:
				
					// Refresh group contents.
					PeopleFacade peopleFacade = new PeopleFacade( this );
                    
                    try
					{
						// onPressedGroup was set by the long click. The stored group is read again
						// so that getView and the dialog show the edited name and count.
						onPressedGroup = peopleFacade.getGroup( onPressedGroup.getId() );
						
						DebugLogger.getInstance().debug( getClass() 
														, "onActivityResult()" 
														, "Reloaded " 
														  + onPressedGroup.getName() 
														  + " (" + onPressedGroup.getAssignedContactsNumber() + ")" );
					}
					catch ( EasyConferenceException e )
					{
						DebugLogger.getInstance().error( getClass() , "onActivityResult()" , e.getMessage() , e );
					}
					
					// getView swaps in onPressedGroup for the row with the same id, so redrawing
					// is enough to show the updated group.
					this.peopleAdapter.notifyDataSetChanged();
					
					// Re-show dialog.
					showGroupContactsDialog();
			
					break;
		}
	}
	

	/**
	 * Reloads contacts and groups information.
	 */
	private void reloadContactsGroupsList()
	{
		PeopleFacade peopleFacade = new PeopleFacade( this );
		 
        try
		{
            // Clear current adapter.
            this.peopleAdapter.clear();
            
            // Force contacts reload and get full list.
			peopleFacade.preloadPhoneContacts();
			
			// Get preselected people.
			ArrayList <Nameable> preSelectedPeople = new ArrayList <Nameable> ();
			
			Intent sender = getIntent();
			
			if ( sender != null && sender.getExtras() != null )
			{
				String groupsList = sender.getExtras().getString( "preSelectedGroups" );
				String contactsList = sender.getExtras().getString( "preSelectedContacts" );
				
				if ( groupsList != null && groupsList.trim().length() > 0 )
				{
					// Ids are comma-separated with no trimming. A group id must parse as a long in
					// getGroup, so surrounding spaces throw NumberFormatException rather than
					// being logged.
					String[] gIds = groupsList.split( "," );
					for ( String gId : gIds )
					{
						Group g = getGroup( gId );
						
						if ( g != null )
						{
							preSelectedPeople.add( g );
						}
					}
				}
				
				if ( contactsList != null && contactsList.trim().length() > 0 )
				{
					String[] cIds = contactsList.split( "," );
					for ( String cId : cIds )
					{
						Contact c = getContact( cId );
						
						if ( c != null )
						{
							preSelectedPeople.add( c );
						}
					}
				}
			}
								
			// Retrieve groups and contacts.
			List <Group> groups = getGroups();
			
			if ( groups == null )
			{
				groups = new ArrayList<Group>( 0 );
			}
			
			List <Contact> contacts = getContacts();
			
			if ( contacts == null )
			{
				contacts = new ArrayList<Contact>( 0 );
			}
			
			List <Nameable> people = new ArrayList <Nameable> ();
			
			people.addAll( groups );
			people.addAll( contacts );
			
			// Preselected entries come first. Entries from the full lists are appended only when
			// not already present, so a preselected item is not shown twice. Unresolved ids are
			// skipped above.
			List <Nameable> all = new ArrayList <Nameable> ( preSelectedPeople );
			
			Iterator <Nameable> it = people.iterator();
			
			while ( it.hasNext() )
			{
				Nameable n = it.next();
				
				if ( !all.contains( n ) )
				{
					all.add( n );
				}
			}
			        
			it = all.iterator();
			
			while ( it.hasNext() )
			{
				Nameable n = it.next();
				this.peopleAdapter.add( n );
			}
			
			// The reloaded list has no frequent entries, so the backup and counts follow it.
			this.peopleAdapter.allContacts = new ArrayList <Nameable> ( all );
			this.peopleAdapter.setFrequentEntriesNumber( 0 );
			
			// The current search text is reapplied so the reloaded list matches what the user had
			// typed. An empty text matches every entry.
			this.peopleAdapter.filterBy( this.searchTf.getText().toString().toString() );
			
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() , "onActivityResult()" , e.getMessage() , e );
		}
	}
	
	
	/**
	 * Retrieves a phone contact by its identifier.
	 * 
	 * @param id - the contact identifier.
	 * @return Contact - the contact, or null if it cannot be retrieved.
	 */
	private Contact getContact ( String id )
	{
		PeopleFacade peopleFacade = new PeopleFacade( this );
		Contact phoneContact;
		
		try
		{
			phoneContact = peopleFacade.getPhoneContact( id );
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() , "getContact()" , e.getMessage() , e );
			phoneContact = null;
		}
		
		return phoneContact;
	}
	
	
	/**
	 * Retrieves all the groups.
	 * 
	 * @return List - the groups, empty if they cannot be retrieved.
	 */
	private List <Group> getGroups()
	{
		PeopleFacade peopleFacade = new PeopleFacade( this );
		List <Group> groups;
		
		try
		{
			groups = peopleFacade.getGroups();
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() , "getGroups()" , e.getMessage() , e );
			groups = new ArrayList<Group>( 0 );
		}
		
		return groups;
	}
	
	
	/**
	 * Retrieves a group by its identifier.
	 * 
	 * @param id - the group identifier.
	 * @return Group - the group, or null if it cannot be retrieved.
	 */
	private Group getGroup ( String id )
	{
		PeopleFacade peopleFacade = new PeopleFacade( this );
		Group group;
		
		try
		{
			group = peopleFacade.getGroup( Long.parseLong( id ) );
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() 
										   , "getGroup()" 
										   , "Cannot retrieve group. Reason: " + e.getMessage() 
										   , e );
			group = null;
		}
		
		return group;
	}
	
	
	/**
	 * Retrieves all the phone contacts.
	 * 
	 * @return List - the contacts, empty if they cannot be retrieved.
	 */
	private List <Contact> getContacts()
	{
		PeopleFacade peopleFacade = new PeopleFacade( this );
		List <Contact> phoneContacts;
		
		try
		{
			phoneContacts = peopleFacade.getPhoneContacts();
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() , "getContacts()" , e.getMessage() , e );
			phoneContacts = new ArrayList<Contact>( 0 );
		}
		
		return phoneContacts;
	}
	
	
	/**
	 * Retrieves the frequent entries.
	 * 
	 * @return List - the frequent entries, empty if they cannot be retrieved.
	 */
	private List <Nameable> getFrequentEntries()
	{
		PeopleFacade peopleFacade = new PeopleFacade( this );
		List <Nameable> frequentEntries;
		
		try
		{
			frequentEntries = peopleFacade.getFrequentEntries();
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() , "getFrequentEntries()" , e.getMessage() , e );
			frequentEntries = new ArrayList<Nameable>( 0 );
		}
		
		return frequentEntries;
	}
		
	
	/**
	 * Hosted adapter of contacts list.
	 */
	class PeopleListAdapter extends ArrayAdapter<Nameable>
	{		
		/**
		 * List of contacts.
		 */
		private List<Nameable> contacts;
		
		/**
		 * Context of the adapter.
		 */
		private Context context;
		
		/**
		 * List of selected contacts.
		 */
		private ArrayList <Nameable> selectedContacts;
		
		/**
		 * Indicates if the actual contact is a frequent entry.
		 */
		private boolean onFrequentEntry;
		
		/**
		 * Number of frequent entries.
		 */
		private int frequentEntriesNumber;
		
		/**
		 * Number of frequent entries. Filtered.
		 */
		private int filteredFrequentEntriesNumber;
		
		/**
		 * Back up to keep search filters.
		 */
		private List <Nameable> allContacts;
		
		
		/**
		 * Condensed constructor.
		 * 
		 * @param context - context of the application.
		 * @param textViewResourceId - identifier of layout resource.
		 * @param people - people.
		 */
		public PeopleListAdapter ( Context context , int textViewResourceId , List<Nameable> people ) 
		{
			super( context , textViewResourceId , people );
			
			// This list is the same object the ArrayAdapter mutates, so contacts.get(position) in
			// getView always reflects the current filtered content.
			this.contacts = people;
			this.context = context;
			this.selectedContacts = new ArrayList <Nameable> ();
			// This is a separate copy, so clear and add on the adapter, which mutate people, leave
			// the full unfiltered set available for filterBy and showAllContacts.
			this.allContacts = new ArrayList <Nameable> ( people );
			this.CONTACT_USER_ICON = context.getResources().getDrawable( R.drawable.ic_listitem_user_big );
			this.CONTACT_GROUP_ICON = context.getResources().getDrawable( R.drawable.ic_listitem_group_big );
		}
		
		
		/**
		 * Sets the frequent entries number.
		 * 
		 * @param frequentEntriesNumber - the frequent entries number.
		 */
		public void setFrequentEntriesNumber( int frequentEntriesNumber )
		{
			this.frequentEntriesNumber = frequentEntriesNumber;
			this.filteredFrequentEntriesNumber = this.frequentEntriesNumber;
		}
		
		
		/**
		 * Returns the frequent entries number.
		 * 
		 * @return the frequent entries number
		 */
		public int getFrequentEntriesNumber()
		{
			return this.frequentEntriesNumber;
		}
		
		
		/**
		 * Sets the selected contacts list.
		 * 
		 * @param selectedContacts - the selected contacts list.
		 */
		public void setSelectedContacts ( ArrayList <Nameable> selectedContacts )
		{
			this.selectedContacts = selectedContacts;
		}
		
		
		/**
		 * Shows all contacts.
		 */
		public void showAllContacts()
		{
			checkNewContacts();
			
			// Clear current adapter.
			clear();
			
			Iterator <Nameable> it = this.allContacts.iterator();
			
			while ( it.hasNext() )
			{
				Nameable c = it.next();
				
				add( c );
			}
			
			emptyList = false;
			
			this.filteredFrequentEntriesNumber = this.frequentEntriesNumber;
			notifyDataSetChanged();
		}
		
		
		/**
		 * Shows only the entries whose name or phone number contains the given pattern.
		 * 
		 * @param pattern - the search pattern.
		 */
		public void filterBy ( String pattern )
		{
			int freqHeaderPosition = -1;
			int allHeaderPosition = -1;
			int counter = 0;
		
			checkNewContacts();
			
			// Clear current adapter.
			clear();
			
			Iterator <Nameable> it = this.allContacts.iterator();
			
			while ( it.hasNext() )
			{
				Nameable n = it.next();
				
				if ( n instanceof Contact )
				{
					Contact c = ( Contact ) n;
					
					if ( c.getName().toLowerCase().contains( pattern.toLowerCase() )
						 || c.getPhoneNumber().contains( pattern.toLowerCase() )
						 || LIST_HEADER_PHONE_KEY.equals( c.getPhoneNumber() ) )
					{
						add( c );
						
						if ( c.getName().equals( FREQ_HEADER_TITLE ) )
						{
							freqHeaderPosition = counter;
						}
						else if ( c.getName().equals( ALL_HEADER_TITLE ) )
						{
							allHeaderPosition = counter;
						}
						
						counter++;
					}
				}
				else 
				{					
					if ( n.getName().toLowerCase().contains( pattern.toLowerCase() ) )
					{
						add( n );
						
						if ( n.getName().equals( FREQ_HEADER_TITLE ) )
						{
							freqHeaderPosition = counter;
						}
						else if ( n.getName().equals( ALL_HEADER_TITLE ) )
						{
							allHeaderPosition = counter;
						}
						
						counter++;
					}
					
				}				
			} // while.
			
			// Clear group headers if needed.
			if ( freqHeaderPosition != -1 && freqHeaderPosition == allHeaderPosition - 1 )
			{
				remove( getItem( freqHeaderPosition ) );
				allHeaderPosition--;
				
				filteredFrequentEntriesNumber = 0;
			}
			else
			{
				// Headers sit at freqHeaderPosition and allHeaderPosition, so the frequent entries
				// surviving the filter are the ones strictly between them. For example, with the
				// headers at 0 and 4, three frequents remain. If only the "All Contacts" header
				// survives, the value is allHeaderPosition + 0, because -1 - 1 cancels out.
				filteredFrequentEntriesNumber = allHeaderPosition - freqHeaderPosition - 1;
			}
			
			// An "All Contacts" header in the last position has nothing under it, so it is removed
			// as well. It is compared against the count after any removal of the frequent header
			// above.
			if ( allHeaderPosition != -1 && allHeaderPosition == getCount() - 1 )
			{
				remove( getItem( allHeaderPosition ) );
			}
			
			// Ensure result is not empty.
			if ( getCount() == 0 )
			{
				// A placeholder entry keeps the count at one, so getView is still called while
				// emptyList switches every row to the empty-list layout.
				add( new Contact( "-1" , "" , "" ) );
				emptyList = true;
			}
			else
			{
				emptyList = false;
			}
			
			notifyDataSetChanged();
		}
		
		
		/**
		 * Synchronize contacts with allContacts.
		 */
		private void checkNewContacts()
		{
			// Synchronize contact list with allContacts only if new entries.
			if ( this.allContacts.size() < this.contacts.size() )
			{
				// The backing list is copied, so later clear and add calls on the adapter do not
				// alter the backup.
				this.allContacts = new ArrayList <Nameable> ( this.contacts );
			}
		}
		
		
		
		/**
		 * Remove an entry from the conference list view.
		 * 
		 * @param entry - entry to be removed.
		 */
		public void removeEntry ( Nameable entry )
		{
			// Removing from the adapter and from the backup keeps filters from bringing the entry
			// back.
			super.remove( entry );
			
			this.allContacts.remove( entry );
		}
		
		
		/**
		 * Returns a view for each item on the list.
		 */
		@Override
		public View getView ( int position , View convertView , ViewGroup parent )
		{
			View view = null;
			
			// If empty list, returns whole message.
			if ( emptyList )
			{
				LayoutInflater vi = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				view = vi.inflate( R.layout.empty_list , null );
			}
			else
			{
				// The adapter's backing list is the list passed in, whose order begins with the
				// "Freq. Contacts" header, so positions 1 through filteredFrequentEntriesNumber
				// are frequent entries. Position 0 is the header itself and also satisfies this
				// test, but it returns early as a header row. For example, with 3 frequents,
				// positions 0..3 test true and position 4 (the "All Contacts" header) tests false.
				this.onFrequentEntry = position <= this.filteredFrequentEntriesNumber && this.filteredFrequentEntriesNumber > 0;
				
				final Nameable entry = contacts.get( position );
		
				if ( entry instanceof Contact )
				{
					final Contact c = ( Contact ) entry;
					
					if ( LIST_HEADER_PHONE_KEY.equals( c.getPhoneNumber() ) )
					{
						convertView = ( ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
															.inflate( R.layout.vf_component_listview_header_separator , null);
						
						TextView title = ( TextView ) convertView.findViewById( R.id.title);
						title.setText( c.getName() );
						
						convertView.setTag( "Header" );
						
						convertView.setClickable( false );
						convertView.setEnabled( false );
						convertView.setFocusable( false );
						
						return convertView;
					}
				}
				
				ViewHolder viewHolder;
				
				if ( convertView == null )
				{
					viewHolder = new ViewHolder();
					
					LayoutInflater vi = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					convertView = vi.inflate( R.layout.vf_component_basic_double_line_button_layout , null );
					
					viewHolder.btn = ( ImageButton ) convertView.findViewById( R.id.double_line_button );
					viewHolder.tvcn = ( TextView ) convertView.findViewById( R.id.contact_name );
					viewHolder.tvci = ( TextView ) convertView.findViewById( R.id.contact_data );
					viewHolder.iv = ( ImageView ) convertView.findViewById( R.id.lgc_user_icon );
					viewHolder.btn = ( ImageButton ) convertView.findViewById( R.id.double_line_button );
					
					// Make button invisible just for regular contact entries.
					if ( !this.onFrequentEntry )
					{
						viewHolder.btn.setVisibility( View.GONE );
					}
					
					convertView.setTag( viewHolder );
				}
				else if ( convertView.getTag() instanceof ViewHolder )
				{
					viewHolder = ( ViewHolder ) convertView.getTag();
					
					// Make button invisible just for regular contact entries
					if ( !this.onFrequentEntry )
					{
						viewHolder.btn.setVisibility( View.GONE );
					}
					else if ( this.onFrequentEntry )
					{
						viewHolder.btn.setVisibility( View.VISIBLE );
					}
					
				}
				else
				{
					LayoutInflater vi = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					convertView = vi.inflate( R.layout.vf_component_basic_double_line_button_layout , null );
					
					viewHolder = new ViewHolder();	
					
					viewHolder.tvcn = ( TextView ) convertView.findViewById( R.id.contact_name );
					viewHolder.tvci = ( TextView ) convertView.findViewById( R.id.contact_data );
					viewHolder.iv = ( ImageView ) convertView.findViewById( R.id.lgc_user_icon );
					viewHolder.btn = ( ImageButton ) convertView.findViewById( R.id.double_line_button );
					
					// Make button invisible just for regular contact entries.
					if ( !this.onFrequentEntry )
					{
						viewHolder.btn.setVisibility( View.GONE );
					}
					
					convertView.setTag( viewHolder );
				}
				
				viewHolder.position = position;
				viewHolder.entry = entry;
				viewHolder.tvcn.setText( entry.getName() );
				
                if ( entry instanceof Group )
                {
                	Group group = ( Group ) entry;
                	
                	if ( ListGroupsAndContactsActivity.this.onPressedGroup != null 
					  	 && group.getId() == ListGroupsAndContactsActivity.this.onPressedGroup.getId() )
                	{
                		// Refresh group.
                		group = ListGroupsAndContactsActivity.this.onPressedGroup;
                		viewHolder.tvcn.setText( group.getName() );
                	}
                	
                	viewHolder.tvci.setText( group.getAssignedContactsNumber() + "" );
                	viewHolder.iv.setImageDrawable( CONTACT_GROUP_ICON );	
                }
				else if ( entry instanceof Contact )
				{
					viewHolder.tvci.setText( ( (Contact ) entry ).getPhoneNumber() );
					viewHolder.iv.setImageDrawable( CONTACT_USER_ICON );
				}
				else if ( entry instanceof RawContact )
				{
					viewHolder.tvci.setText( ( ( RawContact ) entry ).getPhoneNumber() );
					viewHolder.iv.setImageDrawable( CONTACT_USER_ICON );
				}
				
				
				if ( this.onFrequentEntry )
				{
					// Configure remove frequent entry button.
					viewHolder.btn.setOnClickListener( new OnClickListener()
						{
							public void onClick( View v )
							{
								showRemoveEntryAlert( entry );
							}
	
						}		);
				}
				
				// Launch thumbnail image load.
				if ( !( entry instanceof RawContact ) )
				{
					// Each bound row starts its own background load. Stale results are discarded
					// in onPostExecute.
					new ThumbnailTask( ListGroupsAndContactsActivity.this , position , viewHolder ).execute();
				}
				
				// Configure listener.
				convertView.setOnClickListener( new OnClickListener()
						{
							public void onClick( View v )
							{
								// Return the selected entry as intent extra and closes activity.
								Intent data = new Intent();
								
								if ( entry instanceof Contact )
								{
									data.putExtra( CONTACT_SELECTED_KEY 
													, ( Serializable ) entry );
								}
								else if ( entry instanceof RawContact )
								{
									data.putExtra( RAWCONTACT_SELECTED_KEY 
											 	  , ( Serializable ) entry );
								}
								else
								{
									PeopleFacade peopleFacade = new PeopleFacade( ListGroupsAndContactsActivity.this );
				                    
									// Get again the selected group to avoid errors.
									Group groupReloaded = null;
									
				                    try
									{
				                    	// The group is read again at selection time so the caller
				                    	// gets stored contents. The list's copy is the fallback
				                    	// when that fails.
				                    	groupReloaded = peopleFacade.getGroup( Group.class.cast( entry ).getId() );
									}
									catch ( EasyConferenceException e )
									{
										DebugLogger.getInstance().error( getClass() 
																	   , "onActivityResult()" 
																	   , e.getMessage() 
																	   , e );
									}
									
									if ( groupReloaded != null )
									{
										data.putExtra( GROUP_SELECTED_KEY , ( Serializable ) groupReloaded );
									}
									else
									{
										data.putExtra( GROUP_SELECTED_KEY 
												 	   , ( Serializable ) entry );
									}
								}
								
								setResult( RESULT_OK , data );
		        				finish();
							}
	
						}		);	
				
				// Configure long click listener.
                if ( entry instanceof Group )
                {
	                convertView.setOnLongClickListener( new OnLongClickListener()
					        {
	                			public boolean onLongClick( View v )
	                			{
	                				// The long-pressed group is recorded so that the dialog, the
	                				// edit result and getView all refer to it.
	                				ListGroupsAndContactsActivity.this.onPressedGroup = Group.class.cast( entry );
	                				showGroupContactsDialog();
	                				
	                			    return true;
	                			}
	                			
	                		}		);
                }				
                else
                {
                	convertView.setOnLongClickListener( null );
                }
				
				view = convertView;
				
			} // else NO EMPTY LIST.
			
			return view;
		}
		
	
		/**
		 * Returns the selected contacts.
		 * 
		 * @return ArrayList - the selected contacts.
		 */
		public ArrayList <Nameable> getSelectedContacts()
		{
			return this.selectedContacts;
		}
		

		/**
		 * Drawable users icon.
		 */
		private Drawable CONTACT_USER_ICON;

		
		/**
		 * Drawable groups icon.
		 */
		private Drawable CONTACT_GROUP_ICON;
		
	}
	
	
	/**
	 * ViewHolder to enable dynamic contact photos.
	 */
	private class ViewHolder 
	{
	    Nameable entry;
	    TextView tvcn;
	    TextView tvci;
	    ImageView iv;
	    ImageButton btn;
	    int position;
	}
	

	/**
	 * Inner AsyncTask for loading contact and group photos.
	 */
	private static class ThumbnailTask extends AsyncTask <Void, Void, Bitmap >
	{
	    private int mPosition;
	    private ViewHolder mHolder;
	    private Context context;

	    public ThumbnailTask ( Context context , int position , ViewHolder holder ) 
	    {
	        mPosition = position;
	        mHolder = holder;
	        this.context = context;
	    }

	    @Override
	    protected Bitmap doInBackground ( Void... params )
	    {
			Rect size = ImageHelper.getDrawableBounds( context , R.drawable.ic_listitem_user_big );

		    Bitmap result = null;
			Nameable entry = mHolder.entry;
			
			if ( entry instanceof Contact )
			{
				PeopleFacade peopleFacade = new PeopleFacade( context );
				DebugLogger.getInstance().debug( getClass() 
											   , "doInBackground()" 
											   , "Contact: " + ( ( Contact ) entry ).getId() + " - " + entry.getName() );
				Bitmap initialContactImage = 
							peopleFacade.getContactPhoto( context.getContentResolver() 
														, Long.parseLong( ( ( Contact ) entry ).getId() ) );
				
				if ( initialContactImage != null )
				{
					// Resize image according with designed icon size.
					Bitmap scaledImage = Bitmap.createScaledBitmap( initialContactImage 
																  , size.width() 
																  , size.height()
																  , true );
					
					
					// Recycle unscaled contact image.
					if ( scaledImage != initialContactImage ) initialContactImage.recycle();
					
					// Get rounded result.
					result = ImageHelper.getRoundedCornerBitmapWithBorder( scaledImage , 10 );
					
					
					// Recycle not rounded contact image.
					scaledImage.recycle();
				}
				else
				{
					result = BitmapFactory.decodeResource( context.getResources() , R.drawable.ic_listitem_user_big );
				}
			}
			else if ( entry instanceof Group ) 
			{
					Group g = ( Group ) entry;
					
					PeopleFacade peopleFacade = new PeopleFacade( context );
					
					try
					{
						// A failure to read the image path is ignored, and the group then falls
						// back to the default group icon.
						g.setImagePath( peopleFacade.getGroupImagePath( g.getId() ) );
					}
					catch ( EasyConferenceException e ) {}
					
					Bitmap initialContactImage = null;
					
					if ( g.getImagePath() != null )
					{
						// Decode bitmap at a reduced size.
					    BitmapFactory.Options bfo = new BitmapFactory.Options();
					    // Decoding at one quarter of each dimension limits memory before scaling
					    // to the icon size. The outWidth and outHeight values are results of
					    // decoding, not limits.
					    bfo.inSampleSize = 4;
					    bfo.outWidth = 254;
					    bfo.outHeight = 254;
					    initialContactImage = BitmapFactory.decodeFile( g.getImagePath() , bfo );
					    
					    if ( initialContactImage == null )
					    {
					    	return BitmapFactory.decodeResource( context.getResources() , R.drawable.ic_listitem_group_big );
					    }
						
						// Resize image according with designed icon size.
						Bitmap scaledImage = Bitmap.createScaledBitmap( initialContactImage 
																	    , size.width() 
																	    , size.height()
																	    , true );
	
						// Recycle not scaled image.
						if ( scaledImage != initialContactImage ) initialContactImage.recycle();
						
						
						// Fix image orientation if necessary.
						Bitmap orientedImage = ImageHelper.getImageVerticalOriented( scaledImage
																   					 , g.getImagePath() );
						// Recycle not oriented image.
						scaledImage.recycle();
							
							
						// Get rounded result.
						result = ImageHelper.getRoundedCornerBitmapWithBorder( orientedImage , 10 );
							
							
						// Recycle not rounded image.
						orientedImage.recycle();
					}
					else
					{
						result = BitmapFactory.decodeResource( context.getResources() , R.drawable.ic_listitem_group_big );
					}
					
			} // else if ( entry instanceof Group ).
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute ( Bitmap bitmap )
	    {
	        // Rows are recycled, so the holder may already show another position by the time the
	        // load ends. The bitmap is applied only if the holder still shows the position this
	        // task started for.
	        if ( mHolder.position == mPosition )
	        {
	            mHolder.iv.setImageBitmap( bitmap );
	        }
	    }
	}
	
	
	/**
	 * Wraps configurable attributes of the selectable contacts list.
	 */
	class ContactHolder
	{
		/**
		 * Contact attributes.
		 */
		private String id;
		private String title;
		private String data;
		private Bitmap imageRef;
	
		/**
		 * Constructor.
		 * @param c - contact.
		 */
		public ContactHolder ( Contact c )
		{
			this.id = c.getId();
			this.title = c.getName();
			this.data = c.getPhoneNumber();
			PeopleFacade peopleFacade = new PeopleFacade( ListGroupsAndContactsActivity.this );
			this.imageRef = peopleFacade.getContactPhoto( ListGroupsAndContactsActivity.this.getContentResolver()
														, Long.parseLong( c.getId() ) );
		}
	
	
		/**
		 * Constructor.
		 * @param c - contact.
		 */
		public ContactHolder ( RawContact c )
		{
			this.id = null;
			this.title = c.getPhoneNumber();
			this.data = c.getPhoneNumber();
		}
		
		
		/**
		 * Returns the contact id.
		 * 
		 * @return String - the contact id.
		 */
		public String getId()
		{
			return this.id;
		}
		
		
		/**
		 * Returns the phone associated with the contact.
		 * 
		 * @return String - the contact associated phone.
		 */
		public String getData()
		{
			return this.data;
		}
		
		
		/**
		 * Returns the contact name.
		 * 
		 * @return String - the contact name.
		 */
		public String getTitle()
		{
			return this.title;
		}
		
		
		/**
		 * Returns contact photo.
		 * 
		 * @return Bitmap - contact photo.
		 */
		public Bitmap getImageRef()
		{
			return this.imageRef;
		}
		
	}
	
	
	/**
	 * Adapter of actions to be displayed inside dialog
	 */
	class DialogActionsListViewAdapter extends ArrayAdapter<ActionItem>
	{
		/**
		 * List of selectable actions.
		 */
		private List<ActionItem> items;

		
		/**
		 * Constructor
		 * @param context
		 * @param textViewResourceId
		 * @param items
		 */
		public DialogActionsListViewAdapter ( Context context , int textViewResourceId , List<ActionItem> items ) 
		{
			super( context , textViewResourceId , items );
			
			this.items = items;		
		}
		
		
		/**
		 * Returns a view for each item on the list.
		 */
		@Override
		public View getView ( int position , View convertView , ViewGroup parent )
		{
			View view = null;
			View rowView = convertView;
			
			// Reuse views.
			if ( rowView == null )
			{
				// Inflate view.
				LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				
				
				rowView = inflater.inflate( R.layout.vf_component_action_item_layout , null );
				
				// Cache views into the tag of the convert view to avoid unnecessary calls.
			    ViewHolder viewHolder = new ViewHolder();
			    
			    rowView.setTag( viewHolder );
			}
			else
			{
				ViewHolder viewHolder = ( ViewHolder ) rowView.getTag();
			}

			ActionItem item = this.items.get( position );

			if ( item != null )
			{
				TextView text = ( TextView ) rowView.findViewById( R.id.action_title );
				text.setText( item.getTitle() );
				
				rowView.setOnClickListener( item.getOnClickListener() );
			}
			
			
			view = rowView;
			
			return view;
		}
		
	    // Views of the convert cell.
		class ViewHolder 
		{
		}
		
	}
	
	
	/**
	 * Represents an action item represented trough a view.
	 */
	class ActionItem
	{
		/**
		 * Title of the action.
		 */
		private String title;
		
		/**
		 * Click listener of the action.
		 */
		private View.OnClickListener listener;
		
		
		/**
		 * Constructor.
		 * 
		 * @param title - the title of the action.
		 * @param listener - the click listener of the action.
		 */
		public ActionItem ( String title , View.OnClickListener listener )
		{
			this.title = title;
			this.listener = listener;
		}
		
		/**
		 * Getter of the action title.
		 * 
		 * @return String - the title of the action.
		 */
		public String getTitle()
		{
			return this.title;
			
		}
		
		
		/**
		 * Setter for the action title
		 * 
		 * @param title - the new action title.
		 */
		public void setTitle ( String title )
		{
			this.title = title;
		}
		
		
		/**
		 * Getter for the click listener action.
		 * 
		 * @return OnClickListener the listener.
		 */
		public View.OnClickListener getOnClickListener()
		{
			return this.listener;
		}
		
		
		/**
		 * Setting for the click listener action.
		 * 
		 * @param listener - the new click listener.
		 */
		public void setOnClickListener ( View.OnClickListener listener )
		{
			this.listener = listener;
		}
		
	}
	
	
	
	/**
	 * Adapter of group contacts to be displayed inside dialog.
	 */
	class DialogContactsListViewAdapter extends ArrayAdapter<ContactHolder>
	{
		/**
		 * List of contacts.
		 */
		private List<ContactHolder> items;

		
		private Context context;
		
		
		/**
		 * Constructor.
		 * 
		 * @param context - the current context.
		 * @param textViewResourceId - the layout.
		 * @param items - the contacts of the group.
		 */
		public DialogContactsListViewAdapter ( Context context 
											 , int textViewResourceId 
											 , List<ContactHolder> items ) 
		{
			super( context , textViewResourceId , items );
			
			this.context = context;
			this.items = items;		
		}
		
		
		/**
		 * Returns a view for each item on the list.
		 */
		@Override
		public View getView ( int position , View convertView , ViewGroup parent )
		{
			View view = null;
			View rowView = convertView;
			// Reuse views.
			if ( rowView == null )
			{
				// Inflate view.
				LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				
				
				rowView = inflater.inflate( R.layout.vf_component_basic_double_line_layout , null );
				
				// Cache views into the tag of the convert view to avoid unnecessary calls.
			    ViewHolder viewHolder = new ViewHolder();
			    
			    rowView.setTag( viewHolder );
			}
			else
			{
				ViewHolder viewHolder = ( ViewHolder ) rowView.getTag();
				
				if ( viewHolder == null )
				{
					DebugLogger.getInstance().debug( getClass() , "getView()" , "HOLDER IS NULL!!!!!!!!!!!!!!!!!!!!" );
				}
			}
				
			ContactHolder item = this.items.get( position );
			
			ImageView iv = null;
	        
			if ( item != null )
			{
				TextView title = ( TextView ) rowView.findViewById( R.id.contact_name );
				title.setText( item.getTitle() );
				
				TextView data = ( TextView ) rowView.findViewById( R.id.contact_data );
				data.setText( item.getData() );
				
				iv = ( ImageView ) rowView.findViewById( R.id.lgc_user_icon );
				iv.setTag( Integer.valueOf( position ) );
			}
			
			// Get icon size.
			final Rect iconRect = ImageHelper.getDrawableBounds( context , R.drawable.ic_listitem_user_big );
			
			// Load contact picture.
			final Bitmap contactImage = item.getImageRef();
			
			if ( contactImage != null )
			{
				class ImageHolder
				{
					ImageView imageView;
					int position;
				}
				
				AsyncTask <ImageHolder , Void , Bitmap > imageLoaderTask = 
				
														new AsyncTask <ImageHolder , Void , Bitmap >()
														{
															ImageHolder imageHolder;
															
															protected Bitmap doInBackground ( ImageHolder... params )
															{
																this.imageHolder = params[0];
														        
																// 48 by 48 is the fallback when the icon bounds
																// report zero width or height.
																int imageWidth = 48;
														        int imageHeight = 48;
														        
														        if ( iconRect.width() > 0 )
														        {
														        	imageWidth = iconRect.width();
														        }
														        
														        if ( iconRect.height() > 0 )
														        {
														        	imageHeight = iconRect.height();
														        }
														        
														        Bitmap scaledImage = Bitmap.createScaledBitmap( contactImage 
														        											, imageWidth 
														        											, imageHeight
														        											, true );
														        
														        Bitmap roundedImage = ImageHelper.getRoundedCornerBitmapWithBorder( scaledImage , 10 );
														        
														        if ( scaledImage != contactImage ) scaledImage.recycle();
														        
														        return roundedImage;
														    }

														    /**
														     * Updates list view with obtained image.
														     */
														    protected void onPostExecute( Bitmap result )
														    {
														        super.onPostExecute( result );
														        
														        // The image view tag holds the position the row
														        // currently shows. The bitmap is set on the row view
														        // captured at creation.
														        if ( Integer.valueOf( this.imageHolder.position ).equals( this.imageHolder.imageView.getTag() ) )
												        		{
														        	this.imageHolder.imageView.setImageBitmap( result );
												        		}
														        
														    }

														};
						
				ImageHolder imageHolder = new ImageHolder();
				
				imageHolder.imageView = iv;
				imageHolder.position = position;
					
				// Launch task.
				imageLoaderTask.execute( imageHolder );
			}
			
			
			view = rowView;
			
			return view;
		}
		
	    // Views of the convert cell.
		class ViewHolder 
		{
		}
	}
	
	
	/**
	 * Shows the options for adding the searched text as a new entry.
	 */
	private void showAddEntryOptions() 
	{
		final Dialog alert = new Dialog( ListGroupsAndContactsActivity.this );
		
		alert.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		boolean plusStarter = false;
		boolean phoneType = false;
		
		// Check if is Phone Number.
		String searchData = ListGroupsAndContactsActivity.this.searchTf.getText().toString();
		
		try
		{
			// "Removes " " characters from the phone number string.
        	@SuppressWarnings("unused")
			final BigInteger phoneVal = new BigInteger( StringUtil.remove( searchData,  ' ' ) );
        	
         	// Check if plusStarter was activated.
         	if ( plusStarter )
         	{
         		searchData = "+" + searchData;
         	}

        	phoneType = true;
        		
		}
		catch ( NumberFormatException nfe )
		{
			// It is neither a phone number nor plus-starter phone number.

			// Check if plusStarter was activated.
        	if ( plusStarter )
        	{
        		searchData = "+" + searchData;
        	}
		}
		
		final boolean isPhoneType = phoneType;
		
		// Calculate actions.
		ActionItem addToContactsAction = new ActionItem( getString( R.string.addtocontacts ) ,  new OnClickListener()
					{
						public void onClick( View v )
						{
							alert.dismiss();
							
							// Add to contacts agenda.
							Intent intent = new Intent( Intent.ACTION_INSERT );
							intent.setType( ContactsContract.Contacts.CONTENT_TYPE );
														
							// Prepare contact data.
		        			String searchData = ListGroupsAndContactsActivity.this.searchTf.getText().toString();
		        			boolean plusStarter = false;
		        			
		        			// A leading plus is stripped before the numeric check and restored
		        			// afterwards. This way "+34 600" is inserted as a phone number, while
		        			// any other text becomes the contact name.
		        			if ( searchData.startsWith( "+" ) )
		        			{
		        				// Deactivate +-starter to check the rest.
		        				searchData = searchData.substring( 1 );
		        				plusStarter = true;
		        			}
		        				
		        			try
		        	        {
		        				// "Removes " " characters from the phone number string.
		        	        	@SuppressWarnings("unused")
								final BigInteger phoneVal = new BigInteger( StringUtil.remove( searchData,  ' ' ) );
		        	
		        	           	// Check if plusStarter was activated.
		        	        	if ( plusStarter )
		        	        	{
		        	        		searchData = "+" + searchData;
		        	        	}
		        	        		
		        	        	intent.putExtra( ContactsContract.Intents.Insert.PHONE 
 			 	   	  					   , StringUtil.remove( searchData , ' ' ) );
		        			        
		        	        }
		        			catch ( NumberFormatException nfe )
		        	        {
		        				// Check if plusStarter was activated.
		        	        	if ( plusStarter )
		        	        	{
		        	        		searchData = "+" + searchData;
		        	        	}
		        	        	
		        	        	// Not a phone, treat as a name.
		        				intent.putExtra( ContactsContract.Intents.Insert.NAME , searchData );
		        	        }
		        			
	        	  			// Launch contact editor.
		        			ListGroupsAndContactsActivity.this.startActivityForResult( intent , ON_ADDED_NEW_CONTACT );
						}
	
					}		);
		
		ActionItem addToConferenceAction = new ActionItem( getString( R.string.addtoconference ) , new OnClickListener()
					{
						public void onClick( View v )
						{
							alert.dismiss();
							
							// Return as intent raw contact.
							Intent data = new Intent();
												
							// The raw contact stores the search text with spaces removed.
							data.putExtra( RAWCONTACT_SELECTED_KEY 
										 , new RawContact( StringUtil.remove ( ListGroupsAndContactsActivity.this.searchTf.getText()
												   								     .toString() 
											 		  							 , ' ' ) ) );
							setResult( RESULT_OK , data );
							finish();
						}
	
					}		);
		
		ActionItem addToGroupsAction = new ActionItem( getString( R.string.addtogroups ) 
											 , new OnClickListener()
					{
						public void onClick( View v )
						{
							alert.dismiss();
							
							// Add to contacts groups.
							Intent intentGroup = 
											new Intent( ListGroupsAndContactsActivity.this 
													  , CreateNewGroupActivity.class );
		        			intentGroup.putExtra( "groupName" 
		        								, ListGroupsAndContactsActivity.this.searchTf.getText().toString() );
	        	  			
			        	  	// Launch group creation.
		        	  		ListGroupsAndContactsActivity.this.startActivityForResult( intentGroup
		        	  																 , ON_ADDED_NEW_GROUP );
						}

					}		);

		

		// Add actions to collection.
		ArrayList <ActionItem> actions = new ArrayList<ActionItem> ();
		
		// Always add the add-to-contacts action.
		actions.add( addToContactsAction );
		
		// Choose addToConference or addToGroups.
		if ( isPhoneType )
		{
			actions.add( addToConferenceAction );
		}
		else
		{
			actions.add( addToGroupsAction );
		}
		
		// Now, generate views and configure ListView.
		LayoutInflater inflater = ( LayoutInflater ) this.getSystemService( LAYOUT_INFLATER_SERVICE );
		
		View layout = inflater.inflate( R.layout.vf_layout_list_dialog_view 
									  , null );
		
		alert.setContentView( layout );
		
		// Configure Title.
		TextView titleTv = ( TextView ) alert.findViewById( R.id.dialogTitle );
		titleTv.setText( getString( R.string.selectoption ) );

		
		// Config Button positive.
		( ( Button ) alert.findViewById( R.id.dialogButtonOk ) ).setText( getString( R.string.cancel ) );

		// CONFIGURE CANCEL
		( ( Button ) alert.findViewById( R.id.dialogButtonOk ) ).setOnClickListener( new OnClickListener()
				{
					public void onClick ( View v )
					{
						alert.cancel();
					}
				} );
		
		// Hide cancel button.
		( ( Button ) alert.findViewById( R.id.dialogButtonCancel ) ).setVisibility( View.GONE );
		
		// Configure list view.
		ListView lv = ( ListView ) alert.findViewById( R.id.dialogList );
		DialogActionsListViewAdapter adapter = new DialogActionsListViewAdapter( ListGroupsAndContactsActivity.this 
						                          								, R.layout.vf_component_basic_single_line_layout
						                          								, actions );
		
		lv.setAdapter( adapter );
		
		alert.show();
	}
	
	
	/**
	 * Sets the pressed group name as dialog title.
	 */
	protected void onPrepareDialog ( int id , Dialog dialog , Bundle args ) 
	{
		// This requires onPressedGroup to be set. It only applies to dialogs shown through
		// showDialog.
		dialog.setTitle( this.onPressedGroup.getName() );
	}
	
	
	/**
	 * Shows a dialog with the group contacts.
	 */
	private void showGroupContactsDialog()
	{	
		// Get fresh contact list.
		PeopleFacade peopleFacade = new PeopleFacade( ListGroupsAndContactsActivity.this );
		
		try
		{
			// The group is read again on each display so that the dialog lists current members. On
			// failure, the previous instance is used.
			this.onPressedGroup = peopleFacade.getGroup( this.onPressedGroup.getId() );
		}
		catch ( EasyConferenceException e ) {}
		
		ArrayList <Contact> contacts = this.onPressedGroup.getContacts();
		List <RawContact> rawContacts = this.onPressedGroup.getRawContacts();

		// Convert contacts into holders.
		ArrayList <ContactHolder> contactsList = new ArrayList<ContactHolder> ( contacts.size() );
		
		Iterator <Contact> iterator = contacts.iterator();
		
		while ( iterator.hasNext() )
		{
			Contact contact = iterator.next();
			
			// Each ContactHolder built from a Contact loads its photo here on the calling thread.
			// Raw contacts carry no id and no photo.
			contactsList.add( new ContactHolder( contact ) );
		}
		
		Iterator <RawContact> iterator2= rawContacts.iterator();
		
		while ( iterator2.hasNext() )
		{
			RawContact contact = iterator2.next();
			
			contactsList.add( new ContactHolder( contact ) );
		}
		
		final Dialog alert = new Dialog( ListGroupsAndContactsActivity.this );
		
		alert.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		LayoutInflater inflater = ( LayoutInflater ) this.getSystemService( LAYOUT_INFLATER_SERVICE );
		
		View layout = inflater.inflate( R.layout.vf_layout_list_dialog_view 
									  , null );
		
		alert.setContentView( layout );
		
		// Configure Title.
		TextView titleTv = ( TextView ) alert.findViewById( R.id.dialogTitle );
		titleTv.setText( this.onPressedGroup.getName() );

		
		// Config Button positive.
		( ( Button ) alert.findViewById( R.id.dialogButtonOk ) ).setText( getString( R.string.update ) );

		// CONFIGURE update.
		( ( Button ) alert.findViewById( R.id.dialogButtonOk ) ).setOnClickListener( new OnClickListener()
				{
					public void onClick ( View v )
					{
						// Close current dialog.
						alert.dismiss();
						
						// Display EditGroupActivity for editing current group.
						Intent editGroupIntent = new Intent( ListGroupsAndContactsActivity.this , EditGroupActivity.class );
						
						editGroupIntent.putExtra( "group" , ListGroupsAndContactsActivity.this.onPressedGroup );
						editGroupIntent.putExtra( "notRemovable" , true );
						
						startActivityForResult( editGroupIntent , ON_UPDATED_GROUP );
					}
				} );
		
		// CONFIGURE CANCEL
		( ( Button ) alert.findViewById( R.id.dialogButtonCancel ) ).setOnClickListener( new OnClickListener()
				{
					public void onClick ( View v )
					{
						// Clearing the pressed group stops getView from substituting it into the
						// row for that id.
						ListGroupsAndContactsActivity.this.onPressedGroup = null;
						alert.cancel();
					}
				} );
		
		// Config Button negative.
		( ( Button ) alert.findViewById( R.id.dialogButtonCancel ) ).setText( getString( R.string.close ) );

		// Configure list view.
		ListView lv = ( ListView ) alert.findViewById( R.id.dialogList );
		DialogContactsListViewAdapter adapter = new DialogContactsListViewAdapter( ListGroupsAndContactsActivity.this 
						                          								, R.layout.vf_component_basic_single_line_layout
						                          								, contactsList );
		
		lv.setAdapter( adapter );
		
		// Show dialog.
		alert.show();
	}
	
	
	/**
	 * Method for showing message to user when an entry is going to be removed from frequents.
	 */
	private void showRemoveEntryAlert ( final Nameable entry )
	{
		String message = getString( R.string.deleteentryfromfrequents );
		
		String[] args = { entry.getName() };
		
		message = StringUtil.fill( message , args );
		
		// Configure and show dialog.
		final Dialog alert = new Dialog( this );
		alert.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		LayoutInflater inflater = ( LayoutInflater ) this.getSystemService( LAYOUT_INFLATER_SERVICE );
		
		View layout = inflater.inflate( R.layout.vf_layout_alert_view 
									  , null );
		
		alert.setContentView( layout );
		
		TextView title = ( TextView ) alert.findViewById( R.id.alertTitle );
		title.setText( getString( R.string.alert ) );
		
		TextView text = ( TextView ) alert.findViewById( R.id.text );
		text.setText( message );

		
		// CONFIGURE BUTTONS
		( ( Button ) alert.findViewById( R.id.buttonCancel ) ).setOnClickListener( new OnClickListener()
				{
					public void onClick( View v )
					{
						alert.cancel();
					}
				} );
		
		( ( Button ) alert.findViewById( R.id.buttonOk ) ).setOnClickListener( new OnClickListener()
				{
					public void onClick( View v )
					{
						DebugLogger.getInstance().debug( getClass() 
													   , "showRemoveEntryAlert()" 
													   , "Selected item position: " 
													     + ListGroupsAndContactsActivity.this.peopleAdapter.getPosition( entry ) );
						
						removeEntryFromFrequents( entry );
						
						alert.dismiss();
					}
				} );
		
		alert.show();
	}
	
	
	/**
	 * Internal method for removing an selected entry from frequents.
	 */
	private void removeEntryFromFrequents ( Nameable entry )
	{
		this.peopleAdapter.removeEntry( entry );
		this.peopleAdapter.notifyDataSetChanged();
		
		// Decrease frequents count.
		int newFreqNumber = this.peopleAdapter.getFrequentEntriesNumber() - 1;
		
		int newFilteredFreqNumber = this.peopleAdapter.filteredFrequentEntriesNumber - 1;
		this.peopleAdapter.setFrequentEntriesNumber( newFreqNumber );
		this.peopleAdapter.filteredFrequentEntriesNumber = newFilteredFreqNumber;
		
		// If no more frequent entries, remove headers.
		if ( newFreqNumber == 0 )
		{
			// The headers are removed by equality with new Contact instances, so this relies on
			// how Contact defines equals. Removal goes through removeEntry, which updates both the
			// display and the backup.
			this.peopleAdapter.removeEntry( new Contact( "-1", FREQ_HEADER_TITLE, LIST_HEADER_PHONE_KEY ) );
			this.peopleAdapter.removeEntry( new Contact( "-1", ALL_HEADER_TITLE, LIST_HEADER_PHONE_KEY ) );
		}
		
		// Remove from preferences.
		try
		{
			PeopleFacade peopleFacade = new PeopleFacade( this );
			
			peopleFacade.removeFrequentEntry( entry );
		}
		catch ( EasyConferenceException e )
		{
			DebugLogger.getInstance().error( getClass() 
										   , "removeEntryFromFrequents()" 
										   , "Error deleting frequent contact." , e );
		}
	}
}
