/*
 * Supplies a three-page pager for one item: text, map and files, in that order. The three
 * fragments come in already built through the constructor, and getItem hands back those same
 * instances by position while getPageTitle gives the matching Japanese tab labels; positions
 * outside 0 to 2 yield null from both.
 */
package com.co.aldefen.sococa;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.co.aldefen.fragment.FilesViewFragment;
import com.co.aldefen.fragment.ItemFragment;
import com.co.aldefen.fragment.ItemLocationFragment;

import java.lang.ref.WeakReference;

/**
 * アイテムのテキスト・地図・ファイルを切り替えるPagerAdapter
 */
public class ItemViewPagerAdapter extends FragmentPagerAdapter {
	/**
	 * ItemFragment
	 */
	private WeakReference<ItemFragment> mItemFragmentWeakReference;
	/**
	 * ItemLocationFragment
	 */
	private WeakReference<ItemLocationFragment> mItemLocationFragmentWeakReference;
	/**
	 * FilesViewFragment
	 */
	private WeakReference<FilesViewFragment> mFilesViewFragmentWeakReference;	
	private ItemFragment mItemFragment;
	private ItemLocationFragment mItemLocationFragment;
	private FilesViewFragment mFilesViewFragment;

	/**
	 * The fragments are created by the caller and handed in here, since the adapter itself never
	 * builds a page.
	 */
	public ItemViewPagerAdapter(FragmentManager fm, ItemFragment itemFragment, ItemLocationFragment itemLocationFragment, FilesViewFragment filesViewFragment) {

		super(fm);
		mItemFragment = itemFragment;
		mItemLocationFragment = itemLocationFragment;
		mFilesViewFragment = filesViewFragment;
	}	
	
	@Override
	public Fragment getItem(int position) {

		Fragment f = null;
		
		switch(position){
		case 0:
			f = mItemFragment;
			break;
		
		case 1:
			f = mItemLocationFragment;
			break;
		case 2:
			f = mFilesViewFragment;
			break;
		}
		
		return f;
	}

	@Override
	public int getCount() {

		// Fixed at three to match the cases in getItem and getPageTitle; changing the page count
		// means changing all three.
		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		
		String title = null;
		switch(position){
			case 0:
				title = "テキスト";
				break;
			case 1:
				title = "地図";
				break;
			case 2:
				title = "ファイル";
				break;
		}
		
		return title;
	}
}
