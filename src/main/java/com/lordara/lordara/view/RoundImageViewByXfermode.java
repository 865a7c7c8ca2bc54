/*
 * Draws an image clipped to a circle, a square or a rounded rectangle, optionally inside a stroked
 * border, or as a plain ImageView when the type is TYPE_DEFAULT. The type, corner radius, border
 * width and colour come from XML attributes or setters. onDraw scales the drawable into an
 * off-screen bitmap the size of the view minus the border on each side, strokes the border onto
 * the view canvas, and masks the off-screen bitmap with a white shape from getBitmap using DST_IN.
 * It then draws the result inset by the border width. invalidate drops the cached mask, so the
 * next draw rebuilds it.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.lordara.lordara.R;
import com.lordara.lordara.utils.AppUtils;

import java.lang.ref.WeakReference;

/**
 * 
 * 通过Xfermode将图片裁剪为圆形、正方形或圆角矩形，可带边框
 * 
 */
public class RoundImageViewByXfermode extends ImageView {
	/**
	 * 默认边框半径
	 */
	private final static int BODER_RADIUS_DEFAULT = 10;

	/**
	 * 圆形
	 */
	public static final int TYPE_CIRCLE = 0;

	/**
	 * 圆角矩形
	 */
	public static final int TYPE_ROUND = 1;

	/**
	 * 正方形
	 */
	public static final int TYPE_SQUARE = 2;

	/**
	 * 默认样式，直接加载显示
	 */
	public static final int TYPE_DEFAULT = -1;

	/**
	 * 画布方式处理 XFERMODE
	 */
	private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	/**
	 * 画笔
	 */
	private Paint mPaint = new Paint();

	/**
	 * mask 的 bitmap
	 */
	private Bitmap mMaskBitmap;
	/**
	 * drawBitmap 的 bitmap
	 */
	private WeakReference<Bitmap> mWeakBitmap;

	/**
	 * 圆角 半径大小
	 */
	private int mBorderRadius;

	/**
	 * 边框半径大小
	 */
	private int mDriverRadius;
	
	/**
	 * 边框颜色
	 */
	private int driverColor;

	/**
	 * 类型 圆形 矩行 圆角矩形 默认
	 */
	private int type;

	private Canvas drawCanvas;

	/**
	 * 动态设置图片的圆角
	 * 
	 * @param mBorderRadius
	 */
	public void setmBorderRadius(int mBorderRadius) {
		this.mBorderRadius = mBorderRadius;
		postInvalidate();
	}

	public float getmBorderRadius() {
		return mBorderRadius;
	}

	public float getMdriverRadius() {
		return mDriverRadius;
	}

	/**
	 * 获取边框的颜色
	 */
	public float getDriverColor() {
		return driverColor;
	}
	/**
	 * 设置边框的颜色，不设置默认透明
	 */
	public void setDriverColor(int driverColor) {
		// A value of -1 keeps the border transparent; any other value is used as the colour.
		this.driverColor = Color.TRANSPARENT;
		if (driverColor != -1){
			this.driverColor = driverColor;
		}
	}
	/**
	 * 设置边框的颜色，不设置默认透明
	 */
	public void setDriverColorResId(int driverColorResId) {
		// This follows the same rule as setDriverColor, but the -1 check applies to the resource
		// id before it is resolved.
		this.driverColor = Color.TRANSPARENT;
		if (driverColorResId != -1){
			this.driverColor = getResources().getColor(driverColorResId);
		}
	}
	
	/**
	 * 动态设置图片边框 大小 px
	 * 
	 * @param deriverRadiusPx
	 */
	public void setMdriverRadius(float deriverRadiusPx) {
		mDriverRadius = (int)deriverRadiusPx;
		postInvalidate();
	}

	public void setMdriverRadiusDp(int deriverRadiusdp) {
		mDriverRadius = AppUtils.dpToPx(deriverRadiusdp);
		postInvalidate();
	}

	public RoundImageViewByXfermode(Context context) {
		this(context, null);
	}

	public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageViewByXfermode(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setAntiAlias(true);

		// Without XML attributes, the type stays 0 (TYPE_CIRCLE) and only the corner radius gets a
		// default of 10 dp. The border width stays 0, and the colour stays 0, which is
		// transparent.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.RoundImageViewByXfermode);

			driverColor = a.getColor(R.styleable.RoundImageViewByXfermode_driverColor, Color.TRANSPARENT);
			type = a.getInt(R.styleable.RoundImageViewByXfermode_type,
					TYPE_CIRCLE);

			mDriverRadius = a.getDimensionPixelSize(
					R.styleable.RoundImageViewByXfermode_driverRadius, 0);
			mBorderRadius = a.getDimensionPixelSize(
					R.styleable.RoundImageViewByXfermode_borderRadius, 0);

			a.recycle();
		} else {
			mBorderRadius = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, BODER_RADIUS_DEFAULT,
					getResources().getDisplayMetrics());
		}

		// A transparent background here makes onDraw skip its white fill.
		if (getBackground() == null) {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 如果是TYPE_CIRCLE，则以测量到的宽度为圆的直径
		if (type == TYPE_CIRCLE) {
			int widthSize = getMeasuredWidth();
			int heightSize = widthSize;
			setMeasuredDimension(widthSize, heightSize);
		} else if (type == TYPE_SQUARE) {
			// 如果是TYPE_SQUARE，则以测量到的宽度为正方形的边长
			int widthSize = getMeasuredWidth();
			int heightSize = widthSize;
			setMeasuredDimension(widthSize, heightSize);
		} else {
			int widthSize = getMeasuredWidth();

			int heightSize = getMeasuredHeight();
			setMeasuredDimension(widthSize, heightSize);
		}

	}

	@Override
	public void invalidate() {
		// Clears the cached mask and the bitmap reference, so the next onDraw rebuilds the mask
		// from the current size, type and radii.
		mWeakBitmap = null;
		if (mMaskBitmap != null) {
			mMaskBitmap.recycle();
			mMaskBitmap = null;
		}
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (type != TYPE_DEFAULT) {
			// Any OutOfMemoryError or other exception inside this block is caught and ignored, so
			// a failed frame simply shows no image.
			try {
				Drawable bgDrawable = getBackground();
				if (bgDrawable == null) {
					canvas.drawColor(Color.WHITE);
				}

				Drawable drawable = getDrawable();
				int dWidth = getWidth();
				int dHeight = getHeight();

				// The drawable's intrinsic size drives the scale. With no drawable, nothing is
				// drawn at all.
				if (drawable != null) {
					dWidth = drawable.getIntrinsicWidth();
					dHeight = drawable.getIntrinsicHeight();
				}
				if (drawable != null) {

					Bitmap bitmap = null;
					// The inner area excludes the border on every side: a 100 px view with a 5 px
					// border gives 90x90.
					int innerWidth = getWidth()-mDriverRadius*2;
					int innerHeight = getHeight()-mDriverRadius*2;
				
					// If the full-colour bitmap does not fit in memory, the code retries at half
					// the bytes per pixel.
					try {
						bitmap = Bitmap.createBitmap(innerWidth, innerHeight, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError e) {
						bitmap = Bitmap.createBitmap(innerWidth, innerHeight, Bitmap.Config.ARGB_4444);
					}
					if (drawCanvas == null) {
						drawCanvas = new Canvas();
					}
					drawCanvas.setBitmap(bitmap);

					// Round scales the image to cover the inner area: a 200x100 image in a 100x100
					// view gives max(0.5, 1) = 1. The other types fit the shorter image side to
					// the inner width: 180x120 into 90 gives 0.75.
					float scale = 0f;
					if (type == TYPE_ROUND) {
						scale = Math.max(innerWidth * 1.0f / dWidth, innerHeight
								* 1.0f / dHeight);
					} else {
						scale = innerWidth * 1.0f / Math.min(dWidth, dHeight);
					}

					// Circle and square types centre a non-square image on its shorter side. For
					// example, 200x100 into 90x90 gives a scale of 0.9, a realValue of 90 and a
					// left offset of (100-200)*0.9/2 = -45. The bounds become (-45, 0, 135, 90),
					// and the overflow is split between both sides.
					if (type != TYPE_ROUND && dWidth != dHeight) {
						if (dWidth > dHeight) {
							int realValue = (int) (dHeight * scale);
							drawable.setBounds(
									(int) ((dHeight - dWidth) * scale / 2), 0,
									realValue
											- (int) ((dHeight - dWidth) * scale / 2),
									realValue);
						} else {
							int realValue = (int) (dWidth * scale);
							drawable.setBounds(0,
									(int) ((-dHeight + dWidth) * scale / 2),
									realValue,
									realValue
											- (int) ((-dHeight + dWidth) * scale / 2));
						}
					} else {
						// TYPE_ROUND 时缩放后居中裁剪，其余情况直接按比例缩放
						if (type == TYPE_ROUND) {
							// For 200x100 into 100x100, a scale of 1 leaves no vertical overflow,
							// so the width branch sets the bounds to (-50, 0, 150, 100).
							if (dHeight * scale - innerHeight > 0) {
								drawable.setBounds(
										0,
										(int) (-(dHeight * scale - innerHeight) / 2),
										(int) (dWidth * scale),
										(int) (dHeight * scale - (dHeight
												* scale - innerHeight) / 2));
							} else if (dWidth * scale - innerWidth > 0) {
								drawable.setBounds(
										(int) (-(dWidth * scale - innerWidth) / 2),
										0,
										(int) (dWidth * scale - (dWidth * scale - innerWidth) / 2),
										(int) (dHeight * scale));
							}
						} else {
							drawable.setBounds(0, 0, (int) (dWidth * scale),
									(int) (dHeight * scale));
						}

					}

					drawable.draw(drawCanvas);
					// 遮罩未生成或已被回收时重新生成
					if (mMaskBitmap == null || mMaskBitmap.isRecycled()) {
						mMaskBitmap = getBitmap();
					}

					// The border is stroked straight onto the view canvas; only the off-screen
					// bitmap gets masked.
					drawBitmapDriver(canvas);

					mPaint.reset();
					mPaint.setFilterBitmap(false);
					// DST_IN keeps each image pixel already drawn only where the mask is opaque,
					// so pixels outside the white shape become transparent.
					mPaint.setXfermode(mXfermode);
					// 绘制形状
					drawCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
					mPaint.setXfermode(null);
					// 绘制图片
					canvas.drawBitmap(bitmap, mDriverRadius, mDriverRadius, mPaint);
					mWeakBitmap = new WeakReference<Bitmap>(bitmap);
				}
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {

			}
		} else {
			super.onDraw(canvas);
		}
	}
	
	
	private void drawBitmapDriver(Canvas canvas){
		if(mDriverRadius > 0){
			mPaint.reset();
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			mPaint.setColor(driverColor);
			int width = getWidth();
			int height = getHeight();
			// Round and square frames use the full border width, with the rectangle inset by half
			// of it so the stroke's outer edge meets the view edge. Circles use half that width at
			// radius width/2 - border/4, which also ends at the edge. The circle centre uses the
			// width for both coordinates, which matches the square size that onMeasure gives.
			if (type == TYPE_ROUND || type == TYPE_SQUARE) {
				mPaint.setStrokeWidth(mDriverRadius);
				canvas.drawRoundRect(new RectF(mDriverRadius/2.0f, mDriverRadius/2.0f, width-mDriverRadius/2.0f,height-mDriverRadius/2.0f), mBorderRadius, mBorderRadius, mPaint);
			} else {
				mPaint.setStrokeWidth(mDriverRadius/2.0f);
				canvas.drawCircle(width / 2.0f, width / 2.0f, width / 2.0f - mDriverRadius/4.0f, mPaint);
			}
			
		}
	}

	/**
	 * Builds the mask at the inner size. Round and square types get a white rectangle with corners
	 * rounded by mBorderRadius, and every other type gets a white circle. The method returns null
	 * if memory runs out.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		try {
			int width = getWidth() - mDriverRadius * 2;
			int height = getHeight() - mDriverRadius * 2;
			bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			if (type == TYPE_ROUND || type == TYPE_SQUARE) {
				canvas.drawRoundRect(new RectF(0, 0, width, height), mBorderRadius,mBorderRadius, paint);
			} else {
				canvas.drawCircle(width / 2.0f, height / 2.0f, width / 2.0f, paint);
			}
		} catch (OutOfMemoryError e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 动态设置图片样式
	 * 
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
		postInvalidate();
	}

}
