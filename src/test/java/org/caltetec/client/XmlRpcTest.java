package org.caltetec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class XmlRpcTest {
	private HttpServer server;
	private String received;
	private String cookie;

	@After
	public void stop() {
		if(server!=null) server.stop(0);
	}

	/** Serves body to every POST on 127.0.0.1 and keeps the request it got. */
	private XmlRpcClient serve(final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for(int b; (b = in.read()) != -1; ) buf.write(b);
			received = buf.toString("UTF-8");
			cookie = exchange.getRequestHeaders().getFirst("Cookie");
			exchange.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "b=Mg==");
			byte[] bytes = ("<?xml version=\"1.0\"?><methodResponse>" + body + "</methodResponse>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return new XmlRpcClient(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
	}

	@Test
	public void requestXmlForScalarStructAndArray() throws Exception {
		Map<String, Object> struct = new LinkedHashMap<String, Object>();
		struct.put("query", "a&b");
		struct.put("limit", 5);
		String xml = new XmlRpcRequest("Search", new Object[] {"tok", true, struct, Arrays.asList("x", 2.5)}).toXml();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>Search</methodName><params>"
				+ "<param><value><string>tok</string></value></param>"
				+ "<param><value><boolean>1</boolean></value></param>"
				+ "<param><value><struct><member><name>query</name><value><string>a&amp;b</string></value></member>"
				+ "<member><name>limit</name><value><int>5</int></value></member></struct></value></param>"
				+ "<param><value><array><data><value><string>x</string></value><value><double>2.5</double></value></data></array></value></param>"
				+ "</params></methodCall>", xml);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>LogOut</methodName></methodCall>",
				new XmlRpcRequest("LogOut", new Object[0]).toXml());
	}

	@Test
	public void structHoldingArrayIsParsed() throws Exception {
		XmlRpcClient client = serve("<params><param><value><struct>\n"
				+ " <member><name>status</name><value>200 OK</value></member>\n"
				+ " <member><name>data</name><value><array><data>\n"
				+ "  <value><struct><member><name>SubSize</name><value><i4>42</i4></value></member></struct></value>\n"
				+ "  <value><boolean>0</boolean></value>\n"
				+ " </data></array></value></member>\n"
				+ "</struct></value></param></params>");
		HashMap<?, ?> result = (HashMap<?, ?>) client.call("SearchSubtitles", "tok");
		assertEquals("200 OK", result.get("status"));
		Object[] data = (Object[]) result.get("data");
		assertEquals(2, data.length);
		assertEquals(42, ((HashMap<?, ?>) data[0]).get("SubSize"));
		assertEquals(false, data[1]);
		assertEquals(new XmlRpcRequest("SearchSubtitles", new Object[] {"tok"}).toXml(), received);
	}

	@Test
	public void everyCookieTheServerSetsIsSentBackWhole() throws Exception {
		XmlRpcClient client = serve("<params><param><value>ok</value></param></params>");
		client.call("LogIn", "", "");
		client.call("LogOut");
		assertTrue(cookie, cookie.contains("a=1;") && cookie.contains("b=Mg==;"));
	}

	@Test
	public void faultRaisesXmlRpcFault() throws Exception {
		XmlRpcClient client = serve("<fault><value><struct><member><name>faultCode</name><value><int>401</int></value></member>"
				+ "<member><name>faultString</name><value><string>Unauthorized</string></value></member></struct></value></fault>");
		try {
			client.call("LogIn", "", "");
			fail();
		} catch(XmlRpcFault f) {
			assertEquals("Unauthorized [401]", f.getMessage());
		}
	}
}
