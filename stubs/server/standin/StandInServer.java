/*
 * Stand-in for the two servers the app talks to, which cannot be had here:
 *  - the "app cloud" content server behind assets/config's root_path (under /app/): global and per-node layouts, pages,
 *    media (with Range), the update check (preindex), tab freshness (datalist), push messages, the search postUrl,
 *    SMS requests and avatar uploads; and the push statistics posts behind statsPath (under /stats/);
 *  - the music SDK's server behind MusicApplication.getServer() (under /imusic/): PropertiesQuery, Login,
 *    LoginForThirdParty, AnnounceQuery, auth.do, search.do, hotWords.do, uac, the IMLoginCheck and pay pages and the _access.jpg beacon.
 * Answers are built from the site folder (stubs/server/site: layouts, pages, media, users, catalogue, push messages),
 * from the request and from the server's own address ({{server}} in site text files); nothing is canned per request.
 * Run from the repo root: java stubs/server/standin/StandInServer.java [port]   (127.0.0.1, port 18090 by default)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

	public static final int DEFAULT_PORT = 18090;
	/** The music SDK's signing secret, the same value as assets/config's music_secret. */
	static final String SECRET = "imusic-standin-secret";
	/** Billing stand-in: the pay page answers unpaid. Only a test's own Java call may set this; nothing else does. */
	public static volatile boolean payPagePays = false;
	/** Recorded traffic: SMS requests, statistics posts, SDK beacons, feedback and pay-page answers. */
	public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

	static final String JSON = "application/json;charset=UTF-8", HTML = "text/html;charset=UTF-8";
	static final String VALUE = "(\"(?:\\\\.|[^\"\\\\])*\"|[^,}\\s]+)";
	static final String USERS = "imusic/users.jsonl", TRACKS = "imusic/catalogue.jsonl", RADIOS = "imusic/radios.jsonl";

	private final File site;
	private final String self;
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger uploadCount = new AtomicInteger();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();            // JSESSIONID -> UserId
	private final Map<String, Set<String>> favourites = new ConcurrentHashMap<String, Set<String>>(); // UserId -> TrackIds
	private final Map<String, List<String>> shares = new ConcurrentHashMap<String, List<String>>();   // UserId -> contents

	private StandInServer(File site, String self) {
		this.site = site;
		this.self = self;
	}

	/** Starts the stand-in on 127.0.0.1:port (0 picks a free port) serving the given site folder. */
	public static HttpServer start(int port, File siteDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		StandInServer s = new StandInServer(siteDir.getCanonicalFile(), "http://127.0.0.1:" + server.getAddress().getPort());
		server.createContext("/", s::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, new File("stubs/server/site"));
		System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/ (app/, imusic/, stats/)");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath(), name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/imusic/")) {
				music(ex, name, q);
			} else if (path.startsWith("/app/")) {
				content(ex, path.substring(5), name, q);
			} else if (path.startsWith("/stats/") && ex.getRequestMethod().equals("POST")) {
				record("stats " + name + " " + params(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1)));
				send(ex, 200, JSON, "{}");
			} else {
				send(ex, 404, HTML, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, HTML, String.valueOf(e));
			} catch (IOException ignored) {
				// the answer had already begun
			}
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- content server (/app/)

	private void content(HttpExchange ex, String rel, String name, Map<String, String> q) throws IOException {
		switch (name) {
		case "layout.node.json": {   // each node (last path segment of the page) has its own layout file
			Matcher tag = Pattern.compile("SpecialInfo:(\\S.*)$").matcher(nz(ex.getRequestHeaders().getFirst("User-Agent")));
			if (tag.find()) record("tagged layout " + q.get("node") + " " + tag.group(1));   // a page's "special" values ride in the User-Agent
			File f = file("app/node/" + q.get("node") + ".json");
			serve(ex, f.isFile() ? f : file("app/node/default.json"));
			return;
		}
		case "preindex": send(ex, 200, JSON, preindex(q)); return;
		case "datalist": send(ex, 200, JSON, datalist()); return;
		case "push": send(ex, 200, JSON, push(q.get("ts"))); return;
		case "search": send(ex, 200, JSON, "{\"status\":" + searchTab(q) + "}"); return;
		case "upload_file": upload(ex); return;
		case "sms": {
			Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1));
			record("sms " + f);
			boolean ok = nz(f.get("mobile")).matches("1\\d{10}") && !nz(f.get("templateId")).isEmpty();
			send(ex, 200, JSON, "{\"status\":" + (ok ? 0 : 1) + ",\"mobile\":" + q(f.get("mobile")) + "}");
			return;
		}
		}
		if (rel.startsWith("uploads/") && uploads.containsKey(name)) {
			serve(ex, name, uploads.get(name));
			return;
		}
		File f = file("app/" + rel);   // pages named without an extension (photo, downloadmgr) are .html files
		serve(ex, f.isFile() || name.contains(".") ? f : file("app/" + rel + ".html"));
	}

	/** Update check: the app version this site ships (app/app.version) against the request's versioncode. */
	private String preindex(Map<String, String> q) throws IOException {
		Properties v = props("app/app.version");
		if (toInt(q.get("versioncode"), 0) >= toInt(v.getProperty("versioncode"), 0)) {
			if (v.getProperty("redrecturl") != null) {   // the site sends the app to another home page
				return "{\"status\":2,\"list\":" + obj("redrecturl", v.getProperty("redrecturl")) + "}";
			}
			return "{\"status\":0,\"list\":" + (v.getProperty("homeurl") == null ? "{}" : obj("homeurl", v.getProperty("homeurl"))) + "}";
		}
		File apk = file("app/app.apk");
		return "{\"status\":1,\"list\":" + obj("version", v.getProperty("version"), "versioncode", v.getProperty("versioncode"),
				"appsize", String.format(Locale.ROOT, "%.1fKB", apk.length() / 1024.0),
				"updatetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(apk.lastModified())), "appfilename",
				v.getProperty("appfilename"), "feature", URLEncoder.encode(nz(v.getProperty("feature")), "UTF-8"),
				"upgrademode", v.getProperty("upgrademode", "1")) + "}";
	}

	/** Tab freshness: every page's change time, keyed as the app keys its tabs (last path segment, lower case). */
	private String datalist() throws IOException {
		List<String> kv = new ArrayList<String>();
		for (File f : Objects.requireNonNull(file("app").listFiles())) {
			if (f.getName().endsWith(".html")) {
				kv.add(f.getName().toLowerCase(Locale.ROOT));
				kv.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
			}
		}
		return obj(kv.toArray(new String[0]));
	}

	/** Push messages (app/push.jsonl) published after the time the client saw last. */
	private String push(String ts) throws IOException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long seen = time(fmt, ts), newestTime = seen;
		String newest = seen < 0 ? "1970-01-01 00:00:00" : ts;
		StringBuilder app = new StringBuilder();
		for (String m : lines("app/push.jsonl")) {
			long t = time(fmt, field(m, "publictime"));
			if (t > seen) {
				app.append(app.length() == 0 ? "" : ",").append(q(field(m, "id"))).append(':').append(m);
				if (t > newestTime) {
					newestTime = t;
					newest = field(m, "publictime");
				}
			}
		}
		return "{\"ts\":" + q(newest) + ",\"app\":{" + app + "}}";
	}

	/** Search postUrl: the index of the first tab page (tabs=a.html,b.html) whose text holds the keyword, else 0. */
	private int searchTab(Map<String, String> q) throws IOException {
		String kw = lower(q.get("keyword"));
		String[] tabs = nz(q.get("tabs")).split(",");
		for (int i = 0; !kw.isEmpty() && i < tabs.length; i++) {
			if (lower(text("app/" + tabs[i]).replaceAll("<[^>]*>", " ")).contains(kw)) return i;
		}
		return 0;
	}

	/** Stores an uploaded file (the multipart part with a filename, or the raw body) and answers where it now lies. */
	private void upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String name = "upload.jpg";
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(nz(ex.getRequestHeaders().getFirst("Content-Type")));
		for (String part : b.find() ? new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1))) : new String[0]) {
			int head = part.indexOf("\r\n\r\n");
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (fn.find()) {
				name = new File(fn.group(1)).getName().replaceAll("[^A-Za-z0-9._-]", "_");
				String data = part.substring(head + 4);
				body = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(ISO_8859_1);
				break;
			}
		}
		String key = uploadCount.incrementAndGet() + "-" + name;
		uploads.put(key, body);
		send(ex, 200, JSON, obj("path", self + "/app/uploads/" + key));
	}

	// ---------------------------------------------------------------- music SDK server (/imusic/)

	private void music(HttpExchange ex, String name, Map<String, String> q) throws IOException {
		Matcher c = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(nz(ex.getRequestHeaders().getFirst("Cookie")));
		String user = c.find() ? sessions.get(c.group(1)) : null, cmd = nz(q.get("cmd"));
		switch (name) {
		case "PropertiesQuery": send(ex, 200, JSON, properties()); return;
		case "AnnounceQuery":   // the announcements (ads) meant for the caller's product
			send(ex, 200, JSON, page("Announces", lines("imusic/announces.jsonl", a -> nz(q.get("ProductType")).equals(field(a, "ProductType"))), null, null));
			return;
		case "Login":   // Sig = base64(HMAC-SHA1(secret, IMSI__Timestamp__ClientType__ProductType)), sent with a trailing newline
			if (!hmac(q.get("IMSI") + "__" + q.get("Timestamp") + "__" + q.get("ClientType") + "__" + q.get("ProductType")).equals(nz(q.get("Sig")).trim())) {
				send(ex, 200, JSON, error("-1", "signature invalid"));
			} else {
				signedIn(ex, find(USERS, u -> nz(q.get("IMSI")).equals(field(u, "IMSI"))));
			}
			return;
		case "LoginForThirdParty":
			signedIn(ex, find(USERS, u -> !nz(q.get("Id")).isEmpty() && nz(q.get("Id")).equals(field(u, "ThirdPartyId"))
					&& nz(q.get("ThirdPartyType")).equals(field(u, "ThirdPartyType"))));
			return;
		case "auth.do": send(ex, 200, JSON, user == null ? error("-33", "session invalid") : auth(cmd, q, user)); return;
		case "search.do":
		case "hotWords.do": {
			String out = cmd.startsWith("QueryMusic") ? page("Tracks", lrc(tracks(nz(q.get("Keyword"))), q.get("ReturnLRC")), q.get("PageIndex"), q.get("PageSize"))
					: cmd.endsWith("HotWordsQuery") ? hotWords(cmd.startsWith("Random") ? null : nz(q.get("Keyword")), toInt(q.get("returnCount"), 10))
					: error("-3", "unknown cmd");
			String cb = nz(q.get("Callback"));   // JSONP when the caller names a callback
			boolean jsonp = cb.matches("[A-Za-z_$][\\w$.]*");
			send(ex, 200, jsonp ? "application/javascript;charset=UTF-8" : JSON, jsonp ? cb + "(" + out + ")" : out);
			return;
		}
		case "uac": send(ex, 200, JSON, uac(cmd, q)); return;
		case "IMLoginCheck": send(ex, 200, HTML, loginPage(ex, q)); return;
		case "pay.html": send(ex, 200, HTML, payPage()); return;
		case "_access.jpg": record("access " + q); send(ex, 200, "image/jpeg", ""); return;
		case "upload": upload(ex); return;
		}
		send(ex, 404, HTML, "not found");
	}

	private String properties() throws IOException {
		StringBuilder radios = new StringBuilder();
		for (String r : lines(RADIOS)) {   // "name,type,newFlag,imageUrl;..."
			radios.append(radios.length() == 0 ? "" : ";").append(String.join(",", field(r, "RadioName"), field(r, "Type"), field(r, "NewFlag"), field(r, "ImageUrl")));
		}
		String base = self + "/imusic/";
		return obj("Url", base, "upFileUrl", base + "upload", "ExtRadios", radios.toString(), "UiFbUrl", base, "UacUrl", base, "FbUrl", base,
				"SearchUrl", base, "PlatformPayUrl", base + "pay.html", "PlatformPayFilter", props("imusic/system.properties").getProperty("PlatformPayFilter", ""));
	}

	/** Answers a found user (without the password) with a new JSESSIONID, or the SDK's error object. */
	private void signedIn(HttpExchange ex, String u) throws IOException {
		if (u == null) {
			send(ex, 200, JSON, error("-2", "user not found"));
			return;
		}
		String sid = session(ex, u);
		send(ex, 200, JSON, without(u, "Password").replaceFirst("\\}\\s*$", ",\"SessionId\":" + q(sid) + "}"));
	}

	private String session(HttpExchange ex, String u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, field(u, "UserId"));
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
		return sid;
	}

	private String auth(String cmd, Map<String, String> q, String user) throws IOException {
		Set<String> favs = favourites.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
		String track = find(TRACKS, t -> nz(q.get("TrackId")).equals(field(t, "TrackId")));
		String radio = find(RADIOS, r -> nz(q.get("RadioId")).equals(field(r, "RadioId")));
		switch (cmd) {
		case "queryRadioList":
			return page("Radios", lines(RADIOS, r -> q.get("Type") == null || q.get("Type").equals(field(r, "Type"))), q.get("Page"), q.get("Pagesize"));
		case "queryRadioInfo":
		case "queryRadioDetailInfo":
			if (radio == null) return error("-4", "radio not found");
			List<String> in = lines(TRACKS, t -> field(radio, "RadioId").equals(field(t, "RadioId")));
			return "{\"Radio\":" + radio + "," + page("Tracks", lrc(in, cmd.equals("queryRadioInfo") ? "0" : q.get("ReturnLRC")), q.get("Page"), q.get("Pagesize")).substring(1);
		case "queryTrackInfo": return track == null ? error("-5", "track not found") : "{\"Track\":" + without(track, "LRC") + "}";
		case "actionFeedback": record("feedback user=" + user + " " + q); return "{\"Result\":0}";
		case "addMusicToFavorities":
		case "removeMusicFromFavorities":
			if (track == null) return error("-5", "track not found");
			if (cmd.startsWith("add")) {
				favs.add(field(track, "TrackId"));
			} else {
				favs.remove(field(track, "TrackId"));
			}
			return "{\"Result\":0,\"Total\":" + favs.size() + "}";
		case "queryRadioFavorities":
			return page("Tracks", lrc(lines(TRACKS, t -> favs.contains(field(t, "TrackId"))), q.get("ReturnLRC")), q.get("Page"), q.get("Pagesize"));
		}
		return error("-3", "unknown cmd");
	}

	/** Catalogue tracks whose title, creator or album holds the keyword (case-insensitive). */
	private List<String> tracks(String keyword) throws IOException {
		return lines(TRACKS, t -> lower(field(t, "Title") + "\n" + field(t, "Creator") + "\n" + field(t, "Album")).contains(lower(keyword)));
	}

	private static List<String> lrc(List<String> tracks, String returnLrc) {
		return tracks.stream().map(t -> "1".equals(returnLrc) ? t : without(t, "LRC")).collect(Collectors.toList());
	}

	/** Hot words: catalogue titles and creators, shuffled (keyword == null) or those holding the keyword. */
	private String hotWords(String keyword, int count) throws IOException {
		List<String> words = lines(TRACKS).stream().flatMap(t -> Stream.of(field(t, "Title"), field(t, "Creator"))).distinct()
				.filter(w -> keyword == null || lower(w).contains(lower(keyword))).collect(Collectors.toList());
		if (keyword == null) Collections.shuffle(words);
		return "{\"Words\":[" + words.stream().limit(Math.max(count, 0)).map(StandInServer::q).collect(Collectors.joining(",")) + "]}";
	}

	private String uac(String cmd, Map<String, String> q) throws IOException {
		if (cmd.equals("get_appid_weixin")) {
			String appId = props("imusic/system.properties").getProperty("WeixinAppId", "").trim();
			return "{\"Result_Code\":" + (appId.isEmpty() ? 1 : 0) + ",\"App_ID\":" + q(appId) + ",\"Result_Detail\":"
					+ q(appId.isEmpty() ? "no WeChat app id on this server" : "ok") + "}";
		}
		if (!cmd.equals("add_share") && !cmd.equals("get_follows")) return "{\"Result_Code\":-3,\"Result_Detail\":\"unknown cmd\"}";
		String data = cmd.equals("add_share") ? q.get("UserId") + "__" + q.get("Content") + "__" + q.get("Auth_Type") + "__" + q.get("Timestamp")
				: q.get("RelationType") + "__" + q.get("UserId") + "__" + q.get("Auth_Type") + "__" + q.get("Timestamp");
		String user = find(USERS, u -> nz(q.get("UserId")).equals(field(u, "UserId")));
		if (!hmac(data).equals(nz(q.get("Sig")).trim())) return "{\"Result_Code\":-1,\"Result_Detail\":\"signature invalid\"}";
		if (user == null) return "{\"Result_Code\":-2,\"Result_Detail\":\"user not found\"}";
		String id = field(user, "UserId");
		if (cmd.equals("add_share")) {
			List<String> mine = shares.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<String>()));
			mine.add(q.get("Content"));
			return "{\"Result_Code\":0,\"Result_Detail\":\"ok\",\"Total\":" + mine.size() + "}";
		}
		List<String> people = lines(USERS, u -> "2".equals(q.get("RelationType"))   // 2: who follows this user; else whom this user follows
				? Arrays.asList(nz(field(u, "Follows")).split(",")).contains(id) : Arrays.asList(nz(field(user, "Follows")).split(",")).contains(field(u, "UserId")))
				.stream().map(u -> "{\"UserId\":" + field(u, "UserId") + ",\"NickName\":" + q(field(u, "NickName")) + ",\"HeadPortrait\":" + q(field(u, "HeadPortrait")) + "}")
				.collect(Collectors.toList());
		return "{\"Result_Code\":0,\"Result_Detail\":\"ok\"," + page("Users", people, q.get("Page"), q.get("Pagesize")).substring(1);
	}

	/** UAC web login: checks phone (SessionId) and password (SrcSysID) against the users file, then hands the app a cookie and ticket. */
	private String loginPage(HttpExchange ex, Map<String, String> q) throws IOException {
		String u = find(USERS, x -> nz(q.get("SessionId")).equals(field(x, "UserPhoneNum")));
		String head = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title>";
		if (u == null || !nz(q.get("SrcSysID")).equals(field(u, "Password"))) {
			return head + "</head><body><p id=\"msg\">Sign-in failed: unknown phone number or wrong password.</p>"
					+ "<p><a href=\"javascript:partner4java.cancelThis()\">Back</a></p></body></html>";
		}
		return head + "<script>function done(){partner4java.processLogin(JSON.stringify({Cookie:" + q("JSESSIONID=" + session(ex, u))
				+ ",Ticket:" + q("ST-" + UUID.randomUUID()) + "}));}</script></head><body onload=\"done()\"><p id=\"msg\">Signed in as "
				+ field(u, "NickName").replace("<", "&lt;") + ".</p></body></html>";
	}

	/** Billing stand-in: shows the order from the bridge and closes unpaid (3), unless a test has set payPagePays. */
	private String payPage() {
		int result = payPagePays ? 0 : 3;
		record("pay page answered " + (result == 0 ? "paid" : "unpaid"));
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pay</title><script>"
				+ "function forwardSuccess(code, desc){document.getElementById('msg').innerHTML='result '+code+' '+desc;partner4java.closeSuccess(" + result + ");}"
				+ "function done(){var p=partner4java;document.getElementById('order').innerHTML='order '+p.getOrderId()+', price '+p.getOperate()+', '+p.getConsumedAmount();"
				+ "p.closeSuccess(" + result + ");}</script></head><body onload=\"done()\"><p id=\"order\"></p><p id=\"msg\">"
				+ (result == 0 ? "Paid." : "Payment is not available here: the order stays unpaid.")
				+ "</p><p><a href=\"javascript:partner4java.cancelThis()\">Cancel</a></p></body></html>";
	}

	// ---------------------------------------------------------------- helpers

	private void serve(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, HTML, "not found");
			return;
		}
		boolean isText = type(f.getName()).startsWith("text/") || type(f.getName()).equals(JSON);
		serve(ex, f.getName(), isText ? text(site.toPath().relativize(f.toPath()).toString()).getBytes(UTF_8) : Files.readAllBytes(f.toPath()));
	}

	/** 200 with the whole file, or 206 with the asked byte range (416 when it lies outside). */
	private static void serve(HttpExchange ex, String name, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(nz(ex.getRequestHeaders().getFirst("Range")).trim());
		if (!m.matches() || (m.group(1) + m.group(2)).isEmpty()) {
			send(ex, 200, type(name), data);
			return;
		}
		int total = data.length;
		int from = m.group(1).isEmpty() ? total - Integer.parseInt(m.group(2)) : Integer.parseInt(m.group(1));
		int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? total - 1 : Math.min(Integer.parseInt(m.group(2)), total - 1);
		if (from < 0 || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
			send(ex, 416, null, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		send(ex, 206, type(name), Arrays.copyOfRange(data, from, to + 1));
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
	}

	private static String type(String name) {
		switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
		case "json": return JSON;
		case "html": return HTML;
		case "txt": return "text/plain;charset=UTF-8";
		case "png": return "image/png";
		case "jpg": return "image/jpeg";
		case "mp3": return "audio/mpeg";
		case "mp4": return "video/mp4";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	/** A file of the site, never one outside it. */
	private File file(String rel) throws IOException {
		File f = new File(site, rel).getCanonicalFile();
		return f.equals(site) || f.getPath().startsWith(site.getPath() + File.separator) ? f : new File(site, "\0");
	}

	/** A site text file with {{server}} replaced by this server's address ("" when missing). */
	private String text(String rel) throws IOException {
		File f = file(rel);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), UTF_8).replace("{{server}}", self) : "";
	}

	private Properties props(String rel) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(text(rel)));
		return p;
	}

	/** The one-line JSON objects of a site .jsonl file (those passing the test). */
	private List<String> lines(String rel, Predicate<String> test) throws IOException {
		return Stream.of(text(rel).split("\r?\n")).map(String::trim).filter(l -> l.startsWith("{")).filter(test).collect(Collectors.toList());
	}

	private List<String> lines(String rel) throws IOException {
		return lines(rel, l -> true);
	}

	private String find(String rel, Predicate<String> test) throws IOException {
		return lines(rel, test).stream().findFirst().orElse(null);
	}

	/** A top-level value of a flat one-line JSON object, unquoted (null when absent). */
	static String field(String obj, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*" + VALUE).matcher(obj);
		return !m.find() ? null : m.group(1).startsWith("\"") ? m.group(1).substring(1, m.group(1).length() - 1) : m.group(1);
	}

	/** The object without one key (which must not be its first). */
	static String without(String obj, String key) {
		return obj.replaceAll(",\\s*\"" + Pattern.quote(key) + "\"\\s*:\\s*" + VALUE, "");
	}

	/** One page (1-based) of items as {"Total","PageIndex","PageSize",name:[...]}. */
	static String page(String name, List<String> items, String pageIndex, String pageSize) {
		int size = Math.max(1, toInt(pageSize, 10)), page = Math.max(1, toInt(pageIndex, 1));
		List<String> part = items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size));
		return "{\"Total\":" + items.size() + ",\"PageIndex\":" + page + ",\"PageSize\":" + size + ",\"" + name + "\":[" + String.join(",", part) + "]}";
	}

	static String error(String id, String desc) {
		return obj("exId", id, "exDesc", desc);
	}

	static String obj(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : nz(s).toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c == '<' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	static String hmac(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Query or form parameters; %-escapes and raw bytes are read as UTF-8. */
	static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : nz(raw).split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return new String(URLDecoder.decode(s, ISO_8859_1).getBytes(ISO_8859_1), UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static long time(SimpleDateFormat fmt, String s) {
		try {
			return fmt.parse(nz(s)).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	static void record(String what) {
		records.add(what);
		System.out.println("[standin] " + what);
	}

	static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(nz(s).trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static String lower(String s) {
		return nz(s).toLowerCase(Locale.ROOT);
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
