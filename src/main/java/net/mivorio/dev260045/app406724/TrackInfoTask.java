package net.mivorio.dev260045.app406724;

import android.os.AsyncTask;

/**
 * A track-info lookup. Activities keep the running one to cancel it; subclasses report to their
 * listener from onPostExecute, so nothing is reported after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
