/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, with the app
 * as the toast's Context.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77537ErrorToastRunnable implements Runnable {

	final Radio77537 app;
	Radio77537ErrorToastRunnable(Radio77537
			paramRadio) {

			this.app = paramRadio;
		}
		
			@Override
			public final void run() {

				app.removeDialog(3);

				Toast.makeText(app, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
				
			}
	}
