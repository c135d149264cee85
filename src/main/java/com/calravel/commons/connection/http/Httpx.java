/*
 * Wraps OkHttp behind one shared, lazily built client and a fluent request builder. Requests start
 * from newOkRequest, which adds the User-Agent from Config.GLOBAL when set, and calls go through
 * executeRequest, which logs the request and status and runs the call through Firebase
 * Performance's OkHttp wrapper. The security methods and modifyClient build a changed copy of the
 * shared client and swap the static reference, so clients fetched earlier keep their old settings.
 */
package com.calravel.commons.connection.http;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.calravel.commons.android.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Pair;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

public class Httpx {

    private static final String TAG = "Httpx";

    /** @noinspection NotNullFieldNotInitialized*/
    private static OkHttpClient sClient;

    /**
     * E.g. MEDIA_TYPE_JSON is parsed from "application/json; charset=UTF-8".
     */
    public static final MediaType
        MEDIA_TYPE_XML = mtUtf8("application/xml"),
        MEDIA_TYPE_JSON = mtUtf8("application/json");

    /**
     * Process-wide settings: userAgent, when non-null, goes on every new request; readTimeout, in
     * milliseconds, is read only when the default client is first built.
     */
    public static class Config {
        public static final Config GLOBAL = new Config();
        public String userAgent;
        public long
            readTimeout = 10000;
    }

    /**
     * The caller must close the stream; non-2xx responses are returned like any other.
     */
    public static InputStream getInputStream(String url) throws IOException {
        return get(url).byteStream();
    }

    /**
     * Returns the body whatever the status; closing it is how the caller releases the connection.
     */
    public static ResponseBody get(String url) throws IOException {
       return executeRequest(getClient(),
               newOkRequest()
               .url(url).build()).body();
    }

    /**
     * Blocks until headers arrive and throws IOException on network failure but not on HTTP error
     * codes; the caller must close the Response.
     */
    public static Response executeRequest(OkHttpClient $client, Request request) throws IOException  {
        Log.d(TAG, "executeRequest() called with: request = [" + request + "]");
        var response = FirebasePerfOkHttpClient.execute($client.newCall(request));
        Log.d(TAG, "executeRequest: status code:" + response.code() + "; " + response.message());
        return response;
    }

    /**
     * A malformed URL string makes OkHttp throw IllegalArgumentException here.
     */
    public static Httpx.Builder request(String url) {
        return new Builder()
                .url(url);
    }

    public static Httpx.Builder request(HttpUrl url) {
        return new Builder().url(url);
    }

    public static Request.Builder newOkRequest() {
        return configure(new Request.Builder());
    }

    /**
     * addHeader appends, so a later User-Agent added the same way gives two values.
     */
    private static Request.Builder configure(Request.Builder $) {
        if (Config.GLOBAL.userAgent != null) {
            $.addHeader("User-Agent", Config.GLOBAL.userAgent);
        }

        return $;
    }

    /**
     * Try-with-resources closes the response on every path. A 404 gives null without reading the
     * body, and a timeout or bad URL is logged and also gives null.
     */
    public static String getStringQuietly(String url) {
        try (var response = executeRequest(getClient(),
                    newOkRequest()
                            .url(url)
                            .build())) {
            
            return response.isSuccessful()
                    ? response.body().string()
                    : null;
        } catch (Exception e) {
            Log.i(TAG, "getStringQuietly: error occurs during http(s) call processing", e);
            return null;
        }
    }

    /**
     * Unlike getStringQuietly, error responses are read too.
     */
    public static String getString(String url) throws IOException {
        return get(url).string();
    }

    public static class Builder {
        /**
         * Built along with the Builder, so it takes the User-Agent set in Config.GLOBAL at that
         * moment.
         */
        private final Request.Builder okRequest = Httpx.newOkRequest();

        private boolean mWithLogs;

        public Builder url(String url) {
            okRequest.url(url);
            return this;
        }

        public Builder url(HttpUrl url) {
            okRequest.url(url);
            return this;
        }

        public Builder post(MediaType mediaType, String data) {
            okRequest.post(RequestBody.create(mediaType, data));
            return this;
        }

        /**
         * An empty POST body with no Content-Type.
         */
        public Builder post() {
            return post(RequestBody.create(null, new byte[0]));
        }

        public Builder post(RequestBody body) {
            okRequest.post(body);
            return this;
        }

        public Builder put(MediaType mediaType, String data) {
            okRequest.put(RequestBody.create(mediaType, data));
            return this;
        }

        public Builder head() {
            okRequest.head();
            return this;
        }

        /**
         * Appends: an existing header of that name stays, so both values are sent; header and
         * headers replace instead.
         */
        public Builder addHeader(String name, String value) {
            okRequest.addHeader(name, value);
            return this;
        }

        public Builder addHeaders(Map<String, String> headers) {
            for (var entry : headers.entrySet())
                okRequest.addHeader(entry.getKey(), entry.getValue());

            return this;
        }
    
        public Builder header(String name, String value) {
            okRequest.header(name, value);
            return this;
        }
    
        public Builder headers(Map<String, String> headers) {
            for (var entry : headers.entrySet())
                okRequest.header(entry.getKey(), entry.getValue());
            
            return this;
        }
    
        /** Add basic auth header
         * @see okhttp3.Credentials for credentials builder
         */
        public Builder authBasic(String username, String password) {
            return addHeader("Authorization",
                    Credentials.basic(username, password));
        }
    
        /**
         * Expects an encoded value as from Credentials.basic; calling authBasic twice leaves two
         * Authorization headers.
         */
        public Builder authBasic(String basicCredentials) {
            return addHeader("Authorization", basicCredentials);
        }
    
        public Builder removeAllHeaders() {
            // Also drops the User-Agent added by newOkRequest.
            okRequest.headers(new Headers
                    .Builder()
                    .build());
            
            return this;
        }
    
        public Builder removeHeader(String name) {
            okRequest.removeHeader(name);
            return this;
        }
    
        /**
         * Leaves exactly one header named name, holding newValue.
         */
        public Builder replaceHeader(String name, String newValue) {
            okRequest.removeHeader(name);
            okRequest.header(name, newValue);
            
            return this;
        }
        
        /**
         * Builds the request from the builder's current state each time, so one Builder can run
         * repeatedly.
         */
        public Response execute() throws IOException {
            OkHttpClient client;
    
            if (mWithLogs) {
                // This logging client shares the global client's connection pool and is not
                // stored, so sClient is unchanged.
                client = Httpx.getClient()
                        .newBuilder()
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                        .build();
            }
            else {
                client = Httpx.getClient();
            }
    
            return Httpx.executeRequest(client, okRequest.build());
        }

        public Builder withLogs() {
            mWithLogs = true;
            return this;
        }
    }

    /**
     * Any setting besides the read timeout stays at OkHttp's default.
     */
    private static OkHttpClient createDefaultClient() {
        var builder = new OkHttpClient.Builder();

        builder.readTimeout(Config.GLOBAL.readTimeout, TimeUnit.MILLISECONDS);

        return builder.build();
    }

    /**
     * OkHttpClient calls this after a 401 response; the request is retried once with the
     * credentials, and a 401 to them goes back to the caller.
     */
    public static class BasicAuthenticator implements Authenticator {
        private final String mUsername, mPassword;

        public BasicAuthenticator(String username, String password) {
            mUsername = username;
            mPassword = password;
        }
        
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            var credential = Credentials.basic(mUsername, mPassword);
            // Compares the exact header string, so a request carrying other credentials is retried
            // with these.
            if (credential.equals(response.request().header("Authorization"))) {
                return null;
            }
            
            return response
                    .request()
                    .newBuilder()
                    .header("Authorization", credential)
                    .build();
        }
    }

    private static MediaType mtUtf8(String mediaType) {
        return MediaType.parse(mediaType + "; charset=UTF-8");
    }

    // region Security

    public static void installBasicAuthenticator(String username, String password) {
       // Only requests made through getClient afterwards are affected; credentials are sent after
       // a 401 challenge, not up front.
       setClient(getClient().newBuilder()
                .authenticator(new BasicAuthenticator(username, password))
                .build());
    }

    public static void uninstallBasicAuthenticator() {
        setClient(getClient().newBuilder()
                .authenticator(Authenticator.NONE)
                .build());
    }

    /**
     * Takes the socket factory, trust manager and hostname verifier from Httpxs.unsecured; if
     * building the SSL context fails, the stack trace is printed and the client is left as it was.
     */
    public static void installSslGag() {
        try {
            Pair<SSLSocketFactory, X509TrustManager> sslSocketFactory = Httpxs.unsecured.socketFactory();
            setClient(getClient().newBuilder()
                    .sslSocketFactory(sslSocketFactory.getFirst(), sslSocketFactory.getSecond())
                    .hostnameVerifier(Httpxs.unsecured.naiveHostnameVerifier())
                    .build());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    // endregion

    public static OkHttpClient getClient() {
        // Reading the field once keeps the null check and the return on the same value.
        var client = sClient;
        
        if (client == null) {
            client = createDefaultClient();
            sClient = client;
        }
        
        return client;
    }

    /**
     * Example: modifyClient(b -> b.readTimeout(30, TimeUnit.SECONDS)) changes the timeout for
     * later getClient calls only.
     */
    public static void modifyClient(Consumer<OkHttpClient.Builder> modifier) {
        var newBuilder = getClient().newBuilder();
        modifier.accept(newBuilder);
        // newBuilder may be modified by modifier function
        sClient = newBuilder.build();
    }

    private static void setClient(OkHttpClient $client) {
        sClient = $client;
    }
}
