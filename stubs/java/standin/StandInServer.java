package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside web services the app calls, one HTTP server on 127.0.0.1 that the app
 * reaches as its HTTP proxy (http.proxyHost / http.proxyPort), routed on the requested host:
 * sms.ispeech.org: the licence check (?ver=1&serial=) refuses every serial with "-1"; a speech
 * request (?<base64>!! as iSpeech.Lock.playText builds it, ".mp3" optional) is decoded and answered
 * with a WAV clip generated from its text, a tone per character.
 * www.mailsettings.example: /email/retrieve/?email= answers the provider XML of the address's
 * domain from the data file stubs/mailsettings.xml (system property "standin.mailsettings" names
 * another), 404 for a domain it lacks; /email/send is accepted.
 * update.speak.example: the version number it was started with, or last set.
 */
public class StandInServer {

	private static final Pattern PROVIDER = Pattern.compile(
			"<provider\\b[^>]*\\bdomain=\"([^\"]*)\".*?</provider>", Pattern.DOTALL);

	private static HttpServer server;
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
			// started from a daemon thread: its dispatcher thread inherits that and does not keep
			// the JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return server.getAddress().getPort();
	}

	public static void setUpdateVersion(String updateVersion) {
		version = updateVersion;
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
			} else if (host.equals("www.mailsettings.example") && uri.getPath().startsWith("/email/retrieve")) {
				String email = URLDecoder.decode(query.replaceFirst("^email=", ""), "UTF-8");
				String xml = providerXml(email.substring(email.indexOf('@') + 1));
				answer(ex, xml == null ? 404 : 200, "text/xml", xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
			} else if (host.equals("www.mailsettings.example") && uri.getPath().startsWith("/email/send")) {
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

	/** The data file's provider entry for the domain, as an XML document; null when it has none. */
	private static String providerXml(String domain) throws IOException {
		String path = System.getProperty("standin.mailsettings", "stubs/mailsettings.xml");
		Matcher m = PROVIDER.matcher(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(domain)) {
				return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<providers>\n" + m.group() + "\n</providers>\n";
			}
		}
		return null;
	}
}
