package com.torvabex.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.torvabex.util.net.VolleySingleton;

import java.util.ArrayList;

public class Utils {

	/**
	 * Wraps text at spaces into lines no wider than maxWidth with the paint's current typeface and
	 * size. A word that is wider on its own is cut where paint.breakText says.
	 */
	public static ArrayList<String> breakText(String text, float maxWidth, Paint paint) {
		ArrayList<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" ")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (paint.measureText(candidate) <= maxWidth) {
				line = candidate;
			} else {
				if (line.length() > 0)
					lines.add(line);
				while (paint.measureText(word) > maxWidth) {
					// At least one character per line, so a width below one character still ends.
					int n = Math.max(1, paint.breakText(word, true, maxWidth, null));
					lines.add(word.substring(0, n));
					word = word.substring(n);
				}
				line = word;
			}
		}
		if (line.length() > 0)
			lines.add(line);
		return lines;
	}

	/**
	 * Loads the image through the application's Volley queue and sets it when it arrives. A null
	 * or empty url leaves the ImageView as it is; a failed load too.
	 */
	public static void setImageViewURL(final ImageView imageView, String url) {
		if (url == null || url.length() == 0)
			return;
		ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}
		}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null);
		VolleySingleton.getInstance(imageView.getContext()).getRequestQueue().add(request);
	}

	public static void dismissKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
