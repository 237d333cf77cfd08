// Stand-in for ksoap2's AndroidHttpTransport: POSTs envelope.bodyOut as a SOAP 1.1 envelope over
// HttpURLConnection to the URL as written, and parses the reply body into envelope.bodyIn
// (SoapObject tree, or SoapFault). Element children become "anyType" SoapObjects, text becomes
// String, an empty element an empty "anyType" SoapObject (prints anyType{}).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class AndroidHttpTransport {
	private final String url;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		// Only bodyOut is read from the envelope: the version and any dotNet flag are ignored, so
		// the request is always a SOAP 1.1 envelope with untyped property elements, whereas ksoap2
		// takes the envelope namespace from the version and writes type attributes unless dotNet
		// is set.
		byte[] req = request((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		conn.setRequestProperty("SOAPAction", soapAction);
		conn.setFixedLengthStreamingMode(req.length);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(req);
		}
		InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null) throw new IOException("HTTP " + conn.getResponseCode());
		byte[] reply;
		try {
			reply = is.readAllBytes();
		} finally {
			is.close();
			conn.disconnect();
		}
		envelope.bodyIn = parse(reply);
	}

	private static String request(SoapObject so) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><").append(so.getName()).append(" xmlns=\"").append(esc(so.getNamespace())).append("\">");
		for (int i = 0; i < so.getPropertyCount(); i++) {
			String n = so.getPropertyName(i);
			Object v = so.getProperty(i);
			sb.append('<').append(n).append('>').append(v == null ? "" : esc(v.toString())).append("</").append(n).append('>');
		}
		return sb.append("</").append(so.getName()).append("></soap:Body></soap:Envelope>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Object parse(byte[] xml) throws XmlPullParserException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new XmlPullParserException("Bad SOAP reply: " + e.getMessage());
		}
		Element body = child(root, "Body");
		Element first = body == null ? null : child(body, null);
		if (first == null) throw new XmlPullParserException("SOAP reply without body");
		if ("Fault".equals(first.getLocalName())) {
			Element code = child(first, "faultcode"), text = child(first, "faultstring");
			return new SoapFault(code == null ? "" : code.getTextContent(), text == null ? "" : text.getTextContent());
		}
		return object(first, first.getLocalName());
	}

	private static SoapObject object(Element e, String name) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), name);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element c = (Element) n;
			String text = c.getTextContent();
			if (child(c, null) != null || text.isEmpty())
				so.addProperty(c.getLocalName(), object(c, "anyType"));
			else
				so.addProperty(c.getLocalName(), text);
		}
		return so;
	}

	private static Element child(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}
}
