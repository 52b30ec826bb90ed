/*
 * Simple mutable pair of a node name and a node value. Both are set only through the constructor
 * and the setters, with no persistence or checks.
 */
package com.evremex.maintenance.dataclasses.setup;

public class EnumType {
	private String mNodeName;
	private String mNodeValue;
	
	public EnumType(String nodeName, String nodeValue) {
		mNodeName = nodeName;
		mNodeValue = nodeValue;
	}

	public String getNodeName() {
		return mNodeName;
	}

	public void setNodeName(String nodeName) {
		mNodeName = nodeName;
	}

	public String getNodeValue() {
		return mNodeValue;
	}

	public void setNodeValue(String nodeValue) {
		mNodeValue = nodeValue;
	}
}
