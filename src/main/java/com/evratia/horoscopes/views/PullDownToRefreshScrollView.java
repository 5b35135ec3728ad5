package com.evratia.horoscopes.views;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * The library's pull-to-refresh scroll view, pulled down from the top.
 */
public class PullDownToRefreshScrollView extends PullToRefreshScrollView {
	public PullDownToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only a pull down from the top refreshes; pulling up at the bottom does nothing.
		setMode(Mode.PULL_FROM_START);
	}
}
