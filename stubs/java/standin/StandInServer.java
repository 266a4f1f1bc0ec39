package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the outside web services the app calls, one HTTP server on 127.0.0.1 that the app
 * reaches as its HTTP proxy (http.proxyHost / http.proxyPort), routed on the requested host:
 * sms.ispeech.org: the licence check (?ver=1&serial=) refuses every serial with "-1"; a speech
 * request (?<base64>!! as iSpeech.Lock.playText builds it, ".mp3" optional) is decoded and answered
 * with a WAV clip generated from its text, a tone per character.
 * www.mailsettings.example, over TLS only: /email/retrieve/?email= answers the provider XML of the
 * address's domain, as last sent to /email/send or else from the data file stubs/mailsettings.xml
 * (system property "standin.mailsettings" names another), 404 for a domain it lacks.
 * update.speak.example: the version number it was started with, or last set.
 * TLS is reached through a CONNECT proxy on 127.0.0.1 (https.proxyHost / https.proxyPort); its
 * certificate is made with the JDK's keytool at start, and clientContext() trusts it.
 */
public class StandInServer {

	private static final Pattern PROVIDER = Pattern.compile(
			"<provider\\b[^>]*\\bdomain=\"([^\"]*)\".*?</provider>", Pattern.DOTALL);

	private static final String MAIL_SETTINGS = "www.mailsettings.example";
	private static final char[] STORE_PASSWORD = "standin".toCharArray();

	private static HttpServer server;
	private static HttpsServer tlsServer;
	private static ServerSocket tunnels;
	private static KeyStore keys;
	private static final Map<String, String> reported = new ConcurrentHashMap<String, String>();
	private static volatile String version;

	/** Starts the server once per JVM, sets the update version and returns the port. */
	public static synchronized int start(String updateVersion) {
		version = updateVersion;
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", StandInServer::handle);
			startTls();
			startOnDaemon(server);
		}
		return server.getAddress().getPort();
	}

	public static void setUpdateVersion(String updateVersion) {
		version = updateVersion;
	}

	/** The port of the CONNECT proxy in front of the TLS side. */
	public static synchronized int tunnelPort() {
		return tunnels.getLocalPort();
	}

	/** A client TLS context that trusts the TLS side's certificate. */
	public static SSLContext clientContext() throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}

	private static void startTls() {
		try {
			Path file = Files.createTempFile("standin", ".p12");
			Files.delete(file);
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + MAIL_SETTINGS, "-ext", "SAN=dns:" + MAIL_SETTINGS, "-storetype", "PKCS12",
					"-keystore", file.toString(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(file)) {
				keys.load(in, STORE_PASSWORD);
			}
			Files.delete(file);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
			tlsServer.createContext("/", StandInServer::handle);
			startOnDaemon(tlsServer);
			tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		daemon(() -> {
			try {
				while (true) {
					Socket client = tunnels.accept();
					daemon(() -> tunnel(client));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Starts the server from a daemon thread: its dispatcher thread inherits that and does not keep
	 * the JVM alive.
	 */
	private static void startOnDaemon(HttpServer httpServer) {
		Thread starter = new Thread(httpServer::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads the CONNECT request's head, answers it, then relays the bytes both ways to the TLS side. */
	private static void tunnel(Socket client) {
		try (Socket c = client; Socket tls = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, last = 0; (b = in.read()) >= 0 && !(b == '\n' && last == '\n');) {
				last = b == '\r' ? last : b;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> {
				try {
					in.transferTo(tls.getOutputStream());
					tls.shutdownOutput();
				} catch (IOException e) {
					// the other side closed
				}
			});
			tls.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// the other side closed
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		try {
			if (host.equals("sms.ispeech.org") && query.startsWith("ver=")) {
				answer(ex, 200, "text/plain", "-1".getBytes(StandardCharsets.US_ASCII));
			} else if (host.equals("sms.ispeech.org") && query.contains("!!")) {
				answer(ex, 200, "audio/wav", clip(decodeText(query.substring(0, query.indexOf("!!")))));
			} else if (ex instanceof HttpsExchange && host.equals(MAIL_SETTINGS) && uri.getPath().startsWith("/email/retrieve")) {
				String email = URLDecoder.decode(query.replaceFirst("^email=", ""), "UTF-8");
				String xml = providerXml(email.substring(email.indexOf('@') + 1));
				answer(ex, xml == null ? 404 : 200, "text/xml", xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
			} else if (ex instanceof HttpsExchange && host.equals(MAIL_SETTINGS) && uri.getPath().startsWith("/email/send")) {
				Map<String, String> sent = new HashMap<String, String>();
				for (String pair : query.split("&")) {
					sent.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
				}
				reported.put(sent.get("domain").toLowerCase(), "<provider id=\"" + sent.get("id") + "\" label=\"" + sent.get("label")
						+ "\" domain=\"" + sent.get("domain") + "\" accountType=\"" + sent.get("accountType")
						+ "\" securityType=\"" + sent.get("securityType") + "\" securityTypeSmtp=\"" + sent.get("securityTypeSmtp")
						+ "\" smtpport=\"" + sent.get("smtpPort") + "\">\n<incoming uri=\"" + ("1".equals(sent.get("accountType")) ? "pop3" : "imap")
						+ "://" + sent.get("incomingUri") + "\" />\n<outgoing uri=\"smtp://" + sent.get("outgoingUri") + "\" />\n</provider>");
				answer(ex, 200, "text/plain", new byte[0]);
			} else if (host.equals("update.speak.example")) {
				answer(ex, 200, "text/plain", version.getBytes(StandardCharsets.US_ASCII));
			} else {
				answer(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			answer(ex, 400, "text/plain", new byte[0]);
		}
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The text of a speech request, in the layout iSpeech.Lock.playText writes. */
	private static String decodeText(String encoded) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
		in.readInt();
		in.skipBytes(16);
		in.skipBytes(in.readInt());
		in.skipBytes(in.readInt());
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	/** 8 kHz 8-bit mono WAV: a 50 ms square tone per character, its pitch from the character. */
	private static byte[] clip(String text) throws IOException {
		int perChar = 400;
		byte[] samples = new byte[Math.max(1, text.length()) * perChar];
		for (int i = 0; i < samples.length; i++) {
			int period = 8 + (i / perChar < text.length() ? text.charAt(i / perChar) % 32 : 0);
			samples[i] = (byte) ((i % period) < period / 2 ? 0xa0 : 0x60);
		}
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeLE(wav, 36 + samples.length, 4);
		wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeLE(wav, 16, 4);
		writeLE(wav, 1, 2);
		writeLE(wav, 1, 2);
		writeLE(wav, 8000, 4);
		writeLE(wav, 8000, 4);
		writeLE(wav, 1, 2);
		writeLE(wav, 8, 2);
		wav.write("data".getBytes(StandardCharsets.US_ASCII));
		writeLE(wav, samples.length, 4);
		wav.write(samples);
		return wav.toByteArray();
	}

	private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	/** The provider entry sent last for the domain, else the data file's, as an XML document; null when neither has one. */
	private static String providerXml(String domain) throws IOException {
		String entry = reported.get(domain.toLowerCase());
		if (entry == null) {
			String path = System.getProperty("standin.mailsettings", "stubs/mailsettings.xml");
			Matcher m = PROVIDER.matcher(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			while (entry == null && m.find()) {
				if (m.group(1).equalsIgnoreCase(domain)) {
					entry = m.group();
				}
			}
		}
		return entry == null ? null : "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<providers>\n" + entry + "\n</providers>\n";
	}
}
