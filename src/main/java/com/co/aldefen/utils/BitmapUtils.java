/*
 * Sizes and decodes bitmaps for file icons, map category markers and image files. The sample-size
 * helpers read only image bounds and divide them by a target size. The PDF icon methods decode a
 * drawable resource and retry with larger inSampleSize values when decoding throws an Error or
 * returns null. The category icon methods load a per-category PNG from StorageUtils.getIconDir,
 * fall back to a bundled marker, choose a pixel box by screen density, and scale with
 * getReSizeParams to keep the aspect ratio. decodeBitmapFromFile reads bounds first, picks a
 * sample size with calculateInSampleSize, then decodes.
 */
package com.co.aldefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.co.aldefen.sococa.R;

import java.io.File;
import java.util.HashMap;

/**
 * ビットマップ画像のユーティリティ。
 * <p>
 * BitmapFactoryのラッパー的な。
 * </p>
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * ファイルのBitmap画像としての縮小率を取得.
     * 
     * @param fileName
     *            　ファイル名
     * @param viewwidth
     *            　幅
     * @param viewheight
     *            　高さ
     * @return　縮小率
     */
    public static int getSampleSize(String fileName, int viewwidth, int viewheight) {
        /**
         * オリジナルのイメージサイズを取得。
         **/
        BitmapFactory.Options option = new BitmapFactory.Options();
        int originWidth = 0;
        int originHeight = 0;
        int scale = 1;
        try {
            // 画像本体のデコードは行わず画像サイズの取得だけ行う。
            option.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated; an unreadable file leaves them at -1.
            BitmapFactory.decodeFile(fileName, option);
            originWidth = option.outWidth;
            // Integer division per side, larger ratio wins: a 4000x3000 image for an 800x600 view
            // gives max(5, 5) = 5, while an image smaller than the view, or one that failed to
            // decode, gives 0. A zero view size throws ArithmeticException, which the catch turns
            // into 1.
            originHeight = option.outHeight;
            //　縮小サイズの計算。
            scale = Math.max(originWidth / viewwidth, originHeight / viewheight);
        } catch (Exception e) {
            scale = 1;
        }
        return scale;
    }

    /**
     * ファイルのBitmap画像としての縮小率を取得.
     * 
     * @param bitmapData
     *            Bitmap化するbyte配列。
     * @param viewwidth
     *            　幅
     * @param viewheight
     *            　高さ
     * @return　縮小率
     */
    public static int getSampleSize(byte[] bitmapData, int viewwidth, int viewheight) {
        /**
         * オリジナルのイメージサイズを取得。
         **/
        BitmapFactory.Options option = new BitmapFactory.Options();
        int originWidth = 0;
        int originHeight = 0;
        int scale = 1;
        try {
            // 画像本体のデコードは行わず画像サイズの取得だけ行う。
            option.inJustDecodeBounds = true;
            // A null array throws before decoding and is caught, so the result is 1; otherwise the
            // scale follows the same rules as the file-path overload.
            BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, option);
            originWidth = option.outWidth;
            originHeight = option.outHeight;
            //　縮小サイズの計算。
            scale = Math.max(originWidth / viewwidth, originHeight / viewheight);
        } catch (Exception e) {
            scale = 1;
        }
        return scale;
    }

    /**
     * ファイルアイコン画像取得.
     * 
     * @param context
     *            コンテキスト
     * @param ext
     *            拡張子
     * @return ファイルアイコン画像
     */
    public static Bitmap getFileIcon(Context context, String ext) {
        Bitmap bitmap = null;
        // Only the "pdf" extension yields an icon; any other value returns null, and a null ext
        // throws NullPointerException.
        if (ext.equals("pdf")) {
            int id = R.drawable.file_icon_pdf;
            // 縮小率計算
            int sampleSize = 1;
            BitmapFactory.Options option = new BitmapFactory.Options();

            // Catching Error lets an OutOfMemoryError end one attempt instead of the app, and the
            // loop tries again with a larger sample size.
            for (int i = 0; i < 20; i++) {
                try {
                    //サンプリングサイズ
                    option.inSampleSize = sampleSize;
                    // 画像本体をデコードする。
                    option.inJustDecodeBounds = false;
                    // 画像読み込み
                    bitmap = BitmapFactory.decodeResource(context.getResources(), id, option);
                } catch (Error e) {
                }

                // The loop stops on the first decoded bitmap or when the decode was cancelled
                // through option.
                if (bitmap != null || option.mCancel) {
                    break;

                } else {
                    // After the first failure the sample size jumps from 1 straight to 10, then
                    // grows by one per attempt: the tries use 1, 10, 11 and so on up to 28, and if
                    // all 20 fail the method returns null.
                    sampleSize = 10 + i;
                }

            }

        }

        return bitmap;

    }

    /**
     * ファイルアイコン画像取得 .
     * 
     * @param context
     *            コンテキスト
     * @param ext
     *            拡張子
     * @return ファイルアイコン画像
     */
    public static Bitmap getFileIcon_s(Context context, String ext) {
        Bitmap bitmap = null;
        if (ext.equals("pdf")) {
            // Uses the same retry scheme as getFileIcon(Context, String), applied to the smaller
            // drawable.
            int id = R.drawable.file_icon_pdf_s;

            // 縮小率計算
            int sampleSize = 1;
            BitmapFactory.Options option = new BitmapFactory.Options();

            for (int i = 0; i < 20; i++) {
                try {
                    //サンプリングサイズ
                    option.inSampleSize = sampleSize;
                    // 画像本体をデコードする。
                    option.inJustDecodeBounds = false;
                    // 画像読み込み
                    bitmap = BitmapFactory.decodeResource(context.getResources(), id, option);
                } catch (Error e) {
                }
                if (bitmap != null || option.mCancel) {
                    break;
                } else {
                    sampleSize = 10 + i;
                }
            }
        }

        return bitmap;
    }

    /**
     * ファイルアイコン画像取得.
     * 
     * @param context
     *            コンテキスト
     * @param ext
     *            拡張子
     * @param width
     *            幅
     * @param height
     *            高さ
     * @return ファイルアイコン画像
     */
    public static Bitmap getFileIcon(Context context, String ext, int width, int height) {
        Bitmap bitmap = null;
        if (ext.equals("pdf")) {
            int id = R.drawable.pdf_icon;

            // 縮小率計算
            BitmapFactory.Options option = new BitmapFactory.Options();

            /**
             * オリジナルのイメージサイズを取得。
             **/

            int originWidth = 0;
            int originHeight = 0;
            // This fallback sample size is used only if measuring throws, for example when width
            // or height is zero.
            int scale = 5;
            try {
                // 画像本体のデコードは行わず画像サイズの取得だけ行う。
                option.inJustDecodeBounds = true;
                // 画像取得
                BitmapFactory.decodeResource(context.getResources(), id, option);
                // Resource size over requested size by integer division; a request larger than the
                // resource gives 0, which BitmapFactory treats like 1.
                originWidth = option.outWidth;
                originHeight = option.outHeight;
                //　縮小サイズの計算。
                scale = Math.max(originWidth / width, originHeight / height);
            } catch (Exception e) {
            }

            // The first attempt uses the measured scale; each failure then switches to 10, 11 and
            // so on, as in the other icon methods.
            for (int i = 0; i < 20; i++) {
                try {
                    //サンプリングサイズ
                    option.inSampleSize = scale;
                    // 画像本体をデコードする。
                    option.inJustDecodeBounds = false;
                    // 画像読み込み
                    bitmap = BitmapFactory.decodeResource(context.getResources(), id, option);

                } catch (Error e) {
                }
                if (bitmap != null || option.mCancel) {
                    break;
                } else {
                    scale = 10 + i;
                }
            }
        }

        return bitmap;
    }

    /**
     * カテゴリ別アイコン画像取得.
     * 
     * @param context
     *            コンテキスト
     * @param categoryId
     *            カテゴリId
     * @param density
     *            密度
     * @return カテゴリ別アイコン画像
     */
    public static Bitmap getKindIcon(Context context, int categoryId, int density) {
        File iconDir = StorageUtils.getIconDir(context);
        // Category 7, for example, looks for icon7.png in the icon directory; if that file is
        // absent, the bundled blue marker is used.
        File iconFile = new File(iconDir, "icon" + categoryId + ".png");
        String iconPath = iconFile.getPath();
        Bitmap iconBmp = null;
        if (iconFile.exists()) {
            iconBmp = Utils.file2bitmap_s(iconPath, 1);
        } else {
            iconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.sococa_marker_blue);
        }
        // The target box is in pixels. Densities not listed keep 120, and TV and high density both
        // use 90.
        int adjustWidth = 120;
        int adjustHeight = 120;
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
            adjustWidth = 50;
            adjustHeight = 50;
            break;
        case DisplayMetrics.DENSITY_MEDIUM: //MDPI
            adjustWidth = 60;
            adjustHeight = 60;
            break;
        case DisplayMetrics.DENSITY_TV: //タブレット
            adjustWidth = 90;
            adjustHeight = 90;
            break;
        case DisplayMetrics.DENSITY_HIGH: //HDPI
            adjustWidth = 90;
            adjustHeight = 90;
            break;
        case DisplayMetrics.DENSITY_XHIGH: //XHDPI
            adjustWidth = 140;
            adjustHeight = 140;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            adjustWidth = 400;
            adjustHeight = 400;
            break;
        }

        // iconBmp must be non-null here. The box only bounds the longer side: a 200x100 icon on
        // xhdpi becomes 140x70.
        HashMap<String, Integer> size_params = getReSizeParams(iconBmp.getWidth(), iconBmp.getHeight(), adjustWidth,
                adjustHeight);
        return Bitmap.createScaledBitmap(iconBmp, size_params.get("width"), size_params.get("height"), true);
    }

    /**
     * カテゴリ別アイコン画像取得.
     * 
     * @param context
     *            コンテキスト
     * @param categoryId
     *            カテゴリId
     * @param density
     *            密度
     * @param iconPanelCategory
     *            アイコンファイル名（空の場合はカテゴリIdから決定）
     * @return カテゴリ別アイコン画像
     */

    public static Bitmap getKindIconForGMapV2(Context context, int categoryId, int density, String iconPanelCategory) {
        File iconFile;

        // A non-empty iconPanelCategory is used directly as the file name; otherwise the name
        // follows the icon<categoryId>.png rule.
        if (iconPanelCategory != null && iconPanelCategory.length() > 0) {
            iconFile = new File(StorageUtils.getIconDir(context), iconPanelCategory);
        } else {
            iconFile = new File(StorageUtils.getIconDir(context), "icon" + categoryId + ".png");
        }
        String iconPath = iconFile.getPath();
        Bitmap iconBmp = null;
        if (iconFile.exists()) {
            iconBmp = Utils.file2bitmap_s(iconPath, 1);
        } else {
            iconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.sococa_marker_blue);
        }
        int adjustWidth = 120;
        int adjustHeight = 120;
        // The boxes match getKindIcon except that xhdpi gives 90 and xxhdpi 140 here, against 140
        // and 400 there.
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
            adjustWidth = 50;
            adjustHeight = 50;
            break;
        case DisplayMetrics.DENSITY_MEDIUM: //MDPI
            adjustWidth = 60;
            adjustHeight = 60;
            break;
        case DisplayMetrics.DENSITY_TV: //タブレット
            adjustWidth = 90;
            adjustHeight = 90;
            break;
        case DisplayMetrics.DENSITY_HIGH: //HDPI
            adjustWidth = 90;
            adjustHeight = 90;
            break;
        case DisplayMetrics.DENSITY_XHIGH: //XHDPI
            adjustWidth = 90;
            adjustHeight = 90;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            adjustWidth = 140;
            adjustHeight = 140;
            break;
        }

        HashMap<String, Integer> size_params = getReSizeParams(iconBmp.getWidth(), iconBmp.getHeight(), adjustWidth,
                adjustHeight);
        return Bitmap.createScaledBitmap(iconBmp, size_params.get("width"), size_params.get("height"), true);
    }

    /**
     * サイズ計算
     * 
     * @param width
     *            幅
     * @param height
     *            高さ
     * @param widthAfter
     *            幅
     * @param heightAfter
     *            高さ
     * @return サイズ
     */
    private static HashMap<String, Integer> getReSizeParams(int width, int height, int widthAfter, int heightAfter) {

        HashMap<String, Integer> ret = new HashMap<String, Integer>();
        // The longer side takes its target and the other side is scaled by the ratio and
        // truncated: 200x100 into 90x90 gives 90x45, and 100x300 gives 30x90. A square goes to the
        // height branch, so both sides equal heightAfter.
        if (width > height) {
            //幅を基準にリサイズ
            ret.put("width", widthAfter);
            ret.put("height", (int) ((((double) height / width) * widthAfter)));
        } else {
            //高さを基準にリサイズ
            ret.put("width", (int) ((((double) width / height) * heightAfter)));
            ret.put("height", heightAfter);
        }
        return ret;
    }

    /**
     * ファイルからBitmapのデコード.
     * 
     * @param filePath
     *            ファイルパス
     * @param reqWidth
     *            幅
     * @param reqHeight
     *            高さ
     * @return Bitmap
     */
    public static Bitmap decodeBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so an oversized file is measured without
        // allocating its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes at the reduced size; if the file cannot be decoded, null is
        // returned.
        return BitmapFactory.decodeFile(filePath, options);

    }

    /**
     * The sample size is the rounded ratio of the image's shorter side to the matching requested
     * side, and it is computed only when either side exceeds its request. For 4000x3000 with a
     * 800x600 request, round(3000/600) = 5; for 1080x1920 with a 540x960 request, round(1080/540)
     * = 2. If the shorter side is under half its request, the result is 0, which BitmapFactory
     * treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

}
