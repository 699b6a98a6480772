/*
 * Darkens everything outside a centred square whose side is 0.8 of the view width, then outlines
 * that square in white. Four shade rectangles cover the outside area, and a stroke rectangle draws
 * the border.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 头像裁剪框：居中的正方形（边长为宽度的0.8）以外的区域变暗，并描出边框
 */
public class CropView extends View {

	private final Paint shadePaint = new Paint();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadePaint.setColor(0xaa000000);
		borderPaint.setColor(0xffffffff);
		borderPaint.setStyle(Paint.Style.STROKE);
		// Border is 2 dp thick.
		borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// 与 CropPictureActivity.cropBitmap 使用的裁剪窗口一致
		int left = (int) (width * 0.1);
		int top = (height - (int) (width * 0.8)) / 2;
		int right = width - left;
		int bottom = ((int) (width * 0.8) + height) / 2;
		// Full-width bands above and below, plus side strips spanning only top to bottom, so no
		// area is shaded twice.
		canvas.drawRect(0, 0, width, top, shadePaint);
		canvas.drawRect(0, bottom, width, height, shadePaint);
		canvas.drawRect(0, top, left, bottom, shadePaint);
		canvas.drawRect(right, top, width, bottom, shadePaint);
		canvas.drawRect(left, top, right, bottom, borderPaint);
	}
}
