/*
 * Shows a splash screen, then finishes it and opens MainActivity once two seconds pass or the user
 * touches the screen, whichever comes first. onCreate styles the window, sets mActive and starts a
 * background thread that polls mActive every 100 ms. onTouchEvent clears the flag on the UI
 * thread, which ends that loop early. The thread's finally block runs on timeout, touch or
 * interruption alike, so the hand-off to MainActivity happens on every path.
 */
package com.evtevia.thermostatpt32wifi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;

/**
 * Shows splash view
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.activity.SplashActivity";

    /**
     * Total wait in milliseconds; the loop counts it in 100 ms sleeps, so a run without a touch
     * makes 20 of them.
     */
    private static final int TIMEOUT = 2_000;

    /**
     * Volatile because onTouchEvent writes it on the UI thread while the splash thread reads it in
     * its loop.
     */
    private volatile boolean mActive;

    public static Intent newIntent(final Context context) {
        Log.d(TAG, "newIntent()");
        final Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK removes any activities already in the target task, so
        // the splash becomes its root; NEW_TASK also allows starting from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static void start(final Context context) {
        Log.d(TAG, "start()");
        final Intent intent = newIntent(context);
        context.startActivity(intent);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        Log.d(TAG, "onTouchEvent()");
        // Only the finger-down action ends the splash; returning true consumes every touch event
        // either way.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mActive = false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // back is ignored while the splash is shown
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar colour API exists from Lollipop on, so older devices keep the default
            // bar.
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_background));
        }

        getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
        setContentView(R.layout.splash_activity);

        mActive = true;

        final Thread splashThread = new Thread() {

            @Override
            public void run() {
                try {
                    int waited = 0;
                    // A touch is noticed within one 100 ms step: a touch at 750 ms is seen after
                    // the sleep ending at 800 ms, waited stays at 700 and the loop exits.
                    while (mActive && (waited < TIMEOUT)) {
                        sleep(100);
                        // Re-checking after the sleep keeps the counter from advancing once a
                        // touch has ended the wait.
                        if (mActive) {
                            waited += 100;
                        }
                    }
                } catch (final InterruptedException e) {
                    // do nothing
                } finally {
                    // Runs after timeout, touch or InterruptedException, and uses the activity
                    // itself as the context for starting MainActivity.
                    finish();
                    MainActivity.start(SplashActivity.this);
                    interrupt();
                }
            }
        };

        splashThread.start();
    }
}
