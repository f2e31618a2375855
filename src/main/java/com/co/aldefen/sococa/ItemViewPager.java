/*
 * A CustomViewPager with only the code constructor, so swipe locking comes from its parent.
 */
package com.co.aldefen.sococa;

import android.content.Context;

import com.co.aldefen.widget.CustomViewPager;

/**
 * 投稿画面・履歴画面のタブ（テキスト、地図、ファイル）を切り替えるViewPager
 */
public class ItemViewPager extends CustomViewPager {

	public ItemViewPager(Context context) {
		super(context);
	}
}
