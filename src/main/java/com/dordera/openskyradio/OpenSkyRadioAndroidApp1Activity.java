package com.dordera.openskyradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.carouseldemo.controls.Carousel;
import com.carouseldemo.controls.CarouselAdapter;

/**
 * Launcher screen: a carousel whose item positions open the app's other screens, plus helpers for
 * binding the audio service and sharing.
 */
public class OpenSkyRadioAndroidApp1Activity extends Activity {
	static ProgressDialog s_progress;
    private BackgroundAudioService mBoundService;
    boolean mIsBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
                            System.out.println("CoverFlowExample: connected");
        	// Only valid for a binder returned by BackgroundAudioService in this process; a binder
        	// from another process would make this cast throw ClassCastException.
        	mBoundService = ((BackgroundAudioService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
            System.out.println("Openskyradioandroidapp1activity: disconnected");
        }
    };

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
                
		DisplayMetrics d = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d);
		int screenwidth = d.widthPixels; //returns absolute width
		int screenheight = d.heightPixels; //returns absolute height

		ImageView iv = (ImageView)findViewById(R.id.splashscreen);
		// The splash image is capped at 30% of each screen dimension; a 480-pixel-wide screen gives
		// a width cap of 144 at any density.
		iv.setMaxHeight((int)(screenheight*.3));
		iv.setMaxWidth((int)(screenwidth*.3));      
		
         Carousel c = (Carousel) findViewById(R.id.carousel);
         c.setOnItemClickListener(new CarouselAdapter.OnItemClickListener() {
 			@Override
 			public void onItemClick(CarouselAdapter<?> parent, View view, int position,
 					long id) {
			 	// Positions follow the carousel's item order, so reordering the items changes
			 	// which screen each tap opens. Positions above 5 do nothing.
			 	switch(position){
			 		case 0:
						Intent i = new Intent();
						i.setClass(getApplicationContext(), CoverFlowExample.class);
						startActivity(i);
			 			break;
			 		case 1:
						i = new Intent(getApplicationContext(), wksWebActivity.class);
						i.putExtra("url", "http://www.wavevault.example/mobileapp.php?type=fb");
						startActivity(i);
			 			break;
			 		case 2:
						i = new Intent(getApplicationContext(), wksWebActivity.class);
						i.putExtra("url", "http://www.wavevault.example/about.php");
						startActivity(i);
			 			break;
			 		case 3:
						i = new Intent(getApplicationContext(), wksVideoList.class);
						startActivity(i);
			 			break;
			 		case 4:
						i = new Intent(getApplicationContext(), wksForumList.class);
						startActivity(i);
			 			break;
			 		case 5:
			 			// The dialog is built on the carousel's context, so it is attached to this
			 			// activity's window.
			 			AlertDialog.Builder alert = new AlertDialog.Builder(parent.getContext());
			 			alert.setTitle("Send us a mail:");
			 			alert.setMessage("Type Message Below:");
			 	 
			 			// Set an EditText view to get user input 
			 			final EditText input = new EditText(parent.getContext());
			 			alert.setView(input);
			 	 
			 			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int whichButton) {
			 			  String value = input.getText().toString();
			 			  Intent i = new Intent(Intent.ACTION_SEND);
			 			  i.setType("text/plain");
			 			  // EXTRA_EMAIL has to be a String array; a plain String is not read as
			 			  // the recipient list.
			 			  i.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@wavevault.example"});
			 			  i.putExtra(Intent.EXTRA_SUBJECT, "Inquiry from WaveCast Android App");
			 			  i.putExtra(Intent.EXTRA_TEXT, value);
			 			  	try {
			 			  	    // The chooser lets the user pick a mail client. If none can handle
			 			  	    // ACTION_SEND, startActivity throws and the toast below is shown
			 			  	    // instead.
			 			  	    startActivity(Intent.createChooser(i, "Send mail..."));
			 			  	} catch (ActivityNotFoundException ex) {
			 			  	    Toast.makeText(OpenSkyRadioAndroidApp1Activity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			 			  	}
	
			 			  }
			 			});
			 	 
			 			alert.setNegativeButton("Cancel",
			 			new DialogInterface.OnClickListener() {
			 			  public void onClick(DialogInterface dialog, int whichButton) {
			 			    // Canceled.
			 			  }
			 			});
			 	 
			 			alert.show();
			 			break;
			 	}				
 			}
         });
         
         

    }
    
    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(OpenSkyRadioAndroidApp1Activity.this, 
                BackgroundAudioService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as bindService is called; the service object itself only arrives later, in
        // onServiceConnected.
        mIsBound = true;
        
    }
   
    /**
     * Offers the share text to any app that accepts ACTION_SEND with text/html.
     */
    public void share(){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/html");
		String shareBody = "美國全三藩市灣區最大的網上電台 WaveCast.example. 所有舊節目盡在http://www.wavevault.example ";
		// Html.fromHtml turns the body into styled text before it is handed to the receiving app.
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareBody));
		startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }
 }
