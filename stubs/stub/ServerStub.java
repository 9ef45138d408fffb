package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands for the conference and configuration server (with the network's view of who calls it and
 * its SMS gateway): a JDK HttpServer on 127.0.0.1 taking JSON POSTs. It configures devices (token,
 * validity, msisdn; by the number the network gives, or by a number confirmed with an OTP sent as
 * SMS "ece:&lt;otp&gt;"), renews known tokens (1000 for unknown ones), and keeps conferences by pbx
 * id, telling participants by SMS "C-/U-/D-&lt;pbxId&gt;". SMS go into an outbox that the SMS
 * network stand-in delivers. Refusals answer {"code":N,"message":...}.
 * <pre>
 * /config/first   {manufacturer,model,os}                 -> configuration, or 511
 * /config/otp     {msisdn,...}                            -> {} and SMS "ece:otp" to msisdn
 * /config/confirm {msisdn,otp,...}                        -> configuration, or 511
 * /config/renew   {token,...}                             -> {version,validity}, or 1000
 * /conference/start|schedule {description,start,end,participants[]} -> {pbxId,dial}
 * /conference/update {pbxId,description,start,end,participants[]}  -> {}
 * /conference/end {pbxId,end}, /conference/cancel {pbxId}          -> {}
 * /conference/list {} -> {conferences[]}, /conference/get {pbxId} -> conference
 * </pre>
 * Conference calls carry the token in header X-Auth-Token (unknown: 403). Refusal codes: 13001 no
 * description, 13002 no participants, 13003 more than 10, 13004 end not after start, 13005 unknown
 * pbx id or not the organiser, 13999 malformed request.
 */
public class ServerStub
{
	public static final String COUNTRY_CODE = "34";

	/** The number that participants dial; the pbx id follows it after a pause. */
	public static final String CONFERENCE_NUMBER = "+34910000000";

	public static final long VALIDITY_MS = 7L * 24 * 3600 * 1000;

	public static final int MAX_PARTICIPANTS = 10;

	private static class Conf
	{
		long id, start, end;
		String owner, description;
		Set<String> participants = new LinkedHashSet<String>();
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private String deviceNumber;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> otps = new HashMap<String, String>();
	private final TreeMap<Long, Conf> conferences = new TreeMap<Long, Conf>();
	private long nextId = 1001;
	private final List<String[]> outbox = new ArrayList<String[]>();

	private ServerStub(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ServerStub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::serve);
		http.start();
	}

	/** Starts on a free port and points the app's proxies at it (system property vec.server.url). */
	public static ServerStub start()
	{
		try
		{
			ServerStub s = new ServerStub(0);
			System.setProperty("vec.server.url", s.url());
			return s;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
		executor.shutdownNow();
	}

	/** The number the network identifies the device by; null: unknown (511). */
	public synchronized void setDeviceNumber(String msisdn)
	{
		deviceNumber = msisdn == null ? null : normalise(msisdn);
	}

	/** Drains the SMS sent so far, each {to ("34..."), body}. */
	public synchronized List<String[]> takeOutbox()
	{
		List<String[]> taken = new ArrayList<String[]>(outbox);
		outbox.clear();
		return taken;
	}

	/** Sends "ECE:Reconfiguracion" to the number. */
	public synchronized void requestReconfiguration(String msisdn)
	{
		outbox.add(new String[] { normalise(msisdn), "ECE:Reconfiguracion" });
	}

	/** Forgets every token issued, so that renewals answer 1000. */
	public synchronized void forgetTokens()
	{
		tokens.clear();
	}

	/** Schedules a conference as organiser msisdn, as /conference/schedule does; returns its pbx id. */
	public long scheduleAs(String msisdn, String description, long start, long end, String... participants)
	{
		try
		{
			JSONObject req = new JSONObject().put("description", description).put("start", start)
					.put("end", end).put("participants", new JSONArray(participants));
			return callAs(msisdn, "/conference/schedule", req).getLong("pbxId");
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs a conference call as the given number, as the HTTP handler does. */
	public synchronized JSONObject callAs(String msisdn, String path, JSONObject req) throws JSONException
	{
		return conference(normalise(msisdn), path, req);
	}

	private static class Refused extends Exception
	{
		final int code;

		Refused(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private void serve(HttpExchange ex) throws IOException
	{
		JSONObject answer;
		int status = 200;
		try
		{
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String text = body.toString(StandardCharsets.UTF_8);
			JSONObject req = new JSONObject(text.isEmpty() ? "{}" : text);
			String path = ex.getRequestURI().getPath();
			synchronized (this)
			{
				if (path.startsWith("/config/"))
					answer = config(path, req);
				else
				{
					String caller = tokens.get(ex.getRequestHeaders().getFirst("X-Auth-Token"));
					if (caller == null)
						throw new Refused(403, "Not configured");
					answer = conferenceCall(caller, path, req);
				}
			}
		}
		catch (Refused r)
		{
			answer = error(r.code, r.getMessage());
			status = 400;
		}
		catch (JSONException | RuntimeException e)
		{
			answer = error(13999, "Malformed request: " + e.getMessage());
			status = 400;
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	private static JSONObject error(int code, String message)
	{
		try
		{
			return new JSONObject().put("code", code).put("message", message);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private JSONObject config(String path, JSONObject req) throws JSONException, Refused
	{
		switch (path)
		{
		case "/config/first":
			if (deviceNumber == null)
				throw new Refused(511, "Number not identified");
			return configuration(deviceNumber);
		case "/config/otp":
		{
			String msisdn = mobile(req.optString("msisdn"));
			String otp = String.format("%06d", random.nextInt(1000000));
			otps.put(msisdn, otp);
			outbox.add(new String[] { msisdn, "ece:" + otp });
			return new JSONObject();
		}
		case "/config/confirm":
		{
			String msisdn = mobile(req.optString("msisdn"));
			String otp = otps.remove(msisdn);
			if (otp == null || !otp.equals(req.optString("otp")))
				throw new Refused(511, "OTP not confirmed");
			return configuration(msisdn);
		}
		case "/config/renew":
			if (!tokens.containsKey(req.optString("token")))
				throw new Refused(1000, "Configuration no longer valid");
			return new JSONObject().put("version", "1.0").put("validity", System.currentTimeMillis() + VALIDITY_MS);
		default:
			throw new Refused(500, "No such call: " + path);
		}
	}

	/** A new token for the number, with version, validity and the normalised msisdn. */
	private JSONObject configuration(String msisdn) throws JSONException
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, msisdn);
		return new JSONObject().put("version", "1.0").put("validity", System.currentTimeMillis() + VALIDITY_MS)
				.put("appId", "vec").put("name", "Conferencias").put("appRef", "vec-android")
				.put("auth", new JSONObject().put("token", token).put("alias", msisdn).put("expirationTime", 0))
				.put("application", new JSONObject().put("msisdn", msisdn).put("conferenceNumber", CONFERENCE_NUMBER)
						.put("errorMessages", new JSONObject()));
	}

	private JSONObject conference(String caller, String path, JSONObject req) throws JSONException
	{
		try
		{
			return conferenceCall(caller, path, req);
		}
		catch (Refused r)
		{
			return error(r.code, r.getMessage());
		}
	}

	private JSONObject conferenceCall(String caller, String path, JSONObject req) throws JSONException, Refused
	{
		switch (path)
		{
		case "/conference/start":
		case "/conference/schedule":
		{
			Conf c = new Conf();
			c.owner = caller;
			fill(c, req);
			c.id = nextId++;
			conferences.put(c.id, c);
			if (path.endsWith("schedule"))
				tell(c.participants, "C-" + c.id);
			return new JSONObject().put("pbxId", c.id).put("dial", dial(c));
		}
		case "/conference/update":
		{
			Conf c = owned(caller, req);
			Set<String> before = new LinkedHashSet<String>(c.participants);
			Conf changed = new Conf();
			changed.owner = caller;
			fill(changed, req);
			c.description = changed.description;
			c.start = changed.start;
			c.end = changed.end;
			c.participants = changed.participants;
			for (String p : c.participants)
				tell(Collections.singleton(p), (before.remove(p) ? "U-" : "C-") + c.id);
			tell(before, "D-" + c.id);
			return new JSONObject();
		}
		case "/conference/end":
		{
			Conf c = owned(caller, req);
			long end = req.optLong("end", 0);
			c.end = end > 0 ? end : System.currentTimeMillis();
			return new JSONObject();
		}
		case "/conference/cancel":
		{
			Conf c = owned(caller, req);
			conferences.remove(c.id);
			tell(c.participants, "D-" + c.id);
			return new JSONObject();
		}
		case "/conference/list":
		{
			JSONArray list = new JSONArray();
			for (Conf c : conferences.values())
				if (c.owner.equals(caller) || c.participants.contains(caller))
					list.put(toJson(c));
			return new JSONObject().put("conferences", list);
		}
		case "/conference/get":
		{
			Conf c = conferences.get(req.optLong("pbxId", -1));
			if (c == null || !(c.owner.equals(caller) || c.participants.contains(caller)))
				throw new Refused(13005, "Unknown conference");
			return toJson(c);
		}
		default:
			throw new Refused(13999, "No such call: " + path);
		}
	}

	/** The caller's own conference named by pbxId, else 13005. */
	private Conf owned(String caller, JSONObject req) throws Refused
	{
		Conf c = conferences.get(req.optLong("pbxId", -1));
		if (c == null || !c.owner.equals(caller))
			throw new Refused(13005, "Unknown conference");
		return c;
	}

	/** Takes description, times and participants (normalised, without the organiser), or refuses. */
	private void fill(Conf c, JSONObject req) throws JSONException, Refused
	{
		c.description = req.optString("description", "").trim();
		c.start = req.getLong("start");
		c.end = req.getLong("end");
		JSONArray ps = req.optJSONArray("participants");
		for (int i = 0; ps != null && i < ps.length(); i++)
		{
			String p = normalise(ps.isNull(i) ? "" : ps.optString(i));
			if (!p.isEmpty() && !p.equals(c.owner))
				c.participants.add(p);
		}
		if (c.description.isEmpty())
			throw new Refused(13001, "No description");
		if (c.participants.isEmpty())
			throw new Refused(13002, "No participants");
		if (c.participants.size() > MAX_PARTICIPANTS)
			throw new Refused(13003, "More than " + MAX_PARTICIPANTS + " participants");
		if (c.end <= c.start)
			throw new Refused(13004, "End not after start");
	}

	private void tell(Iterable<String> numbers, String body)
	{
		for (String n : numbers)
			outbox.add(new String[] { n, body });
	}

	private static String dial(Conf c)
	{
		return CONFERENCE_NUMBER + "," + c.id;
	}

	/** A conference as the app gets it: numbers without the country code. */
	private static JSONObject toJson(Conf c) throws JSONException
	{
		JSONArray ps = new JSONArray();
		for (String p : c.participants)
			ps.put(national(p));
		return new JSONObject().put("pbxId", c.id).put("dial", dial(c)).put("description", c.description)
				.put("start", c.start).put("end", c.end).put("owner", national(c.owner)).put("participants", ps);
	}

	/** Digits only, "00" prefix dropped, country code added to 9-digit national numbers. */
	static String normalise(String number)
	{
		String d = number.replaceAll("[^0-9]", "");
		if (d.startsWith("00"))
			d = d.substring(2);
		return d.length() == 9 ? COUNTRY_CODE + d : d;
	}

	static String national(String msisdn)
	{
		return msisdn.length() == 11 && msisdn.startsWith(COUNTRY_CODE) ? msisdn.substring(2) : msisdn;
	}

	/** A Spanish mobile number ("34" + 6xx/7xx), else 511. */
	private static String mobile(String number) throws Refused
	{
		String n = normalise(number);
		if (!n.matches("34[67][0-9]{8}"))
			throw new Refused(511, "Unknown number");
		return n;
	}
}
