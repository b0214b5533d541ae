/* Stand-in for the xUtils request (com.lidroid.xutils), which no registry here serves: its methods. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
