/*
 * Runs in the background to fetch show, episode, ad, video and forum data from the web service and
 * to play one episode at a time through a single static MediaPlayer. onCreate starts a download
 * thread, creates the handler that shows error toasts, and listens for incoming calls. The
 * download thread saves the fetched data in shared preferences, then init parses the shows and
 * ads, and createReflectedImages builds a mirrored cover picture for each show. Playback goes
 * through loadAndPlay, which invalidates the previous LoadPlayerThread and starts a new one that
 * calls createPlayer. Clients reach the instance by binding and using LocalBinder.
 */
package com.dordera.openskyradio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader.TileMode;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BackgroundAudioService extends Service   
                            implements OnCompletionListener 
{
	public static String 	desc=null;
	static MediaPlayer 		mediaPlayer=null;
	public static String 	mp3url=null;
	static Handler 			h = null;
	
	public ImageView[] mImages=null;	
	public Bitmap[] mImageBitmapwks=null;
	public WKSUtility.wksshow[] mwksshowobjects=null;
	public Vector<WKSUtility.wksad> vad=null;
	public HashMap <String, SimpleAdapter> episodes = new HashMap<String, SimpleAdapter>();
	boolean done = false;
	/**
	 * Turns true inside init once the show array and the placeholder pictures exist, before ads
	 * are parsed and before any cover is downloaded.
	 */
	public boolean doneLoading() 
	{
		return done;
	}
	
	static boolean updatedShowPics = false;
    Thread mDownloadThread  = null;
    private void startDownload()
    {
    	// Each service instance runs its own download, so a service created again fills itself.
    	if (mDownloadThread == null)
    	{
    		mDownloadThread = new Thread() 
    		{	    		
    			@Override
    			public void run() 
    			{
    				// The loop ends through the break once the whole fetch block finishes. Any
    				// exception that escapes the inner parse try-block is printed, and the fetch
    				// is retried after five seconds.
    				while (mwksshowobjects==null)
    				try 
    				{	            	    	        			
    					// Locks the anonymous thread object itself, not the service.
    					synchronized (this)
    					{
    						String temp = WKSUtility.readSharedPreference("episode-1", BackgroundAudioService.this);
    						
    						String allshows=getString(R.string.WEBSERVICE)+"type=episodes&number=-1";
    						WKSUtility.getAndSaveData(allshows, "episode-1", BackgroundAudioService.this);
    						
    						allshows=  WKSUtility.readSharedPreference("episode-1", BackgroundAudioService.this);
    						// A notification is shown only when the saved episode list differs
    						// from the one cached before this fetch.
    						if (!allshows.equals(temp))
    							WKSUtility.showNotification(BackgroundAudioService.this);
    							
	    					try {
	    						BufferedReader br = new BufferedReader(new StringReader(allshows), 8192);
	    						String line="";
	    						
	    						int count=0;
	    						HashMap <String, StringBuilder> hm= new HashMap<String, StringBuilder>();		    					
	    						while ((line=br.readLine())!=null)
	    						{
	    							line = URLDecoder.decode(line);
	    							try {
	    								// episode lines have five '~'-separated fields and are grouped by the fourth one
	    								String[] temparr= line.split("~");
	    								
	    								// Example: the decoded line "a~b~c~7~e" appends the
	    								// URL-encoded "a~b~c" and a newline to the builder under
	    								// key "7", which is later saved as preference "episode7".
	    								// Lines with any other field count are skipped.
	    								if (temparr.length==5)
	    								{
	    	    							if (hm.get(temparr[3])==null)
	    	    								hm.put(temparr[3], new StringBuilder());
	    	    							
	    	    							count++;
	    									StringBuilder sb = hm.get(temparr[3]);	    									
	    									sb.append(URLEncoder.encode(temparr[0]+"~"+temparr[1]+"~"+temparr[2]));
	    									sb.append("\n");
	    								}
	    							}
									catch (Exception e)
									{
										e.printStackTrace();
									}
	    						}
	    						Iterator<String> it = hm.keySet().iterator();
	    						while (it.hasNext())
	    						{
	    							String key = it.next();
	    							String value=hm.get(key).toString();
	    					        // Each group is committed separately under "episode" plus its
	    					        // key, so keys in this response overwrite older values and
	    					        // keys absent from it keep their old values.
	    					        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
	    					        SharedPreferences.Editor editor = settings.edit();
	    					        System.out.println("putting:" + key+":"+value);
	    					        editor.putString("episode"+key, value);	    					       
	    					        editor.commit();
	    						}
	    					}
							catch (Exception e)
							{
								e.printStackTrace();
							}	    				    		
    						// The list of shows is requested with the device model as a parameter.
    						String listofshows=getString(R.string.WEBSERVICE)+"type=listofshows&device=" + Build.MODEL;
    						WKSUtility.getAndSaveData(listofshows, "listofshows", BackgroundAudioService.this);
    	    				
    						String video=getString(R.string.WEBSERVICE)+"type=video";
    						WKSUtility.getAndSaveData(video, "video", BackgroundAudioService.this);
    	    				    						
    						String ad=getString(R.string.WEBSERVICE)+"type=ad";
    						WKSUtility.getAndSaveData(ad, "ad", BackgroundAudioService.this);
    						
    						String forum=getString(R.string.WEBSERVICE)+"type=forum";
    						WKSUtility.getAndSaveData(forum, "forum", BackgroundAudioService.this);
    					}
    					break;
    				}
    				
    				catch (Exception ex) 
    				{
        				ex.printStackTrace();
						try 
						{							
							Thread.sleep(5000);	            	    			
						} 
						catch (Exception e){e.printStackTrace();}            				            			
    					continue;
    				}    					
	    			// Reached only after the break, so the shows are parsed from freshly saved
	    			// preferences. The call with false uses picture files cached from earlier runs
	    			// when they exist.
	    			init();	 
	    			createReflectedImages(false);
	    			// refetch the pictures from the web after ten minutes
						try
						{
							Thread.sleep(600000);	            	    			
						}
						catch (Exception e){e.printStackTrace();}
					// Runs once per thread. After this forced download the thread ends and nothing
					// is fetched again until a new service instance is created.
					createReflectedImages(true);
		    				    		
				}				
			};
			
			System.out.println("BackgroundAudioService starting thread");
    		mDownloadThread.start();
    	}
    	
    }

    /**
     * Returns true when the pictures were built or already exist, and false when init has not
     * produced any shows. It relies on init having sized mImages and mImageBitmapwks to the show
     * count, and ctr keeps both arrays aligned with mwksshowobjects.
     */
    public boolean createReflectedImages(boolean forcePicDownload) 
    {    	
    	if (this.mImages==null || this.mImages.length<=0 || this.mImages[0]==null || forcePicDownload==true)
    	{
        	if (mwksshowobjects!=null)
        	{
        		int ctr=0;
        		System.out.println("About to loop:"+mwksshowobjects.length+":"+forcePicDownload);
        		for(WKSUtility.wksshow image : mwksshowobjects) 
        		{   
        			Bitmap originalImage=null;
        			System.out.println("looping through:"+image.name);
        			String fn = image.name;        			
        			Bitmap bmp=null;
        			if (forcePicDownload==false)
        			{
        				try
        				{
		        			// The cache file is named after the show. A missing file throws, the
		        			// exception is caught, and bmp stays null, so the picture is
		        			// downloaded instead. A cached file already contains the reflection,
		        			// so it is used as it is.
		        			FileInputStream fis = this.openFileInput(fn); 
		        			bmp=BitmapFactory.decodeStream(fis);
		        			fis.close();
		        			System.out.println("reading bitmap from cache: "+fn);
        				}
        				catch (Exception e)
        				{
        					e.printStackTrace();
        				}
        			}                     			     			
        			if (bmp==null)
        			{
    					System.out.println("fetching bitmap from web:"+image.name+":"+image.pic);
    					BitmapFactory.Options options = new BitmapFactory.Options();
    					// Decodes at a quarter of the width and height, so a 400×600 source
    					// becomes 100×150.
    					options.inSampleSize = 4;
    					try 
    					{
    				        URL bitmapUrl = new URL(image.pic);
    				        HttpGet httpRequest = new HttpGet(bitmapUrl.toURI());
    				        HttpClient httpclient = new DefaultHttpClient();
    				        HttpResponse response = httpclient.execute(httpRequest);
    				        HttpEntity entity = response.getEntity();
    				        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
    				        InputStream instream = bufHttpEntity.getContent();
    					
    						originalImage= BitmapFactory.decodeStream(instream, null, options);
    						httpclient.getConnectionManager().shutdown();
    					}
        				catch (URISyntaxException e) 
        				{
        					e.printStackTrace();
    				    } 
        				catch (Exception e) {e.printStackTrace();}
        				
    					// A show whose picture cannot be fetched keeps its slot and its placeholder.
    					if (originalImage==null)
    					{
    						ctr++;
    						continue;
    					}
    					
    					// Example for 100×150: rows 75 to 149 are flipped into a 100×75
    					// reflection, and the output bitmap is 100×225.
    					int width = originalImage.getWidth();
    					int height = originalImage.getHeight();
    	
    					// mirrored lower half of the cover, drawn below it
    					Matrix matrix = new Matrix();
    					matrix.preScale(1.0f, -1.0f);
    					Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,height / 2, width, height / 2, matrix, false);
    					bmp = Bitmap.createBitmap(width, (height + height / 2), Config.ARGB_8888);
    	
    					Canvas canvas = new Canvas(bmp);
    					canvas.drawBitmap(originalImage, 0, 0, null);
    		
    					Paint defaultPaint = new Paint();
    					// The default Paint draws an opaque black 4-pixel strip between the cover
    					// and its reflection.
    					canvas.drawRect(0, height, width, height+4, defaultPaint);
    		
    					canvas.drawBitmap(reflectionImage, 0, height+4, null);
    		
    					Paint paint = new Paint();
    					// The alpha runs from 0x70 at the bottom of the cover down to fully
    					// transparent. With DST_IN, only the alpha of this gradient is applied to
    					// the pixels already drawn, so the reflection fades out downward.
    					LinearGradient shader = new LinearGradient(0,
    										originalImage.getHeight(), 0,
    										bmp.getHeight() + 4, 0x70FFFFFF,
    										0x00FFFFFF, TileMode.CLAMP);
    		
    					paint.setShader(shader);
    					// Set the Transfer mode to be porter duff and destination in
    					paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
    					// Draw a rectangle using the paint with our linear gradient
    					canvas.drawRect(0, height, width, bmp.getHeight() + 4, paint);					
        			}

        			
			        // The view is sized for a Gallery at 120×180. MATRIX scaling draws the bitmap
			        // through the view's image matrix instead of fitting it.
			        ImageView imageView = new ImageView(BackgroundAudioService.this);
			        imageView.setImageBitmap(bmp);
			        imageView.setLayoutParams(new Gallery.LayoutParams(120, 180));
			        imageView.setScaleType(ImageView.ScaleType.MATRIX);	
			        	  			        
			        ByteArrayOutputStream bos = new ByteArrayOutputStream();       
			        // PNG is lossless, so the quality argument 0 is ignored. The file is rewritten
			        // even when the picture came from the cache.
			        bmp.compress(Bitmap.CompressFormat.PNG, 0 , bos);
			        byte bitmapdata[] = bos.toByteArray();
			        
			        // cache the finished picture under the show name
			        try
			        {
			        	System.out.println("Writing bmp out:"+image.name);
				        FileOutputStream fos = this.openFileOutput(image.name,  MODE_PRIVATE);			        
				        fos.write(bitmapdata);
				        fos.close();			        
			        }
			        catch (Exception e) {e.printStackTrace();}
			        
			        // ctr advances once per show in both branches, so slot i always belongs to
			        // mwksshowobjects[i].
			        mImageBitmapwks[ctr] = bmp;
			        mImages[ctr++] = imageView;
        		}        		
        		return true;
        	}
    	}
    	else
    		// images already built and no refetch requested
    		return true;
    	return false;
    }

    /**
     * Parses the saved "listofshows" preference into show objects and the saved "ad" preference
     * into ads. Any exception is printed, and the remaining steps are skipped.
     */
    public void init() 
    {
    	System.out.println("calling init");
    	try
    	{
    		String temp =  WKSUtility.readSharedPreference("listofshows", this);
    		
			BufferedReader br = new BufferedReader(new StringReader(temp), 8192);
			String line;
			
			Vector<WKSUtility.wksshow> v = new Vector<WKSUtility.wksshow>();
			while ((line=br.readLine())!=null)
			{
				line = URLDecoder.decode(line);				
				if (line.trim().equals(""))
					continue;
				String sarr[] = line.split("~");
				
				// Only lines with exactly eight '~' fields become shows. Other lines are dropped
				// without notice.
				if (sarr.length==8)
				{						
					v.add(WKSUtility.getInstance().new wksshow(sarr[0], sarr[1], sarr[2], sarr[3], sarr[4], sarr[5], sarr[6], sarr[7],this));						
				}
			}
			mImages = new ImageView[v.size()];
			mwksshowobjects = new WKSUtility.wksshow[v.size()];
			for (int i=0; i<v.size(); i++)
				mwksshowobjects[i]=v.get(i);
						
			
			mImageBitmapwks = new Bitmap[v.size()];
			System.out.println("count:"+v.size());
			// One decoded placeholder bitmap is shared by every slot until createReflectedImages
			// replaces it.
			Bitmap temp_b = BitmapFactory.decodeResource(this.getResources(), R.drawable.coverloading);
			for (int i=0; i<mImageBitmapwks.length; i++)
				mImageBitmapwks[i]=temp_b;

			done=true;
			    		
    		temp =  WKSUtility.readSharedPreference("ad", this);
    		
			br = new BufferedReader(new StringReader(temp), 8192);
			
			// vad is created once and is then added to on each call.
			if (vad==null)
				vad=new Vector<WKSUtility.wksad>();
			while ((line=br.readLine())!=null)
			{
				line = URLDecoder.decode(line);				
				if (line.trim().equals(""))
					continue;
				System.out.println("ad:"+line+":");
				// split takes a regular expression in which a bare '|' means alternation, so
				// Pattern.quote makes it split on the literal character. A line with two fields
				// gets a null third value, and lines with any other count are skipped.
				String sarr[] = line.split(Pattern.quote("|"));
				if (sarr.length==2)
				{						
					vad.add(WKSUtility.getInstance().new wksad(sarr[0], sarr[1], null));						
				}
				else if (sarr.length==3)
					vad.add(WKSUtility.getInstance().new wksad(sarr[0], sarr[1], sarr[2]));						
				
			}
    	}
		catch (Exception e){e.printStackTrace();}
    }
    /**
     * Static synchronized, so it locks the class object, the same lock that createPlayer and
     * nullifyMediaPlayer use.
     */
    public static synchronized MediaPlayer getMediaPlayer()
    {
    	return mediaPlayer;
    }
    
    synchronized public boolean isPlaying()
    {
    	// Any exception from the player is printed, and false is returned.
    	if (mediaPlayer!=null)
    		try {return mediaPlayer.isPlaying();}
    		catch (Exception e) {e.printStackTrace();}
		return false;
    }
    
    synchronized public void pause()
    {
    	System.out.println("BackgroundAudioService: pause");
    	try {if (mediaPlayer!=null) mediaPlayer.pause(); }
    	catch (Exception e) {e.printStackTrace();}    	    	
    }
    
    synchronized public void play()
    {
    	System.out.println("BackgroundAudioService: play");
    	try {if (mediaPlayer!=null) mediaPlayer.start(); }
    	catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * MediaPlayer.seekTo takes the position in milliseconds. Nothing happens when no player
     * exists.
     */
    synchronized public void seek(int x)
    {
    	try {if (mediaPlayer!=null) mediaPlayer.seekTo(x); }
    	catch (Exception e) {e.printStackTrace();}
    }
    
    public String getDesc()
    {
    	return desc;
    }

    

	/**
	 * MediaPlayer.create prepares the source synchronously and returns null on failure. In that
	 * case the method posts message 0 to h, which shows the "cannot load" toast, and returns null.
	 * The handler is set in onCreate, so a service must have been created first.
	 */
	static synchronized MediaPlayer createPlayer(Context c, Uri u, OnCompletionListener l)
	{
		System.out.println("CreatePlayer:"+u);
		if (mediaPlayer!=null)
			try {mediaPlayer.stop(); mediaPlayer.release(); nullifyMediaPlayer();} catch (Exception e) {e.printStackTrace();}
		
		try 
		{
			mediaPlayer = MediaPlayer.create(c, u);
			mediaPlayer.setOnCompletionListener(l);    												
		}
		catch (Exception e) {e.printStackTrace();}
		if (mediaPlayer!=null)
		{			 
			mediaPlayer.setOnCompletionListener(l);    									
			mediaPlayer.start();	
		}
		else
		{
			// tell the user the show could not be loaded
			Message msg = new Message();
			msg.obj=c.getApplicationContext();
			msg.what=0;
			msg.arg1=0;
			h.sendMessage(msg);
		}
		return mediaPlayer;
	}
	
	/**
	 * The previous load thread is invalidated first, which also stops and releases the current
	 * player, so two shows never play at once.
	 */
	synchronized public void loadAndPlay(String url, String desc)
	{
		System.out.println("loadandplay:"+url);
		// desc is static, so this value is shared by every instance and returned by getDesc.
		this.desc=desc;
		if (playerThread!=null)
			playerThread.invalidate();
		playerThread = new LoadPlayerThread();
		// setup must run before start, otherwise run returns without playing.
		playerThread.setup(url, this);
		playerThread.start();				
	}
	
	/**
	 * Calling invalidate stops and releases the shared player and flags the thread, so a
	 * LoadPlayerThread that has not yet reached createPlayer skips it.
	 */
	public abstract class wksPlayerThread extends Thread
	{
		private boolean invalidated=false;
		
		public boolean isInvalidated()
		{
			return invalidated;
		}
		public synchronized void invalidate()
		{
			try
			{
				if (mediaPlayer!=null)
				{
					mediaPlayer.stop();
					mediaPlayer.release();
					nullifyMediaPlayer();
				}
			}
			catch (Exception e) {e.printStackTrace();}
			invalidated=true;			
		}
		public abstract void setup(String url, BackgroundAudioService service);		
	}
	
	public static synchronized void nullifyMediaPlayer()
	{
		mediaPlayer=null;
	}
	
	
	/**
	 * Static, so a new load from any instance replaces and invalidates the thread started by
	 * another.
	 */
	static wksPlayerThread playerThread=null;
	
	
	class LoadPlayerThread extends wksPlayerThread
	{
		String url=null;
		BackgroundAudioService service=null;
		
		@Override
		public void setup(String url, BackgroundAudioService service)
		{
			this.url=url;
			this.service=service;
		}		
		
		@Override
		public void run()
		{
			if (url==null || service==null)
			{
				return;
			}
			try
			{
	        	// The flag is checked only here, once, before the player is created.
	        	if (!isInvalidated())
	        	{
	        		// The service is passed as the completion listener, so the end of an episode
	        		// reaches onCompletion.
	        		createPlayer(BackgroundAudioService.this.getApplicationContext(), Uri.parse(url), service);											        		
	        	}
			}
			catch (Exception e) 
			{
				// Sends the same message as a failed create in createPlayer, so the user sees the
				// same toast.
				Message msg = new Message();
				msg.obj=BackgroundAudioService.this.getApplicationContext();
				msg.what=0;
				msg.arg1=0;
				h.sendMessage(msg);								
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		System.out.println("backgroundaudioservice oncreate");
		super.onCreate();
		
		startDownload();
		// The handler is created on the thread running onCreate, so the toast is shown on that
		// thread even when the message comes from LoadPlayerThread. The download thread started
		// just above does not use h.
		h= new Handler()
		{
			public synchronized void handleMessage(Message m)
			{								
				System.out.println("handleMessage:"+m.what+":"+m.arg1+":"+m.obj);
				// m.obj must be a Context. Both places that send messages put the application
				// context there.
				Toast.makeText((Context)m.obj, "Cannot load show. Please check connection.\n 不能播放節目。請檢查連線。", Toast.LENGTH_LONG).show();
			}
		};
		
		// Registers for call-state changes, and onDestroy unregisters with LISTEN_NONE.
		incomingcallmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (incomingcallmgr!=null)
			incomingcallmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);    		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
	    super.onStartCommand(intent, flags, startId);
	    System.out.println("onStartCommand");
	    
	    return START_STICKY; // run until explicitly stopped.
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		System.out.println("onDestroy()");
		// The player is stopped if it is playing, then released.
		try {if (mediaPlayer!=null && mediaPlayer.isPlaying())mediaPlayer.stop();}
		catch (Exception e) {e.printStackTrace();}
		// nullifyMediaPlayer clears the static reference, so later calls see no player instead of
		// a released one.
		try {if (mediaPlayer!=null) {mediaPlayer.release(); nullifyMediaPlayer();}}
		catch (Exception e) {e.printStackTrace();}
		if (incomingcallmgr!=null)
			incomingcallmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onCompletion(final MediaPlayer mp) 
	{
		System.out.println("BackgroundAudioService:onCompletion");
		// Asks the service to stop after an episode ends. onDestroy follows only once no client is
		// still bound.
		stopSelf();
	}

	private final IBinder mBinder = new LocalBinder();
	TelephonyManager incomingcallmgr=null;
		
	public class LocalBinder extends Binder 
	{
		/**
		 * Lets a client in the same process call the service's methods directly.
		 */
		BackgroundAudioService getService() 
		{
			return BackgroundAudioService.this;
		}
	}
	
	public IBinder onBind	(	Intent intent	) 
	{
		return mBinder;
	}
	
    PhoneStateListener phoneStateListener = new PhoneStateListener() 
    {
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) 
    	{
    		// pause playback while the phone rings
    		if (state==TelephonyManager.CALL_STATE_RINGING) 
    		{
    			// Only the ringing state is handled. Playback is paused, and nothing here resumes
    			// it when the call ends.
    			if (mediaPlayer!=null)    		
    				if (mediaPlayer.isPlaying()==true) 
    					mediaPlayer.pause();
    		}
    		super.onCallStateChanged(state, incomingNumber);
    	}
	};
}
