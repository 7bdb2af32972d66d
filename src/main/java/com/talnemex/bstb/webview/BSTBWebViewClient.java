/*
 * Singleton WebViewClient whose URL loading decisions are made by native code from the BSTB
 * library, loaded when the class is initialised.
 */
package com.talnemex.bstb.webview;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BSTBWebViewClient extends WebViewClient {
	
	private static BSTBWebViewClient mInstance;
	private static String TAG = "BSTBWebViewClient";
	
	static {
        System.loadLibrary("BSTB");
    }
	
	public static synchronized BSTBWebViewClient getInstance() {
		   if (mInstance == null) {
			      mInstance = new BSTBWebViewClient();
			   }
		   return mInstance;
	 }
		
	// native check whether the URL may be loaded in this view
	private final native boolean CheckUrl(String url);
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	   	// Returning false lets the WebView load the URL itself, so only URLs that CheckUrl accepts
	   	// are loaded.
	   	return !CheckUrl(url);
	}
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
	      // Any SSL error cancels the request, whatever its type.
	      handler.cancel();              
	}
}
