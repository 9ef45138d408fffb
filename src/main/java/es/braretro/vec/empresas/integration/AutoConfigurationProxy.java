package es.braretro.vec.empresas.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.receiver.OTPListener;
import es.braretro.vec.empresas.receiver.OTPReceiver;
import es.braretro.vec.empresas.util.DebugLogger;

/**
 * Client of the auto-configuration server. Every call is a JSON POST to the server named by the
 * system property vec.server.url; an answer with a "code" is an error and becomes an
 * EasyConferenceException with that code.
 */
public class AutoConfigurationProxy implements OTPListener {

	public static final String COUNTRY_CODE = "34";

	/** OTP handed by OTPReceiver, null until it arrives. */
	private String otp;

	/**
	 * Configures the device that the network identifies; 511 when the server does not know its number.
	 */
	public AutoConfigurationData doFirstAutoConfiguration(String manufacturer, String model, String os) throws EasyConferenceException {
		DebugLogger.getInstance().debug(getClass(), "doFirstAutoConfiguration()", "Requesting configuration...");
		return toAutoConfigurationData(post("/config/first", device(manufacturer, model, os), null));
	}

	/**
	 * Configures the device for the given number, confirmed by the OTP that the server sends to it
	 * by SMS ("ece:<otp>"). Waits for the OTP on the calling thread; none or a wrong one gives 511.
	 */
	public AutoConfigurationData doFirstAutoConfiguration(String manufacturer, String model, String os, String msisdn) throws EasyConferenceException {
		synchronized (this) {
			otp = null;
		}
		new OTPReceiver().setOTPListener(this);
		try {
			JSONObject req = device(manufacturer, model, os).put("msisdn", msisdn);
			DebugLogger.getInstance().debug(getClass(), "doFirstAutoConfiguration()", "Requesting OTP for " + msisdn);
			post("/config/otp", req, null);
			String received;
			synchronized (this) {
				// Waits up to vec.otp.wait ms (default one minute) for the OTP SMS
				long deadline = System.currentTimeMillis() + Long.getLong("vec.otp.wait", 60000L);
				while (otp == null && System.currentTimeMillis() < deadline) {
					wait(Math.max(1, deadline - System.currentTimeMillis()));
				}
				received = otp;
			}
			if (received == null) {
				throw new EasyConferenceException("OTP not received", 511);
			}
			DebugLogger.getInstance().debug(getClass(), "doFirstAutoConfiguration()", "Confirming OTP...");
			return toAutoConfigurationData(post("/config/confirm", req.put("otp", received), null));
		} catch (JSONException e) {
			throw new EasyConferenceException(e.getMessage(), 500);
		} catch (InterruptedException e) {
			throw new EasyConferenceException("OTP wait interrupted", 511);
		}
	}

	/**
	 * Renews the validity of the stored configuration; 1000 when the server no longer knows its token.
	 */
	public AutoConfigurationData doRenewAutoConfigurationValidity(AutoConfigurationData acData, String manufacturer, String model, String os) throws EasyConferenceException {
		DebugLogger.getInstance().debug(getClass(), "doRenewAutoConfigurationValidity()", "Renewing configuration...");
		try {
			return toAutoConfigurationData(post("/config/renew", device(manufacturer, model, os).put("token", acData.auth.token), null));
		} catch (JSONException e) {
			throw new EasyConferenceException(e.getMessage(), 500);
		}
	}

	/**
	 * Called by OTPReceiver with the OTP of an "ece:" SMS; wakes up the waiting configuration.
	 */
	@Override
	public void onOTPReceived(String otp) {
		DebugLogger.getInstance().debug(getClass(), "onOTPReceived()", "OTP received");
		synchronized (this) {
			this.otp = otp;
			notifyAll();
		}
	}

	private static JSONObject device(String manufacturer, String model, String os) throws EasyConferenceException {
		try {
			return new JSONObject().put("manufacturer", manufacturer).put("model", model).put("os", os);
		} catch (JSONException e) {
			throw new EasyConferenceException(e.getMessage(), 500);
		}
	}

	private static AutoConfigurationData toAutoConfigurationData(JSONObject json) {
		AutoConfigurationData acData = new AutoConfigurationData();
		acData.version = json.optString("version", null);
		acData.validity = json.optLong("validity");
		acData.appId = json.optString("appId", null);
		acData.name = json.optString("name", null);
		acData.appRef = json.optString("appRef", null);
		JSONObject auth = json.optJSONObject("auth");
		if (auth != null) {
			acData.auth.authUrl = auth.optString("authUrl", null);
			acData.auth.alias = auth.optString("alias", null);
			acData.auth.token = auth.optString("token", null);
			acData.auth.expirationTime = auth.optLong("expirationTime");
		}
		JSONObject app = json.optJSONObject("application");
		if (app != null) {
			acData.application.msisdn = app.optString("msisdn", null);
			acData.application.conferenceNumber = app.optString("conferenceNumber", null);
			JSONObject msgs = app.optJSONObject("errorMessages");
			if (msgs != null) {
				Iterator<String> keys = msgs.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					acData.application.errorMessages.setProperty(key, msgs.optString(key));
				}
			}
		}
		return acData;
	}

	/**
	 * Posts a JSON request to the server and returns its JSON answer. A "code" in the answer, a
	 * failed connection or an unreadable answer become an EasyConferenceException.
	 *
	 * @param path the server path, e.g. "/config/first"
	 * @param request the request body
	 * @param token the configuration token, sent as header X-Auth-Token when not null
	 */
	static JSONObject post(String path, JSONObject request, String token) throws EasyConferenceException {
		String base = System.getProperty("vec.server.url", "http://127.0.0.1:8080");
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(base + path).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (token != null) {
				con.setRequestProperty("X-Auth-Token", token);
			}
			OutputStream out = con.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			int status = con.getResponseCode();
			InputStream in = (status < 400) ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			if (in != null) {
				in.close();
			}
			String text = body.toString("UTF-8");
			JSONObject answer = new JSONObject(text.length() == 0 ? "{}" : text);
			if (answer.has("code")) {
				throw new EasyConferenceException(answer.optString("message", "Server error"), answer.optInt("code", 500));
			}
			if (status >= 400) {
				throw new EasyConferenceException("HTTP " + status, 500);
			}
			return answer;
		} catch (IOException e) {
			DebugLogger.getInstance().error(AutoConfigurationProxy.class, "post()", path + ": " + e, e);
			throw new EasyConferenceException("Server not reachable: " + e.getMessage(), 500);
		} catch (JSONException e) {
			DebugLogger.getInstance().error(AutoConfigurationProxy.class, "post()", path + ": " + e, e);
			throw new EasyConferenceException("Unreadable server answer: " + e.getMessage(), 500);
		} catch (RuntimeException e) {
			DebugLogger.getInstance().error(AutoConfigurationProxy.class, "post()", path + ": " + e, e);
			throw new EasyConferenceException("Server call failed: " + e.getMessage(), 500);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
