package es.braretro.vec.empresas.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog: the platform's own, with its title, message and spinner.
 */
public class VodafoneProgressDialog extends ProgressDialog {

	public VodafoneProgressDialog(Context context) {
		super(context);
	}

}
