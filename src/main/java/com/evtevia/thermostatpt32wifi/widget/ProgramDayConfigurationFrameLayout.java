/*
 * Edits one day of a temperature or switched-output program by placing slider bars over a graph
 * view of the same day. setSegments installs the graph for the program's type and creates or
 * reuses the sliders: one per temperature segment, or two per switched-output segment for its on
 * and off time. It then loads the segment values, attaches listeners and runs the overlap rules
 * that hide, snap and restyle neighbouring sliders. Slider callbacks write straight into the
 * program's segment objects, redraw the graph and notify an external listener. A one-finger drag
 * pans the visible time window and a pinch zooms it; both start from the window captured on
 * touch-down, clamp to the limit range and fan out through setMinTime and setMaxTime to sliders,
 * graph and listener.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings ("unused")
public class ProgramDayConfigurationFrameLayout extends FrameLayout {
    private static final String TAG = "com.evtevia." +
            "pockethome.widget.ProgramDayConfigurationFrameLayout";

    // Receives every edit made here. onTemperatureChanged and onTimeChanged carry the slider
    // index; for switched-output programs that is twice the segment index, plus one for the off
    // time. The four range callbacks fire only when the matching setter actually changes a value.
    public interface OnValuesChangedListener {
        void onTemperatureChanged(int segment, int value);
        void onTimeChanged(int segment, int value);
        void onMinTemperatureChanged(int value);
        void onMaxTemperatureChanged(int value);
        void onMinTimeChanged(int value);
        void onMaxTimeChanged(int value);
    }

    // Gets scroll and fling events after this layout has handled them itself; its boolean is ORed
    // into the value returned to the gesture detector.
    public interface OnGestureListener {
        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    // Pinch zoom of the visible time window. Each event is measured against the window and span
    // captured when the gesture began, so each event recomputes from the same start instead of
    // compounding the previous zoom step.
    private class InternalOnScaleGestureListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float factor = 0.5f; // weight of the span change applied to the zoom

            // onTouchEvent resets mTouchDownSpan to 0 on ACTION_DOWN, so the first scale event of
            // a gesture only records the starting span and applies no zoom. It also raises
            // mScaleInProgress, which keeps onInterceptTouchEvent returning true and stops
            // scrolling in onTouchEvent until the finger lifts.
            if (mTouchDownSpan == 0) {
                mTouchDownSpan = detector.getCurrentSpan();
                mScaleInProgress = true;
            } else {
                // Only half of the span change counts, and the range is multiplied by start span
                // over damped span. Example: start span 200 and current span 400 give span 300 and
                // factor 0.667, so spreading the fingers narrows the range to two thirds (zoom
                // in), while pinching them together widens it.
                final float scaleSpan = detector.getCurrentSpan() - mTouchDownSpan;
                final float span = mTouchDownSpan + factor * scaleSpan;
                final float spanScaleFactor = mTouchDownSpan/span;
                int topValue = mTouchDownMinValue;
                int bottomValue = mTouchDownMaxValue;
                int valueRange = bottomValue - topValue;
                // focusY is the fraction of the slider content height (view height minus slider
                // top and bottom padding) where the fingers are, and centerValue is the time shown
                // there. The new top keeps that time at the same fraction. Example: window 0..100,
                // focus 0.5 and factor 2/3 give center 50 and scaled range 66.67, so top is
                // round(50 - 33.33) = 17 and bottom is round(17 + 66.67) = 84.
                final float focusY = (detector.getFocusY() - mSliderPadding.top)/
                    (getHeight() - mSliderPadding.top - mSliderPadding.bottom);
                float centerValue = topValue + valueRange*focusY;

                float scaledRange = valueRange * spanScaleFactor;
                topValue = Math.round(centerValue - focusY * scaledRange);
                // Top is clamped into the limit range first and bottom is derived from the clamped
                // top. A window pushed below the lower limit therefore keeps its scaled width,
                // while one reaching past the upper limit is cut off there.
                topValue = Math.min(topValue, mLimitMaxTime);
                topValue = Math.max(topValue, mLimitMinTime);

                bottomValue = Math.round(topValue + scaledRange);
                bottomValue = Math.min(bottomValue, mLimitMaxTime);
                bottomValue = Math.max(bottomValue, mLimitMinTime);

                // Each setter does nothing when the value is unchanged, so the listener hears only
                // real window changes; hints on every slider are hidden at once while zooming.
                setMinTime(topValue);
                setMaxTime(bottomValue);
                hideHints(0);
            }
            return true;
        }
    }

    // A one-finger drag pans the time window by the finger's vertical travel since touch-down and
    // keeps the window width.
    private class InternalOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2,
                                float distanceX,
                                float distanceY) {
            boolean consume = true;
            // The detector may deliver a null start event; the scroll is then left unconsumed and
            // the external listener is not called.
            if (e1 == null || e2 == null) {
                Log.e(TAG, "InternalOnGestureListener.onScroll(): motion event is null");
                return false;
            }
            // dy is positive when the finger has moved up from where it went down, and moving up
            // shifts the window to larger time values. Example: window 20..60 (range 40), content
            // height 500 px and a finger 125 px up give fraction 0.25, delta 10 and window 30..70.
            final float dy = e1.getY() - e2.getY();
            final int height = ProgramDayConfigurationFrameLayout.this.getHeight() -
                    mSliderPadding.top - mSliderPadding.bottom;
            final float yTimeRange = dy/height;
            final int timeRange = mTouchDownMaxValue - mTouchDownMinValue;
            int minTime = mTouchDownMinValue;
            int maxTime = mTouchDownMaxValue;
            final int delta = Math.round(timeRange*yTimeRange);
            // Moving to larger values pins the maximum at the upper limit, and moving to smaller
            // ones pins the minimum at the lower limit. The other end is then derived from the
            // touch-down range, so the window keeps its width while panning.
            if (yTimeRange > 0) {
                final int limitMaxTime = getLimitMaxTime();
                maxTime = Math.min(maxTime + delta, limitMaxTime);
                minTime = maxTime - timeRange;
            } else {
                final int limitMinTime = getLimitMinTime();
                minTime = Math.max(minTime + delta, limitMinTime);
                maxTime = minTime + timeRange;
            }
            setMinTime(minTime);
            setMaxTime(maxTime);
            hideHints(0);
            // The internal pan has already been applied; the external listener only observes it,
            // and the OR keeps the event consumed whatever it returns.
            if (mOnGestureListener != null) {
                consume = mOnGestureListener.onScroll(e1, e2, distanceX, distanceY) || consume;
            }
            return consume;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are not handled here, so only the external listener decides whether one is
            // consumed.
            boolean consume = false;
            if (mOnGestureListener != null) {
                consume = mOnGestureListener.onFling(e1, e2, velocityX, velocityY) || consume;
            }
            return consume;
        }
    }

    // Connects one slider, identified by its index in mSliders, to the segment data: progress is a
    // temperature and position is a time.
    private class SliderOnValueChangedListener
            implements SliderBar.OnValuesChangedListener {
        private int mIndex;
        public SliderOnValueChangedListener(int index) {
            mIndex = index;
        }

        @Override
        public void onProgressChanged(int value) {
            // For temperature programs the new temperature is stored in the segment first, because
            // limitTemperatureSliderProgress reads it from the segment when copying it to an
            // overlapped next slider.
            switch (mType) {
                case TEMPERATURE:
                    if (mTemperatureSegments == null) {
                        return;
                    }

                    TemperatureProgram.Segment temperatureSegment =
                            mTemperatureSegments.get(mIndex);
                    temperatureSegment.temperature = value;
                    limitTemperatureSliderProgress(mIndex);
                    mTemperatureGraphView.updateGraph();
                    break;
                // Switched-output segments store no temperature, so nothing is written in this
                // mode; the listener below is still called with the value.
                case SWITCHED_OUTPUT:
                    if (mSwitchedOutputSegments == null) {
                        return;
                    }
                    break;
                default:
                    Log.e(TAG, "SliderOnValueChangedListener.onProgressChanged(): unsupported program type: " +
                            mType);
            }
            if (mOnValuesChangedListener != null) {
                mOnValuesChangedListener.onTemperatureChanged(mIndex, value);
            }
        }

        @Override
        public void onPositionChanged(int value) {
            switch (mType) {
                case TEMPERATURE:
                    if (mTemperatureSegments == null) {
                        return;
                    }

                    TemperatureProgram.Segment temperatureSegment =
                            mTemperatureSegments.get(mIndex);
                    temperatureSegment.time = value;
                    limitTemperatureSliderPosition(mIndex);
                    mTemperatureGraphView.updateGraph();
                    break;
                case SWITCHED_OUTPUT:
                    if (mSwitchedOutputSegments == null) {
                        return;
                    }
                    setSwitchedOutputSliderTime(mIndex, value);
                    limitSwitchedOutputSliderPosition(mIndex);
                    mSwitchedOutputGraphView.updateGraph();
                    break;
                default:
                    Log.e(TAG, "SliderOnValueChangedListener.onPositionChanged(): unsupported program type: " +
                            mType);
            }
            if (mOnValuesChangedListener != null) {
                mOnValuesChangedListener.onTimeChanged(mIndex, value);
            }
        }
    }

    // Clicking a slider hides the hints of every other slider and leaves the clicked one's hints
    // alone.
    private class SliderOnClickListener implements View.OnClickListener {
        private int mIndex;
        public SliderOnClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            for (int i = 0; i < mSliders.size(); i++) {
                if (i == mIndex) {
                    continue;
                }
                SliderBar slider = mSliders.get(i);
                slider.hideHints(0);
            }
        }
    }

    // Selects which segment list, graph view and overlap rules are active; setup starts it at
    // TEMPERATURE and setSegments replaces it with the program's type.
    protected Program.Type mType;
    protected ProgramDayGraphView.Orientation mOrientation;

    protected TemperatureProgramDayConfigurationView mTemperatureGraphView;
    // The list is taken from program.days by reference, so slider edits change the segment objects
    // held by the program passed to setSegments.
    protected List<TemperatureProgram.Segment> mTemperatureSegments;

    protected SwitchedOutputProgramDayConfigurationView mSwitchedOutputGraphView;
    protected List<SwitchedOutputProgram.Segment> mSwitchedOutputSegments;

    protected FrameLayout mSlidersFrameLayout;
    // Ordered like the segments: index i matches temperature segment i, or switched-output segment
    // i/2, with even indices for the on time and odd ones for the off time.
    protected List<SliderBar> mSliders;

    // Both listeners are optional; every call site checks for null before calling them.
    private OnValuesChangedListener mOnValuesChangedListener;
    private OnGestureListener mOnGestureListener;

    // Each quantity has a current visible range and an outer limit range. Pan and zoom clamp the
    // time window to the limits and zoomOut restores it to them, while the temperature limits are
    // only stored.
    private int mMinTemperature = 0;
    private int mLimitMinTemperature = 0;
    private int mMaxTemperature = 100;
    private int mLimitMaxTemperature = 100;

    private int mMinTime = 0;
    private int mLimitMinTime = 0;
    private int mMaxTime = 100;
    private int mLimitMaxTime = 100;

    // The scroll detector is fed single-finger events only while no scale is running; the scale
    // detector sees every event.
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    // 0 means no starting span has been recorded for the current gesture yet.
    private float mTouchDownSpan;
    private boolean mScaleInProgress;
    // The time window captured on ACTION_DOWN; both scroll and scale compute from it rather than
    // from the live window.
    private int mTouchDownMinValue;
    private int mTouchDownMaxValue;

    // -1 until set; new sliders receive these values only when they are positive.
    private int mSliderHeight = -1;
    private int mSliderThumbOffset = -1;

    // Kept without the thumb offset subtracted. The gesture code uses its top and bottom to find
    // the content height, and setSegments pads new sliders with it.
    private final Rect mSliderPadding = new Rect();
    private Rect mGraphPadding;

    // Drawable resource ids read from attributes, -1 when the attribute is absent; the graph setup
    // skips -1.
    private int mFillDrawable;
    private int mOnFillDrawable;
    private int mOffFillDrawable;
    private int mForegroundDrawable;
    private int mDotDrawable;

    // Slider drawables. The multi variants replace the normal background and thumb on a slider
    // that a neighbouring slider overlaps.
    private int mSliderBackgroundDrawable;
    private int mMultiSliderBackgroundDrawable;
    private int mSliderProgressDrawable;
    private int mSliderThumbDrawable;
    private int mMultiSliderThumbDrawable;
    private int mSliderHintDrawable;
    private int mSliderValueHintDrawable;

    protected final Resources mResources;

    public ProgramDayConfigurationFrameLayout(Context context) {
        this(context, null);
    }

    public ProgramDayConfigurationFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // All constructors end here. setup reads the XML attributes and creates the sliders container
    // and the detectors before setSegments is ever called.
    public ProgramDayConfigurationFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mResources = context.getResources();
        setup(context, attrs);
    }

    // Loads one day of the program, with day used as an index into program.days. Sliders are
    // rebuilt only when the required count changes; otherwise the existing ones are reused and
    // reloaded.
    public void setSegments(Program program, int day) {
        Log.d(TAG, "setSegments(): day: " + day);
        int slidersCount = 0;

        mType = program.type;

        // Installing one graph view removes the other, so afterwards only the one matching mType
        // exists.
        switch (mType) {
            case TEMPERATURE:
                addTemperatureProgramDayGraphView();
                TemperatureProgram temperatureProgram = (TemperatureProgram)program;
                mTemperatureSegments = temperatureProgram.days.get(day);
                mTemperatureGraphView.setSegments(temperatureProgram, day);
                slidersCount = mTemperatureSegments.size();
                break;
            case SWITCHED_OUTPUT:
                addSwitchedOutputProgramDayGraphView();
                SwitchedOutputProgram switchedOutputProgram = (SwitchedOutputProgram)program;
                // When the day list size differs from DAYS_COUNT, the method returns after the
                // graph swap and leaves the sliders and the segment list as they were.
                if (switchedOutputProgram.days.size() != SwitchedOutputProgram.DAYS_COUNT) {
                    Log.e(TAG, "setSegments(): program day has invalid segments count");
                    return;
                }
                mSwitchedOutputSegments = switchedOutputProgram.days.get(day);
                mSwitchedOutputGraphView.setSegments(switchedOutputProgram, day);
                // Two sliders per segment: the even index for its on time, the odd one for its off
                // time.
                slidersCount = mSwitchedOutputSegments.size()*2;
                break;
            // For an unknown type slidersCount stays 0, so any existing sliders are removed below.
            default:
                Log.e(TAG, "setSegments(): unsupported program type: " + program.type);
            break;
        }

        // New sliders fill the whole layout and only get drawables and sizes that were configured
        // with a positive value.
        if (mSliders.size() != slidersCount) {
            mSlidersFrameLayout.removeAllViews();
            mSliders.clear();
            Context context = getContext();
            for (int i = 0; i < slidersCount; i++) {
                SliderBar slider = new SliderBar(context, null);
                slider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                slider.setPadding(mSliderPadding.left, mSliderPadding.top,
                    mSliderPadding.right, mSliderPadding.bottom);

                if (mSliderBackgroundDrawable > 0) {
                    slider.setBackgroundDrawable(mSliderBackgroundDrawable);
                }
                if (mSliderProgressDrawable > 0) {
                    slider.setProgressDrawable(mSliderProgressDrawable);
                }
                if (mSliderThumbDrawable > 0) {
                    slider.setThumbResource(mSliderThumbDrawable);
                }
                if (mSliderHintDrawable > 0) {
                    slider.setHintResource(mSliderHintDrawable);
                }
                if (mSliderValueHintDrawable > 0) {
                    slider.setValueHintDrawable(mSliderValueHintDrawable);
                }
                if (mSliderThumbOffset > 0) {
                    slider.setThumbOffset(mSliderThumbOffset);
                }
                if (mSliderHeight > 0) {
                    slider.setSliderHeight(mSliderHeight);
                }

                slider.setAllowOutlying(true);
                mSlidersFrameLayout.addView(slider);
                mSliders.add(slider);
            }
        }

        // Listeners are detached while values are loaded, so that setting progress and positions
        // neither writes back into the segments nor notifies the listener. They are attached again
        // in the per-type loops below.
        for (int i = 0; i < mSliders.size(); i++) {

            SliderBar slider = mSliders.get(i);
            slider.setOnClickListener(new SliderOnClickListener(i));
            slider.setOnValuesChangedListener(null);
            // Progress counts half degrees: 43 shows as "21.5°". String.format uses the default
            // locale, so the decimal separator may be a comma.
            slider.setFormatter(new ValueFormatter() {
                @Override
                public String format(int value) {
                    float temperature = 0.5f*value;
                    return String.format("%.1f°", temperature);
                }
            });

            // Position counts ten-minute steps, six per hour: 45 shows as "07:30" and 143 as
            // "23:50".
            slider.setValueFormatter(new ValueFormatter() {
                @Override
                public String format(int value) {
                    int h = value/6;
                    int m = 10*(value%6);
                    return String.format("%02d:%02d", h, m);
                }
            });
            slider.setMinPosition(mMinTime);
            slider.setMaxPosition(mMaxTime);
        }

        // Carries the previous slider's time. The first slider gets Integer.MIN_VALUE as its lower
        // position limit, and each later slider gets the time of the one before it.
        int value = Integer.MIN_VALUE;
        switch (mType) {
            case TEMPERATURE:
                for (int i = 0; i < mSliders.size(); i++) {
                    TemperatureProgram.Segment segment = mTemperatureSegments.get(i);
                    SliderBar slider = mSliders.get(i);
                    slider.setThumbVisible(true);
                    slider.setMin(mMinTemperature);
                    slider.setMax(mMaxTemperature);
                    slider.setProgress(segment.temperature);
                    slider.setLimitMinPosition(value);
                    slider.setPosition(segment.time);
                    value = segment.time;
                }

                // Runs as a second pass because the overlap rules for slider i read slider i+1,
                // whose segment values must all be loaded first.
                for (int i = 0; i < mSliders.size(); i++) {
                    SliderBar slider = mSliders.get(i);
                    slider.setOnValuesChangedListener(new SliderOnValueChangedListener(i));
                    limitTemperatureSliderProgress(i);
                    limitTemperatureSliderPosition(i);
                }
                break;
            case SWITCHED_OUTPUT:
                for (int i = 0; i < mSliders.size(); i++) {
                    SliderBar slider = mSliders.get(i);
                    // Switched-output sliders only move in time, so their thumb is hidden and no
                    // progress range is set.
                    slider.setThumbVisible(false);
                    slider.setLimitMinPosition(value);
                    int time = getSwitchedOutputSliderTime(i);
                    slider.setPosition(time);
                    value = time;
                }

                for (int i = 0; i < mSliders.size(); i++) {
                    SliderBar slider = mSliders.get(i);
                    slider.setOnValuesChangedListener(new SliderOnValueChangedListener(i));
                    limitSwitchedOutputSliderPosition(i);
                }
                break;
            default:
                Log.e(TAG, "setSegments(): unsupported program type: " + program.type);
        }

        // Takes the thumb offset of the first slider while the field still holds -1.
        if (mSliderThumbOffset == -1 && mSliders.size() > 0) {
            SliderBar slider = mSliders.get(0);
            mSliderThumbOffset = slider.getThumbOffset();

        }
    }

    // Returns the time for a slider index, using the same mapping as the sliders. Returns -1 when
    // no segments are loaded for the current type.
    public int getTime(int segment) {
        int time = -1;
        switch (mType) {
            case TEMPERATURE:
                if (mTemperatureSegments != null) {
                    TemperatureProgram.Segment temperatureSegment =
                            mTemperatureSegments.get(segment);
                    time = temperatureSegment.time;
                }
                break;
            case SWITCHED_OUTPUT:
                if (mSwitchedOutputSegments != null) {
                    SwitchedOutputProgram.Segment switchedOutputSegment =
                            mSwitchedOutputSegments.get(segment/2);
                    if (segment % 2 == 0) {
                        time = switchedOutputSegment.onTime;
                    } else {
                        time = switchedOutputSegment.offTime;
                    }
                }
                break;
            default:
                Log.e(TAG, "getTime(): unsupported program type: " + mType);
        }
        return time;
    }

    // Applies the new minimum temperature to every slider and to the temperature graph; the value
    // is not clamped to the limit.
    public void setMinTemperature(int value) {
        if (value != mMinTemperature) {
            mMinTemperature = value;
            for (SliderBar slider : mSliders) {
                slider.setMin(mMinTemperature);
            }

            if (mTemperatureGraphView != null) {
                mTemperatureGraphView.setMinTemperature(mMinTemperature);
            }
            if (mOnValuesChangedListener != null) {
                mOnValuesChangedListener.onMinTemperatureChanged(mMinTemperature);
            }
        }
    }

    public int getMinTemperature() {
        return mMinTemperature;
    }

    // Only stores the value; unlike the time limit setters, it is not passed to the sliders.
    public void setLimitMinTemperature(int value) {
        if (value != mLimitMinTemperature) {
            mLimitMinTemperature = value;
        }
    }

    public int getLimitMinTemperature() {
        return mLimitMinTemperature;
    }

    public void setMaxTemperature(int value) {
        if (value != mMaxTemperature) {
            mMaxTemperature = value;
            for (SliderBar slider : mSliders) {
                slider.setMax(mMaxTemperature);
            }

            if (mTemperatureGraphView != null) {
                mTemperatureGraphView.setMaxTemperature(mMaxTemperature);
            }
            if (mOnValuesChangedListener != null) {
                mOnValuesChangedListener.onMaxTemperatureChanged(mMaxTemperature);
            }
        }
    }

    public int getMaxTemperature() {
        return mMaxTemperature;
    }

    public void setLimitMaxTemperature(int value) {
        if (value != mLimitMaxTemperature) {
            mLimitMaxTemperature = value;
        }
    }

    public int getLimitMaxTemperature() {
        return mLimitMaxTemperature;
    }

    // Runs on every pan or zoom step. The window goes to all sliders and to whichever graph
    // exists, and the comparison with the old value keeps unchanged values from reaching the
    // listener.
    public void setMinTime(int value) {
        if (value != mMinTime) {
            mMinTime = value;
            for (SliderBar slider : mSliders) {
                slider.setMinPosition(mMinTime);
            }
            if (mTemperatureGraphView != null) {
                mTemperatureGraphView.setMinTime(mMinTime);
            }
            if (mSwitchedOutputGraphView != null) {
                mSwitchedOutputGraphView.setMinTime(mMinTime);
            }

            if (mOnValuesChangedListener != null) {
                mOnValuesChangedListener.onMinTimeChanged(mMinTime);
            }
        }
    }

    public int getMinTime() {
        return mMinTime;
    }

    // Also becomes every slider's lower position limit, though setSegments and the overlap rules
    // later set each slider's limit to its predecessor's time.
    public void setLimitMinTime(int value) {
        if (value != mLimitMinTime) {
            mLimitMinTime = value;
            for (SliderBar slider : mSliders) {
                slider.setLimitMinPosition(mLimitMinTime);
            }
        }
    }

    public int getLimitMinTime() {
        return mLimitMinTime;
    }

    public void setMaxTime(int value) {
        if (value != mMaxTime) {
            mMaxTime = value;
            for (SliderBar slider : mSliders) {
                slider.setMaxPosition(mMaxTime);
            }
            if (mTemperatureGraphView != null) {
                mTemperatureGraphView.setMaxTime(mMaxTime);
            }
            if (mSwitchedOutputGraphView != null) {
                mSwitchedOutputGraphView.setMaxTime(mMaxTime);
            }
            if (mOnValuesChangedListener != null) {
                mOnValuesChangedListener.onMaxTimeChanged(mMaxTime);
            }
        }
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    public void setLimitMaxTime(int value) {
        if (value != mLimitMaxTime) {
            mLimitMaxTime = value;
            for (SliderBar slider : mSliders) {
                slider.setLimitMaxPosition(mLimitMaxTime);
            }
        }
    }

    public int getLimitMaxTime() {
        return mLimitMaxTime;
    }

    // Stored so that a graph view created later gets the same padding; each call makes a new Rect.
    public void setGraphPadding(int left, int top, int right, int bottom) {
        mGraphPadding = new Rect(left, top, right, bottom);
        if (mTemperatureGraphView != null) {
            mTemperatureGraphView.setGraphPadding(mGraphPadding);
        }
        if (mSwitchedOutputGraphView != null) {
            mSwitchedOutputGraphView.setGraphPadding(mGraphPadding);
        }
    }

    // Stores the offset and gives every existing slider horizontal padding reduced by it on both
    // sides.
    public void setSliderThumbOffset(int value) {
        mSliderThumbOffset = value;
        for (SliderBar slider : mSliders) {
            slider.setPadding(mSliderPadding.left - mSliderThumbOffset, mSliderPadding.top,
                    mSliderPadding.right - mSliderThumbOffset, mSliderPadding.bottom);
            slider.setThumbOffset(mSliderThumbOffset);
        }
    }

    public void setSliderHeight(int value) {
        mSliderHeight = value;
        for (SliderBar slider : mSliders) {
            slider.setSliderHeight(value);
        }
    }

    // Keeps the raw padding in mSliderPadding, while existing sliders get their horizontal padding
    // reduced by the thumb offset.
    public void setSliderPadding(int left, int top, int right, int bottom) {
        mSliderPadding.set(left, top, right, bottom);
        for (SliderBar slider : mSliders) {
            slider.setPadding(left - mSliderThumbOffset, top, right - mSliderThumbOffset, bottom);
        }
    }

    public void setOnValuesChangedListener(OnValuesChangedListener listener) {
        mOnValuesChangedListener = listener;
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mOnGestureListener = listener;
    }

    // True whenever either end of the time window differs from its limit.
    public boolean canZoomOut() {
        return mMinTime != mLimitMinTime || mMaxTime != mLimitMaxTime;
    }

    // Restores the full limit window and hides all hints at once.
    public void zoomOut() {
        setMinTime(mLimitMinTime);
        setMaxTime(mLimitMaxTime);
        hideHints(0);
    }

    public void hideHints(int delay) {
        for (SliderBar slider : mSliders) {
            slider.hideHints(delay);
        }
    }

    // Asks every ancestor up the chain not to intercept, so an enclosing container cannot take
    // over drags meant for this layout. Children keep single-finger touches, but once a second
    // finger goes down, or while a scale is running, events are taken from the sliders and routed
    // to onTouchEvent.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewParent viewParent = getParent();
        while (viewParent != null) {
            viewParent.requestDisallowInterceptTouchEvent(true);
            viewParent = viewParent.getParent();
        }

        // intercept two-finger touches and running scale gestures from the sliders
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final int pointerCount = ev.getPointerCount();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (pointerCount == 2) {
                return true;
            }
        }

        return mScaleGestureDetector.isInProgress() || mScaleInProgress;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // Touch-down resets the span and snapshots the window used by both gestures; lifting or
        // cancelling ends the scale state set in onScale.
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        final int pointerCount = motionEvent.getPointerCount();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownSpan = 0;
                mTouchDownMinValue = getMinTime();
                mTouchDownMaxValue = getMaxTime();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mScaleInProgress = false;
                break;
        }

        // The scale detector sees every event, but scrolling runs only for one finger with no
        // scale running, so a pinch never also pans the window. Returning true keeps the rest of
        // the gesture coming to this view.
        mScaleGestureDetector.onTouchEvent(motionEvent);
        if(pointerCount == 1 && !mScaleGestureDetector.isInProgress() && !mScaleInProgress) {
            mGestureDetector.onTouchEvent(motionEvent);
        }
        return true;
    }

    // Reads the orientation and the custom attributes, falling back to 0..100 ranges and zero
    // paddings and sizes. It then applies them through the public setters and creates the gesture
    // detectors.
    private void setup(Context context, AttributeSet attrs) {
        Log.d(TAG, "setup()");

        mType = Program.Type.TEMPERATURE;
        mOrientation = ProgramDayGraphView.Orientation.VERTICAL;
        TypedArray typedArray = null;

        typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.AndroidRedefined);
        if (typedArray != null) {
            // The integer attribute is used as an index into Orientation.values(), so attribute
            // values must follow the enum's declaration order.
            mOrientation = ProgramDayGraphView.Orientation.values()[
                    typedArray.getInt(R.styleable.AndroidRedefined_android_orientation, ProgramDayGraphView.Orientation.VERTICAL.ordinal())];
            typedArray.recycle();
        } else {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        }

        // Defaults used when the second attribute set cannot be obtained; they match the
        // getInteger and getDimensionPixelSize defaults below.
        int minTemperature = 0;
        int maxTemperature = 100;
        int minTime = 0;
        int maxTime = 100;

        int graphPaddingLeft = 0;
        int graphPaddingTop = 0;
        int graphPaddingRight = 0;
        int graphPaddingBottom = 0;

        int sliderHeight = 0;
        int sliderThumbOffset = 0;
        int sliderPaddingLeft = 0;
        int sliderPaddingTop = 0;
        int sliderPaddingRight = 0;
        int sliderPaddingBottom = 0;

        typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PocketHome);
        if (typedArray != null) {
            mFillDrawable = typedArray.getResourceId(R.styleable.PocketHome_fillSrc, -1);
            mOnFillDrawable = typedArray.getResourceId(R.styleable.PocketHome_onFillSrc, -1);
            mOffFillDrawable = typedArray.getResourceId(R.styleable.PocketHome_offFillSrc, -1);
            mForegroundDrawable =
                    typedArray.getResourceId(R.styleable.PocketHome_foreground, -1);
            mDotDrawable = typedArray.getResourceId(R.styleable.PocketHome_dotSrc, -1);

            mSliderBackgroundDrawable =
                    typedArray.getResourceId(R.styleable.PocketHome_sliderBackground, -1);
            mMultiSliderBackgroundDrawable =
                    typedArray.getResourceId(R.styleable.PocketHome_multiSliderBackground, -1);
            mSliderProgressDrawable =
                    typedArray.getResourceId(R.styleable.PocketHome_sliderProgress, -1);
            mSliderThumbDrawable = typedArray.getResourceId(R.styleable.PocketHome_sliderThumb, -1);
            mMultiSliderThumbDrawable =
                    typedArray.getResourceId(R.styleable.PocketHome_multiSliderThumb, -1);
            mSliderHintDrawable = typedArray.getResourceId(R.styleable.PocketHome_sliderHint, -1);
            mSliderValueHintDrawable =
                    typedArray.getResourceId(R.styleable.PocketHome_sliderValueHint, -1);

            minTemperature = typedArray.getInteger(R.styleable.PocketHome_minTemperature, 0);
            maxTemperature = typedArray.getInteger(R.styleable.PocketHome_maxTemperature, 100);
            minTime = typedArray.getInteger(R.styleable.PocketHome_minTime, 0);
            maxTime = typedArray.getInteger(R.styleable.PocketHome_maxTime, 100);

            graphPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingLeft, 0);
            graphPaddingTop = typedArray.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingTop, 0);
            graphPaddingRight = typedArray.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingRight, 0);
            graphPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingBottom, 0);

            sliderHeight = typedArray.getDimensionPixelSize(R.styleable.PocketHome_sliderHeight, 0);
            sliderThumbOffset = typedArray.getDimensionPixelSize(R.styleable.PocketHome_sliderThumbOffset, 0);
            sliderPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.PocketHome_sliderPaddingLeft, 0);
            sliderPaddingTop = typedArray.getDimensionPixelSize(R.styleable.PocketHome_sliderPaddingTop, 0);
            sliderPaddingRight = typedArray.getDimensionPixelSize(R.styleable.PocketHome_sliderPaddingRight, 0);
            sliderPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.PocketHome_sliderPaddingBottom, 0);

            typedArray.recycle();
        } else {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        }

        // Created before the setters below, because each of them loops over mSliders.
        mSliders = new ArrayList<>();
        mSlidersFrameLayout = new FrameLayout(context, null);
        addView(mSlidersFrameLayout);

        // Limits are set before the current ranges, and both come from the same attributes, so the
        // view starts fully zoomed out. No listener can be registered yet, so these setters notify
        // nobody.
        setLimitMinTemperature(minTemperature);
        setLimitMaxTemperature(maxTemperature);
        setMinTemperature(minTemperature);
        setMaxTemperature(maxTemperature);
        setLimitMinTime(minTime);
        setLimitMaxTime(maxTime);
        setMinTime(minTime);
        setMaxTime(maxTime);
        setGraphPadding(graphPaddingLeft, graphPaddingTop, graphPaddingRight, graphPaddingBottom);
        setSliderHeight(sliderHeight);
        setSliderThumbOffset(sliderThumbOffset);
        setSliderPadding(sliderPaddingLeft, sliderPaddingTop, sliderPaddingRight, sliderPaddingBottom);

        // Created last; both listeners are inner classes that work on this layout's fields.
        mGestureDetector =
                new GestureDetector(context, new InternalOnGestureListener(), getHandler(), true);
        mScaleGestureDetector = new ScaleGestureDetector(context, new InternalOnScaleGestureListener());
    }

    // When the next segment starts at or before this one, the two overlap and the next slider
    // takes this segment's temperature. The last slider has no successor, so it returns at once,
    // as do negative indices.
    private void limitTemperatureSliderProgress(int segment) {
        if (mTemperatureSegments == null) {
            return;
        }
        if (segment < 0 || segment >= (mSliders.size() - 1)) {
            return;
        }
        // limit progress change from left to right
        TemperatureProgram.Segment lSegment = mTemperatureSegments.get(segment);
        TemperatureProgram.Segment rSegment = mTemperatureSegments.get(segment + 1);
        if (lSegment.time >= rSegment.time) {
            SliderBar rSlider = mSliders.get(segment + 1);
            rSlider.setProgress(lSegment.temperature);
        }
    }

    // Applies the overlap rules around one temperature slider. Forward: a next segment not later
    // than this one is disabled, hidden and snapped to this slider's time and temperature, and
    // this slider switches to the multi drawables. Backward: this slider stays visible only when
    // strictly later than its predecessor. Example for times 36, 48, 48 at index 1: slider 2 is
    // hidden with slider 1's temperature, and slider 1 shows the multi drawables.
    private void limitTemperatureSliderPosition(int segment) {
        if (mTemperatureSegments == null) {
            return;
        }
        TemperatureProgram.Segment offSetSegment =
                mTemperatureSegments.get(segment);

        // Here isReverseSlider is true when the next slider overlaps, which is the opposite of the
        // flag with the same name in limitSwitchedOutputSliderPosition.
        if (segment < (mSliders.size() - 1)) {
            SliderBar rSlider = mSliders.get(segment + 1);
            TemperatureProgram.Segment rSegment = mTemperatureSegments.get(segment + 1);
            // limit day segment length
            boolean isReverseSlider = offSetSegment.time >= rSegment.time;
            // hide next slider when it overlaps the current one
            rSlider.setEnabled(!isReverseSlider);
            rSlider.setVisibility(isReverseSlider ?  View.GONE : View.VISIBLE);

            if (isReverseSlider) {
                // overlapping slider takes current temperature and position
                rSlider.setProgress(offSetSegment.temperature);
                rSlider.setPosition(offSetSegment.time);
            }

            // Whether or not it overlaps, the next slider's lower position limit becomes this
            // slider's time.
            rSlider.setLimitMinPosition(offSetSegment.time);

            SliderBar lSlider = mSliders.get(segment);
            // change lSlider background and thumb when another slider overlaps it
            lSlider.setBackgroundDrawable(isReverseSlider ? mMultiSliderBackgroundDrawable :
                    mSliderBackgroundDrawable);
            lSlider.setThumbResource(isReverseSlider ? mMultiSliderThumbDrawable :
                    mSliderThumbDrawable);
        }

        if (segment > 0) {
            // limit day segment length
            TemperatureProgram.Segment lSegment =
                    mTemperatureSegments.get(segment - 1);

            // A time strictly after the predecessor keeps this slider visible and enabled; an
            // equal time hides it and gives the predecessor the multi drawables.
            boolean isMasterSwitch = offSetSegment.time > lSegment.time;
            SliderBar cSlider = mSliders.get(segment);
            cSlider.setEnabled(isMasterSwitch);
            cSlider.setVisibility(isMasterSwitch ? View.VISIBLE : View.GONE);
            cSlider.setLimitMinPosition(lSegment.time);

            // sliders in the same position take current temperature
            if (!isMasterSwitch) {
                // Walks every earlier segment, because several consecutive sliders can share one
                // time and all of them take this temperature.
                for (int i = 0; i < segment; i++) {
                    TemperatureProgram.Segment iSegment = mTemperatureSegments.get(i);
                    if (iSegment.time == offSetSegment.time) {
                        SliderBar ciSlider = mSliders.get(i);
                        ciSlider.setProgress(offSetSegment.temperature);
                    }
                }
            }

            SliderBar lSlider = mSliders.get(segment - 1);
            // change lSlider background and thumb when another slider overlaps it
            lSlider.setBackgroundDrawable(isMasterSwitch ? mSliderBackgroundDrawable :
                    mMultiSliderBackgroundDrawable);
            lSlider.setThumbResource(isMasterSwitch ? mSliderThumbDrawable :
                    mMultiSliderThumbDrawable);
        }

    }

    // Applies the same overlap rules to switched-output sliders, which alternate on and off times.
    // Each time is compared with its neighbour's, whether that neighbour belongs to the same
    // segment or the adjacent one. No temperature is copied here.
    private void limitSwitchedOutputSliderPosition(int slider) {
        if (mSwitchedOutputSegments == null) {
            return;
        }
        if (slider < (mSliders.size() - 1)) {
            int sliderValue = getSwitchedOutputSliderTime(slider);
            int rSliderValue = getSwitchedOutputSliderTime(slider + 1);
            // limit day segment length
            boolean isReverseSlider = sliderValue < rSliderValue;

            // The next slider stays visible only when strictly later than this one; otherwise it
            // is hidden and snapped to this slider's time.
            SliderBar rSlider = mSliders.get(slider + 1);
            // hide next slider when it overlaps the current one
            rSlider.setEnabled(isReverseSlider);
            rSlider.setVisibility(isReverseSlider ?  View.VISIBLE : View.GONE);
            if (!isReverseSlider) {
                // overlapping slider takes current position
                rSlider.setPosition(sliderValue);
            }
            rSlider.setLimitMinPosition(sliderValue);

            SliderBar lSlider = mSliders.get(slider);
            // change lSlider background and thumb when another slider overlaps it
            lSlider.setBackgroundDrawable(isReverseSlider ? mSliderBackgroundDrawable :
                    mMultiSliderBackgroundDrawable);
            lSlider.setThumbResource(isReverseSlider ? mSliderThumbDrawable :
                    mMultiSliderThumbDrawable);
        }

        // A slider whose time equals its predecessor's is hidden, and the predecessor gets the
        // multi drawables.
        if (slider > 0) {
            int sliderValue = getSwitchedOutputSliderTime(slider);
            int lSliderValue = getSwitchedOutputSliderTime(slider - 1);
            // limit day segment length
            boolean isMasterSwitch = sliderValue > lSliderValue;

            SliderBar cSlider = mSliders.get(slider);
            cSlider.setEnabled(isMasterSwitch);
            cSlider.setVisibility(isMasterSwitch ? View.VISIBLE : View.GONE);
            cSlider.setLimitMinPosition(lSliderValue);

            SliderBar lSlider = mSliders.get(slider - 1);
            // change lSlider background and thumb when another slider overlaps it
            lSlider.setBackgroundDrawable(isMasterSwitch ? mSliderBackgroundDrawable :
                    mMultiSliderBackgroundDrawable);
            lSlider.setThumbResource(isMasterSwitch ? mSliderThumbDrawable :
                    mMultiSliderThumbDrawable);
        }
    }

    // slider >> 1 is the segment index and the low bit picks on or off, so slider 5 reads segment
    // 2's offTime. The segment list must already be loaded.
    private int getSwitchedOutputSliderTime(int slider) {
        if (slider % 2 == 0) {
            return mSwitchedOutputSegments.get(slider >> 1).onTime;
        } else {
            return mSwitchedOutputSegments.get(slider >> 1).offTime;
        }
    }

    // Mirrors getSwitchedOutputSliderTime: for a non-negative index, slider % 2 is 0 for onTime
    // and 1 for offTime.
    private void setSwitchedOutputSliderTime(int slider, int value) {
        SwitchedOutputProgram.Segment segment = mSwitchedOutputSegments.get(slider >> 1);
        switch (slider % 2) {
            case 0:
                segment.onTime = value;
                break;
            case 1:
                segment.offTime = value;
                break;
        }
    }

    // Creates the temperature graph once, configured from the attributes, the current window and
    // the temperature range. It then removes the switched-output graph and drops that reference,
    // so range setters skip it. Inserting at index 0 draws the graph behind the sliders container
    // added in setup. Without resources nothing changes.
    private void addTemperatureProgramDayGraphView() {
        final Resources resources = getResources();
        if (resources == null) {
            return;
        }

        if (mTemperatureGraphView == null) {
            mTemperatureGraphView =
                    new TemperatureProgramDayConfigurationView(getContext());

            mTemperatureGraphView.setOrientation(mOrientation);
            mTemperatureGraphView.setCurrentTimeEnabled(true);

            if (mFillDrawable != -1) {
                mTemperatureGraphView.setFillDrawable(mFillDrawable);
            }
            if (mForegroundDrawable != -1) {
                mTemperatureGraphView.setForegroundDrawable(mForegroundDrawable);
            }
            if (mDotDrawable != -1) {
                mTemperatureGraphView.setDotDrawable(mDotDrawable);
            }
            mTemperatureGraphView.setTimeScaleAlignment(new int[] {1, 3, 6});
            mTemperatureGraphView.setGraphPadding(mGraphPadding);
            mTemperatureGraphView.setMinTime(mMinTime);
            mTemperatureGraphView.setMaxTime(mMaxTime);
            mTemperatureGraphView.setMinTemperature(mMinTemperature);
            mTemperatureGraphView.setMaxTemperature(mMaxTemperature);
        }

        if (mSwitchedOutputGraphView != null) {
            removeView(mSwitchedOutputGraphView);
            mSwitchedOutputGraphView = null;
        }
        if (indexOfChild(mTemperatureGraphView) == -1) {
            addView(mTemperatureGraphView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    // Mirror for switched-output graphs, with on and off fill drawables and no temperature range;
    // it removes the temperature graph and drops that reference.
    private void addSwitchedOutputProgramDayGraphView() {
        final Resources resources = getResources();
        if (resources == null) {
            return;
        }

        if (mSwitchedOutputGraphView == null) {
            mSwitchedOutputGraphView =
                    new SwitchedOutputProgramDayConfigurationView(getContext());

            mSwitchedOutputGraphView.setOrientation(mOrientation);
            mSwitchedOutputGraphView.setCurrentTimeEnabled(true);

            if (mOnFillDrawable != -1) {
                mSwitchedOutputGraphView.setOnFillDrawable(mOnFillDrawable);
            }
            if (mOffFillDrawable != -1) {
                mSwitchedOutputGraphView.setOffFillDrawable(mOffFillDrawable);
            }
            if (mForegroundDrawable != -1) {
                mSwitchedOutputGraphView.setForegroundDrawable(mForegroundDrawable);
            }
            if (mDotDrawable != -1) {
                mSwitchedOutputGraphView.setDotDrawable(mDotDrawable);
            }
            mSwitchedOutputGraphView.setTimeScaleAlignment(new int[] {1, 3, 6});
            mSwitchedOutputGraphView.setGraphPadding(mGraphPadding);
            mSwitchedOutputGraphView.setMinTime(mMinTime);
            mSwitchedOutputGraphView.setMaxTime(mMaxTime);
        }

        if (mTemperatureGraphView != null) {
            removeView(mTemperatureGraphView);
            mTemperatureGraphView = null;
        }
        if (indexOfChild(mSwitchedOutputGraphView) == -1) {
            addView(mSwitchedOutputGraphView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
