/*
 * Shows a user-name form that runs either as a setup screen or as an update screen, chosen by an
 * intent extra; the update screen adds an invitation alarm checkbox, a calendar spinner and a
 * synchronize button. onCreate picks the layout, fills the fields from the stored PhoneOwner
 * through LoginFacade, and wires the save button, which writes the edited PhoneOwner back and
 * finishes with RESULT_OK. onSynchronize disables the inputs and runs
 * ConferenceFacade.launchSynchronization on a background thread, then re-enables them on the UI
 * thread. The isSynchronizing flag it sets makes the back button do nothing until that finishes.
 * In setup mode a layout listener hides the branding views while the soft keyboard takes up space.
 */
package es.braretro.vec.empresas.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;

public class FirstLoginActivity extends AutoConfigurationActivity {

	private static final int ON_ADDED_NEW_CONTACT = 0;

	private static final int ON_SELECT_PEOPLE = 1;

	private static final int ON_ID_ERROR = 2;

	private static final int ON_NAME_ERROR = 3;

	private static final int ON_SCHEDULECONFLICT_ERROR = 4;

	private static final int ON_GETTINGGROUPS_ERROR = 5;

	private static final int ON_GETTINGCONTACTS_ERROR = 6;

	private static final int ON_GENERIC_ERROR = 7;

	private static final int ON_UPDATED_GROUP = 8;

	private static final int ON_VALIDATION_CONTACTS_ERROR = 1;

	private static final int ON_VALIDATION_GROUPNAME_ERROR = 0;
	
	private static final int ON_VALIDATION_MAX_CONTACTS_ALLOWED = 9;
	
	public static String LAYOUT_MODE_KEY = "es.braretro.vec.empresas.activity.FirstLoginActivity.LayoutMode";
	
	public static String SETUP_LAYOUT_MODE = "es.braretro.vec.empresas.activity.FirstLoginActivity.SetupMode";
	
	public static String UPDATE_LAYOUT_MODE = "es.braretro.vec.empresas.activity.FirstLoginActivity.UpdatetMode";
	
	private String layoutMode;

	private EditText userNameET;

	private CheckBox alert;

	private Spinner calendarsSelector;

	private String selectedCalendarName;
	
	private boolean isSynchronizing;

	private int errorCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Se recupera el modo de pantalla
		layoutMode = getIntent().getStringExtra(LAYOUT_MODE_KEY);
		
		// Any other extra value, including a missing extra (null), falls into update mode, and
		// layoutMode is overwritten so every later check sees UPDATE_LAYOUT_MODE.
		if (SETUP_LAYOUT_MODE.equals(layoutMode)) {
			setContentView(R.layout.vf_layout_splashscreen_user_name);
		}else {
			layoutMode = UPDATE_LAYOUT_MODE;
			setContentView(R.layout.vf_layout_user_name);
		}
		
		if (UPDATE_LAYOUT_MODE.equals(layoutMode)) {
			final TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
			mainTitle.setText(getString(R.string.firstloginmsg));

			ConferenceFacade confFac = new ConferenceFacade(this);
			CharSequence[] phoneCalendars = confFac.getCalendars();
			// Slot 0 holds the "no calendar" entry and the phone calendars shift up by one: with
			// two phone calendars the array has three items, and phone calendar i sits at index i
			// + 1.
			CharSequence[] calendars = new CharSequence[phoneCalendars.length + 1];
			calendars[0] = getString(R.string.nocalendar);
			
			for (int i = 0; i < phoneCalendars.length; i++) {
				calendars[i + 1] = phoneCalendars[i];
			}
			
			Spinner calendarsSelector = (Spinner) findViewById(R.id.calendars);
			ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, R.layout.vf_simple_spinner_item, calendars);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			calendarsSelector.setAdapter(spinnerAdapter);
			
			LoginFacade loginFac = new LoginFacade(this);
			
			try {
				boolean hasAlarm = loginFac.getUserData().isAlarmOnConferenceInvitation();
				// The alert field is assigned only here, so in setup mode it stays null; the save
				// handler looks the checkbox up again instead of using this field.
				alert = (CheckBox) findViewById(R.id.alertCheck);
				alert.setChecked(hasAlarm);

				String previousSelectedCalendarName = loginFac.getUserData().getCalendarOnConferenceInvitation();
				
				// Starting at 0 means a stored name that matches no entry selects the "no
				// calendar" item; the loop does not stop on a match, so if several entries match,
				// the last one wins.
				int calendarIndex = 0;
				for (int i = 0; i < calendars.length; i++) {
					DebugLogger.getInstance().debug(getClass(), "onCreate()", "Checking for calendar array index: "+calendars[i]+"?="+previousSelectedCalendarName);
					
					if (calendars[i].equals(previousSelectedCalendarName)) {
						calendarIndex = i;
					}
				}
				DebugLogger.getInstance().debug(getClass(), "onCreate()", "Calendar array index: "+calendarIndex);
				
				DebugLogger.getInstance().debug(getClass(), "onCreate()", "Retrieved calendar: "+calendars[calendarIndex]);
				
				selectedCalendarName = calendars[calendarIndex].toString();
				calendarsSelector.setSelection(calendarIndex);
				
			} catch (EasyConferenceException ece) {
				DebugLogger.getInstance().error(getClass(), "onCreate()", "Error getting phone owner configuration...", ece);
			}
			
			//SyncBUtton
			final Button syncBtn = (Button) findViewById(R.id.syncButton);
			
			syncBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSynchronize();
				}
			});
		}
		
		// The user name field exists in both layouts, so it is filled from stored data in either
		// mode.
		userNameET = (EditText) findViewById(R.id.et_flogin_username);
		try {
			LoginFacade lf = new LoginFacade(this);
			PhoneOwner po = lf.getUserData();	
			userNameET.setText(po.getUserName());
		} catch (EasyConferenceException e) {
			DebugLogger.getInstance().error(this.getClass(), "onCreate()", e.getMessage(), e);			
		}	
		
		
		Button firstLoginBtn = (Button) findViewById(R.id.firstLoginButton);
		
		firstLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//LLamada al FACADE para guardar los datos del usuario
				LoginFacade lf;
				// Reads the current PhoneOwner and overwrites only the fields this screen edits,
				// so other stored owner data is written back unchanged.
				try {
					lf = new LoginFacade(FirstLoginActivity.this);
					PhoneOwner po = lf.getUserData();
					po.setUserName(userNameET.getText().toString());
					
					if (UPDATE_LAYOUT_MODE.equals(layoutMode)) {
						CheckBox alert = (CheckBox) findViewById(R.id.alertCheck);
						Spinner calendars = (Spinner) findViewById(R.id.calendars);
						
						po.setAlarmOnConferenceInvitation(alert.isChecked());
						// Stores the displayed text of the selected item, so choosing the first
						// entry saves the localized "no calendar" string; the onCreate lookup
						// finds it again by that same text.
						po.setCalendarOnConferenceInvitation(calendars.getSelectedItem().toString());
					}
					
					lf.saveUserData(po);
				} catch (EasyConferenceException e) {
					// On failure the handler returns before setting a result or calling finish, so
					// the screen stays open with the user's input.
					DebugLogger.getInstance().error(this.getClass(), "onCreate()", e.getMessage(), e);				
					return;
				}

				//Set the correct "result" code
				Intent resultIntent = new Intent();
				// RESULT_OK is set only after saveUserData succeeded, which lets the caller tell a
				// saved form apart from a back press.
				setResult(RESULT_OK, resultIntent);

				finish();
			}
			
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The second argument is true when the application is unavailable, so the dialog is
		// requested only in that case.
		showApplicationNotAvailableDialog((ViewGroup) findViewById(R.id.layout_main), !isApplicationAvailable());
		
		// Hide the branding views while the soft keyboard is shown
		final ImageView appIcon = (ImageView) findViewById(R.id.appIcon);  
		final ImageView brand = (ImageView) findViewById(R.id.brand);
		final TextView appNameMain = (TextView) findViewById(R.id.appNameMain);
		final TextView appNameSub = (TextView) findViewById(R.id.appNameSub);
		
		if (SETUP_LAYOUT_MODE.equals(layoutMode)) {
			final View activityRootView = findViewById(R.id.layout_main);

		    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
		    	
		        @Override
		        public void onGlobalLayout() {
		            // When the soft keyboard shrinks the layout, its height falls below the window
		            // root's. For example, a root of 1920 and a layout of 1100 give 820, which is
		            // over 100, so the branding is hidden. A difference of 100 or less counts as
		            // keyboard hidden.
		            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		            if (heightDiff > 100) { 
		            	// Keyboard is shown 
		            	appIcon.setVisibility(View.GONE);
		            	brand.setVisibility(View.GONE);
		            	appNameMain.setVisibility(View.GONE);
		            	appNameSub.setVisibility(View.GONE);
		            	}
		            else { 
		            	// Keyboard is hidden
		            	appIcon.setVisibility(View.VISIBLE);
		            	brand.setVisibility(View.VISIBLE);
		            	appNameMain.setVisibility(View.VISIBLE);
		            	appNameSub.setVisibility(View.VISIBLE);
		            }
		        }
		    });
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		getString(errorCode);

		return null;
	}
	
	/**
	 * Only the update-mode sync button calls this, and it depends on the loading icon, message,
	 * spinner and checkbox that only the update layout provides.
	 */
	private void onSynchronize() {		
		// Set before the thread starts so that onBackPressed ignores presses for the whole run; it
		// is cleared only in the UI-thread runnable below.
		isSynchronizing = true;
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.spinner);

		final ImageView loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
		loadingIcon.setVisibility(View.VISIBLE);
		loadingIcon.startAnimation(anim);

		final View syncMsg = findViewById(R.id.synchronizingStr);
		syncMsg.setVisibility(View.VISIBLE);
		
		final Button firstLoginBtn = (Button) findViewById(R.id.firstLoginButton);
		firstLoginBtn.setEnabled(false);
		
		final Spinner calendars = (Spinner) findViewById(R.id.calendars);
		calendars.setEnabled(false);
		
		final EditText nameTf = (EditText) findViewById(R.id.et_flogin_username);
		nameTf.setEnabled(false);
		
		final CheckBox alert = (CheckBox) findViewById(R.id.alertCheck);
		alert.setEnabled(false);
		
		final Button syncBtn = (Button) findViewById(R.id.syncButton);
		syncBtn.setEnabled(false);
		
		Thread syncThread = new Thread(new Runnable() {
			@Override
			public void run() {				
				boolean onSyncError = false;
				try {					
					ConferenceFacade confFac = new ConferenceFacade(FirstLoginActivity.this);					
					// Passes the current, possibly unsaved checkbox and spinner values, not the
					// stored PhoneOwner values.
					confFac.launchSynchronization(alert.isChecked(), calendars.getSelectedItem().toString());				
							
				} catch (EasyConferenceException ece) {
					DebugLogger.getInstance().error(getClass(), "onSynchronize()", "Error getting server conferences.", ece);
					onSyncError = true;
				}
								
				// Controls are restored whether or not synchronization failed; the error dialog is
				// posted as a separate runnable afterwards, so it runs after the restore.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingIcon.clearAnimation();
						loadingIcon.setVisibility(View.INVISIBLE);
						syncMsg.setVisibility(View.INVISIBLE);
						
						isSynchronizing = false;
						
						firstLoginBtn.setEnabled(true);
						calendars.setEnabled(true);
						nameTf.setEnabled(true);
						alert.setEnabled(true);
						syncBtn.setEnabled(true);
					}
				});
				
				if (onSyncError) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSynchronizationErrorDialog();
						}
					});
				}
			}
		});		

		syncThread.start();
	}	
	
	@Override
	public void onBackPressed() {
		// A back press during synchronization is swallowed so the activity is not left while the
		// background thread still updates its views.
		if (!isSynchronizing) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Builds a title-less dialog from a custom layout and hides its cancel button, so OK is the
	 * only way out; OK closes the dialog and finishes the activity without setting a result.
	 */
	protected void showSynchronizationErrorDialog() {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);

		// The text is looked up by key through ServerErrorMessageManager rather than taken from
		// the exception.
		final String message = ServerErrorMessageManager.getInstance(this).getErrorMessage("errorsyncconference");

		TextView alertTitle = (TextView) alert.findViewById(R.id.alertTitle);
		alertTitle.setText(getString(R.string.alert));

		TextView text = (TextView) alert.findViewById(R.id.text);
		text.setText(message);

		((Button) alert.findViewById(R.id.buttonCancel)).setVisibility(View.GONE);

		Button ok = (Button) alert.findViewById(R.id.buttonOk);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				alert.cancel();
				finish();
			}
		});

		alert.show();
	}
}
