/*
 * Measures how far a view sits from each edge of its root view. It walks up the parent chain and
 * adds each level's offset inside its parent, stopping when the parent is the root view.
 */
package com.evtevia.thermostatpt32wifi.utils;

import android.view.View;

public class LayoutUtils {
    private final static String TAG = "com.evtevia.thermostatpt32wifi.utils.LayoutUtils";

    public static int getActivityLeft(View view) {
        int x;
        View parent = (View) view.getParent();

        if(parent == view.getRootView()) {
            x = view.getLeft();
        } else {
            // For example, a view at left 10 inside a parent at left 20 within the root gives 30.
            x = view.getLeft() + getActivityLeft(parent);
        }

        return x;
    }

    public static int getActivityTop(View view) {
        int y;
        View parent = (View) view.getParent();

        if(parent == view.getRootView()) {
            y = view.getTop();
        } else {
            y = view.getTop() + getActivityTop(parent);
        }

        return y;
    }

    public static int getActivityRight(View view) {
        int x;
        View parent = (View) view.getParent();

        if(parent == view.getRootView()) {
            // Right and bottom are gaps to the parent's far edge. For example, parent width 100
            // and view right 90 give 10. getActivityBottom does the same vertically.
            x = parent.getWidth() - view.getRight();
        } else {
            x = parent.getWidth() - view.getRight() + getActivityRight(parent);
        }

        return x;
    }

    public static int getActivityBottom(View view) {
        int y;
        View parent = (View) view.getParent();

        if(parent == view.getRootView()) {
            y = parent.getHeight() - view.getBottom();
        } else {
            y = parent.getHeight() - view.getBottom() + getActivityBottom(parent);
        }

        return y;
    }
}
