package org.caltetec.client;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Calls methods on one XML-RPC server. Each call is a POST of the methodCall; cookies the server
 * sets are sent back on later calls. Results map struct to HashMap, array to Object[], int/i4 to
 * Integer, boolean to Boolean, double to Double, dateTime.iso8601 to Date, base64 to byte[] and
 * string or untyped values to String.
 */
public class XmlRpcClient {
	private URL url;
	private BasicAuth auth;
	private CookieJar cookieJar;

	public XmlRpcClient(URL url) {
		this.url=url;
		this.auth=new BasicAuth();
		this.cookieJar=new CookieJar(1 << 2);
	}

	/**
	 * Returns the response's value. A fault response throws XmlRpcFault; transport and parse
	 * errors throw XmlRpcException.
	 */
	public Object call(String method, Object... params) throws XmlRpcException {
		byte[] body = new XmlRpcRequest(method, params).toXml().getBytes(Charset.forName("UTF-8"));
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			auth.applyAuthorization(con);
			cookieJar.addCookies(con);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			int code = con.getResponseCode();
			if(code!=HttpURLConnection.HTTP_OK) {
				throw new XmlRpcException("HTTP " + code + " from " + url);
			}
			cookieJar.readCookies(con);
			InputStream in = con.getInputStream();
			try {
				return parseResponse(in);
			} finally {
				in.close();
				con.disconnect();
			}
		} catch(IOException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	private Object parseResponse(InputStream in) throws XmlRpcException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch(Exception e) {
			throw new XmlRpcException("Malformed response", e);
		}
		if(!children(root, "fault").isEmpty()) {
			Map<?, ?> fault = (Map<?, ?>) parseValue(child(child(root, "fault"), "value"));
			Object faultCode = fault.get("faultCode");
			throw new XmlRpcFault(String.valueOf(fault.get("faultString")), faultCode instanceof Integer ? (Integer) faultCode : 0);
		}
		return parseValue(child(child(child(root, "params"), "param"), "value"));
	}

	private Object parseValue(Element value) throws XmlRpcException {
		List<Element> typed = children(value, null);
		if(typed.isEmpty()) return value.getTextContent();
		Element el = typed.get(0);
		String type = el.getTagName();
		String text = el.getTextContent().trim();
		try {
			if(type.equals("string")) return el.getTextContent();
			if(type.equals("int") || type.equals("i4")) return Integer.valueOf(text);
			if(type.equals("boolean")) return text.equals("1");
			if(type.equals("double")) return Double.valueOf(text);
			if(type.equals("dateTime.iso8601")) return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(text);
			if(type.equals("base64")) return Base64.decode(text, Base64.DEFAULT);
		} catch(Exception e) {
			throw new XmlRpcException("Bad " + type + " value: " + text, e);
		}
		if(type.equals("struct")) {
			HashMap<String, Object> struct = new HashMap<String, Object>();
			for(Element member : children(el, "member")) {
				struct.put(child(member, "name").getTextContent(), parseValue(child(member, "value")));
			}
			return struct;
		}
		if(type.equals("array")) {
			List<Element> values = children(child(el, "data"), "value");
			Object[] array = new Object[values.size()];
			for(int i = 0; i < array.length; i++) {
				array[i] = parseValue(values.get(i));
			}
			return array;
		}
		throw new XmlRpcException("Unsupported type: " + type);
	}

	/**
	 * The child elements of parent named name, or all of them when name is null.
	 */
	private List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && (name==null || name.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private Element child(Element parent, String name) throws XmlRpcException {
		List<Element> list = children(parent, name);
		if(list.isEmpty()) throw new XmlRpcException("Malformed response: no <" + name + "> in <" + parent.getTagName() + ">");
		return list.get(0);
	}
}
