/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry reachable here serves. Written
 * from the app's own calls and shared/pts-service.md; only the members the app uses.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs the envelope to the service URL with its SOAPAction and puts the reply into the envelope.
 * The timeout (ms) covers connecting and each read; a timeout throws SocketTimeoutException. A
 * SOAP fault or an HTTP error status throws an IOException.
 */
public class HttpTransportSE {

    protected final String mUrl;
    protected final int mTimeout;

    public HttpTransportSE(String url, int timeout) {
        mUrl = url;
        mTimeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // A SOAP fault comes with an error status and an XML body that says more than the status
            if (status < 400 || (in != null && String.valueOf(connection.getContentType()).contains("xml"))) {
                try (InputStream reply = in) {
                    envelope.parse(reply);
                }
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }
}
