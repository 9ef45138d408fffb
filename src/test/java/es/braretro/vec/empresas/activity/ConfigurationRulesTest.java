/*
 * Tests how the facades decide on configuration and login from the auto-configuration data stored
 * for the phone's SIM, and how error codes map to text. Before each test, setUp takes the
 * Robolectric application, sets up the Phone stub on it and gets the DAO. The store helper writes
 * a token, an expiry time and a number into that stored data, and the facades then read them back.
 */
package es.braretro.vec.empresas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.dao.AbstractDAOFactory;
import es.braretro.vec.empresas.dao.AutoConfigurationDAO;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.model.AutoConfigurationData;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;
import stub.Host;
import stub.Phone;

/**
 * Rules the configuration jobs rest on: when the app configures itself first or renews, when a
 * login is the first, and which text an error code shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

	Application app;
	AutoConfigurationDAO dao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		dao = AbstractDAOFactory.getInstance(app).getAutoConfigurationDAO();
	}

	/**
	 * Reads the record stored under Phone.simSerial and writes it back under the same SIM, so the
	 * facades read exactly these values.
	 */
	void store(String token, long validity) {
		AutoConfigurationData acData = dao.getAutoConfigurationData(Phone.simSerial);
		acData.auth.token = token;
		acData.validity = validity;
		acData.application.msisdn = "34600100200";
		dao.setAutoConfigurationData(acData);
	}

	@Test
	public void configuresFirstWithoutTokenAndRenewsOnlyAfterTheValidity() {
		AutoConfigurationFacade acFac = new AutoConfigurationFacade(app);
		assertTrue(acFac.isFirstAutoConfigurationRequired());
		// An empty token still requires first configuration, even with a validity a minute ahead.
		store("", System.currentTimeMillis() + 60000);
		assertTrue(acFac.isFirstAutoConfigurationRequired());
		store("t1", System.currentTimeMillis() + 60000);
		assertFalse(acFac.isFirstAutoConfigurationRequired());
		assertFalse(acFac.isValidationTimeExpired());
		// An expiry time one millisecond in the past is enough to count as expired.
		store("t1", System.currentTimeMillis() - 1);
		assertTrue(acFac.isValidationTimeExpired());
		acFac.removeAutoConfigurationValidity();
		// Removing the validity alone brings back first configuration, although the token t1 is
		// still stored.
		assertTrue(acFac.isFirstAutoConfigurationRequired());
	}

	@Test
	public void firstLoginUntilANameIsSaved() throws Exception {
		store("t1", System.currentTimeMillis() + 60000);
		LoginFacade loginFac = new LoginFacade(app);
		assertTrue(loginFac.isFirstLogin());
		PhoneOwner owner = loginFac.getUserData();
		loginFac.saveUserData(owner);
		// Saving the owner without a user name still leaves this as the first login.
		assertTrue(loginFac.isFirstLogin());
		owner.setUserName("Ana");
		loginFac.saveUserData(owner);
		assertFalse(loginFac.isFirstLogin());
	}

	@Test
	public void splashShowsTheTextOfEachErrorCode() {
		Phone.setSimReady(false);
		SplashScreenActivity splash = Host.launch(SplashScreenActivity.class, null);
		TextView text = (TextView) splash.findViewById(R.id.loadingStr);
		// 500 and 1001 are shown from the start itself (ConfigurationJobsTest)
		int[][] codes = { { 403, R.string.errorautoconfiguring403 }, { 426, R.string.errorautoconfiguring426 },
				{ 511, R.string.errorautoconfiguring511 }, { 1000, R.string.errorautoconfiguring1000 },
				{ 13999, R.string.errorautoconfiguring } };
		// Each code writes into the same loadingStr view, so every check reads the text of the
		// latest call. An unlisted code such as 13999 falls back to the generic
		// errorautoconfiguring text.
		for (int[] c : codes) {
			splash.showAutoConfigurationErrorDialog(new EasyConferenceException("refused", c[0]));
			assertEquals("code " + c[0], app.getString(c[1]), text.getText().toString());
		}
		ServerErrorMessageManager mgr = ServerErrorMessageManager.getInstance(app);
		assertEquals(app.getString(R.string.errorretrievingotp), mgr.getErrorMessage("errorretrievingotp"));
		// The manager looks messages up by resource name and returns null for a name with no
		// string.
		assertNull(mgr.getErrorMessage("errorautoconfiguring999"));
	}
}
