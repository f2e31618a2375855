/*
 * Static helpers shared across the app, with no instance state. Most endpoint getters build a URL
 * through getUriApp, which starts with getProtocolStr, and end with getExtPhp or getExtHtml, so
 * the server settings in ApplicationData shape every URL at once. User, item-edit and cookie data
 * are written to and read back from preferences through matching save/create or set/get pairs.
 * Bitmap helpers decode, rotate, compress and write images, and several retry with a smaller
 * sample size or scale when a decode or copy fails. A multipart request body is built by calls to
 * append_string and append_file, ended by one append_final, all using one shared boundary.
 */
package com.co.aldefen.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.co.aldefen.camera.CameraActivity;
import com.co.aldefen.common.AppInfo;
import com.co.aldefen.common.FileWrapper;
import com.co.aldefen.models.ItemEditInfo;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

public class Utils {
	public static final String TAG = Utils.class.getSimpleName();
	/**
	 * Package name passed to getAppVersion and getAppVersionName; it is public and not final, so
	 * changing it changes which package those lookups query.
	 */
	public static String APPNAMESPACE = "com.co.aldefen.sococa";

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private Utils() {

	}

	/**
	 * サーバーのプロトコル文字列を取得する
	 */
	public static String getProtocolStr(Context context) {
		String protocol = "";
		int serverType = ApplicationData.getInstance(context).getServerProtocolType();
		switch (serverType) {
		case 0:
			protocol = "https://";
			break;
		case 1:
			protocol = "http://";
			break;
		default:
			protocol = "https://";
			break;
		}
		return protocol;
	}


	/**
	 * APIアプリURL取得
	 * @param appContext ApplicationContext
	 * @return APIアプリURL
	 */
	public static String getUriApp(Context appContext) {
		String address = getProtocolStr(appContext);
		address += ApplicationData.getInstance(appContext).getServerDomain();
		address += "/";
		address += ApplicationData.getInstance(appContext).getServerAppPath();
		address += "/";
		return address;
	}

	/**
	 * API Photofiles URL取得
	 * @param appContext ApplicationContext
	 * @return API Photofiles URL
	 */
	public static String getUriPhotofiles(Context appContext) {
		return getUriApp(appContext) + "files/";
	}

	/**
	 * API Photo URL2取得
	 * @param appContext ApplicationContext
	 * @return API Photo URL2
	 */
	public static String getUriPhotofiles2(Context appContext) {
		return getUriApp(appContext) + "getfile" + getExtPhp(appContext);
	}

	/**
	 * API Edit URL取得
	 * @param appContext ApplicationContext
	 * @return API Edit URL
	 */
	public static String getUriEdit(Context appContext) {
		return getUriApp(appContext) + "itemmgr2" + getExtPhp(appContext);
	}

	/**
	 * API Signup URL取得
	 * @param appContext ApplicationContext
	 * @return API Signup URL
	 */
	public static String getUriSignup(Context appContext) {
		return getUriApp(appContext) + "signup" + getExtHtml(appContext);
	}

	/**
	 * API GetItemkind URL取得
	 * @param appContext ApplicationContext
	 * @return API GetItemkind URL
	 */
	public static String getUriGetKindModels(Context appContext) {
		return getUriApp(appContext) + "getitemkind" + getExtPhp(appContext);
	}

	/**
	 * API Report URL取得
	 * @param appContext ApplicationContext
	 * @return API URL
	 */
	public static String getUriReport(Context appContext) {
		return getUriApp(appContext) + "reportpost" + getExtPhp(appContext);
	}

	/**
	 * API Auth URL取得
	 * @param appContext ApplicationContext
	 * @return API Auth URL
	 */
	public static String getUriAuth(Context appContext) {
		return getUriApp(appContext) + "auth" + getExtPhp(appContext);
	}

	/**
	 * API Change Password URL取得
	 * @param appContext ApplicationContext
	 * @return API Auth URL
	 */
	public static String getUriChangePassword(Context appContext) {
		return getUriApp(appContext) + "test" + getExtPhp(appContext);
	}

	/**
	 * API Get Items URL取得
	 * @param appContext ApplicationContext
	 * @return API Get Items URL
	 */
	public static String getUriGetItems(Context appContext) {
		return getUriApp(appContext) + "getitems" + getExtPhp(appContext);
	}

	/**
	 * API Get Items URL取得
	 * @param appContext ApplicationContext
	 * @return API Get Items URL
	 */
	public static String getUriGetKindItems(Context appContext) {
		return getUriApp(appContext) + "getitemkind" + getExtPhp(appContext);
	}

	/**
	 * APIGetKeywordItems URL取得
	 * @param appContext ApplicationContext
	 * @return API Get Items URL
	 */
	public static String getUriGetKeywordItems(Context appContext) {
		return getUriApp(appContext) + "getitemfield" + getExtPhp(appContext);
	}

	/**
	 * API Check Activation URL取得
	 * @param appContext ApplicationContext
	 * @return API Check Activation URL
	 */
	public static String getUriActivation(Context appContext) {
		// Unlike the other endpoints, the base comes from a string resource and not from the
		// server settings, so only the extension follows ApplicationData.
		return appContext.getString(R.string.activation_api_url) + getExtPhp(appContext);
	}
	/**
	 * AddressGet
	 * @param appContext ApplicationContext
	 * @return Addressget
	 */
	public static String getgeoAddress(Context appContext) {
		return getUriApp(appContext) + "getgeocode" + getExtPhp(appContext);
	}
	/**
	 * 環境からPHP拡張子を取得する
	 * @param appContext ApplicationContext
	 * @return PHP拡張子
	 */
	public static String getExtPhp(Context appContext) {

		// One setting controls the extension for every PHP endpoint; when it is true the URLs
		// carry no ".php" suffix.
		return ApplicationData.getInstance(appContext).isApiUrlNoExtention() ? "" : ".php";

	}

	/**
	 * 環境からHTML拡張子を取得する
	 * @param appContext ApplicationContext
	 * @return HTML拡張子
	 */
	public static String getExtHtml(Context appContext) {

		return ApplicationData.getInstance(appContext).isApiUrlNoExtention() ? "" : ".html";

	}

	/**
	 * アプリバージョンを取得する
	 * @param appContext ApplicationContext
	 * @return アプリバージョン
	 */
	public static int getAppVersion(Context appContext) {
		int rc = -1;
		try {
			// Looks up the fixed APPNAMESPACE package, not the caller's own package; a missing
			// package (NameNotFoundException) is logged and -1 is returned.
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(APPNAMESPACE,
					PackageManager.GET_META_DATA);
			rc = packageInfo.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "getAppVersion", e);
		}
		return rc;
	}

	/**
	 * アプリバージョンを取得する
	 * @param appContext ApplicationContext
	 * @return アプリバージョン
	 */
	public static String getAppVersionName(Context appContext) {
		String rc = "";
		try {
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(APPNAMESPACE,
					PackageManager.GET_META_DATA);
			// On failure the empty string set above is returned instead of a version name.
			rc = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(TAG, "getAppVersionName", e);
		}
		return rc;
	}

	/**
	 * ビルドバージョン（SDKのバージョン）を取得する 
	 * （MEMO) Build.VERSION_CODES.ICE_CREAM_SANDWICHは14
	 * @return ビルドバージョン
	 */
	public static int getBuildVersion() {
		int rc = -1;
		try {
			rc = android.os.Build.VERSION.SDK_INT;
		} catch (Exception e) {
			Log.e(TAG, "getBuildVersion", e);
		}
		return rc;
	}

	/**
	 * 本体機種を取得する
	 * (MEMO)Build.MODELは機種名が取得できる
	 * @return 本体機種
	 */
	public static String getBuildModel() {
		String rc = "";
		try {
			rc = android.os.Build.MODEL;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return rc;
	}

	/**
	 * ネットワーク接続状態を取得する
	 * @param appContext ApplicationContext
	 * @return true:接続中,false:未接続
	 */
	public static boolean isNetworkConnected(Context appContext) {
		ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means no active network, which is reported as not connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	/**
	 * ディスプレイ密度を取得する 
	 * @param context
	 * @return ディスプレイ密度
	 */
	public static int getDensityDpi(Context context) {
		int rc = -1;
		try {
			// The context must be an Activity; any other Context throws ClassCastException here,
			// which is logged, and -1 is returned.
			WindowManager wm = ((Activity) context).getWindowManager();
			Display disp = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);
			rc = metrics.densityDpi;
		} catch (Exception e) {
			Log.e("getDensityDpi", e.getMessage());
		}
		return rc;
	}

	/**
	 * タブレット有無を判断する
	 * @param aContext 
	 * @return タブレット有無(True:あり,False:なし)
	 */
	public static boolean isTablet(Context aContext) {
		return isHoneycombTablet(aContext);
	}

	private static boolean isHoneycombTablet(Context aContext) {
		return false;
	}

	/**
	 * Honeycomb以上かを判断する
	 * @return Honeycomb以上有無(True:あり, False:なし)
	 */
	private static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * ディスプレイ幅を取得する
	 * @return ディスプレイ幅
	 */
	public static int getDisplayWidth(Context appContext) {
		return getDisplaySize(appContext, true);
	}

	/**
	 * ディスプレイ高さを取得する
	 * @return ディスプレイ高さ
	 */
	public static int getDisplayHeight(Context appContext) {
		return getDisplaySize(appContext, false);
	}

	/**
	 * ディスプレイサイズを取得する
	 * @param appContext ApplicationContext
	 * @param isGetSizeWidth true:幅,false:高さ
	 * @return ディスプレイサイズ
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static int getDisplaySize(Context appContext, boolean isGetSizeWidth) {
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = 0;
		int height = 0;

		// 13未満
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The size methods below API 13 are deprecated but are the only ones available there;
			// Display.getSize is used from API 13 on.
			width = display.getWidth();
			height = display.getHeight();
		}
		// 13以上
		else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}

		if (isGetSizeWidth) {
			return width;
		} else {
			return height;
		}
	}

	/**
	 * ユーザ情報を保存する
	 * @param appContext ApplicationContext
	 * @param ui UserModelの情報
	 */
	public static void saveUserInfo(Context appContext, UserModel ui) {
		ApplicationData ad = ApplicationData.getInstance(appContext);
		// Each field is written through its own ApplicationData setter;
		// createUserFromPreferenceData reads the same fields back.
		ad.setUserInfoId(ui.getId());
		ad.setUserInfoLoginId(ui.getLoginid());
		ad.setUserInfoAccount(ui.getAccount());
		ad.setUserInfoPassword(ui.getPassword());
		ad.setUserInfoIsAdmin(ui.getAdmin());
		ad.setUserInfoName(ui.getUserName());
		// Only a mode of exactly "1" sets the flag; any other value, including null, stores false.
		ad.setKmKyosaiFlag(TextUtils.equals(ui.getMode(), "1"));
	}

	/**
	 * ユーザ情報を取得する
	 * @param appContext ApplicationContext
	 * @return ユーザ情報
	 */
	public static UserModel createUserFromPreferenceData(Context appContext) {
		ApplicationData ad = ApplicationData.getInstance(appContext);
		UserModel ui = new UserModel();
		ui.setId(ad.getUserInfoId());
		ui.setLoginid(ad.getUserInfoLoginId());
		ui.setAccount(ad.getUserInfoAccount());
		ui.setPassword(ad.getUserInfoPassword());
		ui.setAdmin(ad.getUserInfoIsAdmin());
		ui.setUserName(ad.getUserInfoName());
		// The stored flag maps back to "1" or "0", so a mode other than these two comes back as
		// "0" after a save and restore.
		ui.setMode(ad.getKmKyosaiFlag() ? "1" : "0");
		return ui;
	}

	/**
	 * ユーザ情報を破棄する
	 * @param appContext ApplicationContext
	 */
	public static void clearUserInfo(Context appContext) {
		ApplicationData ad = ApplicationData.getInstance(appContext);
		ad.setUserInfoId("");
		ad.setUserInfoLoginId("");
		ad.setUserInfoAccount("");
		ad.setUserInfoPassword("");
		ad.setUserInfoIsAdmin("");
	}

	/**
	 * 文字列を数字（Int型）に変換する<br> 
	 * 変換できない場合は0
	 * @param value 文字列
	 * @return 変換後の数字(falseの場合は0)
	 */
	public static int str2Int(String value) {
		int rc = 0;
		try {
			// A value that parses as a double but not as an int, such as "1.5", "1e3" or
			// "3000000000", makes Integer.parseInt throw; the catch leaves rc at 0.
			if (isConvertibleNumericValue(value)) {
				rc = Integer.parseInt(value);
			}
		} catch (Exception e) {
			// なにもしない
		}
		return rc;
	}

	/**
	 * 文字列を数字（Int型）に変換する<br> 
	 * 変換できない場合は指定した数値
	 * @param value 文字列
	 * @param defaultValue 変換できない場合の数値
	 * @return 変換後の数字(falseの場合は指定した数値)
	 */
	public static int str2Int(String value, int defaultValue) {
		int rc = defaultValue;
		try {
			// A null value throws NullPointerException inside isConvertibleNumericValue; the broad
			// catch here turns it into defaultValue.
			if (isConvertibleNumericValue(value)) {
				rc = Integer.parseInt(value);
			}
		} catch (Exception e) {

		}
		return rc;
	}

	/**
	 * 渡される文字列が変換できる文字か判断する
	 * @param value 文字列
	 * @return 判断結果
	 */
	public static boolean isConvertibleNumericValue(String value) {
		boolean rc = false;
		try {
			// Only NumberFormatException is caught, so a null value lets the NullPointerException
			// thrown by Double.parseDouble propagate to the caller.
			Double.parseDouble(value);
			rc = true;
		} catch (NumberFormatException e) {
			// 数値に変換できない
		}
		return rc;
	}

	/**
	 * 文字列をnullから空白（""）に変換する
	 * @param value 文字列
	 * @return 変換後の文字列(メッセージ)<br>
	 * 渡されない場合は空白（""）
	 */
	public static String nullToEmplty(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * アイテム編集情報を保存する
	 * @param appContext ApplicationContext
	 * @param aie ItemEditInfoの情報
	 */
	public static void setEditData(Context appContext, ItemEditInfo aie) {
		ApplicationData ad = ApplicationData.getInstance(appContext);
		ad.setItemEditInfoId(aie.id);
		ad.setItemEditInfoTitle(aie.title);
		ad.setItemEditInfoComment(aie.keyword);
		ad.setItemEditInfoKeyword(aie.comment);
		ad.setItemEditInfoMode(aie.mode);
		// The data kind is stored as a string and parsed back with str2Int in getEditData, so
		// after clearEditData stores "" it reads back as 0.
		ad.setItemEditInfoDataKind(String.valueOf(aie.selectedDataKind));
		ad.setItemEditInfoDateTime(aie.datetime);
		ad.setItemEditInfoUpdateTime(aie.updatetime);
		ad.setItemEditInfoCreateUser(aie.createUser);
		ad.setItemEditInfoCreateUserId(aie.createUserId);
		ad.setItemEditInfoEditUserId(aie.editUserId);
		ad.setItemEditInfoEditUser(aie.editUser);
	}

	/**
	 * アイテム編集情報を取得する
	 * @param appContext ApplicationContext
	 * @return ItemEditInfoの情報
	 */
	public static ItemEditInfo getEditData(Context appContext) {
		ItemEditInfo aie = new ItemEditInfo();
		ApplicationData ad = ApplicationData.getInstance(appContext);
		aie.id = ad.getItemEditInfoId();
		aie.title = ad.getItemEditInfoTitle();
		// The comment and keyword setters are crossed in setEditData and crossed again here, so a
		// set followed by a get returns each value to its own field.
		aie.keyword = ad.getItemEditInfoComment();
		aie.comment = ad.getItemEditInfoKeyword();
		// The location fields are read from the item-location settings, which setEditData does not
		// write.
		aie.Lat = ad.getItemLocationLatitude();
		aie.Lon = ad.getItemLocationLongitude();
		aie.Alt = ad.getItemLocationAltitude();
		aie.mode = ad.getItemEditInfoMode();
		aie.selectedDataKind = Utils.str2Int(ad.getItemEditInfoDataKind());
		aie.datetime = ad.getItemEditInfoDateTime();
		aie.updatetime = ad.getItemEditInfoUpdateTime();
		aie.createUser = ad.getItemEditInfoCreateUser();
		aie.editUser = ad.getItemEditInfoEditUser();
		aie.createUserId = ad.getItemEditInfoCreateUserId();
		aie.editUserId = ad.getItemEditInfoEditUserId();
		return aie;
	}

	/**
	 * アイテム編集情報を破棄する
	 * @param appContext ApplicationContext
	 */
	public static void clearEditData(Context appContext) {
		ApplicationData ad = ApplicationData.getInstance(appContext);
		ad.setItemEditInfoId("");
		ad.setItemEditInfoTitle("");
		ad.setItemEditInfoComment("");
		ad.setItemEditInfoKeyword("");
		ad.setItemEditInfoMode("");
		ad.setItemEditInfoDataKind("");
		ad.setItemEditInfoDateTime("");
	}

	/**
	 * 稼働中のサービス一覧を返す<br>
	 * @param context Context
	 * @return サービス情報
	 */
	public static List<ActivityManager.RunningServiceInfo> getRunningServiceList(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE as the maximum count asks for every running service.
		return am.getRunningServices(Integer.MAX_VALUE);
	}
	/**
	 * 保存されたCookie情報を取得する
	 * @param appContext ApplicationContext
	 * @return BasicClientCookieの情報
	 */
	public static BasicClientCookie createCookieFromPreferenceData(Context appContext) {
		BasicClientCookie rc = null;
		try {
			// Cookie fields are kept in a separate "Cookie" preferences file; missing keys give
			// version 0 and empty strings.
			SharedPreferences prefs = appContext.getSharedPreferences("Cookie",
					Context.MODE_PRIVATE);
			int version = prefs.getInt("version", 0);
			String name = prefs.getString("name", "");
			String value = prefs.getString("value", "");
			String domain = prefs.getString("domain", "");
			String path = prefs.getString("path", "");
			String expiryDateStr = "";
			Date expiryDate = null;
			try {
				expiryDateStr = prefs.getString("expiryDate", "");
				if (expiryDateStr.length() >0) {
					// The expiry string is parsed with the default-locale date format; an
					// unparsable value is logged and the cookie is built without an expiry.
					expiryDate = DateFormat.getDateInstance().parse(expiryDateStr);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// Any failure before or while building the cookie is logged and null is returned.
			rc = new BasicClientCookie(name, value);
			rc.setVersion(version);
			rc.setDomain(domain);
			rc.setPath(path);
			if (expiryDate != null) {
				rc.setExpiryDate(expiryDate);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return rc;
	}
	/**
	 * カメラ起動処理
	 * @param aActivity
	 * @param aFragment
	 * @param requestCode リクエストコード
	 */
	public static void startCameraActivity(Activity aActivity,Fragment aFragment, int requestCode) {
		// カメラ選択
		SharedPreferences aPreferences = PreferenceManager.getDefaultSharedPreferences(aActivity);
		// The preference defaults to true, so the device's default camera is chosen until the user
		// turns it off.
		boolean isDefCamera = aPreferences.getBoolean("isUseDefaultCamera", true);
		SharedPreferences.Editor edit = aPreferences.edit();
		edit.putBoolean(CameraActivity.CAMERA_EXECFLAG, false);
		// commit() writes synchronously, so the execution flag is already false when the camera
		// screen starts.
		edit.commit();

		// テンポラリフォルダなければ作成
		String tmpPath = StorageUtils.getStorageTempDir().getPath();
		// The file name is the current time as yyyyMMddHHmmss plus ".jpg"; getFileName keeps only
		// its last path segment, which here is the whole name.
		String fileName = getDateTime("yyyyMMddHHmmss") + ".jpg";
		fileName = getFileName(fileName);
		// createDir makes only the last directory level, so the parent of the temp directory must
		// already exist.
		Utils.createDir(tmpPath);

		// カメラ起動
		Intent cameraIntent = new Intent(aActivity, CameraActivity.class);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, StorageUtils.getImgDir(
				aActivity.getApplicationContext()).getPath());
		cameraIntent.putExtra(CameraActivity.CAMERA_FILENAME, fileName);
		cameraIntent.putExtra(CameraActivity.CAMERA_DEFCAMERA, isDefCamera);
		cameraIntent.putExtra(CameraActivity.CAMERA_TEMPDIR, StorageUtils.getStorageRootDir().getPath());
		// This second put uses the same key as the one above, so the intent carries the temp path
		// under EXTRA_OUTPUT.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPath);
		// A fragment, when given, receives the result; with no fragment the activity starts the
		// camera, and when both are null nothing is started.
		if (aFragment == null && aActivity != null) {
			aActivity.startActivityForResult(cameraIntent, requestCode);
		} else if (aFragment != null) {
			aFragment.startActivityForResult(cameraIntent, requestCode);
		}
	}
	private static final String FILETYPE_JPEG = "jpg";

	/**
	 * 画像ファイルのチェック
	 * @param fileType ファイルタイプ(拡張子)
	 * @return 判断結果 true:画像ファイル,false:違う
	 */
	public static boolean isPictureFile(String fileType) {
		// Matching is exact and case-sensitive, so "JPG" or "Jpeg" return false.
		if (TextUtils.equals(fileType, FILETYPE_JPEG) || TextUtils.equals(fileType, "jpeg")) {
			return true;
		} else{
			return false;	
		}
	}

	/**
	 * マップのレイアウトを透明に設定する
	 * @param viewGroup ViewGroup
	 */
	public static void setMapTransparent(ViewGroup viewGroup) {
		final int num = viewGroup.getChildCount();
		for (int i = 0; i < num; ++i) {
			final View child = viewGroup.getChildAt(i);
			// Recurses depth-first through nested groups; only SurfaceView leaves get a
			// transparent background, and every other view is left unchanged.
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * 日時を取得する
	 * @param calendar カレンダー情報
	 * @param format 取得フォーマットの文字列
	 * @return 日時
	 */
	public static String getDateTime(Calendar calendar, String format) {
		// 指定のフォーマットで日時を表示する
		Date date = calendar.getTime();
		// A new SimpleDateFormat is built for each call in the default locale and time zone, so
		// the result follows the device settings.
		DateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * 変更日時を取得する
	 * @param datetext 日時の文字列
	 * @return 日時
	 */
	public static String getChangeDate(String datetext) {
		String sdatetext = "";
		// Assumes a layout like "yyyy/MM/dd HH:mm:ss", with one separator at indexes 4, 7, 10, 13
		// and 16; it keeps the six digit groups to give a 14-digit yyyyMMddHHmmss string, and
		// input shorter than 19 characters throws StringIndexOutOfBoundsException.
		sdatetext += datetext.substring(0, 4);
		sdatetext += datetext.substring(5, 7);
		sdatetext += datetext.substring(8, 10);
		sdatetext += datetext.substring(11, 13);
		sdatetext += datetext.substring(14, 16);
		sdatetext += datetext.substring(17, 19);
		return sdatetext;
	}

	/**
	 *  変更日時を取得する
	 * @param datetext 日時の文字列
	 * @return 日時
	 */
	public static String getChangeDateB(String datetext) {
		String sdatetext = "";
		// Reverses getChangeDate: a 14-digit yyyyMMddHHmmss string becomes "yyyy/MM/dd HH:mm:ss",
		// and input of 13 characters or fewer returns "".
		if (datetext.length() > 13) {
			sdatetext += datetext.substring(0, 4);
			sdatetext += "/";
			sdatetext += datetext.substring(4, 6);
			sdatetext += "/";
			sdatetext += datetext.substring(6, 8);
			sdatetext += " ";
			sdatetext += datetext.substring(8, 10);
			sdatetext += ":";
			sdatetext += datetext.substring(10, 12);
			sdatetext += ":";
			sdatetext += datetext.substring(12, 14);
		}

		return sdatetext;
	}
	/**
	 *  日時を取得する
	 * @param format 取得フォーマットの文字列
	 * @return 日時
	 */

	public static String getDateTime(String format) {
		Calendar calendar = null;
		String datetime = "";
		calendar = Calendar.getInstance();
		datetime = Utils.getDateTime(calendar, format);
		return datetime;
	}


	/**
	 * ファイル作成日時を取得する
	 * @param filename ファイル名
	 * @return ファイル作成日時
	 */
	public static String getFileCreateDatetime(String filename) {
		File file = new File(filename);
		// lastModified gives the modification time, not the creation time; a missing file gives 0,
		// which formats as the start of the epoch in the local time zone.
		long ltime = file.lastModified();
		Date date = new Date(ltime);
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String datetime = df.format(date);
		return datetime;
	}

	/**
	 * byte配列をbitmapに変換する
	 * @param data byte配列のデータ
	 * @return 変換後のBitmap
	 */
	public static Bitmap byte2bmp(byte[] data) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		// decodeByteArray returns null when the bytes cannot be decoded; a null array throws
		// NullPointerException on data.length.
		return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
	}

	/**
	 * byte配列をbitmapに変換する<br>
	 * メモリ不足になったらサンプルを増やして処理を継続する
	 * @param data byte配列のデータ
	 * @param initInSampleSize サンプル数
	 * @return 変換後のBitmap
	 */
	public static Bitmap byte2bmp(byte[] data, int initInSampleSize) {

		Bitmap rc = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Up to 20 tries. Because i is added after each failure, a start of 1 tries sample sizes
		// 1, 1, 2, 4, 7, 11 and so on. A null result from undecodable data is retried in the same
		// way as an Error such as OutOfMemoryError.
		for (int i = 0; i < 20; i++) {
			try {
				options.inSampleSize = initInSampleSize;
				rc = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (java.lang.Error e) {
				// ignored
			}
			// Stops on the first decoded bitmap or when the options were cancelled through
			// mCancel.
			if (rc != null || options.mCancel) {
				break;
			}
			initInSampleSize += i;
		}

		return rc;
	}

	/**
	 * bitmapをbyte配列に変換する
	 * @param src BitmapFactory.Optionsクラス
	 * @param format CompressFormatオプション
	 * @param qval クオリティレベル
	 * @return 変換後のbyte配列
	 */
	public static byte[] bmp2byte(Bitmap src, Bitmap.CompressFormat format, int qval) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compresses into memory at the given quality; the format decides whether qval has any
		// effect.
		src.compress(format, qval, stream);
		return stream.toByteArray();
	}

	/**
	 * byte配列を取得する
	 * @param data byte配列
	 * @param filename ファイル名
	 * @throws Exception 例外
	 */
	public static void byte2file(byte[] data, String filename) throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			fos.write(data);
			// On success the stream is closed here; on failure it is closed in the catch and the
			// original exception is rethrown.
			fos.close();
		} catch (Exception e) {
			if (fos != null) {
				fos.close();
			}
			throw e;
		}
	}

	/**
	 * byte配列を変換する
	 * @param  byte配列
	 * @param filename ファイル名
	 * @param qval クオリティレベル
	 * @throws Exception 例外
	 */
	public static void byte2file(byte[] data, String filename, int qval) throws Exception {
		byte[] outdata;
		// Quality 100 writes the input bytes unchanged. Any other value, for example 80, decodes
		// the bytes and re-encodes them as JPEG at that quality.
		if (qval == 100) {
			outdata = data;
		} else {
			Bitmap bitmap = byte2bmp(data, 1);
			outdata = bmp2byte(bitmap, Bitmap.CompressFormat.JPEG, qval);
		}
		byte2file(outdata, filename);
	}

	/**
	 * bitmapのデータをファイルに書き込む
	 * @param bitmap bitmapデータ
	 * @param filename ファイル名
	 * @param qval クオリティレベル
	 * @throws Exception 例外
	 */
	public static void bmp2file(Bitmap bitmap, String filename, int qval) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			// compress reports failure through its return value, which is turned into an
			// IOException that names the file.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, qval, out)) {
				throw new IOException("compress failed: " + filename);
			}
			out.flush();
		} catch (Exception e) {
			if (out != null) {
				out.close();
			}
			throw e;
		} finally {
			// On failure close runs in both the catch and the finally; a second close on a
			// FileOutputStream does nothing.
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * bitmapの画像を回転（ファイルから）
	 * @param outFileName ファイル名
	 * @param rotateState 回転の幅
	 * @param qval クオリティレベル
	 * @throws Exception 例外
	 */
	public static void bmpRotate2file(String outFileName, int rotateState, int qval)
			throws Exception {
		if (rotateState == 0) {
			return;
		}
		// Sample size 0 is treated by BitmapFactory as 1, so the file is first decoded at full
		// size; the result overwrites the same file.
		Bitmap sourceBitmap = file2bitmap_s(outFileName, 0);
		bmpRotate2file(sourceBitmap, outFileName, rotateState, qval);

		// The source is recycled only after the rotated copy has been written, since the copy is
		// made from it.
		sourceBitmap.recycle();

	}

	/**
	 * bitmapの画像を回転（bitmapから）
	 * @param  sourceBitmap bitmapデータ
	 * @param outFileName ファイル名
	 * @param rotateState 回転の幅
	 * @param qval クオリティレベル
	 * @throws Exception 例外
	 */
	public static void bmpRotate2file(Bitmap sourceBitmap, String outFileName, int rotateState,
			int qval) throws Exception {
		if (rotateState == 0) {
			return;
		}
		Matrix aMatrix = new Matrix();
		float degrees = 0;
		// Rotate type 1, 2 and 3 map to 90, 180 and 270 degrees; any other non-zero value throws
		// before any bitmap work.
		switch (rotateState) {
		case 0:// 0
			degrees = 0f;
			break;
		case 1:// 90
			degrees = 90f;
			break;
		case 2:// 180
			degrees = 180f;
			break;
		case 3:// 270
			degrees = 270f;
			break;
		default:
			throw new Exception("bmpRotate2file - 引数エラー rotateState:" + rotateState);
		}
		aMatrix.setRotate(degrees);
		Bitmap aBitmap = null;
		float sx = 1;
		float sy = 1;
		// postScale builds on the previous scale, so the effective scale over the tries is 1, 0.9,
		// 0.72, 0.504, about 0.30 and so on. Each failed copy (for example OutOfMemoryError)
		// retries at a smaller size, up to 10 times.
		for (int i = 0; i < 10; i++) {
			try {
				aMatrix.postScale(sx, sy);
				aBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
						sourceBitmap.getHeight(), aMatrix, false);
			} catch (java.lang.Error e) {
				// ignored
			}
			if (aBitmap != null) {
				break;
			}
			sx -= 0.1F;
			sy -= 0.1F;
		}
		bmp2file(aBitmap, outFileName, qval);

		aBitmap.recycle();

	}

	/**
	 * bitmapの画像を回転(bitmapから)
	 * @param sourceBitmap bitmapデータ
	 * @param rotateState 回転の幅
	 * @param qval クオリティレベル
	 * @throws Exception 例外
	 */
	public static Bitmap bmpRotate2file(Bitmap sourceBitmap, int rotateState, int qval)
			throws Exception {
		if (rotateState == 0) {
			// Type 0 returns the same object that was passed in, so a caller must not recycle the
			// source when the two are the same.
			return sourceBitmap;
		}
		Matrix aMatrix = new Matrix();
		float degrees = 0;
		switch (rotateState) {
		case 0:// 0
			degrees = 0f;
			break;
		case 1:// 90
			degrees = 90f;
			break;
		case 2:// 180
			degrees = 180f;
			break;
		case 3:// 270
			degrees = 270f;
			break;
		default:
			throw new Exception("bmpRotate2file - 引数エラー rotateState:" + rotateState);
		}
		aMatrix.setRotate(degrees);
		Bitmap aBitmap = null;
		float sx = 1;
		float sy = 1;
		for (int i = 0; i < 10; i++) {
			try {
				aMatrix.postScale(sx, sy);
				aBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
						sourceBitmap.getHeight(), aMatrix, false);
			} catch (java.lang.Error e) {
				// ignored
			}
			if (aBitmap != null) {
				break;
			}
			sx -= 0.1F;
			sy -= 0.1F;
		}
		return aBitmap;
	}

	/**
	 * サーバー設定の画像回転位置とアプリ側の画像回転定数を動的に変換
	 * @param orientation サーバー設定の画像回転位置
	 * @return アプリ側の画像回転定数
	 */
	public static int orientation2RotateType(int orientation) {
		int rc = 0;// RotateType.Rotate0
		// EXIF rotations of 90, 180 and 270 become types 1, 2 and 3; every other orientation,
		// including normal and mirrored ones, becomes 0.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:// 180(Landscape)
			rc = 2;// RotateType.Rotate180
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:// 90(Portrait)
			rc = 1;// RotateType.Rotate90
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:// 270(Landscape)
			rc = 3;// RotateType.Rotate270
			break;
		}
		return rc;
	}

	/**
	 * ファイルからBitmapを生成する
	 * @param fileName ファイル名
	 * @param size サイズ
	 * @return 生成されたBitmap
	 */
	public static Bitmap file2bitmap(String fileName, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = size;
		// Sample size n decodes about 1/n of each dimension; values of 1 or less decode at full
		// size.
		return BitmapFactory.decodeFile(fileName, options);
	}

	/**
	 * ファイルからBitmapを生成する（low memory）<br>
	 * メモリ不足になったらサンプルを増やして処理を継続する<br>
	 * @param fileName ファイル名
	 * @param initInSampleSize サンプル数
	 * @return 生成されたBitmap
	 */
	public static Bitmap file2bitmap_s(String fileName, int initInSampleSize) {
		Bitmap rc = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A starting sample size of 0 or 1 both decode at full size, so the first two tries can be
		// identical.
		options.inSampleSize = initInSampleSize;
		for (int i = 0; i < 10; i++) {
			try {
				rc = BitmapFactory.decodeFile(fileName, options);
			} catch (java.lang.Error e) {
				// ignored
			}
			if (rc != null) {
				break;
			}
			// Each failed try, whether an Error or a null result, raises the sample size by one,
			// for at most 10 tries.
			options.inSampleSize++;
		}
		return rc;
	}

	/**
	 * ファイルからInputStreamに渡して読み込む
	 * @param fileName ファイル名
	 * @return byte配列
	 */
	public static byte[] file2data(String fileName) {
		final byte[] temp = new byte[1024];
		FileInputStream fin = null;
		ByteArrayOutputStream out = null;
		try {
			fin = new FileInputStream(fileName);
			out = new ByteArrayOutputStream();
			// Reads 1 KB at a time until read returns no more data.
			while (true) {
				final int size = fin.read(temp);
				if (size <= 0) {
					break;
				}
				out.write(temp, 0, size);
			}
			fin.close();
			out.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
			// contents.
			return out.toByteArray();
		} catch (Exception e) {
			try {
				if (fin != null) {
					fin.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
		}
		// Any failure, such as a missing file, closes whatever was opened and returns null instead
		// of throwing.
		return null;
	}

	/* outoutストリームに文字列を書く */
	private static final String boundary = "abcdrghijklmnopqrstuvwxyzabcdefghijklmn";
	/**
	 * These constants form the multipart framing: each part opens with "--" + boundary + CRLF and
	 * the body ends with "--" + boundary + "--" + CRLF; the request's Content-Type must name this
	 * same boundary.
	 */
	private static final String lineEnd = "\r\n";
	private static final String dq = "\"";
	private static final String twoHyphens = "--";

	/**
	 * outputストリームに文字列を書き込む
	 * @param key 項目名
	 * @param os DataOutputStream
	 * @param value 値
	 */
	public static void append_string(DataOutputStream os, String key, String value)
			throws IOException {
		// writeBytes keeps only the low byte of each char, so the key must be ASCII; the value is
		// written as UTF-8 bytes below.
		os.writeBytes(twoHyphens + boundary + lineEnd);
		os.writeBytes("Content-Disposition: form-data; name=" + dq + key + dq + lineEnd
				+ lineEnd);
		
		// A null value throws NullPointerException after the part header has already been written.
		os.write(value.getBytes("UTF-8"));
		os.writeBytes(lineEnd);
	}

	/**
	 * outputstreamにファイルの内容を書き込む
	 * @param os DataOutputStream
	 * @param filename ファイル名
	 */
	public static void append_file(DataOutputStream os, String filename) throws IOException {
		String ext = "";
		final int extIndex = filename.lastIndexOf(".");
		if (extIndex != -1) {
			// The extension is taken after the last dot and lowercased, so "A.JPG" counts as "jpg"
			// below; a name with no dot gets an empty extension.
			ext = filename.substring(extIndex + 1).toLowerCase();
		}

		os.writeBytes(twoHyphens + boundary + lineEnd);
		os.writeBytes("Content-Disposition: form-data; name=\"upfile\";");

		// Only the last path segment is sent as the file name; it goes through writeBytes, so
		// non-ASCII characters lose their high bytes.
		os.writeBytes("filename=" + dq + Utils.getFileName(filename) + dq + lineEnd);

		// Only "jpg" gets the image/pjpeg type; "jpeg" and every other extension are sent as
		// application/octet-stream.
		if (ext.equals(FILETYPE_JPEG)) {
			os.writeBytes("Content-Type:image/pjpeg" + lineEnd + lineEnd);
		} else {
			os.writeBytes("Content-Type:application/octet-stream" + lineEnd + lineEnd);
		}

		final byte[] byteData = new byte[128];
		// The file is opened after its headers are written, so a missing file throws with a
		// partial part already in the stream.
		final FileInputStream inps = new FileInputStream(filename);
		try {
			while (true) {
				final int wLength = inps.read(byteData);
				if (wLength == -1) {
					break;
				}
				os.write(byteData, 0, wLength);
			}
			os.writeBytes(lineEnd);
		} finally {
			inps.close();
		}
	}

	/**
	 * outoutstreamの終了
	 * @param os DataOutputStream
	 */
	public static void append_final(DataOutputStream os) throws IOException {
		// Must be called once, after the last part; the trailing "--" marks the end of the
		// multipart body.
		os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	}
	/**
	 * Walks the launcher entries in order and returns the first whose activity class name equals
	 * activityName, or null if none does. Title, component and resized icon are built for every
	 * entry checked, not only the one that matches. Matching uses the class name only, so the
	 * package is not compared.
	 */
	public static AppInfo getAppInfo(Context context, List<ResolveInfo> launcherApps, String activityName) {
		PackageManager manager = context.getPackageManager();
		AppInfo ret = null;
		// 一覧の取得
		for (int i = 0; i < launcherApps.size(); i++) {
			AppInfo app = new AppInfo();
			ResolveInfo info = launcherApps.get(i);
			// タイトル設定
			app.title = info.loadLabel(manager);
			// パッケージ、アクティビティ設定
			app.setActivity(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
			// アイコンイメージ 設定
			app.icon = resizeIcon(context, info.activityInfo.loadIcon(manager));
			// 指定のアクティビティ名と一致したらそのアプリ情報を返す
			if (info.activityInfo.name.equals(activityName)) {
				ret = app;
				break;
			}
		}
		return ret;
	}
	/**
	 * アイコンをリサイズ
	 * アイコンサイズがデフォルトより大きい場合縮小
	 *
	 * @param context 
	 * @param icon   Drawableイメージ
	 * @return リサイズ後Drawableイメージ
	 */
	public static Drawable resizeIcon(Context context, Drawable icon) {
		Resources res = context.getResources();
		// The target box is the platform's app_icon_size, the same for both sides.
		int resizedWidth = (int) res.getDimension(android.R.dimen.app_icon_size);
		int resizedHeight = (int) res.getDimension(android.R.dimen.app_icon_size);
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		// Icons are only shrunk, never enlarged; an icon with no intrinsic size reports -1 and is
		// returned unchanged.
		if (resizedWidth > 0 && resizedHeight > 0 && (resizedWidth < width || resizedHeight < height)) {
			float ratio = (float) width / height;
			// Keeps the aspect ratio inside the square target; for example a 96x48 icon with a 48
			// target has ratio 2 and becomes 48x24, while a square icon fills the whole target.
			if (width > height) {
				resizedHeight = (int) (resizedWidth / ratio);
			} else if (height > width) {
				resizedWidth = (int) (resizedHeight * ratio);
			}

			// Non-opaque icons need an alpha channel, so ARGB_8888 is used; fully opaque ones use
			// the smaller RGB_565.
			Bitmap.Config config = (icon.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			Bitmap thumb = Bitmap.createBitmap(resizedWidth, resizedHeight, config);
			Canvas canvas = new Canvas(thumb);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
			Rect oldBounds = new Rect();
			// The original bounds are saved and restored around drawing, so the caller's drawable
			// keeps its layout bounds.
			oldBounds.set(icon.getBounds());
			icon.setBounds(0, 0, resizedWidth, resizedHeight);
			icon.draw(canvas);
			icon.setBounds(oldBounds);
			icon = new BitmapDrawable(thumb);
		}
		return icon;
	}
	/**
	 * 情報レベルのログを出力する
	 * @param s 出力文字列
	 */
	public static void writeLog(String s) {
		// Both log helpers use one fixed tag, independent of the calling class.
		Log.i("RoadTourInspection", s);
	}

	/**
	 * エラーレベルのログを出力する
	 * @param s 出力文字列
	 */
	public static void writeErrorLog(String s) {
		Log.e("RoadTourInspection", s);
	}

	/**
	 * ファイルリストをソートして返す
	 * @param directory
	 * @return ソートされたファイルリスト
	 */
	public static File[] listSortedFiles(File directory) {
		assert directory.isDirectory();
		File[] files = directory.listFiles();
		// listFiles returns null when directory is not a readable directory, which would throw
		// here on files.length.
		FileWrapper[] fileWrappers = new FileWrapper[files.length];
		for (int i = 0; i < files.length; i++) {
			fileWrappers[i] = new FileWrapper(files[i]);
		}
		// The order comes from FileWrapper's compareTo; the wrappers are then unwrapped in that
		// order.
		Arrays.sort(fileWrappers);
		File[] sortedFiles = new File[files.length];
		for (int i = 0; i < files.length; i++) {
			sortedFiles[i] = fileWrappers[i].getFile();
		}
		return sortedFiles;
	}

	/**
	 *  デバイスの機種名を取得
	 * @return デバイスの機種名
	 */
	public static String getDeviceModel() {

		// Scans Build's declared fields for one named MODEL and reads it as a static field; it
		// returns null if no such field is found.
		Field[] fs = Build.class.getDeclaredFields();
		for (Field f : fs) {
			f.setAccessible(true);
			try {
				if ((f.getName()).equals("MODEL")) {

					return (String) f.get(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** Bitmapのサイズ **/
	private static final int BITMAPSIZE_H = 420;
	/**
	 * Target box used by GetBitmapscale to pick a sample size.
	 */
	private static final int BITMAPSIZE_W = 380;

	/**
	 * ファイル比較（常にnullを返す）
	 * @param dateStr
	 * @param filepath
	 * @param bytedata
	 * @return null
	 */
	public static Bitmap CompareFile(String dateStr, String filepath, byte[] bytedata) {
		return null;
	}

	/**
	 *  bitmapのファイルのスケールを取得
	 * @param path ファイルを取得
	 * @return 縮小倍率
	 */
	public static int GetBitmapscale(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the image bounds are decoded, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scaleW = 0;// 横の比
		int scaleH = 0;// 縦の比
		// Each side gets its integer ratio to the target plus one, and the larger one wins; for
		// example 3000x4000 gives 3000/380+1 = 8 and 4000/420+1 = 10, so the scale is 10. Images
		// smaller than the box give 1.
		scaleW = (options.outWidth / BITMAPSIZE_W) + 1;
		scaleH = (options.outHeight / BITMAPSIZE_H) + 1;
		int scale = 0;
		scale = Math.max(scaleW, scaleH);

		return scale;
	}

	/**
	 * Returns the last path segment; for example "a/b/c.jpg" gives "c.jpg".
	 */
	static public String getFileName(String path) {
		File f = new File(path);
		String res = f.getName();

		return res;
	}

	/**
	 * 対象のファイルを指定したファイル名に変えて同じディレクトリ内に保存する。
	 * 正常にファイル名を変更できた場合はtrue, 何らかの理由でファイル名の変更に失敗した場合はfalseを返す。
	 *
	 * @param oldPath 変更前のファイル名を含む絶対パス
	 * @param newPath 変更後のファイル名を含む絶対パス
	 * @return 正常にファイル名を変更できた場合はtrue, 何らかの理由でファイル名の変更に失敗した場合はfalse
	 */
	static public boolean remaneFile(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		// ファイル名を変更して同じディレクトリに移動。
		// 成功すれば true, 失敗すれば false が返る
		return oldFile.renameTo(newFile);
	}

	static public long getFileSize(String path) {
		File f = new File(path);
		// File.length returns 0 for a missing file, the same as for an empty one.
		long res = f.length();
		return res;
	}

	static public boolean existsFile(String path) {
		File fd = new File(path);
		return fd.exists();
	}

	static public void copyFile(String inPath, String outPath, boolean del) throws IOException {
		// The input channel opens before the try, so a missing source throws before any output
		// file is created; the output is created or truncated.
		FileChannel ic = new FileInputStream(inPath).getChannel();
		FileChannel ic2 = null;
		try {
			ic2 = new FileOutputStream(outPath).getChannel();
			ic.transferTo(0, ic.size(), ic2);
		} finally {
			ic.close();
			if (ic2 != null) {
				ic2.close();
			}
		}
		// The source is deleted only after the copy returns without an exception; the result of
		// delete is not checked.
		if (del) {
			File srcFile = new File(inPath);
			srcFile.delete();
		}
	}

	static public boolean deleteFile(String path) {
		return deleteFile(new File(path), true);
	}

	static public boolean deleteFile(String path, boolean isDeleteThisFile) {
		return deleteFile(new File(path), isDeleteThisFile);
	}

	static public boolean deleteFile(File f, boolean isDeleteThisFile) {
		boolean res = false;

		try {
			// Children are deleted depth-first; the first child that cannot be deleted ends the
			// walk with false, leaving anything already deleted gone.
			if (f.isDirectory()) {

				String[] children = f.list();
				for (int i = 0; i < children.length; i++) {
					res = deleteFile(new File(f, children[i]), true);
					if (res == false) {
						return false;
					}
				}
			}
			// With isDeleteThisFile false a directory is emptied but kept, and true is returned.
			if (isDeleteThisFile) {
				res = f.delete();
			} else {
				res = true;
			}
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * 与えられたPathにフォルダを作成する
	 * @param path
	 */
	static public boolean createDir(String path) {
		boolean res = false;
		File f = new File(path);
		// Makes a single level with mkdir, so a missing parent gives false; an existing path
		// returns true even if it is a regular file.
		if (!f.exists()) {
			res = f.mkdir();
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Bitmapを開けない時、縮小読み出しを実行する
	 *
	 * @param path 画像のパス
	 * @param size 縮小倍率
	 * @return Bitmap
	 */
	public static android.graphics.Bitmap sampleSizeOpenBitmap(String path, int size) {
		Bitmap bitmap = null;
		BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
		int tryCount = 0;
		// Tries at most 10 times with sample sizes size, size + 1, ..., size + 9. It stops early
		// on success or when the options are cancelled.
		while (tryCount < 10 && bitmapOption.mCancel == false && bitmap == null) {

			try {
				// Sizes run size, size + 1 and so on; an Error such as OutOfMemoryError is
				// swallowed and the loop retries at the next size.
				bitmapOption.inSampleSize = size;
				bitmap = BitmapFactory.decodeFile(path, bitmapOption);
			} catch (java.lang.Error oomErr) {

			}
			tryCount++;
			size++;
		}

		return bitmap;
	}

	/**
	 * EditText Set KeyListener
	 *
	 * @param editText Edittextをセット
	 */
	public static void setEditTextKeyDownEvent(final EditText editText) {
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// カーソルが端にある場合は左右キーを消費する
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					// Consuming left at position 0 and right at the end of the text keeps the
					// D-pad from moving focus out of the field; every other key is passed on by
					// returning false.
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						int pos = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
						if (pos == 0)
							return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						int pos = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
						if (pos == editText.getText().length())
							return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 *  住所を取得
	 * @param address 住所文字列
	 * @param appendSpace 末尾に空白を付加するか
	 * @return Addressstring
	 */
	public static String getAddressString(String address, boolean appendSpace) {
		String result = "";
		// Null or empty input gives ""; otherwise the address is returned, with one trailing space
		// when appendSpace is true.
		if (address != null && address.length() > 0) {
			result = address + (appendSpace ? " " : "");
		}
		return result;
	}

}
