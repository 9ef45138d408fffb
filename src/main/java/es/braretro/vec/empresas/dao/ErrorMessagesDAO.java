/*
 * Contract for a store of error messages keyed by code, read singly or as a whole Properties set,
 * and written singly or in bulk.
 */
package es.braretro.vec.empresas.dao;

import es.braretro.vec.empresas.exception.DAOException;

import java.util.Properties;

public interface ErrorMessagesDAO {

    public Properties getErrorMessages() throws DAOException;
    
    public String getErrorMessage(String code) throws DAOException;

    public void addErrorMessage(String code, String message) throws DAOException;

    public void setErrorMessages(Properties errorMessages) throws DAOException;
}
