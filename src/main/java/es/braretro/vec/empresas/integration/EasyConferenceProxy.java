package es.braretro.vec.empresas.integration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.RawContact;
import es.braretro.vec.empresas.util.DebugLogger;

/**
 * Client of the conference scheduler server, built per call for one user. Requests carry the
 * user's msisdn and name and the configuration token (header X-Auth-Token); the server answers
 * refused requests with the codes 13001-13005 and 13999.
 */
public class EasyConferenceProxy {

	private final String msisdn;
	private final String userName;
	private final AutoConfigurationData acData;

	public EasyConferenceProxy(String msisdn, String userName, AutoConfigurationData acData) {
		this.msisdn = msisdn;
		this.userName = userName;
		this.acData = acData;
	}

	/** Starts a conference now; fills in its pbx id and dial string. */
	public void startConference(Conference c) throws EasyConferenceException {
		create("/conference/start", c);
	}

	/** Schedules a conference; fills in its pbx id and dial string. */
	public void scheduleConference(Conference c) throws EasyConferenceException {
		create("/conference/schedule", c);
	}

	/** Sends new description, times and participants of a conference, by pbx id. */
	public void updateScheduledConference(Conference c) throws EasyConferenceException {
		call("/conference/update", toJson(c));
	}

	/** Ends a running conference at its end time, by pbx id. */
	public void endConference(Conference c) throws EasyConferenceException {
		call("/conference/end", put(put(new JSONObject(), "pbxId", c.getPbxConferenceId()), "end", c.getEndTimestamp()));
	}

	/** Cancels a scheduled conference, by pbx id. */
	public void cancelScheduledConference(Conference c) throws EasyConferenceException {
		call("/conference/cancel", put(new JSONObject(), "pbxId", c.getPbxConferenceId()));
	}

	/** Conferences that the user organises or takes part in. */
	public List<Conference> getListByParticipant() throws EasyConferenceException {
		JSONArray list = call("/conference/list", new JSONObject()).optJSONArray("conferences");
		List<Conference> conferences = new ArrayList<Conference>();
		for (int i = 0; list != null && i < list.length(); i++) {
			conferences.add(toConference(list.optJSONObject(i)));
		}
		DebugLogger.getInstance().debug(getClass(), "getListByParticipant()", conferences.size() + " conferences");
		return conferences;
	}

	/** The conference with the given pbx id. */
	public Conference getElement(String pbxId) throws EasyConferenceException {
		try {
			return toConference(call("/conference/get", put(new JSONObject(), "pbxId", Long.parseLong(pbxId.trim()))));
		} catch (RuntimeException e) {
			throw new EasyConferenceException("Invalid pbx conference id: " + pbxId, 13999);
		}
	}

	private void create(String path, Conference c) throws EasyConferenceException {
		JSONObject answer = call(path, toJson(c));
		c.setPbxConferenceId(answer.optLong("pbxId"));
		c.setPbxConferencePhoneNumber(answer.optString("dial", null));
		DebugLogger.getInstance().debug(getClass(), "create()", "pbx id: " + c.getPbxConferenceId() + ", dial: " + c.getPbxConferencePhoneNumber());
	}

	private JSONObject call(String path, JSONObject request) throws EasyConferenceException {
		put(put(request, "msisdn", msisdn), "userName", userName);
		DebugLogger.getInstance().debug(getClass(), "call()", path + " " + request);
		return AutoConfigurationProxy.post(path, request, acData == null ? null : acData.auth.token);
	}

	/**
	 * Description, times and every participant's number: contacts, raw contacts, and the contacts
	 * and raw contacts of the groups. Null collections are skipped.
	 */
	private static JSONObject toJson(Conference c) throws EasyConferenceException {
		JSONArray numbers = new JSONArray();
		addNumbers(numbers, c.getContacts(), c.getRawContacts());
		if (c.getGroups() != null) {
			for (Group g : c.getGroups()) addNumbers(numbers, g.getContacts(), g.getRawContacts());
		}
		JSONObject json = put(new JSONObject(), "pbxId", c.getPbxConferenceId());
		put(json, "description", c.getDescription());
		put(json, "start", c.getStartTimestamp());
		put(json, "end", c.getEndTimestamp());
		return put(json, "participants", numbers);
	}

	private static void addNumbers(JSONArray numbers, Collection<Contact> contacts, Collection<RawContact> rawContacts) {
		if (contacts != null) {
			for (Contact ct : contacts) numbers.put(ct.getPhoneNumber());
		}
		if (rawContacts != null) {
			for (RawContact rc : rawContacts) numbers.put(rc.getPhoneNumber());
		}
	}

	/**
	 * A server conference: participants as raw contacts (numbers without the country code); someone
	 * else's conference is an invitation with the organiser as owner.
	 */
	private Conference toConference(JSONObject json) throws EasyConferenceException {
		if (json == null) {
			throw new EasyConferenceException("Empty conference in server answer", 500);
		}
		Conference c = new Conference(0L, json.optString("description", ""), new ArrayList<Contact>(), new ArrayList<Group>(),
				json.optLong("start"), json.optLong("end"));
		c.setPbxConferenceId(json.optLong("pbxId"));
		c.setPbxConferencePhoneNumber(json.optString("dial", null));
		JSONArray participants = json.optJSONArray("participants");
		for (int i = 0; participants != null && i < participants.length(); i++) {
			c.addRawContact(new RawContact(participants.optString(i)));
		}
		String owner = json.optString("owner", null);
		if (owner != null && !(AutoConfigurationProxy.COUNTRY_CODE + owner).equals(msisdn) && !owner.equals(msisdn)) {
			c.setInvitation(true);
			c.setOwner(owner);
		}
		return c;
	}

	private static JSONObject put(JSONObject json, String key, Object value) throws EasyConferenceException {
		try {
			return json.put(key, value);
		} catch (JSONException e) {
			throw new EasyConferenceException(e.getMessage(), 500);
		}
	}
}
