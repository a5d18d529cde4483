/*
 * Gives fragments a shared lifecycle: a subclass supplies a layout resource and fills in hook
 * methods. onCreate fetches the database and connection helpers and creates an analytics object.
 * onCreateView inflates the layout, calls setupLayout and then updateLayout, and binds the
 * connection service. Every onResume reloads content through loadContent, every onPause calls
 * saveChanges, and onDestroy unbinds the service. A loading flag switches visibility between a
 * content container and a progress bar found in the inflated layout.
 */
package com.evtevia.thermostatpt32wifi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.activity.BaseActivity;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.helper.ConnectionHelper;
import com.evtevia.utils.Log;
import com.evtevia.utils.analytics.FirebaseAnalytics;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.fragment.BaseFragment";

    protected DatabaseHelper mDatabase;
    protected ConnectionHelper mConnection;
    protected FirebaseAnalytics mAnalytics;

    /**
     * This must be set before onCreateView runs, because that method inflates this resource; the
     * subclasses shown set it at the start of their own onCreateView.
     */
    private int mLayoutResource;

    private ViewGroup mLayoutRoot;
    public ViewGroup getLayoutRoot() {
        return mLayoutRoot;
    }
    public void setLayoutResource(int layoutResource) {
        mLayoutResource = layoutResource;
    }

    /**
     * This is true from each setupLayout call until the next onStop, so a subclass can tell a
     * freshly created view apart from a later return to it.
     */
    private boolean mIsFirstRun;
    public boolean isFirstRun() {
        return mIsFirstRun;
    }

    private boolean mIsLoading;
    public boolean isLoading() {
        return mIsLoading;
    }
    /**
     * Call this only after setupLayout, because it touches the container and progress bar that
     * setupLayout looks up; afterwards exactly one of the two is visible.
     */
    public void setLoading(boolean isLoading) {
        Log.d(TAG, "setLoading()");

        mIsLoading = isLoading;

        mContentContainer.setVisibility(mIsLoading ? View.GONE : View.VISIBLE);
        mLoadingProgressBar.setVisibility(!mIsLoading ? View.GONE : View.VISIBLE);
    }

    private ViewGroup mContentContainer;
    private ProgressBar mLoadingProgressBar;

    /**
     * This runs inside onCreateView once mLayoutRoot is inflated; overrides call it first so the
     * flags and shared views are ready before they use them.
     */
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");

        mIsFirstRun = true;
        mIsLoading = false;

        mContentContainer = (ViewGroup) mLayoutRoot.findViewById(R.id.content_container);
        mLoadingProgressBar = (ProgressBar) mLayoutRoot.findViewById(R.id.loading_progress_bar);
    }

    public void updateLayout() {}

    public void loadContent() {}

    public void saveChanges() {}

    public BaseActivity getBaseActivity() {
        return (BaseActivity)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        mDatabase = ThermostatPT32WiFi.getDatabase();
        mConnection = ThermostatPT32WiFi.getConnection();
        mAnalytics = new FirebaseAnalytics(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mLayoutRoot = (ViewGroup)inflater.inflate(mLayoutResource, container, false);

        setupLayout();
        updateLayout();

        mConnection.bindService();

        return mLayoutRoot;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");

        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        loadContent();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();

        saveChanges();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");

        super.onStop();

        mIsFirstRun = false;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        mConnection.unbindService();
    }
}
