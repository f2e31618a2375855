/*
 * Shows an item's photos by copying the item and starting position from the launching intent into
 * the arguments of a new photo fragment, which fills the layout's fragment container.
 */
package com.co.aldefen.sococa;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.co.aldefen.fragment.PhotoViewFragment;
import com.co.aldefen.models.SerializableItem;

/**
 * 画像表示Activity
 */
public class PhotoViewActivity extends ActionBarActivity {
	/**
	 * 引数をインテントに設定するための共通のキーワード
	 */
	public static final String ARGUMENT_NAME_ITEM_PARAM = "itemParam";
	/**
	 * Shared key for the starting photo index in both the intent extras and the fragment
	 * arguments.
	 */
	public static final String ARGUMENT_NAME_CURRENT_INDEX = "position";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_photo_view);
		
		// Without extras no fragment is added; a missing index alone reads as 0.
		if( getIntent().getExtras() != null ){
			Bundle extras = getIntent().getExtras();
			
			//アイテム
			SerializableItem itemParam = (SerializableItem)extras.getSerializable(ARGUMENT_NAME_ITEM_PARAM);
			//int型
			int currentIndex = extras.getInt(ARGUMENT_NAME_CURRENT_INDEX);

			Bundle args = new Bundle();
			args.putSerializable(ARGUMENT_NAME_ITEM_PARAM, itemParam);
			args.putInt(ARGUMENT_NAME_CURRENT_INDEX,  currentIndex);

			PhotoViewFragment pictViewPagerFragment = new PhotoViewFragment();
			pictViewPagerFragment.setArguments(args);
			this.getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentSpace, pictViewPagerFragment)
			.commit();
		}		
	}
}
