/*
 * Draws the list as if its rows sat on a vertical cylinder. Each child is drawn from its
 * drawing-cache bitmap through a matrix built by a Camera: the farther the row's centre is from
 * the list's centre, the deeper it is pushed and the more it is tilted. A colour filter then dims
 * it by the cosine of its tilt. The Camera, Matrix and Paint are shared and reset for each child
 * in turn.
 */
package com.zenbeto.spst;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListView3d extends ListView 
{
	/**
	 * Lighting constants: diffuse plus ambient never exceeds MAX_INTENSITY, while a high SHININESS
	 * keeps specular near zero except at small tilts.
	 */
	private static final float SHININESS=50;
	private static final float SPECULAR_LIGHT=15;
	private static final int DIFFUSE_LIGHT=200;
	private static final int AMBIENT_LIGHT=55;
	private static final int MAX_INTENSITY=255;

	private final Camera mCamera=new Camera();
	private final Matrix mMatrix=new Matrix();
	private final Paint mPaint=new Paint(Paint.FILTER_BITMAP_FLAG);

	public ListView3d(Context context,AttributeSet attrs) 
	{
		super(context,attrs);
		/*
		 * Enable anti-aliasing
		 */
		mPaint.setAntiAlias(true);
	}

	/**
	 * The matrix rotates the child about its own centre (pre-translate by minus half-size,
	 * post-translate back), then moves it to its layout position. Returning false means no
	 * invalidation is requested.
	 */
	@Override
	protected boolean drawChild(Canvas canvas,View child,long drawingTime) 
	{

		final Bitmap cache=getChildDrawingCache(child);

		final int top=child.getTop();
		final int left=child.getLeft();
		final int childCenterY=child.getHeight()/2;
		final int childCenterX=child.getWidth()/2;
		final int parentCenterY=getHeight()/2;

		// Positive when the child's centre is above the list's centre; half the list height serves
		// as the cylinder radius.
		final int delta=(parentCenterY)-(top+childCenterY);
		final int rotationAngle=getHeight()/2;
		prepareMatrix(mMatrix,delta,rotationAngle);
		mMatrix.preTranslate(-childCenterX,-childCenterY);
		mMatrix.postTranslate(childCenterX,childCenterY);
		mMatrix.postTranslate(left,top);

		try
		{
			// If drawing throws, for instance with a null cache, that child is skipped for this
			// frame.
			canvas.drawBitmap(cache,mMatrix,mPaint);
		}catch(Exception e){}
		return false;
	}


	// Pushes the child back in Z depending on its distance from the list center, tilts it onto the
	// cylinder and sets its lighting
	private void prepareMatrix(final Matrix outMatrix,
			final int centerY,
			final int rotationAngle) 
	{
		// With radius r=400 and distance d=200: translateZ=√(160000−40000)≈346.4, pushed back
		// 3×53.6≈160.8, theta=60°, tilt 30°. At d=0 there is no push and no tilt; d is clamped to
		// r, so the tilt tops out at 90°.
		final int distanceFromCenter = Math.min(rotationAngle, Math.abs(centerY));
		final float translateZ = (float) Math.sqrt(rotationAngle * rotationAngle
				- distanceFromCenter * distanceFromCenter);
		final double theta = Math.acos(((float) distanceFromCenter)
				/ rotationAngle);
		final double degrees = 90 - theta * (180 / Math.PI);

		// save/restore keeps each child's transform from accumulating on the shared camera.
		mCamera.save();
		mCamera.translate(0, 0, 3 * (rotationAngle - translateZ));
		// Children below the centre take the mirrored angle, so they tilt the other way; cosine is
		// the same, so lighting stays symmetric.
		final double adjustedDegree = centerY < 0 ? 360 - degrees : degrees;
		mCamera.rotateX((float) adjustedDegree);
		mCamera.getMatrix(outMatrix);
		mCamera.restore();
		mPaint.setColorFilter(calculateLight((float) adjustedDegree));
	}

	/**
	 * Turns on the child's drawing cache the first time it is missing, so later frames reuse the
	 * bitmap.
	 */
	private Bitmap getChildDrawingCache(final View child) 
	{
		Bitmap bitmap = child.getDrawingCache();

		if (bitmap == null) 
		{
			child.setDrawingCacheEnabled(true);
			child.buildDrawingCache();
			bitmap = child.getDrawingCache();
		}
		return bitmap;
	}

	private LightingColorFilter calculateLight(float degree)
	{
		// At 0° cos=1 gives ambient 55+200=255 and specular 15; at 30° cos≈0.866 gives ambient 228
		// and specular 0, since 0.866^50 is about 0.0008.
		final double lightConstant = Math.cos(Math.PI * degree / 180);
		final int calculatedDiffuse = (int) (lightConstant * DIFFUSE_LIGHT); 
		int specular = (int) (Math.pow(lightConstant, SHININESS) * SPECULAR_LIGHT);
		int ambient=AMBIENT_LIGHT+calculatedDiffuse;
		if (ambient > MAX_INTENSITY) 
		{
			ambient = MAX_INTENSITY;
		}
		if (specular > MAX_INTENSITY) 
		{
			specular = MAX_INTENSITY;
		}
		final int mul_color = Color.rgb(ambient, ambient, ambient);
		final int add_color = Color.rgb(specular, specular, specular);
		// The gray multiply colour darkens the child and the gray add colour brightens it.
		return new LightingColorFilter(mul_color, add_color);
	}
}
