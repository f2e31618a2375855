/*
 * Reads device identifiers, derives hex hashes from them, and AES-encrypts or decrypts bytes with
 * the shared KEY. createDeviceKey joins ANDROID_ID and the Wi-Fi MAC address and hashes the result
 * with SHA-256, while createSecretKey hashes KEY with MD5. Both hash paths run generateHashValue,
 * which chains 1000 rounds salted with SALT. The Base64 helpers wrap encrypt and decrypt. Most
 * failures are caught and logged: the identifier and Base64 helpers fall back to an empty string,
 * and encrypt and decrypt return null.
 */
package com.co.aldefen.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * アクティベーションのユーティリティ。
 */
public final class ActivationUtils {

    /**
     * インスタンス化を防ぐための空コンストラクタ。
     */
    private ActivationUtils() {
    }

    public static final String TAG = ActivationUtils.class.getSimpleName();

    /**
     * ハッシュ生成用のソルト.
     */
    public static final String SALT = "REPLACE_WITH_SALT";

    public static final String SALT3 = "REPLACE_WITH_SALT";

    /**
     * 共通キー.
     */
    public static final String KEY = "REPLACE_WITH_KEY";

    /**
     * キャッシュファイル名生成用のソルト.
     */
    public static final String SALT_CACHEFILE = "REPLACE_WITH_CACHEFILE_SALT";

    /**
     * AndroidID取得.
     * 
     * @param appContext
     *            コンテキスト
     * @return androidid
     */
    public static String getAndroidId(Context appContext) {

        // This empty string is returned when the lookup throws; the exception is logged.
        String androidId = "";

        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return androidId;
    }

    /**
     * MACアドレスを取得
     * 
     * @param appContext
     *            コンテキスト
     * @return MACアドレス
     */
    public static String getMacAddress(Context appContext) {

        // This empty string is kept when anything throws, for example a null WifiManager; unlike
        // getAndroidId, the failure is not logged.
        String macAddr = "";

        try {
            WifiManager wifiMan = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddr = wifiInf.getMacAddress();
        } catch (Exception e) {
        }

        return macAddr;
    }

    /**
     * AndroidIDとMACアドレスから SHA-256 のアルゴリズムを用いてデバイスキーを生成.
     * 
     * @param context
     *            コンテキスト
     * @return an hash String value
     */
    public static String createDeviceKey(Context context) {

        String androidid = getAndroidId(context);
        String macaddress = getMacAddress(context);

        String devicekey = "";

        try {

            // Both ids are required; if either is null or empty, or an exception occurs, the
            // result is an empty string.
            if (!TextUtils.isEmpty(androidid) && !TextUtils.isEmpty(macaddress)) {
                devicekey = generateAlgorithmSHA256HashValue(androidid + macaddress);

            }
        } catch (Exception e) {

        }
        return devicekey;
    }

    /**
     * アプリ内共通暗号化キーを生成(MD5ハッシュ生成のみ）
     * 
     * @return 暗号化キー
     */
    public static String createSecretKey() {
        // The result is 32 hex characters, since MD5 yields 16 bytes and generateHashValue writes
        // two hex digits per byte.
        return generateAlgorithmMD5HashValue(KEY);
    }

    /**
     * 指定された文字列から SHA-256 のアルゴリズムを用いて16進文字列のハッシュを生成.
     * 
     * @param text
     *            文字列
     * @return an hash String value
     */
    public static String generateAlgorithmSHA256HashValue(String text) {

        MessageDigest mDigest;
        String hashResult = "";

        try {

            mDigest = MessageDigest.getInstance("SHA-256");

        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm gives an empty string instead of an exception.
            return hashResult;
        }

        // The result is 64 hex characters from the 32-byte SHA-256 digest.
        hashResult = generateHashValue(mDigest, text);

        return hashResult;
    }

    /**
     * 指定された文字列から MD5 のアルゴリズムを用いて16進文字列のハッシュを生成.
     * 
     * @param text
     *            文字列
     * @return an hash String value
     */
    public static String generateAlgorithmMD5HashValue(String text) {

        MessageDigest mDigest;
        String hashResult = "";

        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return hashResult;
        }

        hashResult = generateHashValue(mDigest, text);

        return hashResult;
    }

    /**
     * 指定されたアルゴリズムで、前回の結果と文字列とソルトを連結したハッシュ化を1000回繰り返し、16進文字列を生成.
     * 
     * @param mDigest
     *            ハッシュ化のアルゴリズム
     * @param text
     *            ハッシュ化する文字列
     * @return ハッシュ化された文字列
     */
    private static String generateHashValue(MessageDigest mDigest, String text) {

        // Because work starts empty, round 0 hashes only text followed by SALT.
        String work = "";

        for (int i = 0; i < 1000; i++) {
            // Each round hashes the previous round's hex string, then text, then SALT, using the
            // default charset; digest also resets mDigest, so no state carries over apart from
            // work.
            byte[] btRet = mDigest.digest((work + text + SALT).getBytes());

            StringBuffer sb = new StringBuffer();
            for (int j = 0, n = btRet.length; j < n; j++) {
                // The mask after the shift drops sign extension: the byte 0xA5 (-91) shifts to -6,
                // which masks to 10 and prints as "a", and its low nibble is 5, giving "a5"; every
                // byte always gives exactly two digits.
                sb.append(Integer.toHexString((btRet[j] >> 4) & 0xf));
                sb.append(Integer.toHexString(btRet[j] & 0xf));
            }

            work = sb.toString();
        }

        return work;

    }

    /**
     * 文字列から暗号化済みBase64文字列を作成．
     * 
     * @param text
     *            対象文字列
     * @return 暗号化済みBase64文字列
     */
    public static String string2EncryptedBase64String(String text) {

        String work = "";

        try {

            byte[] workByte = text.getBytes();
            // If encrypt fails it returns null; any exception that follows here is logged and the
            // empty string is returned.
            byte[] works = encrypt(workByte);
            // Base64.DEFAULT wraps long output and appends a newline, so the string can contain
            // line breaks.
            work = Base64.encodeToString(works, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return work;
    }

    /**
     * データの暗号化処理を行う.
     * <p>
     * AES 128bit で暗号化
     * </p>
     * 
     * @param data
     *            暗号化前デ－タ
     * @return 暗号化後データ
     */
    public static byte[] encrypt(byte[] data) {

        byte[] work = null;

        try {
            // The key is the raw bytes of KEY, so its length sets the AES key size (16, 24 or 32
            // bytes); any other length fails in init, which is logged, and null is returned.
            SecretKeySpec sKey = new SecretKeySpec(KEY.getBytes(), "AES");
            // PKCS5 padding rounds the output up to the next 16-byte block: 20 bytes become 32,
            // and 16 bytes become 32 because a full pad block is added.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            work = cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return work;
    }

    /**
     * 暗号化済みBase64文字列から復号済みBase64文字列を取得．
     * 
     * @param text
     *            暗号化されたBase64文字列
     * @return 復号済みBase64文字列
     */
    public static String encryptedBase64String2decryptedBase64String(String text) {
        String ret = "";
        // Decoding happens outside the try, so malformed Base64 throws IllegalArgumentException to
        // the caller instead of giving an empty string.
        byte[] workByte = Base64.decode(text, Base64.DEFAULT);

        try {
            byte[] works = decrypt(workByte);
            // The plaintext is re-encoded as Base64, so callers must decode it again to get the
            // original bytes.
            ret = Base64.encodeToString(works, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return ret;
    }

    /**
     * データの復号処理を行う.
     * <p>
     * AES 128bit で復号
     * </p>
     * 
     * @param data
     *            暗号化済みデータ
     * @return 復号化後データ。
     */
    public static byte[] decrypt(byte[] data) {

        byte[] work = null;

        try {
            SecretKeySpec sKey = new SecretKeySpec(KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sKey);
            // A wrong key or corrupted input usually fails the padding check here; the exception
            // is logged and null is returned.
            work = cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return work;
    }

}
