/*
 * Renders each item of a list as a row with update time, title, keyword, a mode label, a re-send
 * button for pending modes, markers for the user's own items and access, a kind icon, and a
 * thumbnail. The thumbnail comes from a cached small copy, from decoding the local file for items
 * still in "add" mode, or from a background download that writes the cache. Each row's image view
 * carries the item's sid as its tag; the download task captures that tag when created and only
 * sets its bitmap if the view still shows the same item. Re-send taps are reported by position to
 * the listener given to the constructor.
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

import java.util.ArrayList;
import java.util.HashMap;

public class ItemListAdapter extends BaseAdapter {

	public static final String TAG = ItemListAdapter.class.getSimpleName();
    private Context mAppContext;
    private ArrayList<ItemModel> mItemList;
    private OnListItemSelectedListener mListener;
    private LayoutInflater mLayoutInflater;
    /**
     * Maps item modes to row labels; modes not in the map, such as "revision_add", yield null and
     * the label shows empty.
     */
    private HashMap<String, String> mMode2StrHashMap;

    /**
     * Access codes compared against the item's ac value to decide the access marker.
     */
    private static final String AC_RW = "rw";
    private static final String AC_R = "r";

    public ItemListAdapter(Context appContext, OnListItemSelectedListener listener, ArrayList<ItemModel> itemList) {

        mAppContext = appContext;
        mItemList = itemList;
        mListener = listener;
        mLayoutInflater = (LayoutInflater) mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMode2StrHashMap = new HashMap<String, String>();
        mMode2StrHashMap.put("add", "投稿中");
        mMode2StrHashMap.put("update", "更新");
        mMode2StrHashMap.put("delete", "削除");
    }

    public ArrayList<ItemModel> getItemList() {
        return mItemList;
    }

    @Override
    public int getCount() {
        // No null check: the list passed to the constructor must be non-null.
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0; rows are told apart by position.
        return 0;
    }

    /**
     * Holds the row's views, stored as the row's tag so a recycled row reuses them.
     */
    public static class ViewHolder {
        ImageView imageView;
        TextView updateTimeTextView;
        TextView titleTextView;
        TextView keywordTextView;
        TextView modeTextView;
        ImageView imgMyItem;
        ImageView imgKindIcon;
        ImageView imgAc;
        ProgressBar progressBar;
        Button buttonReSend;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = mLayoutInflater.inflate(R.layout.inflater2, null);
            holder = new ViewHolder();

            holder.updateTimeTextView = (TextView) convertView.findViewById(R.id.TextView01);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.TextView02);
            holder.keywordTextView = (TextView) convertView.findViewById(R.id.TextView03);
            holder.modeTextView = (TextView) convertView.findViewById(R.id.TextView04);
            holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView01);
            holder.imgMyItem = (ImageView) convertView.findViewById(R.id.imageViewUser);
            holder.imgKindIcon = (ImageView) convertView.findViewById(R.id.imageViewKindColor);
            holder.imgAc = (ImageView) convertView.findViewById(R.id.imageViewAc);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.buttonReSend = (Button) convertView.findViewById(R.id.buttonReSend);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemModel item = mItemList.get(position);

        // A recycled row may still hold the previous item's thumbnail, so it is cleared when the
        // tag does not match this item's sid.
        if (holder.imageView.getTag() != item.getSid().toString()) {

            holder.imageView.setImageBitmap(null);
        }

        // The tag is set before any download task starts, because the task reads it in its
        // constructor to detect recycling later.
        holder.imageView.setTag(item.getSid().toString());

        holder.updateTimeTextView.setText(item.getUpdatetime());
        // An empty title is replaced by a single full-width space so the title view is never given
        // empty text.
        holder.titleTextView.setText((item.getTitle().length() > 0) ? item.getTitle() : "　");
        holder.keywordTextView.setText(item.getKeyword());
        holder.modeTextView.setText(mMode2StrHashMap.get(item.getMode()));

        // The re-send button appears only for "add", "revision_add" and "revision_update"; the
        // click reports the final position captured for this getView call.
        if (TextUtils.equals(item.getMode(), "add")
                || TextUtils.equals(item.getMode(), "revision_add")
                || TextUtils.equals(item.getMode(), "revision_update")) {

            holder.buttonReSend.setVisibility(View.VISIBLE);

            holder.buttonReSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.onListItemSelected(position);
                }
            });

        } else {

            holder.buttonReSend.setVisibility(View.GONE);
        }

        // The current user is read from stored preferences for each row and compared with the
        // item's creator.
        UserModel myUser = Utils.createUserFromPreferenceData(mAppContext);

        if (TextUtils.equals(item.getCreateuserid(), myUser.getId())) {
            holder.imgMyItem.setVisibility(View.VISIBLE);
        } else {
            holder.imgMyItem.setVisibility(View.INVISIBLE);
        }

        // Admins always see the access marker; otherwise "rw" shows it and "r" hides it, and any
        // other value leaves the visibility the recycled row already had.
        if(myUser.getAdmin().equals("1")){
        	holder.imgAc.setVisibility(View.VISIBLE);
        }else{
        	if(item.getAc().equals(AC_RW)){
        		holder.imgAc.setVisibility(View.VISIBLE);
        	}else if(item.getAc().equals(AC_R)){
        		holder.imgAc.setVisibility(View.INVISIBLE);
        	}
        }

        // When the selector finds no file name, the name is built from the kind; for example, kind
        // 3 gives "icon3.png" in the icon directory.
        String fileName = KindIconFileSelector.getInstance().getIconFileName(mAppContext, item.getItemKind(), item.getComment());

        if (fileName == null) {
            fileName = "icon" + item.getItemKind() + ".png";
        }

        String kindIconPath = StorageUtils.getIconDir(mAppContext).getPath() + "/" + fileName;
        // A null drawable means the icon file could not be read, so the bundled blue marker is
        // used; otherwise the file is decoded again through Utils.file2bitmap_s.
        Drawable d = Drawable.createFromPath(kindIconPath);
        Drawable icon;

        if (d == null) {
            icon = mAppContext.getResources().getDrawable(R.drawable.sococa_marker_blue);
        } else {

            Bitmap bitmap_icon = Utils.file2bitmap_s(kindIconPath, 1);
            icon = new BitmapDrawable(mAppContext.getResources(), bitmap_icon);
        }

        holder.imgKindIcon.setVisibility(View.VISIBLE);
        holder.imgKindIcon.setImageDrawable(icon);

        try {

            // An item with no file name shows the bundled no_image picture.
            if (!TextUtils.isEmpty(item.getFilename())) {

                String fileType = StorageUtils.getFileType(item.getFilename());

                if (Utils.isPictureFile(fileType)) {

                    // Looks for a cached small ("s") copy of the picture before any decoding or
                    // download.
                    byte[] b = CacheFileUtils.readCacheFile(mAppContext, item.getFilename(), "s");

                    if (b == null) {

                        // Items in "add" mode are decoded from the local file path; all other
                        // modes fetch the small copy in the background.
                        if (TextUtils.equals(item.getMode(), "add")) {

                            //画像
                            BitmapFactory.Options option;
                            Bitmap bmp = null;
                            int sampling;



                            option = new BitmapFactory.Options();
                            sampling = BitmapUtils.getSampleSize(item.getFilename(), holder.imageView.getMeasuredWidth(), holder.imageView.getMeasuredHeight());

                            // Up to 20 decode attempts with errors such as running out of memory
                            // swallowed; after a failed attempt i the sample size becomes i + 10,
                            // so the second attempt uses 10, the third 11 and the last 28.
                            for (int i = 0; i < 20; i++) {

                                try {
                                    option.inSampleSize = sampling;
                                    bmp = BitmapFactory.decodeFile(item.getFilename(), option);
                                } catch (Error oe) {
                                    //メモリエラー無視
                                }

                                // Stops at the first decoded bitmap or when the decode options
                                // were cancelled.
                                if ((bmp != null) || option.mCancel) {
                                    break;
                                }

                                sampling = i + 10;
                            }

                            holder.imageView.setImageBitmap(bmp);
                            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            BitmapDrawable drawable = (BitmapDrawable) holder.imageView.getDrawable();
                            drawable.setAntiAlias(true);

                        } else {

                            // The task receives the view and progress bar directly and checks the
                            // view's tag before drawing into it.
                            LoadThumbnailImageTask task = new LoadThumbnailImageTask(mAppContext
                                    , holder.imageView
                                    , holder.progressBar
                                    , item);

                            task.execute();
                        }

                    } else {

                        Bitmap bmp = Utils.byte2bmp(b, 1);
                        holder.imageView.setImageBitmap(bmp);
                    }

                } else {
                    // Files that are not pictures show an icon chosen by file type.
                    holder.imageView.setImageBitmap(BitmapUtils.getFileIcon_s(mAppContext, fileType));
                }

            } else {

                BitmapFactory.Options option;
                Bitmap bitmap_notfound = null;

                try {
                    option = new BitmapFactory.Options();
                    option.inSampleSize = 1;
                    option.inJustDecodeBounds = false;
                    bitmap_notfound = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.no_image, option);
                } catch (Error oe) {
                }

                holder.imageView.setImageBitmap(bitmap_notfound);

            }
        } catch (Exception e) {
            // Any exception while loading the image is logged and the row is still returned with
            // whatever was already set.
            Log.e(TAG, e.getMessage(), e);
        }

        return convertView;
    }

    public interface OnListItemSelectedListener {
        public void onListItemSelected(int position);
    }

    /**
     * 一覧アイテムのサムネイルロードタスククラス<br>
     */
    private static class LoadThumbnailImageTask extends AsyncTask<String, Void, Bitmap> {

        public static final String TAG = LoadThumbnailImageTask.class.getSimpleName();

        private Context mAppContext;
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        /**
         * Sid of the item the view showed when the task was created, compared with the view's tag
         * after the load.
         */
        private String mItemSidTag;
        private ItemModel mItem;

        public LoadThumbnailImageTask(Context appContext, ImageView imageView, ProgressBar progressBar, ItemModel item) {

            mAppContext = appContext;
            mImageView = imageView;
            // Needs the tag set in getView first; a view with no tag would throw here.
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

            Bitmap bitmap = null;

            try {

                // The cache is checked again so the download runs only when no cached small copy
                // exists.
                byte[] data = CacheFileUtils.readCacheFile(mAppContext, mItem.getFilename(), "s");

                if (data == null) {

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("id", mItem.getId());
                    String filename;

                    // Splits a leading directory into the "oid" parameter; for "123/photo.jpg" the
                    // request carries oid "123" and filename "s_photo.jpg", while a name with no
                    // slash or a slash at index 0 is sent whole with the "s_" prefix.
                    int orderDirIdx = mItem.getFilename().lastIndexOf("/");

                    if (orderDirIdx > 0) {

                        String orderNumber = mItem.getFilename().substring(0, orderDirIdx);

                        if (!TextUtils.isEmpty(orderNumber)) {

                            params.put("oid", orderNumber);
                        }

                        filename = "s_" + mItem.getFilename().substring(orderDirIdx + 1);

                    } else {

                        filename = "s_" + mItem.getFilename();
                    }

                    params.put("filename", filename);

                    HttpConnectionManager httpConnMgr = new HttpConnectionManager(mAppContext
                            , Utils.getUriPhotofiles2(mAppContext)
                            , params
                            , Utils.createCookieFromPreferenceData(mAppContext));

                    data = httpConnMgr.executeGetBytes();

                    // Writing the downloaded bytes lets later getView calls for this file take the
                    // cached branch.
                    CacheFileUtils.writeCacheFile(mAppContext, mItem.getFilename(), "s", data);
                }

                bitmap = Utils.byte2bmp(data, 1);

            } catch (Exception e) {
                // A failed download or decode leaves the bitmap null, which shows the not-found
                // picture.
                Log.e(TAG, e.getMessage(), e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // When the row was recycled for another item in the meantime, the result is discarded
            // so it is not drawn over the new item.
            if (mItemSidTag.equals(mImageView.getTag())) {

                Animation anim = AnimationUtils.loadAnimation(mAppContext, R.anim.imageview_fadein);

                if (result != null) {

                    mImageView.startAnimation(anim);
                    mImageView.setImageBitmap(result);

                } else {

                    mImageView.startAnimation(anim);
                    mImageView.setImageResource(R.drawable.pict_notfound);
                }
            }

            // The progress bar is hidden in every case, even when the result was discarded.
            mProgressBar.setVisibility(View.GONE);
        }
    };
}
