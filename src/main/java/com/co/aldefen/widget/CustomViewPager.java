/*
 * A ViewPager whose swipe paging can be switched off. While disabled, both touch hooks return
 * false without passing the event on, so a drag can neither start nor continue a page change.
 * setCurrentItem still works.
 */
package com.co.aldefen.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * スワイプによるページ切り替えを止められるViewPager
 */
public class CustomViewPager extends ViewPager {

	private boolean isScrollEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * スワイプによるページ切り替えを許可する
	 */
	public void enableScroll() {
		isScrollEnabled = true;
	}

	/**
	 * スワイプによるページ切り替えを禁止する（setCurrentItemでの切り替えはできる）
	 */
	public void disableScroll() {
		isScrollEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Because && short-circuits, the superclass never sees the event while scrolling is
		// disabled and keeps no half-started drag.
		return isScrollEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isScrollEnabled && super.onTouchEvent(event);
	}
}
