/*
 * Contract for reading and replacing the single stored phone-owner record; neither method takes an
 * identifier.
 */
package es.braretro.vec.empresas.dao;

import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.model.PhoneOwner;

public interface PhoneOwnerDAO {
    public PhoneOwner getPhoneOwner() throws DAOException;

    public void setPhoneOwner(PhoneOwner phoneOwner) throws DAOException;
}
