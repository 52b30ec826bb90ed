/*
 * Uploads the locally stored exception logs to the exceptions endpoint. The constructor loads the
 * logs through ExceptionLogUtility; setPostValues() adds the shared fields and then the request
 * type and an XmlString holding every log's XML inside an Exceptions element, Base64-encoded when
 * the Base64Updates preference is on. The response goes through the base handler, so only error
 * code, message and version are kept.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.ExceptionLog;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.ExceptionLogUtility;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ExceptionWS extends BaseWebService
{
	private static final String LOG_TAG = "WebServiceClasses.ExceptionWS";

	/************************************************************************************************************************************
	 * MEMBERS
	 ************************************************************************************************************************************/

	private ArrayList<ExceptionLog> mExceptionList;

	/************************************************************************************************************************************
	 * CONSTRUCTORS
	 ************************************************************************************************************************************/

	public ExceptionWS(Context ctx) throws Exception
	{
		// Logs are read once, after the base constructor runs; entries logged later are not part
		// of this upload.
		super(ctx);

		// Build the new exception list
		mExceptionList = ExceptionLogUtility.getExceptions(ctx);
	}

	/************************************************************************************************************************************
	 * OVERRIDDEN METHODS
	 ************************************************************************************************************************************/

	@Override
	protected String webAPI()
	{
		// Used by the base constructor only when building the cloud URL.
		return "exceptions";
	}

	@Override
	protected void setPostValues() throws Exception
	{
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.Exceptions.toString());
		// The preference is read at send time, not at construction. Base64.DEFAULT inserts line
		// breaks, and these are form-encoded along with the rest of the value.
		if(new SecurePreferences(mContext).getBoolean("Base64Updates", false))
			mParams.put("XmlString", Base64.encodeToString(getExceptionList().getBytes(), Base64.DEFAULT));
		else
			mParams.put("XmlString", getExceptionList());
	}

	@Override
	protected void parse(InputStream stream)
	{
		// Parse XML
		try
		{
			// Same steps as the base parse(); the handler writes error code, message and version
			// directly into this object.
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			BaseWebServiceHandler myHandler = new BaseWebServiceHandler();
			xr.setContentHandler(myHandler);

			xr.parse(new InputSource(stream));

			// Error members are already set by the handler; nothing further to do on success
			if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index())
			{
			}
		}
		catch(Exception e)
		{
			Common.SaveExceptionToLog(mContext, e, LOG_TAG);

			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = e.getMessage();
		}
	}

	/************************************************************************************************************************************
	 * PRIVATE METHODS
	 ************************************************************************************************************************************/

	private String getExceptionList()
	{
		// Each log's toXML() output is added raw inside the Exceptions start and end tags; with no
		// logs the loop adds nothing between them.
		XMLBuilder xml = new XMLBuilder();
		xml.addInitial();

		xml.addSingleTagWithNoInnerString("Exceptions");
		for(ExceptionLog myLog : mExceptionList)
		{
			xml.addSingleRawValue(myLog.toXML());
		}
		xml.addEndTag("Exceptions");

		return xml.toString();
	}
}
