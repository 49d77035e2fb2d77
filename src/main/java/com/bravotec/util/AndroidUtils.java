package com.bravotec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

public class AndroidUtils {
	
	public static void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				// mutate() keeps the tile-mode change from reaching other drawables that share
				// this bitmap's state.
				bmp.mutate();
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	
	/**
	 * Returns the number of dpi (in this case, how many physical pixels per inch) on the current device.
	 * This value may be different on different devices, and can be used to convert physical units like inches
	 * and centimeters into device pixels, so that things are the same size on different devices.
	 */
	public static float getDpi(Context context){
		// density is a scale against the 160 dpi baseline, so a density of 2.0 gives 320.
		float dpi = context.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT;
	  return dpi;
	}

	public static float cmToPixels(Context context, float cm){
		// There are 2.54 cm per inch. For example, 1 cm at 320 dpi is about 126 px.
		float inches = cm / 2.54f;
		float pixels = inches * getDpi(context);
	  return pixels;
	}
	
	public static float dpToPixels(Context context, float dp) {
	  Resources r = context.getResources();
	  float px = r.getDisplayMetrics().density * dp;
	  return px;
	}
	
	/**
	 * Used only below API 17. Each call returns the current value and then increments it.
	 */
	protected static int uniqueId = 11111111;
	
	@SuppressLint("NewApi")
	public static int getUniqueId() {
		// View.generateViewId exists from API 17 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return View.generateViewId();
		else {
			return uniqueId++;
		}
	}
	
}
