/*
 * Stand-in for the outside servers the app reads, which can't be had here: the traffic and route
 * feeds, the journey times and next-hour predictions, the news feeds, the road reference data
 * service, the geocoder, the camera images and the GPS upload. One HTTP server (port 80) and one
 * HTTPS server (port 443) on 127.0.0.1 answer for all their host names (stubs/hosts maps them to
 * 127.0.0.1). Every answer is worked out from the files of the data folder and the request.
 */
package uk.co.weldevan.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String TAG = "StandInServer";
	static final String CAMERA_URL = "http://cameras.example/cctvimages/";
	private static final String XML = "text/xml; charset=utf-8";
	private static final String JSON = "application/json; charset=utf-8";

	// Data holders read by Gson: their field names are the keys of news.json.
	private static final class News {
		List<Item> items;
	}

	private static final class Item {
		String id;
		long age; // minutes
		Map<String, String> en, cy;
	}

	private final File mDataDir;
	private final Roads mRoads;
	private final Traffic mTraffic;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
	private HttpServer mHttp;
	private HttpsServer mHttps;

	private StandInServer(File dataDir) throws IOException {
		mDataDir = dataDir;
		mRoads = new Roads(dataDir);
		mTraffic = new Traffic(dataDir, mRoads);
	}

	/** Starts on ports 80 and 443 with the key store named by javax.net.ssl.trustStore. */
	public static StandInServer start(File dataDir) throws IOException {
		return start(dataDir, new File(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12")));
	}

	public static StandInServer start(File dataDir, File keyStore) throws IOException {
		StandInServer server = new StandInServer(dataDir);
		server.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
		for (HttpServer http : new HttpServer[] {server.mHttp, server.mHttps}) {
			http.createContext("/", server::handle);
			http.setExecutor(server.mExecutor);
			http.start();
		}
		return server;
	}

	public void stop() {
		mHttp.stop(0);
		mHttps.stop(0);
		mExecutor.shutdownNow();
	}

	/** Arguments: the data folder (default stubs/data), then the key store (default as start). */
	public static void main(String[] args) throws IOException {
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
		if (args.length > 1) {
			start(dataDir, new File(args[1]));
		} else {
			start(dataDir);
		}
		System.out.println(TAG + ": serving " + dataDir + " on 127.0.0.1 ports 80 and 443");
	}

	/**
	 * The server runs on the JDK's own TLS, whose curve table is built once per JVM from the first
	 * security provider. Under Robolectric that is Conscrypt, on which the build fails and no https
	 * request is ever answered; so the table is built here with Conscrypt set aside for a moment.
	 */
	private static SSLContext sslContext(File keyStore) throws IOException {
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) {
			Security.removeProvider(conscrypt.getName());
		}
		try (InputStream in = new FileInputStream(keyStore)) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			context.createSSLEngine();
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
		}
	}

	/** Paths are matched whatever the host, and without case as the feeds' own servers do. */
	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			Headers headers = exchange.getRequestHeaders();
			boolean welsh = "w".equalsIgnoreCase(headers.getFirst("lang"));
			if (exchange.getRequestMethod().equals("POST")) {
				exchange.getRequestBody().readAllBytes();
				send(exchange, 200, "text/plain", "OK");
			} else if (path.endsWith("/mobilegeorss3.aspx")) {
				send(exchange, 200, XML, mTraffic.feed(welsh, box(headers)));
			} else if (path.endsWith("/mobileroute4.aspx")) {
				send(exchange, 200, XML, mTraffic.routeFeed(welsh, box(headers), number(headers, "fromlat"),
						number(headers, "fromlon"), number(headers, "tolat"), number(headers, "tolon")));
			} else if (path.endsWith("/predefinedlocations.aspx")) {
				send(exchange, 200, XML, mTraffic.predefinedLocations());
			} else if (path.endsWith("/currentjourneys.aspx")) {
				send(exchange, 200, XML, mTraffic.currentJourneys());
			} else if (path.endsWith("/journeytimepredictions.aspx")) {
				send(exchange, 200, XML, mTraffic.predictions(query.get("loc")));
			} else if (path.equals("/feeds/headlines/rss.xml")) {
				send(exchange, 200, XML, rss(false));
			} else if (path.equals("/porthiad/penawdau/rss.xml")) {
				send(exchange, 200, XML, rss(true));
			} else if (path.equals("/service1.svc/api/fileversions")) {
				JsonObject versions = new JsonObject();
				versions.add("GetFileVersionsResult", readJson(new File(mDataDir, "versions.json"), JsonArray.class));
				send(exchange, 200, JSON, versions.toString());
			} else if (path.equals("/service1.svc/api/junctions")) {
				send(exchange, 200, JSON, mRoads.junctionsJson().toString());
			} else if (path.equals("/service1.svc/api/markerposts")) {
				send(exchange, 200, JSON, markerPosts().toString());
			} else if (path.equals("/geocode/json")) {
				// Any key parameter in the query is ignored, so a request without one still gets
				// places here, whereas the Google Geocoding API answers such a request with the
				// status REQUEST_DENIED and no results.
				send(exchange, 200, JSON, geocode(query.getOrDefault("address", ""), query.getOrDefault("language", "en")).toString());
			} else if (path.startsWith("/cctvimages/")) {
				image(exchange, path.startsWith("/cctvimages/thumbnails/"), path.substring(path.lastIndexOf('/') + 1));
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", "Bad request: " + e);
		} finally {
			exchange.close();
		}
	}

	/** The news items, newest first, in English or Welsh. */
	private String rss(boolean welsh) throws IOException {
		List<Item> items = readJson(new File(mDataDir, "news.json"), News.class).items;
		items.sort((a, b) -> Long.compare(a.age, b.age));
		String site = welsh ? "https://feeds-cy.example/porthiad/" : "https://feeds-en.example/feeds/";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		Traffic.el(sb, "title", welsh ? "Penawdau traffig" : "Traffic headlines");
		Traffic.el(sb, "link", site);
		Traffic.el(sb, "description", welsh ? "Newyddion traffig diweddaraf" : "Latest traffic news");
		for (Item item : items) {
			Map<String, String> text = welsh ? item.cy : item.en;
			sb.append("\n<item>");
			Traffic.el(sb, "title", text.get("title"));
			Traffic.el(sb, "description", text.get("description"));
			Traffic.el(sb, "link", site + item.id + ".html");
			Traffic.el(sb, "pubDate", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().minusMinutes(item.age)));
			sb.append("</item>");
		}
		return sb.append("\n</channel></rss>\n").toString();
	}

	/** Places of the gazetteer named by words of the address (of three letters or more), best first. */
	private JsonObject geocode(String address, String language) throws IOException {
		boolean welsh = language.startsWith("cy") || language.equals("wl");
		Set<String> words = words(address);
		List<String[]> places = new ArrayList<>();
		Map<String[], Integer> scores = new HashMap<>();
		List<String> lines = Files.readAllLines(new File(mDataDir, "gazetteer.csv").toPath(), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] place = line.split(",");
			Set<String> names = words(place[0] + " " + place[1]);
			names.retainAll(words);
			if (!names.isEmpty()) {
				places.add(place);
				scores.put(place, names.size());
			}
		}
		places.sort((a, b) -> scores.get(b) - scores.get(a));
		JsonArray results = new JsonArray();
		for (String[] place : places) {
			String name = place[welsh ? 1 : 0];
			double lat = Double.parseDouble(place[2]), lng = Double.parseDouble(place[3]);
			// Each result carries only formatted_address, address_components and
			// geometry.location, while results of the Google Geocoding API also carry fields such
			// as place_id, types and geometry.location_type.
			JsonObject result = new JsonObject();
			result.addProperty("formatted_address", name + ", UK");
			JsonArray components = new JsonArray();
			components.add(component(name, "locality"));
			components.add(component(welsh ? "Y Deyrnas Unedig" : "United Kingdom", "country"));
			result.add("address_components", components);
			JsonObject geometry = new JsonObject();
			geometry.add("location", latLng(lat, lng));
			result.add("geometry", geometry);
			results.add(result);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		answer.add("results", results);
		return answer;
	}

	private static Set<String> words(String text) {
		Set<String> words = new HashSet<>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
			if (word.length() >= 3) {
				words.add(word);
			}
		}
		return words;
	}

	private static JsonObject component(String longName, String type) {
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		JsonArray types = new JsonArray();
		types.add(type);
		component.add("types", types);
		return component;
	}

	private static JsonObject latLng(double lat, double lng) {
		JsonObject location = new JsonObject();
		location.addProperty("lat", lat);
		location.addProperty("lng", lng);
		return location;
	}

	/** markerposts.csv as the service's "markerposts" answer. */
	private JsonObject markerPosts() throws IOException {
		JsonArray rows = new JsonArray();
		List<String> lines = Files.readAllLines(new File(mDataDir, "markerposts.csv").toPath(), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] post = line.split(",");
			JsonObject row = new JsonObject();
			row.addProperty("Road", post[0]);
			row.addProperty("Carriageway", post[1]);
			row.addProperty("Markerpost_major", Integer.parseInt(post[2]));
			row.addProperty("Markerpost_minor", Integer.parseInt(post[3]));
			row.addProperty("Eastings", post[4]);
			row.addProperty("Northings", post[5]);
			row.addProperty("latitude", Double.parseDouble(post[6]));
			row.addProperty("longitude", Double.parseDouble(post[7]));
			rows.add(row);
		}
		JsonObject result = new JsonObject();
		result.add("GetMarkerPostsResult", rows);
		return result;
	}

	/** A camera's image from the data folder's cctv/, or a half-size copy for a thumbnail. */
	private void image(HttpExchange exchange, boolean thumbnail, String name) throws IOException {
		File file = new File(new File(mDataDir, "cctv"), name);
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (thumbnail) {
			BufferedImage image = ImageIO.read(file);
			BufferedImage small = new BufferedImage(image.getWidth() / 2, image.getHeight() / 2, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = small.createGraphics();
			graphics.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
			graphics.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "png", out);
			body = out.toByteArray();
		}
		send(exchange, 200, "image/png", body);
	}

	/** The feed's box from its request headers (tllat, tllon, brlat, brlon), or null for none. */
	private static double[] box(Headers headers) {
		String[] names = {"tllat", "tllon", "brlat", "brlon"};
		double[] box = new double[4];
		for (int i = 0; i < 4; i++) {
			if (headers.getFirst(names[i]) == null) {
				return null;
			}
			box[i] = number(headers, names[i]);
		}
		return box;
	}

	private static double number(Headers headers, String name) {
		return Double.parseDouble(headers.getFirst(name));
	}

	/** Query parameters, names in lower case. */
	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = Arrays.copyOf(pair.split("=", 2), 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
					parts[1] == null ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	static <T> T readJson(File file, Class<T> type) throws IOException {
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, type);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
