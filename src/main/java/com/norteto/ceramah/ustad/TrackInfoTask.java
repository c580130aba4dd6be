package com.norteto.ceramah.ustad;

import android.os.AsyncTask;

/**
 * Base of the lookups a screen starts when its "getting track info" dialog (3) is prepared. The
 * screen keeps the running one in a single field and stops it with cancel(true); the subclasses
 * call their listener from onPostExecute, on the main thread, and never after a cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
