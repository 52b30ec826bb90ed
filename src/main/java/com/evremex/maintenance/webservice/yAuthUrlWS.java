/*
 * Looks up the cloud URL for a tenant by sending a GET to a fixed redirect endpoint and reading
 * the JSON body into a yAuth object. Callers run sendWebServiceQuery, then read getUrl,
 * getErrorCode and getErrorMessage. Errors are recorded in fields rather than thrown. The error
 * code starts as Ok and is only ever changed to ApplicationError, so a value is read from the URL
 * getter only after a success.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.evremex.maintenance.dataclasses.yAuth;
import com.evremex.maintenance.utilities.Common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class yAuthUrlWS {
	/**
	 * Milliseconds; used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 60000;
	
	private String mTenantId;
	private String mUrl;
	
	private Context mContext;
	protected Common.ResponseErrorCodeEnum mErrorCode;
	protected String mErrorMessage;
	
	public yAuthUrlWS(Context context, String tenantId) {
		mContext = context;
		mTenantId = tenantId;
		mErrorCode = Common.ResponseErrorCodeEnum.Ok;
		mErrorMessage = null;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public Common.ResponseErrorCodeEnum getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public void sendWebServiceQuery() {
		HttpURLConnection connection = null;
		InputStream in = null;
		InputStream err_stream = null;
		
		try {  
			int status = 0;
			// The tenant id is form-encoded, so "a b" is sent as "a+b".
			URL url = new URL(String.format(Locale.US, "https://auth.example/authapi/mobilepublic/cloudredirect?TenantId=%s", URLEncoder.encode(mTenantId, "UTF-8")));
			
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			
			status = connection.getResponseCode();
			// Any non-200 status throws here, and the generic catch below then appends the
			// server's error body to the message.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception("Server Error: " + connection.getResponseMessage());
			}
			
			in = connection.getInputStream();
			if (in == null) {
				throw new Exception("Invalid input stream");
			}
			
			parse(in);
			
		} catch(SocketTimeoutException ex1) {
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError;
			mErrorMessage =  "Connection timed out";
			
		} catch(Exception ex) {
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError;
			mErrorMessage =  ex.getMessage();
			
			// The combined message reads "Server Error: <status text>; <body>", with each body
			// line ending in a newline.
			if (connection != null) {
				err_stream = connection.getErrorStream();
				if (err_stream != null) {
					try {
						BufferedReader errBr = new BufferedReader(new InputStreamReader(err_stream));
						String line,errText = "";
						StringBuilder errSb = new StringBuilder();
						
						while ((line = errBr.readLine()) != null) {
							errSb.append(line + "\n");
						}
						
						errText = errSb.toString();
						mErrorMessage += "; " + errText;

					} catch(Exception ex1) {
						mErrorMessage += "; " + ex1.getMessage();
					}
				}
			}
			
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (err_stream != null) {
					err_stream.close();
				}
				if (connection != null){
					connection.disconnect();
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}

	/**
	 * Parse failures are stored in the error fields instead of being thrown; only closing the
	 * reader can throw out of here.
	 */
	protected void parse(InputStream in) throws Exception {
		JsonReader reader = null;
		
		try {
			reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			
			GsonBuilder builder = new GsonBuilder();
	    	
	    	Type arrayType = new TypeToken<yAuth>() {}.getType();
	    	
	    	yAuth u = builder.create().fromJson(reader, arrayType);
	    	// If the body is the JSON literal null, fromJson returns null and this call throws,
	    	// which is then recorded as ApplicationError.
	    	mUrl = u.getCloudURL();
		
		} catch(Exception ex) {  
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError;
			mErrorMessage = ex.getMessage();
		    
		} finally {
			
			// Closing the reader also closes the wrapped input stream that was passed in.
			if (reader != null) {
				reader.close();
			}
		}
	}
}
