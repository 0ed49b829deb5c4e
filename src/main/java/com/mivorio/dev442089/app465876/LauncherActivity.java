/*
 * Shows one list row per class name in the activity_000_classes string array, labelled with that
 * activity's manifest label. Tapping a row starts the activity with that class name, so the names
 * must be declared activities of this app.
 */
package com.mivorio.dev442089.app465876;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens named in activity_000_classes and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Final so the click listener below can read it; labels[i] and classes[i] stay paired by
		// index.
		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] labels = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			try {
				// The ComponentName uses this app's package, so only activities declared by this
				// app resolve.
				labels[i] = getPackageManager().getActivityInfo(new android.content.ComponentName(this, classes[i]), 0)
						.loadLabel(getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// An undeclared name still gets a row, labelled with the raw class name.
				labels[i] = classes[i];
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position matches the index into classes because the adapter holds labels in the
				// same order.
				startActivity(new Intent().setClassName(LauncherActivity.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
