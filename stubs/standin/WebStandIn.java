package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web services that VKCore calls by name: the music search service (https), the
 * song files it names, last.fm and the lyrics site (http). It answers as each does from
 * catalog.txt in its folder, on 127.0.0.1:80 and :443; the hosts file of the README points the
 * names here and its keystore doubles as the trust store.
 */
public class WebStandIn implements HttpHandler {

	static final String SALT = "YOUR_SALT";
	static final String FILES = "http://music-search.example/songs/";
	static final String ART = "http://ws.audioscrobbler.com/art/";

	/** id, artist, title, seconds, art, lyrics */
	private final List<String[]> catalog = new ArrayList<String[]>();
	private final Path folder;
	private HttpServer http, https;

	public static WebStandIn start(String folder, String keystore) throws Exception {
		WebStandIn web = new WebStandIn(Paths.get(folder));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		web.http = web.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
		web.https = web.serve(https);
		return web;
	}

	private WebStandIn(Path folder) throws IOException {
		this.folder = folder;
		for (String line : Files.readAllLines(folder.resolve("catalog.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isEmpty()) catalog.add(line.split("\t"));
		}
	}

	private HttpServer serve(HttpServer server) {
		server.createContext("/", this);
		// A client that reads only the headers (getSize) leaves its handler thread blocked.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "web stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		try {
			if (path.equals("/get_link")) link(ex, q);
			else if (path.equals("/method/audio.search")) search(ex, q.get("q"), Integer.parseInt(q.get("count")));
			else if (path.equals("/2.0/")) trackInfo(ex, find(q.get("artist"), q.get("track")));
			else if (path.equals("/wmplayer03/plugin/")) lyricsPage(ex, q);
			else if (path.equals("/wmplayer03/plugin/content.php")) lyrics(ex, find(q.get("artist"), q.get("title")));
			else if (path.startsWith("/songs/")) song(ex, path.substring(7));
			else if (path.startsWith("/art/") && Files.isRegularFile(folder.resolve(path.substring(5)))) send(ex, 200, Files.readAllBytes(folder.resolve(path.substring(5))));
			else send(ex, 404, new byte[0]);
		} catch (Exception e) {
			send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void send(HttpExchange ex, String text) throws IOException {
		send(ex, 200, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The search link, for a request signed with md5(salt + query + count). */
	private void link(HttpExchange ex, Map<String, String> q) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((SALT + q.get("query") + q.get("count")).getBytes(StandardCharsets.UTF_8));
		if (!String.format("%032x", new BigInteger(1, md5)).equals(q.get("hash"))) send(ex, 403, new byte[0]);
		else send(ex, "https://music-search.example/method/audio.search?q=" + URLEncoder.encode(q.get("query"), "UTF-8") + "&count=" + q.get("count") + "\n");
	}

	/** The total of songs whose artist or title holds the query, then at most count of them. */
	private void search(HttpExchange ex, String query, int count) throws IOException {
		StringBuilder songs = new StringBuilder();
		int total = 0;
		for (String[] s : catalog) {
			if (!(s[1] + "\n" + s[2]).toLowerCase().contains(query.toLowerCase())) continue;
			if (total++ < count) songs.append(",{\"audio\":{\"artist\":").append(json(s[1])).append(",\"title\":").append(json(s[2]))
				.append(",\"duration\":").append(s[3]).append(",\"url\":").append(json(FILES + s[0] + ".mp3")).append("}}");
		}
		send(ex, "{\"response\":[" + total + songs + "]}\n");
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String[] find(String artist, String title) {
		for (String[] s : catalog) if (s[1].equalsIgnoreCase(artist) && s[2].equalsIgnoreCase(title)) return s;
		return null;
	}

	private void trackInfo(HttpExchange ex, String[] s) throws IOException {
		if (s == null) {
			send(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\">\n<error code=\"6\">Track not found</error>\n</lfm>\n");
			return;
		}
		// Real last.fm track info also carries duration, listener and play counts, tags, the album
		// title and several image sizes; this answer holds only the track name, the artist name
		// and at most one large image.
		send(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">\n<track>\n<name>" + s[2] + "</name>\n<artist><name>" + s[1]
			+ "</name></artist>\n<album>\n" + (s[4].equals("-") ? "" : "  <image size=\"large\">" + ART + s[4] + "</image>\n") + "</album>\n</track>\n</lfm>\n");
	}

	/** The page whose getContent call holds the parameters of the lyrics request. */
	private void lyricsPage(HttpExchange ex, Map<String, String> q) throws IOException {
		send(ex, "<html><head><title>Lyrics</title></head>\n<body onload=\"javascript:getContent('" + URLEncoder.encode(q.get("artist"), "UTF-8") + "', '"
			+ URLEncoder.encode(q.get("title"), "UTF-8") + "', '" + System.currentTimeMillis() / 1000 + "', '0')\">\n</body></html>\n");
	}

	private void lyrics(HttpExchange ex, String[] s) throws IOException {
		String text = s == null || s[5].equals("-") ? "" : s[5].replace("|", "<br />\n");
		send(ex, "<html><body>\n<div id=\"lyrics\">" + text + "</div><div id=\"admin\">lyricsplugin</div>\n</body></html>\n");
	}

	/**
	 * MPEG-1 layer III at 128 kbps and 44.1 kHz, silent frames of 417 bytes, as long as the song.
	 * "Range: bytes=N-" gets 206 and the bytes from N on.
	 */
	private void song(HttpExchange ex, String name) throws IOException {
		String[] s = null;
		for (String[] c : catalog) if (name.equals(c[0] + ".mp3")) s = c;
		if (s == null) {
			send(ex, 404, new byte[0]);
			return;
		}
		int frames = Integer.parseInt(s[3]) * 44100 / 1152;
		byte[] mp3 = new byte[frames * 417];
		for (int f = 0; f < frames; f++) {
			mp3[f * 417] = (byte) 0xFF;
			mp3[f * 417 + 1] = (byte) 0xFB;
			mp3[f * 417 + 2] = (byte) 0x90;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, mp3);
			return;
		}
		// A start past the end is cut down to the file length, so the answer is a 206 with no
		// body, where an HTTP server usually answers 416.
		int from = Math.min(Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1")), mp3.length);
		ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (mp3.length - 1) + "/" + mp3.length);
		send(ex, 206, java.util.Arrays.copyOfRange(mp3, from, mp3.length));
	}
}
