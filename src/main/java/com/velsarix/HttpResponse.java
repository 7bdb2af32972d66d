/*
 * Plain mutable holder for response results, with defaults of responseCode -1, connectTime 0 and
 * null strings.
 */
package com.velsarix;

public class HttpResponse {
    public int responseCode = -1;
    public int connectTime = 0;
    public String contentType = null;
    public String redirectedUrl = null;
}
