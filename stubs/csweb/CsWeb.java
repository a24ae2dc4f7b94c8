// Stand-in for CartoonSpread's own server ("csweb"), which can't be had: a small working replacement
// written from the app's callers (../../../shared/csweb.md is its contract). Users, toons, images,
// replies, favourites and recommendations are kept in memory while it runs.
// Run by the JDK from the project root: java stubs/csweb/CsWeb.java DIR [NEWS_FILE]
// The news the login hands out is NEWS_FILE (stubs/csweb/news.txt): its id on the first line, then its HTML.
// It listens on 127.0.0.1 only: http on port 80, https on port 443 with a self-signed certificate for
// the names the app calls over https (www.comicapp.example, www.comicshare.example, www.webtoon-service.example)
// that keytool makes at start in DIR (DIR/truststore.p12 is what the app trusts).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CsWeb {
	static final String HOST = "www.comicapp.example";
	static final String ADMIN = "admin@service.example";
	static final String PASS = "csweb-trust";

	static class User {
		String email, nick, pwd, age, gender, country, picUrl = "", picThumbnail = "";
		Set<String> favorites = new HashSet<>();
	}

	static class Reply {
		int num;
		String reply, email, nick;
		Date cdate = new Date();
	}

	static class Toon {
		int id, category, viewCnt;
		String title, email, nick, comment, locale;
		String[] cuts = new String[4];
		Date cdate = new Date();
		Set<String> recommenders = new HashSet<>();
		List<Reply> replies = new ArrayList<>();
		boolean newReply, newRecommend;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final List<Toon> toons = new ArrayList<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<String, String> devices = new HashMap<>();
	int nextToon = 1, nextReply = 1, nextImage = 1;
	final int newsId;
	final String newsHtml;

	CsWeb(Path news) throws Exception {
		List<String> lines = Files.readAllLines(news);
		newsId = Integer.parseInt(lines.get(0).trim());
		newsHtml = String.join("\n", lines.subList(1, lines.size()));
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/csweb");
		dir.mkdirs();
		CsWeb web = new CsWeb(Path.of(args.length > 1 ? args[1] : "stubs/csweb/news.txt"));
		// The certificate and trust store are made before the ports are bound: callers take a bound port for "up".
		SSLContext ssl = sslContext(dir);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", web::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("csweb stand-in up on 127.0.0.1:80 and :443");
	}

	// A new key pair and certificate for the names the app calls over https at every start; no key is kept.
	static SSLContext sslContext(File dir) throws Exception {
		File keys = new File(dir, "keystore.p12"), cert = new File(dir, "csweb.crt"), trust = new File(dir, "truststore.p12");
		keys.delete();
		trust.delete();
		keytool("-genkeypair", "-alias", "csweb", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:www.comicshare.example,dns:www.webtoon-service.example", "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", PASS);
		keytool("-exportcert", "-alias", "csweb", "-keystore", keys.getPath(), "-storepass", PASS, "-rfc", "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "csweb", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", trust.getPath(), "-storepass", PASS);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
	}

	void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> in = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), in);
			if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, in, files);
			else parseQuery(new String(body, StandardCharsets.UTF_8), in);
			Object reply;
			synchronized (this) {
				reply = route(path, in, files);
			}
			byte[] out;
			String contentType;
			if (reply instanceof byte[]) {
				out = (byte[]) reply;
				contentType = "image/png";
			} else if (reply instanceof String) {
				out = ((String) reply).getBytes(StandardCharsets.UTF_8);
				contentType = "text/html; charset=UTF-8";
			} else if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			} else {
				out = json(reply).getBytes(StandardCharsets.UTF_8);
				contentType = "application/json; charset=UTF-8";
			}
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
			ex.close();
		}
	}

	static Map<String, Object> result(String code) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("result", code);
		return m;
	}

	Object route(String path, Map<String, String> in, Map<String, byte[]> files) throws Exception {
		if (path.startsWith("/csweb/img/")) return images.get(path);
		if (path.startsWith("/csweb/toons/page/")) {
			Toon t = toon(path.substring("/csweb/toons/page/".length()));
			if (t == null) return null;
			StringBuilder page = new StringBuilder("<html><body><h1>" + html(t.title) + "</h1>");
			for (String cut : t.cuts) page.append("<img src=\"").append(cut).append("\"/>");
			return page.append("</body></html>").toString();
		}
		if (!path.endsWith("/")) path += "/";
		String c = in.getOrDefault("c_email", "");
		switch (path) {
		case "/csweb/help/":
			return "<html><body><h1>Help</h1><p>Draw four cuts, publish them, and share them.</p></body></html>";
		case "/csweb/user/mobileTerms/":
			return "<html><body><h1>Terms</h1><p>Be kind, and post only your own drawings.</p></body></html>";
		case "/csweb/user/mobilePrivacy/":
			return "<html><body><h1>Privacy</h1><p>We keep your email, nickname, age and gender.</p></body></html>";
		case "/csweb/user/login/": {
			String email = in.getOrDefault("email", "");
			User u = users.get(email);
			String code = email.isEmpty() ? "99" : u != null && u.pwd.equals(in.get("pwd")) ? "1" : "2";
			Map<String, Object> r = result(code);
			if (code.equals("2")) return r;
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("pic_url", u == null ? "" : u.picUrl);
			user.put("pic_thumbnail", u == null ? "" : u.picThumbnail);
			r.put("user", user);
			r.put("info_result", number(in.get("last_news_info")) < newsId ? "2" : "1");
			r.put("info_result_text", newsHtml);
			r.put("c_ver_info", "1");
			r.put("c_news_info", String.valueOf(newsId));
			r.put("upload_server", HOST);
			r.put("ad_flag", 1);
			return r;
		}
		case "/csweb/user/signup/": {
			String email = in.getOrDefault("email", "");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return result("3");
			if (users.containsKey(email)) return result("2");
			if (nickTaken(in.get("nick"), null)) return result("4");
			User u = new User();
			u.email = email;
			u.nick = in.get("nick");
			u.pwd = in.get("pwd");
			u.age = in.getOrDefault("age", "");
			u.gender = in.getOrDefault("gender", "0");
			u.country = in.getOrDefault("country", "");
			users.put(email, u);
			return result("1");
		}
		case "/csweb/user/logout/":
			return result("1");
		case "/csweb/user/getProfile/": {
			User u = users.get(c);
			if (u == null) return result("0");
			Map<String, Object> r = result("1");
			r.put("email", u.email);
			r.put("nick", u.nick);
			r.put("age", u.age);
			r.put("gender", u.gender);
			return r;
		}
		case "/csweb/user/modifyProfile/": {
			User u = users.get(c);
			if (u == null || !u.pwd.equals(in.get("pwd"))) return result("2");
			String pwd = in.getOrDefault("new_pwd", "");
			if (!pwd.equals(in.getOrDefault("new_pwd_confirm", ""))) return result("3");
			if (nickTaken(in.get("nick"), u)) return result("4");
			u.nick = in.get("nick");
			u.age = in.getOrDefault("age", u.age);
			u.gender = in.getOrDefault("gender", u.gender);
			if (!pwd.isEmpty()) u.pwd = pwd;
			return result("1");
		}
		case "/csweb/user/profileImageUpload/": {
			User u = users.get(c);
			byte[] img = files.get("img");
			if (u == null || img == null) return result("0");
			u.picUrl = store(img);
			u.picThumbnail = store(thumbnail(img));
			Map<String, Object> r = result("1");
			r.put("pic_url", u.picUrl);
			r.put("pic_thumbnail", u.picThumbnail);
			return r;
		}
		case "/csweb/toons/publish/": {
			Toon t = new Toon();
			User u = users.get(c);
			t.id = nextToon++;
			t.email = u == null ? "" : u.email;
			t.nick = u == null ? "guest" : u.nick;
			t.title = in.getOrDefault("title", "");
			t.comment = in.getOrDefault("comment", "");
			t.category = (int) number(in.get("category"));
			t.locale = "";
			for (int i = 0; i < 4; i++) {
				byte[] cut = files.get("userfile" + (i + 1));
				if (cut == null) return result("0");
				t.cuts[i] = store(cut);
			}
			toons.add(t);
			Map<String, Object> r = result("1");
			r.put("toon_id", String.valueOf(t.id));
			return r;
		}
		case "/csweb/toons/search/": {
			String order = in.getOrDefault("orderby", "");
			String email = in.getOrDefault("email", "");
			List<Toon> list = toons.stream()
					.filter(t -> order.equals("my") ? t.email.equals(email) && !email.isEmpty()
							: t.category == 1 && (email.isEmpty() || t.email.equals(email)))
					.collect(Collectors.toList());
			return toonList(sorted(list, order), in, order.equals("my"));
		}
		case "/csweb/toons/favoritelist/": {
			User u = users.get(c);
			Set<String> favs = u == null ? Set.of() : u.favorites;
			return toonList(sorted(toons.stream().filter(t -> t.category == 1 && favs.contains(t.email))
					.collect(Collectors.toList()), "cdate"), in, false);
		}
		case "/csweb/toons/recommendlist/":
			return toonList(sorted(toons.stream().filter(t -> t.recommenders.contains(c))
					.collect(Collectors.toList()), "cdate"), in, false);
		case "/csweb/toons/viewToon/": {
			Toon t = toon(in.get("toon_id"));
			if (t == null) return result("0");
			t.viewCnt++;
			Map<String, Object> r = row(t, false);
			boolean author = !c.isEmpty() && c.equals(t.email);
			if (author) t.newReply = t.newRecommend = false;
			User u = users.get(c);
			r.put("isFavorite", author ? 2 : u != null && u.favorites.contains(t.email) ? 1 : 0);
			r.put("isRecommend", author ? 2 : t.recommenders.contains(c) ? 1 : 0);
			return r;
		}
		case "/csweb/toons/replylist/": {
			Toon t = toon(in.get("toon_id"));
			if (t == null) return result("0");
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Reply rp : page(t.replies, in)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("_num", rp.num);
				m.put("toon_id", t.id);
				m.put("reply", rp.reply);
				m.put("nick", rp.nick);
				m.put("email", rp.email);
				m.put("cdate", date(rp.cdate));
				rows.add(m);
			}
			Map<String, Object> r = result("1");
			r.put("totalCnt", t.replies.size());
			r.put("rtnArray", rows);
			return r;
		}
		case "/csweb/toons/replyAdd/": {
			Toon t = toon(in.get("toon_id"));
			String text = in.getOrDefault("reply", "");
			if (t == null || text.trim().isEmpty()) return result("0");
			Reply rp = new Reply();
			rp.num = nextReply++;
			rp.reply = text;
			rp.email = c;
			rp.nick = users.containsKey(c) ? users.get(c).nick : "guest";
			t.replies.add(rp);
			if (!c.equals(t.email)) t.newReply = true;
			return result("1");
		}
		case "/csweb/toons/replyDel/": {
			Toon t = toon(in.get("toon_id"));
			int num = (int) number(in.get("replay_id"));
			boolean removed = t != null && t.replies.removeIf(rp -> rp.num == num && (rp.email.equals(c) || c.equals(ADMIN)));
			return result(removed ? "1" : "0");
		}
		case "/csweb/toons/unpublish/": {
			Toon t = toon(in.get("toon_id"));
			if (t == null || c.isEmpty() || !(c.equals(t.email) || c.equals(ADMIN))) return result("0");
			toons.remove(t);
			return result("1");
		}
		case "/csweb/toons/getToonLink/": {
			Toon t = toon(in.get("toon_id"));
			if (t == null) return result("0");
			Map<String, Object> r = result("1");
			r.put("url", "http://" + HOST + "/csweb/toons/page/" + t.id);
			return r;
		}
		case "/csweb/toons/recommendToon/": {
			Toon t = toon(in.get("toon_id"));
			if (t == null || c.isEmpty()) return result("0");
			if (!t.recommenders.add(c)) return result("2");
			t.newRecommend = true;
			return result("1");
		}
		case "/csweb/toons/favoriteAdd/":
		case "/csweb/toons/favoriteRemove/": {
			User u = users.get(c);
			if (u == null) return result("0");
			if (path.contains("Add")) u.favorites.add(in.get("t_email"));
			else u.favorites.remove(in.get("t_email"));
			return result("1");
		}
		case "/csweb/toonists/recommend/": {
			Map<String, List<Toon>> byAuthor = new LinkedHashMap<>();
			for (Toon t : toons)
				if (t.category == 1 && users.containsKey(t.email)) byAuthor.computeIfAbsent(t.email, k -> new ArrayList<>()).add(t);
			List<String> authors = new ArrayList<>(byAuthor.keySet());
			authors.sort(Comparator.comparingInt((String a) -> byAuthor.get(a).stream().mapToInt(t -> t.recommenders.size()).sum()).reversed());
			List<Map<String, Object>> rows = new ArrayList<>();
			for (String a : page(authors, in)) {
				Toon best = sorted(byAuthor.get(a), "best").get(0);
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("email", a);
				m.put("nick", users.get(a).nick);
				m.put("title", best.title);
				m.put("country", users.get(a).country);
				m.put("publishCnt", byAuthor.get(a).size());
				rows.add(m);
			}
			Map<String, Object> r = result("1");
			r.put("totalCnt", authors.size());
			r.put("rtnArray", rows);
			return r;
		}
		case "/csweb/pushNoti/putDevice/":
			if (in.getOrDefault("flag", "").equals("-1")) devices.remove(in.get("device"));
			else devices.put(in.get("device"), in.get("email") + " " + in.get("deviceToken"));
			return result("1");
		default:
			return null;
		}
	}

	boolean nickTaken(String nick, User self) {
		return users.values().stream().anyMatch(u -> u != self && u.nick.equals(nick));
	}

	Toon toon(String id) {
		for (Toon t : toons)
			if (String.valueOf(t.id).equals(id)) return t;
		return null;
	}

	static List<Toon> sorted(List<Toon> list, String order) {
		Comparator<Toon> newest = Comparator.comparingInt((Toon t) -> t.id).reversed();
		if (order.equals("hot")) list.sort(Comparator.comparingInt((Toon t) -> t.viewCnt).reversed().thenComparing(newest));
		else if (order.equals("best")) list.sort(Comparator.comparingInt((Toon t) -> t.recommenders.size()).reversed().thenComparing(newest));
		else list.sort(newest);
		return list;
	}

	static <T> List<T> page(List<T> list, Map<String, String> in) {
		int interval = (int) Math.max(1, number(in.getOrDefault("interval", "10")));
		int from = (int) Math.max(0, (number(in.getOrDefault("page", "1")) - 1) * interval);
		return list.subList(Math.min(from, list.size()), Math.min(from + interval, list.size()));
	}

	Map<String, Object> toonList(List<Toon> list, Map<String, String> in, boolean mine) {
		String title = in.getOrDefault("title", "");
		list = list.stream().filter(t -> t.title.contains(title)).collect(Collectors.toList());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Toon t : page(list, in)) rows.add(row(t, mine));
		Map<String, Object> r = result("1");
		r.put("totalCnt", list.size());
		r.put("rtnArray", rows);
		return r;
	}

	Map<String, Object> row(Toon t, boolean mine) {
		User author = users.get(t.email);
		Map<String, Object> m = result("1");
		m.put("toon_id", t.id);
		m.put("title", t.title);
		m.put("nick", author == null ? t.nick : author.nick);
		m.put("email", t.email);
		m.put("category", t.category);
		m.put("recommendCnt", t.recommenders.size());
		m.put("replyCnt", t.replies.size());
		m.put("viewCnt", t.viewCnt);
		m.put("cdate", date(t.cdate));
		m.put("cTimestamp", String.valueOf((System.currentTimeMillis() - t.cdate.getTime()) / 1000));
		m.put("comment", t.comment);
		m.put("locale", t.locale);
		for (int i = 0; i < 4; i++) m.put("toon0" + (i + 1), t.cuts[i]);
		m.put("pic_url", author == null ? "" : author.picUrl);
		m.put("pic_thumbnail", author == null ? "" : author.picThumbnail);
		if (mine) {
			m.put("hasNewReply", t.newReply ? 1 : 0);
			m.put("hasNewRecommend", t.newRecommend ? 1 : 0);
		}
		return m;
	}

	String store(byte[] png) {
		String path = "/csweb/img/" + (nextImage++) + ".png";
		images.put(path, png);
		return "http://" + HOST + path;
	}

	static byte[] thumbnail(byte[] png) throws Exception {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
		if (src == null) return png;
		int w = Math.max(1, src.getWidth() / 4), h = Math.max(1, src.getHeight() / 4);
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		small.getGraphics().drawImage(src.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}

	static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void parseQuery(String q, Map<String, String> in) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			in.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	// multipart/form-data: text parts go to in, parts with a filename to files.
	static void parseMultipart(byte[] body, String type, Map<String, String> in, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name");
			if (name != null) {
				if (attribute(head, "filename") != null) files.put(name, data);
				else in.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int from = i + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (data[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Map) {
			return ((Map<String, Object>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		}
		if (o instanceof List) return ((List<Object>) o).stream().map(CsWeb::json).collect(Collectors.joining(",", "[", "]"));
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : o.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
