package es.braretro.vec.empresas.integration;

import java.util.List;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;

public class EasyConferenceProxy {

	public EasyConferenceProxy(String msisdn, String userName, AutoConfigurationData acData) {
	}

	public void startConference(Conference c) throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
	public void scheduleConference(Conference c) throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
	public void updateScheduledConference(Conference c) throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
	public void endConference(Conference c) throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
	public void cancelScheduledConference(Conference c) throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
	public List<Conference> getListByParticipant() throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
	public Conference getElement(String pbxId) throws EasyConferenceException { throw new EasyConferenceException("TODO", 500); }
}
