/*
 * Builds a tappable list of videos from text saved under the "video" preference. Each non-blank
 * line is URL-decoded and split at "|" into a link and a title, then kept as a row map with a
 * video icon. A SimpleAdapter binds the rows to the list, and tapping a row hands its link to a
 * viewing app.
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

public class wksVideoList extends Activity {
/**
 * These are the keys of each row map: KEY holds the video link, TITLE the shown text and IMAGE a
 * drawable resource id.
 */
static final String KEY = "KEY";
static final String TITLE = "TITLE";
static final String DESCRIPTION = "DESCRIPTION";
static final String IMAGE = "IMAGE";

public String readSharedPreference(String key_title )
{
	// Reads the private preferences file named by app_name; a missing key yields "", so no lines
	// are read and the list is empty.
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
    		String response = readSharedPreference("video");
    		BufferedReader br = new BufferedReader(new StringReader(response));
            while ((line = br.readLine()) != null) {        	
            	if(line.trim().equals("") == false)
            	{
            		// Caught per line: a line that can't be decoded or has no "|" is skipped and
            		// the remaining lines still load.
            		try{
            		// Decoding comes first, so an encoded pipe also acts as a field separator.
            		line = URLDecoder.decode(line);
            		System.out.println("video creating listview:" +line);
               		// Pattern.quote is needed because a bare "|" regex matches the empty string
               		// and would split between every character. E.g. "L|Intro" gives KEY "L" and
               		// TITLE "Intro", and a line with no "|" has no sarr[1] and is skipped.
               		String[] sarr = line.split(Pattern.quote("|"));
               		data = new HashMap<String, Object>();
          			data.put(TITLE, sarr[1]);
          			data.put(KEY, sarr[0]);
          			data.put(IMAGE, R.drawable.videoicon);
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
        
        // Rows only set TITLE, KEY and IMAGE, so textview2 gets no value, while the Integer under
        // IMAGE sets the icon.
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
        	    	// The item is the row map from resourceNames; desc is null because no row
        	    	// stores DESCRIPTION.
        	    	HashMap<String, String> temp = (HashMap<String, String>)parent.getItemAtPosition(position);
        	    	String link = temp.get(KEY);
        	    	String desc = temp.get(DESCRIPTION);
        	    	String title = temp.get(TITLE);
        	    	System.out.println("Video On item click:" +position+":"+link+":"+desc + ":"+title+":");
        	    	// The link is parsed exactly as decoded, so its scheme decides which app
        	    	// receives the view intent.
        	    	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));
        		}
        });
        }
    }
