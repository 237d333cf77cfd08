// Replacement for the app's SOAP back end (all the ".../Service.asmx" hosts and their image paths):
// a small HTTP server on 127.0.0.1 used as the JVM's HTTP and HTTPS proxy. Requests keep their own
// URLs; http arrives in absolute form, https as CONNECT host:443 followed by TLS with the build's
// certificate for www.service-host.example (target/backend.p12, or -Dbackend.keystore=...).
// POST = SOAP call answered from Store; GET = an image Store holds, else 404.
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Backend {
	private static final String RUNNING = "backend.running";
	private static final char[] PASS = "changeit".toCharArray();
	private static SSLContext server;
	private static final Store store = new Store();

	private Backend() {
	}

	/**
	 * Starts the server once per JVM (a second class loader finds it through a system property),
	 * points the http/https proxy properties at it and makes HttpsURLConnection trust its
	 * certificate. Returns the port.
	 */
	public static synchronized int start() {
		try {
			SSLContext client = null;
			String path = System.getProperty("backend.keystore", "target/backend.p12");
			if (new java.io.File(path).exists()) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(path)) {
					ks.load(in, PASS);
				}
				KeyStore trust = KeyStore.getInstance("PKCS12");
				trust.load(null, null);
				trust.setCertificateEntry("backend", ks.getCertificate("backend"));
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trust);
				client = SSLContext.getInstance("TLS");
				client.init(null, tmf.getTrustManagers(), null);
				if (server == null) {
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, PASS);
					server = SSLContext.getInstance("TLS");
					server.init(kmf.getKeyManagers(), null, null);
				}
			} else {
				System.err.println("backend: no " + path + ", https disabled");
			}
			String running = System.getProperty(RUNNING);
			int port;
			if (running != null) {
				port = Integer.parseInt(running);
			} else {
				final ServerSocket ss = new ServerSocket(Integer.getInteger("backend.port", 0), 50,
						InetAddress.getByName("127.0.0.1"));
				port = ss.getLocalPort();
				Thread t = new Thread(() -> {
					while (true) {
						try {
							final Socket s = ss.accept();
							Thread w = new Thread(() -> serve(s), "backend-conn");
							w.setDaemon(true);
							w.start();
						} catch (IOException e) {
							return;
						}
					}
				}, "backend");
				t.setDaemon(true);
				t.start();
				System.setProperty(RUNNING, String.valueOf(port));
			}
			for (String p : new String[] { "http", "https" }) {
				System.setProperty(p + ".proxyHost", "127.0.0.1");
				System.setProperty(p + ".proxyPort", String.valueOf(port));
			}
			if (client != null) HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
			return port;
		} catch (Exception e) {
			throw new IllegalStateException("backend: " + e, e);
		}
	}

	/** Runs the back end on its own: java -cp ... backend.Backend (use -Dbackend.port=N for a fixed port). */
	public static void main(String[] args) throws InterruptedException {
		System.out.println("backend on 127.0.0.1:" + start());
		Thread.currentThread().join();
	}

	private static void serve(Socket s) {
		try {
			s.setSoTimeout(60000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String[] req = head(in);
			if (req == null) return;
			if (req[0].equals("CONNECT")) {
				if (server == null) {
					out.write("HTTP/1.1 502 No TLS\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					return;
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String host = req[1].replaceAll(":\\d+$", "");
				SSLSocket tls = (SSLSocket) server.getSocketFactory().createSocket(s, host, 443, true);
				tls.setUseClientMode(false);
				tls.startHandshake();
				s = tls;
				in = tls.getInputStream();
				out = tls.getOutputStream();
				req = head(in);
				if (req == null) return;
			}
			String path = req[1].replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("\\?.*$", "");
			int length = req[2] == null ? 0 : Integer.parseInt(req[2].trim());
			byte[] body = in.readNBytes(length);
			if (req[0].equals("POST")) {
				String[] reply = soap(body);
				send(out, reply[0], "text/xml; charset=utf-8", reply[1].getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] img = store.image(path);
				if (img == null)
					send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
				else
					send(out, "200 OK", path.endsWith(".png") ? "image/png" : "image/jpeg", img);
			}
		} catch (Exception e) {
			System.err.println("backend: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads the request line and headers; returns {method, target, content-length or null}. */
	private static String[] head(InputStream in) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty()) return null;
		String[] parts = line.split(" ");
		String length = null;
		for (String h; (h = line(in)) != null && !h.isEmpty();)
			if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = h.substring(15);
		return new String[] { parts[0], parts.length > 1 ? parts[1] : "/", length };
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r') b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** Answers one SOAP request: {HTTP status, envelope}. */
	@SuppressWarnings("unchecked")
	private static String[] soap(byte[] body) {
		String method;
		Map<String, String> params = new LinkedHashMap<String, String>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			Element call = first(first(env, "Body"), null);
			method = call.getLocalName();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE) params.put(n.getLocalName(), n.getTextContent());
		} catch (Exception e) {
			return fault("soap:Client", "Bad request: " + e.getMessage());
		}
		Object result;
		try {
			result = store.call(method, params);
		} catch (IllegalArgumentException e) {
			return fault("soap:Client", e.getMessage());
		}
		StringBuilder sb = new StringBuilder("<").append(method).append("Result>");
		if (result instanceof String) {
			sb.append(esc((String) result));
		} else {
			for (Store.Rec r : (List<Store.Rec>) result) {
				sb.append('<').append(r.name).append('>');
				for (Map.Entry<String, String> e : r.fields.entrySet())
					sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
				sb.append("</").append(r.name).append('>');
			}
		}
		sb.append("</").append(method).append("Result>");
		return new String[] { "200 OK", envelope("<" + method + "Response xmlns=\"" + Store.NS + "\">" + sb + "</" + method + "Response>") };
	}

	private static String[] fault(String code, String text) {
		return new String[] { "500 Internal Server Error",
				envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(text) + "</faultstring></soap:Fault>") };
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element first(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("no " + (localName == null ? "method" : localName) + " element");
	}
}
