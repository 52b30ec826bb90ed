package com.evremex.maintenance.utilities;

import java.util.Locale;

/**
 * Builds XML as plain text. Nothing tracks nesting, so callers must pair every opening tag with
 * addEndTag themselves.
 */
public class XMLBuilder 
{
	StringBuilder mXMLString = new StringBuilder();
	
	/**
	 * <h4>Description</h4>
	 * Appends the XML header.
	 */
	public void addInitial()
	{
		mXMLString.append(Common.XML_HEADER);
	}
	
	@Override
	public String toString()
	{
		return mXMLString.toString();
	}
	
	/**
	 * <h4>Description</h4>
	 * Given a tag value and an inner string, adds a tag to the StringBuilder 
	 * with the inner string
	 * @param tagValue
	 * @param innerString
	 */
	public void addTagToXMLWithValue(String tagValue, String innerString)
	{
		// Only the inner text is escaped, not the tag name. When the escaped text is null or
		// empty, an empty pair such as <Note></Note> is written.
		innerString = Utils.getXMLPredefinedEntities(innerString);
		
		if(innerString != null && innerString.length() > 0)
		{
			// Locale.US keeps the output independent of the device locale.
			mXMLString.append(String.format(Locale.US, "<%s>%s</%s>\n", tagValue, innerString, tagValue));
		}
		else
		{
			mXMLString.append(String.format(Locale.US, "<%s></%s>\n", tagValue, tagValue));
		}
			
	}
	
	/**
	 * <h4>Description</h4>
	 * Like above with values only this one is a self-closed tag.
	 * @param tagValue
	 * @param attribute
	 * @param value
	 */
	public void addSelfClosedTagWithInnerValue(String tagValue, String attribute, String value)
	{
		// The attribute value is inserted as given, without entity escaping.
		mXMLString.append(String.format(Locale.US, "<%s %s=\"%s\" />\n", tagValue, attribute, value));
	}
	
	/**
	 * <h4>Description</h4>
	 * Adds a self-closed tag.
	 * @param name
	 */
	public void addSelfClosedTag(String name)
	{
		// Unlike addTagToXMLWithValue and addEndTag, this writes no trailing newline.
		mXMLString.append(String.format(Locale.US, "<%s />", name));
	}
	
	/**
	 * <h4>Description</h4>
	 * Adds a single value for a tag.
	 * @param name
	 */
	public void addSingleValue(String name)
	{
		name = Utils.getXMLPredefinedEntities(name);
		mXMLString.append(String.format(Locale.US, "%s", name));
	}
	
	/**
	 * <h4>Description</h4>
	 * Adds a single raw value for a tag.
	 * 
	 * @param name
	 */
	public void addSingleRawValue(String name)
	{
		// Unlike addSingleValue, this writes the text unescaped, for content that is already
		// escaped or is markup.
		mXMLString.append(String.format(Locale.US, "%s", name));
	}
	
	/**
	 * <h4>Description</h4>
	 * Adds a single opening tag with the given attributes.
	 * @param tagName
	 * @param attributes
	 */
	public void addSingleTagWithInnerString(String tagName, String attributes)
	{
		// The attributes string is inserted verbatim and must already be formatted as name="value"
		// pairs.
		mXMLString.append(String.format(Locale.US, "<%s %s>", tagName, attributes));
	}
	
	/**
	 * <h4>Description</h4>
	 * Adds a single tag with no attributes.
	 * @param tagName
	 */
	public void addSingleTagWithNoInnerString(String tagName)
	{
		mXMLString.append(String.format(Locale.US, "<%s>", tagName));
	}
	
	/**
	 * <h4>Description</h4>
	 * Adds a closing tag.
	 * @param tagValue
	 */
	public void addEndTag(String tagValue)
	{
		mXMLString.append(String.format(Locale.US, "</%s>\n", tagValue));
	}

}
