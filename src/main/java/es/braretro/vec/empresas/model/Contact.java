package es.braretro.vec.empresas.model;

/**
 * A phone-book entry: the contact's id, name and one phone number; the raw contact id stays
 * null until it is set. Equal when id, name and number are equal.
 */
public class Contact implements Nameable
{
	private String id;
	private String name;
	private String phoneNumber;
	private String rawId;

	public Contact(String id, String name, String phoneNumber)
	{
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
	}

	public Contact(String id, String name, String phoneNumber, String unused)
	{
		this(id, name, phoneNumber);
	}

	public String getId() { return this.id; }
	public String getName() { return this.name; }

	public String getPhoneNumber() { return this.phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

	public String getRawId() { return this.rawId; }
	public void setRawId(String rawId) { this.rawId = rawId; }

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Contact))
			return false;
		Contact c = (Contact)obj;
		return java.util.Objects.equals(id, c.id) && java.util.Objects.equals(name, c.name)
				&& java.util.Objects.equals(phoneNumber, c.phoneNumber);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, name, phoneNumber);
	}

	public String toString() {
		return "Contact("+id+","+name+","+phoneNumber+")";
	}
}
