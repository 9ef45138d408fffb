/*
 * Reads and stores the phone owner record through PhoneOwnerDAO. On a DAOException both methods
 * log it at error level with its message and stack trace, then rethrow it wrapped in
 * EasyConferenceException.
 */
package es.braretro.vec.empresas.service;

import es.braretro.vec.empresas.dao.PhoneOwnerDAO;
import es.braretro.vec.empresas.exception.DAOException;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.util.DebugLogger;

public class PhoneOwnerService {

    private PhoneOwnerDAO dao;


    public PhoneOwnerService(PhoneOwnerDAO dao){
        this.dao = dao;
    }


    public void setPhoneOwner(PhoneOwner phoneOwner) throws EasyConferenceException {

        try {

            // The owner is forwarded without a null check.
            dao.setPhoneOwner(phoneOwner);

        } catch (DAOException e) {

            DebugLogger.getInstance().error(
                        getClass(), "setPhoneOwner()",
                        e.getMessage(), e
                    );

            throw new EasyConferenceException(e);

        }

    }


    public PhoneOwner getPhoneOwner() throws EasyConferenceException {

        try {
            
            return dao.getPhoneOwner();

        } catch (DAOException e) {

            DebugLogger.getInstance().error(
                        getClass(), "getPhoneOwner()",
                        e.getMessage(), e
                    );

            throw new EasyConferenceException(e);

        }    
 
    }

}
