/*
 * Tracks one pull gesture per touch sequence through pullStartY and releaseToRefresh, and blocks
 * overlapping refreshes with refreshing; all three are touched only on the UI thread. The view
 * must be inflated from XML, since the header is added in onFinishInflate. A listener must be set
 * before a refresh can start; without one, a pull only shows and hides the header.
 */
package ca.valdelix.android.pullToRefresh;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;

/**
 * Wraps the list (android:id/list) it holds. Pulling the list down while it is at its top, or
 * pressing the refresh button, shows the header, runs the listener's doRefresh off the UI thread,
 * then refreshFinished, and hides the header again.
 */
public class PullToRefreshListView extends LinearLayout {
	/** How far, in dp, the list must be pulled before letting go refreshes it. */
	private static final int RELEASE_DISTANCE_DP = 60;

	private View header;
	private ImageView arrow;
	private View progress;
	private TextView label;
	private ListView listView;
	private IRefreshListener listener;
	private boolean refreshing;
	/**
	 * Y where the pull began, or -1 when no pull is under way.
	 */
	private float pullStartY = -1;
	private boolean releaseToRefresh;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnPullDownRefreshAction(IRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added at index 0 so the header sits above the list that the XML placed in this layout.
		View top = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_list, this, false);
		addView(top, 0);
		header = top.findViewById(R.id.pull_to_refresh_layout);
		arrow = (ImageView) top.findViewById(R.id.pull_to_refresh_image);
		progress = top.findViewById(R.id.pull_to_refresh_progress);
		label = (TextView) top.findViewById(R.id.pull_to_refresh_text);
		top.findViewById(R.id.refresh_upper_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		// The layout must contain a ListView with this id, or the next line fails.
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				onListTouch(event);
				// Returning false leaves the touch to the list, so it still scrolls normally.
				return false;
			}
		});
	}

	private boolean isListAtTop() {
		// An empty list counts as being at its top; otherwise the first item must be showing and
		// not scrolled above the top padding.
		return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	private void onListTouch(MotionEvent event) {
		if (refreshing) {
			return;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (pullStartY < 0) {
				// A pull only starts while the list is at its top; until then each move checks
				// again, so scrolling up to the top and carrying on downward becomes a pull.
				pullStartY = isListAtTop() ? event.getY() : -1;
			} else {
				// Compares pixels with dp scaled by density: at density 2.0 the threshold is 120
				// px, so a pull from y=100 to y=230 arms a refresh, and moving back to y=210
				// disarms it.
				releaseToRefresh = event.getY() - pullStartY
						>= RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density;
			}
			// Once shown, the header follows the pull back above its start too, so that its label
			// always tells what letting go will do.
			if (pullStartY >= 0 && (event.getY() > pullStartY || header.getVisibility() == View.VISIBLE)) {
				showHeader(releaseToRefresh ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_down_label);
				arrow.setImageResource(releaseToRefresh ? R.drawable.pull_to_refresh_up
						: R.drawable.pull_to_refresh_down);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// UP and CANCEL both end the gesture; an armed pull refreshes even when the gesture is
			// cancelled.
			pullStartY = -1;
			if (releaseToRefresh) {
				releaseToRefresh = false;
				refresh();
			} else {
				header.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void showHeader(int labelId) {
		header.setVisibility(View.VISIBLE);
		label.setText(labelId);
	}

	private void refresh() {
		// A second request is ignored while one is running.
		if (refreshing || listener == null) {
			return;
		}
		refreshing = true;
		showHeader(R.string.pull_to_refresh_refreshing_label);
		arrow.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				listener.doRefresh();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				listener.refreshFinished();
				header.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// refreshing stays set until the listener's refreshFinished has run, so touches
				// and button presses are ignored through both calls.
				refreshing = false;
			}
		}.execute();
	}
}
