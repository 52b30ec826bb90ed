/*
 * Collects a list of tenant code and name pairs from an XML reply, along with its error code and
 * message, using SAX callbacks. Each Tenant start tag creates a TenantLookup and appends it at
 * once. The following TenantCode and TenantName elements fill that current entry from the shared
 * text buffer. Every stored value is trimmed.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.workorder.TenantLookup;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderTenantHandler extends DefaultHandler {

    private int mErrorCode;
    private String mErrorMessage;

    private StringBuffer mBuffer = new StringBuffer();
    private boolean mIsBuffering = false;

    /**
     * The list is never cleared, so parsing twice with the same handler appends the second reply's
     * tenants to the first.
     */
    private ArrayList<TenantLookup> mTenantList = new ArrayList<>();

    private TenantLookup mCurrentTenant;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * The field itself is returned, so changes made by the caller affect this handler's list.
     */
    public ArrayList<TenantLookup> getTenants() {
        return mTenantList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (localName.equals("ErrorCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("ErrorMessage")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("Tenant")) {
            // The entry is added before its children are read, so a Tenant with no code or name
            // still appears with those fields unset.
            mCurrentTenant = new TenantLookup();
            mTenantList.add(mCurrentTenant);
        } else if (localName.equals("TenantCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("TenantName")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("ErrorCode")) {
            mIsBuffering = false;
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
        } else if (localName.equals("ErrorMessage")) {
            mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
        } else if (localName.equals("TenantCode")) {
            mIsBuffering = false;
            // TenantCode and TenantName write to mCurrentTenant, so they must follow a Tenant
            // start tag or a NullPointerException is thrown.
            mCurrentTenant.setCode(mBuffer.toString().trim());
        } else if (localName.equals("TenantName")) {
            mIsBuffering = false;
            mCurrentTenant.setName(mBuffer.toString().trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Capture is only on between the start and end tags of the four captured elements.
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
}
