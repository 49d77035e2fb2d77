/*
 * Shows a list of news items grouped under type headers, narrowed by a search box and a four-way
 * filter button. When the view is created with no list held, the news are requested from the
 * activity, and the result is grouped into newsByType and detailsByType. displayNewsList then
 * reads those maps to rebuild the list on the UI thread. Search and filter changes arrive through
 * the listener callbacks attached in onStart and removed in onStop; each one updates searchText or
 * filter and redraws the whole list. Tapping an item asks the activity's screen handler to open
 * its detail.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.server.RequestType;
import com.torvabex.izicabpro.server.response.NewsResponse;
import com.torvabex.util.Log;
import com.torvabex.util.gui.QuadButton;
import com.torvabex.util.gui.SearchBox;
import com.torvabex.util.gui.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentNews extends Fragment implements SearchBox.Listener, QuadButton.Listener {

    private static final String TAG = FragmentNews.class.toString();

    private LinearLayout newsLinearLayout;
    private SearchBox searchBox;
    private QuadButton filterQuadButton;
    private List<NewsResponse> newsList;
    /**
     * Maps each news type to its items in the order they came from the server; it stays null until
     * the first successful request, and displayNewsList checks for that.
     */
    private HashMap<String, List<NewsResponse>> newsByType;
    /**
     * Maps each type to the typeDetails of the first item seen with that type, used as the header
     * text.
     */
    private HashMap<String, String> detailsByType;
    /**
     * Starts empty so that every item matches before any search, since any string contains the
     * empty string.
     */
    private String searchText = "";
    /**
     * Null means no type filter; selectionChanged sets it.
     */
    private NewsFilter filter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.news, container, false);
        // Get News layout
        newsLinearLayout = (LinearLayout) rootView.findViewById(R.id.news_list);
        // Get SearchBox
        searchBox = (SearchBox) rootView.findViewById(R.id.news_searchbox);
        // Get QuadButton
        filterQuadButton = (QuadButton) rootView.findViewById(R.id.news_filter_multichoice);

        // Requests news only while no list is held; otherwise the data already held is drawn into
        // the freshly inflated views.
        if (newsList == null)
            initNews();
        else
            displayNewsList();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached only while the fragment is started and detached again in onStop,
        // so search or filter changes cannot trigger redraws on a stopped fragment.
        searchBox.addListener(this);
        filterQuadButton.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        searchBox.removeListener(this);
        filterQuadButton.removeListener(this);
    }

    public static interface NewsFilter {
        public boolean accept(NewsResponse news);
    }

    /**
     * Accepts an item whose type equals any of the given names, ignoring case, and accepts nothing
     * when no names are given; for example, TypeFilter("Paris") accepts type "paris".
     */
    public static class TypeFilter implements NewsFilter {

        protected String[] types;

        public TypeFilter(String... types) {
            this.types = types;
        }

        @Override
        public boolean accept(NewsResponse news) {
            boolean found = false;
            for (String type : types) {
                if (type.toLowerCase().equals(news.type.toLowerCase())) {
                    found = true;
                    break;
                }
            }
            return found;
        }

    }

    @Override
    public void searchChanged(String text) {
        setSearchText(text);
    }

    /**
     * Search is already applied on every text change, so validation adds nothing.
     */
    @Override
    public void searchValidated(String text) {
        // Do nothing
    }

    public void setSearchText(String text) {
        searchText = text;
        displayNewsList();
    }

    /**
     * Issues the news request through the activity; the wrapper is built with a waiting text, and
     * the super calls below keep the wrapper's own handling ahead of this one's.
     */
    protected void initNews() {
        IzicabActivity activity = ((IzicabActivity)getActivity());
        activity.requestNews(new IzicabActivity.WaitingRequestWrapper(activity, activity.getString(R.string.wait_addresses_text)) {
            @Override
            public void requestSuccess(RequestType requestType, Object result) {
                super.requestSuccess(requestType, result);
                // Results that are not a list are ignored and leave the current display as it is.
                if (result instanceof List<?>) {
                    // Group news by type
                    synchronized (FragmentNews.this) {
                        newsByType = new HashMap<String, List<NewsResponse>>();
                        detailsByType = new HashMap<String, String>();
                        List<?> tempNewsList = (List<?>) result;
                        for (Object obj : tempNewsList) {
                            if (obj instanceof NewsResponse) {
                                NewsResponse news = (NewsResponse) obj;
                                List<NewsResponse> newsList4Cat = newsByType.get(news.type);
                                // The first item of a type creates its group and fixes its header
                                // text; later items of that type only append.
                                if (newsList4Cat == null) {
                                    newsList4Cat = new ArrayList<NewsResponse>();
                                    newsByType.put(news.type, newsList4Cat);
                                    detailsByType.put(news.type, news.typeDetails);
                                }
                                newsList4Cat.add(news);
                            }
                        }
                    }
                    displayNewsList();
                }
            }

            @Override
            public void requestError(RequestType requestType, Object error) {
                super.requestError(requestType, error);
                // On failure a generic error is shown and the maps keep their previous state,
                // which is null on a first load.
                activity.errorMessage(activity.getString(R.string.error_request));
            }
        });
    }

    protected void displayNewsList() {
        // Skips the redraw when the fragment is not attached, since getActivity then has no
        // activity to post the work to.
        if (isAdded()) {
            Log.d(TAG, "displayNewsList");
            //noinspection ConstantConditions
            ((IzicabActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // News may not be loaded yet
                    if (isAdded() && newsByType != null) {
                        // Clears all previous rows so each call draws the list from scratch.
                        newsLinearLayout.removeAllViews();
                        ArrayList<String> types = new ArrayList<String>(newsByType.keySet());
                        // Types appear in ascending string order; for example, Restos, Events and
                        // Paris are shown as Events, Paris, Restos.
                        Collections.sort(types);
                        for (String type : types) {
                            // A header is added only when at least one item of its type passes
                            // showNews, so no empty headers appear.
                            if (showType(type)) {
                                addType(detailsByType.get(type));
                                for (final NewsResponse news : newsByType.get(type)) {
                                    if (showNews(news)) {
                                        addNews(news);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    protected boolean showType(String type) {
        boolean show = false;
        // Stops at the first visible item; a type with no visible items yields false.
        for (NewsResponse news : newsByType.get(type)) {
            if (showNews(news)) {
                show = true;
                break;
            }
        }
        return show;
    }

    /**
     * An item shows when it passes the type filter and the search text occurs, ignoring case, in
     * its value or its typeDetails; for example, search "jazz" shows an item whose value is "Jazz
     * night", and an empty search shows every item the filter passes.
     */
    protected boolean showNews(NewsResponse news) {
        boolean show = false;
        // Filter if necessary
        if (filter == null || filter.accept(news)) {
            // Search text if any specified
            if (news.value.toLowerCase().contains(searchText.toLowerCase())) {
                show = true;
            } else if (news.typeDetails.toLowerCase().contains(searchText.toLowerCase())) {
                show = true;
            }
        }
        return show;
    }

    protected void addType(String typeDetail) {
        // Each header row is inflated without a parent and appended, one per visible type.
        View newsHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.news_type_list_item, null);
        TextView titleTextView = (TextView) newsHeaderView.findViewById(R.id.element_title);
        titleTextView.setText(typeDetail);
        newsLinearLayout.addView(newsHeaderView);
    }

    protected void addNews(final NewsResponse news) {
        View newsView = LayoutInflater.from(getActivity()).inflate(R.layout.news_list_item_compact, null);
        // Captures the item so that a tap opens its detail screen through the activity's screen
        // handler.
        newsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show news detail
                ((IzicabActivity) getActivity()).getScreenHandler().showNewsDetail(news);
            }
        });

        setText(newsView, R.id.element_title, news.value);
        setText(newsView, R.id.element_date, news.date + " " + news.hour);
        setImageURL(newsView, R.id.news_list_item_imageview, news.imgSmall);

        newsLinearLayout.addView(newsView);
    }

    @Override
    public void selectionChanged(int index, String label) {
        // Index 0 clears the filter and indices 1 to 3 each select a single type; any other index
        // keeps the current filter but still redraws.
        switch (index) {
            case 0:
                filter = null;
                break;
            case 1:
                filter = new TypeFilter("Paris");
                break;
            case 2:
                filter = new TypeFilter("Restos");
                break;
            case 3:
                filter = new TypeFilter("Events");
                break;
        }
        // Reevaluate news list
        displayNewsList();
    }

    protected void setText(View newsView, int id, String newsValue) {
        // A null value leaves the layout's default text in place.
        if (newsValue != null) {
            TextView text = (TextView) newsView.findViewById(id);
            text.setText(newsValue);
        }
    }

    protected void setImageURL(View newsView, int id, String imageUrl) {
        ImageView imageView = (ImageView) newsView.findViewById(id);
        Utils.setImageViewURL(imageView, imageUrl);
    }

}
