package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh 0.9 (not served). A pull down over a pullable child that
 * is scrolled to its top, by a third of this layout's height, starts a refresh; a bar at the top
 * shows while refreshing.
 */
public class PullToRefreshLayout extends FrameLayout {
	private int[] pullableIds = new int[0];
	private OnRefreshListener listener;
	private ProgressBar refreshBar;
	private View pulledView;
	private float downY;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public void setup(int[] pullableIds, OnRefreshListener listener) {
		this.pullableIds = pullableIds;
		this.listener = listener;
		// The bar is a child of this layout; the library shows its progress in a header over the
		// action bar.
		refreshBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		refreshBar.setIndeterminate(true);
		refreshBar.setVisibility(View.GONE);
		addView(refreshBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshBar != null) {
			refreshBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	public boolean isRefreshing() {
		return refreshBar != null && refreshBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulledView = findPullableAtTop();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulledView != null && !isRefreshing() && event.getY() - downY > getHeight() / 3) {
				View view = pulledView;
				pulledView = null;
				setRefreshing(true);
				if (listener != null) {
					listener.onRefreshStarted(view);
				}
				return true;
			}
			break;
		default:
			pulledView = null;
			break;
		}
		return false;
	}

	private View findPullableAtTop() {
		for (int id : pullableIds) {
			View view = findViewById(id);
			if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
				return view;
			}
		}
		return null;
	}
}
