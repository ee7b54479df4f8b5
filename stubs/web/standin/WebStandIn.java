/*
 * Stands in for the outside web servers the app calls (Yahoo weather and YQL, geonames, yr.no, Picasa and the
 * image hosts its feeds name, Google News, PAGASA, Facebook, Wunderground, USNO and the mirror hosts), which
 * can't be reached here. Compiled for the tests and the start only, never into the app.
 * start(folder) runs an HTTP proxy on 127.0.0.1 and points this JVM at it (http(s).proxyHost/Port and trust of a
 * key pair keytool makes at start), so the app's HttpURLConnections reach it unchanged. The answer for
 * http(s)://HOST/PATH?QUERY is the file HOST/PATH?QUERY under the folder (the query is part of the file name),
 * 404 when there is no such file.
 */
package standin;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WebStandIn {

	/** Hosts the app's code calls; the certificate names these plus the folder's top-level directories. */
	private static final String[] HOSTS = { "weather.yahooapis.com", "query.yahooapis.com", "api.geonames.org",
			"api.yr.no", "picasaweb.google.com", "news.google.com", "www.pagasa.dost.gov.ph", "web.pagasa.dost.gov.ph",
			"www.facebook.com", "rss.wunderground.com", "www.usno.navy.mil", "dl.dropbox.com", "mirror.example",
			"warnings-mirror.example", "search.twitter.com" };

	private static final String PASSWORD = "standin";

	private static WebStandIn running;

	private volatile File folder;
	private final ServerSocket server;
	private final SSLSocketFactory tls;
	// one thread per connection, at most 8 at a time
	private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
		Thread t = new Thread(r, "web-stand-in");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Starts the stand-in once per JVM and points the JVM at it; a later call returns the running one,
	 * switched to the given folder. The certificate names the hosts known at the first start.
	 */
	public static synchronized WebStandIn start(File folder) throws Exception {
		if (running == null) {
			running = new WebStandIn(folder);
		}
		running.folder = folder;
		return running;
	}

	private WebStandIn(File folder) throws Exception {
		File store = makeKeyStore(folder);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		tls = context.getSocketFactory();

		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "web-stand-in accept");
		accept.setDaemon(true);
		accept.start();

		String port = String.valueOf(server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// The JVM may have built its default SSLContext already, before the properties above were set.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls);
	}

	/** Makes a key pair with keytool in a temp folder, for the known hosts and the folder's top-level directories. */
	private static File makeKeyStore(File folder) throws Exception {
		Set<String> hosts = new TreeSet<String>();
		for (String host : HOSTS) {
			hosts.add(host);
		}
		String[] names = folder.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+") && new File(folder, names[i]).isDirectory()) {
				hosts.add(names[i]);
			}
		}
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : hosts) {
			san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
		}
		File dir = Files.createTempDirectory("web-stand-in").toFile();
		File store = new File(dir, "stand-in.p12");
		File log = new File(dir, "keytool.log");
		dir.deleteOnExit();
		store.deleteOnExit();
		log.deleteOnExit();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "stand-in", "-dname", "CN=web stand-in",
				"-validity", "7", "-ext", san.toString()).redirectErrorStream(true).redirectOutput(log).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + new String(Files.readAllBytes(log.toPath())));
		}
		return store;
	}

	public File folder() {
		return folder;
	}

	/** Writes the document the stand-in answers for the given URL. */
	public void put(String url, byte[] body) throws IOException {
		File file = new File(folder, name(new URL(url)));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
	}

	public void put(String url, String body) throws IOException {
		put(url, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String name(URL url) {
		return url.getHost() + url.getFile();
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = server.accept();
				pool.execute(() -> answer(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers one request, plain or inside a CONNECT tunnel, then closes the connection. */
	private void answer(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			String[] head = readHead(s.getInputStream());
			String[] line = head[0].split(" ");
			if (!line[0].equals("CONNECT")) {
				reply(s.getOutputStream(), name(new URL(line[1])));
				return;
			}
			String host = line[1].substring(0, line[1].lastIndexOf(':'));
			s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().flush();
			try (SSLSocket inner = (SSLSocket) tls.createSocket(s, host, 443, true)) {
				inner.setUseClientMode(false);
				head = readHead(inner.getInputStream());
				String name = head[1] == null ? host : head[1].replaceFirst(":\\d+$", "");
				reply(inner.getOutputStream(), name + head[0].split(" ")[1]);
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("web stand-in: " + e);
		}
	}

	private void reply(OutputStream out, String name) throws IOException {
		File file = new File(folder, name);
		boolean found = file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** Reads a request head up to its empty line; returns the request line and the Host header (or null). */
	private static String[] readHead(InputStream in) throws IOException {
		String[] head = { readLine(in), null };
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			if (line.regionMatches(true, 0, "Host:", 0, 5)) {
				head[1] = line.substring(5).trim();
			}
		}
		return head;
	}

	// byte by byte, so nothing past the head is taken from the socket before a TLS handshake
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
