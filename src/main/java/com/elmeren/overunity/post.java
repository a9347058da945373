/*
 * Lists the topics of one board page and pages through them 50 at a time. onCreate turns the
 * incoming link into a base link, and recharge runs downloadlink on a worker thread, which refills
 * the parallel name and link lists and the page count. The handler then sets IconicAdapter3 and
 * the page label on the UI thread. Back and next step numero_page and reload at offset
 * (page-1)*50, and tapping a row opens affichepost with that topic's name and link.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class post extends ListActivity {

	private static final String TAG = "post";

	// One page until a download reads the page count.
	String nombre_pages = "1";
	/**
	 * Base link ending in "."; each load appends the topic offset, such as "0" or "50".
	 */
	String thelien;
	String nom_affiche_post = "";
	String lien_affiche_post = "";
	/**
	 * Topic names and links are filled together, so the same index gives a matching pair.
	 */
	ArrayList<String> nompost = new ArrayList<String>();
	ArrayList<String>lienpost = new ArrayList<String>();
	LinearLayout linear_bouttons;
	Button back,next;
	TextView tv, tv_page;
	String lenompost;
	String lelienpost;
	/**
	 * 1-based page number shown in the page label.
	 */
	int numero_page = 1;


	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		
		tv = findViewById(R.id.tv);
		tv_page = findViewById(R.id.tv_page);

		linear_bouttons = findViewById(R.id.layout_boutons);
		linear_bouttons.setVisibility(View.VISIBLE);
		back = findViewById(R.id.Button_back);
		next = findViewById(R.id.Button_next);
		back.setOnClickListener(affiche_back);
		next.setOnClickListener(affiche_next);


		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		lenompost = b.getString("nompost");
		lelienpost = b.getString("lienpost");
		
		tv.setText(lenompost);

		String[] tab, tab2;
		// Worked example: "x?board=4.0" gives "x?board" and "4.0", then "4", so the base link is
		// "x?board=4.". The link must contain "=".
		tab = lelienpost.split("=");
		tab2 = tab[1].split("\\.0");
		thelien = tab[0]+"="+tab2[0]+".";

		Log.d(TAG, "thelien: "+thelien);
		

		
		recharge(thelien+"0");
	}


	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tapped position indexes both lists, which downloadlink fills in step.
		nom_affiche_post = nompost.get(position);
		lien_affiche_post =lienpost.get(position);
		Log.d(TAG, "envoie nom_affiche_post: "+nom_affiche_post+" lien_affiche_post: "+lien_affiche_post);
		Intent intent = new Intent(this, affichepost.class);
		intent.putExtra("nomaffiche", nom_affiche_post);
		intent.putExtra("lienaffiche", lien_affiche_post);
		startActivity(intent); 
	}


	/**
	 * Moves one page forward, up to the last parsed count; page 2 loads offset (2-1)*50 = 50.
	 */
	View.OnClickListener affiche_next = new View.OnClickListener() {
		public void onClick(View v) {
			// nombre_pages holds digits: "1" or the count that a download read.
			if (numero_page < Integer.parseInt(nombre_pages))
			{
				numero_page ++;
				recharge(thelien+((numero_page-1)*50));
			}
		}

	};

	View.OnClickListener affiche_back = new View.OnClickListener() {
		public void onClick(View v) {
			// Back stops at page 1.
			if (numero_page > 1)
			{
				numero_page --;
				recharge(thelien+((numero_page-1)*50));
			}
		}
	};




	void recharge(String lien)
	{
		Log.d(TAG, "recharge lien: "+lien);
		// The last true lets the user cancel the dialog; the download thread keeps running
		// regardless.
		final ProgressDialog p = ProgressDialog.show(post.this,"Please wait...", "Getting informations...", true, true);
		// Made on the UI thread, so handleMessage runs there after downloadlink returns, on
		// success or failure.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				setListAdapter(new  IconicAdapter3());
				tv_page.setText(numero_page+"/"+nombre_pages);
				p.dismiss();
			}
		};  

		// The list lets go of the rows while the download thread refills them, and gets them back
		// from the handler.
		setListAdapter(null);

		new Thread(new Runnable() {
			public void run() {
				downloadlink(lien);
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	void downloadlink(String fileUrl) {
		String[] line2;
		
		try {
			URL url = new URL(fileUrl);
			BufferedReader rd = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			// Cleared before reading so that only the current page's topics remain.
			nompost.clear();
			lienpost.clear();
			while ((line = rd.readLine()) != null) {

				Pattern pattern2 = Pattern.compile("<span id=\"msg");
				Matcher m2 = pattern2.matcher(line);
				if(m2.find()){
					// The link is the first quoted value after `a href="`; the name is the third
					// `">` piece up to '<'. `<span id="msg1"><a href="t">Title</a>` gives link "t"
					// and name "Title".
					line2 = line.split("a href=\"");
					line2 = line2[1].split("\"");
					lienpost.add(line2[0]);
					line2 = line.split("\">");
					line2 = line2[2].split("<");
					nompost.add(line2[0]);
					}
				
				
				Pattern pattern4 = Pattern.compile("Pages: ");
				Matcher m4 = pattern4.matcher(line);
				if(m4.find()){
					line2 = line.split("&nbsp;&nbsp;");
					line2 = line2[0].split(">");
					// Page count is the text before '<' in the next-to-last '>'-separated piece
					// that precedes the first "&nbsp;&nbsp;". It stays unchanged when no line
					// matches.
					nombre_pages = (line2[line2.length -2].split("<"))[0];  
				}
			}
			rd.close();

		} catch (IOException e) {
			// No row of a page that failed is shown, and the user is told.
			nompost.clear();
			lienpost.clear();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(post.this, "Could not load the page", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}  



	}

	/**
	 * One row per entry of nompost, showing the topic name.
	 */
	class IconicAdapter3 extends ArrayAdapter {
		IconicAdapter3() {
			super(post.this, R.layout.row, nompost);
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


			label.setText(nompost.get(position));

			return (row);
		}

	}
}
