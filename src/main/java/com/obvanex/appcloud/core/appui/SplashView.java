/*
 * Shows a full-screen splash image with a progress bar along its bottom edge over the activity's
 * browser view, and removes it on hide. show must run before the progress methods have any effect,
 * since they do nothing while progressBar is null; other code advances the bar, which is capped at
 * 100.
 */
package com.obvanex.appcloud.core.appui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;

public final class SplashView extends AppClazzBase {

    public static String splashTag = "splash";
    View splashImage;
    ProgressBar progressBar;
    private RelativeLayout splashLayout;

    public SplashView(AppcloudActivity activity) {
        super(activity);
    }

    public void show() {

        splashLayout = new RelativeLayout(activity);
        splashImage = new View(activity);
        splashImage.setBackgroundResource(R.drawable.splash);
        splashLayout.addView(splashImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        LinearLayout progressLayout = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.seekbar_layout, null);
        progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);

        // Returning false leaves every touch unconsumed, so the bar itself never handles touches.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        RelativeLayout.LayoutParams progressBarLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the progress row to the bottom of the splash, centred horizontally.
        progressBarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressBarLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        splashLayout.addView(progressLayout, progressBarLayout);
        LinearLayout.LayoutParams splashLP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Covers the browser view with the splash layout at full width and height.
        activity.appLayout.browserView.addView(splashLayout, splashLP);
    }

    public void setProgress(int progess) {
        if (progressBar != null) {
            progressBar.setProgress(progess);
        }
    }

    /**
     * Adds to the current value and clamps at 100, so 80 plus 30 gives 100, not 110; negative
     * steps are added without a check.
     */
    public void addProgress(int progess) {
        if (progressBar != null) {
            int currentProgress = progressBar.getProgress();
            if (currentProgress + progess > 100) {
                progressBar.setProgress(100);
            }
            else {
                progressBar.setProgress(currentProgress + progess);
            }
        }
    }

    /**
     * Fills the bar before removing the splash; progressBar is kept, so later setProgress calls
     * still reach the detached bar.
     */
    public void hide() {
        setProgress(100);
        activity.appLayout.browserView.removeView(splashLayout);
        splashLayout = null;
    }

}
