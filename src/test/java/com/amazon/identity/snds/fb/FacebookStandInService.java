package com.amazon.identity.snds.fb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * FacebookSSOService reaching an in-memory Facebook through openConnection. Requests are logged as
 * "path?body"; the device token "expired" is refused with code 190.
 */
public class FacebookStandInService extends FacebookSSOService {
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    public static final String DESCRIPTION = "post on your timeline";

    @Override
    HttpsURLConnection openConnection(final String urlStr) throws java.net.MalformedURLException {
        return new HttpsURLConnection(new URL(urlStr)) {
            private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

            @Override
            public OutputStream getOutputStream() {
                return mBody;
            }

            @Override
            public InputStream getInputStream() {
                final String body = mBody.toString(StandardCharsets.UTF_8);
                REQUESTS.add(url.getPath() + "?" + body);
                final String answer = url.getPath().endsWith("grantextendedpermission") ? "true"
                        : url.getPath().endsWith("getandroiddescription") ? "\"" + DESCRIPTION + "\""
                        : body.contains("access_token=expired&") ? "{\"error\":{\"code\":190,\"message\":\"expired\"}}"
                        : "{\"expires_in\":3600}";
                return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }
        };
    }
}
