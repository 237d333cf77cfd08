// Replacement for the SOAP back end's data and methods (served by Backend): users, messages of all
// types with replies and link entries, courts, likes, shared apps and images, kept in memory and
// seeded at start. Replies are computed from what is stored; record fields come in the order the
// app's parsers cut them.
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Store {
	static final String NS = "http://microsoft.com/webservices/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String DEFAULT_LOGO = "/dalviNor/userlogo/u0.jpg";

	/** One list record: element name and its fields in order. */
	static final class Rec {
		final String name;
		final Map<String, String> fields = new LinkedHashMap<String, String>();

		Rec(String name, String... kv) {
			this.name = name;
			for (int i = 0; i < kv.length; i += 2) fields.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
	}

	private static final class User {
		int id;
		boolean star;
		String email, password, first, last, logo, country, state, city, birthday, sex, cellphone, something, cls,
				uploadtime, device = "";
	}

	private static final class Msg {
		int id, parent;
		String type, iemail, iname, ilogo, uemail, uname, title, when, where, message, image = "", url, country, mtime;
		final List<String[]> links = new ArrayList<String[]>();
	}

	private static final class App {
		int id;
		String email, appname, pkg, username, sharedtime;
	}

	private static final class Like {
		int id;
		String iemail, uemail, time;
	}

	private final List<User> users = new ArrayList<User>();
	private final List<Msg> msgs = new ArrayList<Msg>();
	private final List<App> apps = new ArrayList<App>();
	private final List<Like> likes = new ArrayList<Like>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int nextId = 1;

	Store() {
		System.setProperty("java.awt.headless", "true");
		picture(DEFAULT_LOGO);
		seed();
	}

	/** Answers one SOAP method: a String (simple result) or a List of Rec (complex result). */
	synchronized Object call(String method, Map<String, String> p) {
		switch (method) {
		case "iConnect":
			return "OK";
		case "ilogin": {
			// the home screen's match badge: matches (type 7) in the member's class, as Matches lists them
			User u = user(param(p, "email"));
			int n = 0;
			for (Msg m : msgs)
				if (m.parent == 0 && m.type.equals("7") && (u == null || same(u.cls, m.country))) n++;
			return "OK-" + Math.min(12, n);
		}
		case "login":
			return login(p);
		case "register":
		case "updateuser":
			return account(p, method.equals("updateuser"));
		case "shareapp":
			return shareapp(p);
		case "updatephoto":
			return updatephoto(p);
		case "writemessage":
			if (param(p, "type").isEmpty() || param(p, "iemail").isEmpty()) return "Type and email are needed";
			// "OK-<mid>": WriteActivityMessage sends the picture for that message
			return "OK-" + post(param(p, "type"), param(p, "iemail"), param(p, "uemail"), text(p, "title"), text(p, "message"), text(p, "when"),
					text(p, "where"), param(p, "url"), text(p, "country")).id;
		case "addnewcourt":
			if (text(p, "firstname").isEmpty()) return "Court name is needed";
			court(param(p, "iemail"), text(p, "firstname"), text(p, "lastname"), text(p, "title"), text(p, "where"), text(p, "country"),
					text(p, "message"), text(p, "ufirstname"), text(p, "ulastname")).when = text(p, "when");
			return "OK";
		case "updatecourtemessage": {
			Msg m = find(param(p, "mid"));
			if (m == null) return "No such message";
			String add = text(p, "message");
			m.message = m.message.isEmpty() ? add : m.message + "\n" + add;
			return "OK";
		}
		case "getmessagelist":
			return messagelist(p);
		case "getmessageresponselist":
			return responselist(param(p, "mid"));
		case "replymessage":
			if (find(param(p, "mid")) == null) return "No such message";
			if (text(p, "message").isEmpty()) return "Empty message";
			reply(param(p, "mid"), param(p, "email"), text(p, "message"));
			return "OK";
		case "deletemessage": {
			Msg m = find(param(p, "mid"));
			if (m == null) return "No such message";
			for (Iterator<Msg> it = msgs.iterator(); it.hasNext();) {
				Msg x = it.next();
				if (x == m || x.parent == m.id) it.remove();
			}
			return "OK";
		}
		case "likepeople":
			return likepeople(param(p, "type"), param(p, "iemail"), param(p, "uemail"));
		case "getlikelist": {
			List<Rec> out = new ArrayList<Rec>();
			for (Like l : likes)
				if (same(param(p, "iemail"), l.iemail) && same(param(p, "uemail"), l.uemail))
					out.add(new Rec("LikeList", "ID", "" + l.id, "iemail", l.iemail, "uemail", l.uemail, "liketime", l.time));
			return out;
		}
		case "getapplist": {
			List<Rec> out = new ArrayList<Rec>();
			for (int i = apps.size() - 1; i >= 0; i--) {
				App a = apps.get(i);
				if (same(param(p, "email"), a.email))
					out.add(new Rec("AppeList", "ID", "" + a.id, "email", a.email, "appname", a.appname, "packagename", a.pkg,
							"image", "/apps/" + a.pkg + ".png", "message", "", "sharedtime", a.sharedtime, "temp", a.username));
			}
			return out;
		}
		case "getUserlist":
			return userlist(p);
		case "getmessagekeywords": {
			Map<String, Integer> words = new LinkedHashMap<String, Integer>();
			for (Msg m : msgs)
				if (m.parent == 0 && same(param(p, "type"), m.type) && same(param(p, "country"), m.country) && !m.where.isEmpty())
					words.merge(m.where, 1, Integer::sum);
			return keywords(words);
		}
		case "getkeywords": {
			Map<String, Integer> words = new LinkedHashMap<String, Integer>();
			for (User u : users)
				if (same(param(p, "country"), u.country) && same(param(p, "state"), u.state) && !u.city.isEmpty())
					words.merge(u.city, 1, Integer::sum);
			return keywords(words);
		}
		default:
			throw new IllegalArgumentException("Unknown method: " + method);
		}
	}

	/** Bytes of an image path a reply named; "<name>b.jpg" falls back to "<name>.jpg"; null if unknown. */
	synchronized byte[] image(String path) {
		byte[] b = images.get(path);
		if (b == null && path.endsWith("b.jpg")) b = images.get(path.substring(0, path.length() - 5) + ".jpg");
		return b;
	}

	// ---- users ----

	private String login(Map<String, String> p) {
		User u = user(param(p, "email"));
		if (u == null || !u.password.equalsIgnoreCase(param(p, "password"))) return "Wrong email or password";
		u.device = param(p, "cellphone");
		return String.join("=WA=", "OK", "" + u.id, u.email, u.device, u.first, u.last, u.logo, u.country, u.state, u.city,
				u.birthday, u.sex, u.cellphone, u.something, "" + likecount(u), "" + appcount(u), u.uploadtime,
				u.star ? "1" : "0", age(u), u.cls);
	}

	private String account(Map<String, String> p, boolean update) {
		String email = param(p, "email").trim();
		User u = user(email);
		if (update) {
			if (u == null) return "No such user";
		} else {
			if (email.isEmpty() || param(p, "password").isEmpty()) return "Email and password are needed";
			if (u != null) return "This email is already registered";
			u = new User();
			u.id = nextId++;
			u.email = email;
			u.logo = "/dalviNor/userlogo/u" + u.id + ".jpg";
			u.uploadtime = now(0);
			picture(u.logo);
			users.add(u);
		}
		if (!param(p, "password").isEmpty()) u.password = param(p, "password").toLowerCase(Locale.ROOT);
		u.first = sentOr(p, "firstname", u.first);
		u.last = sentOr(p, "lastname", u.last);
		u.country = sentOr(p, "country", u.country);
		u.state = sentOr(p, "state", u.state);
		u.city = sentOr(p, "city", u.city);
		u.birthday = sentOr(p, "birthday", u.birthday);
		u.sex = sentOr(p, "sex", u.sex);
		u.cellphone = sentOr(p, "cellphone", u.cellphone);
		u.something = sentOr(p, "something", u.something);
		u.cls = sentOr(p, "class", u.cls);
		return "OK-" + u.id;
	}

	private List<Rec> userlist(Map<String, String> p) {
		String district = param(p, "district"), criteria = param(p, "criteria").trim().toLowerCase(Locale.ROOT);
		User self = user(criteria);
		List<Rec> out = new ArrayList<Rec>();
		for (int i = users.size() - 1; i >= 0; i--) {
			User u = users.get(i);
			if (param(p, "type").equals("7") && !u.star) continue;
			// the district bounds a listing; a text search (a name or a picked city) looks at every member
			if (!district.isEmpty() && (criteria.isEmpty() || self != null) && !(district.equalsIgnoreCase(u.city)
					|| district.equalsIgnoreCase(u.state) || district.equalsIgnoreCase(u.country)
					|| district.equalsIgnoreCase(u.cls))) continue;
			// criteria: "" = all; a member's email (InvitationUser) = everyone but that member; other text = a search
			if (self != null ? u == self : !criteria.isEmpty() && !(u.first + " " + u.last + " " + u.email + " " + u.city
					+ " " + u.state + " " + u.country + " " + u.cls + " " + u.something).toLowerCase(Locale.ROOT).contains(criteria))
				continue;
			out.add(new Rec("UserList", "ID", "" + u.id, "email", u.email, "password", "******", "firstname", u.first,
					"lastname", u.last, "logo", u.logo, "country", u.country, "state", u.state, "city", u.city, "age", age(u),
					"sex", u.sex, "cellphone", u.cellphone, "something", u.something, "likenumber", "" + likecount(u),
					"appnumber", "" + appcount(u), "birthday", u.birthday, "classification", u.cls, "uploadtime", u.uploadtime));
		}
		return out;
	}

	private String likepeople(String type, String iemail, String uemail) {
		if (iemail.isEmpty() || uemail.isEmpty()) return "Email is needed";
		Like found = null;
		for (Like l : likes)
			if (l.iemail.equalsIgnoreCase(iemail) && l.uemail.equalsIgnoreCase(uemail)) found = l;
		if (type.equals("1")) {
			if (found == null) {
				Like l = new Like();
				l.id = nextId++;
				l.iemail = iemail;
				l.uemail = uemail;
				l.time = now(0);
				likes.add(l);
			}
		} else if (type.equals("-1")) {
			likes.remove(found);
		} else {
			return "Unknown type";
		}
		return "OK";
	}

	// ---- apps and pictures ----

	private String shareapp(Map<String, String> p) {
		User u = user(param(p, "email"));
		if (u == null) return "No such user";
		String pkg = param(p, "packagename");
		if (pkg.isEmpty()) return "Package name is needed";
		App a = null;
		for (App x : apps)
			if (x.email.equalsIgnoreCase(u.email) && x.pkg.equals(pkg)) a = x;
		if (a == null) {
			a = new App();
			a.id = nextId++;
			a.email = u.email;
			a.pkg = pkg;
			apps.add(a);
		}
		a.appname = text(p, "appname");
		a.username = text(p, "username");
		a.sharedtime = now(0);
		picture("/apps/" + pkg + ".png");
		return "OK-" + u.id;
	}

	private String updatephoto(Map<String, String> p) {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(param(p, "fs"));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		String name = param(p, "photoname").replaceAll("\\.(jpg|png)$", "").replaceAll("[^A-Za-z0-9_.-]", "_");
		if (data.length == 0 || name.isEmpty() || name.contains("..")) return "Bad photo";
		String type = param(p, "phototype");
		String path = type.equals("2") ? "/apps/" + name + ".png"
				: type.equals("1") ? "/dalviNor/userlogo/" + name + ".jpg" : "/dalviNor/message/" + name + ".jpg";
		images.put(path, data);
		User u = null;
		for (User x : users)
			if (param(p, "uid").equals("" + x.id)) u = x;
		if (type.equals("1") && u != null) u.logo = path;
		if (type.equals("3") && find(param(p, "uid")) != null) find(param(p, "uid")).image = path;
		return "OK";
	}

	private void picture(String path) {
		if (images.containsKey(path)) return;
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int h = path.hashCode();
		int rgb = 0x404040 | (h & 0x3f3f3f) << 2 & 0xffffff;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		images.put(path, b.toByteArray());
	}

	// ---- messages ----

	/** A top-level message. Types 7 and 10 carry "a*b" names (News and its detail screen cut at '*'). */
	private Msg post(String type, String iemail, String uemail, String title, String message, String when, String where,
			String url, String country) {
		User a = user(iemail), r = user(uemail);
		Msg m = new Msg();
		m.id = nextId++;
		m.type = type;
		m.iemail = iemail;
		m.ilogo = a == null ? DEFAULT_LOGO : a.logo;
		m.uemail = uemail;
		if (type.equals("7") || type.equals("10")) {
			m.iname = name(a, iemail) + "*" + (a == null ? "" : a.city);
			m.uname = when + "*" + where;
		} else {
			m.iname = name(a, iemail);
			// a star's first name is "Chinese,English"; WallAll shows "(To <English>)" for it
			m.uname = r == null ? "" : r.star ? r.first : name(r, uemail);
		}
		m.title = title;
		m.message = message;
		m.when = when;
		m.where = where;
		m.url = url;
		m.country = country;
		m.mtime = now(0);
		msgs.add(m);
		return m;
	}

	private Msg court(String iemail, String name, String phone, String address, String district, String city,
			String others, String hours, String price) {
		Msg m = post("10", iemail, "", address, others, "", district, "", city);
		m.iname = name + "*" + phone;
		m.uname = hours + "*" + price;
		return m;
	}

	private Msg reply(String mid, String email, String text) {
		Msg top = find(mid);
		User a = user(email);
		Msg m = new Msg();
		m.id = nextId++;
		m.parent = top.id;
		m.type = top.type;
		m.iemail = email;
		m.iname = name(a, email);
		m.ilogo = a == null ? DEFAULT_LOGO : a.logo;
		m.uemail = top.iemail;
		m.uname = "";
		m.title = text;
		m.message = m.when = m.where = m.url = "";
		m.country = top.country;
		m.mtime = now(0);
		msgs.add(m);
		return m;
	}

	private List<Rec> messagelist(Map<String, String> p) {
		String type = param(p, "type"), email = param(p, "email"), country = param(p, "country");
		String criteria = param(p, "criteria").trim().toLowerCase(Locale.ROOT);
		int mid = num(param(p, "mid"));
		// walls (1, 6-9): "All" (WallAll's all-classes entry) = no filter; a member class's name = that class
		boolean wall = type.matches("[16-9]"), cls = false;
		if (wall && criteria.equals("all")) criteria = "";
		for (User u : users)
			if (wall && !criteria.isEmpty() && criteria.equalsIgnoreCase(u.cls)) cls = true;
		List<Msg> sel = new ArrayList<Msg>();
		for (Msg m : msgs) {
			if (m.parent != 0 || m.id <= mid || !same(type, m.type)) continue;
			if (!email.isEmpty()) {
				if (!email.equalsIgnoreCase(m.iemail) && !email.equalsIgnoreCase(m.uemail)) continue;
			} else if (!same(cls ? criteria : country, m.country)) {
				continue;
			}
			// "" and "0" = no filter; anything else, "(R)" (recommendations) included, is a text search
			if (!cls && !criteria.isEmpty() && !criteria.equals("0") && !(m.title + " " + m.message + " " + m.where + " " + m.when
					+ " " + m.iname + " " + m.uname).toLowerCase(Locale.ROOT).contains(criteria)) continue;
			sel.add(m);
		}
		sel.sort(Comparator.comparing((Msg m) -> m.mtime).thenComparingInt(m -> m.id).reversed());
		List<Rec> out = new ArrayList<Rec>();
		for (Msg m : sel)
			out.add(rec(m, true));
		return out;
	}

	/** Link entries (ID 0: iname = label, title = URL) first, then the replies in posting order. */
	private List<Rec> responselist(String mid) {
		List<Rec> out = new ArrayList<Rec>();
		Msg top = find(mid);
		if (top == null) return out;
		for (String[] l : top.links)
			out.add(new Rec("MList", "ID", "0", "type", top.type, "iemail", top.iemail, "iname", l[0], "ilogo", top.ilogo,
					"uemail", "", "title", l[1], "when", "", "where", "", "Message", "", "image", "", "url", l[1], "mtime",
					top.mtime, "replynumber", "0", "now", now(0)));
		for (Msg m : msgs)
			if (m.parent == top.id) out.add(rec(m, false));
		return out;
	}

	private Rec rec(Msg m, boolean uname) {
		int replies = 0;
		for (Msg x : msgs)
			if (x.parent == m.id) replies++;
		Rec r = new Rec("MList", "ID", "" + m.id, "type", m.type, "iemail", m.iemail, "iname", m.iname, "ilogo", m.ilogo,
				"uemail", m.uemail, "title", m.title, "when", m.when, "where", m.where, "Message", m.message, "image", m.image,
				"url", m.url, "mtime", m.mtime, "replynumber", "" + replies);
		if (uname) r.fields.put("uname", m.uname);
		r.fields.put("now", now(0));
		return r;
	}

	private List<Rec> keywords(Map<String, Integer> words) {
		List<Map.Entry<String, Integer>> l = new ArrayList<Map.Entry<String, Integer>>(words.entrySet());
		l.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		List<Rec> out = new ArrayList<Rec>();
		for (int i = 0; i < l.size() && i < 20; i++)
			out.add(new Rec("KeyWords", "words", l.get(i).getKey(), "count", "" + l.get(i).getValue()));
		return out;
	}

	// ---- helpers ----

	private static String param(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	/** Free text: the app doubles single quotes for SQL ("it''s"); store them single. */
	private static String text(Map<String, String> p, String k) {
		return param(p, k).replace("''", "'");
	}

	/** A sent field, or the old value (never null) when it was not sent. */
	private static String sentOr(Map<String, String> p, String k, String old) {
		return p.containsKey(k) ? text(p, k) : old == null ? "" : old;
	}

	private static boolean same(String filter, String value) {
		return filter.isEmpty() || filter.equalsIgnoreCase(value);
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now(int minutesAgo) {
		return LocalDateTime.now().minusMinutes(minutesAgo).format(TIME);
	}

	private User user(String email) {
		for (User u : users)
			if (u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	private Msg find(String mid) {
		for (Msg m : msgs)
			if (m.parent == 0 && m.id == num(mid)) return m;
		return null;
	}

	private int likecount(User u) {
		int n = 0;
		for (Like l : likes)
			if (l.uemail.equalsIgnoreCase(u.email)) n++;
		return n;
	}

	private int appcount(User u) {
		int n = 0;
		for (App a : apps)
			if (a.email.equalsIgnoreCase(u.email)) n++;
		return n;
	}

	private static String name(User u, String fallback) {
		return u == null ? fallback : u.last.isEmpty() ? u.first : u.first + " " + u.last;
	}

	private static String age(User u) {
		Matcher m = Pattern.compile("\\d{4}").matcher(u.birthday);
		return m.find() ? "" + (LocalDate.now().getYear() - Integer.parseInt(m.group())) : "0";
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- seed data (names match src/main/db/dalvinor.sql: cities = classes, districts, countries, states) ----

	private void seed() {
		String pw = md5("123456");
		user("wei@example.com", pw, "Wei", "Zhang", "China", "Beijing", "Beijing", "1988-03-12", "1", "13800000001",
				"Weekend player in Chaoyang and Haidian.", "Beijing", false);
		user("wangxing@example.com", pw, "王星,Wang Xing", "Pro", "China", "Beijing", "Beijing", "1985-06-02", "1",
				"13800000002", "Former national team player. Ask me about your serve.", "Beijing", true);
		user("mei@example.com", pw, "Mei", "Chen", "China", "Shanghai", "Shanghai", "1992-07-08", "0", "13900000003",
				"Looking for a doubles partner in Pudong.", "Shanghai", false);
		user("jun@example.com", pw, "Jun", "Liu", "China", "Guangdong", "Guangzhou", "1990-11-20", "1", "13700000004",
				"Evening games in Tianhe.", "Guangzhou", false);
		user("amy@example.com", pw, "Amy", "Brown", "United States", "California", "Los Angeles", "1995-04-15", "0",
				"3105550105", "Moving to Shanghai soon, happy to hit anywhere.", "Shanghai", false);
		user("jack@example.com", pw, "杰克,Jack", "Hill", "United States", "California", "Los Angeles", "1983-09-30", "1",
				"3105550106", "Coach and former tour player.", "Beijing", true);
		user("lan@example.com", pw, "Lan", "Zhao", "China", "Beijing", "Beijing", "1997-01-25", "0", "13600000007",
				"New to tennis, happy to learn.", "Beijing", false);

		at(court("wei@example.com", "Chaoyang Park Tennis Center", "010-6500-1234", "1 Chaoyang Park South Road",
				"Chaoyang", "Beijing", "(R) 12 outdoor hard courts, lights at night.", "07:00-22:00", "120 per hour"), 6000);
		at(court("lan@example.com", "Haidian Sports Courts", "010-6250-5678", "28 Zhongguancun Street", "Haidian",
				"Beijing", "6 courts, rackets for rent.", "08:00-21:00", "80 per hour"), 5900);
		at(court("wei@example.com", "Dongcheng Indoor Tennis", "010-8400-4321", "5 Dongzhimen Inner Street", "Dongcheng",
				"Beijing", "4 indoor courts, book a day ahead.", "09:00-23:00", "150 per hour"), 5800);
		at(court("mei@example.com", "Pudong Riverside Courts", "021-5888-7766", "100 Binjiang Avenue", "Pudong",
				"Shanghai", "8 courts by the river.", "07:00-21:00", "100 per hour"), 5700);
		at(court("mei@example.com", "Xuhui Tennis Club", "021-6438-1122", "88 Tianyueqiao Road", "Xuhui", "Shanghai",
				"Clay and hard courts.", "10:00-22:00", "130 per hour"), 5600);
		at(court("jun@example.com", "Tianhe Sports Center Courts", "020-3866-9900", "299 Tianhe Road", "Tianhe",
				"Guangzhou", "16 courts, open late.", "06:30-22:30", "90 per hour"), 5500);

		Msg m1 = at(post("7", "wei@example.com", "", "Wei Zhang  vs  Lan Zhao", "Friendly singles, best of three sets.",
				"Saturday 15:00", "Chaoyang", "", "Beijing"), 3000);
		m1.links.add(new String[] { "Live score", "http://www.sample-host.example/live/" + m1.id });
		m1.links.add(new String[] { "Court map", "http://www.sample-host.example/map/chaoyang" });
		Msg m2 = at(post("7", "wangxing@example.com", "", "Wang Xing  vs  Jack Hill", "Exhibition match for charity.",
				"Sunday 10:00", "Haidian", "http://www.sample-host.example/news/exhibition", "Beijing"), 2900);
		m2.links.add(new String[] { "Tickets", "http://www.sample-host.example/tickets/" + m2.id });
		m2.image = "/dalviNor/message/m" + m2.id + ".jpg";
		picture(m2.image);
		at(post("7", "mei@example.com", "", "Mei Chen  vs  Amy Brown", "Shanghai ladies league, round 3.", "Sunday 16:00",
				"Pudong", "", "Shanghai"), 2800);

		Msg w1 = at(post("1", "wei@example.com", "", "Anyone up for tennis tomorrow morning?", "", "", "", "", "Beijing"), 2000);
		Msg w2 = at(post("1", "wangxing@example.com", "", "Thanks for all the support this season!", "See you at the courts.",
				"", "", "", "Beijing"), 1900);
		w2.image = "/dalviNor/message/m" + w2.id + ".jpg";
		picture(w2.image);
		at(post("1", "wei@example.com", "wangxing@example.com", "Could you run a clinic in Haidian?", "", "", "", "",
				"Beijing"), 1800);
		at(post("1", "lan@example.com", "", "(R) Chaoyang Park courts are great at night", "Lights are on until 22:00.", "",
				"Chaoyang", "", "Beijing"), 1700);
		at(post("1", "mei@example.com", "", "New racket day! Who wants to hit in Pudong?", "", "", "Pudong", "", "Shanghai"),
				1600);
		at(post("1", "jack@example.com", "", "Greetings from Los Angeles!", "", "", "", "", "Beijing"), 1550);
		at(post("6", "jun@example.com", "", "Looking for a hitting partner, NTRP 3.5", "Weekday evenings.", "", "Tianhe", "",
				"Guangzhou"), 1500).uname = "NTRP 3.5, right-handed";
		at(post("6", "lan@example.com", "", "Beginner looking for a patient partner", "Mornings in Haidian.", "", "Haidian",
				"", "Beijing"), 1450).uname = "NTRP 2.0, left-handed";
		at(post("8", "jack@example.com", "", "Coaching available on weekends", "Private and group lessons.", "", "Chaoyang",
				"", "Beijing"), 1400);
		at(post("9", "wei@example.com", "", "Selling a lightly used racket", "300 yuan, grip size 2.", "", "", "", "Beijing"),
				1300);

		at(post("3", "wei@example.com", "", "Saturday doubles round robin", "All levels welcome.", "Saturday 09:00",
				"Chaoyang", "", "China"), 1200);
		Msg a2 = at(post("3", "mei@example.com", "", "Beginners clinic", "Free coaching for new players.", "Sunday 14:00",
				"Pudong", "", "China"), 1100);
		a2.image = "/dalviNor/message/m" + a2.id + ".jpg";
		picture(a2.image);
		at(post("3", "amy@example.com", "", "Sunset social tennis", "Bring a friend.", "Friday 18:00", "Los Angeles", "",
				"United States"), 1000);
		at(post("4", "mei@example.com", "wei@example.com", "Sunday?", "Hi Wei, want to play on Sunday?", "", "", "", ""), 900);

		at(reply("" + m1.id, "jun@example.com", "Good luck to both!"), 800);
		at(reply("" + m1.id, "lan@example.com", "See you on court."), 700);
		at(reply("" + w1.id, "lan@example.com", "Me! 8am at Haidian?"), 600);

		likepeople("1", "mei@example.com", "wei@example.com");
		likepeople("1", "wei@example.com", "wangxing@example.com");
		likepeople("1", "lan@example.com", "wangxing@example.com");
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", "wei@example.com");
		p.put("appname", "Tennis Scorer");
		p.put("packagename", "com.example.tennisscore");
		shareapp(p);
		p.put("email", "mei@example.com");
		p.put("appname", "Court Finder");
		p.put("packagename", "com.example.courtfinder");
		shareapp(p);
	}

	private void user(String email, String password, String first, String last, String country, String state, String city,
			String birthday, String sex, String cellphone, String something, String cls, boolean star) {
		User u = new User();
		u.id = nextId++;
		u.email = email;
		u.password = password;
		u.first = first;
		u.last = last;
		u.logo = "/dalviNor/userlogo/u" + u.id + ".jpg";
		u.country = country;
		u.state = state;
		u.city = city;
		u.birthday = birthday;
		u.sex = sex;
		u.cellphone = cellphone;
		u.something = something;
		u.cls = cls;
		u.star = star;
		u.uploadtime = now(9000);
		picture(u.logo);
		users.add(u);
	}

	private static Msg at(Msg m, int minutesAgo) {
		m.mtime = now(minutesAgo);
		return m;
	}
}
