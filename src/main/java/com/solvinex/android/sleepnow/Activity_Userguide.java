/*
 * Shows one page of the user guide string array at a time, with previous and next buttons that
 * move by one page and are disabled at either end.
 */
package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The user guide, opened at the page of the extra "page" (the first when absent).
 */
public class Activity_Userguide extends Activity {

	private CharSequence[] mPages;
	private int mPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userguide);
		mPages = getResources().getTextArray(R.array.userguide);
		// Util.range gets 0 and the last page index as the bounds for the requested page.
		mPage = Util.range(getIntent().getIntExtra("page", 0), 0, mPages.length - 1);
		findViewById(R.id.guide_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mPage - 1);
			}
		});
		findViewById(R.id.guide_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(mPage + 1);
			}
		});
		showPage(mPage);
	}

	private void showPage(int page) {
		mPage = page;
		((TextView) findViewById(R.id.guide_page)).setText(mPages[page]);
		// For page index 2 of 5 pages, the title receives 3 and 5.
		setTitle(getString(R.string.title_userguide, page + 1, mPages.length));
		findViewById(R.id.guide_prev).setEnabled(page > 0);
		// Disabling the edge buttons keeps clicks from asking for an index outside mPages.
		findViewById(R.id.guide_next).setEnabled(page < mPages.length - 1);
	}
}
