/*
 * Static helpers for an Android app. They reshape timestamp strings, decode, rotate, compress and
 * save bitmaps, and read, copy and delete files. They also send HTTP requests whose response
 * bodies come back as bytes, text or a saved file. Requests go either through Apache HttpClient
 * with an optional session cookie, or through HttpURLConnection with a hand-built
 * multipart/form-data body; that body is written by append_string, append_file and append_final in
 * that order, using one boundary constant that the Content-Type header also names. Several POST
 * helpers persist the first cookie the server returns into the private "Cookie" shared
 * preferences, and several image helpers retry a decode or transform after an Error, each time
 * asking for a smaller result. The rest look up an installed activity's label and icon, sort
 * directory listings and read the device model.
 */
package com.co.aldefen.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;

public class Util {
	/**
	 * CRLF, quote and "--" building blocks used only by the append_* multipart writers; multipart
	 * syntax needs CRLF line ends and "--" before every boundary line.
	 */
	private static final String dq = "\"";
	private static final String lineEnd = "\r\n";
	private static final String twoHyphens = "--";
	/**
	 * Multipart boundary shared by the Content-Type header of every HttpURLConnection form request
	 * and by append_string, append_file and append_final, so header and body always agree.
	 * Changing it here changes both sides together; the Update overloads that build their own body
	 * keep a local copy of the same text instead. A part starts with "--" + boundary + CRLF and
	 * the body ends with "--" + boundary + "--" + CRLF.
	 */
	private static final String boundary = "abcdrghijklmnopqrstuvwxyzabcdefghijklmn";
	/**
	 * Connect timeout of 10 seconds (10 * 1000 ms) applied by every HTTP helper; it bounds only
	 * connection setup, while read timeouts are set separately on the Apache client calls (30 s or
	 * 10 s).
	 */
	private static final int CONNECT_TIMEOUT_MILLS = 10 * 1000;
	/**
	 * Lowercase extensions that append_file compares with the lowercased suffix of the uploaded
	 * path; jpg selects image/pjpeg, while pdf and every other suffix get
	 * application/octet-stream.
	 */
	private final static String FILETYPE_JPEG = "jpg";
	private final static String FILETYPE_PDF = "pdf";
	/**
	 * Header name plus value prefix; appending boundary gives the full "multipart/form-data;
	 * boundary=..." value used by the HttpURLConnection form requests.
	 */
	private final static String CONTENT_TYPE = "Content-Type";
	private static final String MULTIPART_BOUNDARY = "multipart/form-data; boundary=";

	/**
	 * 日本標準時刻の取得
	 *
	 * @param format
	 *            日付フォーマット
	 * @return 時刻
	 */
	public static String getDateTime(Calendar calendar, String format) {
		// 現在日時の取得
		// SimpleDateFormatを使ってcalendarにあった日時を指定フォーマットに変換
		// Calendar → Date → 文字列
		Date date = calendar.getTime();
		// SimpleDateFormat formats the calendar's instant in the device's default locale and time
		// zone; any time zone set on the passed Calendar is ignored, because only getTime() is
		// used. A new formatter per call means no SimpleDateFormat instance is shared between
		// threads.
		DateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * Joins the six numeric fields of a "yyyy/MM/dd HH:mm:ss" shaped string into a 14-character
	 * "yyyyMMddHHmmss" string. Whatever single characters sit at indexes 4, 7, 10, 13 and 16 are
	 * dropped, input shorter than 19 characters throws StringIndexOutOfBoundsException, and
	 * anything after index 18 is ignored. getChangeDateB performs the reverse step.
	 */
	public static String getChangeDate(String str) {

		String res = "";
		// Fixed cuts: [0,4) year, [5,7) month, [8,10) day, [11,13) hour, [14,16) minute and
		// [17,19) second; the fields are not checked to be digits.
		res += str.substring(0, 4);
		res += str.substring(5, 7);
		res += str.substring(8, 10);
		res += str.substring(11, 13);
		res += str.substring(14, 16);
		res += str.substring(17, 19);
		return res;

	}

	/**
	 * Rebuilds "yyyy/MM/dd HH:mm:ss" from a compact "yyyyMMddHHmmss" string, the reverse of
	 * getChangeDate; fields are cut at fixed offsets without checking their contents.
	 */
	public static String getChangeDateB(String str) {

		String res = "";
		// The last cut is [12,14), so at least 14 characters are needed; shorter input, including
		// the empty string, yields "" instead of throwing, and characters past index 13 are
		// dropped.
		if (str.length() > 13) {
			res += str.substring(0, 4) + "/";
			res += str.substring(4, 6) + "/";
			res += str.substring(6, 8) + " ";
			res += str.substring(8, 10) + ":";
			res += str.substring(10, 12) + ":";
			res += str.substring(12, 14);
		}

		return res;

	}

	/**
	 * 日本標準時刻の取得
	 *
	 * @param format
	 *            日付フォーマット
	 * @return 時刻
	 */
	public static String getDateTime(String format) {
		// 現在日時の取得

		Calendar calendar = Calendar.getInstance();

		// SimpleDateFormatを使ってcalendarにあった日時を指定フォーマットに変換
		// Calendar → Date → 文字列
		return getDateTime(calendar, format);

	}

	/**
	 * ファイルの作成日時を取得
	 *
	 * @param filename
	 *            ファイル名
	 * @return ファイルの作成日時
	 */
	public static String getFileCreateDatetime(String filename) {
		// java.io.File offers no creation time, so the value formatted here is the
		// last-modification time. lastModified returns 0 for a missing or unreadable file, which
		// formats as the epoch in the device's time zone rather than raising an error.
		File file = new File(filename);

		// 最終変更日(Date)取得
		long lastModifyTime = file.lastModified();

		Date date = new Date(lastModifyTime);

		// Same fixed "yyyy/MM/dd HH:mm:ss" layout that getChangeDate expects, with separators at
		// indexes 4, 7, 10, 13 and 16, so its output can be fed straight into getChangeDate.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(date);
	}

	/**
	 * バイト配列をビットマップに変換します。
	 *
	 * @param data
	 *            バイナリ配列
	 * @return ビットマップ
	 */
	public static Bitmap byte2bmp(byte[] data) {

		// Full-resolution decode; inJustDecodeBounds false is already the default and only makes
		// that explicit. decodeByteArray returns null for bytes that are not a recognised image,
		// and an OutOfMemoryError on a large image is not caught in this overload.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;

		return BitmapFactory.decodeByteArray(data, 0, data.length, opt);

	}

	/**
	 * バイト配列をビットマップに変換します。
	 *
	 * @param data
	 *            バイナリ配列
	 * @param sampleSize
	 *            縮小率
	 * @return ビットマップ
	 */
	public static Bitmap byte2bmp(byte[] data, int sampleSize) {

		// Retrying decode: the result is the first non-null bitmap, or null after every attempt
		// has failed or the decode was cancelled.
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Up to 20 attempts; an Error such as OutOfMemoryError is swallowed and counted as a
		// failure, and the sample size then grows by the loop index. Trace from sampleSize 2:
		// attempts use 2, 2, 3, 5, 8, 12 and so on, because the first increment adds 0 and makes
		// the first two attempts identical.
		for (int i = 0; i < 20; i++) {
			try {

				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);

			} catch (Error e) {

			}

			// Stops on success, or when another thread has called requestCancelDecode on these
			// options (mCancel true); a cancelled decode therefore returns null at once instead of
			// retrying with a larger sample size.
			if (bitmap != null || options.mCancel) {
				break;
			}

			sampleSize += i;
		}

		return bitmap;

	}

	/**
	 * ビットマップをバイト配列に変換します。
	 *
	 * @param src
	 *            ビットマップ
	 * @param format
	 *            圧縮フォーマット
	 * @param quality
	 *            圧縮率
	 *
	 * @return バイナリ配列
	 */
	public static byte[] bmp2byte(Bitmap src, Bitmap.CompressFormat format,
			int quality) {

		// Compresses into memory; quality 0-100 is honoured by JPEG and WEBP and ignored by PNG.
		// The ByteArrayOutputStream needs no close because it holds no system resource.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		src.compress(format, quality, stream);
		return stream.toByteArray();

	}

	/**
	 * バイナリデータをファイルに保存します。<br>
	 *
	 * @param w
	 *            バイナリ［バイト配列］
	 * @param fileName
	 *            保存ファイル名
	 */
	public static void byte2file(byte[] w, String fileName) throws Exception {
		// FileOutputStream creates or truncates fileName. On a write failure the stream is closed
		// before the exception is rethrown, so the descriptor is released, but the partly written
		// file stays on disk.
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(fileName);
			fos.write(w);
			fos.close();

		} catch (Exception e) {
			if (fos != null) fos.close();

			throw e;
		}

	}

	/**
	 * バイナリデータをファイルに保存します。<br>
	 *
	 * @param w
	 *            バイナリ［バイト配列］
	 * @param fileName
	 *            保存ファイル名
	 */
	public static void byte2file(byte[] w, String fileName, int quality)
			throws Exception {

		// Quality 100 stores the input bytes untouched, whatever their format. Any other value
		// decodes them and re-encodes them as JPEG, so PNG input ends up as JPEG content and loses
		// transparency; for example quality 80 decodes at full size with byte2bmp, compresses as
		// JPEG 80, then writes through the two-argument byte2file.
		if (quality == 100) {
			byte2file(w, fileName);
		} else {

			Bitmap bitmap = byte2bmp(w);
			w = bmp2byte(bitmap, Bitmap.CompressFormat.JPEG, quality);
			byte2file(w, fileName);
		}

	}

	/**
	 * A file that cannot be opened or written, or a bitmap that does not compress, throws; the
	 * stream is closed either way.
	 */
	public static void bmp2file(Bitmap bitmap, String fileName, int quality)
			throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			// compress reports failure by returning false rather than throwing, so the false
			// result is turned into an IOException that names the file; flush then pushes any
			// buffered bytes before the finally block closes the stream.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("compress failed: " + fileName);
			}
			out.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null){
				out.close();
			}
		}
	}

	/**
	 * Rotates an image file in place. It decodes the file with file2bitmap_s starting at sample
	 * size 0, which like 1 means full size, so smaller decodes are tried only after repeated
	 * Errors. It then writes the rotated JPEG over the same path and recycles the decoded source.
	 * rotateState 0 leaves the file untouched; 1, 2 and 3 mean 90, 180 and 270 degrees as produced
	 * by orientation2RotateType.
	 */
	public static void bmpRotate2file(String fileName, int rotateState,
			int quality) throws Exception {

		if (rotateState != 0) {
			Bitmap srcBitmap = Util.file2bitmap_s(fileName, 0);
			Util.bmpRotate2file(srcBitmap, fileName, rotateState, quality);
			srcBitmap.recycle();
		}

	}

	/**
	 * Writes srcBitmap rotated by rotateState quarter turns to fileName as JPEG at the given
	 * quality, then recycles the rotated copy; srcBitmap itself stays with the caller. A
	 * rotateState outside 0-3 throws before any bitmap is created, and 0 does nothing.
	 */
	public static void bmpRotate2file(Bitmap srcBitmap, String fileName, int rotateState, int quality) throws Exception {
		if (rotateState != 0) {
			Matrix aMatrix = new Matrix();
			float degrees;
			// rotateState 0, 1, 2 and 3 map to 0, 90, 180 and 270 degrees; any other value raises
			// an Exception whose message carries the value.
			switch (rotateState) {
			case 0:
				degrees = 0f;
				break;
			case 1:
				degrees = 90f;
				break;
			case 2:
				degrees = 180f;
				break;
			case 3:
				degrees = 270f;
				break;
			default:
				throw new Exception("bmpRotate2file - 引数エラー rotateState:" + rotateState);
			}

			aMatrix.setRotate(degrees);

			Bitmap dstBitmap = null;
			float scaleW = 1.0f;
			float scaleH = 1.0f;

			// Up to ten attempts to build the rotated bitmap. After an Error the scale factor
			// drops by 0.1, and because postScale multiplies onto the matrix already built, the
			// shrink compounds: total scale 1.0, then 0.9, then 0.72 (0.9 × 0.8), then 0.504 (×
			// 0.7), so output dimensions fall quickly with each retry.
			for (int i = 0; i < 10; i++) {
				try {
					aMatrix.postScale(scaleW, scaleH);
					// filter false uses nearest-neighbour sampling, so any downscaling from the
					// retry path is not smoothed. With a 90 or 270 degree matrix the new bitmap
					// has width and height swapped relative to the source.
					dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
							srcBitmap.getWidth(), srcBitmap.getHeight(),
							aMatrix, false);

				} catch (Error e) {
				}

				// 成功
				if (dstBitmap != null) {
					break;
				}

				// 失敗 再度リトライ
				scaleW -= 0.1f;
				scaleH -= 0.1f;
			}

			// The rotated copy is owned by this method: written as JPEG, then recycled here.
			Util.bmp2file(dstBitmap, fileName, quality);
			dstBitmap.recycle();
		}
	}

	/**
	 * Same rotation and shrinking retry as the file-writing overload, but the rotated bitmap is
	 * returned instead of saved, and quality is not used. With rotateState 0 the very same source
	 * instance comes back, so callers must not recycle both result and source in that case. When
	 * all ten attempts throw, the result is null.
	 */
	public static Bitmap bmpRotate2file(Bitmap srcBitmap, int rotateState, int quality) throws Exception {
		if (rotateState != 0) {
			Matrix aMatrix = new Matrix();
			float degrees;
			switch (rotateState) {
			case 0:
				degrees = 0f;
				break;
			case 1:
				degrees = 90f;
				break;
			case 2:
				degrees = 180f;
				break;
			case 3:
				degrees = 270f;
				break;
			default:
				throw new Exception("bmpRotate2file - 引数エラー rotateState:" + rotateState);
			}

			aMatrix.setRotate(degrees);

			Bitmap dstBitmap = null;
			float scaleW = 1.0f;
			float scaleH = 1.0f;

			for (int i = 0; i < 10; i++) {
				try {
					aMatrix.postScale(scaleW, scaleH);
					dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
							srcBitmap.getWidth(), srcBitmap.getHeight(),
							aMatrix, false);

				} catch (Error e) {
				}

				// 成功
				if (dstBitmap != null) {
					break;
				}

				// 失敗 再度リトライ
				scaleW -= 0.1f;
				scaleH -= 0.1f;
			}
			return dstBitmap;
		}

		return srcBitmap;
	}

	/**
	 * Converts an EXIF orientation tag into the rotateState code used by bmpRotate2file. Only the
	 * three pure rotations map to 1, 2 or 3. Normal, undefined and the mirrored orientations all
	 * give 0, so mirrored images are left as they are.
	 */
	public static int orientation2RotateType(int orientation) {

		// orientation → 回転種別
		// 6 --> 1 (90)
		// 3 --> 2 (180)
		// 8 --> 3 (270)

		int res = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_270:
			res = 3;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			res = 1;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			res = 2;
			break;
		}
		return res;
	}

	/**
	 * 画像ファイルをビットマップに変換します。<br>
	 *
	 * @param fileName
	 *            画像ファイル名
	 * @param quality
	 *            縮小率
	 */
	public static Bitmap file2bitmap(String fileName, int quality) {
		// inSampleSize is passed straight through: values of 1 or less decode at full size, 2
		// halves each dimension, and the decoder rounds other values down to a power of two. A
		// missing or undecodable file gives null, and an OutOfMemoryError reaches the caller.
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = quality;
		bitmap = BitmapFactory.decodeFile(fileName, options);
		return bitmap;
	}

	/**
	 * Retrying variant of file2bitmap: up to ten decodes, with inSampleSize raised by one after
	 * each null result or swallowed Error. Starting from 0 the attempts use 0, 1, 2, 3 and so on,
	 * and since 0 and 1 both mean full size the first two attempts decode identically. A missing
	 * file is also tried ten times and ends as null.
	 */
	public static Bitmap file2bitmap_s(String fileName, int quality) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = quality;

		for (int i = 0; i < 10; i++) {

			try {
				bitmap = BitmapFactory.decodeFile(fileName, options);

			} catch (Error e) {

			}

			if (bitmap != null) {
				break;
			}

			options.inSampleSize += 1;
		}

		return bitmap;
	}

	/**
	 * ファイルをバイナリデータとして取得します。<br>
	 *
	 * @param fileName
	 *            読込ファイル名
	 * @return バイナリデータ[バイト配列]
	 */
	public static byte[] file2data(String fileName) {

		// Reads the whole file into memory in 1 KB chunks. Any failure, including a missing file,
		// is swallowed and yields null, so null means unreadable, while an empty file gives a
		// zero-length array.
		byte[] data = null;
		byte[] w = new byte[1024];
		int size;

		FileInputStream fin = null;
		ByteArrayOutputStream out = null;

		try {
			fin = new FileInputStream(fileName);

			out = new ByteArrayOutputStream();

			while (true) {

				size = fin.read(w);
				// read returns -1 at end of file and never 0 for a non-empty buffer, so the <= 0
				// test ends the loop only at EOF.
				if (size <= 0)
					break;
				out.write(w, 0, size);
			}

			fin.close();
			out.close();

			// A ByteArrayOutputStream keeps its contents after close, so toByteArray still returns
			// everything read; the second close in finally has no further effect.
			data = out.toByteArray();

		} catch (Exception e) {
		} finally {
			if (fin != null) try {
				fin.close();
			} catch (Exception e) {
			}
			if (out != null) try {
				out.close();
			} catch (Exception e) {
			}
		}

		return data;

	}

	/**
	 * URLを文字列として取得します。<br>
	 *
	 * @param path
	 *            読込URL
	 * @return 文字列
	 */
	public static String http2str(String path) throws Exception {

		// new String(byte[]) decodes with the platform default charset, UTF-8 on Android,
		// regardless of the charset the server declares.
		byte[] w = http2data(path);

		return (new String(w));

	}

	/**
	 * URLをバイナリデータとして取得します。<br>
	 *
	 * @param path
	 *            読込URL
	 * @return バイナリデータ[バイト配列]
	 */
	public static byte[] http2data(String path) throws Exception {

		// Plain GET that returns the whole response body. Only spaces in the path become %20;
		// other characters must already be encoded by the caller. Exceptions are not caught here:
		// getInputStream throws an IOException (FileNotFoundException for 404) on an HTTP error
		// status, and that reaches the caller after finally has released the connection and
		// streams.
		byte[] data = null;
		byte[] w = new byte[1024];
		int size;

		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			URL url = new URL(path.replace(" ", "%20"));
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			// Only the connect phase is bounded here; no read timeout is configured on this
			// connection.
			c.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
			c.connect();

			in = c.getInputStream();
			out = new ByteArrayOutputStream();

			while (true) {
				size = in.read(w);
				if (size <= 0)
					break;
				out.write(w, 0, size);
			}

			out.close();
			in.close();
			c.disconnect();

			data = out.toByteArray();

		} finally {

			try {
				if (c != null)
					c.disconnect();
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception err) {

			}
		}

		return data;
	}

	/**
	 * URLをバイナリデータとして取得します。<br>
	 *
	 * @param path
	 *            読込URL
	 * @return バイナリデータ[バイト配列]
	 */
	public static byte[] http2data(String path, HttpEntity entes,
			BasicClientCookie bc) throws Exception {

		// POST through Apache HttpClient with an optional request entity and a session cookie,
		// returning the response body bytes. A new client is created per call and its connection
		// manager is shut down in the inner finally, so no connection is reused between calls.
		byte[] data = null;
		byte[] w = new byte[1024];
		int size;

		InputStream in = null;
		ByteArrayOutputStream baOut = null;
		OutputStream out = null;

		try {
			DefaultHttpClient hc = new DefaultHttpClient();
			HttpPost hp = new HttpPost();

			hp.setURI(new URI(path.replace(" ", "%20")));

			HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);
			// Socket (read) timeout of 30 seconds on top of the 10-second connect timeout.
			HttpConnectionParams.setSoTimeout(hc.getParams(), 30000);
			if (entes != null) {
				hp.setEntity(entes);
			}

			// セッションクッキー
			CookieStore cookieStore = hc.getCookieStore();
			// The cookie joins the client's own store and is sent only when its domain and path
			// match the request URI under the client's cookie rules; setCookieStore puts back the
			// same store instance.
			cookieStore.addCookie(bc);
			hc.setCookieStore(cookieStore);

			HttpResponse httpres = null;

			try {

				httpres = hc.execute(hp);

				HttpEntity entity = httpres.getEntity();

				// When the original entity is not repeatable, BufferedHttpEntity reads the whole
				// response into memory, so the body has been fully received before the copy loop
				// starts.
				BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(
						entity);

				in = new BufferedInputStream(
						bufferedHttpEntity.getContent());

				baOut = new ByteArrayOutputStream();
				// out wraps baOut with a 1 KB buffer. The inner finally closes out, which flushes
				// its last bytes into baOut, and only afterwards is baOut read at the toByteArray
				// call, so that ordering is what makes the returned array complete.
				out = new BufferedOutputStream(baOut, 1024);
				while (true) {
					size = in.read(w);
					if (size <= 0)
						break;
					out.write(w, 0, size);
				}

			} catch (Exception e) {
				throw e;
			} finally {
				if (in != null) in.close();
				if (out != null) out.close();
				if (baOut != null) baOut.close();
				if (hc != null) hc.getConnectionManager().shutdown();
			}
			data = baOut.toByteArray();

		} finally {

			try {
				if (in != null) in.close();
				if (out != null) out.close();
				if (baOut != null) baOut.close();
			} catch (Exception err) {

			}
		}

		return data;
	}

	 /**
	  * Sends each map entry as a multipart/form-data text field through append_string, ends the
	  * body with append_final and returns the raw response body. HashMap iteration order is
	  * unspecified, so the fields reach the server in no fixed order. A null map throws
	  * NullPointerException before anything is written, and every exception is rethrown after
	  * finally releases the connection.
	  */
	 public static byte[] http2data(String path, HashMap<String, String> data) throws Exception {
    		byte[] res = null;

	    	byte[] w = new byte[1024];
	        int size;

	        HttpURLConnection httpConnect = null;
	        InputStream in = null;
	        ByteArrayOutputStream out = null;

	        try {
	            URL url;
	            url = new URL(path.replace(" ", "%20"));

	            httpConnect = (HttpURLConnection) url.openConnection();

	            //通信の設定
	            httpConnect.setRequestMethod("POST");
	            httpConnect.setDoOutput(true);
	            httpConnect.setDoInput(true);
	            httpConnect.setUseCaches(false);

	            // Content-Type must name the same boundary that append_string and append_final
	            // write, which is why both read the one constant.
	            httpConnect.setRequestProperty(CONTENT_TYPE, MULTIPART_BOUNDARY + Util.boundary);

	            httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);	// コネクションタイムアウト

	            // getOutputStream opens the connection, so all request headers have to be set
	            // before this line; the connect() call further down is then a no-op.
	            DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

	            for (Map.Entry<String, String> kv : data.entrySet()) {

	                //キーの取得
	                String key = kv.getKey();
	                //値の取得
	                String value = kv.getValue();

	               append_string(os, key, value);

	            }

	            // The closing boundary has to follow the last field, otherwise the body is not a
	            // complete multipart message.
	            append_final(os);

	            httpConnect.connect();

	            in = httpConnect.getInputStream();

	            out = new ByteArrayOutputStream();

	            while (true) {
	                size = in.read(w);
	                if (size <= 0)
	                    break;
	                out.write(w, 0, size);
	            }

	            out.close();
	            in.close();

	            httpConnect.disconnect();

	            res = out.toByteArray();

	        } catch (Exception e) {
	        	throw e;

	        } finally {

	            try {
	                if (httpConnect != null) httpConnect.disconnect();
	                if (in != null) in.close();
	                if (out != null) out.close();

	            } catch (Exception err) {

	            }

	        }

	        return res;

	    }

	 /**
	  * Same multipart POST as the previous overload, plus the session cookie sent as a raw
	  * "Cookie: name=value" header. The cookie's domain, path and expiry are not consulted, so it
	  * goes to whatever host the URL names. A null bc throws NullPointerException before the
	  * request is sent.
	  */
	 public static byte[] http2data(String path, HashMap<String, String> data,
						BasicClientCookie bc) throws Exception {
			byte[] res = null;

	    	byte[] w = new byte[1024];
	        int size;

	        HttpURLConnection httpConnect = null;
	        InputStream in = null;
	        ByteArrayOutputStream out = null;

	        try {
	            URL url;
	            url = new URL(path.replace(" ", "%20"));

	            httpConnect = (HttpURLConnection) url.openConnection();

	            //通信の設定
	            httpConnect.setRequestMethod("POST");
	            httpConnect.setDoOutput(true);
	            httpConnect.setDoInput(true);
	            httpConnect.setUseCaches(false);

	            httpConnect.setRequestProperty(CONTENT_TYPE, MULTIPART_BOUNDARY + boundary);
	            httpConnect.setRequestProperty("Cookie",bc.getName()+"="+bc.getValue());

	            httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);	// コネクションタイムアウト

	            DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

	            for (Map.Entry<String, String> kv : data.entrySet()) {

	                //キーの取得
	                String key = kv.getKey();
	                //値の取得
	                String value = kv.getValue();

	               append_string(os, key, value);

	            }

	            append_final(os);

	            httpConnect.connect();

	            in = httpConnect.getInputStream();

	            out = new ByteArrayOutputStream();

	            while (true) {
	                size = in.read(w);
	                if (size <= 0)
	                    break;
	                out.write(w, 0, size);
	            }

	            out.close();
	            in.close();

	            httpConnect.disconnect();

	            res = out.toByteArray();

	        } catch (Exception e) {
	        	throw e;

	        } finally {

	            try {
	                if (httpConnect != null) httpConnect.disconnect();
	                if (in != null) in.close();
	                if (out != null) out.close();

	            } catch (Exception err) {

	            }

	        }

	        return res;

	    }


	/**
	 * ファイルをデータとして取得します。<br>
	 *
	 * @param path
	 *            読込URL
	 * @param filepath
	 *            書込パス
	 * @return 書込パス
	 */
	public static String http2filedata(String path, String filepath) throws Exception {

		// Downloads a GET response straight to filepath through in2file and returns filepath, so
		// the body is never held in memory. An existing file is overwritten, a failed transfer can
		// leave a partial file, and exceptions, including an HTTP error status from
		// getInputStream, reach the caller.
		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			URL url = new URL(path.replace(" ", "%20"));
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
      c.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
			c.connect();

			in = c.getInputStream();

		    // in2file closes in itself; the later close calls repeat it, which Closeable allows
		    // without effect.
		    in2file(in, filepath);

			in.close();
			c.disconnect();

		} finally {

			try {
				if (c != null) c.disconnect();
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception err) {

			}

		}

		return filepath;

	}

	/**
	 * ファイルをデータとして取得します。<br>
	 *
	 * @param path
	 *            読込URL
	 * @param filepath
	 *            書込パス
	 * @return 書込パス
	 */
	public static String http2filedata(String path, String filepath, HttpEntity entes,
			BasicClientCookie bc) throws Exception {

		// POST variant of http2filedata using Apache HttpClient, an optional entity and the
		// session cookie, with 10 s connect and 30 s socket timeouts. DefaultHttpClient returns a
		// response for any status code, so an error page from the server is written to filepath
		// like a normal body.
		InputStream in = null;

		  DefaultHttpClient hc = new DefaultHttpClient();
	      HttpPost hp = new HttpPost();
	      hp.setURI(new URI(path.replace(" ", "%20")));

	      HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);
	      HttpConnectionParams.setSoTimeout(hc.getParams(), 30000);
	      if(entes!=null){
	      	hp.setEntity(entes);
	      }

	       //セッションクッキー
	          CookieStore cookieStore = hc.getCookieStore();
	          cookieStore.addCookie(bc);
	          hc.setCookieStore(cookieStore);

	       //HttpResponse結果取得

	          HttpResponse httpres;
	          try {
					 httpres = hc.execute(hp);
					 in = httpres.getEntity().getContent();
					  in2file(in, filepath);
			} catch (Exception e) {
				throw e;
			}
	          finally{
	        	  if (in != null) in.close();
	        	  // Shutting down the connection manager closes the underlying connection; the
	        	  // client is not used again.
	        	  if (hc != null) hc.getConnectionManager().shutdown();
	          }

		return filepath;

	}

	/**
	 * 入力ストリームをファイルデータへ変換します。<br>
	 *
	 * @param in
	 *            入力ストリーム
	 * @param filepath
	 *            書込パス
	 */
	public static void in2file(InputStream in, String filepath) throws Exception {

		// Copies the stream to filepath in 1 KB chunks, creating or truncating the file. Both
		// streams are closed on success and on failure, so the caller's InputStream is consumed
		// and closed by this call, and errors are rethrown to the caller.
		byte[] w = new byte[1024];
		int size;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filepath);

			while (true) {
				size = in.read(w);
				if (size <= 0)
					break;
				out.write(w, 0, size);
			}

			out.close();
			in.close();

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception err) {
			}
		}

	}

	/**
	 * URLと文字列を指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @return 文字列
	 */
	public static String Update(String uri) {
		// POST with no body through Apache HttpClient, returning the response text. Any failure is
		// caught and its message returned in place of a reply, so error text, or null when the
		// exception has no message, arrives through the same String as a server response. Only the
		// 10 s connect timeout is set.
		String res;
		int resChar;

		URI u;

		HttpClient hc;
		HttpPost hp;
		HttpResponse httpres;

		try {

			hc = new DefaultHttpClient();
			hp = new HttpPost();

			u = new URI(uri.replace(" ", "%20"));

			hp.setURI(u);
			HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);

            //HttpResponse結果取得
			httpres = hc.execute(hp);
			InputStream in = httpres.getEntity().getContent();
			// Without a charset the reader uses the platform default, UTF-8 on Android; the body
			// is appended one char at a time.
			InputStreamReader isr = new InputStreamReader(in);

			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			while (true) {
				resChar = isr.read();
				if (resChar == -1) {
					break;
				}
				sb.append((char) resChar);
			}
			res = sb.toString();

		} catch (Exception e) {
			res = e.getMessage();
		}

		return res;

	}

	/**
	 * URL
	 *
	 * @param uri
	 *            URL
	 * @return 受信文字列
	 */
	public static String Update(String uri, BasicClientCookie bc) {
		// Same as Update(uri), except the session cookie is first placed in the client's cookie
		// store, so it is sent only when its domain and path match the URI.
		String res;
		int resChar;

		URI u;

		DefaultHttpClient hc;
		HttpPost hp;
		HttpResponse httpres;

		try {

			hc = new DefaultHttpClient();

			//セッションクッキー
            CookieStore cookieStore = hc.getCookieStore();
            cookieStore.addCookie(bc);
            hc.setCookieStore(cookieStore);

			HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);

			hp = new HttpPost();

			u = new URI(uri.replace(" ", "%20"));

			hp.setURI(u);

            //HttpResponse結果取得
			httpres = hc.execute(hp);
			InputStream in = httpres.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(in);

			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			while (true) {
				resChar = isr.read();
				if (resChar == -1) {
					break;
				}
				sb.append((char) resChar);
			}
			res = sb.toString();

		} catch (Exception e) {
			res = e.getMessage();
		}

		return res;

	}

	/**
	 * ファイルを指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @param targetFile
	 *            送信ファイル
	 * @return 応答文字列
	 */
	public static String Update(String uri, String targetFile) {
		// Uploads one file as a hand-written multipart/form-data POST under the field name
		// "upfile", always labelled image/pjpeg whatever the file holds, and returns the response
		// text. Nothing is thrown: an Error becomes "OutOfMemoryError: <path>", and exceptions
		// become text prefixed "MalformedError URL: ", "IOError: " or "Error: ". Spaces in uri are
		// not escaped here.
		String res;

		// Same text as the boundary field; the header below and every delimiter in the body must
		// use this exact string.
		String bnd = "abcdrghijklmnopqrstuvwxyzabcdefghijklmn";

		byte[] byteData = new byte[128];
		int wLength;

		FileInputStream inps;
		OutputStream op;
		HttpURLConnection con;
		StringBuffer sb;

		try {

		    // 送信ファイル
			inps = new FileInputStream(targetFile);

			con = (HttpURLConnection) new URL(uri).openConnection();


			// //// 接続情報を設定 ///////////////////////////
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// Set before getOutputStream, which opens the connection and fixes the headers.
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + bnd);
			con.setConnectTimeout(CONNECT_TIMEOUT_MILLS);

			// //// データ送信 ///////////////////////////
			op = con.getOutputStream();

			// ////// データをセット ////////////////////////
			// ヘッダー部 ////////

			sb = new StringBuffer();
			// For targetFile "/a/b.jpg" the header chunks written here form
			// "--<bnd>\r\nContent-Disposition:
			// form-data;name=\"upfile\";filename=\"b.jpg\"\r\nContent-Type:image/pjpeg\r\n\r\n",
			// followed by the file bytes; getBytes uses the default charset, so a non-ASCII file
			// name goes out UTF-8 encoded.
			sb.append("--");
			sb.append(bnd);
			sb.append("\r\n");
			op.write(sb.toString().getBytes());
			op.write("Content-Disposition: form-data;".getBytes());

			op.write("name=\"upfile\";".getBytes());

			// 実際のファイル名を取得
			 op.write(("filename=\"" + getFileName(targetFile)
	      						+ "\"\r\n").getBytes());

			op.write("Content-Type:image/pjpeg\r\n".getBytes());
			op.write("\r\n".getBytes());

			// Copies the file 128 bytes at a time straight into the request stream, so the file is
			// never fully loaded.
			while ((wLength = inps.read(byteData)) != -1) {
				op.write(byteData, 0, wLength);
			}

			// フッター部 ////////
			op.write("\r\n".getBytes());
			// The CRLF just written ends the file data; then the closing delimiter "--<bnd>--"
			// follows, with no trailing CRLF, which multipart permits.
			sb.setLength(0);
			sb.append("--");
			sb.append(bnd);
			sb.append("--");
			op.write(sb.toString().getBytes());

			// ////// ファイルを閉じる ////////////////////////
			inps.close();
			// Closing the output stream completes the request body; the reply can be read only
			// after that.
			op.close();

			// ////// レスポンス ////////////////////////
			con.connect();

			// getInputStream waits for the reply and throws IOException on an HTTP error status,
			// which the catch below turns into "IOError: ..." text.
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);

			sb.setLength(0);
			while (true) {
				int resChar = isr.read();
				if (resChar == -1) {
					break;
				}
				sb.append((char) resChar);
			}

			// 戻り値を設定
			res = sb.toString();

			// ////// デバッグ用 ////////////////////////
	        Log.i("MSG_OK", con.getResponseCode() + " "
					+ con.getResponseMessage());

			// ////// ここまで ////////////////////////
			is.close();
			con.disconnect();


		}catch (Error e) {

			// Any Error lands here and is reported with this fixed text plus the file path.
			res = "OutOfMemoryError: " + targetFile;


		}
		catch (MalformedURLException mue) {
	        res = "MalformedError URL: " + mue.getMessage();
	    }
	    catch (IOException ioe) {// Connection refused （サーバー側がOFFライン等の場合）
	        res = "IOError: " + ioe.getMessage();
	    }
	    catch (Exception e) {
	        res = "Error: " + e.getMessage();
	    }

		return res;

	}

	/**
	 * Instance method, so a Util object is needed to call it. It posts bytedata as a single
	 * "upfile" part with file name "test.jpg" and type image/pjpeg, logs the reply, and swallows
	 * every exception, so the caller learns nothing about the outcome.
	 */
	public void Update(String uri, byte[] bytedata) {
		String bnd = "abcdrghijklmnopqrstuvwxyzabcdefghijklmn";

		OutputStream op;
		HttpURLConnection con;
		URL url;
		StringBuffer sb;

		try {

			url = new URL(uri);
			// HttpURLConnection接続の場合
			con = (HttpURLConnection) url.openConnection();

			// //// 接続情報を設定 ///////////////////////////
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + bnd);
			// Only the connect phase is bounded; writing and reading the reply have no timeout set
			// here.
			con.setConnectTimeout(CONNECT_TIMEOUT_MILLS);

			// //// データ送信 ///////////////////////////
			op = con.getOutputStream();

			// ////// データをセット ////////////////////////
			// ヘッダー部 ////////

			sb = new StringBuffer();
			sb.append("--");
			sb.append(bnd);
			sb.append("\r\n");
			op.write(sb.toString().getBytes());
			op.write("Content-Disposition: form-data;".getBytes());

			op.write("name=\"upfile\";".getBytes());

			op.write("filename=\"test.jpg\"\r\n".getBytes());
			op.write("Content-Type:image/pjpeg\r\n".getBytes());
			op.write("\r\n".getBytes());

			// The whole payload is written in one call from the array already in memory, unlike
			// the file-based overloads that stream in 128-byte chunks.
			op.write(bytedata);

			// フッター部 ////////
			op.write("\r\n".getBytes());
			sb.setLength(0);
			sb.append("--");
			sb.append(bnd);
			sb.append("--");
			op.write(sb.toString().getBytes());

			// ////// ストリームを閉じる ////////////////////////
			op.close();

			// ////// レスポンス ////////////////////////
			con.connect();

			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);

			sb.setLength(0);
			while (true) {
				int c = isr.read();
				if (c == -1) {
					break;
				}
				sb.append((char) c);
			}

			// ////// デバッグ用 ////////////////////////
			if (sb.length() > 0) {
				// The reply body is logged at error level with an empty tag, and the status line
				// is printed to System.err.
				Log.e("", sb.toString());

			}

			// ////// ここまで ////////////////////////
			System.err.println("【応答コード】 " + con.getResponseCode() + " "
					+ con.getResponseMessage());

			is.close();
			con.disconnect();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

	}

	/**
	 * ファイルを指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 * 			 URI
	 * @param targetFile
	 * 			送信ファイル
	 * @return 応答文字列
	 */
	public static String Update(String uri, String targetFile,
										BasicClientCookie bc) {
		// Same single-file upload as Update(uri, targetFile), with caching disabled and the
		// session cookie sent as a raw "Cookie: name=value" header. Failures are returned with the
		// same prefixes, so a null bc becomes "Error: " text because its NullPointerException is
		// caught inside the try.
		String res;

		String bnd = "abcdrghijklmnopqrstuvwxyzabcdefghijklmn";

		byte[] byteData = new byte[128];
		int wLength;

		FileInputStream inps;
		OutputStream op;
		HttpURLConnection con;
		StringBuffer sb;

		try {

			// 送信ファイル
			inps = new FileInputStream(targetFile);

			con = (HttpURLConnection) new URL(uri).openConnection();



			// //// 接続情報を設定 ///////////////////////////
			con.setRequestMethod("POST");
			//接続に使用する URL の通信を入出力に使用する
			con.setDoInput(true);
			con.setDoOutput(true);
			//キャッシュの使用を無視する
			con.setUseCaches(false);
			//マルチパートで Union
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bnd);
			//コネクションタイムアウトの設定（10秒）
			con.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
			//セッションクッキー
			String cookie = bc.getName() + "=" + bc.getValue();
			// The raw header bypasses any cookie store, so the value goes out exactly as
			// name=value whatever the cookie's domain or expiry.
			con.setRequestProperty("Cookie",cookie);

			// 　////// データ送信 ///////////////////////////
			op = con.getOutputStream();

			// ////// データをセット ////////////////////////
			// ヘッダー部 ////////

			sb = new StringBuffer();
			sb.append("--");
			sb.append(bnd);
			sb.append("\r\n");
			op.write(sb.toString().getBytes());
			op.write("Content-Disposition: form-data;".getBytes());

			op.write("name=\"upfile\";".getBytes());

			// 実際のファイル名を取得
            op.write(("filename=\"" + getFileName(targetFile)
      						+ "\"\r\n").getBytes());
			op.write("Content-Type:image/pjpeg\r\n".getBytes());
			op.write("\r\n".getBytes());

			while ((wLength = inps.read(byteData)) != -1) {
				op.write(byteData, 0, wLength);
			}



			// フッター部 ////////
			op.write("\r\n".getBytes());
			sb.setLength(0);
			sb.append("--");
			sb.append(bnd);
			sb.append("--");
			op.write(sb.toString().getBytes());

			// ////// ファイルを閉じる ////////////////////////
			inps.close();
			op.close();

			// ////// レスポンス ////////////////////////

			con.connect();


			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);

			sb.setLength(0);
			while (true) {
				int resChar = isr.read();
				if (resChar == -1) {
					break;
				}
				sb.append((char) resChar);
			}

			// 戻り値を設定
			res = sb.toString();

			// ////// デバッグ用 ////////////////////////
			Log.i("MSG_OK", con.getResponseCode() + " "
												+ con.getResponseMessage());

			// ////// ここまで ////////////////////////
			is.close();
			con.disconnect();


		}catch (Error e) {

			res = "OutOfMemoryError: " + targetFile;


		}
		catch (MalformedURLException mue) {
		    res = "MalformedError URL: " + mue.getMessage();
		}
		catch (IOException ioe) {// Connection refused （サーバー側がOFFライン等の場合）
		    res = "IOError: " + ioe.getMessage();
		}
		catch (Exception e) {
		    res = "Error: " + e.getMessage();
		}

		return res;

	}

	/**
	 * パラメータを指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @param data
	 *            送信パラメータ
	 * @return 応答文字列
	 */
	public static String Update(String uri, HashMap<String, String> data,
			BasicClientCookie bc) {

		// Sends data as multipart text fields with the raw session cookie header and returns the
		// response text, or on any exception its message. With data null no body is written even
		// though the multipart Content-Type is declared, so the POST goes out empty.
		InputStream is = null;
		InputStreamReader isr = null;
		String  res;
		HttpURLConnection httpConnect = null;
		try{
			URL url  = new URL(uri);
      httpConnect = (HttpURLConnection) url.openConnection();
      httpConnect.setRequestMethod("POST");
      httpConnect.setDoOutput(true);
      httpConnect.setDoInput(true);
      httpConnect.setUseCaches(false);

      httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
      // Request headers must all be set before getOutputStream or connect, which both open the
      // connection.
      httpConnect.setRequestProperty("Content-Type", MULTIPART_BOUNDARY + boundary);
      //セッションクッキー
      httpConnect.setRequestProperty("Cookie",bc.getName()+"="+bc.getValue());

      //リクエストパラメータ送信
      if( data != null ){
          DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

          for (Map.Entry<String, String> kv : data.entrySet()) {

              //キーの取得
              String key = kv.getKey();
              //値の取得
              String value = kv.getValue();

              append_string(os, key, value);

          }
          append_final(os);
      }

      // When a body was written the connection is already open and this does nothing; with data
      // null this is the call that opens it.
      httpConnect.connect();

      is = httpConnect.getInputStream();
      isr = new InputStreamReader(is);
      StringBuffer sb = new StringBuffer();
	    sb.setLength(0);
	    while (true) {
	          int resChar = isr.read();
	          if (resChar == -1) {
	              break;
	          }
	          sb.append((char) resChar);
	     }
	     res = sb.toString();
	     Log.d("getDataXml_ret", res);
		}catch(Exception e){
			res = e.getMessage();

		}finally {

          try {
          	if (httpConnect != null) httpConnect.disconnect();
          	if (is != null) is.close();
          	if (isr != null) isr.close();

          } catch (Exception err) {

          }
        }
		return res;
	}

	/**
	 * ファイルを指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @param targetFile
	 *            送信ファイル
	 * @return 応答文字列
	 */
	public static String Update(String uri, HashMap<String, String> data,
			String targetFile, BasicClientCookie bc) {
		// Combined upload in one multipart body: the text fields from data (skipped when null),
		// then the file part from append_file, then the closing boundary, with the raw session
		// cookie header. A missing target file makes append_file throw, and its message is
		// returned like any other failure.
		InputStream is = null;
		InputStreamReader isr = null;
		String  res;
		HttpURLConnection httpConnect = null;
		try{
			URL url  = new URL(uri);
            httpConnect = (HttpURLConnection) url.openConnection();
            httpConnect.setRequestMethod("POST");
            httpConnect.setDoOutput(true);
            httpConnect.setDoInput(true);
            httpConnect.setUseCaches(false);
            httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
            httpConnect.setRequestProperty("Content-Type", MULTIPART_BOUNDARY + boundary);
            //セッションクッキー
            httpConnect.setRequestProperty("Cookie",bc.getName()+"="+bc.getValue());

            // The output stream is opened unconditionally because the file part is always written,
            // even when data is null.
            DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

            //リクエストパラメータ送信
            if( data != null ){
	            for (Map.Entry<String, String> kv : data.entrySet()) {
	                //キーの取得
	                String key = kv.getKey();
	                //値の取得
	                String value = kv.getValue();
	                append_string(os, key, value);
	            }
            }

            //ファイル送信
            append_file(os , targetFile);

            append_final(os);

            httpConnect.connect();

            is = httpConnect.getInputStream();
            isr = new InputStreamReader(is);
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            while (true) {
                  int resChar = isr.read();
                  if (resChar == -1) {
                      break;
                  }
                  sb.append((char) resChar);
            }
            res = sb.toString();
            // getResponseCode after the body has been read returns the status already received; no
            // second request is made.
            Log.i("MSG_OK", httpConnect.getResponseCode() + " " + httpConnect.getResponseMessage());

		}catch(Exception e){

				res = e.getMessage();



		} finally {

                try {
                	if (httpConnect != null) httpConnect.disconnect();
                	if (is != null) is.close();
                	if (isr != null) isr.close();

                } catch (Exception err) {

                }
          	}

		return res;


	}

	/**
	 * URLと文字列を指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @return 文字列
	 */
	public static String UpdatePost(String uri, HttpEntity entes)
			throws Exception {

		// POST of an optional Apache entity with 10 s connect and 10 s socket timeouts, returning
		// the response text. Request failures become their message, but an exception thrown while
		// closing the streams in finally escapes through the throws clause. The connection manager
		// is shut down on every path.
		String res;

		HttpResponse httpres = null;
		InputStream in = null;
		InputStreamReader isr = null;

		DefaultHttpClient hc = new DefaultHttpClient();

		try {

			HttpPost hp = new HttpPost();
			hp.setURI(new URI(uri.replace(" ", "%20")));

			HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);
            // Socket timeout of 10 seconds, shorter than the 30 seconds used by http2data and
            // getDataXml with an entity.
            HttpConnectionParams.setSoTimeout(hc.getParams(), 10000);
            if(entes!=null){
            	hp.setEntity(entes);
            }


            //HttpResponse結果取得
            httpres = hc.execute(hp);
        	in = httpres.getEntity().getContent();
            isr = new InputStreamReader(in);

            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            while (true) {
                int resChar = isr.read();
                if (resChar == -1) {
                    break;
                }
                sb.append((char) resChar);

            }
            res = sb.toString();

		} catch (Exception e) {
			res = e.getMessage();
		} finally {
			if (in != null) in.close();
			if (isr != null) isr.close();
			hc.getConnectionManager().shutdown();
		}

		return res;
	}

	/**
	 * URLと文字列を指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @return 文字列
	 */
	public static String UpdatePost(String uri, HttpEntity entes, Context context)
			throws Exception {

		// Same POST as the two-argument overload, then saves the first cookie in the client's
		// store to the private "Cookie" SharedPreferences under version, name, value, domain, path
		// and expiryDate. Null fields are stored as "" and the expiry as Date.toString() text.
		// Other cookies are ignored, and when none arrive the preferences keep their earlier
		// values.
		String res;

		HttpResponse httpres = null;
		InputStream in = null;
		InputStreamReader isr = null;


		try{
				DefaultHttpClient hc = new DefaultHttpClient();
				HttpPost hp = new HttpPost();
				hp.setURI(new URI(uri.replace(" ", "%20")));

				HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);
	            HttpConnectionParams.setSoTimeout(hc.getParams(), 10000);
	            if(entes!=null){
	            	hp.setEntity(entes);
	            }

	            //HttpResponse結果取得
	            httpres = hc.execute(hp);

	            // The client's store holds the cookies set by the response just received, because
	            // the store belongs to this new client.
	            CookieStore cookieStore = hc.getCookieStore();

	            //Cookie情報を保存
	            if(cookieStore.getCookies().size() != 0){
	            	// Index 0 is whatever the store lists first; with several Set-Cookie headers,
	            	// which one is saved depends on the store's ordering.
	            	Cookie cookieSession = cookieStore.getCookies().get(0); //Cookie情報を取得
		            SharedPreferences shareCookie = context.getSharedPreferences("Cookie", Context.MODE_PRIVATE); //共有領域の取得
		            SharedPreferences.Editor editCookie = shareCookie.edit(); //書き込み準備
		            editCookie.putInt("version", cookieSession.getVersion());
		            editCookie.putString("name", cookieSession.getName() != null ? cookieSession.getName() : "");
		            editCookie.putString("value", cookieSession.getValue() != null ? cookieSession.getValue() : "");
		            editCookie.putString("domain", cookieSession.getDomain() != null ? cookieSession.getDomain() : "");
		            editCookie.putString("path", cookieSession.getPath() != null ? cookieSession.getPath() : "");
		            editCookie.putString("expiryDate", cookieSession.getExpiryDate() != null ? cookieSession.getExpiryDate().toString() : "");
		            // commit writes synchronously on the calling thread and returns once the
		            // preferences are stored.
		            editCookie.commit();
	            }


	            in = httpres.getEntity().getContent();

	            isr = new InputStreamReader(in);

	            StringBuffer sb = new StringBuffer();
	            sb.setLength(0);
	            while (true) {
	                int resChar = isr.read();
	                if (resChar == -1) {
	                    break;
	                }
	                sb.append((char) resChar);

	            }
	            res = sb.toString();
		}catch (Exception e){
				res = e.getMessage();
		}finally {
        			if (in != null) in.close();
        			if (isr != null) isr.close();

		}

		return res;

	}
/**
 * Multipart field POST through HttpURLConnection that captures cookies by installing a new
 * CookieManager as the process-wide default CookieHandler; HttpURLConnection then records any
 * Set-Cookie headers there. The first captured cookie goes to the "Cookie" preferences like the
 * Apache overload, without the expiryDate key. The handler stays installed after the call, so
 * later HttpURLConnection requests anywhere in the process also store and send cookies through it.
 */
public static String UpdatePost(String uri, HashMap<String, String> data,

		Context context) throws Exception {

	    InputStream is     = null;
	    InputStreamReader isr = null;
	    String  res;
	    HttpURLConnection httpConnect = null;
	    try{

            // ACCEPT_ALL keeps cookies from any host, not only the one that set them.
            CookieManager cm = new CookieManager();
            //インメモリでCookieを受け取るための設定
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            //インメモリでCookie管理を行う設定
            CookieHandler.setDefault(cm);

            URL url  = new URL(uri);
            //HttpURLConnection接続の場合
            httpConnect = (HttpURLConnection) url.openConnection();

            //通信の設定
            httpConnect.setRequestMethod("POST");
            //接続に使用する URL の通信を入出力に使用する
            httpConnect.setDoOutput(true);
            httpConnect.setDoInput(true);
            //キャッシュの使用を無視する
            httpConnect.setUseCaches(false);
            httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);

            //マルチパートで Union
            httpConnect.setRequestProperty("Content-Type", MULTIPART_BOUNDARY + boundary);

            //リクエストパラメータ送信
            DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

            // data is iterated without a null check here; a null map throws NullPointerException,
            // which is returned as its message.
            for (Map.Entry<String, String> kv : data.entrySet()) {
                //キーの取得
            	String key = kv.getKey();
                //値の取得
                String value = kv.getValue();

                append_string(os, key, value);
            }
            append_final(os);

            httpConnect.connect();
            is = httpConnect.getInputStream();

            // The cookies are present once getInputStream has returned, because the response
            // headers have been processed by then.
            java.net.CookieStore cookieStore = cm.getCookieStore(); //Cookie情報の取得

           //Cookie情報を保存
            if(cookieStore.getCookies().size() != 0){
            	HttpCookie cookieSession = cookieStore.getCookies().get(0); //Cookie情報を取得
	            SharedPreferences shareCookie = context.getSharedPreferences("Cookie", Context.MODE_PRIVATE); //共有領域の取得
	            SharedPreferences.Editor editCookie = shareCookie.edit(); //書き込み準備
	            editCookie.putInt("version", cookieSession.getVersion());
	            editCookie.putString("name", cookieSession.getName() != null ? cookieSession.getName() : "");
	            editCookie.putString("value", cookieSession.getValue() != null ? cookieSession.getValue() : "");
	            editCookie.putString("domain", cookieSession.getDomain() != null ? cookieSession.getDomain() : "");
	            editCookie.putString("path", cookieSession.getPath() != null ? cookieSession.getPath() : "");
	            editCookie.commit();
            }

            isr = new InputStreamReader(is);
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            while (true) {
                int resChar = isr.read();
                if (resChar == -1) {
                    break;
                }
                sb.append((char) resChar);
            }
            res = sb.toString();
            Log.d("Update", "result:"+res);

        } catch (Exception e)  {
            res = e.getMessage();
        } finally {


            try {
            	if (httpConnect != null) httpConnect.disconnect();
            	if (is != null) is.close();
            	if (isr != null) isr.close();

            } catch (Exception err) {

            }

        }

	    return res;
	}

	/**
	 * URLと文字列を指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @return 文字列
	 */
	public static String getDataXml(String uri, HttpEntity entes,
			BasicClientCookie bc) throws Exception {

		// Apache POST with an optional entity and the session cookie, 10 s connect and 30 s socket
		// timeouts, returning the response text. ClientProtocolException and IOException are
		// rethrown wrapped in RuntimeException, so unlike Update no error is turned into returned
		// text.
		String res;

		HttpResponse httpres = null;
		InputStream in = null;
		InputStreamReader isr = null;


			DefaultHttpClient hc = new DefaultHttpClient();
			HttpPost hp = new HttpPost();

			hp.setURI(new URI(uri.replace(" ", "%20")));

			HttpConnectionParams.setConnectionTimeout(hc.getParams(), CONNECT_TIMEOUT_MILLS);
            HttpConnectionParams.setSoTimeout(hc.getParams(), 30000);
            if(entes!=null){
            	hp.setEntity(entes);
            }

            //セッションクッキー
            CookieStore cookieStore = hc.getCookieStore();
            cookieStore.addCookie(bc);
            hc.setCookieStore(cookieStore);

            //HttpResponse結果取得
            try {
            	httpres = hc.execute(hp);
            	in = httpres.getEntity().getContent();
                isr = new InputStreamReader(in);


                StringBuffer sb = new StringBuffer();
                sb.setLength(0);
                while (true) {
                    int resChar = isr.read();
                    if (resChar == -1) {
                        break;
                    }
                    sb.append((char) resChar);
                }
                res = sb.toString();

            } catch (ClientProtocolException e) {

                throw new RuntimeException(e);

            } catch (IOException e) {

                throw new RuntimeException(e);

            }
            finally{
	            // The connection manager is shut down before the stream and reader are closed.
	            hc.getConnectionManager().shutdown();
	            if (in != null) in.close();
	            if (isr != null) isr.close();
            }
		return res;

	}

	/**
	 * URLと文字列を指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @return 文字列
	 */
	public static String getDataXml(String uri, HashMap<String, String> data)

	throws Exception {

		// Multipart text fields with no cookie; with data null the POST body is empty. Despite the
		// throws clause, every exception is caught and its message returned.
		InputStream is = null;
		InputStreamReader isr = null;

		String res;
		HttpURLConnection httpConnect = null;
		try {

		    URL url  = new URL(uri);
            httpConnect = (HttpURLConnection) url.openConnection();
            httpConnect.setRequestMethod("POST");
            httpConnect.setDoOutput(true);
            httpConnect.setDoInput(true);
            httpConnect.setUseCaches(false);
            httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
            httpConnect.setRequestProperty("Content-Type", MULTIPART_BOUNDARY + boundary);

			// リクエストパラメータ送信

                if( data != null ){

                    DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

                    for (Map.Entry<String, String> kv : data.entrySet()) {
                        String key = kv.getKey();
                        String value = kv.getValue();
                        append_string(os, key, value);
                    }

                    append_final(os);
                }

                httpConnect.connect();
                is = httpConnect.getInputStream();
                isr = new InputStreamReader(is);
                StringBuffer sb = new StringBuffer();
                sb.setLength(0);
                while (true) {
                      int resChar = isr.read();
                      if (resChar == -1) {
                          break;
                      }
                      sb.append((char) resChar);
                }
                res = sb.toString();
                Log.d("getDataXml", res);

            } catch (Exception e) {

                res = e.getMessage();

            } finally {
                try {
                	if (httpConnect != null) httpConnect.disconnect();
                	if (is != null) is.close();
                	if (isr != null) isr.close();
                } catch (Exception err) {
                }
            }
            return res;

	}

	/**
	 * Same request as getDataXml(uri, data), but cookies are captured through a temporary
	 * process-wide CookieManager and the first one is saved to the "Cookie" preferences, without
	 * the expiryDate key. Unlike UpdatePost(uri, data, context), finally resets the default
	 * CookieHandler to null, so afterwards no HttpURLConnection in the process keeps or sends
	 * cookies automatically. While the call runs, HttpURLConnection requests on other threads use
	 * the same global handler.
	 */
	public static String getDataXml(String uri, HashMap<String, String> data, Context context)
			throws Exception {
		    InputStream is = null;
		    InputStreamReader isr = null;

		    String res;
		    HttpURLConnection httpConnect = null;
			try {


                 CookieManager cm = new CookieManager();
                //インメモリでCookieを受け取るための設定
                cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                //インメモリでCookie管理を行う設定
                CookieHandler.setDefault(cm);

                URL url  = new URL(uri);
                //HttpURLConnection接続の場合
                httpConnect = (HttpURLConnection) url.openConnection();
                //通信の設定
                httpConnect.setRequestMethod("POST");
                //接続に使用する URL の通信を入出力に使用する
                httpConnect.setDoOutput(true);
                httpConnect.setDoInput(true);
                //キャッシュの使用を無視する
                httpConnect.setUseCaches(false);
                httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
                //マルチパートで Union
                httpConnect.setRequestProperty("Content-Type", MULTIPART_BOUNDARY + boundary);

				// リクエストパラメータ送信

                	if( data != null ){

                       DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
                       for (Map.Entry<String, String> kv : data.entrySet()) {
                            String key = kv.getKey();
                            String value = kv.getValue();
                            append_string(os, key, value);
                       }
                      append_final(os);
                	}

                    httpConnect.connect();
                    is = httpConnect.getInputStream();

                    java.net.CookieStore cookieStore = cm.getCookieStore(); //Cookie情報の取得

                    if(cookieStore.getCookies().size() != 0){
                    	// Extra guard on the first element; when it is null nothing is saved, but
                    	// the store size is still logged below.
                    	if( cookieStore.getCookies().get(0) != null ){
	                    	HttpCookie cookieSession = cookieStore.getCookies().get(0); //Cookie情報を取得
				            SharedPreferences shareCookie = context.getSharedPreferences("Cookie", Context.MODE_PRIVATE); //共有領域の取得
				            SharedPreferences.Editor editCookie = shareCookie.edit(); //書き込み準備
				            editCookie.putInt("version", cookieSession.getVersion());
				            editCookie.putString("name", cookieSession.getName() != null ? cookieSession.getName() : "");
				            editCookie.putString("value", cookieSession.getValue() != null ? cookieSession.getValue() : "");
                            editCookie.putString("domain", cookieSession.getDomain() != null ? cookieSession.getDomain() : "");
				            editCookie.putString("path", cookieSession.getPath() != null ? cookieSession.getPath() : "");
				            editCookie.commit();
                    	Log.v("Cookie Info", "Cookie:" + cookieSession.getName());
                    	}

                    }
                    Log.v("Cookie Info", "CookieStore_Size:" + cookieStore.getCookies().size());

                    isr = new InputStreamReader(is);
                    StringBuffer sb = new StringBuffer();
                    sb.setLength(0);
                    while (true) {
                          int resChar = isr.read();
                          if (resChar == -1) {
                              break;
                          }
                          sb.append((char) resChar);
                    }
                    res = sb.toString();
                    Log.d("getDataXml", "result:"+res);

            } catch (Exception e) {

                res = e.getMessage();

            } finally {
                try {

                	if (httpConnect != null) httpConnect.disconnect();
                	if (is != null) is.close();
                	if (isr != null) isr.close();
                	// Shares one try with the close calls, so the handler is reset only if none of
                	// them threw first.
                	CookieHandler.setDefault(null);
                } catch (Exception err) {

                }
            }

            return res;
	}


	/**
	 * URLと文字列を指定して、ＰＯＳＴ通信で送受信します。<br>
	 *
	 * @param uri
	 *            　URI
	 * @return 文字列
	 */
	public static String getDataXml(String uri, HashMap<String, String> data,
			BasicClientCookie bc) throws Exception {

		// Multipart fields with the raw "Cookie: name=value" header. A null map sends an empty
		// body, and any exception, including one from a null bc, comes back as its message.
		InputStream is = null;
		InputStreamReader isr = null;
		String  res;
		HttpURLConnection httpConnect = null;
		try{
			URL url  = new URL(uri);
            httpConnect = (HttpURLConnection) url.openConnection();
            httpConnect.setRequestMethod("POST");
            httpConnect.setDoOutput(true);
            httpConnect.setDoInput(true);
            httpConnect.setUseCaches(false);
            httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
            httpConnect.setRequestProperty("Content-Type", MULTIPART_BOUNDARY + boundary);
            httpConnect.setRequestProperty("Cookie",bc.getName()+"="+bc.getValue());

            //リクエストパラメータ送信
            if( data != null ){

                DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());

                for (Map.Entry<String, String> kv : data.entrySet()) {

                    //キーの取得
                    String key = kv.getKey();
                    //値の取得
                    String value = kv.getValue();

                    append_string(os, key, value);

                }

                append_final(os);
            }

            httpConnect.connect();

            is = httpConnect.getInputStream();
            isr = new InputStreamReader(is);
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            while (true) {
                  int resChar = isr.read();
                  if (resChar == -1) {
                      break;
                  }
                  sb.append((char) resChar);
             }
             res = sb.toString();

             Log.d("getDataXml_ret", res);

        } catch (Exception e) {

            res = e.getMessage();

        } finally {

            try {
            	if (httpConnect != null) httpConnect.disconnect();
            	if (is != null) is.close();
            	if (isr != null) isr.close();

            } catch (Exception err) {

            }
        }

        return res;
	}

	/**
	 * Writes one text field as a multipart part: boundary line, Content-Disposition with the
	 * quoted key, a blank line, the value, then CRLF. For key "id" and value "42" the bytes are
	 * "--<boundary>\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n42\r\n". writeBytes
	 * keeps only the low byte of each char, so keys must be ASCII, while values may hold any text;
	 * a null value throws NullPointerException.
	 */
	private static void append_string(DataOutputStream os, String key,
			String value) throws IOException {
		os.writeBytes(twoHyphens + boundary + lineEnd);
        os.writeBytes("Content-Disposition: form-data; name=" + dq + key + dq + lineEnd + lineEnd);

        // Values are encoded as UTF-8, so a single Japanese character such as "あ" becomes three
        // bytes.
        os.write(value.getBytes("UTF-8"));

        os.writeBytes(lineEnd);
	}

	/**
	 * Writes the file as the "upfile" part: boundary line, Content-Disposition with the file's
	 * last name segment, a Content-Type picked from the extension, a blank line, the raw bytes and
	 * a trailing CRLF. The file is read in 128-byte chunks and always closed, even when a read or
	 * write fails.
	 */
	private static void append_file(DataOutputStream os, String targetFile)
			throws IOException {
		byte[] byteData = new byte[128];
		int wLength;

		String fileType = "";
		int idx;
		// The extension is the text after the last dot, lowercased: "/p/IMG.JPG" gives "jpg",
		// "a.jpeg" gives "jpeg", and a path with no dot gives "". A dot only in a directory name,
		// as in "/d.v2/file", yields "v2/file".
		if ((idx = targetFile.lastIndexOf(".")) != -1) {
			fileType = targetFile.substring(idx + 1).toLowerCase();
		}

		os.writeBytes(twoHyphens + boundary + lineEnd);

        os.writeBytes("Content-Disposition: form-data; name=" + dq + "upfile" + dq + ";");

        os.writeBytes("filename=" + dq + getFileName(targetFile) + dq + lineEnd);

        // Only "jpg" gets image/pjpeg; "jpeg", "pdf" and every other extension are sent as
        // application/octet-stream.
        if (fileType.equals(FILETYPE_JPEG)) {
	          os.writeBytes("Content-Type:image/pjpeg" + lineEnd + lineEnd);
		}else if (fileType.equals(FILETYPE_PDF)){
		    os.writeBytes("Content-Type:application/octet-stream" + lineEnd + lineEnd);
		}else{
		    os.writeBytes("Content-Type:application/octet-stream" + lineEnd + lineEnd);
		}
        // Opened after the part header is written, so a missing file throws after the boundary
        // line has already gone into the body.
        FileInputStream inps = new FileInputStream( targetFile );
        try {
            while ((wLength = inps.read(byteData)) != -1) {
                os.write(byteData, 0, wLength);
            }

            os.writeBytes(lineEnd);
        } finally {
            // ////// ファイルを閉じる ////////////////////////
            inps.close();
        }
	}

	/**
	 * Closing delimiter "--<boundary>--\r\n"; it must be written last, after every append_string
	 * and append_file part.
	 */
	private static void append_final(DataOutputStream os) throws IOException {
		 os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	}

	  /**
	   * Walks the resolved activities in order and returns an AppInfo for the first whose activity
	   * class name equals activityInfoName, or null when none matches or the list is empty. Every
	   * entry up to the match has its label loaded and its icon loaded and resized before the name
	   * comparison.
	   */
	  public static AppInfo getAppInfo(Context context, List<ResolveInfo> queryIntentActivities, String activityInfoName) {
	        final PackageManager pm = context.getPackageManager();

	        AppInfo res = null;
	        ResolveInfo resolveInfo;
	        for (int i = 0; i < queryIntentActivities.size(); ++i) {
	            AppInfo item = new AppInfo();
	            resolveInfo = queryIntentActivities.get(i);
	            item.title = resolveInfo.loadLabel(pm);
	            // setActivity receives the package of the owning application and the activity
	            // class name.
	            item.setActivity(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

	            item.icon = resizeIcon(context, resolveInfo.activityInfo.loadIcon(pm));
	            if (resolveInfo.activityInfo.name.equals(activityInfoName)) {
	            	res = item;
	            	break;
	            }
	        }
	        return res;
	    }

	    /**
	     * Shrinks an icon larger than the platform's app_icon_size dimension (in pixels) while
	     * keeping its aspect ratio; icons that already fit are returned unchanged. Example: a 48
	     * px target and a 96×64 icon give ratio 1.5, the wider side keeps 48 and the height
	     * becomes 48 / 1.5 = 32, so a 48×32 bitmap; a square icon becomes 48×48.
	     */
	    private static Drawable resizeIcon(Context context, Drawable icon) {

	        Resources resources = context.getResources();

	        int width = (int) resources.getDimension(android.R.dimen.app_icon_size);
	        int height = (int) resources.getDimension(android.R.dimen.app_icon_size);
	        int oldWidth = icon.getIntrinsicWidth();
	        int oldHeight = icon.getIntrinsicHeight();

	        // An icon without an intrinsic size reports -1 for both dimensions, fails the
	        // comparison and is returned as it is.
	        if (width > 0 && height > 0 && (width < oldWidth || height < oldHeight)) {
	            float ratio = (float) oldWidth / oldHeight;
	            if (oldWidth > oldHeight) {
	                height = (int) (width / ratio);
	            } else if (oldHeight > oldWidth) {
	                width = (int) (height * ratio);
	            }

	            // Non-opaque icons need an alpha channel, ARGB_8888; opaque ones use the smaller
	            // RGB_565.
	            final Bitmap.Config c = (icon.getOpacity() != PixelFormat.OPAQUE) ?
	                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	            final Bitmap thumb = Bitmap.createBitmap(width, height, c);
	            final Canvas canvas = new Canvas(thumb);
	            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

	            // Bounds are swapped only while drawing at the new size and then restored, because
	            // the same Drawable may be drawn elsewhere with its original bounds.
	            Rect oldBounds = new Rect();
	            oldBounds.set(icon.getBounds());
	            icon.setBounds(0, 0, width, height);
	            icon.draw(canvas);
	            icon.setBounds(oldBounds);
	            // The result is a new BitmapDrawable wrapping the thumbnail, independent of the
	            // passed-in drawable.
	            icon = new BitmapDrawable(thumb);
	        }
	        return icon;
	    }

	    /**
	     * Both log helpers write under one fixed tag, at info and error level respectively.
	     */
	    public static void writeLog(String str) {
	    	Log.i("RoadTourInspection", str);
	    }

	    public static void writeErrorLog(String str) {
	    	Log.e("RoadTourInspection", str);
	    }

	    /**
	     * 指定されたDirectory内のファイルをファイルラベル順に返す。
	     * @param dirFile ソートする対象のDirectory
	     * @return ソートされたファイル一覧
	     */
	    public static File[] listSortedFiles(File dirFile)  {

	      // The assert is evaluated only when assertions are enabled for the runtime.
	      assert dirFile.isDirectory();

	      File[] files= dirFile.listFiles();

	      // Each file is wrapped so that Arrays.sort uses FileWrapper's natural ordering; the sort
	      // is stable, so files that compare equal keep their listFiles order.
	      FileWrapper[] fileWrappers= new FileWrapper[files.length];

	      for (int i= 0; i < files.length; i++)
	        fileWrappers[i]= new FileWrapper(files[i]);

	      Arrays.sort(fileWrappers);

	      File[] sortedFiles= new File[files.length];

	      // Unwraps the sorted wrappers into a new array of the same length.
	      for (int i= 0; i < files.length; i++)
	        sortedFiles[i]= fileWrappers[i].getFile();

	      return sortedFiles;
	    }


	    /**
	     * 端末のモデル名を取得します
	     */
	    public static String getDeviceModel() {
	        // Finds Build.MODEL by scanning Build's declared fields with reflection; the result is
	        // null only when no field named MODEL exists. A failure to read a field is printed and
	        // the scan continues.
	        Field[] fs = Build.class.getDeclaredFields();

	        for (Field f : fs) {
	            f.setAccessible(true);
	            try {
	                if (f.getName().equals("MODEL")) {
	                    return (String) f.get(null);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	        }
	        return null;
	    }

	    public static Bitmap CompareFile(String dateStr,String filepath, byte[] bytedata) {
	        return null;
	    }

	/**
	 * GetBitmapscale
	 * 　ビットマップの縮小率を取得する
	 * @param path
	 * 	　ファイルのパス
	 * @return
	 * 	縮小率
	 */
	public static int GetBitmapscale(String path) {
		// ファイルの情報を取得することだけする。データを読み込まない。
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode: no pixels are allocated, only outWidth and outHeight are filled in.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// 画像サイズ × scaleをbitmapと比較する
		int scaleW = (options.outWidth / 380) + 1;
		// Picks a sample size that fits a 380×420 box: each dimension is divided with integer
		// division and increased by one, and the larger factor wins. Example 3000×4000: 3000/380 =
		// 7 → 8 and 4000/420 = 9 → 10, so 10, which the decoder rounds down to 8. An image smaller
		// than the box gives 1, exactly 380 wide gives 2, and an unreadable file, whose bounds
		// come back as -1, gives 1.
		int scaleH = (options.outHeight / 420) + 1;

		int s = scaleW > scaleH ? scaleW : scaleH;

		return s;
	}
	/**
	 * getFileName
	 * 　パスからファイルの名称を取得する。
	 * @param path
	 * 	　パス
	 * @return
	 * 	　ファイル名・
	 */
	public static String getFileName(String path) {
		// Returns the last path segment: "/sdcard/x/b.jpg" gives "b.jpg", and "/sdcard/x/" gives
		// "x".
		String res = "";
		File file = new File(path);
		res = file.getName();
		return res;
	}

	/**
	 * renameメート
	 * @param srcPath
	 * @param dstPath
	 *
	 */
	public static boolean remaneFile(String srcPath, String dstPath) {

		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);


		// renameTo returns false instead of throwing when the move fails, for example for a
		// missing source or a move across file systems.
		return srcFile.renameTo(dstFile);


	}

	/**
	 * getFileSize
	 *　　ファイルサイズを取得する
	 * @param path
	 * 　　ファイルのパス
	 * @return
	 * 　　ファイルサイズ
	 */
	public static long getFileSize(String path) {
		long res = 0;
		File file = new File(path);
		// File.length gives 0 for a missing file, so 0 does not tell an empty file from an absent
		// one.
		res = file.length();
		return res;
	}

	/**
	 * existsFileメート
	 * @param path
	 * @return
	 * 	有対ないか
	 */
	public static boolean existsFile(String path) {
		// strに入っているファイルが存在するかチェックする
		boolean res = false;

		File file = new File(path);
		// True for directories as well as regular files.
		if (file.exists()) {
			res = true;
		} else {
			res = false;
		}
		return res;

	}
	/**
	 * copyFileメート
	 * @param oldPath
	 * @param newPath
	 * @param isDel
	 * 		コピー後、元ファイル削除するか
	 * @throws IOException
	 */
	public static void copyFile(String oldPath, String newPath, boolean isDel)
			throws IOException {
		// The source channel is opened before the try, so a missing source throws
		// FileNotFoundException with nothing to close. The destination is created or truncated,
		// the bytes go across in one transferTo call, and both channels are closed in finally.
		FileChannel src = new FileInputStream(oldPath).getChannel(), dest = null;
		try {
			dest = new FileOutputStream(newPath).getChannel();
			src.transferTo(0, src.size(), dest);
		} finally {

			src.close();

			if (dest != null) dest.close();
		}

		// The source is deleted only after the copy returned without an exception; the result of
		// delete is ignored.
		if (isDel) {
			File srcFile = new File(oldPath);
			srcFile.delete();
		}

	}

	/**
	 * deleteFileメート
	 * @param path
	 * @return
	 */
	public static boolean deleteFile(String path) {
		return deleteFile(new File(path), true);
	}
	/**
	 * deleteFileメート
	 * @param path
	 * @param isDeleteTopFile
	 * 		　　一番上のファイルを削除するのかはどうか
	 * @return
	 */
	public static boolean deleteFile(String path, boolean isDeleteTopFile) {
		return deleteFile(new File(path), isDeleteTopFile);
	}
	/**
	 * deleteFileメート
	 * @param dirOrFile
	 * @param isDeleteTopFile
	 * 		　一番上のファイルを削除するのかはどうか
	 * @return
	 */
	public static boolean deleteFile(File dirOrFile, boolean isDeleteTopFile) {

		// Recursive delete, children first and depth-first; the first child that cannot be deleted
		// stops the walk and returns false, leaving later entries in place. With isDeleteTopFile
		// false a directory is emptied but kept and a plain file is left untouched, both returning
		// true. Any exception, such as list() returning null for an unreadable directory, is
		// swallowed and gives false.
		boolean res = false;
		try {
			if (dirOrFile.isDirectory()) {
				String[] children = dirOrFile.list();
				// Children are always deleted with isDeleteTopFile true; only the top entry can be
				// kept.
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteFile(new File(dirOrFile,
							children[i]), true);
					if (!success) {
						return false;

					}
				}
			}
			if (isDeleteTopFile) {
				res = dirOrFile.delete();
			} else {
				res = true;
			}
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * createDirメート
	 * @param dirName
	 * 		ディレクトリのパス
	 * @return
	 * 		作成するかどうか
	 */
	public static boolean createDir(String dirName) {
		File dir = new File(dirName);
		// An existing path returns true even when it is a regular file rather than a directory.
		if (!dir.exists()) {

			// mkdir creates only the last path segment, so a missing parent directory makes it
			// return false.
			return dir.mkdir();
		} else {
			return true;
		}
	}

	/**
	 * 指定のディレクトリ、もしくはファイルより画像の読み込みを行う。
	 * 読み込みに失敗した場合は縮小率を上げて再試行する
	 * @param filePath　画像データが保存されているパス
	 */
	public static Bitmap sampleSizeOpenBitmap(String filePath, int startSize){

		// Decodes with startSize and up to ten attempts, raising the sample size by one after each
		// null result or swallowed Error, and stopping early when the options are cancelled.
		// Example startSize 2: attempts use 2, 3, 4 and so on up to 11, which the decoder rounds
		// down to powers of two, so consecutive attempts can decode at the same size.
		Bitmap bitmap = null;
		int inSampleSize = startSize;
		BitmapFactory.Options bitmapOption = new BitmapFactory.Options();

		for (int i = 0; i < 10; i++) {
			try {
				bitmapOption.inSampleSize = inSampleSize;
				bitmap = BitmapFactory.decodeFile(filePath,bitmapOption);

			} catch (Error e) {

			}

			// mCancel becomes true when requestCancelDecode is called on these options from
			// another thread; the loop then returns null instead of retrying.
			if (bitmap != null || bitmapOption.mCancel) {
				break;
			}

			inSampleSize += 1;
		}

        return bitmap;
	}

}
