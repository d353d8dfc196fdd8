// Part of the Cling Android stand-in (see AndroidUpnpServiceConfiguration): jupnp's stream client
// is Jetty-based, this one sends the HTTP requests (descriptors, SOAP) through HttpURLConnection.
package org.fourthline.cling.android;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.transport.spi.AbstractStreamClientConfiguration;
import org.fourthline.cling.transport.spi.StreamClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * GET and POST only (descriptors and control); GENA's SUBSCRIBE/NOTIFY are not supported and
 * answer null. Errors and timeouts answer null, as the StreamClient contract asks.
 */
class URLConnectionStreamClient implements StreamClient<AbstractStreamClientConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(URLConnectionStreamClient.class);

    private final AbstractStreamClientConfiguration configuration;

    URLConnectionStreamClient(ExecutorService executorService) {
        configuration = new AbstractStreamClientConfiguration(executorService) {
        };
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage message) throws InterruptedException {
        UpnpRequest request = message.getOperation();
        if (request.getMethod() != UpnpRequest.Method.GET && request.getMethod() != UpnpRequest.Method.POST) {
            log.info("Not supported by this stream client: " + request);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.getURI().toURL().openConnection();
            connection.setRequestMethod(request.getHttpMethodName());
            // The timeout is enforced only by these socket timeouts, and the executor given to the
            // constructor runs no request, whereas jupnp's AbstractStreamClient runs each request
            // on that executor and stops waiting after getTimeoutSeconds.
            connection.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
            connection.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
            connection.setUseCaches(false);
            if (!message.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
                connection.setRequestProperty("User-Agent",
                        configuration.getUserAgentValue(message.getUdaMajorVersion(), message.getUdaMinorVersion()));
            }
            for (Map.Entry<String, List<String>> header : message.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (message.hasBody()) {
                byte[] body = message.getBodyType() == UpnpMessage.BodyType.STRING
                        ? message.getBodyString().getBytes(charset(message))
                        : message.getBodyBytes();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status == -1) {
                log.warn("No valid HTTP response from " + request.getURI());
                return null;
            }
            StreamResponseMessage response = new StreamResponseMessage(
                    new UpnpResponse(status, connection.getResponseMessage()));
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) headers.put(header.getKey(), header.getValue());
            }
            response.setHeaders(new UpnpHeaders(headers));
            byte[] body = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (body != null && body.length > 0) {
                // Any non-empty body is stored as characters whatever its Content-Type, while
                // jupnp's clients keep a body whose type is not text as bytes.
                response.setBodyCharacters(body);
            }
            return response;
        } catch (IOException | RuntimeException e) {
            if (Thread.interrupted()) throw new InterruptedException();
            log.warn("HTTP request failed: " + request + ": " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String charset(UpnpMessage<?> message) {
        String charset = message.getContentTypeCharset();
        return charset != null ? charset : "UTF-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return null;
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Empty here, since sendRequest disconnects every connection it opens, while jupnp's
     * Jetty-based client stops its HttpClient in stop().
     */
    @Override
    public void stop() {
    }

    @Override
    public AbstractStreamClientConfiguration getConfiguration() {
        return configuration;
    }
}
