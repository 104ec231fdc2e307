package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The custom toast of the older version: white text on the black "shape" background, centred, as
 * CallLogActivity builds it inline.
 */
public class customToast {
	private final Context context;

	public customToast(Context context) {
		this.context = context;
	}

	public Toast getCustomToast(String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		TextView textView = new TextView(context);
		textView.setText(message);
		textView.setTextColor(Color.WHITE);
		Drawable background = context.getResources().getDrawable(R.drawable.shape);
		background.setColorFilter(new LightingColorFilter(Color.BLACK, Color.BLACK));
		textView.setBackgroundDrawable(background);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		toast.setView(textView);
		return toast;
	}
}
