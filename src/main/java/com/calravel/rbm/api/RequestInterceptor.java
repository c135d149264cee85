/*
 * OkHttp interceptor for station API calls. It first rewrites the URL by each rearrangement rule,
 * then copies the request without both internal headers. Last, it adds Basic Authorization when
 * credentials exist.
 */
package com.calravel.rbm.api;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.calravel.rbm.Credentials;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs station API requests with the user's credentials (Basic auth, unless
 * X-Internal-Authorization says "none") and carries out the X-Internal-Array-Rearrangement rules
 * ("name, join": the repeated query values of name become one comma-separated value). Neither
 * internal header leaves the app.
 */
public class RequestInterceptor implements Interceptor {

    private final Supplier<Credentials> credentialsProvider;

    public RequestInterceptor(Supplier<Credentials> credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        // Each header value is one rule. For example, ?id=1&id=2 with the rule "id, join" becomes
        // ?id=1,2. A bare ?id&id=2 yields [null, 2], and skipNulls turns that into 2.
        for (String rule : request.headers(RbmWebApi.X_INTERNAL_ARRAY_REARRANGEMENT)) {
            String[] parts = rule.split(",");
            String name = parts[0].trim();
            List<String> values = url.queryParameterValues(name);
            // A rule without join, or one naming a parameter absent from the query, leaves the URL
            // unchanged.
            if (parts.length > 1 && "join".equals(parts[1].trim()) && !values.isEmpty()) {
                url = url.newBuilder().removeAllQueryParameters(name)
                        .addQueryParameter(name, Joiner.on(',').skipNulls().join(values)).build();
            }
        }
        Request.Builder builder = request.newBuilder().url(url)
                .removeHeader(RbmWebApi.X_INTERNAL_ARRAY_REARRANGEMENT)
                .removeHeader(RbmWebApi.X_INTERNAL_AUTHORIZATION);
        // A null from the supplier sends the request unsigned.
        Credentials credentials = credentialsProvider.get();
        // The header is read from the original request because the builder has already removed it.
        if (credentials != null && !RbmWebApi.NONE.equals(request.header(RbmWebApi.X_INTERNAL_AUTHORIZATION))) {
            builder.header("Authorization", okhttp3.Credentials.basic(credentials.username, credentials.password));
        }
        return chain.proceed(builder.build());
    }
}
