/*
 * Static helpers shared by the app's screens: a connectivity check, a bottom popup that shows one
 * ad at a time, a single progress dialog, downloading text into the preferences file named by
 * app_name and reading it back, parsing show numbers, and a notification. The popup and the
 * progress dialog are tracked in the static fields p and s_progress, and each new one dismisses
 * the previous one. The inner classes need an outer instance, which getInstance supplies.
 */
package com.dordera.openskyradio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WKSUtility {
	/**
	 * Returns true while the active network is connected or still connecting, and false when there
	 * is no connectivity service or no active network.
	 */
	public static boolean isOnline(Context c) {
	    ConnectivityManager cm =
	        (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm == null)
	    	return false;
	    NetworkInfo n = cm.getActiveNetworkInfo();
	    if (n != null && n.isConnectedOrConnecting())
	        return true;
	    return false;
	}
	/**
	 * It is declared inner rather than static, so creating one needs an enclosing WKSUtility, as
	 * in getInstance().new wksThread(); setup hands the worker its views before start.
	 */
	public abstract class wksThread extends Thread{
		public abstract void setup(LinearLayout toastLayout, ImageView image, String img, View v, Activity a);
	}
	 
	

    private WKSUtility(){	}
    static WKSUtility instance=null;
    static PopupWindow p=null;
    /**
     * Creates the instance on the first call and returns the same one afterwards; here it serves
     * as the outer object for wksThread.
     */
    public static WKSUtility getInstance(){
       	if(instance==null)
       		instance = new WKSUtility();                                 
       	return instance;

    }
    
    /**
     * Builds a black horizontal bar showing text t that opens url in wksWebActivity when tapped. A
     * background thread then adds the ad image named by img, shows the bar at the bottom of v's
     * window and dismisses it about five seconds later. A popup from an earlier call is dismissed
     * first.
     */
    public static void showImageToast(View v, Context c, String t, String url, String img, final Activity a){
    	LinearLayout toastLayout = new LinearLayout(c);
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView image = new ImageView(c);
 
        TextView text = new TextView(c);
        text.setText(t);
        text.setPadding(5, 0, 0, 0);
 
        toastLayout.setBackgroundColor(Color.BLACK);
        toastLayout.addView(text);
        toastLayout.setTag(url);
        toastLayout.setClickable(true);
        toastLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                System.out.println("clicked:"+((String)v.getTag()));
                Intent i = new Intent(v.getContext(), wksWebActivity.class);
                i.putExtra("url", (String)v.getTag());
                v.getContext().startActivity(i);
			}
		});
        
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        toastLayout.setLayoutParams(lp);
        toastLayout.setFocusable(true);
        if(p!=null)
        	p.dismiss();
        // Width fills the parent and height wraps the content; the constructor asks for focus, but
        // setFocusable(false) turns that off, while setTouchable keeps the bar tappable.
        p=new PopupWindow(toastLayout, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, true);
        p.setFocusable(false);
        p.setTouchable(true);
        // The local copy keeps this call's popup even after a later call replaces p, which is what
        // the UI-thread check compares against.
        final PopupWindow popup=p;
        wksThread adThread =  WKSUtility.getInstance().new wksThread() {
        	LinearLayout toastLayout;
        	ImageView image;
        	View v;
        	String img;
        	Activity a;
        	
            @Override
        	public void setup(LinearLayout toastLayout, ImageView image, String img, View v, Activity a){
        		this.toastLayout=toastLayout;
        		this.image=image;
        		this.img=img;
        		this.v=v;
        		this.a=a;
        	}
            @Override
            public void run(){
                try {
                	// run returns without showing anything unless setup supplied every argument,
                	// so setup must be called before start.
                	if(toastLayout==null || image==null || img==null || v==null || a==null)
                		return;
                    synchronized(this){
                        // Load the ad image from the cache, otherwise from the web
                        if (img!=null){
                        	Bitmap b=null;
                    		try{
                        		FileInputStream fis = a.getApplicationContext().openFileInput(URLEncoder.encode(img));
                                b = BitmapFactory.decodeStream(fis);
                                fis.close();
                                System.out.println("reading ad bitmap from cache: "+img);
                    		} catch (Exception e) {
                    			e.printStackTrace();
                    		}
                    		// On a cache miss the image is fetched with an HTTP GET, buffered
                    		// fully and decoded. It is then re-encoded as PNG and written under
                    		// the same encoded name, so the next call reads it from the cache.
                    		if (b==null)
                    			try {
                   	        BitmapFactory.Options options = new BitmapFactory.Options();
                    	        options.inSampleSize = 1;
                    	        
                    	        System.out.println("reading ad bitmap from web: "+img);
                    	        URL newurl = new URL(img);
                     	        HttpGet httpRequest = new HttpGet(newurl.toURI());
                    	        HttpClient httpclient = new DefaultHttpClient();
                    	        HttpResponse response = httpclient.execute(httpRequest);
                    	        HttpEntity entity = response.getEntity();
                    	        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                    	        b = BitmapFactory.decodeStream(bufHttpEntity.getContent());
                    	        httpclient.getConnectionManager().shutdown();
	                    	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                    	        b.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
	                    	        byte[] bitmapdata = bos.toByteArray();
		                    		try {
											FileOutputStream fos = a.getApplicationContext().openFileOutput(URLEncoder.encode(img), Context.MODE_PRIVATE);
											fos.write(bitmapdata);
											fos.close();
				                    	} catch (Exception e) {
											e.printStackTrace();
				                    	}
                    	        
                    	} catch (URISyntaxException e) {
                    		e.printStackTrace();
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                        
                        // The image goes in at index 0 so it sits left of the text; if both the
                        // cache and the download failed, the bar shows text only.
                        if(b != null)
                        {
                            image.setImageBitmap(b);
                            toastLayout.addView(image, 0);
                        }
                        }

                        // Showing and dismissing this thread's own popup are posted to the UI
                        // thread, because this code runs on the background thread; a popup
                        // replaced in the meantime is not shown.
                        a.runOnUiThread(new Runnable() {
                      	  public void run() {
                      		  if (popup==p)
                      			  popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                     		  }
                  		});
                        System.out.println("about to sleep");
                        // Waits up to five seconds on the thread's own monitor; the dismissal
                        // below then runs on the UI thread whether or not this popup was shown.
                        wait(5000);
                        System.out.println("about to dismiss");
                        a.runOnUiThread(new Runnable() {
                      	  public void run() {
                      		  popup.dismiss();
                     		  }
                  		});
                    }
                }
                catch(Exception ex)
                {
                	ex.printStackTrace();
                }
            }
        };
        adThread.setup(toastLayout, image, img, v, a);
        adThread.start();
        
    }
    
    public class wksad {
    	/**
    	 * Holds one ad: link target, image URL and description text.
    	 */
    	public wksad(String link2, String img2, String desc) {
			this.link=link2;
			this.img=img2;
			this.desc=desc;
		}
    	String link;
    	String img;
    	String desc;
    	
    }

    public class wksshow {
    	/**
    	 * pic and webpage become the WEBSITE string resource followed directly by pic2 and
    	 * webpage2, with no separator added; the context is used only for that lookup.
    	 */
    	public wksshow(String id2, String name2, String description2, String pic2, String ordering2, String webpage2, String subforum2, 
    			String language2, Context context) {
			id = id2;
	    	name = name2;
	    	description = description2;
	    	pic=context.getString(R.string.WEBSITE)+pic2;
	    	ordering = ordering2;
	    	webpage = context.getString(R.string.WEBSITE)+webpage2;
	    	subforum = subforum2;
	    	language = language2;
		}
    	String id, name, subforum;
    	String description, pic, ordering, webpage, language;
    }
    
	static ProgressDialog s_progress;

	/**
	 * Dismisses any earlier dialog first, then shows an indeterminate spinner the user can cancel.
	 * It is kept in s_progress so that dismissDialog and isDialogShowing can reach it.
	 */
	public static void showDialog(Context c){
		dismissDialog();
		s_progress =  ProgressDialog.show(c, "下載中   Loading..", "請稍候.  Please wait...", false, true);
	}
	
	public static void dismissAdDialog(){
		if(p!=null)
			p.dismiss();

	}

 	public static void dismissDialog(){
		if(s_progress!=null)
			s_progress.dismiss();
 	}

 	public static boolean isDialogShowing(){
 		if(s_progress!=null)
 			return s_progress.isShowing();
 		else
 			return false;
 	}

 	/**
 	 * Takes each nonblank line, URL-decodes it and keeps the text before its first "~"; lines
 	 * without "~" are skipped. For the lines "12~Title" and "7~Other", the result builds to
 	 * "12~7~", the trailing "~" is cut, and the split gives {"12","7"}. Returns null if reading
 	 * fails.
 	 */
 	public static String[] getShowNumbers(String data){
 		String result;
 		try {
 			result = "";
 			BufferedReader br = new BufferedReader(new StringReader(data), 8192);
			String line;
 			while ((line = br.readLine()) != null) {
 					if (line.trim().equals(""))
 						continue;
 					line=URLDecoder.decode(line);
 					if(line.indexOf("~")!=-1)
 						result+=line.substring(0, line.indexOf("~"))+"~";
 			  }
 		} catch (Exception ex) {
 			ex.printStackTrace();
 			return null;
 		}
 		return (result.substring(0, result.length()-1)).split("~"); 
 	}


 	
 	/**
 	 * Reads from the same preferences file that getAndSaveData and Splash write, returning "" when
 	 * the key is absent.
 	 */
 	public static String readSharedPreference(String key, Context c){
 		final SharedPreferences sp = c.getSharedPreferences(c.getString(R.string.app_name),Context.MODE_PRIVATE);
 		return sp.getString(key,"");
 	}
    		
 	
    /**
     * Downloads targeturl as text, drops blank lines, ends each kept line with "\n" and stores the
     * whole text under key. Any failure while opening or reading returns false and leaves the
     * stored value unchanged.
     */
    public static boolean getAndSaveData(String targeturl, String key, Context c){
	 	StringBuilder stringBuilder = new StringBuilder();
    	String result;
    	try{

            URL url = new URL(targeturl);

            URLConnection urlConnection = url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream(),8192);
			BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
			String line;
			while ((line = br.readLine()) != null) {
					
					if (line.trim().equals(""))
						continue;
					stringBuilder.append(line);
					stringBuilder.append("\n");
			  }
			br.close();
			result = stringBuilder.toString();
    	}catch(Exception e){
            e.printStackTrace();
    		return false;
    	}
    	// store the downloaded text in the shared preferences under the given key
 		final SharedPreferences settings = c.getSharedPreferences(c.getString(R.string.app_name), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(key, result);
		// commit writes synchronously, so readSharedPreference sees the new text as soon as this
		// method returns true.
		editor.commit();
		return true;
    }
 	
    public static void showNotification(Context c) {
        CharSequence text = "快啟動WaveCast/WaveVault收聽吧!";
        Notification notification = new Notification(R.drawable.logo, text,
                System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
            new Intent(c, OpenSkyRadioAndroidApp1Activity.class), 0);
        notification.setLatestEventInfo(c, "WaveCast/WaveVault有新節目!", text ,contentIntent);
        NotificationManager mNM=(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app_name resource id doubles as the notification id, so each call replaces the
        // earlier notification rather than adding another; tapping it opens
        // OpenSkyRadioAndroidApp1Activity.
        final int NOTIFICATION = R.string.app_name;        
        mNM.notify(NOTIFICATION, notification);
    }

}
