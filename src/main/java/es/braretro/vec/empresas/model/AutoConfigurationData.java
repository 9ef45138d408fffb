/*
 * Holds configuration data as public mutable fields grouped into three nested holders: one for a
 * message, one for auth details and one for application settings. toString renders all of it as
 * text. The nested holders are created together with the outer object, so callers can fill their
 * fields directly without null checks, and toString can read every field through them.
 */
package es.braretro.vec.empresas.model;

import java.util.Enumeration;
import java.util.Properties;

public class AutoConfigurationData {

	public static class Message {
		public String title;
		public String message;
		public int acceptBtn;
		public int rejectBtn;
	}
	public static class Auth {
		public String authUrl;
		public String alias;
		public String token;
		public long expirationTime;
	}
	public static class Application {
		public String msisdn;
		public String conferenceNumber;
		public Properties errorMessages = new Properties();
	}
	
	public String version;
	public long validity;
	public String appId;
	public String name;
	public String appRef;
	public Message message = new Message();
	public Auth auth = new Auth();
	public Application application = new Application();
	
	/**
	 * Builds one key=value line per field, each key led by a dotted prefix naming its holder. A
	 * null String field prints as the text null and an unset number prints as 0, for example
	 * AutoConfigurationData.validity=0.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String prefix = "AutoConfigurationData.";
		
		sb.append(prefix).append("version").append("=").append(version).append("\n");
		sb.append(prefix).append("validity").append("=").append(validity).append("\n");
		sb.append(prefix).append("appId").append("=").append(appId).append("\n");
		sb.append(prefix).append("name").append("=").append(name).append("\n");
		sb.append(prefix).append("appRef").append("=").append(appRef).append("\n");

		prefix = "AutoConfigurationData.Message.";
		sb.append(prefix).append("title").append("=").append(message.title).append("\n");
		sb.append(prefix).append("message").append("=").append(message.message).append("\n");
		sb.append(prefix).append("acceptBtn").append("=").append(message.acceptBtn).append("\n");
		sb.append(prefix).append("rejectBtn").append("=").append(message.rejectBtn).append("\n");

		prefix = "AutoConfigurationData.Auth.";
		sb.append(prefix).append("authUrl").append("=").append(auth.authUrl).append("\n");
		sb.append(prefix).append("alias").append("=").append(auth.alias).append("\n");
		sb.append(prefix).append("token").append("=").append(auth.token).append("\n");
		sb.append(prefix).append("expirationTime").append("=").append(auth.expirationTime).append("\n");
		
		prefix = "AutoConfigurationData.Application.";
		sb.append(prefix).append("msisdn").append("=").append(application.msisdn).append("\n");
		sb.append(prefix).append("conferenceNumber").append("=").append(application.conferenceNumber).append("\n");
		// propertyNames also returns keys held only in a defaults table, and it throws
		// ClassCastException if any key or value is not a String, so every key it does return is a
		// String. The key order follows the hash table, not insertion order.
		@SuppressWarnings("unchecked")
		Enumeration<String> keys = (Enumeration<String>) application.errorMessages.propertyNames();
		while(keys.hasMoreElements()) {
			final String key = keys.nextElement();
			final String msg = application.errorMessages.getProperty(key);
			sb.append(prefix).append(key).append("=").append(msg).append("\n");
		}
		
		return sb.toString();
	}
	
}
