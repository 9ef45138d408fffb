/*
 * SQLite-backed implementation of the auto-configuration contract: each method opens a fresh
 * DataBaseAccess on the stored Android Context and forwards the call unchanged. The Context is the
 * only state held.
 */
package es.braretro.vec.empresas.dao.sqlite;

import android.content.Context;

import es.braretro.vec.empresas.dao.AutoConfigurationDAO;
import es.braretro.vec.empresas.model.AutoConfigurationData;

public class SQLiteAutoConfigurationDAO implements AutoConfigurationDAO {

    private Context context;

    public SQLiteAutoConfigurationDAO(Context context) {
        this.context = context;
    }

    @Override
    public AutoConfigurationData getAutoConfigurationData(String simSerialNumber) {
        // A new accessor per call means no accessor object is kept between calls; the SIM serial
        // number is forwarded as given.
        DataBaseAccess dba = new DataBaseAccess(this.context);
        return dba.getAutoConfigurationData(simSerialNumber);
    }

    @Override
    public void setAutoConfigurationData(AutoConfigurationData acData) {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.setAutoConfigurationData(acData);
    }

    @Override
    public void removeAutoConfigurationValidity() {
        DataBaseAccess dba = new DataBaseAccess(this.context);
        dba.removeAutoConfigurationValidity();
    }

}
