/*
 * Loads text pages over the network with a file cache in the activity's cache directory. loadUrl
 * hands any cached copy to the callback first, then starts a UrlLoaderThread that fetches the URL,
 * compares it with that copy and, when they differ, reports it and rewrites the cache file. Failed
 * fetches are retried on new threads through TryAgain before the callback hears of a lost
 * connection. Fetch callbacks run on background threads, so UI work inside them needs the UI
 * thread.
 */
package com.obnenix.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlLoader {

	/**
	 * onContentLoaded gets the first copy a caller sees, cached or fetched; onNewContent gets a
	 * fetched page that differs from the cached one.
	 */
	public static interface UrlLoaderCallback {
		
		public void onNoConnection(String url, boolean isInCache, TryAgain tryAgain);
		
		public void onMalformedUrl(String url);
		
		public void onNewContent(String url, InputStream is);
		
		public void onContentLoaded(String url, InputStream is);
		
	}
	
	public static boolean loadUrl(Activity activity, String url, UrlLoaderCallback callback) {
		return loadUrl(activity, url, callback, 0);
	}
		
	/**
	 * Reads the cache file only, with no network access, and returns null when there is no cached
	 * copy or reading it throws.
	 */
	public static String getLoadedUrl(Activity activity, String url) {
		File file = getFile(activity, url);
		try {
			if(file.exists()){
				Log.d("UrlLoader", "Found cache for: " + url);
			FileInputStream fi = new FileInputStream(file);
			try {
				return Util.read(fi);
			} finally {
				fi.close();
			}
			}
		} catch (IOException e) {	
		}
		catch(Exception e){
			
		}
		return null;	
	}
	
	/**
	 * Returns true only when a cached copy was read and handed to onContentLoaded on the calling
	 * thread. The fetch thread starts in every case with the cached page as oldPage, so an
	 * unchanged page brings no second callback.
	 */
	public static boolean loadUrl(Activity activity, String url, UrlLoaderCallback callback, int trialNr){
			
		boolean result = false;

		File file = getFile(activity, url);
		
		String page = null;
		
		
		
		try {
			if(file.exists()){
				Log.d("UrlLoader", "Found cache for: " + url);
			FileInputStream fi = new FileInputStream(file);
			try {
				page = Util.read(fi);
			} finally {
				fi.close();
			}
			callback.onContentLoaded(url, new ByteArrayInputStream(page.getBytes()));
			result = true;
			}
			else{
				Log.d("UrlLoader", "No cached file: " + url);
			}
		} catch (IOException e) {
			page = null;
		}
		catch(Exception e){
			// Any exception, including one thrown by onContentLoaded, clears page, so the fetch
			// thread treats the URL as uncached and calls onContentLoaded again with the fetched
			// page.
			page = null;
		}
		new UrlLoaderThread(activity, url, callback, page, trialNr).start();
		return result;
	}	
	
	/**
	 * Runs loadUrl on a new thread so even the cached copy is delivered off the caller's thread;
	 * the boolean result is dropped.
	 */
	public static void loadUrlAsync(final Activity activity, final String url, final UrlLoaderCallback callback, final int trialNr){
		new Thread(){
		public void run(){
			loadUrl(activity, url, callback, trialNr);
		}
		}.start();
	}

	public static void loadUrlAsync(final Activity activity, final String url, final UrlLoaderCallback callback){
		loadUrlAsync(activity, url, callback, 0);
	}
	
	/**
	 * Builds the dialog on the UI thread so loader threads may call it. All buttons share one
	 * listener, which tells them apart by the button constant it receives: positive and neutral
	 * with a cached copy, negative and neutral without.
	 */
	public static void showNoConnectionDialog(final Main main,final boolean isInCache, final DialogInterface.OnClickListener listener){
		main.runOnUiThread(new Runnable(){
			public void run() {
				
			
		if(isInCache){
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setMessage(main.getLabel("Mobile.App.NoConnectionDialog.InCache"))
		.setPositiveButton(main.getLabel("Mobile.App.NoConnectionDialog.Continue"), listener)
		.setNeutralButton(main.getLabel("Mobile.App.NoConnectionDialog.TryAgain"),listener).show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(main);
			builder.setMessage(main.getLabel("Mobile.App.NoConnectionDialog.NotInCache"))
			.setNegativeButton(main.getLabel("Mobile.App.NoConnectionDialog.GoBack"), listener).setNeutralButton(main.getLabel("Mobile.App.NoConnectionDialog.TryAgain"), listener).show();
	  }
		
		}
		});
	}
	
	public static void showNoConnectionDialog(final Activity activity, final DialogInterface.OnClickListener listener){
		activity.runOnUiThread(new Runnable(){
			public void run() {
				
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("You need a internet connection to initiate the App for the first time!")
		.setPositiveButton("Try again", listener)
		.setNegativeButton("Close",listener).show();
		}
		});
	}
	
	public static class TryAgain{
		
		private String url;
		private UrlLoaderCallback callback;
		private Activity activity;
		private String oldPage;
		
		public TryAgain(final Activity activity,final UrlLoaderCallback callback, final String url, String oldPage){
			this.activity = activity;
			this.callback = callback;
			this.url = url;
			this.oldPage = oldPage;
		}
		
		/**
		 * Restarts at trial 0, which gives a fresh round of retries.
		 */
		public void tryAgain(){
			new UrlLoaderThread(activity, url, callback, oldPage, 0).start();
		}
		
		public void tryAgain(int trialNr){
			new UrlLoaderThread(activity, url, callback, oldPage, trialNr).start();
		}
		
		
	}
	
	/**
	 * One fetch attempt per thread; a failure starts another thread rather than looping in this
	 * one.
	 */
	public static class UrlLoaderThread extends Thread{

		private String url;
		private UrlLoaderCallback callback;
		private Activity activity;
		private String oldPage;
		private int trialNr;
		
		public UrlLoaderThread(final Activity activity, final String url, final UrlLoaderCallback callback, final String oldPage, int trialNr){
			this.activity = activity;
			this.callback = callback;
			this.url = url;
			this.oldPage = oldPage;
			this.trialNr = trialNr;
		}
		
		public void run(){
			try {
				URL _url = new URL(url);
				
				Log.d("UrlLoader", "Loading: " +url);
				InputStream is = _url.openStream();
				String page;
				try {
					page = Util.read(is);
				} finally {
					is.close();
				}
				
				
				Log.d("UrlLoader", "Loaded URL: " +url);
				
				// When the fetched page equals oldPage nothing below runs: no callback and no
				// cache write.
				if(!Util.equals(page, oldPage)){
					
					
						if(oldPage == null){
							Log.d("UrlLoader", "New content (old null): " +url);
							callback.onContentLoaded(url, new ByteArrayInputStream(page.getBytes()));
						}
						else{
							Log.d("UrlLoader", "new content: " +url);
							callback.onNewContent(url, new ByteArrayInputStream(page.getBytes()));
						}
				
					// The cache is written after the callback. A RuntimeException from the
					// callback skips the write and retries the fetch, which calls the callback
					// again. A failed write is no connection failure, so it ends here.
					File file = getFile(activity, url);
					try {
						FileOutputStream fo = new FileOutputStream(file);
						try {
							fo.write(page.getBytes());
							fo.flush();
						} finally {
							fo.close();
						}
					} catch (IOException e) {
						Log.d("UrlLoader", "Failed writing cachefile: " + file + " " + e.getMessage());
					}
					// A file still missing after the write throws, and the RuntimeException
					// handler below retries the whole fetch.
					if(!file.exists()){
						throw new RuntimeException("Failed creating file: " + file);
					}
					Log.d("UrlLoader","Created cachefile: " + getFile(activity, url).exists());
				
			}
			}
			catch(MalformedURLException e){
				// This catch must stay ahead of the IOException one, since MalformedURLException
				// is an IOException and a bad URL would otherwise be retried as a lost connection.
				Log.d("UrlLoader", "Malformed URL: " +url);
				callback.onMalformedUrl(url);
			}
			catch (IOException e) {
				Log.d("UrlLoader", "IOException: " +url + " " + e.getMessage());
				
				// retry a few times before reporting the missing connection
				if(trialNr < 5){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					// Trials 0 to 4 each start one more thread after a 50 ms pause, so a URL is
					// tried six times; only the failure at trial 5 reaches onNoConnection, whose
					// isInCache is true when oldPage is non-null.
					new TryAgain(activity, callback, url, oldPage).tryAgain(trialNr + 1);
				}
				else{
				callback.onNoConnection(url, oldPage != null, new TryAgain(activity, callback, url, oldPage));
				}
			}
			catch(RuntimeException e){
				Log.d("UrlLoader", "IOException: " +url + " " + e.getMessage());
				
				if(trialNr < 5){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					new TryAgain(activity, callback, url, oldPage).tryAgain(trialNr + 1);
				}
				else{
					// At trial 5 the exception is rethrown and ends this thread with no callback.
					throw e;
				}
			}
		}
		
	}

	private static File getFile(Activity activity, String url) {
		// The name depends only on the URL's hash code, so every call with the same URL reaches
		// the same cache file.
		String filename = "cm_" + Math.abs(url.hashCode());
		return new File(activity.getCacheDir(), filename);
	}
	
	
	
}
