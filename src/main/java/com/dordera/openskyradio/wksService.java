package com.dordera.openskyradio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class wksService extends Service{
MediaPlayer player;

private static final String TAG = "MyService";
Intent i;

@Override
public IBinder onBind(Intent intent) {
    // Returning null refuses binding, so the service runs only through start and stop requests.
    i = intent;
    return null;
}

@Override
public void onCreate() {
    Toast.makeText(this, "My Service Created", Toast.LENGTH_LONG).show();
    Log.d(TAG, "onCreate");

    player = MediaPlayer.create(this, null);
    if (player!=null)
        player.setLooping(false);
}

@Override
public void onDestroy() {
    Toast.makeText(this, "My Service Stopped", Toast.LENGTH_LONG).show();
    Log.d(TAG, "onDestroy");

    if (player!=null) {
        player.stop();
        player.release();
    }
}

@Override
public void onStart(Intent intent, int startid) {
    Toast.makeText(this, "My Service Started", Toast.LENGTH_LONG).show();
    Log.d(TAG, "onStart");

    // Each start request calls start on the one player created in onCreate; looping is off, so it
    // plays once. create gives no player for a null source.
    if (player!=null)
        player.start();
}

}
