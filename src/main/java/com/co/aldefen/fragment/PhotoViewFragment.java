/*
 * Shows the picture files of one item as a swipeable pager of zoomable images, with a position
 * counter, a title and previous/next buttons. onActivityCreated builds a bitmap cache sized in
 * kilobytes, reads the item and start position from the arguments, keeps only picture files and
 * then wires the pager and labels. Page swipes and button taps both lead to mCurrentIndex and
 * updateSelectionInfo. Each page the adapter creates starts its own load: an entry with a
 * non-empty sid goes through GetFileTask, which reads a disk cache or downloads over HTTP, while a
 * local file goes through BitmapWorkerTask and the shared memory cache.
 */
package com.co.aldefen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.sococa.R;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.CacheFileUtils;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;
import com.co.aldefen.widget.CustomViewPager;
import com.co.aldefen.widget.ZoomableImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 画像・動画表示フラグメント
 * 
 */
public class PhotoViewFragment extends Fragment implements
		View.OnClickListener {

	// Logcat tag
	public static final String TAG = PhotoViewFragment.class.getSimpleName();
	/**
	 * Bundle keys: ARGUMENT_NAME_ITEM_PARAM holds a serializable item whose fileInfoList feeds the
	 * pager, and ARGUMENT_NAME_POSITION holds the page to open first.
	 */
	public static final String ARGUMENT_NAME_ITEM_PARAM = "itemParam";
	public static final String ARGUMENT_NAME_POSITION = "position";

	private View mFragmentLayout;// フラグメントレイアウト
	private CustomViewPager mViewPager;// イメージスライダ
	private ProgressBar mProgress;
	private TextView mIndexTextView;
	private TextView mCountTextView;
	private TextView mTitleTextView;

	/**
	 * Index of the page on screen; onPageSelected updates it, and the buttons and labels read it.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Set true by onPageScrolled while the pager moves and reset on each scroll-state change.
	 */
	private boolean isScroll;
	private SerializableItem itemParam;
	private ArrayList<SerializableFileInfo> files;
	/**
	 * Filled in onActivityCreated: pictures go to tmpImgFileList and every other file to
	 * tmpFileList.
	 */
	private ArrayList<SerializableFileInfo> tmpImgFileList;
	private ArrayList<SerializableFileInfo> tmpFileList;
	private exPagerAdapter mPagerAdapter;
	// ビットマップキャッシュ
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * コンストラクタ (重要：FragmentManagerによってフラグメントの複製が作成される場合、 デフォルトのコンストラクタが必要。
	 * 例えば'解像度変更による画面の回転'等）
	 * */
	public PhotoViewFragment() {
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundle) {
		super.onCreateView(inflater, viewGroup, bundle);

		mFragmentLayout = inflater.inflate(R.layout.fragment_pictviewpager,
				null);

		return mFragmentLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Maximum memory available to the VM, in kilobytes
		int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		// Capacity and sizeOf share one unit, kilobytes. With a 256 MB heap, maxMemory/1024 is
		// 262144 and the budget is 32768 KB, so a 1000x1000 bitmap at 4 bytes per pixel (4000000
		// bytes, sizeOf 3906) takes about an eighth of it.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		// 引数からアイテムパラメータ取得
		if (getArguments() != null) {
			// The item and start index come only from the arguments; files points at the item's
			// full list until the picture-only list below replaces it.
			itemParam = (SerializableItem) getArguments().getSerializable(
					ARGUMENT_NAME_ITEM_PARAM);
			files =  itemParam.fileInfoList;
			mCurrentIndex = getArguments().getInt(ARGUMENT_NAME_POSITION);
		}

		// 画像ファイルとファイルを分ける
		tmpImgFileList = new ArrayList<SerializableFileInfo>();
		tmpFileList = new ArrayList<SerializableFileInfo>();
		// Splits by the type derived from each file name. The position argument is later applied
		// to the filtered list, so it counts pictures only.
		for (SerializableFileInfo fileInfo : files) {
			if(!Utils.isPictureFile(StorageUtils.getFileType(fileInfo.fileName))){
				tmpFileList.add(fileInfo);
			}else{
				tmpImgFileList.add(fileInfo);
			}
		}
		files = tmpImgFileList;// 表示対象ファイル一覧を画像のみにする

		// Must run after files is filtered, because the adapter is built from this list.
		initControls();
	}

	private void initControls() {
		mProgress = (ProgressBar) mFragmentLayout.findViewById(R.id.progress);
		// The adapter gets the application context, the picture list, the shared memory cache and
		// the progress bar.
		mPagerAdapter = new exPagerAdapter(getActivity()
				.getApplicationContext(), files, mMemoryCache, mProgress);
		mViewPager = (CustomViewPager) mFragmentLayout
				.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(onPageChangeListener);

		mTitleTextView = (TextView) mFragmentLayout
				.findViewById(R.id.content_title);
		mIndexTextView = (TextView) mFragmentLayout
				.findViewById(R.id.content_index);
		mCountTextView = (TextView) mFragmentLayout
				.findViewById(R.id.content_count);

		AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

		// Both buttons are routed to this fragment's onClick.
		mFragmentLayout.findViewById(R.id.content_prev).setOnClickListener(
				this);
		mFragmentLayout.findViewById(R.id.content_next).setOnClickListener(
				this);

		// 引数で渡ってきたposition位置にカレントを持っていく
		mViewPager.setCurrentItem(mCurrentIndex);
		// Fills the labels for the starting page without waiting for a page-change callback.
		updateSelectionInfo();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Removes any items already in the shared options menu, so this screen shows none.
		menu.clear();

	}

	/**
	 * ViewPager onPageChangeListener
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			isScroll = false;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			isScroll = true;
		}

		@Override
		public void onPageSelected(int position) {
			// Swipes and button moves both arrive here, because the buttons act only through
			// setCurrentItem.
			mCurrentIndex = position;
			updateSelectionInfo();
		}
	};

	@Override
	public void onClick(View v) {
		// Previous moves only when not on the first page. Next asks for one more page, and the
		// pager limits the request to its last page.
		if (v.getId() == R.id.content_prev) {
			if (mCurrentIndex > 0) {
				mViewPager.setCurrentItem(mCurrentIndex - 1);
			}
		}
		if (v.getId() == R.id.content_next) {
			if (mCurrentIndex < files.size()) {
				mViewPager.setCurrentItem(mCurrentIndex + 1);
			}
		}
	}

	/**
	 * Returning false leaves the touch event to other handlers.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * アイテム位置情報更新
	 */
	private void updateSelectionInfo() {
		// Checks the index against the list. With 5 pictures and index 2, the labels read 3, /5
		// and the third title. With no pictures, or an index past the end, they read 0 and /0 with
		// an empty title.
		if (files != null && files.size() > mCurrentIndex) {
			mIndexTextView.setText(String.valueOf(mCurrentIndex + 1));
			mCountTextView.setText(String.format("/%d", files.size()));
			mTitleTextView.setText(files.get(mCurrentIndex).title);
		} else {
			mIndexTextView.setText("0");
			mCountTextView.setText(String.format("/%d", 0));
			mTitleTextView.setText("");
		}
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * Finds the load in flight for a view through its placeholder: only an AsyncDrawable carries a
	 * task, and its weak reference gives null once the task is gone.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(
			ZoomableImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * ファイル取得タスク（キャッシュまたはサーバから取得）
	 */
	public static class GetFileTask extends
			AsyncTask<String, Void, byte[]> {

		private final int PDF = 1;
		private ZoomableImageView imageView;
		private String tag;
		private String fileType;
		private SerializableFileInfo fileInfo;
		private Context mContext;
		private ProgressBar mProgress;
		private int inSampleSize;

		/**
		 * Needs a view whose tag is already set. The adapter sets the tag to the page position
		 * before creating the task, and the tag is captured here for the check in onPostExecute.
		 */
		public GetFileTask(ZoomableImageView imageView,
				SerializableFileInfo fileInfo, Context context, ProgressBar progress) {
			super();
			this.imageView = imageView;
			this.tag = imageView.getTag().toString();
			this.fileInfo = fileInfo;
			mContext = context;
			mProgress = progress;

			// The type is taken from the file name once here, then used on the main thread to
			// choose an icon.
			fileType = StorageUtils.getFileType(this.fileInfo.fileName);
		}

		@Override
		protected byte[] doInBackground(String... urls) {

			byte[] bs = null;
			try {
				// Reads the disk cache under the file name in the img area first. Only a miss goes
				// to the network, and the downloaded bytes are written back under the same key so
				// the next open skips HTTP. The urls parameter is not read, because execute is
				// called with no arguments.
				bs = CacheFileUtils.readCacheFile(mContext, fileInfo.fileName, "img");
				if(bs == null){
					// キャッシュがない場合はHTTPで読み込む
					String url = Utils.getUriPhotofiles2(mContext);
					// Request parameters are the item id, the file id and the file name, sent with
					// a cookie built from stored preferences.
					HashMap<String, String> params = new HashMap<String, String>();

					// GET用filename抽出
					params.put("id", String.valueOf(fileInfo.itemid));
					params.put("fid", fileInfo.id);
					String getFileName = fileInfo.fileName;		

					params.put("filename", getFileName);

					HttpConnectionManager httpConnMgr = new HttpConnectionManager(
							mContext, url, params, Utils
									.createCookieFromPreferenceData(mContext));

					bs = httpConnMgr.executeGetBytes();
					
					CacheFileUtils.writeCacheFile(mContext, fileInfo.fileName, "img", bs);
				}
			} catch (Exception e) {
				// Any failure in the cache read, the download or the write is logged and becomes
				// null, which onPostExecute shows as the not-found image.
				Log.v("ERR", "" + e);
				bs = null;
			}

			return bs;
		}

		@Override
		// メインスレッド
		protected void onPostExecute(byte[] result) {
			// Drops the result when the view's tag no longer matches the one captured at
			// construction.
			if (tag.equals(imageView.getTag()
					.toString())) {
				AlphaAnimation alp = new AlphaAnimation(0.5f, 1.0f);
				alp.setDuration(300);
				imageView.startAnimation(alp);

				if (result != null) {
					// 画像以外はNGアイコン
					Bitmap thumbnailBitmap = null;
					// For a non-picture type an icon is used, and the decode loop keeps it,
					// because it decodes only while thumbnailBitmap is null.
					if (!Utils.isPictureFile(fileType)) {
						thumbnailBitmap = BitmapUtils.getFileIcon(mContext,
								 fileType);
					}

					BitmapFactory.Options option = new BitmapFactory.Options();

					// Starts from the sample size BitmapUtils picks for the view's current width
					// and height.
					inSampleSize = BitmapUtils.getSampleSize(result,
									imageView.getWidth(),
									imageView.getHeight());

					// Makes up to 20 attempts. A decode that throws an Error leaves the bitmap
					// null, and the next attempt uses i+1: a first failure at size 4 retries with
					// 1, then 2, 3 and so on. The loop stops on the first bitmap or when the
					// options are cancelled.
					for (int i = 0; i < 20; i++) {
						try {
							option.inSampleSize = inSampleSize;
							if (thumbnailBitmap == null) {
								thumbnailBitmap = BitmapFactory
										.decodeByteArray(result, 0,
												result.length, option);
							}
						} catch (Error e) {

						}

						if (thumbnailBitmap != null || option.mCancel) {
							break;
						}
						inSampleSize = i + 1;
					}

					// 取得したデータを画像に展開
					imageView.setImageBitmap(thumbnailBitmap);

					((BitmapDrawable) imageView.getDrawable()).setAntiAlias(true);
				} else {
					// NGアイコン
					imageView.setImageResource(R.drawable.pict_notfound);
				}
				// MATRIX hands scaling to the zoomable view; the adapter starts each page in
				// CENTER.
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
			}
		}
	}

	/**
	 * ViewPagerAdapter pager indicator は禁止とする
	 */
	private static class exPagerAdapter extends PagerAdapter {

		private Context mContext;
		private ArrayList<SerializableFileInfo> mFiles;
		private ProgressBar mProgress;
		private LruCache<String, Bitmap> mMemoryCache;

		public exPagerAdapter(Context context,
				ArrayList<SerializableFileInfo> files,
				LruCache<String, Bitmap> memoryCache, ProgressBar progress) {
			super();
			mContext = context;
			mFiles = files;
			mMemoryCache = memoryCache;
			mProgress = progress;
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		/**
		 * Returns null instead of throwing for a position outside the list.
		 */
		public SerializableFileInfo getItem(int position) {
			SerializableFileInfo ret = null;
			try {
				ret = mFiles.get(position);
			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			ZoomableImageView imageView = null;

			// Only pictures get a page. The list was filtered with the same test, so each entry
			// built from it passes.
			if(!Utils.isPictureFile(StorageUtils.getFileType(getItem(position).fileName))){
				return null;
			}
			
			imageView = new ZoomableImageView(mContext);
			// The position stored as tag is what GetFileTask compares before drawing.
			imageView.setTag(position);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			Animation anim = AnimationUtils.loadAnimation(mContext,
					R.anim.imageview_fadein);
			imageView.setAnimation(anim);

			// 取得先制御 local or server
			SerializableFileInfo imageInfo = mFiles.get(position);
			// A non-empty sid sends the image through GetFileTask. An empty sid means fileName is
			// a local path. Both branches add the view to the pager at index 0.
			if (imageInfo.sid.length() != 0) {
				// サーバ取得
				try {
					GetFileTask getFileTask = new GetFileTask(imageView,
							imageInfo, mContext, mProgress);

					getFileTask.execute();

					((ViewPager) collection).addView(imageView, 0);

					return imageView;

				} catch (final Exception ex) {
					// 例外
					ex.printStackTrace();
				}
			} else {
				// ローカル（登録済ファイル）取得
				String fileType = StorageUtils.getFileType(imageInfo.fileName);// ファイルタイプ

				if (Utils.isPictureFile(fileType)) {
					// 画像ファイル
					Context context = imageView.getContext();
					File resourceFile = new File(imageInfo.fileName);

					// When the file does not exist, the view gets no image but is still added as a
					// page.
					if (resourceFile.exists()) {
						// The memory cache is keyed by file path, the same key BitmapWorkerTask
						// stores under, so a hit skips decoding.
						Bitmap imageBitmap = mMemoryCache.get(resourceFile
								.getPath());
						if (imageBitmap != null) {
							Log.d(TAG, "get Bitmap is Cache");
							imageView.setImageBitmap(imageBitmap);
						} else {

							// The placeholder AsyncDrawable ties the view to this task;
							// BitmapWorkerTask draws only if the view still carries it.
							BitmapWorkerTask task = new BitmapWorkerTask(
									context, resourceFile.getPath(),
									imageView, mMemoryCache, mProgress);
							Bitmap loadingBitmap = BitmapFactory
									.decodeResource(context.getResources(),
											R.drawable.ic_action_gallery);
							AsyncDrawable asyncDrawable = new AsyncDrawable(
									context.getResources(), loadingBitmap, task);
							imageView.setImageDrawable(asyncDrawable);

							task.execute();
						}
					}
				}
			}
			((ViewPager) collection).addView(imageView, 0);
			return imageView;
		}

		/**
		 * The object returned by instantiateItem is the view itself, so it is removed directly,
		 * and isViewFromObject compares identity.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(((ZoomableImageView) view));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the placeholder does not keep a finished or dropped task in memory.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * 
	 * ImageView用非同期処理 ImageViewに紐づくタスクが自身の場合にのみ、画像をセットする
	 * 
	 */
	static class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Weak reference so a pending decode does not keep a discarded page's view in memory.
		 */
		private WeakReference<ZoomableImageView> mImageViewWeakReference;
		private Context mContext;
		private LruCache<String, Bitmap> mMemoryCache;
		private String mLoadFilePath;

		public BitmapWorkerTask(Context context, String loadFilePath,
				ZoomableImageView imageView, LruCache<String, Bitmap> memoryCache, ProgressBar progress) {
			super();
			mContext = context;
			mLoadFilePath = loadFilePath;
			mMemoryCache = memoryCache;
			mImageViewWeakReference = new WeakReference<ZoomableImageView>(
					imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// The target size is the display's width and height, not the view's.
			int width = Utils.getDisplayWidth(mContext);
			int height = Utils.getDisplayHeight(mContext);

			Bitmap imageBitmap = BitmapUtils
					.decodeBitmapFromFile(mLoadFilePath,
							width, height);
			// The decoded bitmap is cached before it is delivered, so a page rebuilt later for the
			// same path is served from memory. A file that does not decode gives null, which the
			// cache does not take.
			if (imageBitmap != null) {
				mMemoryCache.put(mLoadFilePath, imageBitmap);
			}

			return imageBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Draws only while the view exists and its drawable's task is this one. A view that
			// received a cached bitmap instead holds a plain BitmapDrawable, so the lookup gives
			// null and the view is left alone.
			if (mImageViewWeakReference != null && result != null) {
				final ZoomableImageView imageView = mImageViewWeakReference
						.get();
				if (imageView != null) {
					final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
					if (this == bitmapWorkerTask && imageView != null) {
						imageView.setImageBitmap(result);
						imageView.setScaleType(ImageView.ScaleType.MATRIX);
					}
				}
			}
		}
	}
}
