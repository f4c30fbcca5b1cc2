package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1:80 (stubs/hosts maps their names here):
 * - the publisher backend, a working replacement that computes its answers from the request and
 *   the files in stubs/data: mobilesync (models XML), mobilereq (finance/marketSearch,
 *   auth/paidContent, mobileads), mobileimagereq, the flex pages (/flex/KEY) and the debug-mail
 *   post.php;
 * - plain ad stand-ins: mobileads and DART's mobile.handler answer one placeholder ad;
 * - the carrier's auth_service, a licence stand-in that always refuses.
 * Nothing is marked paid unless a test calls markPaid itself.
 */
public class StubServer {

	private static final Path DATA = Paths.get("stubs", "data");
	private static StubServer running;

	private HttpServer server;
	private final Set<String> paid = new HashSet<String>();
	private final Map<String, JSONObject> flex = new HashMap<String, JSONObject>();
	private final Map<String, String> requests = new HashMap<String, String>();
	private final List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
	private final StringBuilder extraModels = new StringBuilder();

	/** The one server of this JVM, started on first use. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) running = new StubServer();
		return running;
	}

	private StubServer() throws IOException {
		resume();
	}

	/** Stops the server, as when the network is down, until resume. */
	public synchronized void pause() {
		server.stop(0);
		server = null;
	}

	public synchronized void resume() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Marks a subscriber paid for the protected sections (a test's own call). */
	public synchronized void markPaid(String subHash) {
		paid.add(subHash);
	}

	/** Replaces a flex document, {"version", "layout", "data"}. */
	public synchronized void putFlex(String key, String json) throws Exception {
		flex.put(key, new JSONObject(json));
	}

	/** Models XML sent with every later base update, as new content would be. */
	public synchronized void publish(String models) {
		extraModels.append(models);
	}

	/** The body (form or JSON text) of the last request whose path starts with the prefix. */
	public synchronized String lastRequest(String pathPrefix) {
		return requests.get(pathPrefix);
	}

	/** What post.php was sent, one map of form fields a mail. */
	public synchronized List<Map<String, String>> mails() {
		return new ArrayList<Map<String, String>>(mails);
	}

	/** Forgets what tests set and what was sent. */
	public synchronized void reset() {
		paid.clear();
		flex.clear();
		requests.clear();
		mails.clear();
		extraModels.setLength(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] parts = path.split("/");
		try {
			synchronized (this) {
				requests.put("/" + parts[1] + (parts.length > 2 ? "/" + parts[2] : ""), body);
				requests.put("/" + parts[1], body);
				if (parts.length > 3) requests.put("/" + parts[1] + "/" + parts[2] + "/" + parts[3], body);
			}
			if (path.startsWith("/mobilesync/")) {
				send(exchange, 200, "text/xml", mobileSync(parts[2] + "/" + parts[3], body));
			} else if (path.startsWith("/mobilereq/mobileads/") || path.startsWith("/mobileads/")) {
				String location = parts[parts.length - 1];
				send(exchange, 200, "text/xml", "<responses><response location=\"" + location + "\" image=\"http://apps.publisher.example/adimage/"
						+ location + "\" click=\"http://apps.publisher.example/click/" + location + "\" text=\"Ad: " + location + "\"/></responses>");
			} else if (path.startsWith("/mobilereq/")) {
				send(exchange, 200, "text/xml", mobileReq(parts[2] + "/" + parts[3], form(body)));
			} else if (path.startsWith("/mobileimagereq/")) {
				Map<String, String> form = form(body);
				String colour = imageColour(form.get("id"));
				if (colour == null) send(exchange, 404, "text/plain", "no such image");
				else sendBytes(exchange, "image/png", png("med".equals(form.get("size")) ? 160 : 48, colour));
			} else if (path.startsWith("/adimage/")) {
				sendBytes(exchange, "image/png", png(32, "2060c0"));
			} else if (path.startsWith("/flex/")) {
				String answer = flex(parts[2], query(exchange).get("v"));
				if (answer == null) send(exchange, 404, "text/plain", "no such flex key");
				else send(exchange, 200, "application/json", answer);
			} else if (path.equals("/DARTProxy/mobile.handler")) {
				String site = query(exchange).get("k").split(";")[0];
				send(exchange, 200, "text/xml", "<ad><image>http://apps.publisher.example/adimage/" + site + "</image><click>http://apps.publisher.example/click/"
						+ site + "</click><text>Ad for " + site + "</text></ad>");
			} else if (path.equals("/dev/maillog/post.php")) {
				synchronized (this) {
					mails.add(form(body));
				}
				send(exchange, 200, "text/plain", "sent");
			} else if (path.equals("/auth_service")) {
				send(exchange, 200, "text/xml", "<auth><authorized>false</authorized><reason>This device is not on the carrier's network</reason>"
						+ "<url>http://config.carrier-auth.example/verify</url></auth>");
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The models for the sync: the base update, the bodies of the asked articles, or the asked stocks. */
	private String mobileSync(String sync, String body) throws Exception {
		JSONObject request = new JSONObject(body.substring(body.indexOf('=') + 1));
		if (sync.equals("editorial/fullArticleBodies")) {
			StringBuilder models = new StringBuilder();
			for (String id : request.optString("dt").split(",")) {
				models.append(bodies(id.trim()));
			}
			return wrap(models.toString());
		}
		if (sync.equals("finance/financialUpdate")) {
			StringBuilder models = new StringBuilder();
			JSONObject sections = request.optJSONObject("dt");
			for (java.util.Iterator<String> keys = sections == null ? new HashSet<String>().iterator() : sections.keys(); keys.hasNext();) {
				String section = keys.next();
				String symbols = URLDecoder.decode(sections.getJSONObject(section).optString("sy"), "UTF-8");
				if (symbols.length() > 0) models.append(financials(section, symbols, System.currentTimeMillis() / 1000));
			}
			return wrap(models.toString());
		}
		String base = read("base.xml").replace("{financials}", financials("14850", portfolio(), 1765800000L));
		synchronized (this) {
			return base.replace("{extra}", extraModels.toString());
		}
	}

	private static String wrap(String models) {
		return "<response><mobilesync><models>" + models + "</models></mobilesync></response>";
	}

	/** The pages of an article in stubs/data/bodies, split at &lt;!--page--&gt;, as article bodies. */
	private static String bodies(String articleId) throws IOException {
		Path file = DATA.resolve("bodies").resolve(articleId.replaceAll("\\D", "") + ".html");
		if (!Files.exists(file)) return "";
		String[] pages = Files.readString(file).split("<!--page-->");
		StringBuilder models = new StringBuilder();
		for (int i = 0; i < pages.length; i++) {
			int id = Integer.parseInt(articleId) * 10 + i + 1;
			models.append("<model name=\"editorial::articleBody\" id=\"").append(id).append("\" updateTime=\"1765800000\" expireRelative=\"0\">")
					.append("<property key=\"articleStubID\" value=\"").append(articleId).append("\"/>")
					.append("<property key=\"pageNumber\" value=\"").append(i + 1).append("\"/>")
					.append("<property key=\"content\" value=\"articleBody_").append(id).append(".html\" type=\"HTML\"><![CDATA[")
					.append(pages[i].trim()).append("]]></property></model>");
		}
		return models.toString();
	}

	/** The finance::financials model of a section with the rows of the given EXCHANGE:SYMBOL list. */
	private static String financials(String sectionID, String symbols, long updateTime) throws IOException {
		List<String> lines = Files.readAllLines(DATA.resolve("stocks.txt"));
		String header = lines.get(0).substring(0, lines.get(0).lastIndexOf('|'));
		StringBuilder table = new StringBuilder(header);
		for (String symbol : symbols.split(",")) {
			for (String line : lines.subList(1, lines.size())) {
				String[] f = line.split("\\|");
				if ((f[2] + ":" + f[1]).equalsIgnoreCase(symbol.trim())) table.append('\n').append(line, 0, line.lastIndexOf('|'));
			}
		}
		return "<model name=\"finance::financials\" id=\"900\" updateTime=\"" + updateTime + "\" expireRelative=\"0\">"
				+ "<property key=\"financialName\" value=\"My Stocks\"/><property key=\"sectionID\" value=\"" + sectionID + "\"/>"
				+ "<property key=\"customizable\" value=\"1\"/><property key=\"lookupHistoryNumItems\" value=\"5\"/>"
				+ "<property key=\"financialData\" value=\"\" type=\"tableData\">" + table + "</property></model>";
	}

	/** The EXCHANGE:SYMBOL list of the stocks that new users start with. */
	private static String portfolio() throws IOException {
		List<String> symbols = new ArrayList<String>();
		for (String line : Files.readAllLines(DATA.resolve("stocks.txt")).subList(1, 6)) {
			String[] f = line.split("\\|");
			if (f[10].equals("1")) symbols.add(f[2] + ":" + f[1]);
		}
		return String.join(",", symbols);
	}

	private String mobileReq(String request, Map<String, String> form) throws Exception {
		StringBuilder answer = new StringBuilder("<responses>");
		if (request.equals("finance/marketSearch")) {
			String term = form.getOrDefault("searchTerm", "").trim().toLowerCase();
			List<String> lines = Files.readAllLines(DATA.resolve("stocks.txt"));
			String[] keys = lines.get(0).split("\\|");
			for (String line : lines.subList(1, lines.size())) {
				String[] f = line.split("\\|");
				if (term.length() > 0 && (f[1].toLowerCase().equals(term) || f[3].toLowerCase().contains(term))) {
					answer.append("<response");
					for (int i = 0; i < keys.length - 1; i++) {
						// an XML name cannot start with a digit: 52High goes as High52, the items column
						String key = keys[i].matches("\\d.*") ? keys[i].substring(2) + keys[i].substring(0, 2) : keys[i];
						answer.append(' ').append(key).append("=\"").append(f[i]).append('"');
					}
					answer.append("/>");
				}
			}
		} else if (request.equals("auth/paidContent")) {
			boolean isPaid;
			synchronized (this) {
				isPaid = paid.contains(form.get("shs"));
			}
			for (String line : Files.readAllLines(DATA.resolve("protected.txt"))) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					answer.append("<response sectionID=\"").append(line.trim()).append("\" active=\"").append(isPaid ? "1" : "0").append("\"/>");
				}
			}
		}
		return answer.append("</responses>").toString();
	}

	/** The flex document's properties, data and, unless v is its version, layout; null for an unknown key. */
	private String flex(String key, String v) throws Exception {
		JSONObject doc;
		synchronized (this) {
			doc = flex.get(key);
		}
		Path file = DATA.resolve("flex").resolve(key.replaceAll("[^\\w]", "") + ".json");
		if (doc == null && !Files.exists(file)) return null;
		if (doc == null) doc = new JSONObject(Files.readString(file));
		String version = doc.get("version").toString();
		JSONObject answer = new JSONObject().put("properties", new JSONObject().put("version", version)).put("data", doc.getJSONObject("data"));
		if (!version.equals(v)) answer.put("layout", doc.getJSONObject("layout"));
		return answer.toString();
	}

	private static String imageColour(String id) throws IOException {
		for (String line : Files.readAllLines(DATA.resolve("images.txt"))) {
			String[] f = line.split(" ");
			if (f[0].equals(id)) return f[1];
		}
		return null;
	}

	private static String read(String name) throws IOException {
		return Files.readString(DATA.resolve(name));
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		return form(query == null ? "" : query);
	}

	/** A square PNG of one colour. */
	static byte[] png(int size, String colour) throws IOException {
		int rgb = Integer.parseInt(colour, 16);
		byte[] raw = new byte[size * (size * 3 + 1)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int p = y * (size * 3 + 1) + 1 + x * 3;
				raw[p] = (byte) (rgb >> 16);
				raw[p + 1] = (byte) (rgb >> 8);
				raw[p + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
