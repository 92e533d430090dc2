package org.caltetec.client.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with text content and child elements, written content first.
 */
public class XmlElement {
	private String name;
	private String content;
	private List<XmlElement> children = new ArrayList<XmlElement>();

	public XmlElement(String name) {
		this.name=name;
	}
	public void setContent(String content) {
		this.content=content;
	}
	public void addChild(XmlElement child) {
		children.add(child);
	}
	/**
	 * Writes the element; &, < and > in the content are escaped.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<" + name + ">");
		if(content!=null) {
			sb.append(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		for(XmlElement child : children) {
			sb.append(child);
		}
		return sb.append("</" + name + ">").toString();
	}
}
