/*
 * Loads the forum index, parses category headers and their sub-forum links into fixed arrays, and
 * lists the category names. A worker thread runs downloadlink and then copies each non-null
 * category name into nomcathegorie_array, and the handler attaches IconicAdapter on the UI thread.
 * Tapping a category copies its sub-category names and links, up to its stored count, and passes
 * both lists to souscat.
 */
package com.elmeren.overunity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class overunity extends ListActivity {


	private static final String TAG = "Overunity";
	TextView tv;
	// [category][0][0] = name, [category][0][1] = sub-category count, [category][1][n] = sub-category n
	String[][][] nom_cathegorie =  new String[30][2][30];
	/**
	 * Same layout as nom_cathegorie but with links: [c][0][0] header link, [c][1][n] sub-category
	 * link.
	 */
	String[][][] lien_cathegorie =  new String[30][2][30];
	/**
	 * Category names as listed, in category order.
	 */
	ArrayList<String> nomcathegorie_array = new ArrayList<String>();
	ArrayList<String> nom_sous_cathegorie = new ArrayList<String>();
	ArrayList<String> lien_sous_cathegorie = new ArrayList<String>();
	
	

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		tv = findViewById(R.id.tv);
		
		tv.setText("Overunity categories");
		
		final ProgressDialog p = ProgressDialog.show(overunity.this,"Please wait...", "Getting informations...", true, true);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				setListAdapter(new  IconicAdapter());
				p.dismiss();
			}
		};  



		new Thread(new Runnable() {
			public void run() {
				downloadlink("http://www.overunity.com/index.php?action=forum");
				// Categories are filled from index 0 without gaps, so list position equals
				// category index, which onListItemClick and getView rely on.
				for(int e=0; e<30;e++)
				{
					if(nom_cathegorie[e][0][0] != null)
					nomcathegorie_array.add(nom_cathegorie[e][0][0]);
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The count string written by downloadlink; "3" copies sub-categories 0 to 2.
		int max = Integer.parseInt(nom_cathegorie[position][0][1]);
		Log.d(TAG, "max= "+max);
		// Cleared because the same lists are reused on every tap.
		nom_sous_cathegorie.clear();
		lien_sous_cathegorie.clear();

		for(int z =0; z < max;z++)
		{
			nom_sous_cathegorie.add(nom_cathegorie[position][1][z]);
			lien_sous_cathegorie.add(lien_cathegorie[position][1][z]);
			Log.d(TAG, "nom_sous_cathegorie.get(z)= "+nom_sous_cathegorie.get(z)+" z= "+z);
		}
		Intent intent = new Intent(this, souscat.class);
		intent.putStringArrayListExtra("nomsouscat", nom_sous_cathegorie);
		intent.putStringArrayListExtra("liensouscat", lien_sous_cathegorie);
		startActivity(intent); 
	}
	
	
	void downloadlink(String fileUrl) {   
		// i counts headers read, so i-1 is the current category; j counts sub-categories stored
		// for it.
		int i = 0;
		int j = 0;
		String[] line2;

		try {
			URL url = new URL(fileUrl);
			BufferedReader rd = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			while ((line = rd.readLine()) != null) {


				Pattern pattern = Pattern.compile("catbg headerpadding\"><a");
				Matcher m = pattern.matcher(line);
				if(m.find()){
                   // Reading stops after 30 categories; the count of the last one is still stored
                   // after the loop.
                   if(i >= nom_cathegorie.length){
                       break;
                   }
                   line2 = line.split("href=\"");
                   line2 = line2[1].split("\"");
                   lien_cathegorie[i][0][0]=line2[0];
                   
                   // The name is the text between the first '>' and '<' after ".php":
                   // `x.php#c">News</a>` gives `#c">News</a>`, then "News</a", then "News".
                   line2 = line.split(".php");
                   line2 = line2[1].split(">");
                   line2 = line2[1].split("<");
                   nom_cathegorie[i][0][0]=line2[0];
                   
                   // A new header closes the previous category by storing its count, 0 included.
                   if(i > 0){
                       nom_cathegorie[i-1][0][1]= j+"";
                   }

                   i = i+1;
                   j=0;
				}
				
				Pattern pattern2 = Pattern.compile("<h4><a href");
                Matcher m2 = pattern2.matcher(line);
                // Sub-forum lines before the first header, or past 30 in one category, are
                // ignored.
                if(m2.find() && i > 0 && j < lien_cathegorie[i-1][1].length){    
                           line2 = line.split("href=\"");
                           line2 = line2[1].split("\"");
                           lien_cathegorie[i-1][1][j]=line2[0];
                           
                           // The name is the third '>' piece up to '<': `<h4><a href="s">Sub</a>`
                           // gives "<h4", `<a href="s"`, "Sub</a", so "Sub".
                           line2 = line.split(">");
                           line2 = line2[2].split("<");
                           nom_cathegorie[i-1][1][j]=line2[0];

                           j++;
                }
                
			}


			// The last category has no later header to close it, so its count is stored here.
			if(i > 0){
				nom_cathegorie[i-1][0][1] = j+"";
			}
			rd.close();
		} catch (IOException e) {
			// No category of an index that failed is listed, as the last one read has no count,
			// and the user is told.
			nom_cathegorie = new String[30][2][30];
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(overunity.this, "Could not load the page", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}

		
	}
	
	class IconicAdapter extends ArrayAdapter {
		IconicAdapter() {
			super(overunity.this, R.layout.row, nomcathegorie_array);
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.row, parent, false);
			}

			TextView label = row.findViewById(R.id.row_titre);
			ImageView icon = row.findViewById(R.id.row_image);


			// Reads the category name straight from the array; without gaps it matches the list
			// entry.
			label.setText(nom_cathegorie[position][0][0]);
			
			return (row);
		}

	}
}
