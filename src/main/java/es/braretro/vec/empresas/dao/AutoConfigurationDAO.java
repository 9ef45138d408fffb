/*
 * Contract for storing and reading automatic configuration data looked up by SIM serial number,
 * and for clearing its validity.
 */
package es.braretro.vec.empresas.dao;

import es.braretro.vec.empresas.model.AutoConfigurationData;

public interface AutoConfigurationDAO {
    public void removeAutoConfigurationValidity();
    public void setAutoConfigurationData(AutoConfigurationData acData);
    public AutoConfigurationData getAutoConfigurationData(String simSerialNumber);
}
