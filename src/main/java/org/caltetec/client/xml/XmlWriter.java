package org.caltetec.client.xml;

/**
 * Writes a document: the XML declaration followed by the root element.
 */
public class XmlWriter {
	private XmlElement root;

	public void setRootElement(XmlElement root) {
		this.root=root;
	}
	@Override
	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root;
	}
}
