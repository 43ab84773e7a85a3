/*
 * Hosts a WebView on the current gateway site and handles sign-out, adding apps and downloading
 * attachments. onCreate registers a sign-out receiver, uses reflection to swap a pinning trust
 * manager into the platform's default SSL parameters, and sets up the WebView. onResume reads the
 * "url" extra, copies CCC's extended cookies into CookieManager and loads the page.
 * CustomWebViewClient turns login redirects into a session-expired prompt and re-copies the
 * cookies on each gateway navigation. Three AsyncTasks do sign-out, URL untranslation and
 * downloads; each is paired with a progress dialog whose back key cancels it. The static url field
 * is shared by every instance and survives through saved instance state.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.velrino.nemo.CCC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class WebViewScreen extends Activity implements DownloadListener
{
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog switches on them to build the
	 * matching ProgressDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int PROGRESS_DIALOG_VERIFYING = 1;
	private static final int PROGRESS_DIALOG_DOWNLOADING = 3;
	private ProgressDialog mProgressDialog = null;
	private WebView mWebView = null; 
	/**
	 * Static, so every instance of this screen shares it; it is set from the launching intent,
	 * from saved state or from the WebView's current page.
	 */
	private static String url = null;
	/**
	 * Holds the list most recently fetched from CCC; each entry is decoded as a UTF-8 cookie
	 * string before it is handed to CookieManager or sent as a request header.
	 */
	Collection<byte[]> cookies = null;
    private CCC mCcc = null;
    String mBase = "https://portal.example";
    private SignOutTask mSignOutTask = null;
    private UnTranslateAppTask mUnTranslateAppTask = null;
    private AttachmentsDownloadTask mAttachmentsDownloadTask = null;
    private ProgressDialog mProgressDialog_Verifying = null;
    private ProgressDialog mProgressDialog_Downloading = null;
    /**
     * Pending WebView file-upload callback; while it is non-null a chooser is open. It is answered
     * exactly once, from onActivityResult or with null from onDestroy, and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    private SignOutReceiver receiver = null;
    /**
     * Limits the untrusted-host toast to one per navigation or resume; onResume and
     * shouldOverrideUrlLoading set it back to true.
     */
    private boolean showSslErrorTost = true;
    
	
	/**
	 * Sends the sign-out action with its boolean extra set to true, so SignOutReceiver finishes
	 * every registered instance of this screen, this one included.
	 */
	public void sendSignOutBroadcast()
	{
		Intent intent = new Intent();
	    intent.setAction("CHECK POINT MOBILE SIGNOUT");
	    intent.putExtra("CHECK POINT MOBILE SIGNOUT_EVENT", true);
	    this.sendBroadcast(intent);
	}
	
    /**
     * Registers for the sign-out action on the given context; onDestroy unregisters through this
     * activity, so the context passed must be this activity.
     */
    public void registerSignOutReceiver (Context context, BroadcastReceiver receiverInner)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHECK POINT MOBILE SIGNOUT");
        context.registerReceiver(receiverInner, intentFilter);
    }
    
    
    // File chooser result handler
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Logger.write("WebViewScreen.onActivityResult: enter", Logger.LOGGER_TRACE);
	    // Only the chooser started by openFileChooser is handled here; other request codes are
	    // ignored.
	    if (requestCode == FILE_SELECTED)
	    {
	    	Logger.write("WebViewScreen.onActivityResult: requestCode==FILE_SELECTED ", Logger.LOGGER_INFO);
	    	if (null != mUploadMessage)
	    	{
	    		Logger.write("WebViewScreen.onActivityResult: null != mUploadMessage", Logger.LOGGER_INFO);
	    		// A cancelled pick or a missing intent gives null, which tells the WebView that no
	    		// file was chosen; the callback is still answered so the page can stop waiting.
	    		Uri result = (null == intent || resultCode != RESULT_OK) ? null : intent.getData();
	    		mUploadMessage.onReceiveValue(result);
	    		// Cleared so that openFileChooser accepts the next upload request.
	    		mUploadMessage = null;
	    		Logger.write("WebViewScreen.onActivityResult: finish", Logger.LOGGER_INFO);
		    }
	    }
	 }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }
    
    /**
     * Request code that links startActivityForResult in openFileChooser to onActivityResult.
     */
    static final int FILE_SELECTED = 499;
    
    @Override
    public void onDestroy ()
    {
    	if(null != mWebView)
    	{
    		mWebView.destroy();
        }
    	
    	// Answers a pending upload with null so the page is not left waiting on a callback that
    	// would never fire.
    	if (null != mUploadMessage)
    	{
    		mUploadMessage.onReceiveValue(null);
    		mUploadMessage = null;
    	}
    	
    	// Matches the registration in onCreate, which happens before any early return, so there is
    	// always a receiver to unregister.
    	this.unregisterReceiver(receiver);
    	
        super.onDestroy();
        
    }
    
    
    @Override
    protected void onPause()
    {
    	 // Starts the inactivity timer; onResume stops it and signs out if it reports that the
    	 // time ran out.
    	 AppListScreen.startinActiveTimer ();
         super.onPause();
    }
    
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.Initialize(this.getApplicationContext());
        Logger.write("WebViewScreen::onCreate", Logger.LOGGER_TRACE);
        
        // Registered before the early return below, so even an instance that sends the user to the
        // splash screen still gets sign-out broadcasts.
        receiver = new SignOutReceiver();
        registerSignOutReceiver(WebViewScreen.this, receiver);
        
        // State restore after the process was recreated; if AppManager cannot restore, the splash
        // screen is started but this screen keeps initialising.
        if (savedInstanceState != null)
        {
        	try
        	{
        		url = savedInstanceState.getString("url");
        		AppManager.getInstance().restoreState(savedInstanceState, this);
        	}
        	catch (Exception e)
        	{
        		Logger.write("WebViewScreen.onCreate: restoreState throws Exception", Logger.LOGGER_FATAL);
        		e.printStackTrace();
        		Intent intent = new Intent(this, SplashScreen.class);
    	    	startActivity(intent);
        	}
        }
        else 
        {
        	// Fresh start with no CCC session: go back to the splash screen and stop here.
        	if(CCC.getInstance() == null) 
        	{
        		Intent intent = new Intent(this, SplashScreen.class);
    	    	startActivity(intent);
    	    	finish();
    	    	return;
        	}
        	// Only the URL is recorded here; onResume does the actual loading, after cookies are
        	// set.
        	url = getIntent().getStringExtra("url");
        }
        
        
        mCcc = com.velrino.nemo.CCC.getInstance();
        
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.web_view_screen);
        
        // Called after setContentView so the custom title layout fills the title area that was
        // requested above.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
        findViewById(R.id.custom_title_user_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.custom_title_server_layout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.custom_title_user_text)).setText(AppManager.getInstance().GetUser());
        ((TextView)findViewById(R.id.custom_title_server_text)).setText(AppManager.getInstance().GetHost());
        
        
        // Wraps the platform's default trust manager so that server certificates are checked against the trusted one.
        Class<?> sslparameterimplclass = null; 
        try {
        	try {
        		 // Tries one class name and falls back to the other; the wrapping code below does
        		 // not depend on which one is found.
        		 sslparameterimplclass = Class.forName("org.apache.harmony.xnet.provider.jsse.SSLParametersImpl");
			} catch (ClassNotFoundException e) {
				sslparameterimplclass = Class.forName("org.apache.harmony.xnet.provider.jsse.SSLParameters"); 
			}
        	MyTrustMananger mtm = null;
      	 	// defaultTrustManager is a static field, so it is read and written with a null target
      	 	// and affects every SSL connection that uses the default parameters.
      	 	Field f = sslparameterimplclass.getDeclaredField("defaultTrustManager");
      	 	f.setAccessible(true);
      	 	Object oldtm = f.get(null);
      	 	// Skipped when the field is null or already wrapped, so a second onCreate does not
      	 	// wrap a wrapper.
      	 	if (oldtm==null || oldtm instanceof MyTrustMananger) mtm = null; else mtm = new MyTrustMananger((X509TrustManager)oldtm);
      	 	if (mtm != null) f.set(null, mtm);
          } 
        catch (Exception e2) {
        	// Any reflection failure is only logged; the WebView then uses whatever trust manager
        	// was already installed.
        	Logger.write("WebViewScreen.onCreate: throws Exception for class - "+(sslparameterimplclass != null ? sslparameterimplclass.getName() : null) +" " + e2.toString(), Logger.LOGGER_FATAL);
        	e2.printStackTrace();
          }
        
        
        // To initialise WebView
        mWebView = (WebView) findViewById(R.id.web_view_screen_web_view);
        mWebView.setWebViewClient( new CustomWebViewClient());
        
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAppCacheEnabled(true);
        // Application cache limit, in bytes.
        webSettings.setAppCacheMaxSize(1500000);
        webSettings.setJavaScriptEnabled(true);
       
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(false);
        // Multiple windows are turned off, so windows opened by script load in this same WebView.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
        webSettings.setLoadsImagesAutomatically(true);
        
        
        WebView.enablePlatformNotifications();
        mWebView.requestFocusFromTouch();
        
        // To add Download Option for Attachments.
        mWebView.setDownloadListener(this);
        
        // To Load Cookies to webview.
        CookieSyncManager.createInstance(this);
        
        // Installs the inflater factory now, before the options menu is first inflated.
        setMenuBackground();
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
            		final JsResult result) {
            	// Falls back to the default alert handling.
            	return super.onJsAlert(view, url, message, result);
            }
            
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Returning false leaves console messages to the default handling.
				return false;
			}
            
            // Use this to Support input type = file attachments
            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
            	Logger.write("WebViewScreen.openFileChooser: enter", Logger.LOGGER_TRACE);
    	        // Only one request can be open at a time; a request made while one is pending gets
    	        // no chooser.
    	        if (mUploadMessage == null)
    	        {
    	            mUploadMessage = uploadMsg;
    	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    	            i.addCategory(Intent.CATEGORY_OPENABLE);
    	            i.setType("*/*");
    	            WebViewScreen.this.startActivityForResult(Intent.createChooser(i, getString(R.string.select_files_toupload)), FILE_SELECTED);
    	        }
    	    }
            
       
        });
      
        
    }
    
    //OnDownload Start
    @Override
    public void onDownloadStart(String url, String agent, String disposition, String mimetype, long size) 
    {
    
    	// Shows the progress dialog first; AttachmentsDownloadTask removes it when it finishes or
    	// is cancelled.
    	showDialog(PROGRESS_DIALOG_DOWNLOADING);
    	Logger.write("Webview OnDownloadStart: disposition - "+disposition, Logger.LOGGER_TRACE);
    	// Takes the text after the last "filename=" and strips quotes, e.g. attachment;
    	// filename="report.pdf" gives report.pdf; with no such token the name is guessed from the
    	// URL.
    	String filename = disposition != null && disposition.contains("filename=")
    			? disposition.substring(disposition.lastIndexOf("filename=") + 9).replace("\"", "")
    			: URLUtil.guessFileName(url, null, null);
    	
    	mAttachmentsDownloadTask = new AttachmentsDownloadTask();
    	// Argument order (url, mimetype, size, filename) must match the indices read in
    	// doInBackground; a size of -1 turns off the length check.
    	mAttachmentsDownloadTask.execute(url, mimetype, Long.toString(size), filename );
    	
    }
	
    @Override
    protected void onResume() 
    {
    	  super.onResume();
    	  showSslErrorTost = true;
    	  // Cleared on every resume and set again only when the timer says the session has timed
    	  // out.
    	  AppManager.getInstance().applicationAfterTimeOut = false;
    	  
    	  // The timer ran out while the screen was away: sign out straight away with no
    	  // confirmation. onPostExecute's removeDialog is harmless when no dialog is showing.
    	  if (AppListScreen.stopinActiveTimer ()) 
    	  {
    		  	new SignOutTask().execute();
    		  	AppManager.getInstance().applicationAfterTimeOut = true;
    	  }
    	  else 
    	  {	  
    		  Intent tempintent = getIntent();
    		  // Only a launch intent that has a URL triggers a load; resuming after the file
    		  // chooser, for example, reloads nothing.
    		  if(tempintent.hasExtra("url")) 
    		  {	
    				  url = tempintent.getStringExtra("url");
    				  // Replaces the intent with an empty one so that later resumes do not load
    				  // the same URL again.
    				  Intent newintent = new Intent();
    				  setIntent(newintent);
    			  // For a host outside the gateway this shows a dialog and returns false, so
    			  // nothing is loaded here.
    			  if (isUrlinLTDomain(url)) 
    			  {
    				  // To Load Cookies to webview.
    			  	  cookies = mCcc.getExtendedCookies();
    			  	  CookieManager cookieManager = CookieManager.getInstance();
    			  	  // Cookies are set for the target URL before loadUrl so that the first
    			  	  // request already carries them.
    			  	  for (byte[] c : cookies)
    			  	  {
    			  		  try {
    			  			  	cookieManager.setCookie(url, new String(c,"UTF8"));
    			  		  } catch (UnsupportedEncodingException e) {
    			  			Logger.write("WebViewScreen.onResume: throws UnsupportedEncodingException UTF8 " + e.toString(), Logger.LOGGER_FATAL);
    			  			e.printStackTrace();
    			  		  }	
    			  	  } 
    			  		mWebView.loadUrl(url);
    			  }

    		  }    	  
    	  }
    }
    
    /**
     * Returns true for gateway hosts and for URLs that cannot be parsed, which are then loaded as
     * usual. For other hosts it shows a modal prompt and returns false at once; both buttons end
     * this screen, and OK first tries to open the link in an external viewer.
     */
    public boolean isUrlinLTDomain(final String mUrl) 
    {
    	URL tempUrl = null;
    	boolean retval = true;
    	try {
			tempUrl = new URL(mUrl);
		} catch (MalformedURLException e1) {
			Logger.write("WebViewScreen.isUrlinLTDomain: throws MalformedURLException " + e1.toString(), Logger.LOGGER_FATAL);
			e1.printStackTrace();
			// Malformed URL: returns true, so the caller hands the string to the WebView
			// unchanged.
			return retval;
		}
    	if (isGatewayHost(tempUrl.getHost())) 
    	{
	    	retval = true;
	    }
    	else 
    	{
    		new AlertDialog.Builder(WebViewScreen.this)
    		.setTitle(R.string.external_link_title)
    		.setMessage(R.string.external_link)
    		.setCancelable(false)
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				@Override
    	        	public void onClick(DialogInterface dialog, int which) {
    	        		finish();
    	        	}
    	        })
    	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) 
    	            {
    	                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    	                        intent.setData(Uri.parse(mUrl));
    	                        // Checks that a viewer exists before starting one, and still
    	                        // catches the case where it disappears in between.
    	                        ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	                        if (info != null)
    	                        {
    	                        	try
    	                        	{
    	                        		startActivity(intent);
    	                        	}
    	                        	catch (ActivityNotFoundException e)
    	                        	{
    	                        		Logger.write("WebViewScreen.isUrlinLTDomain: throws ActivityNotFoundException default viewer not found - " + mUrl, Logger.LOGGER_FATAL);
    	                        		AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_notfound_viewer));
    	                        		e.printStackTrace();
    	                        	}
    	                        }
    	                        else
    	                        {
    	                        	AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_notfound_viewer));
    	                        }
    	                        	
    	                        // The screen finishes whether or not a viewer was started.
    	                        finish();
    	            }
    	        })
    	        .create()
    	        .show();
    		
    		retval = false;
	    }
    	
    	return retval;
    }

    /** The gateway itself, or a host under its domain. */
    private boolean isGatewayHost(String host)
    {
    	// Matches the server name exactly or as a parent domain. With server gw.example.com, both
    	// gw.example.com and mail.gw.example.com match, but xgw.example.com does not, because of
    	// the leading dot; a null host never matches.
    	String server = AppManager.getInstance().getmCurrentSite().serverName;
    	return host != null && (host.equals(server) || host.endsWith("." + server));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
       // Restores the WebView's back/forward list before the URL is restored.
       mWebView.restoreState(savedInstanceState);
       
       if (savedInstanceState != null)
       {
    	   url = savedInstanceState.getString("url");
       }
       else 
       {
    	   url = getIntent().getStringExtra("url");
       }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
       super.onSaveInstanceState(outState);
       mWebView.saveState(outState);
       // Saves the page actually showing, not the one first launched, so a rotation returns to the
       // current page.
       url = mWebView.getUrl();
       outState.putString("url", url);
       
       try
       {
    	   AppManager.getInstance().saveState(outState, this);
       }
       catch (Exception e)
       {
    	   Logger.write("WebViewScreen.onSaveInstanceState: saveState throws Exception", Logger.LOGGER_FATAL);
    	   e.printStackTrace();
       }
    }
    
    /**
     * Decides which navigations the WebView may load, shows SSL and load errors, and swaps the
     * title bar between progress and text.
     */
    private class CustomWebViewClient extends WebViewClient 
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// Each new navigation may show the untrusted-host toast again.
        	showSslErrorTost = true;
        	boolean ret = false;
        	// A URL with /Login/Login means the server sent the user to log in, so the session is
        	// gone: the load is stopped and the session-expired prompt offers sign-out.
        	if (url.contains("/Login/Login")) 
        	{
                showSessionExpiredDialog();
                ret = true;
            }
            else if (isGatewayHost(Uri.parse(url).getHost()))
            { 
	        	cookies = mCcc.getExtendedCookies();
	    	  	CookieManager cookieManager = CookieManager.getInstance();
	    	  	for (byte[] c : cookies)
	    	  	{
	    	  		try
	    	  		{
	    	  			cookieManager.setCookie(url, new String(c,"UTF8"));
	    	  		}
	    	  		catch (UnsupportedEncodingException e) 
	    	  		{
	    	  			Logger.write("WebViewScreen.shouldOverrideUrlLoading: UnsupportedEncodingException UTF8 " + e.toString(), Logger.LOGGER_FATAL);
	    	  			e.printStackTrace();
	    	  		}	
	    	  	}
	    	  	ret = false;
            }
        	return ret; 
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
        	// The user setting, off by default, chooses whether to go on past an SSL error or
        	// cancel the load.
        	SharedPreferences settings = WebViewScreen.this.getSharedPreferences("settings_file", MODE_PRIVATE);
	  		boolean allowUntrusted = settings.getBoolean("settings_key_allow_untrusted_option", false);
	  		if(allowUntrusted) 
	  		{
	  			handler.proceed();
	  		}
	  		else
	  		{
		        handler.cancel();
		        // Only the first SSL error since the last navigation or resume shows a toast.
		        if(showSslErrorTost) 
		        {
		        	Toast.makeText(WebViewScreen.this, R.string.err_host_not_trusted_msg, Toast.LENGTH_LONG).show();
		        	showSslErrorTost = false;
		        }
	  		}
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	// Maps the WebView error code to a message resource; file errors share the connect
        	// message, and unlisted codes keep the unknown-error message.
        	int resId = R.string.err_embweb_error_unknown;
        	switch(errorCode)
        	{
        		case ERROR_AUTHENTICATION:
        			resId = R.string.err_embweb_error_authentication;
        			break;
        		case ERROR_BAD_URL:
        			resId = R.string.err_embweb_error_bad_url;
        			break;
        		case ERROR_CONNECT:
        			resId = R.string.err_embweb_error_connect;
        			break;
        		case ERROR_FILE:
        			resId = R.string.err_embweb_error_connect;
        			break;
        		case ERROR_FILE_NOT_FOUND:
        			resId = R.string.err_embweb_error_connect;
        			break;
        		case ERROR_HOST_LOOKUP:
        			resId = R.string.err_embweb_error_host_lookup;
        			break;
        		case ERROR_IO:
        			resId = R.string.err_embweb_error_io;
        			break;
        		case ERROR_PROXY_AUTHENTICATION:
        			resId = R.string.err_embweb_error_proxy_authentication;
        			break;
        		case ERROR_REDIRECT_LOOP:
        			resId = R.string.err_embweb_error_redirect_loop;
        			break;
        		case ERROR_TIMEOUT:
        			resId = R.string.err_embweb_error_timeout;
        			break;
        		case ERROR_TOO_MANY_REQUESTS:
        			resId = R.string.err_embweb_error_too_many_requests;
        			break;
        		case ERROR_UNKNOWN:
        			resId = R.string.err_embweb_error_unknown;
        			break;
        		case ERROR_UNSUPPORTED_AUTH_SCHEME:
        			resId = R.string.err_embweb_error_unsupported_auth_scheme;
        			break;
        		case ERROR_UNSUPPORTED_SCHEME:
        			resId = R.string.err_embweb_error_unsupported_scheme;
        			break;
        		default:
        			break;
        	}
        	
        	String retMsg = getString(resId);
        }
        
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// Shows the progress area in the custom title while a page loads; onPageFinished swaps
        	// the title text back.
        	findViewById(R.id.custom_title_progress_layout).setVisibility(View.VISIBLE);
        	findViewById(R.id.custom_title_text).setVisibility(View.GONE);
        	super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
        	findViewById(R.id.custom_title_progress_layout).setVisibility(View.GONE);
        	findViewById(R.id.custom_title_text).setVisibility(View.VISIBLE);
        	super.onPageFinished(view, url);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = false;
        // Back walks the WebView history first; at the first page it returns to the app list and
        // finishes this screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
        	if(mWebView.canGoBack())
        	{
        		mWebView.goBack();
        		ret = true;
        	}
        	else 
        	{
        		ret = true;
        		
        		Intent intent = new Intent(this, AppListScreen.class);
        		
    			// & binds tighter than |, so this is REORDER_TO_FRONT | (flags & ~NEW_TASK); a new
    			// Intent has flags 0, so only REORDER_TO_FRONT is set and an existing app list is
    			// brought forward instead of a new one being created.
    			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
    	        startActivity(intent);
    	        
    			this.finish();
    			
        	}
        }
        else
        {
        	ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.web_view_screen_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem back = menu.findItem(R.id.web_view_menu_back);
		MenuItem forward = menu.findItem(R.id.web_view_menu_forward);
		// Runs every time the menu opens, so back and forward follow the current history.
		if(mWebView.canGoBack())
		{
			back.setEnabled(true);
		}
		else
		{
			back.setEnabled(false);
		}
		
		if(mWebView.canGoForward())
		{
			forward.setEnabled(true);
		}
		else 
		{
			forward.setEnabled(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Lets the base class handle items first; only items it does not take are handled here.
		if(super.onOptionsItemSelected(item))
		{
			return true;
		}
		
		switch(item.getItemId())
		{
			case R.id.web_view_menu_sign_out:
				showSignOutConfirmation();
				return true;
				
			case R.id.web_view_menu_add_app:
				// Shows the verifying dialog; UnTranslateAppTask removes it and opens NewAppScreen
				// on success.
				showDialog(PROGRESS_DIALOG_VERIFYING);
				mUnTranslateAppTask = new UnTranslateAppTask();
				mUnTranslateAppTask.execute(mWebView.getUrl());
				
				return true;
			case R.id.web_view_menu_refresh:
				mWebView.reload();
				return true;
			case R.id.web_view_menu_back:
				mWebView.goBack();
				return true;
			case R.id.web_view_menu_forward:
				mWebView.goForward();
				return true;
			case R.id.web_view_menu_app_list:
				
				Intent intent = new Intent(this, AppListScreen.class);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
		        
				this.finish();
				return true;
	
			default:
				return false;
		}
	}
	
	/**
	 * Asks before signing out; Cancel just closes the dialog.
	 */
	private void showSignOutConfirmation()
	{
		new AlertDialog.Builder(WebViewScreen.this)
    		.setTitle(getString(R.string.confirm_sign_out_title))
    		.setMessage(getString(R.string.confirm_sign_out_message))
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) 
	            {
	            	showDialog(PROGRESS_DIALOG);
	            	mSignOutTask = new SignOutTask();	            	
	                mSignOutTask.execute();
	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) 
	            {
	            	
	            }
	        })
	        .create()
	        .show();
	}
	
	
	/**
	 * Signs out in the background, then sends the user to the auth screen for the current site, or
	 * to the site list if there is none.
	 */
	private class SignOutTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			try 
			{
				// Errors are logged and ignored, so the local sign-out in onPostExecute always
				// runs.
				CCC.getInstance().signOut();
			}
			catch (Exception e1) 
			{
				Logger.write("WebViewScreen.SignOutTask: throws Exception" + e1.toString(), Logger.LOGGER_FATAL);
				e1.printStackTrace();
			}
                        
			return null;
		}
		
		@Override
		protected void onPostExecute(Object obj)
		{
			// The broadcast closes every other instance of this screen as well as this one.
			sendSignOutBroadcast();
			WebViewScreen.this.removeDialog(PROGRESS_DIALOG);
			// The current site is read before SetCurrentSite(null) below clears it.
			SiteListItem currSite = AppManager.getInstance().GetCurrentSite();
			Intent intent;
			if (currSite != null)
			{
				intent = new Intent(WebViewScreen.this, AuthScreen.class);
				intent.putExtra("siteInfo", currSite);
			}
			else
			{
				intent = new Intent(WebViewScreen.this, SiteListScreen.class);
			}
	    	startActivity(intent);
	    	AppManager.getInstance().SetCurrentSite(null);
	    	// Cookies are dropped so that a later session does not reuse this one.
	    	CookieManager.getInstance().removeAllCookie();
			WebViewScreen.this.finish();
		}
		
		@Override
		protected void onCancelled()
		{
			// Cancelling from the dialog's back key still signs out locally, by the same steps as
			// onPostExecute.
			sendSignOutBroadcast();
			WebViewScreen.this.removeDialog(PROGRESS_DIALOG);
			SiteListItem currSite = AppManager.getInstance().GetCurrentSite();
			Intent intent;
			if (currSite != null)
			{
				intent = new Intent(WebViewScreen.this, AuthScreen.class);
				intent.putExtra("siteInfo", currSite);
			}
			else
			{
				intent = new Intent(WebViewScreen.this, SiteListScreen.class);
			}
	    	startActivity(intent);
	    	AppManager.getInstance().SetCurrentSite(null);
	    	CookieManager.getInstance().removeAllCookie();
			WebViewScreen.this.finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// An id that none of the cases match returns null.
		Dialog dialog = null;
		
		switch (id)
		{
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.confirm_signing_out));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event)
					{
						// In each dialog, back removes it (so a fresh one is built next time) and
						// cancels its task; returning true consumes the key so the default cancel
						// does not also run.
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							switch (keyCode)
							{
								case KeyEvent.KEYCODE_BACK:
									WebViewScreen.this.removeDialog(PROGRESS_DIALOG);
									if  (mSignOutTask != null)
										mSignOutTask.cancel(true);
									return true; 
							}
						}
						return false;
					}
				});
				dialog = mProgressDialog;
				break;
			case PROGRESS_DIALOG_VERIFYING:
				mProgressDialog_Verifying = new ProgressDialog(this);
				mProgressDialog_Verifying.setMessage(getString(R.string.confirm_verifying_app));
				mProgressDialog_Verifying.setIndeterminate(true);
				mProgressDialog_Verifying.setCancelable(true);
				mProgressDialog_Verifying.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event)
					{
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							switch (keyCode)
							{
								case KeyEvent.KEYCODE_BACK:
									WebViewScreen.this.removeDialog(PROGRESS_DIALOG_VERIFYING);
									if  (mUnTranslateAppTask != null)
										mUnTranslateAppTask.cancel(true);
									return true; 
							}
						}
						return false;
					}
				});
				dialog = mProgressDialog_Verifying;
				break;
			case PROGRESS_DIALOG_DOWNLOADING:
				mProgressDialog_Downloading = new ProgressDialog(this);
				mProgressDialog_Downloading.setMessage(getString(R.string.downloading));
				mProgressDialog_Downloading.setIndeterminate(true);
				mProgressDialog_Downloading.setCancelable(true);
				mProgressDialog_Downloading.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event)
					{
						if(event.getAction() == KeyEvent.ACTION_DOWN)
						{
							switch (keyCode)
							{
								case KeyEvent.KEYCODE_BACK:
									WebViewScreen.this.removeDialog(PROGRESS_DIALOG_DOWNLOADING);
									if  (mAttachmentsDownloadTask != null)
										mAttachmentsDownloadTask.cancel(true);
									return true; 
							}
						}
						return false;
					}
				});
				dialog = mProgressDialog_Downloading;
				break;
		}
		return dialog;
	}
	
	/**
	 * Inflater factory that builds the platform's internal menu item views itself so that it can
	 * change their background. Every other view returns null and falls back to normal inflation. A
	 * LayoutInflater accepts a factory only once, so this must run once for each activity.
	 */
	protected void setMenuBackground() 
	{ 
				getLayoutInflater().setFactory( new LayoutInflater.Factory() { 
		        	@Override 
		    		public View onCreateView(String name, Context context, 
				    AttributeSet attrs) 
		    		{ 
		    			if (name.equalsIgnoreCase( 
		    			"com.android.internal.view.menu.IconMenuItemView") || 
		    			name.equalsIgnoreCase( 
				        "com.android.internal.view.menu.ListMenuItemView")) 
		    			{ 
		    				try 
			    			{ 
						        final View view = getLayoutInflater().createView(name, null, attrs); 
						        // The background is set in a posted Runnable, so it runs after the
						        // inflater has finished with the view.
						        new Handler().post(new Runnable() 
						        { 
						        	public void run() 
							        { 
								        view.setBackgroundResource(R.layout.menu_background); 
							        }
						        }); 
						        return view; 
			    			} catch (InflateException e) 
			    			{ 
						        Logger.write("WebViewScreen.setMenuBackground: createView throws InflateException", Logger.LOGGER_FATAL);
			    			} catch (ClassNotFoundException e) 
			    			{ 
						        Logger.write("WebViewScreen.setMenuBackground: createView throws ClassNotFoundException - " + name, Logger.LOGGER_FATAL);
			    			} 
		    			} 
		    			return null; 
		    		} 
		    	}); 
	} 
    
	/**
	 * Cannot be dismissed except through OK, which always starts sign-out; it is used for login
	 * redirects, failed authentication and certificate mismatches.
	 */
	private void showSessionExpiredDialog()
	{
		new AlertDialog.Builder(WebViewScreen.this)
  		.setTitle(getString(R.string.err_generic))
  		.setMessage(getString(R.string.err_session_expired))
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) 
          {
          	showDialog(PROGRESS_DIALOG);
          	mSignOutTask = new SignOutTask();	            	
              mSignOutTask.execute();
          }
      })
      .setCancelable(false)
      .create()
      .show();
	}
	
	/**
	 * Turns the current page URL into an app URL off the main thread. Failures come back as marker
	 * strings that onPostExecute tells apart with contains().
	 */
	private class UnTranslateAppTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... s)
		{
			int count = s.length;
			String xformedURL = null;
			if(count > 0) 
			{
				String url = s[0];
				try 
				{
					xformedURL = AppManager.getInstance().untranslateURL(url, getApplicationContext());
				} 
				catch (Exception e) 
				{
					Logger.write("WebViewScreen.UnTranslateAppTask: untranslateURL throws Exception code - " + e.toString(), Logger.LOGGER_FATAL);
					// A CCC error with NEED_AUTHENTICATION leads to the session-expired prompt;
					// any other failure shows a general error.
					if(e instanceof CCC.CCCException && ((CCC.CCCException)e).getCode() == CCC.E.NEED_AUTHENTICATION)
					{
						xformedURL = "exception error_AUTHENTICATION !!!";
					}
					else
					{
						xformedURL = "exception error_GENERAL !!!";
					}
				}
			}
			return xformedURL;
		}
		
		@Override
		protected void onPostExecute(String xformedURL)
		{
			WebViewScreen.this.removeDialog(PROGRESS_DIALOG_VERIFYING);
			if (xformedURL.contains("exception error_GENERAL !!!")) {
				AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_verifying_url_msg));
			}
			else if(xformedURL.contains("exception error_AUTHENTICATION !!!"))
			{
				showSessionExpiredDialog();
			}
			else {
				// On success, opens NewAppScreen with the untranslated URL and the page title.
				Intent newAppIntent = new Intent(WebViewScreen.this, NewAppScreen.class);
				newAppIntent.putExtra("url", xformedURL);
				newAppIntent.putExtra("title", mWebView.getTitle());
				startActivity(newAppIntent);
				}
			}

		}

	/**
	 * Downloads an attachment with the session cookies, checks its length, and opens it in a
	 * viewer. A null result from doInBackground means failure and shows an error dialog.
	 */
	private class AttachmentsDownloadTask extends AsyncTask<String, Void, String[]>
	{
		@Override
		protected String[] doInBackground(String... s)
		{
			int count = s.length;
			String url = null;
			String mimetype = null;
			String size = null;
			String filename = null;
			if(count > 0)
			{
				url = s[0];
				mimetype = s[1];
				size = s[2];
				filename = s[3];
			}
			URL my_url = null;
			try {
			     my_url = new URL(url);
			 } catch (MalformedURLException e) {
				 
				 Logger.write("WebViewScreen.AttachmentsDownloadTask: MalformedURLException UTF8 " + e.toString(), Logger.LOGGER_FATAL);
   		     return null;
	     	 }
			
			File res = null;
			// Uses external storage when it is mounted, otherwise the app's files directory; the
			// owa subfolder is created under whichever root is chosen.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				res = Environment.getExternalStorageDirectory();
			}
			else {
				res = getFilesDir();
			}
			
			String respathstring = res.toString()+"/owa" + "/";
			File respath = new File(respathstring);
			respath.mkdirs();
			File output = new File(respath, filename);
			try {
				// Rejects names that resolve outside the folder. For example, with folder
				// /sdcard/owa, the name ../a.txt resolves to /sdcard/a.txt and fails; the added
				// separator also stops /sdcard/owa2 from passing as a prefix match.
				if (!output.getCanonicalPath().startsWith(respath.getCanonicalPath() + File.separator)) {
					Logger.write("WebViewScreen.AttachmentsDownloadTask: file name outside download folder - " + filename, Logger.LOGGER_FATAL);
					return null;
				}
			} catch (IOException e) {
				Logger.write("WebViewScreen.AttachmentsDownloadTask: IOException " + e.toString(), Logger.LOGGER_FATAL);
				return null;
			}
			
			try {
				// No key managers are given, so the default ones are used
				SSLContext sc = SSLContext.getInstance("TLS");
				// Uses the pinning trust manager below, so the download succeeds only if the
				// server presents the stored certificate.
				sc.init(null,trustCertsforAttachments, new SecureRandom());
				// Sets the default socket factory for every HttpsURLConnection in the process, not
				// just this one.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	
			     URLConnection con = my_url.openConnection();
			     // The cast works only for https URLs; any other scheme throws here and the catch
			     // below returns null.
			     HttpsURLConnection conn = (HttpsURLConnection) con;
			  
				conn.setHostnameVerifier(new AllowAllHostnameVerifier());
	
			     // Each stored cookie is added as its own Cookie header.
			     for (byte[] c : mCcc.getExtendedCookies())
			     {
			    	 try
			    	 {
			    		 con.addRequestProperty("Cookie",new String(c,"UTF8"));
			    	 }
			    	 catch (UnsupportedEncodingException e) 
			    	 {
			    		 Logger.write("WebViewScreen.AttachmentsDownloadTask: UnsupportedEncodingException UTF8 " + e.toString(), Logger.LOGGER_FATAL);
			    		 e.printStackTrace();
			    	 }
			     }
			     InputStream in = con.getInputStream();
	    	     BufferedInputStream bin = new BufferedInputStream(in);
	    	     FileOutputStream fos;
	    	     
	    	     // When storage is not mounted the file is written to the root of the files
	    	     // directory through openFileOutput, not to the owa subfolder; the length check
	    	     // and the returned name follow that same rule.
	    	     if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	     	fos = new FileOutputStream(output);
	    	     }
	    	     else {
	    	     	fos = openFileOutput(filename, Context.MODE_WORLD_READABLE);
	    	     }
	    	     BufferedOutputStream bos = new BufferedOutputStream(fos);
	    	     int i;
	    	     // Copies one byte at a time; the buffered streams keep this from making a system
	    	     // call per byte.
	    	     while((i = bin.read()) != -1)
	    	     {
	    	          bos.write(i);
	    	     }
	    	     bos.flush();
	    	     bos.close();
	    	     bin.close();
	        } 
			catch (Exception e) 
		    {
	        	Logger.write("WebViewScreen.AttachmentsDownloadTask: Exception " + e.toString(), Logger.LOGGER_FATAL);
	        	e.printStackTrace();
	        	
	        	return null;
	     	}
			
			if (Environment.MEDIA_MOUNTED.equals(state)) 
			{
				// The size comes from the download's reported length, and a negative value means
				// unknown, so the check is skipped. For example, size 2048 with 2000 bytes written
				// returns null and shows the error dialog.
				if (Long.parseLong(size) >= 0 && output.length() != Long.parseLong(size))
				{
					return null;
				}
			}
			else 
			{
				if (Long.parseLong(size) >= 0 && new File(getFilesDir(), filename).length() != Long.parseLong(size))
				{
					return null;
				}
			}
			
			// Result layout: [0] is the full path (external) or the bare name (internal), and [1]
			// is the MIME type.
			String[] rets = new String[2];
			if (Environment.MEDIA_MOUNTED.equals(state)) 
			{
				rets[0] = output.toString();
			}
			else 
			{
				rets[0] = filename;
			}
			rets[1] = mimetype;
			
			return rets;
		}
		
		@Override
		protected void onPostExecute(String... rets)
		{
			File file = null;
			String mimetype = null;
			
			if (rets == null)
			{
				AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_downloading_attachment));
			}
			else
			{
				int count = rets.length;
				if(count > 0) 
				{
					String state = Environment.getExternalStorageState();
					if ( Environment.MEDIA_MOUNTED.equals(state)) 
				 	{
						// Rebuilds the File by the same storage rule used in doInBackground.
						file = new File(rets[0]);
				 	}
					else 
					{
						file = new File(getFilesDir(), rets[0]);
					}
					mimetype = rets[1];
				}
				
			
				if (file != null && mimetype != null)
				{
					Uri uri = Uri.fromFile(file);
					if(mimetype.equalsIgnoreCase("text/plain") || mimetype.equalsIgnoreCase("application/octet-stream"))
					{
						String filetype = rets[0].substring(rets[0].lastIndexOf(".") + 1, rets[0].length());
						mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);
					}
					
					if(mimetype == null)
					{
						mimetype = "*/*";
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, mimetype);
					ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (info != null)
					{
                        try
                        {
                        	startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                        	Logger.write("WebViewScreen.AttachmentsDownloadTask: default viewer not fount for mimetype - " + mimetype + " " + e.toString(), Logger.LOGGER_FATAL);
                        	AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_notfound_viewer));
                        	e.printStackTrace();
                        }
					}
					else {
						AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_notfound_viewer));
					}
				}
				else
				{
					AppManager.getInstance().showErrorDialog(WebViewScreen.this, null, getString(R.string.err_generic), getString(R.string.err_notfound_viewer));
				}
			}			
				
			// The dialog is removed on every path, after any error dialog has been shown.
			WebViewScreen.this.removeDialog(PROGRESS_DIALOG_DOWNLOADING);
		}
		
		@Override
		protected void onCancelled()
		{
			WebViewScreen.this.removeDialog(PROGRESS_DIALOG_DOWNLOADING);
		}
	}
	
    /**
     * Trust managers passed to SSLContext.init for attachment downloads.
     */
    MyTrustManangerForAttachments[] trustCertsforAttachments = 
     { 	
   	  new MyTrustManangerForAttachments() 
     };
    /**
     * Trust manager for downloads: client certificates are not checked. A server passes only if
     * its certificate's CN matches the current site's server name and its encoded bytes equal the
     * trusted certificate held by CCC.
     */
    public class MyTrustManangerForAttachments implements X509TrustManager { 
        public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException { 
        } 
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
        	
        	// Loads the trusted certificate the first time it is needed; if loading fails the
        	// connection is refused.
        	if (CCC.getInstance().getTrustedServerCert() == null) {
        		try {
					CCC.getInstance().loadTrustedServerCert();
				} catch (com.velrino.nemo.CCC.CCCException e) {
					Logger.write("WebViewScreen.MyTrustManangerForAttachments.checkServerTrusted: loadTrustedServerCert throws CCCException code - " +e.getCode(), Logger.LOGGER_FATAL);
					e.printStackTrace();
					throw new CertificateException(); 
				}
        	}
        	
        	/**
             * check DN
             */
            String currentCertDN = chain[0].getSubjectX500Principal().getName();
            
            String host = AppManager.getInstance().getmCurrentSite().serverName;
            	// Takes the CN from a DN that starts with CN=, up to the first comma or to the
            	// end. CN=gw.example.com,O=Org gives gw.example.com, and a DN with no comma uses
            	// its full length.
            	int i = currentCertDN.indexOf(',');
            	if (i<3) i = currentCertDN.length();
            String currentCertCN = currentCertDN.substring(3, i);
            // For a wildcard, the part after *. must end with the server name. CN *.example.com
            // passes for server example.com but not for gw.example.com.
            if (currentCertCN.substring(0,2).equals("*.")) {
               	if(!currentCertCN.substring(2, currentCertCN.length()).endsWith(host)) throw new CertificateException();
            } else {
            	if (!currentCertCN.equals(host)) throw new CertificateException();
            }
            
          
            // Pinning: the leaf certificate's encoded bytes must equal those of the trusted
            // certificate exactly; any other certificate brings up the session-expired prompt and
            // is refused.
            if (Arrays.equals(CCC.getInstance().getTrustedServerCert().getEncoded(), chain[0].getEncoded())) {
            	
             } 
            else 
            {
               showSessionExpiredDialog();
               throw new CertificateException();
            }
	        	
        } 
        public X509Certificate[] getAcceptedIssuers() 
        {
        	return null; 
        } 
      } 
    
    
    // Accepts only the server certificate that matches the trusted one stored by CCC
    public class MyTrustMananger implements X509TrustManager { 
        X509TrustManager delegate = null; 
        MyTrustMananger(X509TrustManager delegate) { 
               this.delegate = delegate; 
        } 
        public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException { 
        	this.delegate.checkClientTrusted(cert, authType); 
        } 
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
        	
        	if (CCC.getInstance().getTrustedServerCert() == null) {
        		try {
					CCC.getInstance().loadTrustedServerCert();
				} catch (com.velrino.nemo.CCC.CCCException e) {
					Logger.write("WebViewScreen.MyTrustMananger.checkServerTrusted: loadTrustedServerCert throws CCCException code - " +e.getCode(), Logger.LOGGER_FATAL);
					e.printStackTrace();
					throw new CertificateException(); 
				}
        	}
        	
        	/**
             * check DN
             */
            String currentCertDN = chain[0].getSubjectX500Principal().getName();
            
            String host = AppManager.getInstance().getmCurrentSite().serverName;
            int i = currentCertDN.indexOf(',');
            if (i<3) i = currentCertDN.length();
            String currentCertCN = currentCertDN.substring(3, i);
            if (currentCertCN.substring(0,2).equals("*.")) {
               	if(!currentCertCN.substring(2, currentCertCN.length()).endsWith(host)) throw new CertificateException();
            } else {
            	if (!currentCertCN.equals(host)) throw new CertificateException();
            }
        	
            if (Arrays.equals(CCC.getInstance().getTrustedServerCert().getEncoded(), chain[0].getEncoded())) {

 
             } 
            else 
            {
            	showSessionExpiredDialog();
               throw new CertificateException();
            }
        } 
        public X509Certificate[] getAcceptedIssuers() { 
               return this.delegate.getAcceptedIssuers(); 
        } 
  } 
	
	/**
	 * Finishes this screen when the sign-out broadcast arrives with its extra set to true; other
	 * values are ignored.
	 */
	private class SignOutReceiver extends BroadcastReceiver
	{

	    @Override
	    public void onReceive (Context contxt, Intent intent)
	    {
	    	boolean flag = intent.getBooleanExtra("CHECK POINT MOBILE SIGNOUT_EVENT", false);
	    	if (flag == true) 
	    	{
	    		WebViewScreen.this.finish();
	    	}
	    }
	    
	}
	
}
