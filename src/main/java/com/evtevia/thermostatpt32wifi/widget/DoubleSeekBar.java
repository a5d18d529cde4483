/*
 * A range slider with two thumbs that pick a lower and an upper value inside the bar's
 * getMin()..getMax() span. Touches are hit-tested against both thumb rectangles, and a drag starts
 * once the finger moves past the touch slop. The x position is turned into a progress value, which
 * goes through the same setters that code calls directly. Each change runs update() and then the
 * listener callback. updateProgress, updateThumb and updateHint then place the filled band between
 * the thumbs, the two thumb drawables and one hint popup per thumb.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

public class DoubleSeekBar extends CustomSeekBar {

	private static final String TAG = "com.evtevia.pockethome.widget.DoubleSeekBar";

	/**
	 * Live callbacks fire on every accepted change, including changes made from code; the Finished
	 * callbacks fire only when a touch drag ends with ACTION_UP.
	 */
	public interface OnProgressChangedListener {

		public void onMinProgressChanged(int progress);
		
		public void onMaxProgressChanged(int progress);
		
		public void onMinProgressChangeFinished(int progress);
		
		public void onMaxProgressChangeFinished(int progress);
	}

	/**
	 * A separate drawable object for the upper thumb, so its bounds can differ from
	 * mThumbDrawable's while both come from the same resource.
	 */
	protected Drawable mMaxThumbDrawable;

	protected HintPopupWindow mMaxHintPopupWindow;

	/**
	 * Upper limit for mMinProgress when it is dragged; setMinProgressMax keeps it within
	 * getMin()..getMax().
	 */
	protected int mMinProgressMax;

	/**
	 * Lower limit for mMaxProgress when it is dragged; setMaxProgressMin keeps it within
	 * getMin()..getMax().
	 */
	protected int mMaxProgressMin;

	protected int mMinProgress;
	
	protected int mMaxProgress;

	private OnProgressChangedListener mOnProgressChangedListener;

	/**
	 * X of the last ACTION_DOWN on a thumb; MOVE events compare against it for slop and for the
	 * direction of travel.
	 */
	private float mTouchDownX = 0;
	
	/**
	 * At most one of the two dragging flags is true; both are cleared on ACTION_UP and
	 * ACTION_CANCEL.
	 */
	private boolean mIsDraggingMin = false;

	private boolean mIsDraggingMax = false;

	public DoubleSeekBar(Context context) {
		this(context, null, android.R.style.Widget_SeekBar);
	}

	public DoubleSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.style.Widget_SeekBar);
	}

	public DoubleSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setup(context, attrs);
	}
	
	public void setMinProgress(int progress) {
		// The equality check uses the raw request, so asking again for the current value neither
		// re-bounds nor notifies. The value is then bounded by getMin() and the current upper
		// thumb, so the lower thumb cannot pass it.
		if (progress != mMinProgress) {
			mMinProgress = progress;
			mMinProgress = MathUtils.clamp(mMinProgress, getMin(), mMaxProgress);
			
			onMinProgressChanged();
		}
	}
	
	public int getMinProgress() {
		return mMinProgress;
	}

	public void setMaxProgress(int progress) {
		if (progress != mMaxProgress) {
			mMaxProgress = progress;
			mMaxProgress = MathUtils.clamp(mMaxProgress, mMinProgress, getMax());
			
			onMaxProgressChanged();
		}
	}
	
	public int getMaxProgress() {
		return mMaxProgress;
	}

	/**
	 * Lowering this limit also pulls an existing mMinProgress down to it. For example, with min
	 * progress 40 and a new limit of 30, mMinProgress becomes 30 and the listener is told.
	 */
	public void setMinProgressMax(int max) {
		if (max != mMinProgressMax) {
			mMinProgressMax = max;
			mMinProgressMax = MathUtils.clamp(mMinProgressMax, getMin(), getMax());
			mMinProgress = MathUtils.clamp(mMinProgress, getMin(), mMinProgressMax);
			
			onMinProgressChanged();
		}
	}
	
	public int getMinProgressMax() {
		return mMinProgressMax;
	}
	
	/**
	 * Raising this limit also pushes an existing mMaxProgress up to it, then notifies the max
	 * listener.
	 */
	public void setMaxProgressMin(int min) {
		if (min != mMaxProgressMin) {
			mMaxProgressMin = min;
			mMaxProgressMin = MathUtils.clamp(mMaxProgressMin, getMin(), getMax());
			mMaxProgress = MathUtils.clamp(mMaxProgress, mMaxProgressMin, getMax());
			
			onMaxProgressChanged();
		}
	}
	
	public int getMaxProgressMin() {
		return mMaxProgressMin;
	}
	
	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		mOnProgressChangedListener = listener;
	}

	@Override
	public void setThumbResource(int resId) {
		// The max thumb is loaded before the super call, so it exists by the time the base class
		// uses the new thumb resource.
		mMaxThumbDrawable = mResources.getDrawable(resId);
		
		super.setThumbResource(resId);
	}

	@Override
	public void setHintResource(int resId) {
		super.setHintResource(resId);
		
		// second hint popup window for the max thumb
		mMaxHintPopupWindow = new HintPopupWindow(this, resId, HintPopupWindow.VERTICAL_ABOVE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		// Both thumbs are needed for hit-testing; without them the event is not consumed.
		if (mThumbDrawable == null || mMaxThumbDrawable == null) {
			return false;
		}

		// Thumb bounds are kept relative to the padded content area (onDrawControls translates by
		// the padding), so they are shifted into view coordinates before comparing with touch
		// points.
		Rect minThumbRectangle = new Rect(mThumbDrawable.getBounds());
		minThumbRectangle.offset(getPaddingLeft(), getPaddingTop());
		
		Rect maxThumbRectangle = new Rect(mMaxThumbDrawable.getBounds());
		maxThumbRectangle.offset(getPaddingLeft(), getPaddingTop());

		boolean minThumbHit = false;
		boolean maxThumbHit = false;
		
		// Hit-testing happens only while no drag is active, so a drag goes on even after the
		// finger leaves the thumb.
		if (!mIsDraggingMin && !mIsDraggingMax) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			minThumbHit = minThumbRectangle.contains(x, y);
			maxThumbHit = maxThumbRectangle.contains(x, y);
			
			// A touch on neither thumb is not consumed, but UP or CANCEL still reaches
			// onPostTouchEvent.
			if (!minThumbHit && !maxThumbHit) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					onPostTouchEvent(event);
				}
				
				return false;
			}
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchDownX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsDraggingMin || mIsDraggingMax) {
				trackTouchEvent(event);
			} else {
				final float diff = event.getX() - mTouchDownX;
				
				// both thumbs overlap: drag direction decides which one moves
				if (minThumbHit && maxThumbHit) {
					// With overlapping thumbs, moving left picks the lower thumb and moving right
					// the upper one. A MOVE with no horizontal change clears both flags, so no
					// drag starts from that event.
					minThumbHit = diff < 0;
					maxThumbHit = diff > 0;
				}
				
				final float drag = Math.abs(diff);
				
				if (minThumbHit) {
					// The drag starts only after the travel since ACTION_DOWN exceeds
					// mScaledTouchSlop; the event that starts it is also tracked, so the thumb
					// jumps to the finger right away.
					if (drag > mScaledTouchSlop) {
						mIsDraggingMin = true;
						
						setPressed(true);
						attemptClaimDrag();
						
						trackTouchEvent(event);
					}
				} else if (maxThumbHit){
					if (drag > mScaledTouchSlop) {
						mIsDraggingMax = true;
						
						setPressed(true);
						attemptClaimDrag();
						
						trackTouchEvent(event);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The final position is applied before the Finished callback, so the listener gets the
			// value at release.
			if (mIsDraggingMin || mIsDraggingMax) {
				trackTouchEvent(event);
				
				if (mOnProgressChangedListener != null) {
					if (mIsDraggingMin) {
						mOnProgressChangedListener.onMinProgressChangeFinished(getMinProgress());
					} else {
						mOnProgressChangedListener.onMaxProgressChangeFinished(getMaxProgress());
					}
				}
				
				mIsDraggingMin = false;
				mIsDraggingMax = false;
				
				setPressed(false);
			}
			break;
		// Cancel ends the drag without a last tracking step and without any Finished callback.
		case MotionEvent.ACTION_CANCEL:
			if (mIsDraggingMin || mIsDraggingMax) {
				mIsDraggingMin = false;
				mIsDraggingMax = false;
				
				setPressed(false);
			}
			break;
		}
		
        // Every event that gets past the hit test reaches here and is reported as consumed.
        onPostTouchEvent(event);

		return true;
	}
	
	/**
	 * update() runs before the listener, so the view is refreshed before the callback gets the new
	 * value.
	 */
	protected void onMinProgressChanged() {
		update();
		
		if (mOnProgressChangedListener != null) {
			mOnProgressChangedListener.onMinProgressChanged(getMinProgress());
		}
    }
	
	protected void onMaxProgressChanged() {
		update();
		
		if (mOnProgressChangedListener != null) {
			mOnProgressChangedListener.onMaxProgressChanged(getMaxProgress());
		}
    }
	
	/**
	 * The clip drawable is stretched between the two thumbs instead of being clipped by level.
	 */
	@Override
	protected void updateProgress() {
		ClipDrawable progressDrawable = getProgressDrawable();
		
		if (progressDrawable != null) {
			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			if (viewWidth > 0 && viewHeight > 0) {
				final int paddingTop = getPaddingTop();
				final int paddingBottom = getPaddingBottom();
				final int paddingLeft = getPaddingLeft();
				final int paddingRight = getPaddingRight();
				final int thumbOffset = getThumbOffset();
				final int halfThumbSize = (mThumbDrawable != null) ? mThumbDrawable.getIntrinsicWidth() / 2 : 0;
				
				// Both ends use the same track length as updateThumb, so the band lines up with
				// the thumb centres.
				final int width = (int) ((viewWidth - paddingLeft - paddingRight - thumbOffset * 2) * getRelativeProgress(getMinProgress()));
				final int maxWidth = (int) ((viewWidth - paddingLeft - paddingRight - thumbOffset * 2) * getRelativeProgress(getMaxProgress()));
				// The band reaches half a thumb width beyond each thumb centre. For example,
				// centres at 60 and 180 with a 40px thumb give left 40 and right 200 (plus
				// thumbOffset on both).
				final Rect bounds = new Rect(thumbOffset + width - halfThumbSize, 0, thumbOffset + maxWidth + halfThumbSize, viewHeight - paddingTop - paddingBottom);
				
				progressDrawable.setBounds(bounds);
	            // Level 10000 is ClipDrawable's full level, so the whole band inside the bounds is
	            // drawn.
	            progressDrawable.setLevel(10000);
			}
		}
	}
	
	@Override
	protected void updateThumb() {

	    if (mThumbDrawable == null && mMaxThumbDrawable == null) {
	        return;
	    }

	    final int viewWidth = getWidth();
	    final int viewHeight = getHeight();

	    if (viewWidth > 0 && viewHeight > 0) {
	    	final int paddingTop = getPaddingTop();
			final int paddingBottom = getPaddingBottom();
			final int paddingLeft = getPaddingLeft();
			final int paddingRight = getPaddingRight();
	        // Thumbs are squares whose side is the larger of the thumb's intrinsic height and the
	        // content height, centred on the track's middle row.
	        final int drawableSize = Math.max(mThumbDrawable.getIntrinsicHeight(), viewHeight - paddingTop - paddingBottom);
	        final int drawableHalfSize = drawableSize >> 1;
	        final int offset = getThumbOffset();

	        // The track runs from offset to offset plus the usable width. For example, viewWidth
	        // 300, padding 10 on each side, offset 20 and relative progress 0.25 give 240 * 0.25 +
	        // 20 = 80.
	        final int minThumbPosX = (int) ((viewWidth - paddingLeft - paddingRight - offset * 2) * getRelativeProgress(getMinProgress())) + offset;
	        final int maxThumbPosX = (int) ((viewWidth - paddingLeft - paddingRight - offset * 2) * getRelativeProgress(getMaxProgress())) + offset;
	        final int midPosY = (viewHeight - paddingTop - paddingBottom) / 2;

	        if (mThumbDrawable != null) {
	            Rect bounds = new Rect(minThumbPosX - drawableHalfSize,
	            		midPosY - drawableHalfSize,
	            		minThumbPosX + drawableHalfSize,
	            		midPosY + drawableHalfSize);
	            mThumbDrawable.setBounds(bounds);
	        }
	        
	        if (mMaxThumbDrawable != null) {
	        	Rect bounds = new Rect(maxThumbPosX - drawableHalfSize,
	    	            midPosY - drawableHalfSize,
	    	            maxThumbPosX + drawableHalfSize,
	    	            midPosY + drawableHalfSize);
	    	        mMaxThumbDrawable.setBounds(bounds);
	        }
	    }
	}

	@Override
	protected void updateHint() {
		// Each popup follows its own thumb and value; both use the same formatter.
		updateHint(this, mHintPopupWindow, mThumbDrawable, mFormatter, getMinProgress());
		updateHint(this, mMaxHintPopupWindow, mMaxThumbDrawable, mFormatter, getMaxProgress());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// updateProgress does nothing while width or height is zero, so the band is placed again
		// once the real size is known.
		updateProgress();
	}

	/**
	 * Thumbs are drawn only when both exist and the view is enabled. The padding translation
	 * matches the content-relative bounds set in updateThumb.
	 */
	@Override
	protected void onDrawControls(Canvas canvas) {
		if (mThumbDrawable != null && mMaxThumbDrawable != null && isEnabled()) {
			canvas.save();
				
			canvas.translate(getPaddingLeft(), getPaddingTop());
			
			mThumbDrawable.draw(canvas);
			mMaxThumbDrawable.draw(canvas);

			canvas.restore();
		}
	}

	@Override
	protected void hideHintsInternal() {
		// A failed dismiss is logged, not thrown, and the second popup is still tried when the
		// first one is not showing.
		try {
			if (mHintPopupWindow != null && mHintPopupWindow.isShowing()) {
				mHintPopupWindow.dismiss();
			}
			
			if (mMaxHintPopupWindow != null && mMaxHintPopupWindow.isShowing()) {
				mMaxHintPopupWindow.dismiss();
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "DoubleSeekBar.hideHintsInternal(): failed to hide hint", e);
		}
	}

	private void setup(Context context, AttributeSet attrs) {

		TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);
		
		if (sa == null) {
			Log.e(TAG, "DoubleSeekBar.setup(): failed to obtain styled attributes");
		} else {
			// The drag limits are opened to the full range first, so the starting values below are
			// not bounded by leftover zero limits.
			setMinProgressMax(getMax());
			setMaxProgressMin(getMin());
		
			// attribute indexes of the initial min and max progress
			setMaxProgress(sa.getInt(R.styleable.PocketHome_maxProgress, 0));
			// The max value is set before the min, because setMinProgress bounds against
			// mMaxProgress and would otherwise be held at its earlier value.
			setMinProgress(sa.getInt(R.styleable.PocketHome_minProgress, 0));
			
			sa.recycle();
		}
		
		setProgress(getMax());
	}

	private void trackTouchEvent(MotionEvent event) {
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int width = getWidth();
		// Usable track length. For example, width 300, padding 10 on each side and thumbOffset 20
		// give 300 - 20 - 40 = 240.
		final int available = width - paddingLeft - paddingRight - getThumbOffset() * 2;
		// Finger x is measured from the track start. For example, a touch at 150 with the values
		// above gives 150 - 10 - 20 = 120, so relativePosition is 120 / 240 = 0.5.
		final int x = (int) event.getX() - paddingLeft - getThumbOffset();

		float relativePosition;
		if (x < 0) {
			relativePosition = 0;
		} else if (x > available) {
			relativePosition = 1;
		} else {
			relativePosition = (float) x / available;
		}

		// The dragged thumb is then held within its own limit: up to mMinProgressMax for the lower
		// thumb, down to mMaxProgressMin for the upper one.
		int progress = getProgress(relativePosition);
		
		if (mIsDraggingMin) {
			setMinProgress(MathUtils.clamp(progress, getMin(), mMinProgressMax));
		} else if (mIsDraggingMax) {
			setMaxProgress(MathUtils.clamp(progress, mMaxProgressMin, getMax()));
		}
		
		updateHint();
	}
}
