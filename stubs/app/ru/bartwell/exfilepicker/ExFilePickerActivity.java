// Stand-in for ExFilePicker 1.x (ru.bartwell.exfilepicker), which no package registry serves.
package ru.bartwell.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the files of the folder named by the extra "StartDirectory" whose extension is one of the
 * extra "FilterListed" (all files if it is absent). A tap returns that one file, which is what the
 * extra "OnlyOneItem" asks for; back returns no data.
 */
public class ExFilePickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private String mPath;
    private final ArrayList<String> mNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File directory = new File(getIntent().getStringExtra("StartDirectory"));
        mPath = directory.getAbsolutePath() + File.separator;
        setTitle(mPath);

        String[] filter = getIntent().getStringArrayExtra("FilterListed");
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (filter == null || Arrays.asList(filter).contains(extension(file.getName())))) {
                    mNames.add(file.getName());
                }
            }
        }
        Collections.sort(mNames);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames));
        list.setOnItemClickListener(this);
        TextView empty = new TextView(this);
        empty.setText("No files");
        FrameLayout frame = new FrameLayout(this);
        frame.addView(list);
        frame.addView(empty);
        list.setEmptyView(empty);
        setContentView(frame);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> names = new ArrayList<>(Collections.singletonList(mNames.get(position)));
        Intent data = new Intent();
        data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerParcelObject(mPath, names, names.size()));
        setResult(RESULT_OK, data);
        finish();
    }
}
