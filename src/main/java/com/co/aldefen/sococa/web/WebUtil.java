/*
 * Static helpers for HTTP traffic over HttpURLConnection, plus a check for network availability.
 * Each request method opens its own connection and sets a 10 s connect timeout and a 20 s read
 * timeout. POST requests declare a multipart/form-data content type with one fixed boundary, pass
 * name/value pairs (and in one overload a file) to Utils to write into the request body, then read
 * the response. Responses come back as raw bytes, as a String decoded by InputStreamReader, or
 * streamed to a file through in2file. No state is kept between calls, except that one getDataXml
 * overload briefly installs a process-wide CookieHandler and saves the first cookie it receives to
 * SharedPreferences.
 */
package com.co.aldefen.sococa.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.co.aldefen.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;

public class WebUtil {
	/**
	 * Timeouts in milliseconds, applied to every connection: 10000 ms to establish it and 20000 ms
	 * between reads of the response. A read that stalls longer throws SocketTimeoutException,
	 * which each method logs and rethrows.
	 */
	private static final int CONNECT_TIMEOUT_MILLS = 10000;
	private static final int SOCKET_TIMEOUT_MILLS = 20000;

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String MULTIPART_BOUNDARY = "multipart/form-data; boundary=";

    /**
     * Fixed boundary token sent in the Content-Type header of every POST, so the server splits
     * every multipart body on this same sequence.
     */
    private static final String boundary = "abcdrghijklmnopqrstuvwxyzabcdefghijklmn";

	 /**
	  * Returns true only when an active network exists, reports itself available, and is connected
	  * or still connecting; if any of the three checks fails, the result is false. A network that
	  * is still connecting counts as usable, so a request made right after can still fail to
	  * connect.
	  */
	 public static boolean IsNetworkAvailable(Context context){
	    boolean ret = true;
	    ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo network = connectivity.getActiveNetworkInfo();
	    if(network == null){
	      ret = false;
	    } else if(!network.isAvailable()){
	      ret = false;
	    } else if(!network.isConnectedOrConnecting()){
	      ret = false;
	    }
	    return ret;
	 }
	
    /** 	
     * HTTP経由でのデータ受信処理
     * @param path 受信したいデータのあるURL
     */
    public static byte[] http2data(String path,HashMap<String, String> params) throws Exception {
    	
    	// 通信結果(HTTPレスポンスボディ)の変数
    	byte[] buffer = new byte[1024];
    	// HTTP関係変数
    	HttpURLConnection httpConnect = null;
    	// InputStream(受信ストリーム)
    	InputStream in = null;
    	// ByteArrayOutputStream(出力ストリーム)
    	ByteArrayOutputStream out = null;
    	
    	// Sends params as a multipart POST and returns the whole response body as bytes. params
    	// must be non-null: its entries are iterated without a check, so a null map throws
    	// NullPointerException, which the catch below logs and rethrows. Only spaces in path are
    	// escaped, to %20; every other character is passed to URL as it is.
    	try {    		
    		// ネットワーク未接続は例外発生する
    		URL url = new URL(path.replace(" ", "%20"));
    		// URLConnectionオブジェクトの生成
    		httpConnect = (HttpURLConnection)url.openConnection();
    		//　postメソッドでの接続
            httpConnect.setRequestMethod("POST");
            
    		//　出力用ストリーム設定
    		httpConnect.setDoOutput(true);    		
    		// 受信用ストリームの設定
    		httpConnect.setDoInput(true);
    		// キャッシュ不使用
    		httpConnect.setUseCaches(false);
    		// Headers must be set before getOutputStream below opens the connection, because
    		// request properties cannot be changed once it is connected.
    		httpConnect.setRequestProperty(CONTENT_TYPE,
	     				MULTIPART_BOUNDARY + boundary);
    		// connectメソッドやgetInputStreamメソッドによって接続されるまでの待ち時間
    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);

    		// データ読み取りのタイムアウトを設定(msec単位)
    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);

            // Opening the output stream connects and commits the headers. Each entry is then
            // handed to Utils.append_string in HashMap iteration order, which is not insertion
            // order, and append_final is called once after the last entry.
            DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
            
       		// POSTパラメーター設定
    		for (Map.Entry<String, String> entry : params.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                Utils.append_string(os, name, value);
            }
    		Utils.append_final(os);
    		
    		// The connection is already open from getOutputStream, so this call is ignored.
    		// getInputStream is what sends the body and waits for the response, and for an HTTP
    		// error status it throws instead of returning a stream.
    		httpConnect.connect();
    		
    		in = httpConnect.getInputStream();
    		
    		out = new ByteArrayOutputStream();    		
    		int size;    		
    		// Copies the body in chunks of up to 1024 bytes; for example, a 2500-byte response is
    		// copied as 1024 + 1024 + 452. For a non-empty buffer, read returns at least one byte
    		// or -1, so the > 0 test ends only at end of stream.
    		while ((size = in.read(buffer)) > 0) {
    			out.write(buffer, 0, size);
    		}
    		out.close();
    		
    		in.close();
    		
    		httpConnect.disconnect();
    		// The collected bytes stay readable after close, because closing a
    		// ByteArrayOutputStream has no effect. The finally block then repeats disconnect and
    		// the closes, ignoring any exception they raise.
    		return out.toByteArray();
    	} catch(Exception e){
        	Log.e("TEST","通信時エラー："+ e.getMessage());
        	throw(e);
    	} finally {
    		try {
    			if (httpConnect != null)
    				httpConnect.disconnect();
    			if (in != null)
    				in.close();
    			if (out != null)
    				out.close();				    			
    		} catch (Exception e) {};
    	}
    	
    }
	
    /** 	
     * HTTP経由でのデータ受信処理(Cookie付き)
     * 注意：Cookie使用時はキャッシュを使わないように設定している
     * @param path 受信したいデータのあるURL
     */
    public static byte[] http2data(String path,HashMap<String, String> params, BasicClientCookie cookie) throws Exception {
    	
    	// 通信結果(HTTPレスポンスボディ)の変数
    	byte[] buffer = new byte[1024];
    	// HTTP関係変数
    	HttpURLConnection httpConnect = null;
    	// InputStream(受信ストリーム)
    	InputStream in = null;
    	// ByteArrayOutputStream(出力ストリーム)
    	ByteArrayOutputStream out = null;
    	
    	// Same request as the two-argument http2data, plus a Cookie header that carries only the
    	// cookie's name and value; its domain and path are not sent. Both cookie and params must
    	// be non-null, otherwise the NullPointerException is logged and rethrown.
    	try {    		
    		// ネットワーク未接続は例外発生する
    		URL url = new URL(path.replace(" ", "%20"));
    		// URLConnectionオブジェクトの生成
    		httpConnect = (HttpURLConnection)url.openConnection();
    		//　postメソッドでの接続
            httpConnect.setRequestMethod("POST");
            
    		//　出力用ストリーム設定
    		httpConnect.setDoOutput(true);    		
    		// 受信用ストリームの設定
    		httpConnect.setDoInput(true);
    		// キャッシュ不使用
    		httpConnect.setUseCaches(false);
    		httpConnect.setRequestProperty(CONTENT_TYPE,
	     				MULTIPART_BOUNDARY + boundary);
    		// Cookieを接続先にセットする
    		httpConnect.setRequestProperty("Cookie",cookie.getName() + "=" + cookie.getValue());
    		
    		// connectメソッドやgetInputStreamメソッドによって接続されるまでの待ち時間
    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
    		// データ読み取りのタイムアウトを設定(msec単位)
    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);

            DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
            
       		// POSTパラメーター設定
       		for (Map.Entry<String, String> entry : params.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                Utils.append_string(os, name, value);
            }
    		Utils.append_final(os);
    		// The WEB_TEST debug logs bracket each blocking step, so a hang can be placed at
    		// connect, at the wait for the response in getInputStream, or in the read loop.
    		Log.d("WEB_TEST","http2data:connect開始");
    		httpConnect.connect();
    		Log.d("WEB_TEST","http2data:getInputStream開始");
    		in = httpConnect.getInputStream();
    		Log.d("WEB_TEST","http2data:getInputStream完了");
    		out = new ByteArrayOutputStream();    		
    		int size;    		
    		// Same chunked copy as in the two-argument overload: up to 1024 bytes per read until
    		// end of stream.
    		while ((size = in.read(buffer)) > 0) {
    			out.write(buffer, 0, size);
    		}
    		out.close();
    		in.close();
    		
    		httpConnect.disconnect();
    		return out.toByteArray();
    	} catch(Exception e){
    		Log.d("WEB_TEST","http2data:通信失敗");
        	Log.e("TEST","通信時エラー："+ e.getMessage());
        	throw(e);
      	} finally {
    		try {
    			 if (httpConnect != null)
    				httpConnect.disconnect();
    			if (in != null)
    				in.close();
    			if (out != null)
    				out.close();				    			
    		} catch (Exception e) {};
    	}
    }

    /** 	
     * HTTP経由でのデータ受信処理(インターネットにあるファイルをデータ化)
     * @param path 受信したいデータのあるURL
     */
    public static String http2filedata(String path, String filepath) throws Exception {
    	
    	// HTTP関係変数
    	HttpURLConnection httpConnect = null;
    	// InputStream(受信ストリーム)
    	InputStream in = null;
    	// ByteArrayOutputStream(出力ストリーム)
    	ByteArrayOutputStream out = null;
    	
    	// Downloads path with a plain GET (no body and no multipart header) and streams the
    	// response straight to filepath instead of holding it in memory. Once the whole body is
    	// written, it returns filepath unchanged.
    	try {    		
    		// ネットワーク未接続は例外発生する
    		URL url = new URL(path.replace(" ", "%20"));
    		// URLConnectionオブジェクトの生成
    		httpConnect = (HttpURLConnection)url.openConnection();
    		//　Getメソッドでの接続
            httpConnect.setRequestMethod("GET");
            
    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
    		// データ読み取りのタイムアウトを設定(msec単位)
    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);

    		httpConnect.connect();
    		
    		in = httpConnect.getInputStream();
    		
    		// in2file closes in itself when it finishes, so the in.close() that follows and the
    		// one in finally act on a stream that is already closed.
    		in2file(in, filepath);
    		
    		in.close();
    		
    		httpConnect.disconnect();
    		return filepath;
    	} catch(Exception e){
        	Log.e("TEST","通信時エラー："+ e.getMessage());
        	throw(e);
    	} finally {
    		try {
    			if (httpConnect != null)
    				httpConnect.disconnect();
    			if (in != null)
    				in.close();
    			if (out != null)
    				out.close();				    			
    		} catch (Exception e) {};
    	}
    	
    }
	
	 /**
	  * Copies in to fileName until end of stream, replacing any existing file because
	  * FileOutputStream is opened without append. This method takes ownership of in: it closes it
	  * on success and again in finally, including when the copy fails. A failure to open the file
	  * or to read is logged and rethrown, and a partly written file stays on disk.
	  */
	 public static void in2file(InputStream in, String fileName)throws Exception{
		 
		// 通信結果(HTTPレスポンスボディ)の変数
		  byte[] buffer = new byte[1024];
		// FileOutputStream(ファイル出力ストリーム)
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(fileName);				
				
				int size;
				// Writes each chunk as it arrives; for example, a 3000-byte body is written as
				// 1024 + 1024 + 952 bytes.
				while((size=in.read(buffer)) > 0){
					fos.write(buffer, 0, size);
				}
				
				fos.close();
				in.close();
								
			}catch(Exception e){
	        	Log.e("TEST","通信時エラー："+ e.getMessage());
	        	throw(e);
			}finally{
	    		try {
	    			if (in != null)
	    				in.close();
	    			if (fos != null)
	    				fos.close();				    			
	    		} catch (Exception e) {};			
			}
		}
	 
	 /** 	
	     * HTTP経由でのデータ受信処理(Cookie付き)
	     * @param uri 受信したいデータのあるURL
	     */
	    public static String Update(String uri,HashMap<String, String> params, BasicClientCookie cookie) throws Exception {

	    	// 通信結果
	    	String res = "";
	    	// HTTP関係変数
	    	HttpURLConnection httpConnect = null;
	    	// InputStream(受信ストリーム)
	    	InputStream in = null;
	    	// InputStreamReader(受信ストリームの読み込み)
	    	InputStreamReader isr = null;
	    	
	    	// Posts params with the given cookie and returns the response body as text. Unlike
	    	// http2data, uri is used as given, with no space escaping. params may be null: then
	    	// the output stream is never opened and no parameters are written before
	    	// getInputStream sends the request. cookie must be non-null, because its name and
	    	// value are always read.
	    	try {   	    		
	    		// URLConnectionオブジェクトの生成
	    		URL url = new URL(uri);
	    		httpConnect = (HttpURLConnection)url.openConnection();
	    		//　postメソッドでの接続
	            httpConnect.setRequestMethod("POST");
	            
	    		//　出力用ストリーム設定
	    		httpConnect.setDoOutput(true);    		
	    		// 受信用ストリームの設定
	    		httpConnect.setDoInput(true);
	    		
	    		// キャッシュ不使用
	    		httpConnect.setUseCaches(false);
	    		// ネットワークやデータベースの状態が思わしくないときなどでデータが一向に送られてこない時に、
				// 誰かから何らかの反応があるまで合理的なある間隔を空けて何度かタイムアウトと呼ばれるエラーをしつつ、
				// その間は待たせるという仕組み
	    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
	    		// データ読み取りのタイムアウトを設定(msec単位)
	    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);
	    		
				// Content-Type and Cookie must both be set here, before getOutputStream or connect
				// opens the connection.
				httpConnect.setRequestProperty(CONTENT_TYPE,
								MULTIPART_BOUNDARY + boundary);
	    		// Cookieをセットする
	    		httpConnect.setRequestProperty("Cookie",cookie.getName() + "=" + cookie.getValue());
				    		    		
	    		if(params != null){
	    			DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
	    		   		
	    			// パラメータをセット
		    		for (Map.Entry<String, String> entry : params.entrySet()) {
		                String name = entry.getKey();
		                String value = entry.getValue();
		                Utils.append_string(os, name, value);
		            }
		    		
		    		Utils.append_final(os);
	    		}
	    		httpConnect.connect();
				
	    		in = httpConnect.getInputStream();
	    		// InputStreamReader without a charset argument decodes with the platform default
	    		// charset, not a charset taken from the response headers.
	    		isr = new InputStreamReader(in);
	    		
	    		StringBuffer sb = new StringBuffer();
	    		sb.setLength(0);
	    		
	    		int resChar;
	    		// Reads one char at a time until -1. Each read returns a value from 0 to 65535 or
	    		// -1, so the cast to char keeps every decoded character; for example, the response
	    		// <ok/> takes five reads and yields a 5-char string.
	    		while ((resChar = isr.read()) != -1)
	    			sb.append((char) resChar);
	    		
	    		res = sb.toString();

	    		Log.d("getDataXml_ret", res);

	    	} catch(Exception e){
	    		Log.e("TEST","通信時エラー："+ e.getMessage());
	    		//#####エラーのときはログから上位へ伝播してぇんだぁ
	    		e.getMessage();
	    		throw(e);
	    	} finally {	
	    		try {
	    			if (httpConnect != null)
	    				httpConnect.disconnect();
	    			if (in != null)
	    				in.close();
	    			if (isr != null)
	    				isr.close();			    			
	    		} catch (Exception e) {};			    		
	    	}
	   		// Reached only after a complete read. Every failure leaves through the rethrow in the
	   		// catch, so an error never returns the initial empty string.
	   		return res;
	    }
	    
	 /** 	
		     * HTTP経由でのデータ受信処理(Cookie付き)
		     * @param uri 受信したいデータのあるURL
		     */
		    public static String Update(String uri,HashMap<String, String> params,String targetFile, BasicClientCookie cookie) throws Exception {

		    	// 通信結果
		    	String res = "";
		    	// HTTP関係変数
		    	HttpURLConnection httpConnect = null;
		    	// InputStream(受信ストリーム)
		    	InputStream in = null;
		    	// InputStreamReader(受信ストリームの読み込み)
		    	InputStreamReader isr = null;
		    	
		    	// Works like the three-argument Update, but always opens the output stream. It
		    	// writes params if present, then the file at targetFile through Utils.append_file,
		    	// then calls append_final, so the file is written after all parameters.
		    	try {   	    		
		    		// URLConnectionオブジェクトの生成
		    		URL url = new URL(uri);
		    		httpConnect = (HttpURLConnection)url.openConnection();
		    		//　postメソッドでの接続
		            httpConnect.setRequestMethod("POST");
		            
		    		//　出力用ストリーム設定
		    		httpConnect.setDoOutput(true);    		
		    		// 受信用ストリームの設定
		    		httpConnect.setDoInput(true);
		    		
		    		// キャッシュ不使用
		    		httpConnect.setUseCaches(false);
		    		// ネットワークやデータベースの状態が思わしくないときなどでデータが一向に送られてこない時に、
					// 誰かから何らかの反応があるまで合理的なある間隔を空けて何度かタイムアウトと呼ばれるエラーをしつつ、
					// その間は待たせるという仕組み
		    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
		    		// データ読み取りのタイムアウトを設定(msec単位)
		    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);
		    		
					httpConnect.setRequestProperty(CONTENT_TYPE,
									MULTIPART_BOUNDARY + boundary);
		    		// Cookieをセットする
		    		httpConnect.setRequestProperty("Cookie",cookie.getName() + "=" + cookie.getValue());
					    		    		
		    			DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
		    		   		
		    			if(params != null){
		    			// パラメータをセット
			    		for (Map.Entry<String, String> entry : params.entrySet()) {
			                String name = entry.getKey();
			                String value = entry.getValue();
			                Utils.append_string(os, name, value);
			            }
		    			}
			    		// ファイルの追加
			    		Utils.append_file(os, targetFile);
						
		    			Utils.append_final(os);
		    			
		    		httpConnect.connect();
					
		    		in = httpConnect.getInputStream();
		    		isr = new InputStreamReader(in);
		    		
		    		StringBuffer sb = new StringBuffer();
		    		sb.setLength(0);
		    		
		    		int resChar;
		    		while ((resChar = isr.read()) != -1)
		    			sb.append((char) resChar);
		    		
		    		res = sb.toString();
		    		
		    		// The status logged here is the one already received, and it is logged only
		    		// after the body has been read without error.
		    		Log.i("MSG_OK", httpConnect.getResponseCode()+" "+ httpConnect.getResponseMessage());

		    	} catch(Exception e){
		    		Log.e("TEST","通信時エラー："+ e.getMessage());
		    		//#####エラーのときはログから上位へ伝播してぇんだぁ
		    		e.getMessage();
		    		throw(e);
		    	} finally {	
		    		try {
		    			if (httpConnect != null)
		    				httpConnect.disconnect();
		    			if (in != null)
		    				in.close();
		    			if (isr != null)
		    				isr.close();			    			
		    		} catch (Exception e) {};			    		
		    	}
		   		return res;
		    }
	 
	 /** 	
	     * HTTP経由でのデータ受信処理
	     * @param uri 受信したいデータのあるURL
	     */
	    public static String getDataXml(String uri,HashMap<String, String> params) throws Exception {

	    	// 通信結果
	    	String res = "";
	    	// HTTP関係変数
	    	HttpURLConnection httpConnect = null;
	    	// InputStream(受信ストリーム)
	    	InputStream in = null;
	    	// InputStreamReader(受信ストリームの読み込み)
	    	InputStreamReader isr = null;
	    	
	    	// Plain multipart POST without any cookie that returns the body as text. params may be
	    	// null, in which case nothing is written before getInputStream sends the request.
	    	try {   	    		
	    		// URLConnectionオブジェクトの生成
	    		URL url = new URL(uri);
	    		httpConnect = (HttpURLConnection)url.openConnection();
	    		//　postメソッドでの接続
	            httpConnect.setRequestMethod("POST");
	            
	    		//　出力用ストリーム設定
	    		httpConnect.setDoOutput(true);    		
	    		// 受信用ストリームの設定
	    		httpConnect.setDoInput(true);
	    		
	    		// キャッシュ不使用
	    		httpConnect.setUseCaches(false);
	    		// ネットワークやデータベースの状態が思わしくないときなどでデータが一向に送られてこない時に、
				// 誰かから何らかの反応があるまで合理的なある間隔を空けて何度かタイムアウトと呼ばれるエラーをしつつ、
				// その間は待たせるという仕組み
	    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
	    		// データ読み取りのタイムアウトを設定(msec単位)
	    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);
	    		
				httpConnect.setRequestProperty(CONTENT_TYPE,
								MULTIPART_BOUNDARY + boundary);
				
	    		if(params != null){
	    		
	    		DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
	    		   		
	    		// パラメータをセット
		    		for (Map.Entry<String, String> entry : params.entrySet()) {
		                String name = entry.getKey();
		                String value = entry.getValue();
		                Utils.append_string(os, name, value);
		            }
		    		
		    		Utils.append_final(os);
	    		}
	    		httpConnect.connect();
				
	    		in = httpConnect.getInputStream();
	    		isr = new InputStreamReader(in);
	    		
	    		StringBuffer sb = new StringBuffer();
	    		sb.setLength(0);
	    		
	    		int resChar;
	    		while ((resChar = isr.read()) != -1)
	    			sb.append((char) resChar);
	    		
	    		res = sb.toString();

	    		Log.d("getDataXml", res);

	    	} catch(Exception e){
	    		Log.e("TEST","通信時エラー："+ e.getMessage());
	    		//#####エラーのときはログから上位へ伝播してぇんだぁ
	    		e.getMessage();
	    		throw(e);
	    	} finally {	
	    		try {
	    			if (httpConnect != null)
	    				httpConnect.disconnect();
	    			if (in != null)
	    				in.close();
	    			if (isr != null)
	    				isr.close();			    			
	    		} catch (Exception e) {};			    		
	    	}
	   		return res;
	    }
	    
	    /** 	
	     * HTTP経由でのデータ受信処理
	     * @param uri 受信したいデータのあるURL
	     */
	    public static String getDataXml(String uri,HashMap<String, String> params,Context context) throws Exception {

	    	// 通信結果
	    	String res = "";
	    	// HTTP関係変数
	    	HttpURLConnection httpConnect = null;
	    	// InputStream(受信ストリーム)
	    	InputStream in = null;
	    	// InputStreamReader(受信ストリームの読み込み)
	    	InputStreamReader isr = null;
	    	
	    	// Installs a new CookieManager that accepts every cookie as the process-wide default
	    	// handler, before the connection is opened, so this response's Set-Cookie headers are
	    	// recorded in manager. Because the default is global, any other connection the process
	    	// opens before the finally block resets it also uses this manager.
	    	try {   	    		
	    		// Cookieマネージャーの定義(Cookie対応)
	    		CookieManager manager = new CookieManager();
	   			manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	   			CookieHandler.setDefault(manager);
	    		
	    		// URLConnectionオブジェクトの生成
	    		URL url = new URL(uri);
	    		httpConnect = (HttpURLConnection)url.openConnection();
	    		//　postメソッドでの接続
	            httpConnect.setRequestMethod("POST");
	            
	    		//　出力用ストリーム設定
	    		httpConnect.setDoOutput(true);    		
	    		// 受信用ストリームの設定
	    		httpConnect.setDoInput(true);
	    		
	    		// キャッシュ不使用
	    		httpConnect.setUseCaches(false);
	    		// ネットワークやデータベースの状態が思わしくないときなどでデータが一向に送られてこない時に、
				// 誰かから何らかの反応があるまで合理的なある間隔を空けて何度かタイムアウトと呼ばれるエラーをしつつ、
				// その間は待たせるという仕組み
	    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
	    		// データ読み取りのタイムアウトを設定(msec単位)
	    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);
	    		
				httpConnect.setRequestProperty(CONTENT_TYPE,
								MULTIPART_BOUNDARY + boundary);
				
	    		if(params != null){
	    		
	    		DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
	    		   		
	    		// パラメータをセット
		    		for (Map.Entry<String, String> entry : params.entrySet()) {
		                String name = entry.getKey();
		                String value = entry.getValue();
		                Utils.append_string(os, name, value);
		            }
		    		
		    		Utils.append_final(os);
	    		}
	    		httpConnect.connect();
				
	    		in = httpConnect.getInputStream();
	    		// 受信したCookieの先頭をプリファレンスに保存する
	    		CookieStore cookieStore = manager.getCookieStore();
	    		// getInputStream has received the response headers by now, so the store holds this
	    		// response's cookies. Only the first cookie is kept. Its fields go to the private
	    		// SharedPreferences file named Cookie under the keys version, name, value, domain
	    		// and path, with null strings stored as empty strings, replacing what an earlier
	    		// call saved. If the response sets no cookie, the stored values stay as they were.
	    		if(cookieStore.getCookies().size() != 0 && cookieStore.getCookies().get(0)!=null){
	    		HttpCookie cookie = cookieStore.getCookies().get(0);
                SharedPreferences Cookie_data = context.getSharedPreferences("Cookie", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = Cookie_data.edit();
                editor.putInt("version", cookie.getVersion());
                editor.putString("name", cookie.getName() != null ?  cookie.getName() : "");
                editor.putString("value", cookie.getValue() != null ?  cookie.getValue() : "");
                editor.putString("domain", cookie.getDomain() != null ?  cookie.getDomain() : "");
                editor.putString("path", cookie.getPath() != null ?  cookie.getPath() : "");
                // commit writes synchronously on this thread, so the values are saved before the
                // response body is read.
                editor.commit();
                Log.v("Cookie Info", "Cookie:" + cookie.getName());
	    		}
                Log.v("Cookie Info", "CookieStore_Size:" + cookieStore.getCookies().size());

	    		isr = new InputStreamReader(in);
	    		
	    		StringBuffer sb = new StringBuffer();
	    		sb.setLength(0);
	    		
	    		int resChar;
	    		while ((resChar = isr.read()) != -1)
	    			sb.append((char) resChar);
	    		
	    		res = sb.toString();

	    		Log.d("getDataXml", "result:" +res);

	    	} catch(Exception e){
	    		Log.e("TEST","通信時エラー："+ e.getMessage());
	    		//#####エラーのときはログから上位へ伝播してぇんだぁ
	    		e.getMessage();
	    		throw(e);
	    	} finally {	
	    		try {
	    			if (httpConnect != null)
	    				httpConnect.disconnect();
	    			if (in != null)
	    				in.close();
	    			if (isr != null)
	    				isr.close();			    			
	    			// Clears the process-wide default handler on every exit path, success or
	    			// failure. The handler that was in place before this call is not restored, so
	    			// any handler set elsewhere is removed as well.
	    			CookieHandler.setDefault(null);
	    		} catch (Exception e) {};			    		
	    	}
	   		return res;
	    }
    
    /** 	
     * HTTP経由でのデータ受信処理(Cookie付き)
     * @param uri 受信したいデータのあるURL
     */
    public static String getDataXml(String uri,HashMap<String, String> params, BasicClientCookie cookie) throws Exception {

    	// 通信結果
    	String res = "";
    	// HTTP関係変数
    	HttpURLConnection httpConnect = null;
    	// InputStream(受信ストリーム)
    	InputStream in = null;
    	// InputStreamReader(受信ストリームの読み込み)
    	InputStreamReader isr = null;
    	
    	// Same as the two-argument getDataXml, plus a Cookie header built from the given cookie's
    	// name and value; cookie must be non-null even when params is null. The debug logs record
    	// the URL, each blocking step, the response code and, on failure, the exception class
    	// before it is rethrown.
    	try {   	    		
    		// URLConnectionオブジェクトの生成
    		URL url = new URL(uri);
    		httpConnect = (HttpURLConnection)url.openConnection();
    		//　postメソッドでの接続
            httpConnect.setRequestMethod("POST");
            
    		//　出力用ストリーム設定
    		httpConnect.setDoOutput(true);    		
    		// 受信用ストリームの設定
    		httpConnect.setDoInput(true);
    		
    		// キャッシュ不使用
    		httpConnect.setUseCaches(false);
    		// ネットワークやデータベースの状態が思わしくないときなどでデータが一向に送られてこない時に、
			// 誰かから何らかの反応があるまで合理的なある間隔を空けて何度かタイムアウトと呼ばれるエラーをしつつ、
			// その間は待たせるという仕組み
    		httpConnect.setConnectTimeout(CONNECT_TIMEOUT_MILLS);
    		// データ読み取りのタイムアウトを設定(msec単位)
    		httpConnect.setReadTimeout(SOCKET_TIMEOUT_MILLS);
    		
			httpConnect.setRequestProperty(CONTENT_TYPE,
							MULTIPART_BOUNDARY + boundary);
    		// Cookieをセットする
    		httpConnect.setRequestProperty("Cookie",cookie.getName() + "=" + cookie.getValue());
			
    		if(params != null){
    		
    		DataOutputStream os = new DataOutputStream(httpConnect.getOutputStream());
    		   		
    		// パラメータをセット
	    		for (Map.Entry<String, String> entry : params.entrySet()) {
	                String name = entry.getKey();
	                String value = entry.getValue();
	                Utils.append_string(os, name, value);
	            }
	    		
	    		Utils.append_final(os);
    		}
    		Log.d("WEB_TEST","http2data:connect開始 URL:" + uri);
    		httpConnect.connect();
    		Log.d("WEB_TEST","http2data:getInputStream開始");
    		in = httpConnect.getInputStream();
    		// The response code is read only after getInputStream has returned. On an error status
    		// getInputStream throws first, so this line is skipped and the code appears only in
    		// the rethrown exception.
    		Log.d("WEB_TEST","http2data:getInputStream完了 コード：" + httpConnect.getResponseCode() );
			isr = new InputStreamReader(in);
    		
    		StringBuffer sb = new StringBuffer();
    		sb.setLength(0);
    		
    		int resChar;
    		while ((resChar = isr.read()) != -1)
    			sb.append((char) resChar);
    		
    		res = sb.toString();

    		Log.d("getDataXml_ret", res);

    	} catch(Exception e){
    		Log.d("WEB_TEST","http2data:エラー発生:"+ e.getClass().getName());
    		Log.e("TEST","通信時エラー："+ e.getMessage());
    		//#####エラーのときはログから上位へ伝播してぇんだぁ
    		e.getMessage();
    		throw(e);
    	} finally {	
    		try {
    			if (httpConnect != null)
    				httpConnect.disconnect();
    			if (in != null)
    				in.close();
    			if (isr != null)
    				isr.close();			    			
    		} catch (Exception e) {};			    		
    	}
   		return res;
    }

}
