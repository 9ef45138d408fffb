package es.braretro.vec.empresas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;

/**
 * This is the launcher activity of the application. Its function is to load all
 * the needed data before program execution. On this version it will load the
 * phone contacts
 * 
 */
public class SplashScreenActivity extends AutoConfigurationActivity {

	private static final int FIRSTLOGIN = 101;

	private static final int RETRIEVE_MSISDN = 102;

	private volatile boolean isPhoneContactsLoadFinished;

	private int contentView = -1;

	private boolean isFirstConfiguration = false;

	private ImageView loadingIcon;

	private Animation spinner;
	
	private boolean isMsisdnConfigurationError;
	
	private String msisdn;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// contentView starts at -1, so the first onCreate always sets the layout. Later calls skip
		// setting the same layout again.
		if (contentView != R.layout.vf_layout_splashscreen) {
			contentView = R.layout.vf_layout_splashscreen;
			setContentView(contentView);
		}
		
		spinner = AnimationUtils.loadAnimation(this, R.anim.spinner);
		loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
		loadingIcon.startAnimation(spinner);
		
		// Set application tag on log
		DebugLogger.getInstance().setAppTag("VECEmpresas");

		
		// isFirstConfiguration is set only by showAutoConfiguratingDialog. It picks the waiting
		// mode only if that method ran before this point.
		if (isFirstConfiguration) {
			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Loading sync phone contacts...");
			// If we are on synchronize contacts mode, start worker thread to
			// synchronize the
			// contacts and then return control to screen flow
			preloadSyncPhoneContacts();
		} else {
			DebugLogger.getInstance().debug(getClass(), "onCreate()", "Loading async phone contacts...");
			// If we are on asynchronous contacts mode, start worker thread to
			// synchronize the contacts and allow application to start
			preloadAsyncPhoneContacts();
		}

	}

	/**
	 * This method will launch a facade call to synchronize
	 * phone contacts on the application. The execution will be the following.
	 * 
	 * The {@link SplashScreenActivity} launches a thread called
	 * agentLoaderThread that synchronizes the phone contacts. It also
	 * launches a thread called appStarterThread that awaits for
	 * the agent loader thread and when it's ready continues the execution
	 * launching the next screen of the flow.
	 * 
	 */
	private void preloadSyncPhoneContacts() {
		Thread agentLoaderThread = new Thread(new Runnable() {
			public void run() {
				PeopleFacade peopleFac = new PeopleFacade(SplashScreenActivity.this);
				try {
					DebugLogger.getInstance().debug(getClass(), "preloadSyncPhoneContacts().agentLoaderThread.run()", "Loading phone contacts...");
					peopleFac.preloadPhoneContacts();
					isPhoneContactsLoadFinished = true;
					DebugLogger.getInstance().debug(getClass(), "preloadSyncPhoneContacts().agentLoaderThread.run()", "Contacts loaded...");
				} catch (EasyConferenceException ecex) {
					DebugLogger.getInstance().error(getClass(), "preloadSyncPhoneContacts().agentLoaderThread.run()", ecex.getMessage(), ecex);
					isPhoneContactsLoadFinished = true;
				}
			}
		});
		
		DebugLogger.getInstance().debug(getClass(), "preloadSyncPhoneContacts()", "Launching phone contacts thread...");
		agentLoaderThread.start();
		

		Thread appStarterThread = new Thread(new Runnable() {
			public void run() {
				try {
					do {
						// Polls once a second until the loader sets the flag. The flag is set
						// when preloadPhoneContacts returns or throws an exception.
						Thread.sleep(1000);
					} while (!isPhoneContactsLoadFinished);
				} catch (InterruptedException ie) {
				}
				DebugLogger.getInstance().debug(getClass(), "preloadSyncPhoneContacts().appStarterThread.run()", "Contacts loaded (" + isPhoneContactsLoadFinished+ ")... Continue...");
				onNextActivity();
			}
		});
		appStarterThread.start();
		
	}

	/**
	 * This method will launch a facade call to synchronize
	 * phone contacts on the application. The execution will be the following.
	 * 
	 * The {@link SplashScreenActivity} launches a thread called
	 * agentLoaderThread that synchronizes the phone contacts. It also
	 * launches a thread called appStarterThread that waits at most a second
	 * for the agent loader thread and then continues the execution
	 * launching the next screen of the flow, even
	 * while the agent loader continues the execution
	 * 
	 */
	private void preloadAsyncPhoneContacts() {
		Thread agentLoaderThread = new Thread(new Runnable() {
			public void run() {
				PeopleFacade peopleFac = new PeopleFacade(SplashScreenActivity.this);
				try {
					DebugLogger.getInstance().debug(getClass(), "agentLoaderThread.run()", "Loading phone contacts...");
					peopleFac.preloadPhoneContacts();
					isPhoneContactsLoadFinished = true;
					DebugLogger.getInstance().debug(getClass(), "preloadAsyncPhoneContacts().agentLoaderThread.run()", "Contacts loaded...");
				} catch (EasyConferenceException ecex) {
					DebugLogger.getInstance().error(getClass(), "preloadAsyncPhoneContacts().agentLoaderThread.run()", ecex.getMessage(), ecex);
				}
			}
		});
		DebugLogger.getInstance().debug(getClass(), "preloadAsyncPhoneContacts()", "Launching phone contacts thread...");
		agentLoaderThread.start();

		Thread appStarterThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Gives the loader at most one extra second before continuing.
					if (!isPhoneContactsLoadFinished) {
						Thread.sleep(1000);
					}
				} catch (InterruptedException ie) {
				}
				// Forced to true so onNextActivity proceeds even while the loader thread is still
				// running.
				isPhoneContactsLoadFinished = true;
				DebugLogger.getInstance().debug(getClass(), "preloadAsyncPhoneContacts().appStarterThread.run()", "Contacts loaded (" + isPhoneContactsLoadFinished	+ ")... Continue...");
				onNextActivity();	
			}
		});
		appStarterThread.start();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A successful first login goes straight to the calendar with request code 100. Any result
		// for a code not handled here, including 100, finishes the splash screen.
		if (requestCode == FIRSTLOGIN && resultCode == RESULT_OK) {
			// El usuario es correcto, preguntar a vec calendar
			startActivityForResult(new Intent(this, AndroidCalendarActivity.class), 100);
		} else if(requestCode == RETRIEVE_MSISDN) {
			if (resultCode == RESULT_OK) {
				isConfigurationChecked = true;
				onNextActivity();
			} else {
				//If setup has failed may be the user has cancelled it
				//or a configuration error has ocurred
				if (data != null) {
					//If configuration error is by non parsable MSISDN, we showed the MSISDN setup
					//againg. In other case we showed the dialog message for the
					//error code
					EasyConferenceException ecex = (EasyConferenceException)data.getSerializableExtra("exception");
					DebugLogger.getInstance().error(getClass(), "onActivityResult()", "Configuration with msisdn error... Code: "+ecex.getErrorCode());
					// On error 511 the MSISDN screen is shown again, prefilled with the number the
					// user entered.
					if (ecex.getErrorCode() == 511) {
						DebugLogger.getInstance().error(getClass(), "onActivityResult()", "Configuration with msisdn error. Retrying...");
						isMsisdnConfigurationError = true;
						msisdn = data.getStringExtra("msisdn");
						showUserMsisdnDialog();
					} else {
						showAutoConfigurationErrorDialog(ecex);
					}
				} else {
					DebugLogger.getInstance().error(getClass(), "onActivityResult()", "No exception found...");
					finish();
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * This method will check if phone contacts synchronization and
	 * configuration are finished and if so it will launch the first login
	 * activity or the calendar activity
	 * 
	 */
	private synchronized void onNextActivity() {
		DebugLogger.getInstance().debug(getClass(), "onNextActivity()", "Cheking for continue...");
		// If phone contacts load finished, load the next screen, once: the contacts thread and the
		// configuration worker both come here
		if (isPhoneContactsLoadFinished && isConfigurationChecked) {
			isConfigurationChecked = false;
			LoginFacade loginFac = new LoginFacade(this);
			try {
			    if (loginFac.isFirstLogin())
			    {
			    	//When it's the first time we show the name setup screen.
			    	Intent nameSetupIntent = new Intent(this, FirstLoginActivity.class);
			    	nameSetupIntent.putExtra(FirstLoginActivity.LAYOUT_MODE_KEY, FirstLoginActivity.SETUP_LAYOUT_MODE);
			        nameSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        // The first-login result comes back to onActivityResult under FIRSTLOGIN.
			        startActivityForResult(nameSetupIntent, FIRSTLOGIN);
			    } else {
			    	Intent calendarIntent = new Intent(this, AndroidCalendarActivity.class);
			    	// Forwards the shortcut extra so the calendar can open the requested group
			    	// conference.
			    	Intent shortcutIntent = getIntent();
			    	if (shortcutIntent != null) {
			    		calendarIntent.putExtra(SHORTCUT_GROUP_CONFERENCE, shortcutIntent.getStringExtra(SHORTCUT_GROUP_CONFERENCE));
			    	}
					startActivityForResult(calendarIntent, 100);
			    }
			} catch (final EasyConferenceException ecex) {
				DebugLogger.getInstance().error(getClass(), "onPhoneContactsLoadFinished()", ecex.getMessage(), ecex);
				runOnUiThread(new Runnable() {
					public void run() {
						showAutoConfigurationErrorDialog(ecex);
					}
				});
			}
		}
	}

	/**
	 * Show autoconfigurating dialog on first time execution all the action on
	 * this method is executed on a separated thread
	 */
	protected void showAutoConfiguratingDialog(final AutoConfigurationFacade acFac) {
		DebugLogger.getInstance().debug(getClass(), "showAutoConfiguratingDialog()", "Executing...");
		isFirstConfiguration = true;
		
		if (contentView != R.layout.vf_layout_splashscreen) {
			contentView = R.layout.vf_layout_splashscreen;
			setContentView(R.layout.vf_layout_splashscreen);
		}

		TextView msg = (TextView) findViewById(R.id.loadingStr);
		msg.setText(getString(R.string.autoconfiguring));
		final long starttime = System.currentTimeMillis();

		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					DebugLogger.getInstance().debug(getClass(), "showAutoConfiguratingDialog()", "Checking autoconfiguration...");
					acFac.doFirstAutoConfiguration();
					isConfigurationChecked = true;
					final long endtime = System.currentTimeMillis();
					// If configuration finished in under 15000 ms, the worker waits one more
					// second. A run ending at 4000 ms therefore moves on at about 5000 ms.
					if ((endtime - starttime) < 15000) { // 15 segundos
						try {
							Thread.sleep(1000);
						} catch (InterruptedException iex) {
						}
					}
					// The next step is posted to the UI thread because it starts activities and
					// touches views.
					runOnUiThread(new Runnable() {
						public void run() {
							DebugLogger.getInstance().debug(getClass(), "showAutoConfiguratingDialog()", "Configuration ok...");
							onNextActivity();
						}
					});
				} catch (final EasyConferenceException ecex) {
					DebugLogger.getInstance().error(getClass(), "showAutoConfiguratingDialog()", ecex.getMessage(), ecex);
					final long endtime = System.currentTimeMillis();
					if ((endtime - starttime) < 15000) { // 15 segundos
						try {
							Thread.sleep(1000);
						} catch (InterruptedException iex) {
						}
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// El dialogo de configuracion ha finalizado debido
							// a un error
							if(ecex.getErrorCode() == 511){
								DebugLogger.getInstance().debug(getClass(), "showAutoConfiguratingDialog()", "Configuration requires msisdn...");
								showUserMsisdnDialog();
							} else {
								showAutoConfigurationErrorDialog(ecex);
							}
						}
					});
				}
			}
		});
		worker.start();
	}


	/**
	 * {@inheritDoc}
	 */
	protected void showReConfiguratingDialog(final AutoConfigurationFacade acFac) {
		DebugLogger.getInstance().debug(getClass(), "showReConfiguratingDialog()", "Executing...");
		
		if (contentView != R.layout.vf_layout_splashscreen) {
			contentView = R.layout.vf_layout_splashscreen;
			setContentView(R.layout.vf_layout_splashscreen);
		}

		TextView msg = (TextView) findViewById(R.id.loadingStr);
		msg.setText(SplashScreenActivity.this.getString(R.string.autoconfiguringrenewal));

		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					try {
						acFac.doRenewAutoConfigurationValidity();
					} catch (EasyConferenceException ecex) {
						// For error code 1000, the stored validity is removed and first-time
						// configuration is repeated with the stored phone number. Other codes are
						// rethrown to the outer catch, which shows the error.
						if (ecex.getErrorCode() == 1000) {
							//La validez del fichero de auto configuracion ha sido sobrepasada.
							//Será necesario borrar el fichero e intentar una autconfiguracion desde 0
							LoginFacade loginFac = new LoginFacade(SplashScreenActivity.this);
							PhoneOwner phoneOwner = loginFac.getUserData();
							acFac.removeAutoConfigurationValidity();
							acFac.doFirstAutoConfiguration(phoneOwner.getPhoneNumber());

						} else {
							//Otra excepcion producida.
							//Pasar la excepcion adelante para que sea procesada
							throw ecex;
						}
					}
					// Reached only if renewal or the repeated configuration completed without an
					// exception.
					isConfigurationChecked = true;
					runOnUiThread(new Runnable() {
						public void run() {
							DebugLogger.getInstance().debug(getClass(), "showReConfiguratingDialog()", "Reconfiguration ok...");
							onNextActivity();
						}
					});
				} catch (final EasyConferenceException ecex) {
					DebugLogger.getInstance().error(getClass(), "showReConfiguratingDialog()", ecex.getMessage(), ecex);
					runOnUiThread(new Runnable() {
						public void run() {
							showAutoConfigurationErrorDialog(ecex);
						}
					});
				}
			}
		});
		worker.start();
	}

	/**
	 * Shows a message stating that the application is not available. The
	 * parameters are not used on this screen.
	 * 
	 * @param layout
	 *            The {@link ViewGroup} of the parent view
	 * @param configuringData
	 *            Whether the message should be shown
	 */
	protected void showApplicationNotAvailableDialog(ViewGroup layout, boolean configuringData) {
		// Both parameters are ignored here. The splash text is replaced with the unavailable
		// message in place of a dialog.
		hideLoadingIcon();
		TextView msg = (TextView) findViewById(R.id.loadingStr);
		msg.setText(getString(R.string.appnotavailable));
		msg.setTextColor(getResources().getColor(R.color.Vodafone_Red));
	}


	/**
	 * Show the dialog stating that autoconfiguration failed
	 * 
	 */
	protected void showAutoConfigurationErrorDialog(EasyConferenceException ecex) {
		if (contentView != R.layout.vf_layout_splashscreen) {
			contentView = R.layout.vf_layout_splashscreen;
			setContentView(contentView);
			// The icon is looked up again after setContentView because the old view is no longer
			// shown. hideLoadingIcon needs it set.
			loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
		}
		
		hideLoadingIcon();
		
		ServerErrorMessageManager errorMsgMgr = ServerErrorMessageManager.getInstance(this);
		String message = errorMsgMgr.getErrorMessage("errorautoconfiguring");
		// Each known code tries the server-provided message first and falls back to the local
		// string resource. Codes not listed keep the generic server message, with no local
		// fallback.
		if (ecex.getErrorCode() == 403) {
			message = errorMsgMgr.getErrorMessage("errorautoconfiguring403");
			if (message == null) {
				// no hay mensaje definido en el servidor
				message = getString(R.string.errorautoconfiguring403);
			}
		} else if (ecex.getErrorCode() == 426) {
			message = errorMsgMgr.getErrorMessage("errorautoconfiguring426");
			if (message == null) {
				// no hay mensaje definido en el servidor
				message = getString(R.string.errorautoconfiguring426);
			}
		} else if (ecex.getErrorCode() == 500) {
			message = errorMsgMgr.getErrorMessage("errorautoconfiguring500");
			if (message == null) {
				// no hay mensaje definido en el servidor
				message = getString(R.string.errorautoconfiguring500);
			}
		} else if(ecex.getErrorCode() == 511){
			// A stored msisdn means the user already entered a number, so the "otp" variant of the
			// message is used.
			if(msisdn == null)
				message = errorMsgMgr.getErrorMessage("errorautoconfiguring511");
			else 
				message = errorMsgMgr.getErrorMessage("errorautoconfiguringotp511");
			if (message == null) {
				// no hay mensaje definido en el servidor
				if(msisdn == null)
					message = getString(R.string.errorautoconfiguring511);
				else
					message = getString(R.string.errorautoconfiguringotp511);
			}
		} else if(ecex.getErrorCode() == 1000){
			message = errorMsgMgr.getErrorMessage("errorautoconfiguring1000");
			if (message == null) {
				// no hay mensaje definido en el servidor
				message = getString(R.string.errorautoconfiguring1000);
			}
		} else if(ecex.getErrorCode() == 1001){
			message = errorMsgMgr.getErrorMessage("errorautoconfiguring1001");
			if (message == null) {
				// no hay mensaje definido en el servidor
				message = getString(R.string.errorautoconfiguring1001);
			}
		}
		
		TextView msg = (TextView) findViewById(R.id.loadingStr);
		msg.setText(message);
		msg.setTextColor(getResources().getColor(R.color.Vodafone_Red));
	}

	/**
	 * The 'MSISDN' could not be resolved for getting the user.
	 * In this scenario we show a window for the user MSISDN to be entered.
	 */
	protected void showUserMsisdnDialog() {
		// After an MSISDN error, the entry screen receives the previous number.
		if(isMsisdnConfigurationError){
			Intent msisdnIntent = new Intent(this, SplashScreenMsisdnActivity.class);
			msisdnIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			msisdnIntent.putExtra("msisdn", msisdn);
			startActivityForResult(msisdnIntent, RETRIEVE_MSISDN);
		} else {
			Intent msisdnIntent = new Intent(this, SplashScreenMsisdnActivity.class);
			msisdnIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(msisdnIntent, RETRIEVE_MSISDN);
		}
	}

	/**
	 * Does nothing on this screen
	 */
	protected void setViewEnabled(ViewGroup viewGroup, boolean enabled) {
		
	}
	
	/**
	 * loadingIcon must already be bound by onCreate or by the error path.
	 */
	private void hideLoadingIcon() {
		loadingIcon.clearAnimation();
		loadingIcon.setVisibility(View.GONE);
	}
}
