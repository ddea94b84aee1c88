/*
 * Builds a tappable list of forum topics from text saved under the "forum" preference. Each
 * non-blank line is URL-decoded and split at "~" into a topic id and a title, then kept as a row
 * map with an arrow icon. A SimpleAdapter binds the rows to the list, and tapping a row opens that
 * topic's viewtopic page.
 */
package com.dordera.openskyradio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class wksForumList extends Activity {
/**
 * These are the keys of each row map: KEY holds the topic id, TITLE the shown text and IMAGE a
 * drawable resource id.
 */
static final String KEY = "KEY";
static final String TITLE = "TITLE";
static final String DESCRIPTION = "DESCRIPTION";
static final String IMAGE = "IMAGE";
static final String EXTRA = "EXTRA";

public String readSharedPreference(String key_title )
{
	// Reads the private preferences file named by app_name; a missing key yields "", whose first
	// readLine returns null, so the list has no rows.
	SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
	return prefs.getString(key_title,"");
}


@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.videolist);
    
    List<Map<String, Object>> resourceNames = new ArrayList<Map<String, Object>>();
    Map<String, Object> data;
    String line = "";
    
    try {
		String response = readSharedPreference("forum");
		BufferedReader br = new BufferedReader(new StringReader(response));
        while ((line = br.readLine()) != null) {        	
        	if(line.trim().equals("") == false)
        	{
           		// Caught per line: a line that can't be decoded, or has no "~" and so no sarr[1],
           		// is skipped and the remaining lines still load.
           		try{
        		// Decoding comes before the split, so an encoded tilde also separates fields; a
        		// malformed percent escape throws and the line is dropped.
        		line = URLDecoder.decode(line);
        		System.out.println("forum creating listview:" +line);
           		// E.g. "12~Welcome" gives KEY "12" and TITLE "Welcome"; fields past the second are
           		// ignored, and "12~" leaves one element because split drops trailing empty
           		// strings.
           		String[] sarr = line.split(Pattern.quote("~"));
       			data = new HashMap<String, Object>();
      			data.put(TITLE, sarr[1]);
      			data.put(KEY, sarr[0]);
      			data.put(IMAGE, R.drawable.greenarrow);
      			resourceNames.add(data);
           		}
           		catch(Exception e)
           		{
           			e.printStackTrace();
           		}
        	}
        }
    } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
        System.out.println(":"+line+":");
    } catch (Exception e) {
            e.printStackTrace();
    }
    
    // No row stores DESCRIPTION, so textview2 gets no value; IMAGE is an Integer resource id bound
    // to the image view.
    SimpleAdapter adapter = new SimpleAdapter(
            getApplicationContext(), 
            resourceNames, 
            R.layout.row, 
            new String[] { TITLE, DESCRIPTION, IMAGE}, 
            new int[] {
                    R.id.textview1,
                    R.id.textview2,
                    R.id.wksimageview});
    
    ListView lv = (ListView) findViewById(R.id.videos);
    lv.setAdapter(null);
    lv.setAdapter(adapter);    
    lv.setOnItemClickListener(new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
    	    	// The item is the row map built above, and these gets work because KEY and TITLE
    	    	// hold strings; EXTRA is never stored, so post_text is null.
    	    	HashMap<String, String> temp = (HashMap<String, String>)parent.getItemAtPosition(position);
    	    	String tid = temp.get(KEY);
    	    	String post_text = temp.get(EXTRA);
    	    	String title = temp.get(TITLE);
    	    	System.out.println("forum On item click:" +position+":"+post_text+":"+tid + ":"+title+":");
    	    	// A tid of "12" opens WEBSITE followed by "viewtopic.php?t=12".
    	    	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.WEBSITE)+"viewtopic.php?t="+tid)));
    		}
    });
    }
}
