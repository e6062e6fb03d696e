/*
 * Routes links tapped in a fragment's WebView and updates the hosting Main once a page finishes.
 * shouldOverrideUrlLoading sends maps, video, file and external links to other apps, hands "cup"
 * links to UrlAction and loads the rest through the fragment. onPageFinished sets the title and
 * camera state only when the fragment's position matches the selected navigation index, then
 * stores the WebView state.
 */
package com.obnenix.general;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientV4 extends WebViewClient {
	
	private URLFragment fragment;
	protected Main main;
	private Main.TitleListener listener;
	

	public WebViewClientV4(final URLFragment fragment, final Main main, final Main.TitleListener listener){
		this.fragment =fragment;
		this.main = main;
		this.listener = listener;
	}

	public void onLoadResource (WebView view, String url){
		Log.e("UrlFragment", "onLoadResource: " + url);

	}
	
	public void onReceivedError(WebView view,
            int errorCode,
            String description,
            String failingUrl)
	{
		Log.d("UrlFragment", "WebView error: " + errorCode + ", " + description + ", " + failingUrl);
		// Replaces the WebView's error page with an empty HTML document.
		view.loadData("", "text/html", "UTF-8");
	}
	

	/**
	 * Tests run in order and the first match wins, so any URL containing "maps", such as a path
	 * with "sitemaps", opens the maps app. Returning true in every branch means the WebView never
	 * loads a URL on its own; ordinary pages go through fragment.loadUrl.
	 */
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		Log.d("URL", url);
		if(url.matches(".*maps.*"))
        {
        	Log.d("URL","Found maps url");
        	Intent intent = new Intent(Intent.ACTION_VIEW, 
        	        Uri.parse(url));   
        	intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"); 
        	fragment.startActivity(intent);
        }
		else if(url.endsWith(".f4v") || url.endsWith(".mp4") || url.endsWith(".mov"))
        {
			Intent viewMediaIntent = new Intent();
            viewMediaIntent.setAction(Intent.ACTION_VIEW);
            viewMediaIntent.setDataAndType(Uri.parse(url), "video/*");
          
            viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            fragment.startActivity(viewMediaIntent);
        }
		else if(url.startsWith("cup")){
			
			UrlAction action = new UrlAction(main, fragment.prefs);
			action.perform(view, url);
			
		}
		else if(url.contains("external_")){
			Log.d("URL","External");
			// Every occurrence of the marker is removed before the URL goes to an outside app.
			url = url.replace("external_", "");
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			main.startActivity(i);
			
		}
		else if(url.matches(".*//[^/]+/.*\\.(?!html?$|php$|aspx?$)\\w\\w\\w\\w?")){
			Log.d("URL","File");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			main.startActivity(i);
		}	
		else{
			Log.d("URL", "Ordinary");
			fragment.loadUrl(url);
		}
		Log.d("URL", "2: " + url);
		return true;
    }
	
	public void onPageFinished(final WebView view, final String url) {
		if(view.getTitle() != null && view.getTitle().length() > 0){

			if(fragment.getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()){
				Log.d("Done", url  + "( Current URL: " + fragment.currentUrl+ ", Title: " + view.getTitle() + ") at index: " + fragment.getArguments().getInt("position") + " (" + main.getSupportActionBar().getSelectedNavigationIndex() + ")");
				
				// Pages whose fragment URL contains "http" get the long title form, others the
				// short one.
				if(fragment.url.contains("http")){
					main.setTitleLong(view.getTitle());
				}
				else{
					main.setTitle(view.getTitle());
				}
			}
			
			// The listener hears every non-empty title, whether or not this fragment is the
			// selected one.
			listener.onTitleChange(view.getTitle());
		}
		
		if(fragment.getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()){
			main.showCamera(fragment.showCamera(fragment.currentUrl));
		}
		
		fragment.state.setState(fragment.webView);
        
        super.onPageFinished(view, url);
       
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		 Log.d("Start", url);
	}
	
	
	
	
}
