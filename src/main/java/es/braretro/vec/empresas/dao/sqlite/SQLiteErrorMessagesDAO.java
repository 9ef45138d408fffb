/*
 * Stores and reads error messages keyed by code by forwarding each call to a new DataBaseAccess
 * built from the stored Context; exceptions raised there reach the caller uncaught.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.Context;

import es.braretro.vec.empresas.dao.ErrorMessagesDAO;
import es.braretro.vec.empresas.exception.DAOException;

import java.util.Properties;

public class SQLiteErrorMessagesDAO implements ErrorMessagesDAO {

    private Context context;

    public SQLiteErrorMessagesDAO(Context context) {
        this.context = context;
    }

    @Override
    public Properties getErrorMessages() throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getErrorMessages();
    }
    
    @Override
    public String getErrorMessage(String code) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // The code is forwarded as is; the result for an unknown code is whatever DataBaseAccess
        // returns.
        return dba.getErrorMessage(code);
    }

    @Override
    public void addErrorMessage(String code, String message) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.addErrorMessage(code, message);
    }

    @Override
    public void setErrorMessages(Properties errorMessages) throws DAOException {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        // The whole Properties set is handed over in one call; whether it replaces or merges
        // existing entries is decided in DataBaseAccess.
        dba.setErrorMessages(errorMessages);
    }
}
