/*
 * Locates and creates the app's folders on device storage, and offers small file helpers for zip
 * extraction and for extension or MIME lookup. Every folder getter builds a File, creates that one
 * directory level with mkdir if absent, and returns it. The xs, s, img, ch and icon folders sit
 * inside the directory from getFilesDir, so they return null when it does. getStorageRootDir is
 * called while the class initializes its download path constants, so first use of the class
 * creates the sococa folder on external storage.
 */
package com.co.aldefen.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 存储工具
 */
public final class StorageUtils {

	/** log標記 */
	public static final String TAG = StorageUtils.class.getSimpleName();

	/**ダウンロード用APKファイルパス */
	public static final String DOWNLOAD_APK_FILEPATH = getStorageRootDir().getPath() + "/" + "adpunklod.dch";

	/**ダウンロード用アイコンZIPファイルパス */
	public static final String DOWNLOAD_ICON_ZIP_FILEPATH = getStorageRootDir().getPath() + "/" + "icon.zip";

	/**
	 * 创建新的实例 StorageUtils
	 */
	private StorageUtils() {
	}

	/**
	 * 获取App操作的存储根目录
	 * 
	 * @return 存储根目录文件
	 */
	public static File getStorageRootDir() {
		// The root sits directly under the external storage directory whatever the app context,
		// unlike the folders from getFilesDir.
		String rootDirPath = Environment.getExternalStorageDirectory().getPath() + "/sococa";
		File rootDir = new File(rootDirPath);
		if (!rootDir.exists()) {
			// mkdir creates only this last level and its result is ignored, so the returned File
			// may not exist if creation failed.
			rootDir.mkdir();
		}
		return rootDir;
	}

	/**
	 * 创建一个存储临时目录
	 * 
	 * @return 临时目录文件
	 */
	public static File getStorageTempDir() {
		// Built from getStorageRootDir, so the root is ensured first and a single-level mkdir is
		// enough here.
		File tempDir = new File(getStorageRootDir(), "temp");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return tempDir;
	}

	/**
	 * 获取公共DCIM目录下的应用目录
	 * 
	 * @return 存储器文件
	 */
	public static File getExternalPublicMyDir() {
		// Places a SOCOCA folder inside the public DCIM directory rather than the app's own
		// storage.
		final File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SOCOCA");
		
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		return appDir;
	}

	/**
	 * 以私密模式或者把文件获取到一个应用专用的公共目录
	 * 
	 * @param appContext 
	 * @return 存储器文件
	 */
	public static File getFilesDir(final Context appContext) {
		File filesDir = null;
		try {
			// External app storage is chosen only when media is mounted and the external root is
			// writable; otherwise internal storage is used.
			if (isExternalStorageEnabled()) {
				filesDir = appContext.getExternalFilesDir(null);
			} else {
				filesDir = appContext.getFilesDir();
			}
			if (!filesDir.exists()) {
				filesDir.mkdir();
			}
		} catch (Exception e) {
			// A failure, such as getExternalFilesDir returning null and the exists check then
			// throwing, is logged and leaves null for the caller.
			Log.e(TAG, e.getMessage(), e);
		}
		return filesDir;
	}

	/**
	 * 判断外部存储器是否能够操作
	 * 
	 * @return 外部存储器是否能够操作
	 */
	private static boolean isExternalStorageEnabled() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
		                        && Environment.getExternalStorageDirectory().canWrite();
	}

	/**
	 * @param appContext 
	 * @return xs フォルダ取得
	 */
	public static File getXSDir(final Context appContext) {
		File filesDir = getFilesDir(appContext);
		if (filesDir == null) {
			return null;
		}
		File xsDir = new File(filesDir, "xs");
		if (!xsDir.exists()) {
			xsDir.mkdir();
		}
		return xsDir;
	}

	/**
	 * @param appContext 
	 * @return s フォルダ取得
	 */
	public static File getSDir(final Context appContext) {
		File filesDir = getFilesDir(appContext);
		if (filesDir == null) {
			return null;
		}
		File sDir = new File(filesDir, "s");
		if (!sDir.exists()) {
			sDir.mkdir();
		}
		return sDir;
	}

	/**
	 * @param appContext 
	 * @return img フォルダ取得
	 */
	public static File getImgDir(final Context appContext) {
		File filesDir = getFilesDir(appContext);
		if (filesDir == null) {
			return null;
		}
		File imgDir = new File(filesDir, "img");
		if (!imgDir.exists()) {
			imgDir.mkdir();
		}
		return imgDir;
	}

	/**
	 * @param appContext 
	 * @return ch フォルダ取得
	 */
	public static File getCacheDir(final Context appContext) {
		File filesDir = getFilesDir(appContext);
		if (filesDir == null) {
			return null;
		}
		File chDir = new File(filesDir, "ch");
		if (!chDir.exists()) {
			chDir.mkdir();
		}
		return chDir;
	}

	/**
	 * @param appContext 
	 * @return icon フォルダ取得
	 */
	public static File getIconDir(final Context appContext) {
		File filesDir = getFilesDir(appContext);
		if (filesDir == null) {
			return null;
		}
		File iconDir = new File(filesDir, "icon");
		if (!iconDir.exists()) {
			iconDir.mkdir();
		}
		return iconDir;
	}

	/**
	 * 展开压缩文档
	 * 
	 * @param strZipFile
	 *            zip文档名
	 * @param zipPath
	 *            解压目标目录
	 */
	public static void unZip(final String strZipFile, final String zipPath) {
		ZipInputStream inZip = null;
		ZipEntry zipEntry = null;
		String szName = "";

		try {
			File fileZipFiles = new File(zipPath);
			if (fileZipFiles.exists()) {
				fileZipFiles.delete();
			}

			// The canonical base is taken once, before extraction, and every entry path is
			// compared against it.
			final String baseDirPath = fileZipFiles.getCanonicalPath();

			inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(strZipFile)));

			while ((zipEntry = inZip.getNextEntry()) != null) {
				BufferedOutputStream outBuff = null;
				try {
					final int bufferLength = 4096;
					byte[] data = new byte[bufferLength];
					szName = zipEntry.getName();
					File newFile = new File(zipPath, szName);
					// Entries whose resolved path leaves the target are skipped with a warning
					// instead of written; for example, ../x under /data/icon resolves to /data/x.
					if (!isInsideDir(baseDirPath, newFile)) {
						Log.w(TAG, "zip entry outside target directory: " + szName);
						continue;
					}
					// Parent folders are created on demand because entries may name nested paths
					// such as a/b/c.png.
					File fileDir = new File(newFile.getParent());
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}

					FileOutputStream outFile = new FileOutputStream(newFile);
					outBuff = new BufferedOutputStream(outFile, bufferLength);
					int len;
					// Copies the current entry in 4096-byte chunks; read returns -1 at the end of
					// this entry, not of the whole archive.
					while ((len = inZip.read(data, 0, bufferLength)) != -1) {
						outBuff.write(data, 0, len);

					}

					outBuff.flush();
					outBuff.close();
				} catch (Exception e) {
					// A failure on one entry is logged, and the loop continues with the next
					// entry.
					Log.e(TAG, e.getMessage(), e);
				} finally {
					if (outBuff != null) {
						try {
							outBuff.close();
						} catch (IOException e) {
						}
					}
				}
			}
			// Closed here on success and again in finally, which covers the path where an
			// exception skipped this close.
			inZip.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (inZip != null) {
				try {
					inZip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 判断文件是否位于指定目录之内
	 * 
	 * @param baseDirPath
	 *            目录的规范路径
	 * @param file
	 *            要判断的文件
	 * @return 是否位于目录之内
	 */
	private static boolean isInsideDir(final String baseDirPath, final File file) throws IOException {
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as /data/icon2 from passing as inside
		// /data/icon.
		String prefix = baseDirPath.endsWith(File.separator) ? baseDirPath : baseDirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * 从文件名中获取文件扩展名 fileName 文件名
	 * 
	 * @return 扩展名
	 */
	public static String getFileType(final String fileName) {
		String resFileType = "";
		// Only the last dot counts: a.tar.gz gives gz, a.JPG gives jpg, and a name without a dot
		// gives an empty string.
		int pos = fileName.lastIndexOf(".");
		if (pos != -1) {
			resFileType = fileName.substring(pos + 1).toLowerCase();
		}
		return resFileType;
	}

	/**
	 * 由文件获取文件的MIME类型字符串
	 * 
	 * @param aFile
	 *            要读取的档案
	 * @return MIME类型字符串
	 */
	@SuppressLint("DefaultLocale")
	public static String file2MimeType(final File aFile) {
		String resMimeType = "";
		String name = aFile.getName();
		int dotPoint = name.lastIndexOf('.');
		String extension = "";
		if (dotPoint != -1) {
			extension = name.substring(dotPoint + 1);
		}
		// MimeTypeMap returns null for an unknown or empty extension, so callers may get null
		// rather than the empty initial value.
		resMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		return resMimeType;
	}
}
