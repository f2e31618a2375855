/*
 * Maps a cache key such as a URL to a file under one of the app's storage folders and writes or
 * reads its bytes there. writeCacheFile and readCacheFile run the same steps: flatten slashes,
 * pass the name unchanged through getCacheName, pick a folder with getCacheDir, then hand off to
 * writeFile or readFile. JPEG names go to the img, s or xs folder chosen by the size type, and
 * every other name goes to the ch folder. A read therefore finds a write only when both pass the
 * same key and size type.
 */
package com.co.aldefen.utils;

import android.content.Context;
import android.util.Log;

import com.co.aldefen.models.SerializableFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 写入或者读取缓存文件。
 */
public final class CacheFileUtils {
	
	/**
	 * img 文件夹
	 */
	public final static String FILESIZE_IMG = "img";

	/**
	 * s 文件夹
	 */
	public final static String FILESIZE_S = "s";

	/**
	 * xs 文件夹
	 */
	public final static String FILESIZE_XS = "xs";

	/**
	 * ch 文件夹
	 */
	public final static String FILESIZE_CACHE = "ch";


	/**
	 * 私有实例化一个新的判断文件缓存类
	 */
	private CacheFileUtils() {
		
	}
	
	/**
	 * 获取文件缓存路径
	 * @param context
	 * @param fileName
	 * @param fileSizeType
	 * @return
	 */
	public static String getCacheDir(Context context, String fileName, String fileSizeType) {
		String chFolderName = "";
		// The extension comes back lowercased and without the dot, and is empty when the name has
		// no dot, which sends the name to the ch folder.
		String fileType = StorageUtils.getFileType(fileName);
		if (IsJpeg(fileType)) {
			// A null size type counts as img, so callers may omit it for full-size images.
			if(fileSizeType == null) {
				fileSizeType = CacheFileUtils.FILESIZE_IMG;
			}
			if (fileSizeType.equals(CacheFileUtils.FILESIZE_IMG)) {
				chFolderName = StorageUtils.getImgDir(context).getPath() + "/";
			}
			if (fileSizeType.equals(CacheFileUtils.FILESIZE_S)) {
				chFolderName = StorageUtils.getSDir(context).getPath() + "/";
			}
			if (fileSizeType.equals(CacheFileUtils.FILESIZE_XS)) {
				chFolderName = StorageUtils.getXSDir(context).getPath() + "/";
			}
		}else {
			// The size type is ignored here: every non-JPEG name shares the ch folder.
			chFolderName = StorageUtils.getCacheDir(context).getPath() + "/";
		}
		return chFolderName;
	}

	/**
	 * 判断文件是否是jpg或者jpeg.
	 * @param fileType
	 * @return
	 */
	public static boolean IsJpeg(String fileType) {
		boolean res = false;
		// Lowercasing makes the check case-insensitive, so JPG and Jpeg both pass.
		String fileTypeTmp = fileType.toLowerCase();
		if(fileTypeTmp.equals("jpg") || fileTypeTmp.equals("jpeg")) {
			res = true;
		}
		return res;
	}	

	/**
	 * 从输入对象获取文件缓存名称
	 * @param file
	 * @return
	 */
	public static String getCacheName(SerializableFileInfo file) {
		// Example: sid 12 and fileName a.jpg give 12_a.jpgch; the trailing ch changes the
		// extension, so getCacheDir would file this name under ch.
		String res = file.sid + "_" + file.fileName + "ch";
		return res;
	}

	/**
	 * 根据 fileName 获取文件缓存名称。
	 * @param fileName
	 * @return
	 */
	public static String getCacheName(String fileName) {
		return fileName;
	}

	/**
	 * 写入缓存文件
	 * @param context
	 * @param strURL
	 * @param fileSizeType
	 * @param data
	 * @return
	 */
	public static String writeCacheFile(Context context, String strURL, String fileSizeType, byte[] data) {
		String result = "";
		strURL = strURL.replaceAll("/", "_");
		String chFileName = getCacheName(strURL);
		String chFileDir = getCacheDir(context, chFileName, fileSizeType);
		result = writeFile(context, chFileDir, chFileName, data);
		return result;
	}

	/**
	 * Returns the written file's path, or an empty string if opening or writing throws; the error
	 * is dropped, so callers detect failure only by the empty result.
	 */
	public static String writeFile(Context context, String fileDir, String fileName, byte[] data) {
		String result = "";
		FileOutputStream fos = null;
		try {
			File chFile = new File(fileDir, fileName);
			fos = new FileOutputStream(chFile);
			fos.write(data, 0, data.length);
			result = chFile.getPath();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
		
	public static byte[] readCacheFile(Context context, String strURL, String fileSizeType) {
		// This must match the flattening in writeCacheFile, or the lookup misses the stored file.
		strURL = strURL.replaceAll("/", "_");
		String chFileName = getCacheName(strURL);
		String chFileDir = getCacheDir(context, chFileName, fileSizeType);
		byte[] bytes = readFile(chFileDir, chFileName);
		return bytes;
	}	
	
	/**
	 * 从缓存文件中读取文件并返回byte[]
	 * @param fileDir
	 * @param fileName
	 * @return byte[]
	 */
	public static byte[] readFile(String fileDir, String fileName) {
		byte[] buffer = null;
		FileInputStream fis = null;
		try {
			File chFile = new File(fileDir, fileName);
			fis = new FileInputStream(chFile);
			// The buffer is sized from available() and filled by a single read call.
			buffer = new byte[fis.available()];
			fis.read(buffer);
			// An empty file is reported as null, the same as a missing or unreadable file whose
			// exception is logged.
			if (buffer.length == 0) {
				buffer = null;
			}
		} catch (Exception e) {
			Log.d("readCacheFile", e.getMessage());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e1) {
			}
		}
		return buffer;
	}
}
