package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh 0.9 (not served): sets up a PullToRefreshLayout around a
 * view group's children.
 */
public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private ViewGroup viewGroup;
		private int[] pullableIds = new int[0];
		private OnRefreshListener listener;

		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			this.viewGroup = viewGroup;
			return this;
		}

		public SetupWizard theseChildrenArePullable(int... ids) {
			this.pullableIds = ids;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		/** Moves the view group's children into the layout and puts the layout in their place. */
		public void setup(PullToRefreshLayout layout) {
			if (viewGroup != null) {
				while (viewGroup.getChildCount() > 0) {
					View child = viewGroup.getChildAt(0);
					viewGroup.removeViewAt(0);
					layout.addView(child, child.getLayoutParams());
				}
				viewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			layout.setup(pullableIds, listener);
		}
	}
}
