/*
 * Provides the shared plumbing for every mobile web service request: the constructor loads
 * credentials and connection settings from SecurePreferences and fixes the endpoint URL, while
 * subclasses name their endpoint through webAPI() and add their own form fields by overriding
 * setPostValues(). sendWebServiceQuery() opens an HTTP POST, calls setPostValues() to fill
 * mParams, writes them with getPostDataString() as a URL-encoded body, then hands the response
 * stream to parse(). Results never come back as return values or thrown exceptions; the SAX
 * handler and each failure path write mErrorCode, mErrorMessage and mWebServiceVersion, which
 * callers read after the query returns.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.evremex.maintenance.R;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseWebService
{
	/**
	 * Shared by all instances; within this class it is only read, for the debug line logged when
	 * the response stream is closed.
	 */
	public static int connectionNUM = 0;

	/************************************************************************************************************************************
	 * CONSTANTS
	 ************************************************************************************************************************************/

	private static final String LOG_TAG = "BaseWebService";
	/**
	 * In milliseconds; used by the no-argument sendWebServiceQuery() for both the connect timeout
	 * and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	// Abstract methods to implement in inherited classes
	protected abstract String webAPI();

	/************************************************************************************************************************************
	 * MEMBERS
	 ************************************************************************************************************************************/

	// General members
	protected Context mContext;
	/**
	 * Form fields for the POST body, filled by setPostValues() and serialized by
	 * getPostDataString(); being a HashMap, field order in the body is not fixed, and a key put
	 * twice keeps only its last value.
	 */
	protected HashMap<String, String> mParams = new HashMap<String, String>();

	// Web service connection parameters (retrieved from SecurePreferences)
	protected String mUsername;
	protected String mPassword;
	protected String mDBServer;
	protected String mDBName;
	protected String mPlatform;
	protected String mAlias;
	protected String mCredentialName;
	/**
	 * Fixed once in the constructor; every sendWebServiceQuery() call on this instance posts to
	 * it.
	 */
	private String mWSUrl;
	/**
	 * Sent as a Bearer token only when mUseEvremexCloud is set.
	 */
	private String mAccessToken;
	private boolean mUseEvremexCloud;

	// Response parameters
	protected int mErrorCode;
	/**
	 * Result fields, set by the handler from the response XML or by the catch blocks; nothing
	 * resets them between queries, so a second call on the same instance can keep values from the
	 * first.
	 */
	protected String mErrorMessage;
	protected String mWebServiceVersion;

	/************************************************************************************************************************************
	 * CONSTRUCTORS
	 ************************************************************************************************************************************/

	public BaseWebService(Context ctx)
	{
		// Settings are read once here, so later changes to the stored preferences do not affect
		// this instance. webAPI() is called from this constructor, before any subclass field is
		// assigned, so overrides must not depend on their own fields.
		mContext = ctx;

		SecurePreferences securePreferences = new SecurePreferences(mContext);

		// Set user name and password
		mUsername = securePreferences.getDecryptedString("EncryptedUsername", "");
		mPassword = securePreferences.getDecryptedString("EncryptedPassword", "");

		// Set web service connection parameters
		mDBServer = securePreferences.getString("DBServer", "");
		mDBName = securePreferences.getString("DBName", "");
		mPlatform = securePreferences.getString("Platform", "");
		mAlias = securePreferences.getString("ServerAlias", "");
		// Read from the same preference key as mAlias, so both fields start with the same value.
		mCredentialName = securePreferences.getString("ServerAlias", "");
		mAccessToken = securePreferences.getDecryptedString("AccessToken", "");
		mUseEvremexCloud = securePreferences.getBoolean("UseEvremexCloud", false);

		// Build or retrieve web service URL
		String evremexCloudUrl = securePreferences.getString("Server", "");
		String evremexCloudWebshare = securePreferences.getString("Webshare", "");

		// Cloud mode builds the URL from the stored Server and Webshare values plus this class's
		// webAPI() endpoint, with the URL-encoded credential name as the loginalias query value;
		// otherwise webAPI() plays no part.
		if(mUseEvremexCloud)
		{
			String loginAlias = mCredentialName;
			try
			{
				// If encoding fails, loginAlias keeps the raw credential name it was initialized
				// with.
				loginAlias = URLEncoder.encode(mCredentialName, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Common.SaveExceptionToLog(mContext, e, LOG_TAG);
			}

			if(evremexCloudUrl.startsWith("http://") || evremexCloudUrl.startsWith("https://"))
				mWSUrl = String.format(Locale.US, "%s/%s/api/maintenancemanager/mobile/%s?loginalias=%s", evremexCloudUrl, evremexCloudWebshare,
						webAPI(), loginAlias);
			else
				mWSUrl = String.format(Locale.US, "https://%s/%s/api/maintenancemanager/mobile/%s?loginalias=%s", evremexCloudUrl, evremexCloudWebshare,
						webAPI(), loginAlias);
		}
		else
		{
			// Non-cloud mode uses the stored URL unchanged, and no Authorization header is sent
			// for it.
			mWSUrl = securePreferences.getString("WSURL", "");
		}
	}

	/************************************************************************************************************************************
	 * PUBLIC METHODS
	 ************************************************************************************************************************************/

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public String getWebServiceVersion()
	{
		return mWebServiceVersion;
	}

	/************************************************************************************************************************************
	 * PROTECTED METHODS
	 ************************************************************************************************************************************/

	protected void setPostValues() throws Exception
	{
		// Add user name, password and database info
		mParams.put("UserName", mUsername);
		mParams.put("Password", mPassword);
		mParams.put("DBServer", mDBServer);
		mParams.put("DBName", mDBName);
		mParams.put("Platform", mPlatform);
		mParams.put("serverAlias", mAlias);
		mParams.put("CredentialName", mCredentialName);

		// Add basic info about the client OS and app versions.
		mParams.put("mobilePlatform", "android"); // Platform type
		// getPackageInfo can throw a checked exception, which is why this method declares throws
		// Exception; sendWebServiceQuery() turns it into an ApplicationError.
		mParams.put("clientVersion",
				String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode)); // App version
		mParams.put("mobilePlatformVersion", String.valueOf(Build.VERSION.SDK_INT)); // Platform version
		mParams.put("device", Build.BRAND + " " + Build.MODEL); // Device info
		mParams.put("DeviceId", Utils.getDeviceId(mContext));
	}

	/************************************************************************************************************************************
	 * WEB SERVICE METHODS
	 ************************************************************************************************************************************/

	public void sendWebServiceQuery()
	{
		// Default entry point using the 30-second TIMEOUT.
		sendWebServiceQuery(TIMEOUT);
	}

	/**
	 * Runs the whole request synchronously on the calling thread; the timeout applies separately
	 * to connecting and to each read. Any Exception is caught and recorded as ApplicationError
	 * with its message, so callers inspect getErrorCode() rather than catching.
	 */
	public void sendWebServiceQuery(int timeout)
	{
		HttpURLConnection connection = null;
		InputStream stream = null;

		try
		{
			// Setup connection with the server
			URL url = new URL(mWSUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size, so the body is streamed without
			// a Content-Length header.
			connection.setChunkedStreamingMode(0);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			connection.setRequestProperty("User-Agent", String.format("YSI.%s+%s+(%s+%s;Android+OS+%s;+%s)", mContext.getResources().getString(R.string.app_name),
					pinfo.versionName, Build.BRAND,
					Build.MODEL, Build.VERSION.RELEASE, Locale.getDefault().toString()));

			// Don't use any methods calling connection.getOutputStream() prior to this line!!! (ex: bypass code...)
			if(mUseEvremexCloud)
				connection.setRequestProperty("Authorization", String.format("Bearer %s", mAccessToken));

			// Called only here, not in the constructor, so subclass fields assigned after super()
			// are available; headers above must all be set first because request properties cannot
			// change once getOutputStream() has opened the connection.
			setPostValues();

			OutputStream writer = connection.getOutputStream();

			BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8"));
			buffer.write(getPostDataString());
			buffer.flush();
			// Closing the BufferedWriter also closes the underlying stream, so the whole body is
			// sent before getResponseCode() is read.
			buffer.close();

			writer.close();

			// Check for server errors
			if(connection.getResponseCode() == 403)
			{
				// A 403 is reported as a login failure without reading the body; any other non-200
				// status becomes an exception handled below as ApplicationError.
				mErrorCode = Common.ResponseErrorCodeEnum.LoginError.index();
				mErrorMessage = mContext.getString(R.string.invalid_login);
				return;
			}
			else if(connection.getResponseCode() != 200)
			{
				throw new Exception("Server Error: " + connection.getResponseMessage());
			}

			// Open connection and parse response
			stream = connection.getInputStream();
			if(stream == null)
				throw new Exception("Invalid input stream");
			// parse() catches its own failures and stores the result fields itself.
			parse(stream);
		}
		catch(SocketTimeoutException eSocketTimeout)
		{
			// Timeouts get a fixed message; this catch must stay before the general Exception one
			// because SocketTimeoutException is a subclass of it.
			Common.SaveExceptionToLog(mContext, eSocketTimeout, LOG_TAG);

			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = "Connection timed out";
		}
		catch(Exception e)
		{
			Common.SaveExceptionToLog(mContext, e, LOG_TAG);

			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			// getMessage() can be null for exceptions created without a message.
			mErrorMessage = e.getMessage();
		}
		finally
		{
			// Failures while closing are only logged and never change the result fields.
			try
			{
				if(stream != null)
				{
					stream.close();
					Log.d(LOG_TAG, "stream closed " + connectionNUM);
				}
				if(connection != null)
				{
					connection.disconnect();
				}
			}
			catch(Exception e)
			{
				Common.SaveExceptionToLog(mContext, e, LOG_TAG);

				e.printStackTrace();
			}
		}
	}

	/**
	 * Default response parsing: BaseWebServiceHandler reads only ErrorCode, ErrorMessage and
	 * WebServiceVersion and writes them straight into this instance's fields. Any parser or
	 * handler failure, including a non-numeric ErrorCode, is logged and becomes ApplicationError
	 * with the exception's message.
	 */
	protected void parse(InputStream stream)
	{
		// Parse XML
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			BaseWebServiceHandler myHandler = new BaseWebServiceHandler();
			xr.setContentHandler(myHandler);

			xr.parse(new InputSource(stream));
		}
		catch(Exception e)
		{
			Common.SaveExceptionToLog(mContext, e, LOG_TAG);

			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = e.getMessage();
		}
	}

	/**
	 * Joins every mParams entry as key=value with & between entries, both sides form-encoded as
	 * UTF-8; for example the entries a="x y" and b="1&2" give a=x+y&b=1%262, in the map's
	 * iteration order. An empty map gives an empty string, and every value must be non-null for
	 * URLEncoder.encode.
	 */
	protected String getPostDataString() throws UnsupportedEncodingException
	{
		// Build parameter list into string
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for(Map.Entry<String, String> entry : mParams.entrySet())
		{
			if(first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/************************************************************************************************************************************
	 * INNER CLASSES
	 ************************************************************************************************************************************/

	protected class BaseWebServiceHandler extends DefaultHandler
	{
		/**
		 * mIsBuffering is true only between the start and end tags of a captured element; mBuffer
		 * is replaced at each captured start tag.
		 */
		protected boolean mIsBuffering = false;
		protected StringBuffer mBuffer;

		/**
		 * Each of the three captured elements starts a fresh buffer, so text kept from an earlier
		 * element is dropped.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if(localName.equals("ErrorCode"))
			{
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			}
			else if(localName.equals("ErrorMessage"))
			{
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			}
			else if(localName.equals("WebServiceVersion"))
			{
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Buffering stops at any end tag, including uncaptured ones, so a captured element is
			// expected to hold only text.
			mIsBuffering = false;

			if(localName.equals("ErrorCode"))
			{
				// The text is not trimmed, so a value such as " 0 " makes parseInt throw and
				// parse() reports ApplicationError.
				mErrorCode = Integer.parseInt(mBuffer.toString());
			}
			else if(localName.equals("ErrorMessage"))
			{
				mErrorMessage = mBuffer.toString();
			}
			else if(localName.equals("WebServiceVersion"))
			{
				mWebServiceVersion = mBuffer.toString();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// If in a tag that we want to capture the output of, buffer the
			// characters that surround it
			if(mIsBuffering)
			{
				// The parser may deliver one element's text over several calls, so the pieces are
				// appended rather than assigned.
				mBuffer.append(ch, start, length);
			}
		}
	}

	protected class ForceTerminateSAXException extends SAXException
	{
	}
}
