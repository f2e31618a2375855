/*
 * Resolves the icon file name for a record of a given kind from the value it holds in one
 * selection field. On the first request for a kind, the kind's input item XML is parsed to find
 * the first selection item that lists icons, and its option-to-icon pairs plus its field position
 * are cached per kind in the singleton. Later requests split the record's comment on the pilcrow
 * separator, take the value at that cached position and look it up in the pairs.
 */
package com.co.aldefen.sococa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * KindIconFileSelector
 */
public final class KindIconFileSelector {
	private static final KindIconFileSelector instance = new KindIconFileSelector();

	/**
	 * 種別IDごとのアイコンファイル名を持つ
	 */
	private Map<Integer, IconFileNameMap> kindIconMap;

	/**
	 * private
	 */
	private KindIconFileSelector() {
		// Cache keyed by kind ID; a null value is stored for kinds with no icon list, so
		// containsKey rather than get decides whether to parse again.
		kindIconMap = new HashMap<Integer, IconFileNameMap>();
	}

	/**
	 * @return the instance
	 */
	public static KindIconFileSelector getInstance() {
		return instance;
	}

	/**
	 * IconFileNameMapを作る
	 * 
	 * 入力項目XMLの最初のアイコン付き選択項目から作成する
	 * 
	 * @param kindId kindId
	 * @return IconFileNameMap
	 */
	private IconFileNameMap createIconFileNameMapFromXml(Context context, int kindId) {
		IconFileNameMap iconFileNameMap = null;

		String inputItemXml = ApplicationData.getInstance(context).getInputItemInfoData(kindId);
		if (!TextUtils.isEmpty(inputItemXml)) {
			try {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(new StringReader(inputItemXml));

				int eventType = xmlPullParser.getEventType();
				// Position counter matched later against the split comment; selection items and
				// every kind except 8 advance it.
				int index = 0;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						
						if (xmlPullParser.getName().equals("item")) {
							// stringToInt yields 0 for a missing or unreadable datakind, and 0
							// counts toward the index like any kind other than 8.
							int dataKind = stringToInt(xmlPullParser.getAttributeValue(null, "datakind"));

							if (dataKind == 4 ) { // 選択
								String selectList = xmlPullParser.getAttributeValue(null, "selectlist");
								String iconList = xmlPullParser.getAttributeValue(null, "iconlist");
								if (!TextUtils.isEmpty(iconList)) {
									//IconFileNameMap作成
									iconFileNameMap = createIconFileNameMap(index, selectList, iconList);
									return iconFileNameMap;
								}
								index++;
							} else if (dataKind != 8) { // 8はインデックスに数えない
								index++;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					eventType = xmlPullParser.next();
				}
			} catch (Exception e) {
				// On a parse failure the method falls through and returns null, which the caller
				// caches like a kind without icons.
				Log.e("", e.getMessage(), e);
			}
		}
		return iconFileNameMap;
	}
	
	/**
	 * IconFileNameMap作成
	 * @param index index
	 * @param selectList selectList 
	 * @param iconList iconList
	 * @return IconFileNameMap
	 */
	private IconFileNameMap createIconFileNameMap(int index, String selectList, String iconList) {
		IconFileNameMap iconFileNameMap = null;
		
		//チェック
		if (selectList == null || iconList == null || selectList.length() == 0 || iconList.length() == 0) {
			return iconFileNameMap;
		}
		
		//インスタンス
		iconFileNameMap = new IconFileNameMap();
		iconFileNameMap.setIndex(index);
		
		Map<String, String> fileNameMap = new HashMap<String, String>();
		// Options and icons pair by position: select A¶B¶C with icons a.png¶b.png gives A to
		// a.png, B to b.png and C to an empty name; surplus icons are dropped.
		String[] selectArray = selectList.split("¶");
		String[] iconArray = iconList.split("¶");
		
		for (int i = 0; i < selectArray.length;i++) {
			if (iconArray.length > i) {
				fileNameMap.put(selectArray[i], iconArray[i]);
			} else {
				fileNameMap.put(selectArray[i], "");
			}
		}
		iconFileNameMap.setFileNameMap(fileNameMap);
		
		return iconFileNameMap;		
	}

	/**
	 * String を int に変換
	 * 
	 * @param str str
	 * @return int
	 */
	private static int stringToInt(String str) {
		int i = 0;
		if (!TextUtils.isEmpty(str)) {
			try {
				i = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return i;
	}

	/**
	 * 種別IDごとのアイコンファイル名を取得
	 * 
	 * @param context context
	 * @param kindId kindId
	 * @param comment comment
	 * @return アイコンファイル名
	 */
	public String getIconFileName(Context context, int kindId, String comment) {
		String iconFileName = null;

		// MapにインスタンスがあったらMapから取得
		// なかったら作ってからMapに導入して取得
		if (!kindIconMap.containsKey(kindId)) {
			kindIconMap.put(kindId, createIconFileNameMapFromXml(context, kindId));
		}
		IconFileNameMap iconFileNameMap = kindIconMap.get(kindId);		
		
		if (iconFileNameMap != null) {
			
			// The comment must not be null; a value too short to reach the cached index, or an
			// option missing from the map, leaves the result null, while an option with no icon
			// yields an empty string.
			String[] commentArray = comment.split("¶");
			if (commentArray.length >= iconFileNameMap.getIndex() + 1) {
				String selectStr = commentArray[iconFileNameMap.getIndex()];
				if (iconFileNameMap.getFileNameMap().containsKey(selectStr)) {			
					iconFileName = iconFileNameMap.getFileNameMap().get(selectStr);
				}				
			}
		}
		
		return iconFileName;
	}
	
	/**
	 * 選択項目とアイコンファイル名のMap内部クラス
	 */
	private class IconFileNameMap {
		private Map<String, String> fileNameMap;
		private int index;
		
		public IconFileNameMap() {
			this.setFileNameMap(new HashMap<String, String>());
			this.setIndex(0);
		}
		
		/**
		 * @return the fileNameMap
		 */
		public Map<String, String> getFileNameMap() {
			return fileNameMap;
		}
		
		/**
		 * @param fileNameMap the fileNameMap to set
		 */
		public void setFileNameMap(Map<String, String> fileNameMap) {
			this.fileNameMap = fileNameMap;
		}
		
		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}
		
		/**
		 * @param index the index to set
		 */
		public void setIndex(int index) {
			this.index = index;
		}
	}
}
