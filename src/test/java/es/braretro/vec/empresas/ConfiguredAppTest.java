package es.braretro.vec.empresas;

import android.app.Application;

import org.junit.After;
import org.junit.Before;

import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.model.PhoneOwner;
import stub.Host;

/**
 * The host booted before each test, with the app configured as its start leaves it: configuration
 * from the server and the user name "Ana"; shut down after the test.
 */
public abstract class ConfiguredAppTest {

	Host host;
	Application app;

	@Before
	public void bootConfiguredApp() throws Exception {
		host = Host.boot();
		app = host.app;
		new AutoConfigurationFacade(app).doFirstAutoConfiguration();
		LoginFacade login = new LoginFacade(app);
		PhoneOwner owner = login.getUserData();
		owner.setUserName("Ana");
		login.saveUserData(owner);
	}

	@After
	public void tearDown() {
		host.shutdown();
	}
}
