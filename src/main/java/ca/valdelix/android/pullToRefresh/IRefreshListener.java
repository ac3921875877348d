/*
 * doRefresh must not touch views; refreshFinished runs back on the UI thread.
 */
package ca.valdelix.android.pullToRefresh;

/**
 * What a PullToRefreshListView runs: doRefresh off the UI thread, then refreshFinished.
 */
public interface IRefreshListener {
	void doRefresh();

	void refreshFinished();
}
