/*
 * Abstract factory exposing one getter per data-access interface; callers reach storage only
 * through the instance returned by getInstance.
 */
package es.braretro.vec.empresas.dao;

import android.content.Context;

import es.braretro.vec.empresas.dao.sqlite.SQLiteDAOFactory;

public abstract class AbstractDAOFactory {
    public abstract ContactDAO getContactDAO();
    public abstract GroupDAO getGroupDAO();
    public abstract ConferenceDAO getConferenceDAO();
    public abstract PhoneOwnerDAO getPhoneOwnerDAO();
    public abstract AutoConfigurationDAO getAutoConfigurationDAO();
    public abstract ErrorMessagesDAO getErrorMessagesDAO();
    
    /**
     * Each call builds a new SQLite-backed factory from the given Context; no instance is cached.
     */
    public static AbstractDAOFactory getInstance(Context context) {
        return new SQLiteDAOFactory(context);
    }
}
