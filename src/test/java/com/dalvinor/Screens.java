package com.dalvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Test helper: starts the back-end replacement and follows the screens that the app starts. */
public class Screens {

	/** A SOAP fault envelope, for answer(). */
	public static final String FAULT = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
			+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Server"
			+ "</faultcode><faultstring>Server was unable to process request.</faultstring></soap:Fault></soap:Body></soap:Envelope>";

	/** URL patterns and the loopback port that answers them instead of the back end. */
	private static final Map<String, Integer> answers = new ConcurrentHashMap<String, Integer>();
	/** The test's application that the answers were set in: a later test does not get them. */
	private static volatile Object answersFor;
	/** Whether the app opened a connection on the main thread since launch(). */
	public static volatile boolean networkOnMainThread;

	/** Starts the back end (once per JVM) and launches Login as Android would. */
	public static Activity launch() {
		Backend.start();
		answers.clear();
		networkOnMainThread = false;
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().getThread() == Thread.currentThread())
					networkOnMainThread = true;
				int port = Integer.getInteger("http.proxyPort");
				if (answersFor != RuntimeEnvironment.getApplication())
					answers.clear();
				for (Map.Entry<String, Integer> e : answers.entrySet())
					if (uri.toString().matches(e.getKey()))
						port = e.getValue();
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return follow(Robolectric.buildActivity(Login.class).setup().get());
	}

	/**
	 * From now on the app's requests whose URL matches the pattern get this HTTP status and body
	 * instead of the back end's answer, until this test ends; status 0 refuses the connection.
	 */
	public static void answer(String urlPattern, final int status, String body) throws IOException {
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		answersFor = RuntimeEnvironment.getApplication();
		answers.put(urlPattern, ss.getLocalPort());
		if (status == 0) {
			ss.close();
			return;
		}
		final byte[] reply = ("HTTP/1.1 " + status + " X\r\nContent-Type: text/xml\r\nContent-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					for (int c; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) != -1;)
						head.write(c);
					String h = head.toString(StandardCharsets.ISO_8859_1).toLowerCase();
					int i = h.indexOf("content-length:");
					if (i >= 0)
						in.readNBytes(Integer.parseInt(h.substring(i + 15, h.indexOf('\r', i)).trim()));
					OutputStream out = s.getOutputStream();
					out.write(reply);
					out.flush();
				} catch (IOException e) {
					return;
				}
			}
		}, "test-answer");
		t.setDaemon(true);
		t.start();
	}

	/** Collects what the app's threads throw from now on (on a device that ends the app). */
	public static List<Throwable> crashes() {
		List<Throwable> out = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			out.add(e);
			e.printStackTrace();
		});
		return out;
	}

	/** Runs what is queued, then follows each screen that was started until none is left. */
	public static Activity follow(Activity from) {
		Activity current = from;
		while (true) {
			idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null)
				return current;
			current = start(next);
		}
	}

	/** Creates, starts and resumes the screen that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the worker threads answer, then runs the main looper until it is idle. */
	public static void idle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible TextViews (buttons and edits included) under a view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
