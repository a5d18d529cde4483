/*
 * Builds an email send request from a recipient, subject, body and attachment URIs, and on send
 * opens a chooser limited to two mail apps. send asks the package manager which activities handle
 * ACTION_SEND_MULTIPLE, keeps only handlers from the two matching package names, and builds one
 * package-targeted intent for each. The first becomes the chooser's main intent and the rest go in
 * as initial intents. It logs and returns without starting anything when there is no package
 * manager, no handler or no matching app.
 */
package com.evtevia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Email {
    private final static String TAG = Email.class.getCanonicalName();

    protected final Context mContext;
    protected final String mTo;
    protected final String mSubject;
    protected final String mText;
    /**
     * Kept as an ArrayList so it can go straight into putParcelableArrayListExtra.
     */
    protected final ArrayList<Uri> mAttachments;

    public Email(final Context context, final String to, final String subject, final String text,
                 final File[] attachments) {
        mContext = context;
        mTo = to;
        mSubject = subject;
        mText = text;

        mAttachments = new ArrayList<>();

        for (File file : attachments) {
            final Uri uri = Uri.parse("file://" + file.getAbsolutePath());
            mAttachments.add(uri);
        }
    }

    public Email(final Context context, final String to, final String subject, final String text,
                 final Uri[] attachments) {
        mContext = context;
        mTo = to;
        mSubject = subject;
        mText = text;
        // Copies the array into a new list, so later writes to the caller's array do not change
        // the attachments.
        mAttachments = new ArrayList<>(Arrays.asList(attachments));
    }

    public void send() {
        // Probe intent, used only to query which activities can handle a multi-item send; it is
        // never started.
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mText);

        final PackageManager manager = mContext.getPackageManager();
        if (manager == null) {
            Log.e(TAG, "send(): failed to get package manager");
            return;
        }

        final List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            Log.w(TAG, "send(): could not find share intent handler");
            return;
        }

        final List<Intent> actionSendMultipleIntents = new ArrayList<>();

        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo == null) {
                Log.e(TAG, "send(): activity info is null");
                continue;
            }

            final String packageName = resolveInfo.activityInfo.packageName;
            Log.d(TAG, "send(): intent activity package: " + packageName);
            // Only these two packages are kept; every other share target is dropped.
            if (packageName.equals("com.android.email")
                    || packageName.equals("com.google.android.gm")) {
                final Intent multipleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                multipleIntent.setType("text/plain");
                // Lets the receiving app read the content URIs passed in the intent.
                multipleIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                multipleIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mTo});
                multipleIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                multipleIntent.putExtra(Intent.EXTRA_TEXT, mText);
                // EXTRA_STREAM is set only when there is at least one attachment.
                if (mAttachments.size() > 0) {
                    multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mAttachments);
                }
                // Pinning the package makes this intent open only that app.
                multipleIntent.setPackage(packageName);

                actionSendMultipleIntents.add(multipleIntent);
            }
        }

        if (actionSendMultipleIntents.isEmpty()) {
            Log.e(TAG, "send(): could not find ACTION_SEND_MULTIPLE intent handler");
            return;
        }

        // remove(0) makes the first targeted intent the chooser's base so it is not listed again
        // among the initial intents; with two matches, one is the base and one is the extra entry.
        final Intent chooserIntent = Intent.createChooser(actionSendMultipleIntents.remove(0), "");

        final Parcelable[] parcelables = actionSendMultipleIntents.toArray(new Parcelable[]{});
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);

        mContext.startActivity(chooserIntent);
    }
}
