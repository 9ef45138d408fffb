/*
 * Stores and reads the phone owner by handing each call to a new DataBaseAccess built from the
 * held context, so this class keeps no state of its own besides that context.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.Context;

import es.braretro.vec.empresas.dao.PhoneOwnerDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.PhoneOwner;

/**
 * SQLite implementation of Phone Owner DAO
 *
 */
public class SQLitePhoneOwnerDAO implements PhoneOwnerDAO
{
	/**
	 * Set once by the constructor and passed to every DataBaseAccess created in the two methods
	 * below.
	 */
	private Context context;

	
	/**
	 * Constructor
	 * 
	 * @param context - Context
	 */
	public SQLitePhoneOwnerDAO(Context context)
	{
		this.context = context;
	}
	
	
	@Override
	public void setPhoneOwner(PhoneOwner phoneOwner) throws DAOException
	{
		DataBaseAccess dba = new DataBaseAccess(context);
		dba.setPhoneOwner(phoneOwner);
	}
	

	@Override
	public PhoneOwner getPhoneOwner() throws DAOException
	{
		DataBaseAccess dba = new DataBaseAccess(context);
		return dba.getPhoneOwner();
	}
}
