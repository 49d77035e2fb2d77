// Stand-in for the TextDrawable library: text drawn centred on a coloured oval.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

	public interface IShapeBuilder {
		IConfigBuilder beginConfig();

		TextDrawable buildRound(String text, int color);
	}

	public interface IConfigBuilder {
		IConfigBuilder fontSize(int size);

		IConfigBuilder bold();

		IConfigBuilder textColor(int color);

		IShapeBuilder endConfig();
	}

	private final String text;
	private final int fontSize;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(Builder builder, String text, int color) {
		super(new OvalShape());
		getPaint().setColor(color);
		// No size of its own: the layout gives it.
		setIntrinsicWidth(-1);
		setIntrinsicHeight(-1);
		this.text = text;
		this.fontSize = builder.fontSize;
		textPaint.setColor(builder.textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The library's default face is a light sans-serif rather than Typeface.DEFAULT, and its
		// bold() turns on fake bold text rather than switching to a bold typeface.
		textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	public static IShapeBuilder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		// Without a font size the text is half the shorter side.
		textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
		float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
	}

	private static class Builder implements IShapeBuilder, IConfigBuilder {

		private int fontSize = -1;
		private boolean bold;
		private int textColor = Color.WHITE;

		@Override
		public IConfigBuilder beginConfig() {
			return this;
		}

		@Override
		public IConfigBuilder fontSize(int size) {
			fontSize = size;
			return this;
		}

		@Override
		public IConfigBuilder bold() {
			bold = true;
			return this;
		}

		@Override
		public IConfigBuilder textColor(int color) {
			textColor = color;
			return this;
		}

		@Override
		public IShapeBuilder endConfig() {
			return this;
		}

		@Override
		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(this, text, color);
		}
	}
}
