/*
 * Models a named group of contacts and raw contacts whose identity is its id alone. equals and
 * hashCode compare only the id, so two groups with different names or members but the same id
 * count as equal in sets and in Conference's remove calls. secundaryId starts at -1, while the
 * shorter constructors set id to 0.
 */
package es.braretro.vec.empresas.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group implements Serializable, Nameable{

	private long id;
	private long secundaryId = -1;
	private boolean isSystemGroup;

	private String name;
	private ArrayList<Contact> contacts;
	private ArrayList<RawContact> rawContacts;
	private int assignedContactsNumber;
	private String imagePath;

	public Group(long id, String name, ArrayList<Contact> contacts, ArrayList<RawContact> rawContacts){
		this.id=id;
		this.name=name;
		this.contacts=contacts;
		this.rawContacts = rawContacts;
	}

	public Group(){
		this(0,"",new ArrayList<Contact>(),new ArrayList<RawContact>());
	}

	public Group(String name, ArrayList<Contact> contacts, ArrayList<RawContact> rawContacts){
		this(0,name,contacts,rawContacts);
	}

	public void setId(long id) { this.id = id; }
	public long getId() { return this.id ; }

	public void setSecundaryId(long id) { this.secundaryId = id; }
	public long getSecundaryId() { return this.secundaryId ; }

	public void setName(String name) { this.name = name; }
	public String getName() { return this.name; }
	
	public boolean isSystemGroup(){ return this.isSystemGroup; }
	public void setSystemGroup(boolean isSystemGroup){ this.isSystemGroup = isSystemGroup;}

	public int getAssignedContactsNumber(){return this.assignedContactsNumber;}
	public void setAssignedContactsNumber(int assignedContactsNumber){this.assignedContactsNumber = assignedContactsNumber;}

	public void setContacts(ArrayList<Contact> contacts) { this.contacts = contacts; }
	public ArrayList<Contact> getContacts() { return this.contacts; }
	public void addContact(Contact contact) { this.contacts.add(contact); }

	public List<RawContact> getRawContacts(){ return this.rawContacts; }
	public void setRawContacts(ArrayList<RawContact> rawContacts) { this.rawContacts = rawContacts; }

	public void setImagePath(String path) { this.imagePath = path; }
	public String getImagePath() { return this.imagePath; }

	/**
	 * Casting the long id to int keeps its low 32 bits, so ids that differ by 2^32 share a hash
	 * code. That is allowed, since equal ids still give equal hashes.
	 */
	@Override
	public int hashCode(){
		return (int)id;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Group){
			Group g = (Group)obj;
			return id==g.id;
		}
		else
			return false;
	}

	public String toString(){
		return "Group("+id+","+name+")";
	}

	/**
	 * ArrayList.clone copies the lists but not their elements. Only the id, the name and the two
	 * lists are carried over, so secundaryId returns to -1 and the system flag, count and image
	 * path return to their defaults.
	 */
	@SuppressWarnings("unchecked")
	public Object clone(){
		return new Group(id,name,(ArrayList<Contact>)contacts.clone(),(ArrayList<RawContact>)rawContacts.clone());
	}

}
