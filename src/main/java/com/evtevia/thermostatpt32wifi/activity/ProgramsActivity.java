/*
 * Hosts one swappable fragment on the programs screen, chosen from a programs, a days and a
 * segments fragment that setupLayout creates together. attachFragment records the current
 * fragment, replaces the container's content and refreshes the layout, and other code reaches the
 * fragments through the getters. The up and down buttons are shown only while the segments
 * fragment is attached. Each one saves the segment edits, steps the day index around a seven-day
 * cycle and reloads.
 */
package com.evtevia.thermostatpt32wifi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.fragment.BaseFragment;
import com.evtevia.thermostatpt32wifi.fragment.DaysFragment;
import com.evtevia.thermostatpt32wifi.fragment.ProgramsFragment;
import com.evtevia.thermostatpt32wifi.fragment.SegmentsFragment;
import com.evtevia.utils.Log;

public class ProgramsActivity extends BaseActivity {
    @NonNull
    private static final String TAG = "com.evtevia.thermostatpt32wifi.activity.ProgramsActivity";

    /**
     * Which of the three fragments currently fills the container; setupLayout clears it and then
     * attaches the programs fragment.
     */
    @Nullable
    private BaseFragment mAttachedFragment;

    private ProgramsFragment mProgramsFragment;
    private ImageButton mUpImageButton;
    private ImageButton mDownImageButton;
    private DaysFragment mDaysFragment;
    private SegmentsFragment mSegmentsFragment;

    @NonNull
    public static Intent newIntent(@NonNull final Context context) {
        Log.d(TAG, "newIntent()");

        Intent intent = new Intent(context, ProgramsActivity.class);
        // Reorder-to-front brings an existing instance of this activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    public static void start(@NonNull final Context context) {
        Log.d(TAG, "start()");

        Intent intent = newIntent(context);

        context.startActivity(intent);
    }

    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        super.setupLayout();

        mAttachedFragment = null;

        //noinspection ConstantConditions
        mUpImageButton = (ImageButton)findViewById(R.id.up_image_button);
        //noinspection ConstantConditions
        mDownImageButton = (ImageButton)findViewById(R.id.down_image_button);

        mProgramsFragment = new ProgramsFragment();
        mDaysFragment = new DaysFragment();
        mSegmentsFragment = new SegmentsFragment();

        mUpImageButton.setOnClickListener(view -> {
            // Edits are saved before the index moves so the current day's changes are kept, then
            // content is reloaded for the new day.
            mSegmentsFragment.saveChanges();
            mSegmentsFragment.setDayIndex(
                    (mSegmentsFragment.getDayIndex() - 1 + 7) % 7);
            mSegmentsFragment.loadContent();
        });
        mDownImageButton.setOnClickListener(view -> {
            mSegmentsFragment.saveChanges();
            mSegmentsFragment.setDayIndex(
                    (mSegmentsFragment.getDayIndex() + 1 + 7) % 7);
            mSegmentsFragment.loadContent();
        });

        attachFragment(mProgramsFragment);
    }

    @Override
    public void updateLayout() {
        Log.d(TAG, "updateLayout()");

        super.updateLayout();

        // Visibility depends only on an identity comparison with the segments fragment, so any
        // other attached fragment hides both arrows.
        mUpImageButton.setVisibility(
                mAttachedFragment == mSegmentsFragment ? View.VISIBLE : View.GONE);
        mDownImageButton.setVisibility(
                mAttachedFragment == mSegmentsFragment ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");

        super.loadContent();

        if (mAttachedFragment != null) {
                mAttachedFragment.loadContent();
        }

        // Runs after the content reload so button visibility matches the attached fragment.
        updateLayout();
    }

    @Nullable
    public BaseFragment getAttachedFragment() {
        return mAttachedFragment;
    }

    @NonNull
    public ProgramsFragment getProgramsFragment() {
        return mProgramsFragment;
    }

    @NonNull
    public DaysFragment getDaysFragment() {
        return mDaysFragment;
    }

    @NonNull
    public SegmentsFragment getSegmentsFragment() {
        return mSegmentsFragment;
    }

    public void attachFragment(@NonNull final BaseFragment newFragment) {
        Log.d(TAG, "attachFragment()");

        // The field is set before the transaction so updateLayout below already sees the new
        // fragment, even though commit only schedules the replacement.
        mAttachedFragment = newFragment;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();

        updateLayout();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // These are set before super.onCreate so they are in place when the base class runs its
        // creation step.
        setActivityIndex(1);
        setLayoutResource(R.layout.programs_activity);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        // Reports a screen view on every resume, not only on first creation.
        mAnalytics.sendView(R.string.fa_screen_programs);
    }
}
