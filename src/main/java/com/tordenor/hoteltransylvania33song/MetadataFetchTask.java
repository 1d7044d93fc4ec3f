package com.tordenor.hoteltransylvania33song;

import android.os.AsyncTask;

/**
 * A lookup of a track's details in the background, which the activity can cancel.
 */
abstract class MetadataFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
