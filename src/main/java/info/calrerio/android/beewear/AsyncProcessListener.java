/*
 * Callback pair that reports whether an asynchronous job succeeded or failed.
 */
package info.calrerio.android.beewear;

import java.util.EventListener;

interface AsyncProcessListener extends EventListener {
	public void onSuccess();
	public void onFailure();
}
