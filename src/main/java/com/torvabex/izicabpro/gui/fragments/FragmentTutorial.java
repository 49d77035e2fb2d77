/*
 * Shows a five-page tutorial in a ViewPager and leaves it automatically once the last page is
 * reached. The inner adapter both creates the slides and listens for page changes, so selecting
 * page index 4 marks the tutorial as seen on the activity and, after a short pause on a background
 * thread, navigates back on the UI thread if the tutorial screen is still showing.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;
import com.torvabex.izicabpro.gui.ScreenState;
import com.torvabex.util.Log;

public class FragmentTutorial extends Fragment {

    private static final String TAG = FragmentTutorial.class.toString();

    private ViewPager pager;
    private TutorialSlidePagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.tutorial_pager);
        // The child fragment manager is used because the slides are fragments nested inside this
        // fragment.
        pagerAdapter = new TutorialSlidePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The adapter is its own page listener, so page count and the last-page check live in one
        // class.
        pager.setOnPageChangeListener(pagerAdapter);

        return rootView;
    }

    private class TutorialSlidePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public TutorialSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            FragmentTutorialSlide fragmentTutorialSlide = new FragmentTutorialSlide();
            Bundle args = new Bundle();
            // Each slide learns which page it is only from the "position" argument, 0 to 4.
            args.putInt("position",position);
            fragmentTutorialSlide.setArguments(args);
            return fragmentTutorialSlide;
        }

        @Override
        public int getCount() {
            // The last index, 4, is what onPageSelected treats as the end of the tutorial; the two
            // numbers must change together.
            return 5;
        }

        // OnPageChangeListener interface methods

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int index) {
            Log.d(TAG, "onPageSelected="+index);
            // The activity is captured now so the delayed task below uses it even though it runs
            // later on another thread.
            final IzicabActivity activity = (IzicabActivity) getActivity();

            if (index == 4) {
                // The flag is set as soon as the last page is selected, before the delay, so it is
                // recorded even if the user leaves during the pause.
                activity.setHasSeenTutorial(true);
                new Thread() {
                    @Override public void run() {
                        try {
                            // The 750 ms pause lets the last slide stay visible briefly; if the
                            // thread is interrupted the back navigation is skipped.
                            Thread.sleep(750);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The screen check runs on the UI thread and prevents going
                                    // back if the user has already moved away from the tutorial
                                    // during the pause.
                                    if(activity.getScreenHandler().getScreen()== ScreenState.Screen.TUTORIAL) {
                                        activity.getScreenHandler().back();
                                    }
                                }
                            });
                        } catch(InterruptedException interrupt) {
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }

    }

}
