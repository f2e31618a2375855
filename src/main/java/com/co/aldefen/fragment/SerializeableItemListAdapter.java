/*
 * Shows a list of items as rows, each with time, title, keyword, a mode label, ownership and
 * access markers, a kind icon and a thumbnail. getView reuses inflated rows through ViewHolder and
 * fills each from the ItemModel at that position. For JPEG files it reads the cached "s" variant
 * first and, on a miss, starts LoadThumbnailImageTask, which downloads the file, caches it and
 * fills the ImageView. The item's sid is written into the ImageView tag before a task is created,
 * and the task checks it again when it finishes. This keeps a late result out of a row that has
 * since been reused.
 */
package com.co.aldefen.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.sococa.KindIconFileSelector;
import com.co.aldefen.sococa.R;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.CacheFileUtils;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SerializeableItemListAdapter extends BaseAdapter {
	public static final String TAG = SerializeableItemListAdapter.class.getSimpleName();
	
	private static final String AC_R = "r";
	private static final String AC_RW = "rw";
	private Context mAppContext;
	private LayoutInflater mLayoutInflater;
	private ArrayList<ItemModel> mItemList;
	/**
	 * Maps an item's mode to the label shown in modeTextView; a mode with no entry, such as
	 * "revision_add", gets a null label.
	 */
	private HashMap<String, String> mMode2StrHashMap;

	public SerializeableItemListAdapter(Context appContext, ArrayList<ItemModel> itemList) {
		mAppContext = appContext;
		mItemList = itemList;
		mLayoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMode2StrHashMap = new HashMap<String, String>();
		mMode2StrHashMap.put("add", "投稿中");
		mMode2StrHashMap.put("update", "更新");
		mMode2StrHashMap.put("delete", "削除");
	}
	
	/**
	 * メモリ上に保持しているアイテムリストを取得します。
	 * 
	 * @return mItemList
	 */
	public ArrayList<ItemModel> getItemList() {
		return mItemList;
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so row ids do not tell items apart.
		return 0;
	}
	
	/**
	 *  ListViewHolder
	 */
	public static class ViewHolder {
		TextView updateTimeTextView;
		TextView titleTextView;
		ImageView imageView;
		ImageView imgMyItem;
		ImageView imgKindIcon;
		ImageView imgAc;
		TextView modeTextView;
		TextView keywordTextView;
		ProgressBar progressBar;
		Button buttonReSend;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused: convertView is inflated once, its child views are cached in a
		// ViewHolder stored as the view tag, and later calls only rebind data.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.inflater2, null);
			holder = new ViewHolder();
			holder.updateTimeTextView = (TextView) convertView.findViewById(R.id.TextView01);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.TextView02);
			holder.keywordTextView = (TextView) convertView.findViewById(R.id.TextView03);
			holder.modeTextView = (TextView) convertView.findViewById(R.id.TextView04);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView01);
			holder.imgMyItem = (ImageView) convertView.findViewById(R.id.imageViewUser);
			holder.imgKindIcon = (ImageView) convertView.findViewById(R.id.imageViewKindColor);
			holder.imgAc      = (ImageView) convertView.findViewById(R.id.imageViewAc);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.buttonReSend = (Button) convertView.findViewById(R.id.buttonReSend);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ItemModel item = mItemList.get(position);
		// The tag holds the sid of the item last bound to this reused row; if it differs, the old
		// thumbnail is cleared so the previous item's image is not shown while the new one loads.
		if (holder.imageView.getTag() != item.getSid()) {
			holder.imageView.setImageBitmap(null);
		}
		// Must run before LoadThumbnailImageTask is constructed, because the task reads this tag
		// in its constructor and later compares against it.
		holder.imageView.setTag(item.getSid());
		holder.updateTimeTextView.setText(item.getUpdatetime());
		holder.titleTextView.setText(item.getTitle());
		holder.keywordTextView.setText(item.getKeyword());
		holder.modeTextView.setText(mMode2StrHashMap.get(item.getMode()));
		// The resend button appears only for modes "add", "revision_add" and "revision_update";
		// every other mode hides it and frees its space with GONE.
		if ( TextUtils.equals(item.getMode(), "add")||
				TextUtils.equals(item.getMode(), "revision_add")||
				TextUtils.equals(item.getMode(), "revision_update")) {
			
			holder.buttonReSend.setVisibility(View.VISIBLE);
		} else {
			holder.buttonReSend.setVisibility(View.GONE);
		}
		// The user is rebuilt from preferences for every row bound.
		UserModel user = Utils.createUserFromPreferenceData(mAppContext);
		
		if ( TextUtils.equals(item.getCreateuserid(), user.getId())) {
			holder.imgMyItem.setVisibility(View.VISIBLE);
		} else {
			holder.imgMyItem.setVisibility(View.INVISIBLE);
		}
		// An admin value of "1" always shows the access marker; otherwise an "rw" item shows it
		// and an "r" item hides it while keeping its space.
		if (user.getAdmin().equals("1")) {
			holder.imgAc.setVisibility(View.VISIBLE);
		}
		else {
			// グループ書き込み権限表示
			if (item.getAc().equals(AC_RW) == true) {
				holder.imgAc.setVisibility(View.VISIBLE);
			} 
			else if (item.getAc().equals(AC_R) == true) {
				holder.imgAc.setVisibility(View.INVISIBLE);
			}
		}
		// アイコンの表示
		KindIconFileSelector iconSelector = KindIconFileSelector.getInstance();
		String iconFileName = iconSelector.getIconFileName(mAppContext, item.getItemKind(), item.getComment());
		String iconFilePath = StorageUtils.getIconDir(mAppContext).getPath() + "/"
				+ iconFileName;
		File iconFile = new File(iconFilePath);
		// If the selected icon file is missing, a per-kind file is used instead, e.g. kind 3 gives
		// "icon3.png" in the same icon directory.
		if ( iconFile.exists() == false ) {
			iconFilePath = StorageUtils.getIconDir(mAppContext).getPath() + "/"
					+ "icon" + item.getItemKind() + ".png";
		}
		
		// createFromPath yields null when the file is missing or cannot be decoded, and then the
		// bundled blue marker is used; otherwise the file is decoded a second time through
		// Utils.file2bitmap_s.
		Drawable icon = Drawable.createFromPath(iconFilePath);
		if( null == icon ) {
			// アイコンが無ければデフォルトのアイコンを表示する。
			icon = mAppContext.getResources().getDrawable(R.drawable.sococa_marker_blue);

		}
		else {
			Bitmap bitmap_icon = Utils.file2bitmap_s(iconFilePath, 1);
			icon = new BitmapDrawable(mAppContext.getResources(),bitmap_icon);
		}
		holder.imgKindIcon.setVisibility(View.VISIBLE);
		holder.imgKindIcon.setImageDrawable(icon);

		try {
			if (TextUtils.isEmpty(item.getFilename()) == false) {
				String fileType = StorageUtils.getFileType(item.getFilename());
				// Only "jpg" or "jpeg" files get a real thumbnail; any other file type gets a
				// generic icon for that type.
				if (TextUtils.equals(fileType, "jpg") == true
						|| TextUtils.equals(fileType, "jpeg") == true) {
					byte[] data = CacheFileUtils.readCacheFile(mAppContext, item.getFilename(), "s");
					// On a cache miss the row is bound now and the thumbnail arrives later from
					// the task, so the ImageView stays empty until then.
					if (data == null) {
						LoadThumbnailImageTask task = new LoadThumbnailImageTask(
								mAppContext, holder.imageView, holder.progressBar, item);
						task.execute();
					} else {
						holder.imageView.setImageBitmap(Utils.byte2bmp(data, 1));
					}
				} else {
					holder.imageView.setImageBitmap(BitmapUtils.getFileIcon_s(mAppContext, fileType));
				}
			} else {
				Bitmap bmp = null;
				BitmapFactory.Options option = new BitmapFactory.Options();
				try {
					option.inSampleSize = 1; // 1/1サイズ
					option.inJustDecodeBounds = false; // Bitmap読み込み
					bmp = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.no_image, option);
				} catch (Error e) {
					bmp = null;
				}
				holder.imageView.setImageBitmap(bmp);
			}
		} catch (Exception e) {
			// Any failure while binding the image is only logged, and the row is still returned
			// with whatever was already set.
			Log.e(TAG, e.getMessage(), e);
		}
		return convertView;
	}

	/**
	 * アイテムのサムネイルを非同期取得するタスク。
	 */
	private static class LoadThumbnailImageTask extends AsyncTask<String, Void, Bitmap> {
		public static final String TAG = LoadThumbnailImageTask.class.getSimpleName();	
		private Context mAppContext;
		private ImageView mImageView;
		private String mItemSidTag;
		private ProgressBar mProgressBar;
		private ItemModel mItem;

		/**
		 * コンストラクタ
		 * 
		 * @param appContext
		 * @param imageView
		 *            イメージを表示するImageView
		 * @param progressBar
		 * @param item
		 */
		public LoadThumbnailImageTask(Context appContext, ImageView imageView, ProgressBar progressBar,
				ItemModel item) {
			mAppContext = appContext;
			mImageView = imageView;
			// Takes a snapshot of the sid this task was started for, to compare with the live tag
			// when the task ends.
			mItemSidTag = imageView.getTag().toString();
			mProgressBar = progressBar;
			mItem = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				// The cache is checked again, since another task may have written this file after
				// getView saw a miss.
				byte[] data = CacheFileUtils.readCacheFile(mAppContext, mItem
						.getFilename(), "s");
				if (data == null) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", mItem.getSid());
					params.put("fid", mItem.getSid());
					// Splits the stored filename into order number and base name. For example,
					// "123/photo.jpg" gives index 3, oid "123" and "s_photo.jpg"; "photo.jpg"
					// gives index -1, so no oid and "s_photo.jpg".
					int index = mItem.getFilename().lastIndexOf("/");
					String filename = null;
					if ( index > 0 ) {
						String orderno = mItem.getFilename().substring(0, index);
						if ( TextUtils.isEmpty(orderno) == false ) {
							params.put("oid", orderno);
						}
						filename = "s_" + mItem.getFilename().substring(index + 1);
					} else {
						filename = "s_" + mItem.getFilename();
					}
					params.put("filename", filename);
					HttpConnectionManager httpConnMgr = new HttpConnectionManager(
							mAppContext, Utils.getUriPhotofiles2(mAppContext), params, Utils
									.createCookieFromPreferenceData(mAppContext));
					// The downloaded bytes are written to the cache under the original filename
					// and "s", the same key getView reads, so later binds skip the network.
					data = httpConnMgr.executeGetBytes();
					CacheFileUtils.writeCacheFile(mAppContext, mItem.getFilename(), "s",
							data);
				}
				return Utils.byte2bmp(data, 1);
			} catch (Exception e) {
				// Any exception in download, caching or decoding makes the task return null, which
				// onPostExecute shows as the not-found picture.
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Draws only if the row still shows the same item; a reused row has a different tag
			// and keeps its newer content.
			if ( mItemSidTag.equals(mImageView.getTag())) {
				Animation anim = AnimationUtils.loadAnimation(mAppContext, R.anim.imageview_fadein);
				if ( result != null ) {
					mImageView.startAnimation(anim);
					mImageView.setImageBitmap(result);
				} else {
					mImageView.startAnimation(anim);
					mImageView.setImageResource(R.drawable.pict_notfound);
				}
			}
			// The progress bar is hidden in every case, even when the image is dropped.
			mProgressBar.setVisibility(View.GONE);
		}
	}

}
