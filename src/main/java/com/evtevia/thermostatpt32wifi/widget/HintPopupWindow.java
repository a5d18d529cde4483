/*
 * A non-touchable popup with a text bubble placed relative to a parent view, used as a value hint
 * above a slider thumb or beside a point. The orientation chosen at construction picks the layout
 * and how the bubble is shifted from the requested point. show() first displays it with
 * showAsDropDown, and update() moves it with new text. Both measure the text and apply the same
 * offset. The parent is held only through a weak reference, so both calls do nothing once it has
 * been collected.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtevia.thermostatpt32wifi.R;

import java.lang.ref.WeakReference;

public class HintPopupWindow extends PopupWindow {

	public static final int HORIZONTAL_LEFT   = 1;

	public static final int HORIZONTAL_RIGHT  = 2;

	public static final int VERTICAL_ABOVE    = 3;

	private final WeakReference<View> mParent;
	
	private final int mOrientation;

	private TextView mContent;

	public HintPopupWindow(View parent, int drawable, int orientation) {
		// A placeholder view satisfies the super constructor; the inflated bubble replaces it
		// below.
		super(new View(parent.getContext()));
		
		mParent = new WeakReference<View>(parent);
		
		mOrientation = orientation;

		// Animation style 0 turns off PopupWindow show and dismiss animations.
		setAnimationStyle(0);

		Context parentContext = parent.getContext();

		if (parentContext != null) {
			LayoutInflater inflater = LayoutInflater.from(parentContext);
			int layout = R.layout.vertical_hint;
			
			// Any orientation value other than the two horizontal ones falls back to the vertical
			// layout.
			switch (mOrientation) {
			case HORIZONTAL_LEFT:
				layout = R.layout.horizontal_left_hint;
				break;

			case HORIZONTAL_RIGHT:
				layout = R.layout.horizontal_right_hint;
				break;

			case VERTICAL_ABOVE:
			default:
				layout = R.layout.vertical_hint;
				break;
			}

			mContent = (TextView) inflater.inflate(layout, null);

			if (mContent != null) {
				mContent.setBackgroundResource(drawable);
				mContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		setContentView(mContent);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(false);
	}

	public void show(int x, int y, String text) {
		View parent = mParent.get();
		
		if (parent != null) {
			mContent.setText(text);
			
			mContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			int width = mContent.getMeasuredWidth();
			int height = mContent.getMeasuredHeight();
			
			int positionX = x;
			// showAsDropDown offsets from the parent's bottom edge, so subtracting the parent
			// height makes y count from its top. For example, height 100 and y 20 give -80.
			int positionY = -parent.getHeight() + y;
			
			int position[] = new int[] { positionX, positionY };
			// Shifts the point by the measured bubble size, so the bubble sits beside or above it
			// instead of starting at it.
			offsetHintPosition(position, width, height);
			
			showAsDropDown(parent, position[0], position[1]);
		}
	}

	public void update(int x, int y, String text) {
		View parent = mParent.get();
		
		if (parent != null) {
			mContent.setText(text);
			
			mContent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			int width = mContent.getMeasuredWidth();
			int height = mContent.getMeasuredHeight();
			
			int positionX = x;
			int positionY = -parent.getHeight() + y; 
			
			int position[] = new int[] { positionX, positionY };
			offsetHintPosition(position, width, height);
			
			super.update(parent, position[0], position[1], 0, 0);
		}
	}
	
	private void offsetHintPosition(int[] position, int width, int height) {
		// Above: centred on x with its bottom at y. For example, a 60x30 bubble at (100, -100)
		// moves to (70, -130).
		if (mOrientation == VERTICAL_ABOVE) {
			position[0] -= (width >> 1);
			position[1] -= height;
		} else if (mOrientation == HORIZONTAL_LEFT) {
			position[0] -= width;
			position[1] -= (height >> 1);
		} else if (mOrientation == HORIZONTAL_RIGHT) {
			position[1] -= (height >> 1);
		}
	}
}
