/*
 * Wraps a remote web game in a WebView that native buttons drive and whose login is handed to the
 * Facebook SDK. onCreate sets up the view and wires five buttons, each calling the page's
 * menuLoader function. It then loads BASEURL with a device id and version numbers.
 * shouldOverrideUrlLoading catches the connect-dialog URL and starts a Facebook logout and
 * reauthorization. LoginDialogListener then fetches the user id off the UI thread and reloads the
 * game with it. The facebook and udid fields are shared between these steps, so login only works
 * once onCreate has set udid.
 */
package com.galreto.android.villains;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class Villains extends Activity {
    
     /**
      * Created anew on each connect-dialog navigation and read later by LoginDialogListener, so it
      * is null until that navigation happens.
      */
     private Facebook		facebook;
     /**
      * Set once in onCreate and appended to both the first load URL and the post-login URL.
      */
     private String		udid;
     private ImageButton	homeButton,missionsButton,battleButton,itemsButton,empireButton;
     private static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream", "offline_access"};
     public static final String	APP_ID = "YOUR_FACEBOOK_APP_ID";
     public static final String BASEURL = "https://villains.game.example/";
	 public WebView web;
	 ProgressDialog myProgressDialog = null;
	 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        web = findViewById(R.id.webView);
        final ImageView splash = findViewById(R.id.splashScreen);
        
        // Settings
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setPluginsEnabled(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.getSettings().setSupportZoom(false);
        web.setVerticalScrollBarEnabled(true);
        web.setVerticalScrollbarOverlay(true);
        web.setHorizontalScrollBarEnabled(false);        
        
        
        web.setWebViewClient(new WebViewClient() {
        	@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
        		// Matching by prefix means any query string after the connect path still starts
        		// login, and returning true keeps the WebView from loading that URL itself.
        		if (url.startsWith(BASEURL+"android_connect_dialog")) {
        			facebook = new Facebook();
        	        
        			// logout and reauthorize to get ufid param
        			try {
        				// Logout failures are only printed, and authorization below still runs.
        				facebook.logout(web.getContext());
        			} catch (MalformedURLException e) {
        				e.printStackTrace();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        			
    	        	facebook.authorize(web.getContext(),APP_ID,PERMISSIONS,new LoginDialogListener());
    	        	return true;
        		
        		} else if (url.startsWith("market://")) {
        		
        			// Store links go to another activity, and the WebView is sent back to BASEURL
        			// without the udid and version parameters instead of staying on the link.
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        	    	Villains.this.startActivity(intent);
        	    	view.loadUrl(BASEURL);
        	    	return true;
        	  
        		}
        		
        		
        		// false lets the WebView load every other URL itself.
        		return false;
        	}
        	public void onPageFinished(WebView view, String url) {
        		// Runs after every page load, not just the first, so later loads repeat these same
        		// calls.
        		web.setVisibility(View.VISIBLE);
        		web.requestFocus();
        		
        		// remove the splash screen
        		splash.setVisibility(View.GONE);
        	}

        });      
        
        
        // setup navigation buttons
        homeButton = this.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Runs the current page's own menuLoader function rather than navigating, so it
                // relies on the game script already being loaded.
                web.loadUrl("javascript:menuLoader('home')");
            }
        });
        
        missionsButton = this.findViewById(R.id.missionsButton);
        missionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                web.loadUrl("javascript:menuLoader('missions')");
            }
        });
        
        battleButton = this.findViewById(R.id.battleButton);
        battleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                web.loadUrl("javascript:menuLoader('battle')");
            }
        });
        
        itemsButton = this.findViewById(R.id.itemsButton);
        itemsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                web.loadUrl("javascript:menuLoader('items')");
            }
        });
        
        empireButton = this.findViewById(R.id.empireButton);
        empireButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                web.loadUrl("javascript:menuLoader('empire')");
            }
        });
        
        
        // Pass udid, os version and app version for loading the game         
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getDeviceId can throw SecurityException. The exception is swallowed, which leaves
            // udid null for the fallback below.
            udid = tManager.getDeviceId();
        } catch (SecurityException e) {
        }
        if (udid == null) udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // Load the game's front page
        web.loadUrl(BASEURL+"?udid="+udid+"&android_app_version="+getVersionCode()+"&android_sdk_version="+Build.VERSION.SDK);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Returns the manifest versionCode, or 0 if the package lookup fails.
     */
    public int getVersionCode() {
    	int v = 0;
    	try {
	    	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	v = pinfo.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	return v;
    }


    private final class LoginDialogListener implements Facebook.DialogListener {
    	public void onComplete(Bundle values) {	
    		// The /me request does network I/O, so it runs on a new thread; the values bundle
    		// passed to onComplete is not used.
    		new Thread() { public void run() {
    		
    		String ufid="";
    		
	        // Retrieve ufid from facebook.request
	        try {
	        	String result = facebook.request("/me");
	        	// For a reply such as {"id":"123","name":"x"}, start is 1 and middle is 1+6=7. end
	        	// is the next quote at 10, so ufid becomes "123".
	        	int start = result.indexOf("\"id\":\"");
	        	int middle = start+("\"id\":\"").length();
	        	int end = result.indexOf("\"",middle);
	        	// If the id key is absent, start is -1 and ufid stays empty, so the game URL still
	        	// loads with an empty ufid.
	        	if (start >= 0) ufid = result.substring(middle,end);
	        } catch (MalformedURLException e) {
	             e.printStackTrace();
	        } catch (IOException e) {
	             e.printStackTrace();
	        }
	        final String url = BASEURL+"?ufid="+ufid+"&udid="+udid;
	        // The WebView is only touched on the UI thread, so the load is posted back to it from
	        // this worker thread.
	        web.post(new Runnable() { public void run() { web.loadUrl(url); } });
    		} }.start();
    	}

		/**
		 * Errors and cancellation are ignored, so nothing reloads and the game stays on its
		 * current page.
		 */
		public void onFacebookError(FacebookError e) {}
        public void onError(DialogError e) {}
        public void onCancel() {}
    }

}
