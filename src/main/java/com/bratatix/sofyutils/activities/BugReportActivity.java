/*
 * Shows a bug report text passed in the intent in two labels, with an exit button that closes the
 * activity and ends the process.
 */
package com.bratatix.sofyutils.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.base.R;

/** Actividad que muestra un bug report. */
public class BugReportActivity extends AppCompatActivity {
    private static void alignLabelToScroll(TextView label, ScrollView scroll) {
        // Moves the label up by the scroll view's height. That height is known only after layout,
        // which is why onCreate posts this call instead of running it directly.
        label.setTranslationY(-scroll.getHeight());
    }

    private void onExitClicked(View view) {
        finish();
        // finish alone would leave the process alive; System.exit ends it.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);
        String text = "";
        // A missing intent, missing extras or a missing text extra all leave the labels empty.
        if(getIntent() != null && getIntent().getExtras() != null) {
            text = getIntent().getStringExtra("text");
            if(text == null) {
                text = "";
            }
        }
        TextView label1 = findViewById(R.id.errorLabel1);
        TextView label2 = findViewById(R.id.errorLabel2);
        findViewById(R.id.exitButton).setOnClickListener((view) -> {
            onExitClicked(view);
        });
        label1.setText(text);
        label2.setText(text);
        ScrollView scroll = findViewById(R.id.errorScroll);
        scroll.post(() -> alignLabelToScroll(label2, scroll));
    }
}
