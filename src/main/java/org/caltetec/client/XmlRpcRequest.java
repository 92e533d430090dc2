package org.caltetec.client;

import org.caltetec.client.serializer.ObjectSerializer;
import org.caltetec.client.xml.XmlElement;
import org.caltetec.client.xml.XmlWriter;

/**
 * One XML-RPC call holding a method name and positional parameters.
 */
public class XmlRpcRequest {
	private String methodName;
	private Object[] params;
	
	public XmlRpcRequest(String methodName, Object[] params) {
		this.methodName=methodName;
		this.params=params;
	}
	/**
	 * Wraps each argument as <param><value>…</value></param>. Serialization failures propagate as
	 * XmlRpcException.
	 */
	private XmlElement buildParam(Object value) throws XmlRpcException {
		XmlElement param = new XmlElement("param");
		XmlElement valueEl = new XmlElement("value");
		param.addChild(valueEl);
		XmlElement objEl = ObjectSerializer.getDefault().serialize(value);
		valueEl.addChild(objEl);
		return param;
	}
	/**
	 * Produces <methodCall><methodName>…</methodName><params>…</params></methodCall>. The params
	 * element is omitted when params is null or empty, and arguments keep their array order.
	 */
	public String toXml() throws XmlRpcException {
		XmlWriter writer = new XmlWriter();
		XmlElement methodCallEl = new XmlElement("methodCall");
		writer.setRootElement(methodCallEl);
		XmlElement methodNameEl = new XmlElement("methodName");
		methodNameEl.setContent(methodName);
		methodCallEl.addChild(methodNameEl);
		if(params!=null && params.length>0) {
			XmlElement paramsEl = new XmlElement("params");
			methodCallEl.addChild(paramsEl);
			for(Object m : params) {
				XmlElement paramEl=buildParam(m);
				paramsEl.addChild(paramEl);
			}
		}
		return writer.toString();
	}

}
