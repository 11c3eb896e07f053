/*
 * Hosts a ListView under a header that a negative top margin hides, and turns touches on the list
 * into changes of that margin. Dragging down from the list's top reveals the header, and releasing
 * far enough starts a refresh. The constructor adds the header as child 0 before inflation, and
 * onFinishInflate then takes the list from child 1. onTouch, startRefreshing and finishRefreshing
 * share the refreshing flag and the header margin.
 */
package com.example.hsjdriver.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.hsjdriver.R;

/**
 * 下拉刷新：列表在顶部时向下拖过头部再松开，头部显示正在刷新，onRefresh 在后台线程里运行，
 * finishRefreshing 把头部收起（可在任何线程调用）。
 */
public class RefreshLayout extends LinearLayout implements View.OnTouchListener {

	public interface onRefreshListener {
		void onRefresh();
	}

	private View header;
	private ProgressBar progressBar;
	private TextView description;
	private MarginLayoutParams headerParams;
	private int headerHeight;
	private ListView listView;
	private onRefreshListener mListener;
	private float yDown;
	private boolean refreshing = false;

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		description = (TextView) header.findViewById(R.id.description);
		headerParams = (MarginLayoutParams) header.getLayoutParams();
		// headerHeight is the header layout's own declared height, so the hide and reveal offsets
		// only line up when that layout gives a fixed size.
		headerHeight = headerParams.height;
		headerParams.topMargin = -headerHeight;
		addView(header, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 1 because the constructor already placed the header at index 0, so the first child
		// declared in XML must be the ListView or this cast fails.
		listView = (ListView) getChildAt(1);
		listView.setOnTouchListener(this);
	}

	/**
	 * @param id the caller's number for this list
	 */
	public void setOnRefreshListener(onRefreshListener listener, int id) {
		mListener = listener;
	}

	public void finishRefreshing() {
		// Posted so that it can be called from the onRefresh thread while the view changes still
		// run on the UI thread.
		post(new Runnable() {
			public void run() {
				refreshing = false;
				progressBar.setVisibility(View.GONE);
				description.setText(R.string.pull_to_refresh);
				setHeaderTop(-headerHeight);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While a refresh runs, every touch is consumed, so the list neither scrolls nor starts a
		// second pull.
		if (refreshing) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Half the finger travel moves the header: with headerHeight 100, a 300px drag gives
			// distance 150 and top margin 50, which is past the release threshold.
			int distance = (int) (event.getRawY() - yDown) / 2;
			// Dragging up, or dragging while the list isn't at its top, re-hides the header and
			// returns false so the list scrolls normally.
			if (distance <= 0 || !isListAtTop()) {
				setHeaderTop(-headerHeight);
				return false;
			}
			setHeaderTop(distance - headerHeight);
			description.setText(distance > headerHeight ? R.string.release_to_refresh
					: R.string.pull_to_refresh);
			return true;
		case MotionEvent.ACTION_UP:
			// A positive margin means the pull went past the header's full height. A partial pull
			// only snaps back. An untouched header falls through to return false, so taps reach
			// the list.
			if (headerParams.topMargin > 0) {
				startRefreshing();
				return true;
			}
			if (headerParams.topMargin > -headerHeight) {
				setHeaderTop(-headerHeight);
				return true;
			}
			break;
		}
		return false;
	}

	private boolean isListAtTop() {
		View first = listView.getChildAt(0);
		// An empty list, with no child views, counts as being at the top.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() == 0);
	}

	private void startRefreshing() {
		refreshing = true;
		setHeaderTop(0);
		progressBar.setVisibility(View.VISIBLE);
		description.setText(R.string.refreshing);
		// onRefresh runs off the UI thread, so it must not touch views directly, and the header
		// stays in its refreshing state until finishRefreshing is called.
		new Thread() {
			public void run() {
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
		}.start();
	}

	private void setHeaderTop(int top) {
		headerParams.topMargin = top;
		// Setting the params again is what requests a new layout after the margin change.
		header.setLayoutParams(headerParams);
	}
}
