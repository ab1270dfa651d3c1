package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for ActionBar-PullToRefresh 0.9 (not served): called when a pull starts a refresh.
 */
public interface OnRefreshListener {
	public void onRefreshStarted(View view);
}
