/*
 * Builds a side menu as a list fragment with six fixed entries and reports taps to the hosting
 * activity. Each entry is a SideMenuModel with a title, an icon and one of the SIDE_MENU_ID
 * constants. The list is built in onViewCreated and shown through the nested SideMenuAdapter.
 * onListItemClick maps the tapped position to its model and passes it to the listener captured in
 * onAttach.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.co.aldefen.models.SideMenuModel;
import com.co.aldefen.sococa.R;

import java.util.ArrayList;

public class SideMenuFragment extends ListFragment {
	public static final String TAG = SideMenuFragment.class.getSimpleName();
	
	/**
	 * Ids are stored in each SideMenuModel and read back by the listener; they do not match list
	 * positions, since the display order differs.
	 */
	public static final int SIDE_MENU_ID_ADD_ITEM = 1;
	public static final int SIDE_MENU_ID_SEND_LIST = 2;
	public static final int SIDE_MENU_ID_SEARCH = 3;
	public static final int SIDE_MENU_ID_AREA_SEARCH = 4;
	public static final int SIDE_MENU_ID_PREFERENCES = 5;
	public static final int SIDE_MENU_ID_LOGOUT = 6;
	
	/**
	 * Stays null when the host activity does not implement the interface, and taps are then
	 * ignored.
	 */
	private OnSideMenuSelectedListener mOnSideMenuSelectedListener;
	private ArrayList<SideMenuModel> mSideMenuList;
	
	/**
	 * 選択イベント通知。
	 */
	public interface OnSideMenuSelectedListener {
		/**
		 * 選択された場合に起動されます。
		 * 
		 * @param menu 選択されたサイドメニュー
		 */
		public void onSelected(SideMenuModel menu);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if ( activity instanceof OnSideMenuSelectedListener ) {
			mOnSideMenuSelectedListener = (OnSideMenuSelectedListener) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, viewGroup, bundle);
		// Inflated with a null parent, so the root's own layout params are not applied against the
		// container.
		View v = inflater.inflate(R.layout.fragment_side_menu, null);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The list is rebuilt each time the view is created, replacing any earlier list and
		// adapter.
		this.mSideMenuList = new ArrayList<SideMenuModel>();
		SideMenuModel addSideMenuItem = new SideMenuModel();
		addSideMenuItem.setTitle("新規投稿");
		addSideMenuItem.setId(SIDE_MENU_ID_ADD_ITEM);
		addSideMenuItem.setIcon(getResources().getDrawable(R.drawable.menu_agenda));
		SideMenuModel sendListSideMenuItem = new SideMenuModel();
		sendListSideMenuItem.setTitle("送信待ち");
		sendListSideMenuItem.setId(SIDE_MENU_ID_SEND_LIST);
		sendListSideMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_refresh));
		SideMenuModel searchSideMenuItem = new SideMenuModel();
		searchSideMenuItem.setTitle("一覧");
		searchSideMenuItem.setId(SIDE_MENU_ID_SEARCH);
		searchSideMenuItem.setIcon(getResources().getDrawable(R.drawable.icon31));
		SideMenuModel areaSearchSideMenuItem = new SideMenuModel();
		areaSearchSideMenuItem.setTitle("周辺検索");
		areaSearchSideMenuItem.setId(SIDE_MENU_ID_AREA_SEARCH);
		areaSearchSideMenuItem.setIcon(getResources().getDrawable(R.drawable.icon71));
		SideMenuModel preferencesSideMenuItem = new SideMenuModel();
		preferencesSideMenuItem.setTitle("設定");
		preferencesSideMenuItem.setId(SIDE_MENU_ID_PREFERENCES);
		preferencesSideMenuItem.setIcon(getResources().getDrawable(R.drawable.icon41));
		SideMenuModel logoutSideMenuItem = new SideMenuModel();
		logoutSideMenuItem.setTitle("ログアウト");
		logoutSideMenuItem.setId(SIDE_MENU_ID_LOGOUT);
		logoutSideMenuItem.setIcon(getResources().getDrawable(R.drawable.icon51));
		
		// Display order is search, area search, add, send list, preferences, logout.
		this.mSideMenuList.add(searchSideMenuItem);
		this.mSideMenuList.add(areaSearchSideMenuItem);
		this.mSideMenuList.add(addSideMenuItem);
		this.mSideMenuList.add(sendListSideMenuItem);
		this.mSideMenuList.add(preferencesSideMenuItem);
		this.mSideMenuList.add(logoutSideMenuItem);
		
		// アダプタ生成
		SideMenuAdapter sideMenuAdapter = new SideMenuAdapter(getActivity(), mSideMenuList);
		// リストビューにアダプタをセット
		setListAdapter(sideMenuAdapter);
	}

	@Override
	public void onListItemClick(ListView parent, View convertView, int position, long id) {
		super.onListItemClick(parent, convertView, position, id);
		// Positions beyond the list are ignored instead of throwing from get.
		if ( mSideMenuList.size() > position ) {
			SideMenuModel selectedMenu = mSideMenuList.get(position);
			if ( mOnSideMenuSelectedListener != null ) {
				mOnSideMenuSelectedListener.onSelected(selectedMenu);
			}
		}
	}

	/**
	 * サイドメニュー表示用のアダプタ。
	 */
	static class SideMenuAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<SideMenuModel> mSideMenuList;

		/**
		 * コンストラクタ。
		 * 
		 * @param context コンテキスト
		 * @param sideMenuItems サイドメニューリスト
		 */
		public SideMenuAdapter(Context context, ArrayList<SideMenuModel> sideMenuItems) {
			super();
			mSideMenuList = sideMenuItems;
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mSideMenuList.size();
		}

		@Override
		public SideMenuModel getItem(int position) {
			// Out-of-range positions return null rather than throwing.
			return mSideMenuList.size() > position ? mSideMenuList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the model's SIDE_MENU_ID value as the row id, or -1 when the position is
			// past the end.
			return mSideMenuList.size() > position ? mSideMenuList.get(position).getId() : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any failure during binding, including a null item from getItem, is logged and the
			// view is returned as it stands.
			try {
				ViewHolder viewHolder;
				if( convertView == null ) {
					convertView = mLayoutInflater.inflate(R.layout.list_row_sidemenu_item,null);
					viewHolder = new ViewHolder();
					viewHolder.title = (TextView)convertView.findViewById(R.id.title);
					viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
					convertView.setTag(viewHolder);
				}
				else {
					viewHolder = (ViewHolder)convertView.getTag();
				}
				SideMenuModel sideMenuItem = getItem(position);
				viewHolder.title.setText(sideMenuItem.getTitle());
				viewHolder.icon.setImageDrawable(sideMenuItem.getIcon());
			}
			catch(Exception e){
				Log.v("Err", e.getStackTrace().toString());
			}
			return convertView;
		}
	}

	/**
	 * Caches the title and icon views of a side menu row so reused rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title;
		ImageView icon;
	}

}
