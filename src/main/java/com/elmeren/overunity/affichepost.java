/*
 * Shows the posts of one topic page as a list: a name, a date, the post's HTML in a web view and,
 * when there are image attachments, a label that opens them. onCreate turns the incoming link into
 * a base link, and recharge downloads a page on a worker thread through downloadlink, which
 * refills the shared name, text, date and attachment stores. Its handler then builds
 * IconicAdapter4 over those stores on the UI thread. Back and next step numero_page and reload at
 * offset (page-1)*15, and tapping the attachment label passes that post's image links to attach.
 */
package com.elmeren.overunity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class affichepost extends ListActivity {

	private static final String TAG = "affichepost";
	WebView webtv;
	TextView tv_page;
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	LinearLayout linear_bouttons;
	Button back,next;
	Bitmap bmImg;
	String nom_affiche_post = "";
	String lien_affiche_post = "";
	// One page until a download reads the page count.
	String nombre_pages = "1";
	/**
	 * Base link ending in "."; each load appends the post offset, such as "0" or "15".
	 */
	String thelien;
	/**
	 * Post names in page order; the list has one row per entry.
	 */
	ArrayList<String> nom_personne = new ArrayList<String>();
	/**
	 * Post HTML in order of appearance, paired with names by index.
	 */
	ArrayList<String> text_personne = new ArrayList<String>();
	/**
	 * Reused buffer for the links handed to attach; cleared before each use.
	 */
	ArrayList<String> attach_lien = new ArrayList<String>();
	// attachment links per post: [post index][attachment index]
	String[][] attach =  new String[30][30];
	/**
	 * Date per post index, for at most 30 posts.
	 */
	String[] ladate =  new String[30];
	Bitmap[][] bitmap_attach =  new Bitmap[30][30];
	/**
	 * 1-based page number shown in the page label.
	 */
	int numero_page = 1;
	TextView tv;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		linear_bouttons = findViewById(R.id.layout_boutons);
		linear_bouttons.setVisibility(View.VISIBLE);
		
		back = findViewById(R.id.Button_back);
		next = findViewById(R.id.Button_next);
		tv_page = findViewById(R.id.tv_page);
		tv = findViewById(R.id.tv);
		
		back.setOnClickListener(affiche_back);
		next.setOnClickListener(affiche_next);

		nom_personne.clear();
		text_personne.clear();
		attach_lien.clear();
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		nom_affiche_post = b.getString("nomaffiche");
		lien_affiche_post = b.getString("lienaffiche");
		
		tv.setText(nom_affiche_post);

		String[] tab, tab2;
		// Worked example: a link like "x?topic=123.0" splits on "=" into "x?topic" and "123.0",
		// then "123.0" splits on ".0" into "123", giving "x?topic=123.". The link must contain
		// "=".
		tab = lien_affiche_post.split("=");
		tab2 = tab[1].split("\\.0");
		thelien = tab[0]+"="+tab2[0]+".";

		Log.d(TAG, "thelien: "+thelien);
		
		recharge(thelien+"0");
	}
	
	





	/**
	 * Moves one page forward, up to the last parsed count; page 3 loads offset (3-1)*15 = 30.
	 */
	View.OnClickListener affiche_next = new View.OnClickListener() {
		public void onClick(View v) {
			// nombre_pages holds digits: "1" or the count that downloadlink read.
			if (numero_page < Integer.parseInt(nombre_pages))
			{
				numero_page ++;
				recharge(thelien+((numero_page-1)*15));
			}
		}

	};

	View.OnClickListener affiche_back = new View.OnClickListener() {
		public void onClick(View v) {
			// Back stops at page 1.
			if (numero_page > 1)
			{
				numero_page --;
				recharge(thelien+((numero_page-1)*15));
			}
		}
	};




	void recharge(String lien)
	{
		Log.d(TAG, "recharge lien: "+lien);
		// The last true lets the user cancel the dialog; the download thread keeps running
		// regardless.
		final ProgressDialog p = ProgressDialog.show(affichepost.this,"Please wait...", "Getting informations...", true, true);
		// Made on the UI thread, so handleMessage runs there after downloadlink returns, on
		// success or failure.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				setListAdapter(new  IconicAdapter4());
				// For example "2/7": the current page over the last parsed count.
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
		Log.d(TAG, "downloadlink lien: "+fileUrl);
		// o counts profile lines seen, so o-1 is the index of the current post; p is the next
		// attachment slot in that post and restarts at each profile.
		int o = 0;
		int p = 0;

		try {
			URL url = new URL(fileUrl);
			BufferedReader rd = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;

			// Stores are reset before reading, so one page's posts never mix with the previous
			// page.
			nom_personne.clear();
			text_personne.clear();
			attach =  new String[30][30];
			ladate =  new String[30];
			while ((line = rd.readLine()) != null) {

				// Every line is tried against all five patterns in this order, so a profile on the
				// same line as an attachment opens the new post first.
				Pattern pattern = Pattern.compile("title=\"View the profile of");
				Matcher m = pattern.matcher(line);
				if(m.find()){
					Log.d(TAG, "downloadlink() match line:"+line);
					String[] line2 = line.split("View the profile of ");
					line2 = line2[1].split("\"");
					nom_personne.add(line2[0]);
					Log.d(TAG, "download nom_personne= "+line2[0]);
					o++;
					p=0;
				}

				Pattern pattern1 = Pattern.compile("<div class=\"inner\">");
				Matcher m1 = pattern1.matcher(line);
				if(m1.find()){
					String[] line2 = line.split("<div class=\"inner\">");
					// The text after the marker is kept without its last 6 characters. Texts are
					// appended apart from names, so pairing relies on both appearing once per
					// post.
					text_personne.add(line2[1].substring(0,line2[1].length()-6));
					Log.d(TAG, "download text_personne= "+line2[1].substring(0,line2[1].length()-6));
				}
				Pattern pattern2 = Pattern.compile("img src=(.*?)attach=");
				Matcher m2 = pattern2.matcher(line);
				if(m2.find()){
					Log.d(TAG, "downloadlink() match line:"+line);
					String[] line2 = line.split("img src=\"");
					line2 = line2[1].split("\"");
					// Attachments before the first profile, past post 30 or past 30 in one post
					// are dropped.
					if (o > 0 && o <= attach.length && p < attach[o-1].length) {
						attach[o-1][p] = line2[0];
						Log.d(TAG, "attach[o-1][p]= "+attach[o-1][p]+"o-1="+(o-1)+" p="+p );
						p++;
					}
				}
				Pattern pattern3 = Pattern.compile("<div class=\"smalltext\">(.*?)</div>");
				Matcher m3 = pattern3.matcher(line);
				if(m3.find()){
					String[] line2 = line.split("</strong>");
					// The date text sits between "</strong>" and "&#187;". Dates before the first
					// profile or past post 30 are dropped.
					line2 = line2[1].split("&#187;");
					if (o > 0 && o <= ladate.length) {
						ladate[o-1] = line2[0];
					}
				}
				Pattern pattern4 = Pattern.compile("Pages: ");
				Matcher m4 = pattern4.matcher(line);
				if(m4.find()){
					String[] line2 = line.split("&nbsp;&nbsp;");
					line2 = line2[0].split(">");
					// Page count is the text before '<' in the next-to-last '>'-separated piece
					// that precedes the first "&nbsp;&nbsp;". It stays unchanged when no line
					// matches.
					nombre_pages = (line2[line2.length -2].split("<"))[0];  
				}

			}
			rd.close();
		} catch (IOException e) {
			// No post of a page that failed is shown, and the user is told.
			nom_personne.clear();
			text_personne.clear();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(affichepost.this, "Could not load the page", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}

	}


	/**
	 * Rows come from nom_personne; the same position also indexes text_personne, ladate and
	 * attach.
	 */
	class IconicAdapter4 extends ArrayAdapter {
		IconicAdapter4() {
			super(affichepost.this, R.layout.rowaffiche, nom_personne);



		}



		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.rowaffiche, parent, false);
			}
			TextView rowaffiche_pseudo = row.findViewById(R.id.rowaffiche_pseudo);
			TextView rowaffiche_date = row.findViewById(R.id.rowaffiche_date);
			TextView rowaffiche_attach = row.findViewById(R.id.rowaffiche_attach);
			ImageView icon = row.findViewById(R.id.rowaffiche_image);
			WebView webtv = row.findViewById(R.id.rowaffiche_text2);

			rowaffiche_pseudo.setText(nom_personne.get(position));
			rowaffiche_date.setText(position < ladate.length ? ladate[position] : null);

			// The fixed base URL lets relative links and images in the post HTML resolve.
			webtv.loadDataWithBaseURL("http://www.overunity.com", text_personne.get(position), mimeType, encoding, "about:blank");

			// Only a post whose first attachment link contains "image" gets the label. Visibility
			// is set in both branches because recycled rows keep their last state.
			if ((position < attach.length) && (attach[position][0] != null) && ((attach[position][0].contains("image"))))
			{
				Log.d (TAG, "Oui une attach position: "+position);
				rowaffiche_attach.setVisibility(View.VISIBLE);
				rowaffiche_attach.setOnClickListener( new View.OnClickListener() {

					public void onClick(View v) {
						Log.d (TAG, "click sur voir attach"+position);
						attach_lien.clear();
						// All 30 slots of this post are scanned, and only links containing "image"
						// are passed on.
						for(int z = 0; z < 30;z++)
						{
							if ((attach[position][z] != null) && ((attach[position][z].contains("image"))))
							{
								attach_lien.add(attach[position][z]);
								
							}
						}
						Intent intent = new Intent(affichepost.this, attach.class);
						intent.putExtra("lienattach", attach_lien);
						startActivity(intent);
					}

				} );
			}
			else{
				rowaffiche_attach.setVisibility(View.GONE);
			}
			
			


			return(row);
		}

	}






}
