/*
 * Pull-parses an XML string and returns the value of the attribute named strPattern on elements
 * that are also named strPattern. When several elements match, the last one wins; if nothing
 * matches or parsing throws, null is returned.
 */
package com.co.aldefen.common;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class XmlUtil {

	public static String getXmlParse(String strXml, String strPattern) {

		// pull-parse
		String strRet = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(strXml));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					if (parser.getName().equals(strPattern)) {
						strRet = parser.getAttributeValue(null, strPattern);
					}
					break;
				default:
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
		}
		return strRet;
	}
}
