// Stand-in for the app's server (which can't be had): the PHP scripts of shared/endpoints.md answered from
// in-memory data, on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, keystore stubs/server.p12, password "changeit").
// The host names the app uses are mapped to 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file); every host and
// every path prefix answers the same scripts: the script is the last path segment (e.g. /bbdd_app/lee_eventos.php).
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Public API for tests: {@link #start()} (idempotent), {@link #reset()} (shipped data back, recorder cleared),
 * {@link #requests()}, {@link #calls(String)}, {@link #lastCall(String)}, {@link #calledWith(String, String, String)},
 * {@link #clearRequests()} and {@link #table(String)} (the live rows of a data table).
 */
public final class StubServer {
	/** Where the hosts setting (-Djdk.net.hosts.file) points the app's host names: this machine. */
	public static final String ADDRESS = address("www.shopserver.example");
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final String PASSWORD = "changeit";
	/** Asks a running copy of this class (e.g. in another Robolectric sandbox's class loader) to let go of the ports. */
	private static final String STOP_PATH = "/__stubserver/stop";

	/** One request received: the script (file name without ".php"), the method, the Host header and the parameters. */
	public static final class Request {
		public final String script, method, host;
		public final boolean https;
		public final Map<String, String> params;

		Request(String script, String method, String host, boolean https, Map<String, String> params) {
			this.script = script;
			this.method = method;
			this.host = host;
			this.https = https;
			this.params = Collections.unmodifiableMap(params);
		}

		public String get(String name) {
			return params.get(name);
		}

		@Override
		public String toString() {
			return method + " " + (https ? "https://" : "http://") + host + " " + script + " " + params.keySet();
		}
	}

	private static final Object LOCK = new Object();
	private static final List<Request> REQUESTS = new ArrayList<>();
	private static Db db;
	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;

	private StubServer() {
	}

	static String address(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	/** Starts both servers once; later calls do nothing while they run. Loads the shipped data on the first start. */
	public static synchronized void start() {
		if (http != null) return;
		synchronized (LOCK) {
			if (db == null) db = Db.load();
		}
		try {
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			http = bind(() -> HttpServer.create(new InetSocketAddress(ADDRESS, HTTP_PORT), 50), true);
			https = bind(() -> HttpsServer.create(new InetSocketAddress(ADDRESS, HTTPS_PORT), 50), false);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer s : new HttpServer[] { http, https }) {
				boolean secure = s == https;
				s.createContext("/", ex -> handle(ex, secure));
				s.setExecutor(executor);
				s.start();
			}
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stubserver: cannot start on " + ADDRESS + ":" + HTTP_PORT + "/" + HTTPS_PORT, e);
		}
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (executor != null) executor.shutdownNow();
		http = null;
		https = null;
		executor = null;
	}

	public static synchronized boolean isRunning() {
		return http != null;
	}

	/** Puts the shipped data back (dates again relative to today) and forgets the recorded requests. */
	public static void reset() {
		synchronized (LOCK) {
			db = Db.load();
			REQUESTS.clear();
		}
	}

	/** Every request received since the last reset or clear, oldest first. */
	public static List<Request> requests() {
		synchronized (LOCK) {
			return new ArrayList<>(REQUESTS);
		}
	}

	/** The parameters of each call of a script (with or without ".php"), oldest first. */
	public static List<Map<String, String>> calls(String script) {
		String name = script.replaceFirst("\\.php$", "");
		List<Map<String, String>> out = new ArrayList<>();
		for (Request r : requests()) if (r.script.equals(name)) out.add(r.params);
		return out;
	}

	/** The parameters of the last call of a script, or null if it was not called. */
	public static Map<String, String> lastCall(String script) {
		List<Map<String, String>> c = calls(script);
		return c.isEmpty() ? null : c.get(c.size() - 1);
	}

	/** Whether the script was called with parameter key equal to value, e.g. ("reg_accesos_new", "funcion", "cupon"). */
	public static boolean calledWith(String script, String key, String value) {
		for (Map<String, String> p : calls(script)) if (value.equals(p.get(key))) return true;
		return false;
	}

	public static void clearRequests() {
		synchronized (LOCK) {
			REQUESTS.clear();
		}
	}

	/**
	 * The live rows of a data table (tiendas, cadenas, productos, secciones, actividades, municipios, eventos, usuarios,
	 * comentarios, cupones, accesos, registros, acercade); every value a string. Tests may read or change them.
	 */
	public static List<Map<String, String>> table(String name) {
		synchronized (LOCK) {
			if (db == null) db = Db.load();
			return db.table(name);
		}
	}

	// ---- plumbing ----

	private interface Factory {
		HttpServer create() throws IOException;
	}

	/** Binds; if the port is taken, asks a copy of this server (another class loader) to stop, and tries again. */
	private static <T extends HttpServer> T bind(Factory f, boolean askToStop) throws Exception {
		for (int i = 0;; i++) {
			try {
				@SuppressWarnings("unchecked")
				T s = (T) f.create();
				return s;
			} catch (BindException e) {
				if (i == 50) throw e;
				if (i == 0 && askToStop) askOtherToStop();
				Thread.sleep(100);
			}
		}
	}

	private static void askOtherToStop() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + ":" + HTTP_PORT + STOP_PATH).openConnection(Proxy.NO_PROXY);
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			c.getInputStream().readAllBytes();
			c.disconnect();
		} catch (IOException e) {
			// not one of ours: bind keeps failing and start reports it
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx;
		try {
			// Robolectric puts Conscrypt first among the providers, and SunJSSE's server handshake then fails (it
			// picks Conscrypt's EC parameters and key agreement); Conscrypt's own TLS works, so use it when present.
			ctx = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance());
		} catch (Throwable noConscrypt) {
			ctx = SSLContext.getInstance("TLS", "SunJSSE");
		}
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange ex, boolean secure) throws IOException {
		int code = 200;
		String body;
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals(STOP_PATH)) {
				send(ex, 200, "{\"success\":1}");
				new Thread(StubServer::stop).start();
				return;
			}
			String script = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");
			Map<String, String> params = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			synchronized (LOCK) {
				REQUESTS.add(new Request(script, ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"), secure, params));
				Scripts.Script s = Scripts.ALL.get(script);
				if (s == null) code = 404;
				body = (s == null ? Scripts.status(0, "Script desconocido: " + script) : s.run(db, params)).toString();
			}
		} catch (Exception e) {
			System.err.println("stubserver: " + ex.getRequestURI().getPath() + ": " + e);
			body = "{\"success\":0,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		send(ex, code, body);
	}

	/** application/x-www-form-urlencoded, UTF-8; the last of repeated names wins. */
	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
