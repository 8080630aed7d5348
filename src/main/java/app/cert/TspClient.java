/*
 * Talks to a signing server over HTTPS with JSON bodies. The constructor registers a job by
 * POSTing application details and stores the returned configuration in public fields. Then
 * submitCertificate posts the certificate and appends the server's signature methods and hashes to
 * caller lists, and submitSignatures posts the signatures. cancel sends a DELETE. submitSignatures
 * and cancel set sent, which abortIfNotSent checks. Every request passes through send, which
 * builds the URL from a host system property, uses one shared TLSv1.2 socket factory and hands the
 * response to a handler.
 */
package app.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.smartcardio.ATR;

import lombok.SneakyThrows;

public final class TspClient {
	private static final Log log = Log.forCallingClass();

	/**
	 * Built once when the class loads; if no TLSv1.2 context exists, class initialization fails.
	 * The null key managers mean no client certificate is offered.
	 */
	private static final SSLSocketFactory socketFactory;
	static {
		try {
			var context = SSLContext.getInstance("TLSv1.2");
			context.init(null, new TrustManager[] {TrustStore.getInstance().createTrustManager()}, null);
			socketFactory = context.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new RuntimeException(e);
		}
	}

	public enum FailureReason {
		TIMEOUT, UNREACHABLE_DEVICE, SYSTEM_ERROR;
		/**
		 * Derived from the constant name by StringUtils.toCamelCase and sent by cancel as the
		 * reason query value.
		 */
		String code = StringUtils.toCamelCase(name());
	}

	private final String baseUrl;
	/**
	 * Set only after a successful signature submission or cancel; abortIfNotSent reads it.
	 */
	public boolean sent;

	public TspClient(String job, String appName, String appVersion) {
		// This property is JVM-wide and affects every later connection in the process.
		System.setProperty("java.net.useSystemProxies", "true");

		// An optional "prefix:" part selects the path segment in front of /rest-pub/
		final int colon = job.indexOf(':');
		// "abc" gives "/rest-pub/abc" and "x:abc" gives "/x/rest-pub/abc"; ":abc" has its colon at
		// index 0, so the result is "/rest-pub/:abc".
		baseUrl = colon <= 0 ? "/rest-pub/" + job
				: "/" + job.substring(0, colon) + "/rest-pub/" + job.substring(colon + 1);
		// The constructor performs the network call, so any failure in send propagates and no
		// client is created.
		send(baseUrl, "POST", stream -> {
			try (final JsonGenerator generator = Json.createGenerator(stream)) {
				generator.writeStartObject()
						.write("appName", appName)
						.write("appVersion", appVersion)
						.write("os", OsType.currentOs())
						.write("arch", OsType.currentArch())
						.writeEnd();
			}
		}, this::applyConfig);
	}

	/**
	 * Filled by applyConfig during construction; absent keys leave false or null.
	 */
	public boolean forAuth;
	public String dialogTitle;
	public String dialogMessage;
	public Locale dialogLocale;
	public String testKeyStoreFile;
	public String testKeyStoreName;
	public String testKeyStorePin;

	private void applyConfig(Response response) throws IOException {
		checkStatus(response);
		try (final InputStream stream = response.openStream()) {
			final JsonReader reader = Json.createReader(stream);
			final JsonObject config = reader.readObject();
			// A missing "dialog" or "testKeyStore" object leaves those fields untouched, and a
			// missing language leaves dialogLocale null.
			forAuth = config.getBoolean("forAuth", false);
			final JsonObject dialog = config.getJsonObject("dialog");
			if (dialog != null) {
				dialogTitle = dialog.getString("title", null);
				dialogMessage = dialog.getString("message", null);
				final String language = dialog.getString("language", null);
				if (language != null)
					dialogLocale = Locale.forLanguageTag(language);
			}
			final JsonObject keyStore = config.getJsonObject("testKeyStore");
			if (keyStore != null) {
				testKeyStoreFile = keyStore.getString("file", null);
				testKeyStoreName = keyStore.getString("name", null);
				testKeyStorePin = keyStore.getString("pin", null);
			}
		}
	}

	/**
	 * sigAlg and hash are appended to and never cleared, so they must be mutable; on a parse
	 * failure they may be partly filled.
	 */
	public final void submitCertificate(X509Certificate certificate, ATR atr, List<XmlSignatureMethod> sigAlg, List<byte[]> hash) throws IOException {
		final String encodedCert;
		try {
			encodedCert = StringUtils.encodeBase64(certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			// The encoding failure is rethrown without its cause.
			throw new IllegalArgumentException();
		}

		send(baseUrl + "/cert", "POST", stream -> {
			try (final JsonGenerator generator = Json.createGenerator(stream)) {
				generator.writeStartObject();
				generator.write("cert", encodedCert);
				if (atr != null)
					generator.write("atr", StringUtils.toHex(atr.getBytes()));
				else
					generator.writeNull("atr");
				generator.writeEnd();
			}
		}, response -> {
			checkStatus(response);
			try (final InputStream stream = response.openStream();
					final JsonReader reader = Json.createReader(stream)) {
				final JsonObject result = reader.readObject();
				try {
					// A missing array gives null and fails here, and a non-string element fails in
					// jsonString. Either way the whole response is logged before the error is
					// rethrown.
					result.getJsonArray("sigAlg")
							.forEach(value -> sigAlg.add(XmlSignatureMethod.fromJcaName(jsonString(value))));
					result.getJsonArray("hash")
							.forEach(value -> hash.add(StringUtils.decodeBase64(jsonString(value))));
				} catch (Throwable t) {
					log.severe("Failed to parse: " + result);
					throw t;
				}
			}
		});
	}

	public final void submitSignatures(List<byte[]> signatures) {
		send(baseUrl + "/sig", "POST", stream -> {
			try (JsonGenerator generator = Json.createGenerator(stream)) {
				generator.writeStartObject().writeStartArray("sig");
				signatures.forEach(signature -> generator.write(StringUtils.encodeBase64(signature)));
				generator.writeEnd().writeEnd();
			}
		}, response -> {
			checkStatus(response);
			sent = true;
		});
	}

	public final void cancel(FailureReason reason) throws IOException {
		final String url;
		if (reason != null)
			url = baseUrl + "?reason=" + reason.code;
		else
			url = baseUrl;
		send(url, "DELETE", null, response -> {
			// 404 also counts as done, so cancelling a job the server no longer has still sets
			// sent.
			if (!response.isSuccess() && response.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND)
				throw new IOException("HTTP Status " + response.getStatusCode());
			sent = true;
		});
	}

	public final void abortIfNotSent() throws IOException {
		if (!sent)
			cancel(FailureReason.SYSTEM_ERROR);
	}

	/**
	 * Any path on the same host; the stream is closed once the consumer returns.
	 */
	public static void get(String url, Consumer<InputStream> consumer) throws IOException {
		send(url, "GET", null, response -> {
			checkStatus(response);
			try (InputStream stream = response.openStream()) {
				consumer.accept(stream);
			}
		});
	}

	@SneakyThrows
	private static void send(String url, String method, StreamWriter contentWriter, ResponseHandler handler) {
		final URLConnection urlConnection = buildUrl(url).openConnection();
		if (urlConnection instanceof HttpsURLConnection) {
			final HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
			try {
				connection.setSSLSocketFactory(socketFactory);
				// Ten-second limits on both connecting and each read.
				connection.setConnectTimeout(10_000);
				connection.setReadTimeout(10_000);
				connection.setUseCaches(false);
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestMethod(method);
				if (contentWriter != null) {
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setDoOutput(true);
					try (OutputStream outputStream = connection.getOutputStream()) {
						contentWriter.writeTo(outputStream);
					}
				}
				// Sends the request and reads the status; the status is captured here so the
				// anonymous Response can return it.
				int statusCode = connection.getResponseCode();
				final Response response = new Response() {
					@Override
					public int getStatusCode() {
						return statusCode;
					}

					@Override
					public InputStream openStream() throws IOException {
						// HttpURLConnection throws on error statuses here, which is why handlers
						// call checkStatus before opening.
						InputStream inputStream = connection.getInputStream();
						if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
							inputStream = new GZIPInputStream(inputStream);
						return inputStream;
					}
				};
				if (handler != null)
					handler.handle(response);
				else
					checkStatus(response);
			} finally {
				// Runs after the handler, so the response body must be fully consumed inside the
				// handler.
				connection.disconnect();
			}
		} else {
			// buildUrl always uses the https scheme, so this branch is reached only if the
			// connection is not HttpsURLConnection.
			throw new IllegalStateException();
		}
	}

	private static URL buildUrl(String path) {
		final URI uri;
		try {
			final int query = path.indexOf('?');
			// The host comes from "signa.server" and defaults to "signing.example". "/a?reason=x"
			// becomes path "/a" and query "reason=x"; this URI constructor quotes illegal
			// characters.
			uri = new URI("https", System.getProperty("signa.server", "signing.example"),
					query < 0 ? path : path.substring(0, query), query < 0 ? null : path.substring(query + 1), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		try {
			return uri.normalize().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@FunctionalInterface
	interface ResponseHandler {
		void handle(Response response) throws IOException;
	}

	interface Response {
		int getStatusCode();

		InputStream openStream() throws IOException;

		default boolean isSuccess() {
			// Any 2xx counts: 204 / 100 is 2, but 301 gives 3.
			return getStatusCode() / 100 == 2;
		}
	}

	private static void checkStatus(Response response) throws IOException {
		if (!response.isSuccess())
			throw new IOException("HTTP Status " + response.getStatusCode());
	}

	private static String jsonString(JsonValue value) {
		return ((JsonString) value).getString();
	}
}
