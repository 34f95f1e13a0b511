/*
 * Shows a splash layout and then opens MainActivity, either after two seconds or sooner on Back, a
 * touch-down or opening the menu. Every path goes through navigateToMain, which cancels the timer
 * and uses the launched flag so MainActivity is started at most once. If this activity is not the
 * task root, it finishes at once without showing anything.
 */
package com.mivino.applibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;

import com.mivino.applibrary.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    private final Timer timer = new Timer();
    private volatile boolean launched;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.activity_splash);
            scheduleNavigation();
        }
    }

    private void scheduleNavigation() {
        timer.schedule(new SplashTimeoutTask(), 2000);
    }

    @Override
    public void onBackPressed() {
        navigateToMain();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            navigateToMain();
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        navigateToMain();
        return true;
    }

    public void navigateToMain() {
        timer.cancel();
        if (!launched) {
            launched = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    class SplashTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Timer tasks run on the timer's own thread, so the task posts navigateToMain to the
            // UI thread before it starts the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navigateToMain();
                }
            });
        }
    }
}
