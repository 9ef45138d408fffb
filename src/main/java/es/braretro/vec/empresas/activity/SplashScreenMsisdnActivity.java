/*
 * Asks for a msisdn, runs the first auto-configuration for it on a background thread, and finishes
 * with a result for the caller. When started with a "msisdn" extra, the field is prefilled and an
 * error message replaces the label. A button click hides the keyboard, stores the typed text in
 * msisdnTxt, and swaps the input form for a spinner before starting the worker. The worker returns
 * RESULT_OK on success. On EasyConferenceException it returns result -2 with the exception and
 * msisdn attached. A layout listener hides the branding views while the root view is shrunk by
 * more than 100 px.
 */
package es.braretro.vec.empresas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.braretro.vec.empresas.R;
import es.braretro.vec.empresas.exception.EasyConferenceException;
import es.braretro.vec.empresas.facade.AutoConfigurationFacade;
import es.braretro.vec.empresas.util.DebugLogger;
import es.braretro.vec.empresas.util.ServerErrorMessageManager;

public class SplashScreenMsisdnActivity extends Activity {

    /**
     * Written on the UI thread in the click handler before the worker starts, then read by the
     * worker and by the failure runnable; each click overwrites it.
     */
    private String msisdnTxt;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vf_layout_splashscreen_msisdn);

        final EditText msisdnEt = (EditText) findViewById(R.id.et_msisdn);

        // A non-null extra puts the screen into a retry state; the failure path below sends the
        // same "msisdn" key back in its result.
        final String msisdn = getIntent().getStringExtra("msisdn");

        if (msisdn != null) {
            TextView tv = (TextView) findViewById(R.id.name_tf);
            // Text from the manager takes precedence; the local string resource is used only when
            // the manager returns null.
            String msg = ServerErrorMessageManager.getInstance(this).getErrorMessage("errorretrievingotp");
            if (msg == null) {
                msg = getString(R.string.errorretrievingotp);
            }
            tv.setText(msg);
            msisdnEt.setText(msisdn);
        }

        Button btn = (Button) findViewById(R.id.msisdnButton);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding the keyboard first lets the root view regain its height, so the layout
                // listener shows the branding again behind the spinner.
                imm.hideSoftInputFromWindow(msisdnEt.getWindowToken(), 0);

                // Read here on the UI thread so the worker thread never touches the EditText.
                msisdnTxt = msisdnEt.getText().toString();

                DebugLogger.getInstance().debug(getClass(), "onCreate()", "MSISDN: " + msisdnTxt);

                // Iniciar spinner
                final Animation spinner = AnimationUtils.loadAnimation(SplashScreenMsisdnActivity.this, R.anim.spinner);
                final View vicon = findViewById(R.id.loadingIcon);
                vicon.startAnimation(spinner);

                //Hide
                final LinearLayout msisdnLayout = (LinearLayout) findViewById(R.id.msisdnLayout);
                // The input form is replaced by the loading layout for the whole time the worker
                // runs.
                msisdnLayout.setVisibility(View.GONE);

                //Show
                final LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loadingAndVersionLayout);
                loadingLayout.setVisibility(View.VISIBLE);

                // Ejecutar autoconfiguracion en segundo plano
                final AutoConfigurationFacade acFac = new AutoConfigurationFacade(SplashScreenMsisdnActivity.this);

                // Auto-configuration runs off the UI thread; both outcomes post back with
                // runOnUiThread because setResult and finish must run on the UI thread.
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        try {
                            acFac.doFirstAutoConfiguration(msisdnTxt);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                    // Passing 0, 0 right after finish suppresses the exit
                                    // transition animation.
                                    overridePendingTransition(0, 0);
                                }
                            });
                        } catch (final EasyConferenceException e) {
                            DebugLogger.getInstance().error(getClass(), "onCreate()", e.getMessage() + ". Code: " + e.getErrorCode(), e);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent data = new Intent();
                                    data.putExtra("exception", e);
                                    data.putExtra("msisdn", msisdnTxt);
                                    data.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    // -2 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0),
                                    // so the caller can tell a failure apart and read the
                                    // "exception" and "msisdn" extras.
                                    setResult(-2, data);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                        }
                    }
                });
                worker.start();
            }
        });

        final ImageView appIcon = (ImageView) findViewById(R.id.appIcon);
        final ImageView brand = (ImageView) findViewById(R.id.brand);
        final TextView appNameMain = (TextView) findViewById(R.id.appNameMain);
        final TextView appNameSub = (TextView) findViewById(R.id.appNameSub);

        final View activityRootView = findViewById(R.id.layout_main);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Compares the whole window height with this layout's height: root 1920 and layout
                // 1100 give 820, which hides the branding; 1920 and 1850 give 70, which shows it.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    appIcon.setVisibility(View.GONE);
                    brand.setVisibility(View.GONE);
                    appNameMain.setVisibility(View.GONE);
                    appNameSub.setVisibility(View.GONE);
                } else {
                    appIcon.setVisibility(View.VISIBLE);
                    brand.setVisibility(View.VISIBLE);
                    appNameMain.setVisibility(View.VISIBLE);
                    appNameSub.setVisibility(View.VISIBLE);
                }
            }
        });

        // Keeps the soft keyboard hidden when the window first appears, so the branding starts
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
