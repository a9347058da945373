/*
 * Shows the subcategory names handed over by the launching intent as a list, and opens the post
 * screen for the tapped one. onCreate reads two parallel string lists from the extras and binds
 * the names to the list through the inner adapter. A click then sends the name and link found at
 * the same index to the next activity.
 */
package com.elmeren.overunity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class souscat extends ListActivity {
    TextView tv;
    String nom_post;
    String lien_post;
    ArrayList<String> nomsouscat = new ArrayList();
    ArrayList<String> liensouscat = new ArrayList();
    private static final String TAG = "souscat";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        tv = findViewById(R.id.tv);
        tv.setText("Overunity subcategories");

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();

        // If the intent has no extras, getExtras returns null and this line throws. The lists from
        // the bundle replace the empty field initializers.
        nomsouscat = extra.getStringArrayList("nomsouscat");
        liensouscat = extra.getStringArrayList("liensouscat");
        Log.d(TAG,"nomsouscat:"+nomsouscat);

        setListAdapter(new IconicAdapter2());

    }
    protected void onListItemClick(ListView l, View v,int position,long id){
        super.onListItemClick(l,v,position,id);

            nom_post = nomsouscat.get(position);
            // Uses the same position as the name, so liensouscat needs an entry at every index of
            // nomsouscat.
            lien_post = liensouscat.get(position);

            Log.d(TAG, "envoie nom_post: " + nom_post + " lien_post: " + lien_post);

            Intent intent = new Intent(this,post.class);
            intent.putExtra("nompost",nom_post);
            intent.putExtra("lienpost",lien_post);
            startActivity(intent);


    }

    class IconicAdapter2 extends ArrayAdapter{
        IconicAdapter2(){
            // The adapter's count comes from nomsouscat, so the list shows one row per name.
            super(souscat.this,R.layout.row,nomsouscat);
        }
        public View getView(int position,View convertView,ViewGroup parent){
            View row = convertView;
            // A recycled row is reused, so a new one is inflated only when none is offered.
            if (row == null){
                LayoutInflater inflater = getLayoutInflater();
                row =inflater.inflate(R.layout.row,parent,false);
            }
            TextView row_titre=row.findViewById(R.id.row_titre);
            ImageView icon = row.findViewById(R.id.row_image);
            row_titre.setText(nomsouscat.get(position));


            return row;
        }
    }

}
