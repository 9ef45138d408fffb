/*
 * Concrete factory behind AbstractDAOFactory.getInstance: it holds one Android Context and builds
 * each SQLite DAO from it. Every getter returns a new object on each call, so no DAO instance is
 * shared between callers.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.Context;

import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.AutoConfigurationDAO;
import es.braretro.vec.empresas.dao.ConferenceDAO;
import es.braretro.vec.empresas.dao.ContactDAO;
import es.braretro.vec.empresas.dao.ErrorMessagesDAO;
import es.braretro.vec.empresas.dao.GroupDAO;
import es.braretro.vec.empresas.dao.PhoneOwnerDAO;

public class SQLiteDAOFactory extends AbstractDAOFactory {

    /**
     * Passed unchanged to every DAO created here, which in turn hands it to each DataBaseAccess it
     * builds.
     */
    private Context context;

    public SQLiteDAOFactory(Context context) {
        this.context = context;
    }

    @Override
    public GroupDAO getGroupDAO() {
        return new SQLiteGroupDAO(this.context);
    }

    @Override
    public ContactDAO getContactDAO() {
        return new SQLiteContactDAO(this.context);
    }

    @Override
    public ConferenceDAO getConferenceDAO() {
        // New instance per call, so the synchronized method in SQLiteConferenceDAO locks only this
        // one object and does not serialize callers holding other instances.
        return new SQLiteConferenceDAO(this.context);
    }

    @Override
    public PhoneOwnerDAO getPhoneOwnerDAO() {
        return new SQLitePhoneOwnerDAO(this.context);
    }

    @Override
    public AutoConfigurationDAO getAutoConfigurationDAO() {
        return new SQLiteAutoConfigurationDAO(this.context);
    }

    @Override
    public ErrorMessagesDAO getErrorMessagesDAO() {
        return new SQLiteErrorMessagesDAO(this.context);
    }

}
