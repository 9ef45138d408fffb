package es.braretro.vec.empresas.dao.sqlite;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import es.braretro.vec.empresas.dao.GroupDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.HistoryEntry;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.service.PhoneContactService;
import es.braretro.vec.empresas.util.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * SQLite implementation of Group DAO
 *
 */
public class SQLiteGroupDAO implements GroupDAO
{

	private Context context;


	
	public SQLiteGroupDAO(Context context)
	{
		this.context = context;
	}

	
	/**
	 * Get all phone groups
	 * 
	 * @return Phone groups
	 * @throws DAOException - DAO Exception
	 */
	@Override
	public List<Group> getGroups() throws DAOException
	{
		ArrayList<Group> groups = new ArrayList<Group>();
		
		// We get groups from OS
		String PROJECTION[] = new String[] {Groups._ID, Groups.TITLE,
											Groups.SYSTEM_ID, Groups.SUMMARY_COUNT,
											Groups.GROUP_VISIBLE, Groups.SOURCE_ID};
		
		// Only user-created groups are listed: deleted rows and groups carrying a system id are
		// filtered out here, so the system-group branch below never fires for this query.
		String CONDITIONS   = Groups.DELETED + "=" + "0"
							   + " AND " + Groups.SYSTEM_ID
							   + " IS" + " NULL";

		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI,
														   PROJECTION,
														   CONDITIONS,
														   null,
														   Groups.TITLE + " ASC");
		

		// The cursor is closed only after the loop; an exception from parsing or from the local
		// database leaves it open.
		while (cursor.moveToNext())
		{
       	    // Get system group info
			 String groupId = cursor.getString( cursor.getColumnIndex (Groups._ID));
			 // Rows are sorted by title, so groups sharing a name arrive one after another and are
			 // merged by checkAndUpdate.
			 String groupName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
			 String systemGroupName = cursor.getString( cursor.getColumnIndex (Groups.SYSTEM_ID));
			 String contactsCount = cursor.getString( cursor.getColumnIndex(Groups.SUMMARY_COUNT));
			 String visible = cursor.getString( cursor.getColumnIndex(Groups.GROUP_VISIBLE));
			 String sourceId = cursor.getString( cursor.getColumnIndex(Groups.SOURCE_ID));
		
			 boolean isSystemGroup = false;
			 
			 // Is system group
			 if (systemGroupName != null)
			 {
				 groupName = systemGroupName;
				 isSystemGroup = true;
			 }
			 
			 DebugLogger.getInstance().debug(getClass(),
					 						 "getGroups()",
											 "Group: " + groupId + ", " + groupName + ", "
											 + systemGroupName + ", (" + contactsCount + "), "
											 + visible + ", " + sourceId);
	
			// Long.parseLong throws NumberFormatException if the id column is null, so every row
			// is assumed to have an _ID.
			Group group = new Group
								(Long.parseLong(groupId),
							     groupName,
								 new ArrayList<Contact>(0),
								 new ArrayList<RawContact>(0));
			
			group.setSystemGroup(isSystemGroup);
			
			// Add other external account contacts
            DataBaseAccess dba = new DataBaseAccess(context);		
			List<RawContact> rawContacts = dba.getGroupRawContacts(group.getId());
			
			// The count is the OS member count plus the locally stored external raw contacts, e.g.
			// 3 OS members and 2 local raw contacts give 5.
			group.setAssignedContactsNumber
				((Integer.parseInt(contactsCount) + rawContacts.size()));
			
			// Only includes groups with name
			if (group.getName() != null)
			{
				// Check if group name is already included
				if (!checkAndUpdate(groups, group))
				  groups.add(group);
			}
		}
		
		cursor.close();
		
		return groups;
	}
	
	

	/**
	 * Check if a group with same name is already included
	 * 
	 * @param groups - Groups
	 * @param group - Group
	 * @return Status
	 */
	private boolean checkAndUpdate(ArrayList<Group> groups, Group group)
	{
		// Returns true when a group of the same name is already listed; the listed group then
		// absorbs the count of the new one and records its id as secundary id.
		boolean update = false;
		
		Iterator<Group> it = groups.iterator();
		
		while (it.hasNext())
		{
			Group g = it.next();
			
			// A listed group with a null name throws here; getGroups only adds named groups, so
			// its list never holds one.
			if (g.getName().equals(group.getName()))
			{
				// Only the first match is updated, and a third group of the same name overwrites
				// the secundary id set by the second.
				update = true;
				
				// Update assigned contacts number
				g.setAssignedContactsNumber
				  (g.getAssignedContactsNumber() +
								   group.getAssignedContactsNumber());
				
				// Set secundary id
				g.setSecundaryId(group.getId());
				
				break;
			}
		}

		return update;
	}
	

	
	/**
	 * Remove the included group with the same name, if any
	 * 
	 * @param groups - Groups
	 * @param group - Group
	 */
	private void checkAndRemove(ArrayList<Group> groups, Group group)
	{
		// Removes at most one group, the first whose name matches; nothing in this class calls it.
		Group selectedGroup = null;
		Iterator<Group> it = groups.iterator();
		
		while (it.hasNext())
		{
			Group g = it.next();
			
			if (g.getName().equals(group.getName()))
			{
				selectedGroup = g;
				break;
			}
		}
		
		if (selectedGroup != null)
		  groups.remove(selectedGroup);
	}
	
	
	/**
	 * Get group
	 * 
	 * @param groupId - Group Id
	 * @return Group
	 * @throws DAOException - DAO Exception
	 */
	@Override
	public Group getGroup(long groupId) throws DAOException
	{
		// When no group matches the id, the empty name is passed on and the lookup by name then
		// decides the result.
		String groupName = "";
		
		// We get groups from OS
		String PROJECTION[] = new String[] {Groups.TITLE};
		// The id is a long, so concatenating it into the selection cannot break the SQL.
		String CONDITION   = Groups._ID + "=" + groupId
							  + " AND " + Groups.DELETED + "=" + "0";
		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI,
														   PROJECTION,
														   CONDITION,
														   null,
														   Groups.TITLE);

		
		// Extract group name
		 if (cursor.moveToNext())
		   groupName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
		 
		cursor.close();
		
		// Retrieve group by name
		return getGroupByName(groupName);
	}
	

	/**
	 * Get group by name
	 * 
	 * @param groupName - Group Name
	 * @return Group
	 * @throws DAOException - DAO Exception
	 */
	@Override
	public Group getGroupByName(String groupName) throws DAOException
	{
		DebugLogger.getInstance().debug(getClass(),
										"getGroupByName()",
										"Retrieving group by name: " + groupName);
		Group group = null;
		
		// We get groups from OS
		String PROJECTION[] = new String[] {Groups._ID, Groups.TITLE,
											Groups.SYSTEM_ID, Groups.SUMMARY_COUNT};
		// The name is bound as an argument, so quotes in a group name need no escaping.
		String CONDITION   = Groups.TITLE + "=?"
							   + " AND " + Groups.DELETED + "=" + "0";
		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI,
														   PROJECTION,
														   CONDITION,
														   new String[] {String.valueOf(groupName)},
														   Groups.TITLE);

		
		while (cursor.moveToNext())
		{
			// Get system group info
			 String groupId = cursor.getString( cursor.getColumnIndex (Groups._ID));
			 groupName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
			 String systemGroupName = cursor.getString( cursor.getColumnIndex (Groups.SYSTEM_ID));
			 String contactsCount = cursor.getString( cursor.getColumnIndex(Groups.SUMMARY_COUNT));

			 boolean isSystemGroup = false;
			 
			 // Is system group
			 if (systemGroupName != null)
			 {
				 groupName = systemGroupName;
				 isSystemGroup = true;
			 }
			 
			 // The first row becomes the group; any later row with the same title only supplies
			 // the secundary id and adds its member count.
			 if (group == null)
			 {
				 group = new Group(Long.parseLong(groupId),
						 		   groupName,
						 		   new ArrayList<Contact>(0),
								   new ArrayList<RawContact>(0));
				 group.setSystemGroup(isSystemGroup);
				 group.setAssignedContactsNumber(Integer.parseInt(contactsCount));
			 }
			 else
			 {
				 group.setSecundaryId(Long.parseLong(groupId));
				 group.setAssignedContactsNumber
				    (group.getAssignedContactsNumber() + Integer.parseInt(contactsCount));
			 }
		}
		 
		cursor.close();
		
		// Null is returned when no group of that name exists; no contacts are loaded then.
		if (group == null)
		{
			group = null;
		}
		else
		{
			// Get group contacts
			ArrayList<Contact> contacts = new ArrayList<Contact>();
			String GRP_ID_CONDITION = CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + group.getId();
			
			// A secundary id of -1 means no duplicate group was merged, so only the main id is
			// matched.
			if (group.getSecundaryId() != -1)
				GRP_ID_CONDITION += " OR " + CommonDataKinds.GroupMembership.GROUP_ROW_ID
									+ "=" + group.getSecundaryId(); 
			
			String CONTACTS_CONDITION = "(" + GRP_ID_CONDITION + ") AND "
										+ Data.MIMETYPE + "='"
									  	+ CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE +"'";
			Cursor contactsCursor =  context.getContentResolver().query( Data.CONTENT_URI,
																	     new String[] {Data.RAW_CONTACT_ID,
																	 	   			   Data.CONTACT_ID},
																	     CONTACTS_CONDITION,
																	     null,
																	     Data.DISPLAY_NAME
																	     	+ " COLLATE LOCALIZED ASC");
		

			while (contactsCursor.moveToNext())
			{
			  // Get contact info from PhoneContactService
			  PhoneContactService phoneContactSvc =  new PhoneContactService(context);
			  
			  // Get raw id
			  long dbRawContactId = contactsCursor.
						 getLong( contactsCursor.getColumnIndex(Data.RAW_CONTACT_ID));
			  
			  // Get contact id
			  long dbContactId = contactsCursor.
								  getLong( contactsCursor.getColumnIndex(Data.CONTACT_ID));
			  
			  DebugLogger.getInstance().debug(getClass(),
					  						  "getGroupByName()",
					  						  "Contact -> ID: " + dbContactId
					  						  + ", RAW ID: " + dbRawContactId);
			  
			  try
			  {
				 Contact contact = phoneContactSvc.getContact(dbContactId, dbRawContactId);

				 // Contacts whose phone number is the marker "EMPTY" are left out of the group.
				 if(!contact.getPhoneNumber().equals("EMPTY"))
				 {
					 // Set raw id
					 contact.setRawId(dbRawContactId + "");
					 
					 // Add contact to list of contacts
					 contacts.add(contact);
				 }
			  }
			  catch(EasyConferenceException e)
			  {
			   DebugLogger.getInstance().error(getClass(), "getGroup()",
					   						   e.getMessage(), e);
			  }
			}
			
			contactsCursor.close();
			
			group.setContacts(contacts);
			
			// Recover contact phones from local DB and set them
			DataBaseAccess dba = new DataBaseAccess(context);
			// Maps a raw id to the index of the last phone handed out, so a raw contact listed
			// several times gets the 1st, 2nd, 3rd number in turn, e.g. three entries with numbers
			// [a,b,c] get a, b, c.
			HashMap<String, Integer> contactPhonesManager = new HashMap<String, Integer>();
			
			for (Contact c : contacts)
			{
				List<String> phoneContacts = dba.getGroupContactPhoneNumbers(group, c);
				
				for (String pc : phoneContacts)
					DebugLogger.getInstance().debug(getClass(),
													"getGroupByName()",
													"Contact " + c.getName() + " local db phone: " + pc);
				
				// Set only contact
				if (phoneContacts.size() == 1)
				  c.setPhoneNumber(phoneContacts.get(0));
				else if (phoneContacts.size() > 1)
				{
					Integer contactRawId = contactPhonesManager.get(c.getRawId());
					
					// Get next number
					if (contactRawId != null)
					  contactRawId++;
					else
						contactRawId = 0;
					
					// Throws IndexOutOfBoundsException if a raw contact appears more times than it
					// has stored numbers.
					c.setPhoneNumber(phoneContacts.get(contactRawId));
					contactPhonesManager.put(c.getRawId(), contactRawId);
				}
			}
			
			// Add other external account contacts
			ArrayList<RawContact> rawContacts = dba.getGroupRawContacts(group.getId());
			group.setRawContacts(rawContacts);
		
			// External raw contacts are added to the OS count, as in getGroups.
			group.setAssignedContactsNumber(group.getAssignedContactsNumber() +
											rawContacts.size());
			
			DebugLogger.getInstance().debug(getClass(),
					 						 "getGroupByName()",
					 						 "Group contacts: " + group.getAssignedContactsNumber());
		}
		
		return group;
	}
	
	

	/**
	 * Get group image path
	 * 
	 * @param groupId - Group Id
	 * @return Group Image
	 */
	@Override
	public String getGroupImagePath(long groupId)
	{
		DataBaseAccess dba = new DataBaseAccess(context);	
		return dba.getGroupImagePath(groupId);
	}
	
	
	/**
	 * Add group
	 * 
	 * @param group - Group
	 * @throws DAOException - DAO Exception
	 */
	@Override
	public void addGroup(Group group) throws DAOException
	{
		DebugLogger.getInstance().debug(getClass(),
										"addGroup()",
										"Adding group " + group.getName());
		
		/*
		 *  1.- Add group to OS
		 */
		ContentResolver cr = context.getContentResolver();
	    ContentValues groupValues = new ContentValues();
	    groupValues.put(ContactsContract.Groups.TITLE, group.getName());
	    groupValues.put(ContactsContract.Groups.GROUP_VISIBLE, "1");

	    Uri insertedUri = cr.insert(ContactsContract.Groups.CONTENT_URI, groupValues);
	    // The OS id of the new row becomes the group id, so it must be set before the local rows
	    // and memberships that refer to it are written.
	    long rawGroupId = ContentUris.parseId(insertedUri);
	    group.setId(rawGroupId);
	    

		 /*
		  *  2.- Add new image and associated contacts to a new group
		  */
		DataBaseAccess dba = new DataBaseAccess(context);
	    
		// Add group image if exists
		if (group.getImagePath() != null)
		  dba.setGroupImagePath(group.getId(), group.getImagePath());
	    
	    // Add group contacts to local DB
	    dba.addGroupContacts(group);
	    
		/*
		 *  3.- Add contacts to group in Operative System
		 */
	    addContactsReferences(group, cr);
	    		
		/*
		 *  4.- Add other external account contacts
		 */
	    dba.addGroupRawContacts(group);

		/*
		 *  5.- Notify changes
		 */
	    cr.notifyChange(Groups.CONTENT_URI, null);
	    cr.notifyChange(Data.CONTENT_URI, null);
	}
	
	
	
	/**
	 * This method adds contacts id references to the group
	 * stored in the OS DB.
	 * 
	 * @param group  - Group
	 * @param cr     - Content Resolver
	 */
	private void addContactsReferences(Group group, ContentResolver cr)
	{
		for (Contact contact : group.getContacts())
	    {
			ContentValues contactsValues = new ContentValues();
			String contactId = contact.getRawId();
			
			// The raw id is preferred; the contact id is used only when no raw id is set, and a
			// contact with neither throws here.
			if (contactId == null)
			  contactId = contact.getId();
				
			// Ids of the form "raw_suffix" keep only the part before the first underscore, e.g.
			// "42_1" becomes "42".
			if (contactId.contains("_"))
		      contactId = contactId.split("_")[0]; 
			
		    contactsValues.put(GroupMembership.RAW_CONTACT_ID, contactId);
	        contactsValues.put(GroupMembership.MIMETYPE,  GroupMembership.CONTENT_ITEM_TYPE);
	        contactsValues.put(GroupMembership.IS_PRIMARY, "0");
	        contactsValues.put(GroupMembership.IS_SUPER_PRIMARY, "0");
	        contactsValues.put(GroupMembership.DATA_VERSION, "0");

	        DebugLogger.getInstance().debug(getClass(),
	        								"addContactsReferences()",
	        								"DATA1: " + group.getId());
	        contactsValues.put(GroupMembership.GROUP_ROW_ID, group.getId());
	        
	        cr.insert(Data.CONTENT_URI, contactsValues);
		}
	}
	


	/**
	 * Update group
	 * 
	 * @param group - Group
	 * @throws DAOException - DAO Exception
	 */
	@Override
	public void updateGroup(Group group) throws DAOException
	{
		DebugLogger.getInstance().debug(getClass(), "updateGroup()",
										"Deleting group " + group.getName()
										+ ". Id: " + group.getId());
		
		// Get old group model
		Group oldGroup = getGroup(group.getId());
		
		/*
		 *  1.- Update group in OS DB
		 */
		ContentResolver cr = context.getContentResolver();
		
	    ContentValues groupValues = new ContentValues();
	    groupValues.put(ContactsContract.Groups.TITLE, group.getName());
	    
	    // Both merged groups are renamed so they stay paired by name.
	    String GRP_ID_CONDITION = Groups._ID + "=" + group.getId();
	    
	    if (group.getSecundaryId() != -1)
			GRP_ID_CONDITION += " OR " + Groups._ID
								+ "=" + group.getSecundaryId();
	    
	    cr.update(ContactsContract.Groups.CONTENT_URI,
	    		  groupValues,
	    		  GRP_ID_CONDITION,
	    		  null);
		
		/*
		 *  2.- Check and delete Old Contacts references
		 */
	    DebugLogger.getInstance().debug(getClass(), "updateGroup()",
 			 				        "Deleting old contacts references...");
	    
	    // Old memberships are removed before new ones are added, so a contact kept in the group is
	    // not inserted twice.
	    deleteContactsReferences(oldGroup, cr);
	    
	    /*
		 *  3.- Add new contacts references to Group
		 */
	    DebugLogger.getInstance().debug(getClass(), "updateGroup()",
								    "Adding new contacts references...");
	    addContactsReferences(group, cr);
	    
	    
	    /*
		 *  4.- Add other external account contacts
		 */
	    DataBaseAccess dba = new DataBaseAccess(context);
	    dba.updateGroupRawContacts(group);
	    
		/*
		 *  5.- Update Group image
		 */
	    DebugLogger.getInstance().debug(getClass(), "updateGroup()",
								     "Managing group image...");

		// Add group image if exists
		if (group.getImagePath() != null)
		  dba.setGroupImagePath(group.getId(), group.getImagePath());
		
		/*
		 *  6.- Update Group associated contacts
		 */
	    DebugLogger.getInstance().debug(getClass(), "updateGroup()",
	     						    "Managing group contact phones...");

	    dba.updateGroupContacts(group);
	    
		/*
		 *  7.- Notify changes
		 */
	    DebugLogger.getInstance().debug(getClass(), "updateGroup()",
									    "Notify changes...");
	    cr.notifyChange(Groups.CONTENT_URI, null);
	    cr.notifyChange(Data.CONTENT_URI, null);
	}
	

	/**
	 * Delete group
	 * 
	 * @param group - Group
	 * @throws DAOException - DAO Exception
	 */
	@Override
	public void deleteGroup(Group group) throws DAOException
	{	
		DebugLogger.getInstance().debug(getClass(), "deleteGroup()",
										"Deleting group " + group.getName()
										+ ". Id: " + group.getId());
	    ContentResolver cr = context.getContentResolver();
	    
		/*
		 *  1.- Delete group members references to group in the OS DB
		 */
		deleteContactsReferences(group, cr);
		
		/*
		 *  2.- Delete other external account contacts
		 */
		DataBaseAccess dba = new DataBaseAccess(context);
		dba.deleteGroupRawContacts(group.getId());
		
		/*
		 *  3.- Delete group in OS DB
		 */
		cr.delete(ContactsContract.Groups.CONTENT_URI,
    			  ContactsContract.Groups.TITLE + "=?",
                  new String[]{String.valueOf(group.getName())});
		
		/*
		 *  4.- Delete group image from local DB
		 */
		if (group.getImagePath() != null)
			dba.deleteGroupImagePath(group.getId());
		
		/*
		 *  5.- Delete group contacts from local DB
		 */
		dba.removeGroupContacts(group);
	    
		/*
		 *  6.- Notify changes
		 */
	    cr.notifyChange(Groups.CONTENT_URI, null);
	    cr.notifyChange(Data.CONTENT_URI, null);
	}
	
	
	/**
	 * This method is used to delete contacts references from the group
	 * stored in the OS DB.
	 *
	 * @param group - Group
	 * @param cr    - Content Resolver
	 */
	private void deleteContactsReferences(Group group, ContentResolver cr)
	{
		// A secundary id of -1 means there is no merged duplicate, so only memberships of the main
		// id are deleted.
		if (group.getSecundaryId() == -1)
		  cr.delete(ContactsContract.Data.CONTENT_URI,
	              ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? AND " +
	              ContactsContract.Data.MIMETYPE + "=?",
	              new String[]{"" + group.getId(),
	                           ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
		else
			cr.delete(ContactsContract.Data.CONTENT_URI,
		              "( " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? OR " 
		              + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? ) AND " 
		              + ContactsContract.Data.MIMETYPE + "=?",
		              new String[]{"" + group.getId(),
		              			   "" + group.getSecundaryId(),
		                           ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
	}


	@Override
	public List<HistoryEntry> getFrequentGroups() throws DAOException {
		
		DataBaseAccess dba = new DataBaseAccess(context);
		return dba.getFrequentRawContacts();
	}
	
}
