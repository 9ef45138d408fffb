/*
 * Makes sure the app is auto-configured before the activity is used. At creation it checks that
 * the SIM is ready, then asks AutoConfigurationFacade whether a first configuration or a renewal
 * is needed, and runs that work on a worker thread behind a progress dialog. Worker threads post
 * dialog dismissal and error handling back to the UI thread with runOnUiThread. When the first
 * configuration fails with code 511, the user types a number, which is kept in msisdnTxt across
 * retries and decides both the 511 wording and what the error dialog's OK button does. A recursive
 * helper disables a view tree behind the not-available dialog.
 */
package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.facade.LoginFacade;
import es.braretro.vec.empresas.model.PhoneOwner;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;
import es.braretro.vec.empresas.view.VodafoneProgressDialog;

/**
 * Base activity that checks and performs the application auto-configuration.
 */
public class AutoConfigurationActivity extends Activity {

	public static String SHORTCUT_GROUP_CONFERENCE = "es.braretro.vec.empresas.activity.SHORTCUT_GROUP_CONFERENCE";
	
	/**
	 * Set true only in onCreate, when neither a first configuration nor a renewal is required; the
	 * worker paths in this class leave it unchanged.
	 */
	protected boolean isConfigurationChecked;
	
	/** Determine if the application is available. */
	private boolean isApplicationAvailable = true;
	
	/**
	 * Null until the user confirms the number dialog. Once set, it prefills that dialog on retry
	 * and switches error code 511 to the otp message keys and the retry button.
	 */
	private String msisdnTxt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Activity requires the super call; the checks below then decide which dialog, if any, is
		// shown.
		super.onCreate(savedInstanceState);
		TelephonyManager telMgr = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		// Any SIM state other than ready skips configuration entirely and shows the error dialog
		// with code 1001. That code has no branch there, so the generic message is used and OK
		// finishes the activity.
		if(telMgr.getSimState() != TelephonyManager.SIM_STATE_READY){
			DebugLogger.getInstance().warning(this.getClass(), "onCreate()", 
				"SIM not available" );
			this.showAutoConfigurationErrorDialog(new EasyConferenceException(
				"SIM not available", 1001));
		}
		else{
			final AutoConfigurationFacade acFac = new AutoConfigurationFacade(this);
			// The first-configuration check wins: expiry is only considered when no first
			// configuration is required.
			if(acFac.isFirstAutoConfigurationRequired()){
				this.showAutoConfiguratingDialog(acFac);
			}
			else if(acFac.isValidationTimeExpired()){
				this.showReConfiguratingDialog(acFac);
			}
			else{
				this.isConfigurationChecked = true;
			}
		}
	}

	protected boolean isApplicationAvailable() {
		return isApplicationAvailable;
	}
	
	protected void showAutoConfiguratingDialog(final AutoConfigurationFacade acFac){
		// Shown on the UI thread before the worker starts, so it stays visible for the whole
		// configuration call; each path of the worker dismisses it.
		final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
		connectingDialog.setTitle(getString(R.string.autoconfiguringtitle));
		connectingDialog.setMessage(getString(R.string.autoconfiguring));
		connectingDialog.show();
		// Taken on the UI thread, so the elapsed time below includes thread startup.
		final long starttime = System.currentTimeMillis();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					acFac.doFirstAutoConfiguration();
					long endtime = System.currentTimeMillis();
					// Adds a one-second pause when the call took under 15 seconds. For example, a
					// 3 s call keeps the dialog up about 4 s, while a 16 s call dismisses at once.
					// An interrupt only cuts the pause short.
					if(endtime - starttime < 15000){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) { }
					}
					// Dialogs may only be touched on the UI thread, so dismissal is posted there
					// rather than called from the worker.
					AutoConfigurationActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							connectingDialog.dismiss();
						}
					});
				}
				catch (final EasyConferenceException e1) {
					long endtime = System.currentTimeMillis();
					if(endtime - starttime < 15000){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) { }
					}
					DebugLogger.getInstance().error(this.getClass(), "onCreate()", 
						e1.getMessage(), e1);
					AutoConfigurationActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							connectingDialog.dismiss();
							// Code 511 opens the number entry dialog instead of the error dialog,
							// so the user can supply the number manually.
							if(e1.getErrorCode() == 511){
								AutoConfigurationActivity.this.showUserMsisdnDialog();
							}
							else{
								AutoConfigurationActivity.this.showAutoConfigurationErrorDialog(e1);
							}
						}
					});
				}
			}
		});
		worker.start();
	}
	
	/**
	 * Renews validity on a worker thread. On error code 1000 it recovers by clearing the validity
	 * and rerunning the first configuration with the phone number from LoginFacade's user data.
	 * Any other error, or a failure of that recovery, shows the error dialog.
	 */
	protected void showReConfiguratingDialog(final AutoConfigurationFacade acFac){
		final VodafoneProgressDialog connectingDialog = new VodafoneProgressDialog(this);
		connectingDialog.setTitle(getString(R.string.autoconfiguringrenewaltitle));
		connectingDialog.setMessage(getString(R.string.autoconfiguringrenewal));
		connectingDialog.show();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					acFac.doRenewAutoConfigurationValidity();
				} catch (EasyConferenceException e) {
					try{
						// An invalid session is recovered with a new first auto-configuration
						if (e.getErrorCode() != 1000){
							// Rethrowing inside the inner try routes every non-1000 code to the
							// same catch as recovery failures, so both end in one error dialog.
							throw e;
						}
						LoginFacade fac = new LoginFacade(
								AutoConfigurationActivity.this);
						// User data is read before the validity is removed, so if getUserData
						// throws, the stored validity is left as it was.
						PhoneOwner phoneOwner = fac.getUserData();
						acFac.removeAutoConfigurationValidity();
						acFac.doFirstAutoConfiguration(phoneOwner.getPhoneNumber());
					} catch (EasyConferenceException ece) {
						DebugLogger.getInstance().error(this.getClass(), 
							"onCreate()", ece.getMessage(), ece);
						final EasyConferenceException e2 = ece;
						AutoConfigurationActivity.this.runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								connectingDialog.dismiss();
								AutoConfigurationActivity.this.
									showAutoConfigurationErrorDialog(e2);
							}
						});
						// Return skips the plain dismissal below, so only the error Runnable is
						// posted on this path.
						return;
					}
				}
				
				// Reached after a successful renewal or a successful recovery.
				AutoConfigurationActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						connectingDialog.dismiss();
					}
				});
			}
		});
		worker.start();
	}
	
	@SuppressWarnings("deprecation")
	protected void showApplicationNotAvailableDialog(ViewGroup vg, boolean show){
		// With show false the method does nothing; in particular it does not re-enable the views.
		if (show){
			// Disable all the views of the screen
			this.setViewEnabled(vg, !show);
			final Dialog alert = new Dialog(this);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; setContentView attaches it to the dialog window.
			View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
			alert.setContentView(layout);
			String message = getString(R.string.appnotavailable);
			((TextView) alert.findViewById(R.id.alertTitle))
					.setText(getString(R.string.alert));
			((TextView) alert.findViewById(R.id.text)).setText(message);
			((Button) alert.findViewById(R.id.buttonCancel))
					.setVisibility(View.GONE);
			((Button) alert.findViewById(R.id.buttonOk))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// OK only closes the alert; the activity stays open with its views
							// still disabled.
							alert.cancel();
						}
					});
			alert.show();
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void showAutoConfigurationErrorDialog(final EasyConferenceException ecex) {
		
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_alert_view, null);
		alert.setContentView(layout);

		ServerErrorMessageManager errorMsgMgr = ServerErrorMessageManager
				.getInstance(this);
		// Generic server message used for any code without its own branch; each message falls
		// back to the bundled string when the server has none.
		String message = errorMsgMgr
			.getErrorMessage("errorautoconfiguring");
		if (message == null) {
			message = getString(R.string.errorautoconfiguring);
		}
		// Only codes 403, 426, 500, 511 and 1000 replace the generic message. Any other code, such
		// as 1001 from onCreate, keeps it.
		if (ecex.getErrorCode() == 403) {
			message = errorMsgMgr
				.getErrorMessage("errorautoconfiguring403");
			if (message == null) {
				message = getString(R.string.errorautoconfiguring403);
			}
		}
		else if (ecex.getErrorCode() == 426) {
			message = errorMsgMgr
				.getErrorMessage("errorautoconfiguring426");
			if (message == null) {
				message = getString(R.string.errorautoconfiguring426);
			}
		}
		else if (ecex.getErrorCode() == 500) {
			message = errorMsgMgr
				.getErrorMessage("errorautoconfiguring500");
			if (message == null) {
				message = getString(R.string.errorautoconfiguring500);
			}
		}
		else if (ecex.getErrorCode() == 511) {
			// Null means no number has been entered yet; a set value means this 511 came after a
			// manual entry, so the otp key and string are used instead.
			if (msisdnTxt == null){
				message = errorMsgMgr
					.getErrorMessage("errorautoconfiguring511");
			}
			else{
				message = errorMsgMgr
					.getErrorMessage("errorautoconfiguringotp511");
			}
			if (message == null) {
				if (msisdnTxt == null){
					message = getString(R.string.errorautoconfiguring511);
				}
				else{
					message = getString(R.string.errorautoconfiguringotp511);
				}
			}
		}
		else if (ecex.getErrorCode() == 1000) {
			message = errorMsgMgr
				.getErrorMessage("errorautoconfiguring1000");
			if (message == null) {
				message = getString(R.string.errorautoconfiguring1000);
			}
		}

		((TextView) alert.findViewById(R.id.alertTitle))
				.setText(getString(R.string.alert));
		((TextView) alert.findViewById(R.id.text)).setText(message);
		((Button) alert.findViewById(R.id.buttonCancel))
				.setVisibility(View.GONE);
		((Button) alert.findViewById(R.id.buttonOk))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.cancel();
						// Only a 511 after a typed number reopens the number dialog for another
						// try. Every other case, including 511 with no number typed, finishes the
						// activity.
						if(msisdnTxt != null && 
							ecex.getErrorCode() == 511){
							AutoConfigurationActivity.this.showUserMsisdnDialog();
						}
						else{
							AutoConfigurationActivity.this.finish();
						}
					}
				});

		alert.show();
	}
	
	@SuppressWarnings("deprecation")
	protected void showUserMsisdnDialog(){
		final Dialog msisdnDlg = new Dialog(this);
		msisdnDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) this
			.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.vf_layout_msisdn_view, null);
		msisdnDlg.setContentView(layout);
		
		final EditText msisdnEt = (EditText) msisdnDlg.findViewById(R.id.msisdn);
		// Prefilled with the previous entry so a retry after 511 only needs editing.
		if(msisdnTxt != null){
			msisdnEt.setText(msisdnTxt);
		}
		((Button) msisdnDlg.findViewById(R.id.buttonOk))
			.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Stored in the field before the worker reads it; the error dialog also reads
					// it to choose the 511 wording and the OK behaviour.
					AutoConfigurationActivity.this.msisdnTxt = msisdnEt.getText().toString();
					InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before dismissal, while the field's window token is
					// still attached.
					imm.hideSoftInputFromWindow(msisdnEt.getWindowToken(), 0);
					msisdnDlg.dismiss();
					DebugLogger.getInstance().debug(this.getClass(), "showUserMsisdnDialog()", 
						"MSISDN: " + msisdnTxt);
					final AutoConfigurationFacade acFac = new AutoConfigurationFacade(
							AutoConfigurationActivity.this);
					final VodafoneProgressDialog connectingDialog = new 
						VodafoneProgressDialog(AutoConfigurationActivity.this);
					connectingDialog.setTitle(
						AutoConfigurationActivity.this.getString(R.string.autoconfiguringtitle));
					connectingDialog.setMessage(
						AutoConfigurationActivity.this.getString(R.string.autoconfiguring));
					connectingDialog.show();
					Thread worker = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Text is passed exactly as typed, including an empty string; no
								// check is made here.
								acFac.doFirstAutoConfiguration(msisdnTxt);
								AutoConfigurationActivity.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										connectingDialog.dismiss();
									}
								});
							} catch (final EasyConferenceException e) {
								DebugLogger.getInstance().error(this.getClass(), "onCreate()", 
									e.getMessage(), e);
								AutoConfigurationActivity.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										connectingDialog.dismiss();
										AutoConfigurationActivity.this.
											showAutoConfigurationErrorDialog(e);
									}
								});
							}
						}
					});
					worker.start();
				}
			
			});
		((Button) msisdnDlg.findViewById(R.id.buttonCancel))
			.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Looked up again because the OK listener's msisdnEt is local to that
					// listener.
					EditText msisdnEt = (EditText) msisdnDlg.findViewById(R.id.msisdn);
					InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(msisdnEt.getWindowToken(), 0);
					msisdnDlg.cancel();
					// Cancel ends the activity with no configuration done.
					AutoConfigurationActivity.this.finish();
				}
			
			});
		msisdnDlg.show();
	}
	
	/**
	 * Recurses depth-first through nested ViewGroups, setting each child's state before descending
	 * into it; viewGroup itself is not changed, only its descendants.
	 */
	protected void setViewEnabled(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				setViewEnabled((ViewGroup) view, enabled);
			} else if (view instanceof ListView) {
				view.setEnabled(enabled);
				ListView listView = (ListView) view;
				int listChildCount = listView.getChildCount();
				for (int j = 0; j < listChildCount; j++) {
					listView.getChildAt(j).setEnabled(enabled);
				}
			}
		}
	}

}
