/*
 * Lists the program names from the database, with each invalid one wrapped in the
 * text_program_invalid string, and rebuilds the list on every resume so that changes made
 * elsewhere show on return.
 */
package com.solvinex.android.sleepnow;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The programs by name; a program with an invalid sound is marked.
 */
public class Activity_ListPrograms extends ListActivity {

	@Override
	public void onResume() {
		super.onResume();
		List<String> names = new ArrayList<String>();
		// When the database is not open, the list stays empty.
		if (App.mDb.isValid()) {
			DbAdapter.ProgramCursor c = App.mDb.getPrograms();
			while (c.moveToNext()) {
				names.add(c.isInvalid() ? getString(R.string.text_program_invalid, c.getColName()) : c.getColName());
			}
			// The cursor is closed once its names are copied into the list.
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
		setTitle(R.string.title_programs);
	}
}
