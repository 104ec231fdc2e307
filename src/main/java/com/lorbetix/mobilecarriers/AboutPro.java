package com.lorbetix.mobilecarriers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The older version's screen about the PRO version: a title and one text. */
public class AboutPro extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_pro);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.about_pro_text);
		setContentView(text);
	}
}
