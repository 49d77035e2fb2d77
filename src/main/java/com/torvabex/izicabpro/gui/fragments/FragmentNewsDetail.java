/*
 * Shows one news item in full by reading its fields from the fragment's arguments bundle under
 * fixed keys and writing them into the detail layout as soon as the view is inflated. Date, hour,
 * body and type go into plain text views, the link is rendered as HTML with tappable anchors, and
 * the large image is loaded from its URL.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvabex.izicabpro.R;
import com.torvabex.util.gui.Utils;

public class FragmentNewsDetail extends Fragment {

    private static final String TAG = FragmentNewsDetail.class.toString();

    private View rootView;

    private String newsId;
    private String newsDate;
    private String newsHour;
    private String newsType;
    private String newsValue;
    private String newsImg;
    private String newsImgSmall;
    private String newsLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.news_detail, container, false);

        Bundle extras = this.getArguments();
        // Without arguments the fields stay null, so the text setters below leave their views
        // unchanged.
        if (extras != null) {
            newsId = extras.getString("id");
            newsDate = extras.getString("date");
            newsHour = extras.getString("hour");
            newsType = extras.getString("type");
            newsValue = extras.getString("value");
            newsImg = extras.getString("img");
            newsImgSmall = extras.getString("imgSmall");
            newsLink = extras.getString("link");
        }

        setText(R.id.news_detail_date, newsDate);
        setText(R.id.news_detail_time, newsHour);
        setText(R.id.news_detail_body, newsValue);
        // The type string serves as the title.
        setText(R.id.news_detail_title, newsType);
        // The link is parsed as HTML, and LinkMovementMethod in setHtml makes its anchors respond
        // to taps. Without a link the view is left as it is.
        setHtml(R.id.news_detail_link, newsLink == null ? null : Html.fromHtml(newsLink));
        setImageURL(R.id.news_detail_imageview, newsImg);

        return rootView;
    }

    /**
     * Null values are skipped, keeping whatever text the layout already holds.
     */
    protected void setText(int id, String value) {
        if (value != null) {
            //noinspection ConstantConditions
            TextView text = (TextView) rootView.findViewById(id);
            text.setText(value);
        }
    }

    /**
     * Sets the spanned text together with a link movement method so that anchors in it respond to
     * taps; a null value leaves the view untouched.
     */
    protected void setHtml(int id, Spanned value) {
        if (value != null) {
            //noinspection ConstantConditions
            ((TextView) rootView.findViewById(id)).setText(value);
            ((TextView) rootView.findViewById(id)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Loading is delegated to Utils.setImageViewURL with the URL exactly as given.
     */
    protected void setImageURL(int id, String imageUrl) {
        //noinspection ConstantConditions
        ImageView imageView = (ImageView) rootView.findViewById(id);
        Utils.setImageViewURL(imageView, imageUrl);
    }

}
