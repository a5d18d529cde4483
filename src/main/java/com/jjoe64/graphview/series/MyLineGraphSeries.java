package com.jjoe64.graphview.series;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import com.jjoe64.graphview.GraphView;

import java.util.Iterator;

/**
 * draws a line series in a graphview
 */
public class MyLineGraphSeries<E extends DataPointInterface> extends BaseSeries<E> {
	/**
	 * Axis bounds come only from the setters. draw does not derive them from the data.
	 */
	double maxY = 0;
	double minY = 0;
	double minX;
	double maxX;

	private Paint mPaint;
	private Path mPath;
	private Path mPathBackground;
	private Styles mStyles;

	/**
	 * custom paint which is used to draw the
	 * line. if null, the default paint will be used,
	 * depending on the styles.
	 */
	private Paint mCustomPaint;

	private LinearGradient linearGradient;
	private boolean gradient = true;
	/**
	 * Fill paint for the area under the line. Its color or shader comes from setBackgroundColor or
	 * setupGradient.
	 */
	public Paint backgroundColor;
	private int color1;
	private int color2;

	public void setMinY(double min) {
		minY = min;
	}


	public void setMaxY(double max) {
		maxY = max;
	}


	public void setMinX(double min) {
		minX = min;
	}


	public void setMaxX(double max) {
		maxX = max;
	}

	@Override
	public E findDataPoint(float x, float y) {
		return super.findDataPoint(x, y);
	}

	/**
	 * graphseries styles
	 */
	private final class Styles {
	 private int thickness = 5;
	 private boolean drawBackground = false;
	 private boolean drawDataPoints = false;
	 private float dataPointsRadius = 10f;
	}

	public MyLineGraphSeries() {
		 init();
	}

	/**
	 *
	 * @param data values
	 */
	public MyLineGraphSeries(E[] data) {
		super(data);
		init();
	}

	/**
	 * initialize the styles, paints and paths
	 */
	protected void init() {
		 mStyles = new Styles();

		 mPaint = new Paint();
		 mPaint.setStrokeCap(Paint.Cap.ROUND);
		 mPaint.setStyle(Paint.Style.STROKE);

		 backgroundColor = new Paint();
		 
		 mPathBackground = new Path();
		 mPath = new Path();
	}

	 @Override
	 public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
		 // Clears points registered by the previous draw before this pass registers new ones.
		 resetDataPoints();

		 // get data
		 Iterator<E> values = getValues(minX, maxX);

		 // Starting at 0 puts the first horizontal run on the bottom edge, beginning at the left
		 // edge.
		 double lastEndY = 0;
		 double lastEndX = 0;

		 mPaint.setStrokeWidth(mStyles.thickness);
		 mPaint.setColor(getColor());
		

		 Paint paint;
		 // A custom paint replaces mPaint entirely, so the thickness and color set above do not
		 // apply to it.
		 if (mCustomPaint != null) {
			 paint = mCustomPaint;
		 } else {
			 paint = mPaint;
		 }

		 if (mStyles.drawBackground) {
			 mPathBackground.reset();
		 }

		 // minY must differ from maxY, and minX from maxX. Equal bounds make the ratios below
		 // divide by zero.
		 double diffY = maxY-minY;
		 double diffX = maxX-minX;
		 float graphheight = graphView.getGraphContentHeight();
		 float graphwidth = graphView.getGraphContentWidth();
		 float graphleft = graphView.getGraphContentLeft();
		 float graphtop = graphView.getGraphContentTop();
		 int i=0;
		 double lastEndYOrg = 0;
		 double lastEndXOrg = 0;
		 float firstX = 0;
		 while (values.hasNext()) {
			 E value = values.next();

			 // Y
			 double valY = value.getY()-minY;
			 // Example: minY 0, maxY 100, value 25 and height 400 give y = 100 pixels above the
			 // bottom.
			 double ratY = valY / diffY;
			 double y = graphheight * ratY;

			 // X
			 double valX = value.getX()-minX;
			 double ratX = valX / diffX;
			 double x = graphwidth * ratX;

			 // Every x is shifted one pixel right of the content's left edge.
			 float startX = (float) lastEndX +1 +graphleft;
			 // Screen y grows downward, so the value height is subtracted from the bottom edge,
			 // graphtop + graphheight.
			 float startY = (float) (graphtop-lastEndY) + graphheight;
			 float endX = (float) x +1 +graphleft;
			 float endY = (float) (graphtop-y) + graphheight;

			 // vertical step from the end of the previous horizontal segment
			 if (i > 0) {
				 mPath.reset();
				 // Vertical step at this point's x, from the previous run's level up or down to
				 // this value's level.
				 mPath.moveTo((float) lastEndXOrg, (float) lastEndYOrg);
				 mPath.lineTo(startX, startY);
				 canvas.drawPath(mPath, paint);
			 }

			 // The point is registered at its own level, not at the step corner.
			 registerDataPoint(endX, endY, value);

			 // Horizontal run at the previous value's level, ending at this value's x. For the
			 // first point that level is the bottom edge.
			 mPath.reset();
			 mPath.moveTo(startX, startY);
			 mPath.lineTo(endX, startY);
			 canvas.drawPath(mPath, paint);

			 if (mStyles.drawBackground) {
				 // The fill outline is anchored at the first point's x, which is recorded for
				 // closing the path. The fill joins point positions with straight lines, not
				 // steps.
				 if (i == 1) {
					 mPathBackground.moveTo(startX, startY);
					 firstX = startX;
				 }
				 mPathBackground.lineTo(endX, endY);
			 }

			 // Saved for the next vertical step: this point's x and the level of the run just
			 // drawn.
			 lastEndYOrg = startY;
			 lastEndXOrg = endX;

			 lastEndY = y;
			 lastEndX = x;
			 i++;
		 }
		 
		 // Without a background, the last step is finished and the last value's level is extended
		 // to the right content edge. With a background, the closed fill is drawn instead and
		 // these lines are not.
		 if (!mStyles.drawBackground) {
			 float startX = (float) lastEndX +1 +graphleft;
			 float startY = (float) (graphtop-lastEndY) + graphheight;
			 // With only one point there is no earlier level to step from.
			 if (i > 1) {
				 mPath.reset();
				 mPath.moveTo((float)lastEndXOrg,(float)lastEndYOrg);
				 mPath.lineTo(startX, startY);
				 canvas.drawPath(mPath, paint);
			 }
			 mPath.reset();
			 mPath.moveTo(startX, startY);
			 mPath.lineTo(graphView.getGraphContentWidth() + graphleft, startY);
			 canvas.drawPath(mPath, paint);
		 } else if (i > 1) {
			 // close the area under the line down to the x axis and fill it
			 mPathBackground.lineTo((float) lastEndX + 1 + graphleft, graphtop + graphheight);
			 // firstX is the first point's x, recorded when i was 1.
			 mPathBackground.lineTo(firstX, graphtop + graphheight);
			 mPathBackground.close();
			 canvas.drawPath(mPathBackground, backgroundColor);
		 }
	}

	/**
	 *
	 * @return the default line thickness. this is
	 *     used if no custom paint is set.
	 * @see #setCustomPaint(Paint)
	 */
	public int getThickness() {
		return mStyles.thickness;
	}

	/**
	 *
	 * @param thickness the line thickness. this is
	 *     used if no custom paint is set.
	 * @see #setCustomPaint(Paint)
	 */
	public void setThickness(int thickness) {
		mStyles.thickness = thickness;
	}

	/**
	 *
	 * @return whether to draw the background for this
	 *     series.
	 */
	public boolean isDrawBackground() {
		return mStyles.drawBackground;
	}

	/**
	 *
	 * @param drawBackground whether to draw the background for this
	 *     series.
	 */
	public void setDrawBackground(boolean drawBackground) {
		mStyles.drawBackground = drawBackground;
	}

	public boolean isDrawDataPoints() {
		return mStyles.drawDataPoints;
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		mStyles.drawDataPoints = drawDataPoints;
	}

	public float getDataPointsRadius() {
		return mStyles.dataPointsRadius;
	}

	public void setDataPointsRadius(float dataPointsRadius) {
		mStyles.dataPointsRadius = dataPointsRadius;
	}

	/**
	 *
	 * @param customPaint the custom paint used to draw the
	 *     line. if null, the default paint will be used,
	 *     depending on the styles.
	 */
	public void setCustomPaint(Paint customPaint) {
		mCustomPaint = customPaint;
	}

	public void setupGradient(int color1, int color2) {

		Log.d("Line graph series", "Gradient");
		// The gradient runs vertically from y 0 to 909.99994 and mirrors beyond that. It is fixed
		// and not tied to the graph height.
		linearGradient = new LinearGradient(0f, 0f, 0f, 909.99994f, color1,color2,Shader.TileMode.MIRROR);
		backgroundColor.setShader(linearGradient);


	}

	public void setBackgroundColor(int c) {

		backgroundColor.setColor(c);
	}

	public void setBackgroundGradient (int color1, int color2) {
		this.color1 = color1;
		this.color2 = color2;
		// This only stores the colors. setupGradient is what puts a shader on backgroundColor.
		gradient = true;
	}
}
