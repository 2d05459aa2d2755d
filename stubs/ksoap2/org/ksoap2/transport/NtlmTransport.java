/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry reachable here serves. Written
 * from the app's own calls and shared/pts-service.md; only the members the app uses.
 */
package org.ksoap2.transport;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * HttpTransportSE with Windows domain credentials. The NTLM exchange itself is the JDK's: its
 * HttpURLConnection answers an NTLM challenge with the credentials the Authenticator gives, the
 * user as DOMAIN\\user.
 */
public class NtlmTransport extends HttpTransportSE {

    public NtlmTransport(String url, int timeout) {
        super(url, timeout);
    }

    public void setCredentials(final String user, final String password, final String domain, String workstation) {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String name = domain == null || domain.isEmpty() ? user : domain + "\\" + user;
                return new PasswordAuthentication(name, password.toCharArray());
            }
        });
    }
}
