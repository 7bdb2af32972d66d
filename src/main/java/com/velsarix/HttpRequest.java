/*
 * Plain mutable holder for one request's URL, range, timeouts and nativePtr.
 */
package com.velsarix;

public class HttpRequest {
    public int connectTimeout;
    public long nativePtr;
    public String range;
    public int readTimeout;
    public String url;
}
