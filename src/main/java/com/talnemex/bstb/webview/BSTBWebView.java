/*
 * WebView subclass with a lazily created singleton and helpers that post history and load requests
 * to the UI thread. Both helpers act on activity.getWebView() rather than on the instance they are
 * called on.
 */
package com.talnemex.bstb.webview;

import android.content.Context;
import android.webkit.WebView;

import com.talnemex.bstb.BSTBActivity;
import com.talnemex.bstb.JNIJavaRequest;

public class BSTBWebView extends WebView {
	private static BSTBWebView mInstance;
	
	private static String TAG = "BSTBWebView";
	public long mWebViewMenu = 0;
	
	public BSTBWebView(Context context){
		super(context);
	}
	
	 public static synchronized BSTBWebView getInstance(Context context) {
		   if (mInstance == null) {
			      mInstance = new BSTBWebView(context);
			   }
		   return mInstance;
	 }	
	 
	 public void goBackAsync(final BSTBActivity activity, final JNIJavaRequest req){
		 activity.runOnUiThread(new Runnable() {
			 @Override
		    public void run() {
				// Goes back one entry only when history allows a move of two steps back; otherwise
				// the failure is reported through req.onFail.
				if (activity.getWebView().canGoBackOrForward(-2)) {
					activity.getWebView().goBack();
				}
			 	else {
			 		req.onFail();
				}
			} 
		 });
		 
	 }
	 
	 private final native void CanGoBackCallback(boolean canGo);
	
	public void loadUrlAsync(final BSTBActivity activity, final String url){
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	activity.getWebView().loadUrl(url);
			 }
			 
		 });	
	}
}
