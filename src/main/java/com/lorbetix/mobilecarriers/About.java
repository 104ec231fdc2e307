package com.lorbetix.mobilecarriers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The older version's "about" screen: a title and one text. */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.about_text);
		setContentView(text);
	}
}
