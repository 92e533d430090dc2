package com.valrevio.dimension.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.timroes.axmlrpc.serializer.SerializerHandler;
import de.timroes.axmlrpc.xmlcreator.SimpleXMLCreator;
import de.timroes.axmlrpc.xmlcreator.XmlElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the online subtitle server (XML-RPC LogIn, SearchSubtitles, LogOut and gzip
 * downloads) on 127.0.0.1. Its catalogue is a folder of files named {@code <title>.<lang>.<format>}
 * (lang in ISO 639-2/B) with ranks.tsv giving each uploader's UserRank. LogIn opens a session only
 * for the registered user agent; other agents get status "414 Unknown User Agent" and no token.
 */
public class SubtitleServer {
    private final File catalogue;
    private final String userAgent;
    private final Set<String> sessions = new HashSet<>();
    private final HttpServer http;

    public SubtitleServer(File catalogue, String userAgent) throws IOException {
        this.catalogue = catalogue;
        this.userAgent = userAgent;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/xml-rpc", this::rpc);
        http.createContext("/download/", this::download);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/xml-rpc";
    }

    public void stop() {
        http.stop(0);
    }

    private void rpc(HttpExchange ex) throws IOException {
        XmlElement body;
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            List<Object> params = new ArrayList<>();
            for (Element ps : children(call, "params")) for (Element p : children(ps, "param")) params.add(new SerializerHandler().deserialize(first(p, "value")));
            String method = first(call, "methodName").getTextContent().trim();
            body = new XmlElement("params");
            XmlElement value = new XmlElement("value");
            value.addChildren(new SerializerHandler().serialize(answer(method, params)));
            XmlElement param = new XmlElement("param");
            param.addChildren(value);
            body.addChildren(param);
        } catch (Exception e) {
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("faultCode", e instanceof SecurityException ? 401 : 400);
            fault.put("faultString", String.valueOf(e.getMessage()));
            body = new XmlElement("fault");
            XmlElement value = new XmlElement("value");
            try {
                value.addChildren(new SerializerHandler().serialize(fault));
            } catch (Exception never) {
                throw new IOException(never);
            }
            body.addChildren(value);
        }
        XmlElement response = new XmlElement("methodResponse");
        response.addChildren(body);
        SimpleXMLCreator writer = new SimpleXMLCreator();
        writer.setRootElement(response);
        send(ex, 200, writer.toString().getBytes("UTF-8"));
    }

    private synchronized Object answer(String method, List<Object> params) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "200 OK");
        if (method.equals("LogIn")) {
            String token = "";
            if (params.size() > 3 && userAgent.equals(params.get(3))) sessions.add(token = UUID.randomUUID().toString());
            else result.put("status", "414 Unknown User Agent");
            result.put("token", token);
            return result;
        }
        if (params.isEmpty() || !sessions.contains(params.get(0))) throw new SecurityException("401 Unauthorized");
        if (method.equals("LogOut")) {
            sessions.remove(params.get(0));
        } else if (method.equals("SearchSubtitles")) {
            List<Object> data = new ArrayList<>();
            for (Object q : (Object[]) params.get(1)) data.addAll(search((Map<?, ?>) q));
            result.put("data", data.isEmpty() ? (Object) Boolean.FALSE : data);
        } else {
            throw new IllegalArgumentException("Unknown method " + method);
        }
        return result;
    }

    /** Entries whose name holds every word of the query (its file extension left off) in the asked language. */
    private List<Object> search(Map<?, ?> q) throws IOException {
        String lang = String.valueOf(q.get("sublanguageid"));
        List<String> words = words(String.valueOf(q.get("query")).replaceFirst("\\.\\w{2,4}$", ""));
        Map<String, String> ranks = new HashMap<>();
        for (String line : Files.readAllLines(new File(catalogue, "ranks.tsv").toPath())) {
            String[] cols = line.split("\t");
            if (cols.length == 2) ranks.put(cols[0], cols[1]);
        }
        List<Object> found = new ArrayList<>();
        String[] names = catalogue.list();
        Arrays.sort(names);
        for (String name : names) {
            String[] parts = name.split("\\.");
            if (parts.length < 3 || name.equals("ranks.tsv")) continue;
            String subLang = parts[parts.length - 2];
            if (!(lang.equals("all") || Arrays.asList(lang.split(",")).contains(subLang)) || !words(name).containsAll(words)) continue;
            String title = name.substring(0, name.length() - subLang.length() - parts[parts.length - 1].length() - 2);
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put("SubFileName", name);
            sub.put("SubFormat", parts[parts.length - 1]);
            sub.put("SubLanguageID", subLang);
            sub.put("SubSize", String.valueOf(new File(catalogue, name).length()));
            sub.put("UserRank", ranks.containsKey(name) ? ranks.get(name) : "");
            // The real service derives MovieHash from the video file's size and bytes. Here it is
            // the String hashCode of the lower-cased title, masked to 32 bits and printed as 16
            // hex digits, so every entry of one title shares it.
            sub.put("MovieHash", String.format("%016x", title.toLowerCase().hashCode() & 0xffffffffL));
            sub.put("SubDownloadLink", url().replace("/xml-rpc", "/download/") + name + ".gz");
            found.add(sub);
        }
        return found;
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length()).replaceFirst("\\.gz$", "");
        File file = new File(catalogue, name);
        if (name.contains("/") || !file.isFile()) {
            send(ex, 404, "Not found".getBytes("UTF-8"));
            return;
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-gzip");
        send(ex, 200, gz.toByteArray());
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String> words(String text) {
        return Arrays.asList(text.toLowerCase().split("[^a-z0-9]+"));
    }

    private static Element first(Element parent, String name) {
        List<Element> list = children(parent, name);
        if (list.isEmpty()) throw new IllegalArgumentException("No <" + name + "> in <" + parent.getTagName() + ">");
        return list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) list.add((Element) n);
        }
        return list;
    }
}
