package com.calravel.pma.feature.registration.data;

import com.calravel.commons.connection.http.Httpx;
import com.calravel.pma.feature.registration.entity.FormConfig;
import com.calravel.pma.feature.registration.entity.FormData;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmRequestErrorException;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The station API's user accounts: a station's registration form, registering a user and the
 * state of the user's account, and its deletion.
 */
public final class RbmAccountApi {

    private RbmAccountApi() {
    }

    /** The form the station asks its listeners to register with, or null when it asks for none. */
    public static FormConfig registrationForm(int stationId) throws Exception {
        try (Response response = Httpx.request(RbmApi.config.baseUrl + "/v2/stations/" + stationId + "/registration.xml").execute()) {
            // 404 means the station asks for no form. Other failures are thrown by body().
            if (response.code() == 404) return null;
            // Non-strict: elements that FormConfig doesn't map are ignored.
            return new Persister().read(FormConfig.class, body(response), false);
        }
    }

    /**
     * Registers a user of the station; with no data the server makes an anonymous user. Returns
     * the login that the server gave the user.
     */
    public static Credentials register(int stationId, FormData data) throws Exception {
        // station_id is always sent. With no data the user fields are left out, so the server
        // makes an anonymous user.
        FormBody.Builder form = new FormBody.Builder().add("station_id", String.valueOf(stationId));
        if (data != null) {
            form.add("first_name", data.getFirstName()).add("last_name", data.getLastName())
                    .add("email", data.getEmail()).add("password", data.getPassword());
        }
        try (Response response = Httpx.request(RbmApi.config.baseUrl + "/v2/users.xml").post(form.build()).execute()) {
            String xml = body(response);
            // Either part is null when the reply lacks its tag.
            return new Credentials(tag(xml, "login"), tag(xml, "password"));
        }
    }

    /**
     * The status of the user's account: active, deleting or deleted. A refused login throws
     * AuthenticationException: the shared client's authenticator, which would send the same login
     * again, is left out.
     */
    public static String accountStatus(String login, String password) throws Exception {
        return tag(account(login, password, false), "status");
    }

    /** The login of the user's account as the station API knows it. */
    public static String accountLogin(String login, String password) throws Exception {
        return tag(account(login, password, false), "login");
    }

    /**
     * Asks the station API to delete the user's account. The API deletes it in its own time: the
     * account's status is "deleting" until it is "deleted".
     */
    public static void deleteAccount(String login, String password) throws Exception {
        account(login, password, true);
    }

    private static String account(String login, String password, boolean delete) throws Exception {
        // A copy of the shared client without its authenticator. A 401 reaches body() as
        // AuthenticationException instead of being retried.
        OkHttpClient client = Httpx.getClient().newBuilder().authenticator(Authenticator.NONE).build();
        Request.Builder request = Httpx.newOkRequest().url(RbmApi.config.baseUrl + "/v2/account.xml")
                .header("Authorization", okhttp3.Credentials.basic(login, password));
        // The delete goes to the same URL; its reply body is returned but unused.
        if (delete) request.delete();
        try (Response response = Httpx.executeRequest(client, request.build())) {
            return body(response);
        }
    }

    private static String body(Response response) throws Exception {
        // Read before the status checks so that errors can carry the server's message. A missing
        // body counts as empty.
        String text = response.body() == null ? "" : response.body().string();
        // 401 is a refused login and 422 rejected data. The message is null when the reply has no
        // error tag.
        if (response.code() == 401) throw new AuthenticationException(tag(text, "error"));
        if (response.code() == 422) throw new RbmRequestErrorException(tag(text, "error"));
        // E.g. "HTTP 500 " followed by the request URL.
        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + response.request().url());
        return text;
    }

    private static String tag(String xml, String name) {
        // First match only, no attributes: "<login>u1</login>" gives "u1", "<login></login>" gives
        // "", and a missing or self-closing tag gives null.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
