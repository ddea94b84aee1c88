/*
 * Shows a splash screen only while a network is active; otherwise it shows a toast and finishes.
 * When online it starts BackgroundAudioService, resets the "doneinitializing" flag to false in the
 * preferences file named by app_name, and then starts a thread. That thread waits three seconds,
 * or less if the screen is touched, then closes the splash and opens
 * OpenSkyRadioAndroidApp1Activity.
 */
package com.dordera.openskyradio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

public class Splash extends Activity{
	Handler h;
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        if (!WKSUtility.isOnline(this)) {
            Toast.makeText(getApplicationContext(), "Cannot connect to the Internet. Exiting.\n 不能連接互聯網。退出中。",Toast.LENGTH_LONG).show();
    		finish();
        } else {
	       	Intent playbackServiceIntent = new Intent(this, BackgroundAudioService.class);
	        startService(playbackServiceIntent);
	        
			final SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putBoolean("doneinitializing", false);
			// commit writes synchronously, so the flag already reads false before the splash
			// thread is started.
			editor.commit();
	    		Splash sp=this;
	                mSplashThread =  new Thread(){
	                    @Override
	                    public void run(){
	                        try {
	                            // Inside the anonymous Thread, this is the thread object itself,
	                            // the same object mSplashThread holds, so the notifyAll in
	                            // onTouchEvent ends this wait early.
	                            synchronized(this){
	                                // Wait given period of time or exit on touch
	                                wait(3000);
	                            }
	                        }
	                        catch(InterruptedException ex){                    
	                            ex.printStackTrace();
	                        }
	
	                        finish();
	
	                        // Run next activity
	                        Intent intent=new Intent();
	                        intent.setClass(sp,OpenSkyRadioAndroidApp1Activity.class);
	                        Splash.this.startActivity(intent);	
	                    }
	                };
	
	                mSplashThread.start();
        }
    }
    private Thread mSplashThread;

    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // mSplashThread stays null when the offline branch ran, so touches then do nothing.
        if(evt.getAction() == MotionEvent.ACTION_DOWN && mSplashThread != null)
        {
            synchronized(mSplashThread){
                mSplashThread.notifyAll();
            }
        }
        return true;
    }
}
