/*
 * Turns XML text held by ApplicationData into lists of kind and input item models using the
 * Android pull parser. Both methods walk the event stream the same way: a start tag of the wanted
 * element builds a model from its attributes, and the matching end tag appends it to the list and
 * clears it. Every other event is skipped. They differ on failure: a parse error makes the kind
 * list null but leaves the input item list with whatever was collected before the error.
 */
package com.co.aldefen.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.co.aldefen.models.InputItemModel;
import com.co.aldefen.models.KindModel;
import com.co.aldefen.sococa.ApplicationData;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class KindUtils {

	/** log標記 */
	public static final String TAG = KindUtils.class.getSimpleName();

	/**
	 * 創建新的實例 KindUtils
	 */
	private KindUtils() {
	}

	// region kind

	/**
	 * @param appContext 
	 * @return 從種類資料解析XML格式到KindItem List
	 */
	public static ArrayList<KindModel> parseKindData2KindList(final Context appContext) {
		ArrayList<KindModel> kindItems = new ArrayList<KindModel>();
		// Empty or missing XML skips parsing and returns the empty list, which differs from the
		// null returned after a parse error.
		String kindItemXml = ApplicationData.getInstance(appContext).getKindInfoData();
		if (!TextUtils.isEmpty(kindItemXml)) {
			try {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(new StringReader(kindItemXml));
				int eventCode = xmlPullParser.getEventType();
				KindModel kindItem = null;
				// Elements other than kind, including any root wrapper, fall through without
				// effect, so only kind elements at any depth produce entries.
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (xmlPullParser.getName().equals("kind")) {
							kindItem = new KindModel();
							// Attributes are copied as raw strings; a missing attribute leaves
							// null in the model.
							kindItem.setKindId(xmlPullParser.getAttributeValue(null, "kindid"));
							kindItem.setTitle(xmlPullParser.getAttributeValue(null, "title"));
							kindItem.setOrderno(xmlPullParser.getAttributeValue(null, "orderno"));
							kindItem.setTitleLabelName(xmlPullParser.getAttributeValue(null, "labelname"));
						}
						break;
					case XmlPullParser.END_TAG:
						if (xmlPullParser.getName().equals("kind")) {
							// The item is added only when its end tag arrives, then reset so the
							// next kind element starts from a fresh model.
							kindItems.add(kindItem);
							kindItem = null;
						}
						break;
					}
					eventCode = xmlPullParser.next();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Null signals a failed parse to callers and discards any kinds already read.
				kindItems = null;
			}
		}
		return kindItems;
	}

	// endregion

	// region InputItem

	/**
	 * @param appContext 
	 * @param kindId 
	 * @return 從輸入項目資料解析 XML 格式到 InputItem List
	 */
	public static ArrayList<InputItemModel> parseInputItemXml2InputItemList(final Context appContext,
	                                                                      final int kindId) {
		ArrayList<InputItemModel> inputItemList = new ArrayList<InputItemModel>();
		// The XML is fetched per kindId, so each kind has its own item list.
		String inputItemXml = ApplicationData.getInstance(appContext).getInputItemInfoData(kindId);
		if (!TextUtils.isEmpty(inputItemXml)) {
			try {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(new StringReader(inputItemXml));
				int eventCode = xmlPullParser.getEventType();
				InputItemModel inputItem = null;
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (xmlPullParser.getName().equals("item")) {
							inputItem = new InputItemModel();
							inputItem.setId(xmlPullParser.getAttributeValue(null, "id"));
							inputItem.setItemkind(xmlPullParser.getAttributeValue(null, "itemkind"));
							inputItem.setTitle(xmlPullParser.getAttributeValue(null, "title"));
							inputItem.setComment(xmlPullParser.getAttributeValue(null, "comment"));
							inputItem.setOrderno(xmlPullParser.getAttributeValue(null, "orderno"));
							inputItem.setDatakind(xmlPullParser.getAttributeValue(null, "datakind"));
							inputItem.setMax(xmlPullParser.getAttributeValue(null, "max"));
							inputItem.setMin(xmlPullParser.getAttributeValue(null, "min"));
							inputItem.setDecimaldigits(xmlPullParser.getAttributeValue(null, "decimaldigits"));
							inputItem.setSelectlist(xmlPullParser.getAttributeValue(null, "selectlist"));
							inputItem.setSelectno(xmlPullParser.getAttributeValue(null, "selectno"));
							inputItem.setUnit(xmlPullParser.getAttributeValue(null, "unit"));
							inputItem.setDef(xmlPullParser.getAttributeValue(null, "def"));
							// blankcheck and multiline are the only attributes converted to int,
							// through Utils.str2Int; all others stay strings.
							String strBlankCheck = xmlPullParser.getAttributeValue(null, "blankcheck");
							inputItem.setBlankcheck(Utils.str2Int(strBlankCheck));
							String strMultiLine = xmlPullParser.getAttributeValue(null, "multiline");
							inputItem.setMultiline(Utils.str2Int(strMultiLine));
						}
						break;
					case XmlPullParser.END_TAG:
						if (xmlPullParser.getName().equals("item")) {
							inputItemList.add(inputItem);
							inputItem = null;
						}
						break;
					}
					eventCode = xmlPullParser.next();
				}
			} catch (Exception e) {
				// Unlike the kind parser, the list is kept after an error, so a caller may get a
				// partial list with no sign of failure.
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return inputItemList;
	}

	// endregion
}
