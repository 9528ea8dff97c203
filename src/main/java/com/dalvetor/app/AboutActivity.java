/*
 * Builds the about screen entirely in code. Each string resource in a fixed list becomes one
 * TextView in a vertical column, and the column is wrapped in a ScrollView so the texts can scroll
 * when they do not fit. The same pixel value pads the column on every side and separates the
 * texts.
 */
package com.dalvetor.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels for the padding around and between the texts.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        column.setPadding(padding, padding, padding, padding);
        // The order of this array is the order of the texts on screen, top to bottom.
        int[] texts = {R.string.about_title, R.string.about_version, R.string.about_pricing,
                R.string.about_paddle_steps, R.string.about_privacy, R.string.about_delete};
        for (int text : texts) {
            TextView view = new TextView(this);
            view.setText(text);
            // Only the bottom is padded, so each text is separated from the next. The last text
            // gets this padding plus the column's bottom padding: 32dp in all.
            view.setPadding(0, 0, 0, padding);
            column.addView(view);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }
}
