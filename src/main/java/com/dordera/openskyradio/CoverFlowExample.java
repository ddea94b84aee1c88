/*
 * Browses the shows held by a bound BackgroundAudioService and drives its player. onCreate wires
 * the views and listeners and then binds; once the service connects, update is posted and reposts
 * itself every second. Each tick dismisses the loading dialog after loading finishes, copies the
 * service's cover bitmaps into covers for the gallery adapter, shows one random ad, and refreshes
 * the seek bar and play button. Selecting a cover uses its gallery position as an index into the
 * service's show array and fills the episode list through getEpisodes, whose adapters are cached
 * in the service. onDestroy stops the loop before it unbinds.
 */
package com.dordera.openskyradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Show browser: a gallery of the covers that BackgroundAudioService downloads; selecting a show
 * lists its episodes, and tapping an episode plays it through the service.
 */
public class CoverFlowExample extends Activity {
	/**
	 * Keys of each episode row map. TITLE and DESCRIPTION are the columns bound into the row
	 * layout, and URL is read back when a row is tapped.
	 */
	static final String TITLE = "TITLE";
	static final String DESCRIPTION = "DESCRIPTION";
	static final String URL = "URL";

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; update returns early
	 * while it is null.
	 */
	private BackgroundAudioService mBoundService;
	Handler h = new Handler();
	/**
	 * Starts empty, so the gallery shows nothing until the first tick after loading copies in the
	 * service's covers.
	 */
	Bitmap[] covers = new Bitmap[0];
	/**
	 * Limits this activity instance to at most one ad.
	 */
	boolean adShown = false;
	Gallery g;
	ListView episodes;
	TextView description, playertext;
	ImageButton playerbutton;
	SeekBar seekbar;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((BackgroundAudioService.LocalBinder)service).getService();
			// A dialog shown here is dismissed by update once doneLoading turns true.
			if (!mBoundService.doneLoading())
				WKSUtility.showDialog(CoverFlowExample.this);
			if (mBoundService.getDesc() != null)
				playertext.setText(mBoundService.getDesc());
			// The loop starts only after connection, so the first tick already sees a bound
			// service.
			h.post(update);
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	/** Runs every second while bound: shows the shows once loaded, new covers, and the player's position. */
	Runnable update = new Runnable() {
		public void run() {
			if (mBoundService == null)
				return;
			if (mBoundService.doneLoading()) {
				if (WKSUtility.isDialogShowing())
					WKSUtility.dismissDialog();
				// covers is a separate clone, so any cover the service later writes into its own
				// array makes the two differ and triggers exactly one refresh.
				if (!Arrays.equals(covers, mBoundService.mImageBitmapwks)) {
					covers = mBoundService.mImageBitmapwks.clone();
					coverAdapter.notifyDataSetChanged();
				}
				if (!adShown && mBoundService.vad != null && mBoundService.vad.size() > 0) {
					adShown = true;
					// Picks an index from 0 to size minus 1; with two ads that is 0 or 1.
					WKSUtility.wksad ad = mBoundService.vad.get(new Random().nextInt(mBoundService.vad.size()));
					WKSUtility.showImageToast(findViewById(R.id.adFrameLayout), CoverFlowExample.this, ad.desc, ad.link, ad.img, CoverFlowExample.this);
				}
			}
			MediaPlayer mp = BackgroundAudioService.getMediaPlayer();
			// MediaPlayer getters throw IllegalStateException in invalid states. Catching it here
			// keeps the tick going, so it still reaches the repost below.
			try {
				if (mp != null) {
					// Both values are in milliseconds. For example, a max of 60000 and progress of
					// 5000 puts the thumb one twelfth of the way along.
					seekbar.setMax(mp.getDuration());
					seekbar.setProgress(mp.getCurrentPosition());
				}
			} catch (Exception e) {e.printStackTrace();}
			showPlayerState();
			// Reposts itself every second; onDestroy removes it.
			h.postDelayed(this, 1000);
		}
	};

	BaseAdapter coverAdapter = new BaseAdapter() {
		public int getCount() {
			return covers.length;
		}

		public Object getItem(int position) {
			return covers[position];
		}

		public long getItemId(int position) {
			return position;
		}

		// Builds a new 120 by 180 pixel view for the cover at position.
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(CoverFlowExample.this);
			imageView.setImageBitmap(covers[position]);
			imageView.setLayoutParams(new Gallery.LayoutParams(120, 180));
			return imageView;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coverflow);
		g = (Gallery) findViewById(R.id.coverflow);
		description = (TextView) findViewById(R.id.description);
		episodes = (ListView) findViewById(R.id.episodes);
		playertext = (TextView) findViewById(R.id.playertext);
		playerbutton = (ImageButton) findViewById(R.id.playerbutton);
		seekbar = (SeekBar) findViewById(R.id.seekbar);

		g.setAdapter(coverAdapter);
		g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions index the service's show array directly, so covers must stay
				// in show order.
				WKSUtility.wksshow show = mBoundService.mwksshowobjects[position];
				description.setText(show.description);
				// Episodes of a show are saved under "episode" plus its id; id 1 gives key
				// episode1.
				episodes.setAdapter(getEpisodes("episode" + show.id));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		episodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are the maps built by getEpisodes, so URL and TITLE are present.
				Map<String, String> episode = (Map<String, String>) parent.getItemAtPosition(position);
				mBoundService.loadAndPlay(episode.get(URL), episode.get(TITLE));
				// Shows the title just passed to loadAndPlay as the player text.
				playertext.setText(mBoundService.getDesc());
			}
		});
		playerbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBoundService.isPlaying())
					mBoundService.pause();
				else
					mBoundService.play();
				showPlayerState();
			}
		});
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser filters out the setProgress calls made by update, so only the user's
				// drags seek.
				if (fromUser && mBoundService != null)
					mBoundService.seek(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// BIND_AUTO_CREATE creates the service if needed. Binding is asynchronous, so
		// mBoundService is set later, in onServiceConnected.
		bindService(new Intent(this, BackgroundAudioService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void showPlayerState() {
		playerbutton.setImageResource(mBoundService.isPlaying() ? R.drawable.pause : R.drawable.play);
	}

	/**
	 * The episodes saved under key, one URL-encoded title~description~audio url line each; the
	 * adapter is kept in the service's episodes map.
	 */
	SimpleAdapter getEpisodes(String key) {
		// Reuses a cached adapter, so reselecting a show skips parsing. The cache lives in the
		// service and outlasts this activity.
		SimpleAdapter adapter = mBoundService.episodes.get(key);
		if (adapter != null)
			return adapter;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			BufferedReader br = new BufferedReader(new StringReader(WKSUtility.readSharedPreference(key, this)));
			String line;
			while ((line = br.readLine()) != null) {
				// Decodes first, then splits. For example, "Monday%7ETraffic+and+weather%7Eurl"
				// gives three fields. split drops trailing empty strings, so "a~b~" has two fields
				// and is skipped like any line without exactly three.
				String[] sarr = URLDecoder.decode(line).split("~");
				if (sarr.length != 3)
					continue;
				Map<String, Object> data = new HashMap<String, Object>();
				data.put(TITLE, sarr[0]);
				data.put(DESCRIPTION, sarr[1]);
				data.put(URL, sarr[2]);
				rows.add(data);
			}
		} catch (Exception e) {e.printStackTrace();}
		// Only TITLE and DESCRIPTION are displayed; URL stays in the map for the click handler.
		adapter = new SimpleAdapter(getApplicationContext(), rows, R.layout.row,
				new String[] {TITLE, DESCRIPTION}, new int[] {R.id.textview1, R.id.textview2});
		mBoundService.episodes.put(key, adapter);
		return adapter;
	}

	@Override
	protected void onDestroy() {
		// Removes the loop first, so no tick runs after the activity is torn down.
		h.removeCallbacks(update);
		WKSUtility.dismissDialog();
		WKSUtility.dismissAdDialog();
		unbindService(mConnection);
		super.onDestroy();
	}
}
