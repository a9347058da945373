/*
 * Downloads each picture link from the "lienattach" extra on a worker thread and stacks a numbered
 * caption plus image for each decoded picture in a vertical layout inside a scroll view.
 * downloadpic leaves its result in the shared field bmImg, which the loop reads right after each
 * call, so the downloads must run one after another. A horizontal progress dialog counts pictures,
 * and the handler swaps the scroll view in once the loop ends.
 */
package com.elmeren.overunity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class attach extends Activity {
	
	private static final String TAG = "attach";
	LinearLayout linear;
	ScrollView sv;
	String nompic;
	String lienpic;
	ArrayList<String>  attach = new ArrayList<String>();

	
	Bitmap bmImg;
	   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
        sv = new ScrollView(this);
        linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        sv.addView(linear);           


		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		attach = b.getStringArrayList("lienattach");
		
		
		
		Log.d(TAG, "attach="+attach);
		

        final ProgressDialog p = new ProgressDialog(this);
        p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        p.setMessage("Loading...");
        // One progress step per link, so the bar ends full at attach.size().
        p.setMax(attach.size());
        p.setTitle("Please wait, downloading pictures...");
        p.setCancelable(false);
        p.show();

 
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				 // The scroll view becomes the content only after every picture is added.
				 setContentView(sv);
				 p.dismiss();
			}
		};  
 
		
		new Thread(new Runnable() {
			public void run() {
			for(int e = 0; e<attach.size(); e++)
			{
				Log.d(TAG, "attach("+e+")="+attach.get(e));
				// Set before the download, so the bar shows how many pictures are already done.
				p.setProgress(e);
				downloadpic(attach.get(e));

				// A failed request or undecodable data leaves bmImg null and that picture is
				// skipped; the caption uses the 0-based index e, so numbers can skip.
				if (bmImg != null) {
				    TextView txt = new TextView(attach.this);
				    txt.setGravity(Gravity.CENTER_HORIZONTAL);
				    txt.setText(e+"");
				    linear.addView(txt);

				    ImageView image = new ImageView(attach.this);
		         	image.setImageBitmap(bmImg);
		         	image.setAdjustViewBounds(true);
		         	linear.addView(image);
		         
					}
			}
			p.setProgress(attach.size());
			handler.sendEmptyMessage(0);
			}
		}).start();
		 
		
		
		
		} 

	
	void downloadpic(String fileUrl) {     
		
		// Cleared first so that a failed download yields null rather than the previous picture.
		bmImg = null;
		HttpGet httpRequest = new HttpGet(fileUrl);
		HttpClient httpclient = new DefaultHttpClient();

		try {
			HttpResponse response = httpclient
					.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// Buffers the whole body in memory before decoding it.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			bmImg = BitmapFactory.decodeStream(instream);


		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}   
		// The client was made for this picture alone, so its connections are closed.
		httpclient.getConnectionManager().shutdown();



	}   
	
	

}
