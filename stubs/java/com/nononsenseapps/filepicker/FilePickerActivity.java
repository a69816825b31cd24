// Stand-in for the file picker library's (com.nononsenseapps:filepicker) FilePickerActivity: a plain list of the folder, a name field for a new file, OK/Cancel; modes and extras as Utils passes them.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends Activity {
    public static final String EXTRA_START_PATH = "start_path";
    public static final String EXTRA_MODE = "mode";

    /**
     * This stub has only these three modes; the library also has one for picking files and folders
     * together.
     */
    public static final int MODE_FILE = 0;
    public static final int MODE_DIR = 1;
    public static final int MODE_NEW_FILE = 2;

    private File currentDir;
    private int mode;
    private TextView pathLabel;
    private EditText nameField;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_FILE);
        File start = new File(getIntent().getStringExtra(EXTRA_START_PATH));
        String name = "";
        if (!start.isDirectory()) {
            name = start.getName();
            start = start.getParentFile();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathLabel = new TextView(this);
        root.addView(pathLabel);
        nameField = new EditText(this);
        nameField.setText(name);
        if (mode == MODE_NEW_FILE) {
            root.addView(nameField);
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> pickCurrent());
        root.addView(ok);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(cancel);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntry(entries.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show(start);
    }

    private void show(File dir) {
        currentDir = dir;
        pathLabel.setText(dir.getAbsolutePath());
        entries.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || mode != MODE_DIR) {
                    entries.add(f);
                }
            }
        }
        adapter.clear();
        for (File f : entries) {
            adapter.add(f.equals(dir.getParentFile()) ? ".." : f.getName() + (f.isDirectory() ? "/" : ""));
        }
    }

    private void onEntry(File f) {
        if (f.isDirectory()) {
            show(f);
        } else if (mode == MODE_NEW_FILE) {
            nameField.setText(f.getName());
        } else {
            finishWith(f);
        }
    }

    private void pickCurrent() {
        if (mode == MODE_NEW_FILE) {
            String name = nameField.getText().toString().trim();
            if (name.isEmpty()) {
                return;
            }
            finishWith(new File(currentDir, name));
        } else if (mode == MODE_DIR) {
            finishWith(currentDir);
        }
    }

    private void finishWith(File f) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        finish();
    }
}
