/*
 * A custom view drawn entirely on the canvas as a rectangle split into two halves. The selected
 * half is filled with the selected colour, and each half shows one label. A click anywhere toggles
 * the index between 0 and 1 through setSelectedIndex. That method is the single place that changes
 * the selection, notifies listeners and requests a redraw. SavedState carries the index across
 * instance-state saves. The Paint is static, so all instances share it and onDraw resets its
 * style, colour and text settings on every pass.
 */
package com.torvabex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.torvabex.izicabpro.R;
import com.torvabex.util.Log;
import com.bravotec.util.AndroidUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A toggle between two buttons
 */
public class DualButton extends View implements View.OnClickListener {

    private static final String TAG = DualButton.class.toString();

    private int unselectedColor;
    private int selectedColor;
    private Typeface typeface;
    private float textSize;
    /**
     * Static and shared by all instances, so onDraw sets style, colour, typeface and size before
     * each use instead of relying on earlier state.
     */
    private static Paint paint = new Paint();
    private static Rect bounds = new Rect();

    private HashSet<Listener> listeners = new HashSet<>();
    /**
     * -1 means nothing is selected yet, so the first setSelectedIndex(0) from initView counts as a
     * change.
     */
    private int selectedIndex = -1;
    private int defaultSelectedIndex = 0;
    /**
     * Four empty entries until attributes are read. After that the array holds only the two labels
     * from XML.
     */
    private String[] labels = {"", "", "", ""};

    public DualButton(Context context) {
        super(context);
        initView(null);
    }

    public DualButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public DualButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    /**
     * Reads labels, text size and colours from the QuadButton styleable, loads the typeface,
     * selects index 0 and registers itself as click listener. Without attributes the labels stay
     * empty, the text size stays 0 and both colours stay 0.
     */
    protected void initView(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = this.getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.QuadButton, 0, 0);
            try {
                String label1 = a.getString(R.styleable.QuadButton_qb0_label1);
                String label2 = a.getString(R.styleable.QuadButton_qb1_label2);
                // The size comes from QuadButton_qb3_label4 and the selected colour from
                // QuadButton_qb2_label3, falling back to 18 dp and RGB (75, 189, 216).
                textSize = a.getDimension(R.styleable.QuadButton_qb3_label4, AndroidUtils.dpToPixels(getContext(), 18));
                selectedColor = a.getColor(R.styleable.QuadButton_qb2_label3, Color.rgb(75, 189, 216));
                unselectedColor = a.getColor(R.styleable.QuadButton_qb4_unselectedColor, Color.WHITE);
                labels = new String[]{label1, label2};
            } catch (Exception e) {
                // A failure while reading is only logged, and fields not yet assigned keep their
                // defaults. The finally block still recycles the TypedArray, which must not be
                // touched afterwards.
                Log.w(TAG, "Error initializing: " + e);
            } finally {
                a.recycle();
            }
        }
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Lig.ttf");
        // Field initialisers run before the constructor body, so listeners exists but is empty
        // here. Listeners added later are not told about this initial selection.
        setSelectedIndex(defaultSelectedIndex);
        setOnClickListener(this);
    }

    /**
     * Setting the current index again does nothing. Listeners are notified before the redraw is
     * requested. An index outside labels makes notifySelectionChanged throw.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifySelectionChanged();
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(unselectedColor);
        // Paints the whole view in the unselected colour, then overdraws the selected half in the
        // selected colour: the left half for index 0, the right half for any other index.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        paint.setColor(selectedColor);
        if (selectedIndex == 0) {
            canvas.drawRect(0, 0, canvas.getWidth() / 2, canvas.getHeight(), paint);
        } else {
            canvas.drawRect(canvas.getWidth() / 2, 0, canvas.getWidth(), canvas.getHeight(), paint);

        }

        // The 2 dp border is stroked in the selected colour still held by paint.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtils.dpToPixels(getContext(), 2));

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        // Centres one line vertically. Ascent is negative, so with height 100, ascent -20 and
        // descent 5 the baseline is 50 - (-15 / 2) = 57.5, truncated to 57.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        int xPos;

        // Text colours are the reverse of the fill behind them, so each label contrasts with its
        // half.
        if (selectedIndex == 0) {
            paint.setColor(unselectedColor);
        } else {
            paint.setColor(selectedColor);
        }

        float text1Width = paint.measureText(labels[0]);
        // A label at least half the view wide is split by Utils.breakText to that width and drawn
        // as centred lines. Otherwise it is drawn once, centred on width / 4.
        if (text1Width >= canvas.getWidth() / 2) {
            ArrayList<String> lines = Utils.breakText(labels[0], canvas.getWidth() / 2, paint);
            int n = lines.size();
            // descent + ascent is negative, so textHeight is negative and subtracting half of it
            // moves the first baseline down from the centre.
            float textHeight = n * (paint.descent() + paint.ascent());
            drawCenteredLines(canvas, lines, canvas.getWidth() / 4, canvas.getHeight() / 2 - textHeight / 2 + paint.ascent(), paint);
        } else {
            xPos = (int) ((canvas.getWidth() / 4) - (text1Width / 2));
            canvas.drawText(labels[0], xPos, yPos, paint);
        }

        if (selectedIndex == 0) {
            paint.setColor(selectedColor);
        } else {
            paint.setColor(unselectedColor);
        }

        float text2Width = paint.measureText(labels[1]);
        if (text2Width >= canvas.getWidth() / 2) {
            ArrayList<String> lines = Utils.breakText(labels[1], canvas.getWidth() / 2, paint);
            int n = lines.size();
            float textHeight = n * (paint.descent() + paint.ascent());
            // The same layout for the right label, centred at three quarters of the width. width *
            // 3 / 4 is integer arithmetic, so width 301 gives 225.
            drawCenteredLines(canvas, lines, canvas.getWidth() * 3 / 4, canvas.getHeight() / 2 - textHeight / 2 + paint.ascent(), paint);
        } else {
            xPos = (int) ((canvas.getWidth() * 3 / 4) - (text2Width / 2));
            canvas.drawText(labels[1], xPos, yPos, paint);
        }

    }

    private void drawCenteredLines(Canvas canvas, ArrayList<String> lines, float x, float y, Paint paint) {
        for (int i = 0; i < lines.size(); i++) {
            float xPos = x - paint.measureText(lines.get(i)) / 2;
            // Because descent + ascent is negative, subtracting i times it puts each following
            // line that distance lower.
            float yPos = y - i * (paint.descent() + paint.ascent());
            canvas.drawText(lines.get(i), xPos, yPos, paint);
        }
    }

    @Override
    public void onClick(View view) {
        // 1 - index swaps 0 and 1, so 0 becomes 1 and 1 becomes 0.
        setSelectedIndex(1 - selectedIndex);
    }

    public void addListener(Listener listener) {
        // A HashSet keeps each listener once, so a repeated add has no extra effect, and
        // notification order is unspecified.
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void notifySelectionChanged() {
        for (Listener listener : listeners) {
            // The label comes from labels, so a listener receives null when that XML attribute was
            // absent.
            listener.selectionChanged(selectedIndex, labels[selectedIndex]);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        DualButton.SavedState ss = new DualButton.SavedState(superState);
        ss.selectedIndex = selectedIndex;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState above. Restoring goes through
        // setSelectedIndex, so listeners only hear about it when the restored index differs from
        // the current one.
        DualButton.SavedState ss = (DualButton.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setSelectedIndex(ss.selectedIndex);
    }

    static class SavedState extends BaseSavedState {
        int selectedIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads the index in the same position writeToParcel wrote it, after the superclass
            // state; the two methods must stay in step.
            selectedIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
        }

        /**
         * Parcelable types need a static CREATOR. It rebuilds SavedState through the private
         * Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public static interface Listener {

        public void selectionChanged(int selectedIndex, String label);

    }

}
