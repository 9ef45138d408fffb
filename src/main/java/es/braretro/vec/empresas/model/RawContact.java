package es.braretro.vec.empresas.model;

/**
 * A bare phone number with no phone-book entry; its name is the number itself. Equal when the
 * numbers are equal.
 */
public class RawContact implements Nameable
{
	private String phoneNumber;

	public RawContact(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() { return this.phoneNumber; }
	public String getName() { return this.phoneNumber; }

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof RawContact) && java.util.Objects.equals(phoneNumber, ((RawContact)obj).phoneNumber);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(phoneNumber);
	}

	public String toString() {
		return "RawContact("+phoneNumber+")";
	}
}
