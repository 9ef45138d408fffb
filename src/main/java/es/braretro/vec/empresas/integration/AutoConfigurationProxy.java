package es.braretro.vec.empresas.integration;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.AutoConfigurationData;

public class AutoConfigurationProxy {

	public static final String COUNTRY_CODE = "34";

	public AutoConfigurationData doFirstAutoConfiguration(String manufacturer, String model, String os) throws EasyConferenceException {
		throw new EasyConferenceException("TODO", 500);
	}

	public AutoConfigurationData doFirstAutoConfiguration(String manufacturer, String model, String os, String msisdn) throws EasyConferenceException {
		throw new EasyConferenceException("TODO", 500);
	}

	public AutoConfigurationData doRenewAutoConfigurationValidity(AutoConfigurationData acData, String manufacturer, String model, String os) throws EasyConferenceException {
		throw new EasyConferenceException("TODO", 500);
	}
}
