/*
 * Stand-in for the xUtils request parameters (com.lidroid.xutils), which no registry here serves:
 * query-string parameters, form body parameters and multipart file parameters.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private final StringBuilder query = new StringBuilder();
    private final StringBuilder body = new StringBuilder();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public void addQueryStringParameter(String name, String value) {
        query.append('&').append(encode(name)).append('=').append(encode(value == null ? "" : value));
    }

    public void addBodyParameter(String name, String value) {
        body.append('&').append(encode(name)).append('=').append(encode(value == null ? "" : value));
    }

    public void addBodyParameter(String key, File file) {
        fileParams.put(key, file);
    }

    /** The encoded parameters to append to url: after '&' when it has a query already, else after '?'. */
    public String toQueryString(String url) {
        if (query.length() == 0) {
            return "";
        }
        return (url.contains("?") ? "&" : "?") + query.substring(1);
    }

    /** The encoded form body parameters, or "" when there are none. */
    public String getBodyString() {
        return body.length() == 0 ? "" : body.substring(1);
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
