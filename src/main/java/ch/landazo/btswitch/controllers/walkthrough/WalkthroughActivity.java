/*
 * Shows an eight-page, portrait-only introduction built on AppIntro, and on the first run opens
 * MainActivity when it closes. init adds one WalkthroughPageFragment per index. Each fragment
 * looks up its image and message in the static mPageData table by that index, and a PageViewHolder
 * decodes the image into a bitmap and fills the inflated layout. Skip and Done both go through
 * finish, which sets a first-boot flag in the shared preferences, so MainActivity is started only
 * while that flag is still unset.
 */
package ch.landazo.btswitch.controllers.walkthrough;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;

import com.github.paolorotolo.appintro.AppIntro;

public class WalkthroughActivity extends AppIntro {
    private static final String TAG = "WalkthroughActivity";

    /**
     * Pairs a drawable resource with a string resource for one page; a messageId of NO_MESSAGE
     * hides the message area.
     */
    static class WalkthroughPageData {
        static final int NO_MESSAGE = 0;
        int imageId;
        int messageId;

        WalkthroughPageData(int imageId, int messageId) {
            this.imageId = imageId;
            this.messageId = messageId;
        }
    }

    /**
     * Holds the views of one inflated page and keeps the bitmap decoded for it, so the owning
     * fragment can recycle it in onDestroyView.
     */
    static class PageViewHolder {
        Context context;
        ImageView image;
        TextView message;
        View messageWrap;
        Bitmap bitmap;

        PageViewHolder(Context context, View rootView) {
            this.context = context;
            image = (ImageView)rootView.findViewById(R.id.walkthroughImage);
            message = (TextView)rootView.findViewById(R.id.walkthroughMessage);
            messageWrap = rootView.findViewById(R.id.walkthroughMessageWrap);
        }

        public void setData(WalkthroughPageData pageData) {
            setImage(pageData.imageId);
            setMessage(pageData.messageId);
        }

        public void setImage(int image_id) {
            // Each call decodes a new bitmap and stores it in the field that onDestroyView
            // recycles.
            bitmap = BitmapFactory.decodeResource(context.getResources(), image_id);
            image.setImageBitmap(bitmap);
        }

        public void setMessage(int message_id) {
            // NO_MESSAGE (0) is tested first, so getString is never called with it; an empty
            // string also counts as no message. The wrap becomes INVISIBLE rather than GONE, so it
            // still takes up its space in the layout.
            if(message_id == WalkthroughPageData.NO_MESSAGE || context.getResources().getString(message_id).length() == 0) {
                messageWrap.setVisibility(View.INVISIBLE);
            } else {
                message.setText(message_id);
            }
        }
    }

    ViewPager mViewPager;


    /**
     * Indexed by the section number each fragment receives, so the eight entries match indices 0
     * to 7 as added in init.
     */
    private static final WalkthroughPageData[] mPageData = {
            new WalkthroughPageData(R.drawable.walkthrough_start, R.string.walkthrough_start),
            new WalkthroughPageData(R.drawable.walkthrough_01, R.string.walkthrough_01),
            new WalkthroughPageData(R.drawable.walkthrough_02, R.string.walkthrough_02),
            new WalkthroughPageData(R.drawable.walkthrough_03, R.string.walkthrough_03),
            new WalkthroughPageData(R.drawable.walkthrough_04, R.string.walkthrough_04),
            new WalkthroughPageData(R.drawable.walkthrough_05, R.string.walkthrough_05),
            new WalkthroughPageData(R.drawable.walkthrough_06, R.string.walkthrough_06),
            new WalkthroughPageData(R.drawable.walkthrough_07, R.string.walkthrough_07)
    };

    @Override
    public void init(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Each number indexes mPageData, so a slide added with an index past its last entry would
        // throw an array index error in onCreateView.
        addSlide(WalkthroughPageFragment.newInstance(0));
        addSlide(WalkthroughPageFragment.newInstance(1));
        addSlide(WalkthroughPageFragment.newInstance(2));
        addSlide(WalkthroughPageFragment.newInstance(3));
        addSlide(WalkthroughPageFragment.newInstance(4));
        addSlide(WalkthroughPageFragment.newInstance(5));
        addSlide(WalkthroughPageFragment.newInstance(6));
        addSlide(WalkthroughPageFragment.newInstance(7));
    }

    @Override
    public void onSkipPressed() {
        finish();
    }

    @Override
    public void onDonePressed() {
        finish();
    }

    @Override
    public void finish() {
        /*
            Called whether the walkthrough has been skipped or completed.
            Upon first start, proceed to the main screen after closing the
            walkthrough. Otherwise just close the walkthrough screen.
         */
        SharedPreferences sharedPreferences = MyApp.getSharedPreferences();
        // The default of false makes a fresh install take this branch. commit writes
        // synchronously, so the flag is stored before MainActivity starts, and later openings skip
        // both steps.
        if(!sharedPreferences.getBoolean("firstBootDone", false)) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("firstBootDone", true);
            sharedPreferencesEditor.commit();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // Runs on both paths, so the walkthrough closes whether or not the main screen was
        // started.
        super.finish();
    }

    public static class WalkthroughPageFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private PageViewHolder mView;

        /**
         * The index goes into the arguments bundle rather than a field, so it survives when the
         * framework recreates the fragment through the public no-argument constructor.
         */
        public static WalkthroughPageFragment newInstance(int sectionNumber) {
            WalkthroughPageFragment fragment = new WalkthroughPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public WalkthroughPageFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_walkthrough, container, false);
            // Reads the index stored by newInstance; a value outside 0 to 7 throws here.
            WalkthroughPageData pageData = mPageData[getArguments().getInt(ARG_SECTION_NUMBER)];

            // The holder keeps the application context, which it uses only to reach resources.
            mView = new PageViewHolder(getActivity().getApplicationContext(), rootView);
            mView.setData(pageData);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Frees the decoded bitmap with the page's view; onCreateView decodes a fresh one when
            // the view is rebuilt, so the recycled bitmap is never shown again.
            mView.bitmap.recycle();
        }
    }
}
