package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77549ErrorToastRunnable implements Runnable {
    final Radio77549 this$0;

    Radio77549ErrorToastRunnable(Radio77549 activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
