/*
 * Fills the detail screen from the launching intent's string extras, then has Picasso fetch both
 * team icons from the server. The text is set at once, while the images arrive later.
 */
package com.dorvovio.winninking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvovio.winninking.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one match from the extras that the tabs put: tor, time, home, away, des, odds, res, and
 * the team icons icon1 and icon2, loaded from the server's upload_images folder.
 */
public class match_detail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_detail);

        // These extra keys must match the ones openDetail puts; res goes to textm and des goes to
        // dess.
        Intent i = getIntent();
        ((TextView) findViewById(R.id.tor)).setText(i.getStringExtra("tor"));
        ((TextView) findViewById(R.id.timee)).setText(i.getStringExtra("time"));
        ((TextView) findViewById(R.id.home_team)).setText(i.getStringExtra("home"));
        ((TextView) findViewById(R.id.away_team)).setText(i.getStringExtra("away"));
        ((TextView) findViewById(R.id.dess)).setText(i.getStringExtra("des"));
        ((TextView) findViewById(R.id.odds)).setText(i.getStringExtra("odds"));
        ((TextView) findViewById(R.id.textm)).setText(i.getStringExtra("res"));

        // Each icon URL is the ip string, then upload_images/, then the file name, such as
        // lions.png in the test data; Picasso fetches it off the main thread and sets it when it
        // arrives.
        String images = getString(R.string.ip) + "upload_images/";
        Picasso.with(this).load(images + i.getStringExtra("icon1")).into((ImageView) findViewById(R.id.h_img));
        Picasso.with(this).load(images + i.getStringExtra("icon2")).into((ImageView) findViewById(R.id.a_img));
    }
}
