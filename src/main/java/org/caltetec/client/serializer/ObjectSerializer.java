package org.caltetec.client.serializer;

import android.util.Base64;

import org.caltetec.client.XmlRpcException;
import org.caltetec.client.xml.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Turns a Java value into the typed element that goes inside <value>: String, Integer, Boolean,
 * Double, Date, byte[], Map (struct) and Object[] or Iterable (array). Anything else, null
 * included, is an XmlRpcException.
 */
public class ObjectSerializer {
	private static final ObjectSerializer DEFAULT = new ObjectSerializer();

	public static ObjectSerializer getDefault() {
		return DEFAULT;
	}

	private XmlElement element(String name, String content) {
		XmlElement el = new XmlElement(name);
		el.setContent(content);
		return el;
	}

	private XmlElement value(Object object) throws XmlRpcException {
		XmlElement valueEl = new XmlElement("value");
		valueEl.addChild(serialize(object));
		return valueEl;
	}

	public XmlElement serialize(Object object) throws XmlRpcException {
		if(object instanceof String) {
			return element("string", (String) object);
		} else if(object instanceof Integer) {
			return element("int", object.toString());
		} else if(object instanceof Boolean) {
			return element("boolean", ((Boolean) object) ? "1" : "0");
		} else if(object instanceof Double) {
			return element("double", object.toString());
		} else if(object instanceof Date) {
			return element("dateTime.iso8601", new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) object));
		} else if(object instanceof byte[]) {
			return element("base64", Base64.encodeToString((byte[]) object, Base64.NO_WRAP));
		} else if(object instanceof Map) {
			XmlElement struct = new XmlElement("struct");
			for(Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
				XmlElement member = new XmlElement("member");
				member.addChild(element("name", String.valueOf(e.getKey())));
				member.addChild(value(e.getValue()));
				struct.addChild(member);
			}
			return struct;
		} else if(object instanceof Object[] || object instanceof Iterable) {
			Iterable<?> items = object instanceof Object[] ? Arrays.asList((Object[]) object) : (Iterable<?>) object;
			XmlElement array = new XmlElement("array");
			XmlElement data = new XmlElement("data");
			array.addChild(data);
			for(Object item : items) {
				data.addChild(value(item));
			}
			return array;
		}
		throw new XmlRpcException("Unsupported type: " + (object==null ? "null" : object.getClass().getName()));
	}
}
