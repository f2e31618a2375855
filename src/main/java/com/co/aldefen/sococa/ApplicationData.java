/*
 * Stores and reads the app's persistent settings and session state in three Android
 * SharedPreferences files. Display and behaviour options go to the package's default preferences
 * file. Server, login, user, category, map, location, edit-form and cookie values go to the
 * private "appData" file. The server protocol type alone goes to the private "systemData" file.
 * getInstance must run before any accessor, because it is the only place the three static
 * preference handles are assigned; after that, each getter returns a fixed fallback when its key
 * is absent, and each setter writes one key through its own editor with apply().
 */
package com.co.aldefen.sococa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * All state is held in static fields, so every instance returned by getInstance reads and writes
 * the same three files; the instance itself carries no data and only gives the accessors a
 * receiver.
 */
public final class ApplicationData {

    // -------------------------------------------------------------------------
    // メンバ変数
    // -------------------------------------------------------------------------
    private static SharedPreferences sDefaultPreferences;
    /**
     * Handle to the private "appData" file, which holds most keys below; it is reassigned on every
     * getInstance call and stays null until the first one, so any accessor called earlier throws
     * NullPointerException.
     */
    private static SharedPreferences sSharedPreferences;
    /**
     * Handle to the private "systemData" file; clearAllData never touches it, so only
     * clearSystemAllData resets the protocol type kept here.
     */
    private static SharedPreferences sSystemSharedPreferences;
    /**
     * Single shared instance, created lazily by the first getInstance call and reused afterwards.
     */
    private static ApplicationData sApplicationData;

    /**
     * Keys 18 to 26 are read and written through sDefaultPreferences; the string values, not the
     * constant names, are what is persisted, so changing a value makes earlier saved data
     * unreachable under the new key.
     */
    public static final String KEY_NAME_IS_SHOW_TITLE = "isShowTitle";
    public static final String KEY_NAME_IS_QUICK_TAKE_PHOTO = "isQuickTakePhoto";
    public static final String KEY_NAME_TOP_PAGE_TYPE = "topPageType";
    public static final String KEY_NAME_ITEM_STARTUP_SCREEN = "itemStartUpScreen";
    public static final String KEY_NAME_IS_USE_DEFAULT_CAMERA = "isUseDefaultCamera";
    public static final String KEY_NAME_IS_VOICE_INPUT_APPEND_STRING = "isVoiceInputAppendString";
    public static final String KEY_NAME_IS_TAKE_PHOTO_SAVE = "isTakePhotoSave";
    public static final String KEY_NAME_IS_EDIT_TITLE_FILE_ATTACHMENT = "isEditTitleFileAttachment";
    public static final String KEY_NAME_DOWNLOAD_DATA_COUNT = "downloadDataCount";

    public static final String KEY_NAME_IS_LICENSE_AGREEMENT = "isLicenseAgreement";
    public static final String KEY_NAME_IS_ACTIVATED = "isActivated";
    public static final String KEY_NAME_SERIAL_NUMBER_HASH_VALUE = "serialNumberHashValue";
    public static final String KEY_NAME_DEVICE_KEY = "deviceKey";
    public static final String KEY_NAME_SERVER_URL = "serverUrl";
    public static final String KEY_NAME_SERVER_DOMAIN = "serverDomain";
    public static final String KEY_NAME_SERVER_APP_PATH = "serverAppPath";
    public static final String KEY_NAME_IS_LOGGED_IN = "isLoggedIn";
    public static final String KEY_NAME_IS_API_URL_NO_EXTENTION = "isApiUrlNoExtention";
    public static final String KEY_NAME_USER_INFO_ID = "userInfoId";
    public static final String KEY_NAME_USER_INFO_LOGIN_ID = "userInfoLoginId";
    public static final String KEY_NAME_USER_INFO_ACCOUNT = "userInfoAccount";
    public static final String KEY_NAME_USER_INFO_PASSWORD = "userInfoPassword";
    public static final String KEY_NAME_USER_INFO_IS_ADMIN = "userInfoIsAdmin";
    public static final String KEY_NAME_USER_INFO_NAME = "userInfoName";
    public static final String KEY_NAME_KIND_INFO_DATA = "kindInfoData";
    public static final String KEY_NAME_KIND_INFO_ICONS_FILENAME = "kindInfoIconsFileName";
    public static final String KEY_NAME_KIND_INFO_ICONS_FILE_UPDATETIME = "kindInfoIconsUpdateTime";
    public static final String KEY_NAME_KIND_INFO_LABEL_NAME = "kindInfoLabelName";
    /**
     * Used only as a prefix: the accessors append the kind id, so one entry exists per kind rather
     * than one shared entry.
     */
    public static final String KEY_NAME_INPUT_ITEM_INFO_DATA = "inputItemInfoData";
    /**
     * The stored key string ends in "KindId" while the constant name says IDS; saved data is found
     * by the string, so it has to stay as written.
     */
    public static final String KEY_NAME_LOAD_ITEM_INFO_TARGET_KIND_IDS = "loadItemInfoTargetKindId";
    public static final String KEY_NAME_LOAD_ITEM_INFO_TARGET_USER_ID = "loadItemInfoTargetUserId";
    public static final String KEY_NAME_CURRENT_LOCATION_LONGITUDE = "currentLocationLongitude";
    public static final String KEY_NAME_CURRENT_LOCATION_LATITUDE = "currentLocationLatitude";
    public static final String KEY_NAME_CURRENT_LOCATION_ALTITUDE = "currentLocationAltitude";
    public static final String KEY_NAME_ITEM_ADD_LOCATION_INIT_LATITUDE = "itemAddLocationInitLatitude";
    public static final String KEY_NAME_ITEM_ADD_LOCATION_INIT_LONGITUDE = "itemAddLocationInitLongitude";
    public static final String KEY_NAME_ITEM_ADD_LOCATION_INIT_ALTITUDE = "itemAddLocationInitAltitude";
    public static final String KEY_NAME_ITEM_LOCATION_LATITUDE = "itemLocationLatitude";
    public static final String KEY_NAME_ITEM_LOCATION_LONGITUDE = "itemLocationLongitude";
    public static final String KEY_NAME_ITEM_LOCATION_ALTITUDE = "itemLocationAltitude";
    public static final String KEY_NAME_ITEM_LOCATION_ZOOM_LEVEL = "itemLocationZoomLevel";
    public static final String KEY_NAME_INFO_AROUND_MAP_ZOOM_LEVEL = "infoAroundMapZoomLevel";
    public static final String KEY_NAME_INFO_AROUND_MAP_TARGET_KIND_IDS = "infoAroundMapTargetKindIds";
    public static final String KEY_NAME_INFO_AROUND_MAP_TARGET_USER_ID = "infoAroundMapTargetUserId";
    public static final String KEY_NAME_ITEM_EDIT_INFO_ID = "itemEditInfoId";
    public static final String KEY_NAME_ITEM_EDIT_INFO_TITLE = "itemEditInfoTitle";
    public static final String KEY_NAME_ITEM_EDIT_INFO_COMMENT = "itemEditInfoComment";
    public static final String KEY_NAME_ITEM_EDIT_INFO_KEYWORD = "itemEditInfoKeyword";
    public static final String KEY_NAME_ITEM_EDIT_INFO_MODE = "itemEditInfoMode";
    public static final String KEY_NAME_ITEM_EDIT_INFO_DATA_KIND = "itemEditInfoDataKind";
    public static final String KEY_NAME_ITEM_EDIT_INFO_DATETIME = "itemEditInfoDateTime";
    public static final String KEY_NAME_ITEM_EDIT_INFO_UPDATETIME = "itemEditInfoUpdateTime";
    public static final String KEY_NAME_ITEM_EDIT_INFO_CREATE_USER = "itemEditInfoCreateUser";
    public static final String KEY_NAME_ITEM_EDIT_INFO_CREATE_USER_ID = "itemEditInfoCreateUserId";
    public static final String KEY_NAME_ITEM_EDIT_INFO_EDIT_USER = "itemEditInfoEditUser";
    public static final String KEY_NAME_ITEM_EDIT_INFO_EDIT_USER_ID = "itemEditInfoEditUserId";
    public static final String KEY_NAME_COOKIE_INFO_VERSION = "cookieInfoVersion";
    public static final String KEY_NAME_COOKIE_INFO_NAME = "cookieInfoName";
    public static final String KEY_NAME_COOKIE_INFO_VALUE = "cookieInfoValue";
    public static final String KEY_NAME_COOKIE_INFO_DOMAIN = "cookieInfoDomain";
    public static final String KEY_NAME_COOKIE_INFO_PATH = "cookieInfoPath";
    public static final String KEY_NAME_COOKIE_INFO_EXPIRY_DATE = "cookieInfoExpiryDate";
    /**
     * These two key strings use underscores unlike their neighbours; they are persisted exactly as
     * written, so changing them would orphan existing values.
     */
    public static final String KEY_NAME_KM_KYOSAI_FLAG = "km_kyosai_flag";
    public static final String KEY_NAME_IS_MY_ITEM_LOAD_FLAG = "is_myitemload_flag";
    public static final String KEY_NAME_LIST_2_MAP_ZOOM_LEVEL = "list2MapZoomLevel";
    public static final String KEY_NAME_APP_VERSION_INFO = "appVersionInfo";
    public static final String KEY_NAME_INFO_AROUND_MAP_FLT_INDEX = "infoAroundMapFltIndex";
    public static final String KEY_NAME_INFO_AROUND_MAP_FLT_VALUE = "infoAroundMapFltValue";

    /**
     * Kept in the "systemData" file instead of "appData", which is why it survives clearAllData.
     */
    public static final String KEY_NAME_SERVER_PROTOCOL_TYPE = "server_protocol_type";

    // -------------------------------------------------------------------------
    // static メソッド
    // -------------------------------------------------------------------------
    public static ApplicationData getInstance(Context context) {
        // The instance is created only on the first call; later calls skip this and return the
        // same object.
        if (sApplicationData == null) {
        	sApplicationData = new ApplicationData();
        }
        // The preference handles are refetched on every call, so the context most recently passed
        // in determines which handles all accessors use; MODE_PRIVATE limits the file to this app.
        sSharedPreferences = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        sSystemSharedPreferences = context.getSharedPreferences("systemData", Context.MODE_PRIVATE);
        // Settings getters 111 to 171 read this default file, so values stored here are separate
        // from identically named keys in "appData".
        sDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sApplicationData;
    }

    // -------------------------------------------------------------------------
    // public メソッド
    // -------------------------------------------------------------------------
    public void clearAllData() {
        // Both clears use apply(), so the in-memory maps empty at once while the disk write
        // finishes later; afterwards getters fall back to defaults, for example isShowTitle
        // returns true and getTopPageType returns "list", while the "systemData" file is left as
        // is.
        sDefaultPreferences.edit().clear().apply();
        sSharedPreferences.edit().clear().apply();
    }

    /**
     * Defaults to true when the key was never written or was cleared.
     */
    public boolean isShowTitle() {
        return sDefaultPreferences.getBoolean(KEY_NAME_IS_SHOW_TITLE, true);
    }
    public void setShowTitle(boolean isShowTitle) {
        sDefaultPreferences.edit().putBoolean(KEY_NAME_IS_SHOW_TITLE, isShowTitle).apply();
    }

    public boolean isQuickTakePhoto() {
        return sDefaultPreferences.getBoolean(KEY_NAME_IS_QUICK_TAKE_PHOTO, false);
    }
    public void setQuickTakePhoto(boolean isQuickTakePhoto) {
        sDefaultPreferences.edit().putBoolean(KEY_NAME_IS_QUICK_TAKE_PHOTO, isQuickTakePhoto).apply();
    }

    /**
     * Returns "list" until a value is stored; passing null to the setter removes the key
     * (documented SharedPreferences behaviour), so the next read returns "list" again.
     */
    public String getTopPageType() {
        return sDefaultPreferences.getString(KEY_NAME_TOP_PAGE_TYPE, "list");
    }
    public void setTopPageType(String topPageType) {
        sDefaultPreferences.edit().putString(KEY_NAME_TOP_PAGE_TYPE, topPageType).apply();
    }

    /**
     * Falls back to "text" when unset; as with other String setters, a null argument removes the
     * entry instead of storing null.
     */
    public String getItemStartUpScreen() {
        return sDefaultPreferences.getString(KEY_NAME_ITEM_STARTUP_SCREEN, "text");
    }
    public void setItemStartUpScreen(String startupScreen) {
        sDefaultPreferences.edit().putString(KEY_NAME_ITEM_STARTUP_SCREEN, startupScreen).apply();
    }

    /**
     * Defaults to true, unlike the quick-photo and photo-save flags, which default to false.
     */
    public boolean isUseDefaultCamera() {
        return sDefaultPreferences.getBoolean(KEY_NAME_IS_USE_DEFAULT_CAMERA, true);
    }
    public void setUseDefaultCamera(boolean isUseDefaultCamera) {
        sDefaultPreferences.edit().putBoolean(KEY_NAME_IS_USE_DEFAULT_CAMERA, isUseDefaultCamera).apply();
    }

    /**
     * Defaults to true when nothing has been saved.
     */
    public boolean isVoiceInputAppendString() {
        return sDefaultPreferences.getBoolean(KEY_NAME_IS_VOICE_INPUT_APPEND_STRING, true);
    }
    public void setVoiceInputAppendString(boolean isVoiceInputAppendString) {
        sDefaultPreferences.edit().putBoolean(KEY_NAME_IS_VOICE_INPUT_APPEND_STRING, isVoiceInputAppendString).apply();
    }

    public boolean isTakePhotoSave() {
        return sDefaultPreferences.getBoolean(KEY_NAME_IS_TAKE_PHOTO_SAVE, false);
    }
    public void setTakePhotoSave(boolean isTakePhotoSave) {
        sDefaultPreferences.edit().putBoolean(KEY_NAME_IS_TAKE_PHOTO_SAVE, isTakePhotoSave).apply();
    }

    public boolean isEditTitleFileAttachment() {
        return sDefaultPreferences.getBoolean(KEY_NAME_IS_EDIT_TITLE_FILE_ATTACHMENT, false);
    }
    public void setEditTitleFileAttachment(boolean isEditTitleFileAttachment) {
        sDefaultPreferences.edit().putBoolean(KEY_NAME_IS_EDIT_TITLE_FILE_ATTACHMENT, isEditTitleFileAttachment).apply();
    }

    /**
     * The count is stored as a String with fallback "30", so anything doing arithmetic with it
     * must convert it first and handle text that is not numeric.
     */
    public String getDownloadDataCount() {
        return sDefaultPreferences.getString(KEY_NAME_DOWNLOAD_DATA_COUNT, "30");
    }
    public void setDownloadDataCount(String downloadDataCount) {
        sDefaultPreferences.edit().putString(KEY_NAME_DOWNLOAD_DATA_COUNT, downloadDataCount).apply();
    }

    /**
     * Reads from "appData", so clearAllData resets it to false along with the session and user
     * values.
     */
    public boolean isLicenseAgreement() {
        return sSharedPreferences.getBoolean(KEY_NAME_IS_LICENSE_AGREEMENT, false);
    }
    public void setLicenseAgreement(boolean isLicenseAgreement) {
        sSharedPreferences.edit().putBoolean(KEY_NAME_IS_LICENSE_AGREEMENT, isLicenseAgreement).apply();
    }

    public boolean isActivated() {
        return sSharedPreferences.getBoolean(KEY_NAME_IS_ACTIVATED, false);
    }
    public void setActivated(boolean isActivated) {
        sSharedPreferences.edit().putBoolean(KEY_NAME_IS_ACTIVATED, isActivated).apply();
    }

    /**
     * An empty string is the "never stored" result for this and the other String values in this
     * file that have no specific default.
     */
    public String getSerialNumberHashValue() {
        return sSharedPreferences.getString(KEY_NAME_SERIAL_NUMBER_HASH_VALUE, "");
    }
    public void setSerialNumberHashValue(String serialNumberHashValue) {
        sSharedPreferences.edit().putString(KEY_NAME_SERIAL_NUMBER_HASH_VALUE, serialNumberHashValue).apply();
    }

    public String getDeviceKey() {
        return sSharedPreferences.getString(KEY_NAME_DEVICE_KEY, "");
    }
    public void setDeviceKey(String deviceKey) {
        sSharedPreferences.edit().putString(KEY_NAME_DEVICE_KEY, deviceKey).apply();
    }

    public String getServerUrl() {
        return sSharedPreferences.getString(KEY_NAME_SERVER_URL, "");
    }
    public void setServerUrl(String serverUrl) {
        sSharedPreferences.edit().putString(KEY_NAME_SERVER_URL, serverUrl).apply();
    }

    /**
     * Unlike the other server fields, domain and app path have non-empty fallbacks, so a fresh
     * install reads usable-looking values here while getServerUrl still returns an empty string.
     */
    public String getServerDomain() {
        return sSharedPreferences.getString(KEY_NAME_SERVER_DOMAIN, "www.server.example");
    }
    public void setServerDomain(String serverDomain) {
        sSharedPreferences.edit().putString(KEY_NAME_SERVER_DOMAIN, serverDomain).apply();
    }

    /**
     * Returns "demo/sococa" until a path is saved; setServerAppPath(null) removes the entry and
     * restores this fallback.
     */
    public String getServerAppPath() {
        return sSharedPreferences.getString(KEY_NAME_SERVER_APP_PATH, "demo/sococa");
    }
    public void setServerAppPath(String serverAppPath) {
        sSharedPreferences.edit().putString(KEY_NAME_SERVER_APP_PATH, serverAppPath).apply();
    }

    /**
     * Stored independently of the user fields below; setting it does not store or check any user
     * data.
     */
    public boolean isLoggedIn() {
        return sSharedPreferences.getBoolean(KEY_NAME_IS_LOGGED_IN, false);
    }
    public void setLoggedIn(boolean isLoggedIn) {
        sSharedPreferences.edit().putBoolean(KEY_NAME_IS_LOGGED_IN, isLoggedIn).apply();
    }

    /**
     * Defaults to false when the key is absent.
     */
    public boolean isApiUrlNoExtention() {
        return sSharedPreferences.getBoolean(KEY_NAME_IS_API_URL_NO_EXTENTION, false);
    }
    public void setApiUrlNoExtention(boolean isApiUrlNoExtention) {
        sSharedPreferences.edit().putBoolean(KEY_NAME_IS_API_URL_NO_EXTENTION, isApiUrlNoExtention).apply();
    }

    /**
     * The user fields are separate keys written by separate setter calls, so nothing groups them
     * into one atomic change.
     */
    public String getUserInfoId() {
        return sSharedPreferences.getString(KEY_NAME_USER_INFO_ID, "");
    }
    public void setUserInfoId(String userId) {
        sSharedPreferences.edit().putString(KEY_NAME_USER_INFO_ID, userId).apply();
    }

    public String getUserInfoLoginId() {
        return sSharedPreferences.getString(KEY_NAME_USER_INFO_LOGIN_ID, "");
    }
    public void setUserInfoLoginId(String loginId) {
        sSharedPreferences.edit().putString(KEY_NAME_USER_INFO_LOGIN_ID, loginId).apply();
    }

    public String getUserInfoAccount() {
        return sSharedPreferences.getString(KEY_NAME_USER_INFO_ACCOUNT, "");
    }
    public void setUserInfoAccount(String account) {
        sSharedPreferences.edit().putString(KEY_NAME_USER_INFO_ACCOUNT, account).apply();
    }

    /**
     * Stored with putString in the same private file as the other user fields, and like them it is
     * removed by clearAllData.
     */
    public String getUserInfoPassword() {
        return sSharedPreferences.getString(KEY_NAME_USER_INFO_PASSWORD, "");
    }
    public void setUserInfoPassword(String password) {
        sSharedPreferences.edit().putString(KEY_NAME_USER_INFO_PASSWORD, password).apply();
    }

    /**
     * The admin flag is kept as a String rather than a boolean, so an unset value reads as an
     * empty string, not false.
     */
    public String getUserInfoIsAdmin() {
        return sSharedPreferences.getString(KEY_NAME_USER_INFO_IS_ADMIN, "");
    }
    public void setUserInfoIsAdmin(String isAdmin) {
        sSharedPreferences.edit().putString(KEY_NAME_USER_INFO_IS_ADMIN, isAdmin).apply();
    }

    public String getUserInfoName() {
        return sSharedPreferences.getString(KEY_NAME_USER_INFO_NAME, "");
    }
    public void setUserInfoName(String userName) {
        sSharedPreferences.edit().putString(KEY_NAME_USER_INFO_NAME, userName).apply();
    }

    /**
     * Returns whatever string was last stored, or an empty string; no parsing or validation
     * happens here.
     */
    public String getKindInfoData() {
        return sSharedPreferences.getString(KEY_NAME_KIND_INFO_DATA, "");
    }
    public void setKindInfoData(String kindInfoData) {
        sSharedPreferences.edit().putString(KEY_NAME_KIND_INFO_DATA, kindInfoData).apply();
    }

    public String getKindInfoIconsFileName() {
        return sSharedPreferences.getString(KEY_NAME_KIND_INFO_ICONS_FILENAME, "");
    }
    public void setKindInfoIconsFileName(String kindInfoIconsFileName) {
        sSharedPreferences.edit().putString(KEY_NAME_KIND_INFO_ICONS_FILENAME, kindInfoIconsFileName).apply();
    }

    /**
     * Uses -1 as the "never stored" marker; it is read as a long, so any stored value outside the
     * int range is kept without loss.
     */
    public long getKindInfoIconsFileUpdateTime() {
        return sSharedPreferences.getLong(KEY_NAME_KIND_INFO_ICONS_FILE_UPDATETIME, -1);
    }
    public void setKindInfoIconsFileUpdateTime(long kindInfoIconsFileUpdateTime) {
        sSharedPreferences.edit().putLong(KEY_NAME_KIND_INFO_ICONS_FILE_UPDATETIME, kindInfoIconsFileUpdateTime).apply();
    }

    public String getKindInfoLabelName() {
        return sSharedPreferences.getString(KEY_NAME_KIND_INFO_LABEL_NAME, "");
    }
    public void setKindInfoLabelName(String kindInfoLabelName) {
        sSharedPreferences.edit().putString(KEY_NAME_KIND_INFO_LABEL_NAME, kindInfoLabelName).apply();
    }

    /**
     * The key is the prefix plus the decimal kind id, for example kindId 3 gives
     * "inputItemInfoData3" and kindId -1 gives "inputItemInfoData-1"; each kind therefore has its
     * own entry and a missing one reads as an empty string.
     */
    public String getInputItemInfoData(int kindId) {
        return sSharedPreferences.getString(KEY_NAME_INPUT_ITEM_INFO_DATA + String.valueOf(kindId), "");
    }
    /**
     * Must be called with the same kindId used for reading, because the id is part of the key.
     */
    public void setInputItemInfoData(int kindId, String inputItemInfoData) {
        sSharedPreferences.edit().putString(KEY_NAME_INPUT_ITEM_INFO_DATA + String.valueOf(kindId), inputItemInfoData).apply();
    }

    /**
     * The fallback is an empty string; any list format inside the string is left to the caller.
     */
    public String getLoadItemInfoTargetKindIds() {
        return sSharedPreferences.getString(KEY_NAME_LOAD_ITEM_INFO_TARGET_KIND_IDS, "");
    }
    public void setLoadItemInfoTargetKindIds(String kindIds) {
        sSharedPreferences.edit().putString(KEY_NAME_LOAD_ITEM_INFO_TARGET_KIND_IDS, kindIds).apply();
    }

    public String getLoadItemInfoTargetUserId() {
        return sSharedPreferences.getString(KEY_NAME_LOAD_ITEM_INFO_TARGET_USER_ID, "");
    }
    public void setLoadItemInfoTargetUserId(String userId) {
        sSharedPreferences.edit().putString(KEY_NAME_LOAD_ITEM_INFO_TARGET_USER_ID, userId).apply();
    }

    /**
     * Coordinates are stored as float: near a longitude of 139 the smallest step is 2^-16, about
     * 0.0000153 degrees, so a saved value can come back slightly different from the double it was
     * converted from.
     */
    public float getCurrentLocationLongitude() {
        return sSharedPreferences.getFloat(KEY_NAME_CURRENT_LOCATION_LONGITUDE, 139.76608f);
    }
    /**
     * Latitude and longitude are saved by separate setter calls, each with its own editor and
     * apply(), so they are not updated as one unit.
     */
    public void setCurrentLocationLongitude(float longitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_CURRENT_LOCATION_LONGITUDE, longitude).apply();
    }

    /**
     * Near a latitude of 35 the float step is 2^-18, about 0.0000038 degrees; the fallback pair
     * matches the one used by the add-item and item location getters, so all three unset locations
     * resolve to the same point.
     */
    public float getCurrentLocationLatitude() {
        return sSharedPreferences.getFloat(KEY_NAME_CURRENT_LOCATION_LATITUDE, 35.68138f);
    }
    public void setCurrentLocationLatitude(float latitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_CURRENT_LOCATION_LATITUDE, latitude).apply();
    }

    /**
     * Altitude falls back to 0.0 when never stored.
     */
    public float getCurrentLocationAltitude() {
        return sSharedPreferences.getFloat(KEY_NAME_CURRENT_LOCATION_ALTITUDE, 0.0f);
    }
    public void setCurrentLocationAltitude(float altitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_CURRENT_LOCATION_ALTITUDE, altitude).apply();
    }

    /**
     * An empty string is returned when no target kinds were saved for this map.
     */
    public String getInfoAroundMapTargetKindIds() {
        return sSharedPreferences.getString(KEY_NAME_INFO_AROUND_MAP_TARGET_KIND_IDS, "");
    }
    public void setInfoAroundMapTargetKindIds(String kindIds) {
        sSharedPreferences.edit().putString(KEY_NAME_INFO_AROUND_MAP_TARGET_KIND_IDS, kindIds).apply();
    }

    public String getInfoAroundMapTargetUserId() {
        return sSharedPreferences.getString(KEY_NAME_INFO_AROUND_MAP_TARGET_USER_ID, "");
    }
    public void setInfoAroundMapTargetUserId(String userId) {
        sSharedPreferences.edit().putString(KEY_NAME_INFO_AROUND_MAP_TARGET_USER_ID, userId).apply();
    }

    /**
     * Zoom falls back to 17.0, the same fallback used by getList2MapZoomLevel and
     * getItemLocationZoomLevel.
     */
    public float getInfoAroundMapZoomLevel() {
        return sSharedPreferences.getFloat(KEY_NAME_INFO_AROUND_MAP_ZOOM_LEVEL, 17.0f);
    }
    public void setInfoAroundMapZoomLevel(float zoomLevel) {
        sSharedPreferences.edit().putFloat(KEY_NAME_INFO_AROUND_MAP_ZOOM_LEVEL, zoomLevel).apply();
    }

    /**
     * Index falls back to 0 and is stored as an int; nothing here checks its range.
     */
    public int getInfoAroundMapFltIndex() {
        return sSharedPreferences.getInt(KEY_NAME_INFO_AROUND_MAP_FLT_INDEX, 0);
    }
    public void setInfoAroundMapFltIndex(int fltIndex) {
        sSharedPreferences.edit().putInt(KEY_NAME_INFO_AROUND_MAP_FLT_INDEX, fltIndex).apply();
    }

    /**
     * Falls back to 100 when unset; the value is not bounded here.
     */
    public int getInfoAroundMapFltValue() {
        return sSharedPreferences.getInt(KEY_NAME_INFO_AROUND_MAP_FLT_VALUE, 100);
    }
    public void setInfoAroundMapFltValue(int fltValue) {
        sSharedPreferences.edit().putInt(KEY_NAME_INFO_AROUND_MAP_FLT_VALUE, fltValue).apply();
    }

    /**
     * Kept under its own key, so it is separate from the map zoom levels stored at 363 and 433.
     */
    public float getList2MapZoomLevel() {
        return sSharedPreferences.getFloat(KEY_NAME_LIST_2_MAP_ZOOM_LEVEL, 17.0f);
    }
    public void setList2MapZoomLevel(float zoomLevel) {
        sSharedPreferences.edit().putFloat(KEY_NAME_LIST_2_MAP_ZOOM_LEVEL, zoomLevel).apply();
    }

    /**
     * The add-item initial position has its own keys, so writing it does not change the current or
     * item location values.
     */
    public float getAddItemLocationInitLatitude() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_ADD_LOCATION_INIT_LATITUDE, 35.68138f);
    }
    public void setAddItemLocationInitLatitude(float latitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_ADD_LOCATION_INIT_LATITUDE, latitude).apply();
    }

    public float getAddItemLocationInitLongitude() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_ADD_LOCATION_INIT_LONGITUDE, 139.76608f);
    }
    public void setAddItemLocationInitLongitude(float longitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_ADD_LOCATION_INIT_LONGITUDE, longitude).apply();
    }

    public float getAddItemLocationInitAltitude() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_ADD_LOCATION_INIT_ALTITUDE, 0.0f);
    }
    public void setAddItemLocationInitAltitude(float altitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_ADD_LOCATION_INIT_ALTITUDE, altitude).apply();
    }

    /**
     * Uses the same fallback coordinates as the current-location getters.
     */
    public float getItemLocationLongitude() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_LOCATION_LONGITUDE, 139.76608f);
    }
    public void setItemLocationLongitude(float longitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_LOCATION_LONGITUDE, longitude).apply();
    }

    public float getItemLocationLatitude() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_LOCATION_LATITUDE, 35.68138f);
    }
    public void setItemLocationLatitude(float latitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_LOCATION_LATITUDE, latitude).apply();
    }

    public float getItemLocationAltitude() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_LOCATION_ALTITUDE, 0.0f);
    }
    public void setItemLocationAltitude(float altitude) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_LOCATION_ALTITUDE, altitude).apply();
    }

    /**
     * Falls back to 17.0 when no item zoom level was stored.
     */
    public float getItemLocationZoomLevel() {
        return sSharedPreferences.getFloat(KEY_NAME_ITEM_LOCATION_ZOOM_LEVEL, 17.0f);
    }
    public void setItemLocationZoomLevel(float zoomLevel) {
        sSharedPreferences.edit().putFloat(KEY_NAME_ITEM_LOCATION_ZOOM_LEVEL, zoomLevel).apply();
    }

    /**
     * Edit-form fields 440 to 521 are plain strings saved one key at a time; a field that was
     * never saved reads as an empty string.
     */
    public String getItemEditInfoId() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_ID, "");
    }
    public void setItemEditInfoId(String id) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_ID, id).apply();
    }

    public String getItemEditInfoTitle() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_TITLE, "");
    }
    public void setItemEditInfoTitle(String title) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_TITLE, title).apply();
    }

    public String getItemEditInfoComment() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_COMMENT, "");
    }
    public void setItemEditInfoComment(String comment) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_COMMENT, comment).apply();
    }

    public String getItemEditInfoKeyword() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_KEYWORD, "");
    }
    public void setItemEditInfoKeyword(String keyword) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_KEYWORD, keyword).apply();
    }

    public String getItemEditInfoMode() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_MODE, "");
    }
    public void setItemEditInfoMode(String mode) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_MODE, mode).apply();
    }

    /**
     * Unlike the other edit fields, data kind falls back to "0" rather than an empty string.
     */
    public String getItemEditInfoDataKind() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_DATA_KIND, "0");
    }
    public void setItemEditInfoDataKind(String dataKind) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_DATA_KIND, dataKind).apply();
    }

    /**
     * Date and time values are kept as unparsed strings, so no format is enforced when they are
     * stored or read.
     */
    public String getItemEditInfoDateTime() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_DATETIME, "");
    }
    public void setItemEditInfoDateTime(String dateTime) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_DATETIME, dateTime).apply();
    }

    public String getItemEditInfoUpdateTime() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_UPDATETIME, "");
    }
    public void setItemEditInfoUpdateTime(String updateTime) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_UPDATETIME, updateTime).apply();
    }

    public String getItemEditInfoCreateUser() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_CREATE_USER, "");
    }
    public void setItemEditInfoCreateUser(String createUser) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_CREATE_USER, createUser).apply();
    }

    public String getItemEditInfoCreateUserId() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_CREATE_USER_ID, "");
    }
    public void setItemEditInfoCreateUserId(String createUserId) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_CREATE_USER_ID, createUserId).apply();
    }

    public String getItemEditInfoEditUser() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_EDIT_USER, "");
    }
    public void setItemEditInfoEditUser(String editUser) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_EDIT_USER, editUser).apply();
    }

    public String getItemEditInfoEditUserId() {
        return sSharedPreferences.getString(KEY_NAME_ITEM_EDIT_INFO_EDIT_USER_ID, "");
    }
    public void setItemEditInfoEditUserId(String editUserId) {
        sSharedPreferences.edit().putString(KEY_NAME_ITEM_EDIT_INFO_EDIT_USER_ID, editUserId).apply();
    }

    /**
     * Cookie attributes are split across six keys; the version is an int that falls back to 0, and
     * the others are strings.
     */
    public int getCookieInfoVersion() {
        return sSharedPreferences.getInt(KEY_NAME_COOKIE_INFO_VERSION, 0);
    }
    public void setCookieInfoVersion(int version) {
        sSharedPreferences.edit().putInt(KEY_NAME_COOKIE_INFO_VERSION, version).apply();
    }

    public String getCookieInfoName() {
        return sSharedPreferences.getString(KEY_NAME_COOKIE_INFO_NAME, "");
    }
    public void setCookieInfoName(String name) {
        sSharedPreferences.edit().putString(KEY_NAME_COOKIE_INFO_NAME, name).apply();
    }

    public String getCookieInfoValue() {
        return sSharedPreferences.getString(KEY_NAME_COOKIE_INFO_VALUE, "");
    }
    public void setCookieInfoValue(String value) {
        sSharedPreferences.edit().putString(KEY_NAME_COOKIE_INFO_VALUE, value).apply();
    }

    public String getCookieInfoDomain() {
        return sSharedPreferences.getString(KEY_NAME_COOKIE_INFO_DOMAIN, "");
    }
    public void setCookieInfoDomain(String domain) {
        sSharedPreferences.edit().putString(KEY_NAME_COOKIE_INFO_DOMAIN, domain).apply();
    }

    public String getCookieInfoPath() {
        return sSharedPreferences.getString(KEY_NAME_COOKIE_INFO_PATH, "");
    }
    public void setCookieInfoPath(String path) {
        sSharedPreferences.edit().putString(KEY_NAME_COOKIE_INFO_PATH, path).apply();
    }

    /**
     * The expiry date is kept as a string, so no date check happens when it is stored or read.
     */
    public String getCookieInfoExpiryDate() {
        return sSharedPreferences.getString(KEY_NAME_COOKIE_INFO_EXPIRY_DATE, "");
    }
    public void setCookieInfoExpiryDate(String expiryDate) {
        sSharedPreferences.edit().putString(KEY_NAME_COOKIE_INFO_EXPIRY_DATE, expiryDate).apply();
    }

    /**
     * A plain boolean that falls back to false; unlike getIsMyItemLoad it does not catch
     * exceptions.
     */
    public boolean getKmKyosaiFlag() {
        return sSharedPreferences.getBoolean(KEY_NAME_KM_KYOSAI_FLAG, false);
    }
    public void setKmKyosaiFlag(boolean flag) {
        sSharedPreferences.edit().putBoolean(KEY_NAME_KM_KYOSAI_FLAG, flag).apply();
    }

    /**
     * The only getter that guards the read: SharedPreferences.getBoolean throws ClassCastException
     * when the key holds a non-boolean value, and here any exception is swallowed and false is
     * returned.
     */
    public boolean getIsMyItemLoad() {

        // Starts as false so the method returns false both when the key is absent and when the
        // read throws.
        boolean ret = false;
        try {
            ret = sSharedPreferences.getBoolean(KEY_NAME_IS_MY_ITEM_LOAD_FLAG, false);
        } catch(Exception e) {}

        return ret;
    }
    public void setIsMyItemLoad(boolean flag) {
        sSharedPreferences.edit().putBoolean(KEY_NAME_IS_MY_ITEM_LOAD_FLAG, flag).apply();
    }

    /**
     * Clears only the "systemData" file, so the protocol type is reset while every value in
     * "appData" and the default file stays intact.
     */
    public void clearSystemAllData() {
        sSystemSharedPreferences.edit().clear().apply();
    }

    /**
     * Falls back to 0 when no protocol type has been stored or after clearSystemAllData.
     */
    public int getServerProtocolType() {
        return sSystemSharedPreferences.getInt(KEY_NAME_SERVER_PROTOCOL_TYPE, 0);
    }
    /**
     * Written to "systemData", so a later clearAllData does not reset it.
     */
    public void setServerProtocolType(int type) {
        sSystemSharedPreferences.edit().putInt(KEY_NAME_SERVER_PROTOCOL_TYPE, type).apply();
    }
}
