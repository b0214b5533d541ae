/* Stand-in for the xUtils exception (com.lidroid.xutils), which no registry here serves. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpException(Throwable cause) {
        super(cause);
    }
}
