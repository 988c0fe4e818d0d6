/*
 * Failure handler for a track info lookup: removes dialog 3, then reports the failure to the user
 * in a toast.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77529ErrorToastRunnable implements Runnable{
	
    /**
     * Activity used as the toast's Context.
     */
    final Radio77529 owner;

    Radio77529ErrorToastRunnable(Radio77529 radio) {
        super();
        owner =  radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
