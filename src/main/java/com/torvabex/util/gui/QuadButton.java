/*
 * A compound view that inflates a four-button layout and highlights one button at a time. Each
 * button gets a ClickListener carrying its index, which calls setSelectedIndex. That method swaps
 * the colours of the old and new buttons' TextViews, then notifies listeners with the index and
 * the displayed text. Labels come from XML attributes, and index 0 is selected once the buttons
 * exist.
 */
package com.torvabex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvabex.izicabpro.R;

import java.util.HashSet;

/**
 * A selector of four buttons, one of which is selected at a time.
 */
public class QuadButton extends FrameLayout {

    /**
     * Never assigned, so it stays 0 and initView selects the first button.
     */
    private int defaultSelectedIndex;
    private View[] buttons;

    public class ClickListener implements OnClickListener {

        private int buttonIndex;
        private View button;

        public ClickListener(int buttonIndex, View button) {
            this.buttonIndex = buttonIndex;
        }

        @Override
        public void onClick(View view) {
            // Calls the enclosing QuadButton's setSelectedIndex, so clicking the already selected
            // button changes nothing and notifies no one.
            setSelectedIndex(buttonIndex);
        }

    }

    private HashSet<Listener> listeners = new HashSet<>();
    private int selectedIndex = -1;
    private String[] labels = {"", "", "", ""};

    public QuadButton(Context context) {
        super(context);
        initView(null);
    }

    public QuadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public QuadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    protected void initView(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = this.getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.QuadButton, 0, 0);
            try {
                String label1 = a.getString(R.styleable.QuadButton_qb0_label1);
                String label2 = a.getString(R.styleable.QuadButton_qb1_label2);
                String label3 = a.getString(R.styleable.QuadButton_qb2_label3);
                String label4 = a.getString(R.styleable.QuadButton_qb3_label4);
                // Replaces the four empty defaults. An attribute left out of the XML gives a null
                // entry.
                labels = new String[]{label1, label2, label3, label4};
            } finally {
                a.recycle();
            }
        }
        // Inflated with no parent and then added, so this FrameLayout holds the whole layout. Each
        // of the four LinearLayouts must have its TextView at child index 1, or the casts below
        // fail.
        View view = inflate(getContext(), R.layout.quad_button, null);
        addView(view);
        LinearLayout button1 = (LinearLayout) view.findViewById(R.id.quad_button1);
        button1.setOnClickListener(new ClickListener(0, button1));
        TextView textView1 = (TextView) button1.getChildAt(1);
        textView1.setText(labels[0]);
        LinearLayout button2 = ((LinearLayout) view.findViewById(R.id.quad_button2));
        button2.setOnClickListener(new ClickListener(1, button2));
        TextView textView2 = (TextView) button2.getChildAt(1);
        textView2.setText(labels[1]);
        LinearLayout button3 = ((LinearLayout) view.findViewById(R.id.quad_button3));
        button3.setOnClickListener(new ClickListener(2, button3));
        TextView textView3 = (TextView) button3.getChildAt(1);
        textView3.setText(labels[2]);
        LinearLayout button4 = ((LinearLayout) view.findViewById(R.id.quad_button4));
        button4.setOnClickListener(new ClickListener(3, button4));
        TextView textView4 = (TextView) button4.getChildAt(1);
        textView4.setText(labels[3]);
        // Must be filled before setSelectedIndex, since both setButtonColors and
        // notifySelectionChanged index into it.
        buttons = new View[]{button1, button2, button3, button4};
        setSelectedIndex(defaultSelectedIndex);
    }

    public void setSelectedIndex(int selectedIndex) {
        if (this.selectedIndex != selectedIndex) {
            // -1 marks no previous selection, so the first call only colours the new button.
            if (this.selectedIndex >= 0) {
                setButtonColors(this.selectedIndex,
                        getResources().getColor(R.color.quad_button_textcolor),
                        getResources().getColor(R.color.quad_button_backgroundcolor));
            }
            // The new button gets the two colour resources swapped, background colour as text and
            // text colour as background, which inverts it against the other three.
            setButtonColors(selectedIndex,
                    getResources().getColor(R.color.quad_button_backgroundcolor),
                    getResources().getColor(R.color.quad_button_textcolor));
            // Assigned only after both recolourings, because the first branch needs the old index.
            // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException in setButtonColors
            // before this field changes.
            this.selectedIndex = selectedIndex;
            notifySelectionChanged();
        }
    }

    protected void setButtonColors(int index, int textColor, int backgroundColor) {
        TextView textView = (TextView) ((LinearLayout) buttons[index]).getChildAt(1);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void notifySelectionChanged() {
        // The label is read from the TextView rather than from labels, so it is whatever text the
        // button currently shows.
        TextView textView = (TextView) ((LinearLayout) buttons[selectedIndex]).getChildAt(1);
        for (Listener listener : listeners) {
            listener.selectionChanged(selectedIndex, textView.getText().toString());
        }
    }

    public static interface Listener {

        public void selectionChanged(int selectedIndex, String label);

    }

}
