/*
 * Builds its view in code: the announcement text, padded and wrapped in a ScrollView so that long
 * text can scroll.
 */
package com.mellevex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellevex.east2westsdk.Utils;

/**
 * Shows the game's announcement, the "announcement" asset; Back closes it.
 */
public class AnnouncementActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        // getAssers gives null for an asset it can't read, which leaves the text view empty.
        text.setText(Utils.getAssers(this, "announcement"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
