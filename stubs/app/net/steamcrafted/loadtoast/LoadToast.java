// Stand-in for LoadToast (net.steamcrafted.loadtoast), which no package registry serves.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small bar with a spinner and a text at the top of the activity's content frame. It stays until
 * {@link #success()} or {@link #error()} marks it, then goes away after a moment.
 */
public class LoadToast {
    private static final long HIDE_DELAY_MS = 1000;

    private final Activity mActivity;
    private final LinearLayout mView;
    private final ProgressBar mProgress;
    private final TextView mText;

    public LoadToast(Context context) {
        mActivity = (Activity) context;
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);

        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setIndeterminate(true);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setPadding(padding, 0, 0, 0);

        mView = new LinearLayout(context);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(padding, padding, padding, padding);
        mView.setBackgroundColor(Color.DKGRAY);
        mView.addView(mProgress, new LinearLayout.LayoutParams(padding * 6, padding * 3));
        mView.addView(mText);
    }

    public LoadToast setTranslationY(int pixels) {
        mView.setTranslationY(pixels);
        return this;
    }

    public LoadToast setText(String message) {
        mText.setText(message);
        return this;
    }

    public LoadToast show() {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return this;
    }

    public void success() {
        finish("\u2713", Color.rgb(0x2e, 0x7d, 0x32));
    }

    public void error() {
        finish("\u2717", Color.rgb(0xc6, 0x28, 0x28));
    }

    private void finish(String mark, int color) {
        mProgress.setVisibility(View.GONE);
        mText.setText(mark + " " + mText.getText());
        mView.setBackgroundColor(color);
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) mView.getParent();
                if (parent != null) {
                    parent.removeView(mView);
                }
            }
        }, HIDE_DELAY_MS);
    }
}
