/*
 * Downloads the kind definitions in the background and stores them in ApplicationData.
 * doInBackground posts fieldflg=1 with the stored cookie and parses the reply into a DOM. It
 * updates the icon file name and timestamp when the server's is newer, saves an optional label
 * name, stores each kind element's own XML under its kindid, and then stores the whole reply.
 * onPostExecute passes the result to the listener.
 */
package com.co.aldefen.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * for get and parsing Kind data.
 */
public class LoadKindDataTask extends AsyncTask<String, Integer, AsyncTaskResult> {

    public static final String TAG = LoadKindDataTask.class.getSimpleName();

    private Context mAppContext;
    private String mApiUrl;
    private OnApiCompletionListener mListener;

    public LoadKindDataTask(Context appContext, String apiUrl, OnApiCompletionListener listener) {
        mAppContext = appContext;
        mApiUrl = apiUrl;
        mListener = listener;
    }

    @Override
    protected AsyncTaskResult doInBackground(String... params) {
        AsyncTaskResult result = new AsyncTaskResult();
        result.setSuccessful(false);

        try {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("fieldflg", "1");

            HttpConnectionManager httpConnMgr = new HttpConnectionManager(mAppContext
                    , mApiUrl, postParams, Utils.createCookieFromPreferenceData(mAppContext));
            String kindDataXml = httpConnMgr.executeGetXml();
            // An empty reply counts as failure without an exception and leaves ApplicationData
            // untouched.
            if (TextUtils.isEmpty(kindDataXml)) {
                return result;
            }

            // ApplicationData is written step by step below, so an exception partway keeps the
            // writes already made and skips the rest, including the full XML at the end.
            ApplicationData applicationData = ApplicationData.getInstance(mAppContext);

            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            // サーバー由来のXMLなので実体参照は展開しない
            dbfactory.setExpandEntityReferences(false);
            DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
            Document document = dbuilder.parse(new ByteArrayInputStream(kindDataXml.getBytes("utf-8")));
            // Only the first itemkinds element is used; if there is none, item(0) is null and the
            // next attribute access throws into the catch block.
            Node itemKindNode = document.getElementsByTagName("itemkinds").item(0);

            // アイコンファイルの更新日時チェック
            long currentIconsFileUpdateTime = Long.valueOf(itemKindNode.getAttributes().getNamedItem("resourcedate").getNodeValue());
            // Only a strictly newer time is applied: with a stored time of 100, a resourcedate of
            // 100 changes nothing, while 150 replaces both the file name and the time.
            if (currentIconsFileUpdateTime > applicationData.getKindInfoIconsFileUpdateTime()) {
                // サーバーのタイムスタンプがローカルファイルより新しかったら
                applicationData.setKindInfoIconsFileName(itemKindNode.getAttributes().getNamedItem("resourcefile").getNodeValue());
                applicationData.setKindInfoIconsFileUpdateTime(currentIconsFileUpdateTime);
            }

            // labelname is optional; the stored label is kept when it is absent.
            Node labelNameNode = itemKindNode.getAttributes().getNamedItem("labelname");
            if (labelNameNode != null) {
                applicationData.setKindInfoLabelName(labelNameNode.getNodeValue());
            }


            // XMLの下すべてをそのまま保存する、ストアではなく個別のkind情報
            NodeList kindNodeList = document.getElementsByTagName("kind");
            // getElementsByTagName finds kind elements at any depth, in document order.
            for (int i = 0; i < kindNodeList.getLength(); i++) {
                Node kindNode = kindNodeList.item(i);
                // Each kind is keyed by its kindid and stored as its serialized subtree;
                // convertXml2String returns null if serialization fails.
                applicationData.setInputItemInfoData(Utils.str2Int(kindNode.getAttributes().getNamedItem("kindid").getNodeValue()), convertXml2String(kindNode));
            }

            applicationData.setKindInfoData(kindDataXml);

            result.setSuccessful(true);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccessful(false);
        }

        return result;
    }

    /**
     * Serializes a node and its descendants to a string with a default TransformerFactory
     * transformer. Transformer errors are printed and become a null return instead of being
     * thrown.
     */
    private static String convertXml2String(Node node) {
        try {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();

        }
        catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        catch (TransformerException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onApiCompletion(result);
        }
    }

}
