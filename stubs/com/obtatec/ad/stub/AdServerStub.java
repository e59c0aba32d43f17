// A plain stand-in for the SDK's ad server, for runs and tests on this machine; not the ad service.
// It answers ad requests from the slots in stubs/slots.properties, takes trackers, error and crash
// reports, printing each request on one line, and serves a PNG, an animated GIF, a landing page and
// an apk that aapt builds at start from stubs/app/AndroidManifest.xml.
// Start from the project root: java stubs/com/obtatec/ad/stub/AdServerStub.java [port]  (80 by default);
// the SDK reaches it as ads-test.example through -Djdk.net.hosts.file=stubs/hosts.
package com.obtatec.ad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.logging.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import javax.imageio.*;
import javax.imageio.metadata.*;
import javax.imageio.stream.ImageOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AdServerStub {
	/** "METHOD path?query" of each request (query URL-decoded), then " [Range: ..]" and a POST's body, gunzipped. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private static final List<String> failing = Collections.synchronizedList(new ArrayList<>());

	// Robolectric loads a copy of this class per sandbox; the JDK's logger carries each request
	// (INFO) and failNext's prefixes (CONFIG) to every copy, so all copies see the one server.
	private static final Logger BUS = Logger.getLogger(AdServerStub.class.getName());
	static {
		BUS.setUseParentHandlers(false);
		BUS.setLevel(Level.ALL);
		BUS.addHandler(new Handler() {
			@Override public void publish(LogRecord r) {
				(r.getLevel() == Level.CONFIG ? failing : received).add(r.getMessage());
			}
			@Override public void flush() { }
			@Override public void close() { }
		});
	}

	private static final String[] TRACKERS = {"imptrackers", "clktrackers", "dwnlst", "dwnlst_4g", "dwnlst_order",
			"dwnltrackers", "dwnltrackers_4g", "dwnltrackers_order", "intltrackers", "actvtrackers", "launchtrackers"};
	private static final String[] OBJECTS = {"mix", "nativ", "ad_time", "game_store_extra"};
	/** Fields the SDK reads as numbers or booleans; the others go as strings. */
	private static final Set<String> NUMBERS = Set.of("error_code", "expiration_time", "get_ad_in_same_view_interval",
			"get_ad_in_same_view_times", "lg_swh", "dwlconfirm", "brkdwn", "silent_install", "no_ad_days", "ad_type",
			"creative_type", "interaction_type", "w", "h", "lg", "rqto", "rdto", "ctop", "ad_cp", "ispush", "type",
			"delay", "exposure", "force", "skip", "id", "score", "version_code", "open_type");

	private static final Properties slots = new Properties();
	private static final Map<String, byte[]> files = new HashMap<>();
	private static final Map<String, String> apk = new HashMap<>();

	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		Thread.currentThread().join(); // the server's threads are daemons
	}

	/** Serves on 127.0.0.1:port; does nothing when this JVM already serves that port. */
	public static synchronized void start(int port) {
		String mark = AdServerStub.class.getName() + ".port" + port;
		if (System.getProperty(mark) != null) {
			return;
		}
		File dir = new File(System.getProperty("stub.dir", "stubs"));
		try (Reader in = new FileReader(new File(dir, "slots.properties"), UTF_8)) {
			slots.load(in);
			System.setProperty("java.awt.headless", "true");
			files.put("/img/ad.png", png());
			files.put("/img/ad.gif", gif());
			files.put("/page/landing.html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Demo App</title>"
					+ "</head><body><h1>Demo App</h1><p>The ad's landing page.</p></body></html>").getBytes(UTF_8));
			buildApk(new File(dir, "app/AndroidManifest.xml"));
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ad-stub");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", AdServerStub::handle);
			Thread starter = new Thread(server::start); // a daemon makes the dispatcher one too
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException e) {
			throw new UncheckedIOException("ad server stand-in on port " + port + " (another one running?)", e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty(mark, "started");
		print("listening on 127.0.0.1:" + port + ", apk " + apk);
	}

	public static void clear() {
		received.clear();
	}

	/** The next request whose path starts with pathPrefix gets 503 (once per call). */
	public static void failNext(String pathPrefix) {
		BUS.config(pathPrefix);
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
			String range = x.getRequestHeaders().getFirst("Range");
			byte[] body = x.getRequestBody().readAllBytes();
			if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			String line = x.getRequestMethod() + " " + path + (query == null ? "" : "?" + decode(query))
					+ (range == null ? "" : " [Range: " + range + "]") + (body.length == 0 ? "" : " " + new String(body, UTF_8));
			print(line);
			BUS.info(line);
			synchronized (failing) {
				Optional<String> fail = failing.stream().filter(path::startsWith).findFirst();
				if (fail.isPresent()) {
					failing.remove(fail.get());
					text(x, 503, "failing on purpose");
					return;
				}
			}
			String host = x.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1" : host) + "/";
			if (path.equals("/v1.1/getad")) {
				String json = reply(query, base);
				send(x, json == null ? 400 : 200, "application/json", (json == null ? "no reqjson" : json).getBytes(UTF_8));
			} else if (path.startsWith("/track/") || path.equals("/RBI/error") || path.equals("/RBI/crash")) {
				text(x, 200, "ok");
			} else if (path.equals("/app/demo.apk") && apk.containsKey("file")) {
				sendApk(x, range);
			} else if (files.containsKey(path)) {
				send(x, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
						: "text/html; charset=utf-8", files.get(path));
			} else {
				text(x, 404, "not found");
			}
		} catch (Exception e) {
			print("failed: " + e);
			text(x, 500, e.toString());
		} finally {
			x.close();
		}
	}

	/** The getad reply for the reqjson in the query; null without one. */
	private static String reply(String query, String base) {
		String req = null;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			req = pair.startsWith("reqjson=") ? decode(pair.substring(8)) : req;
		}
		String slot = find(req, "adslot_id");
		if (slot == null) {
			return null;
		}
		String rid = UUID.randomUUID().toString();
		boolean known = has(slot, "");
		print("getad slot=" + slot + " app=" + find(req, "app_id") + " size=" + find(req, "adslot_w") + "x"
				+ find(req, "adslot_h") + (known ? " request_id=" + rid : " unknown slot"));
		StringBuilder out = new StringBuilder("{\"request_id\":" + quote(rid) + ",\"error_code\":" + (known ? 0 : 6));
		fields(out, slot, "reply.", base);
		if (!known) {
			return out.append(",\"adms\":[]}").toString();
		}
		StringBuilder ad = new StringBuilder("{\"adslot_id\":" + quote(slot)
				+ ",\"w\":" + value("w", get(slot, "w", find(req, "adslot_w")), base)
				+ ",\"h\":" + value("h", get(slot, "h", find(req, "adslot_h")), base));
		fields(ad, slot, "", base);
		for (String object : OBJECTS) {
			if (has(slot, object + ".")) {
				StringBuilder o = new StringBuilder();
				fields(o, slot, object + ".", base);
				if (object.equals("nativ")) {
					List<String> urls = new ArrayList<>(), md5s = new ArrayList<>();
					for (String url : get(slot, "nativ.imgurl", "").split(",")) {
						urls.add(value("imgurl", url, base));
						md5s.add(quote(files.containsKey(url.trim()) ? md5(files.get(url.trim())) : ""));
					}
					o.append(",\"imgurl\":").append(urls).append(",\"imgmd5\":").append(md5s);
				}
				ad.append(",").append(quote(object)).append(":{").append(o.length() > 0 ? o.substring(1) : "").append("}");
			}
		}
		for (String tracker : TRACKERS) {
			ad.append(",").append(quote(tracker)).append(":[").append(quote(base + "track/" + tracker + "?slot="
					+ URLEncoder.encode(slot, UTF_8) + "&rid=" + rid + (tracker.equals("imptrackers") ? "&ua=${User-Agent}" : "")))
					.append("]");
		}
		return out.append(",\"adms\":[").append(ad).append("}]}").toString();
	}

	private static boolean has(String slot, String prefix) {
		return slots.stringPropertyNames().stream().anyMatch(k -> k.startsWith(slot + "." + prefix));
	}

	/** Appends ,"name":value for each field right under prefix that the slot, or else the defaults, give. */
	private static void fields(StringBuilder out, String slot, String prefix, String base) {
		for (String owner : new String[] {"default", slot}) {
			for (String key : slots.stringPropertyNames()) {
				String name = key.startsWith(owner + "." + prefix) ? key.substring(owner.length() + 1 + prefix.length()) : "";
				boolean skip = name.isEmpty() || name.contains(".") || name.equals("imgurl") && prefix.equals("nativ.")
						|| prefix.isEmpty() && (name.equals("w") || name.equals("h"))
						|| owner.equals("default") && slots.containsKey(slot + "." + prefix + name);
				if (!skip) {
					out.append(",").append(quote(name)).append(":").append(value(name, slots.getProperty(key), base));
				}
			}
		}
	}

	private static String get(String slot, String field, String fallback) {
		return slots.getProperty(slot + "." + field, slots.getProperty("default." + field, fallback));
	}

	private static String value(String name, String raw, String base) {
		String v = raw == null ? "" : raw.trim();
		for (Map.Entry<String, String> e : apk.entrySet()) {
			v = v.replace("{apk_" + e.getKey() + "}", e.getValue());
		}
		v = v.replaceAll("\\{apk_\\w+}", "");
		if (NUMBERS.contains(name)) {
			return v.isEmpty() ? "0" : v;
		}
		return quote(v.startsWith("/") ? base + v.substring(1) : v);
	}

	/** The value of "key" in the request's JSON (a string or a number), or null. */
	private static String find(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+))")
				.matcher(json == null ? "" : json);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	/** The apk with its ETag; "bytes=N-" gets 206 from N on, a malformed range the whole apk. */
	private static void sendApk(HttpExchange x, String range) throws IOException {
		byte[] data = Files.readAllBytes(new File(apk.get("file")).toPath());
		x.getResponseHeaders().set("ETag", "\"" + apk.get("md5") + "\"");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (!m.matches()) {
			send(x, 200, "application/vnd.android.package-archive", data);
			return;
		}
		long from = Long.parseLong(m.group(1));
		long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
		if (from > to) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			text(x, 416, "");
			return;
		}
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(x, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(data, (int) from, (int) to + 1));
	}

	private static void text(HttpExchange x, int code, String body) throws IOException {
		send(x, code, "text/plain", body.getBytes(UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	/** Packs the manifest into an apk with aapt; without aapt there is no apk, and it says so. */
	private static void buildApk(File manifest) {
		try {
			File out = new File(Files.createTempDirectory("ad-stub").toFile(), "demo.apk");
			out.getParentFile().deleteOnExit(); // deleted after the file, which registers later
			out.deleteOnExit();
			Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
					"/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).redirectErrorStream(true).start();
			String log = new String(p.getInputStream().readAllBytes(), UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException(log);
			}
			Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest.toPath()));
			apk.put("package", m.find() ? m.group(1) : "");
			apk.put("md5", md5(Files.readAllBytes(out.toPath())));
			apk.put("size", String.valueOf(out.length()));
			apk.put("file", out.getPath());
		} catch (Exception e) {
			print("no apk (apt-get install -y aapt android-framework-res): " + e);
		}
	}

	private static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture(new Color(0xff8f00), new Color(0x1565c0)), "png", out);
		return out.toByteArray();
	}

	/** Two frames shown 0.5 s and 0.7 s, looping. */
	private static byte[] gif() throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			Color green = new Color(0x2e7d32);
			for (int i = 0; i < 2; i++) {
				BufferedImage image = i == 0 ? picture(green, Color.WHITE) : picture(Color.WHITE, green);
				IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
				String format = meta.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
				((IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0)).setAttribute("interlaceFlag", "FALSE");
				((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0))
						.setAttribute("delayTime", i == 0 ? "50" : "70");
				if (i == 0) {
					IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions"), loop = new IIOMetadataNode("ApplicationExtension");
					loop.setAttribute("applicationID", "NETSCAPE");
					loop.setAttribute("authenticationCode", "2.0");
					loop.setUserObject(new byte[] {1, 0, 0});
					apps.appendChild(loop);
					root.appendChild(apps);
				}
				meta.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(image, null, meta), null);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
		return out.toByteArray();
	}

	/** A 320x50 banner picture: a ground colour with a disc of another. */
	private static BufferedImage picture(Color ground, Color disc) {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(ground);
		g.fillRect(0, 0, 320, 50);
		g.setColor(disc);
		g.fillOval(135, 0, 50, 50);
		g.dispose();
		return image;
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void print(String line) {
		System.out.println("[ad-stub] " + line.replace("\r", "").replace("\n", "\\n"));
		System.out.flush();
	}
}
