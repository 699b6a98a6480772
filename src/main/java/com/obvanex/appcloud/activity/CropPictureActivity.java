/*
 * Lets the user pan and pinch-zoom a picture behind a crop overlay, then cuts the square crop
 * window out of the screen and uploads it. onCreate decodes the intent's data URI and fits and
 * centers it with matrix. onTouch rebuilds matrix on each move from savedMatrix and the start or
 * mid point captured when the gesture began. On confirm, cropBitmap reads the drawn screen on the
 * main thread, and a worker thread compresses the crop to JPEG, writes it to a cache file, uploads
 * it to uploadPath and returns the upload reply as the "result" extra before finishing.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.ImageUploader;
import com.obvanex.appcloud.core.layout.CropView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropPictureActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	public ImageView imageView;
	public Button sureButton;
	public Button backButton;
	public CropView cropView;
	public Bitmap bitmap;
	public String uploadPath = "/upload_file";
	/**
	 * Live matrix shown by imageView; savedMatrix is the snapshot taken at gesture start, so every
	 * move is applied to that snapshot instead of piling up on earlier moves.
	 */
	public Matrix matrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	// 用于记录开始时候的坐标位置
	public PointF startPoint = new PointF();
	public float scale;
	public DisplayMetrics displayMetrics;// 屏幕的宽和高信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_main);
		imageView = (ImageView) findViewById(R.id.src_pic);
		imageView.setOnTouchListener(this);
		sureButton = (Button) findViewById(R.id.sure);
		sureButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		// Joins the "requesturl" extra, a separator and the field's initial path into the upload
		// target.
		uploadPath = getIntent().getStringExtra("requesturl") + File.separator + uploadPath;
		bitmap = loadBitmap(getIntent().getData());
		if (bitmap == null) { // 图片打不开：不裁剪，回到来源页
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);

		/**
		 * 获取屏幕的宽和高
		 */
		displayMetrics = new DisplayMetrics();
		// After reading the screen size, scale takes the smaller of the width and height ratios so
		// the whole picture fits; e.g. a 2160x1920 bitmap on a 1080x1920 screen gives min(0.5,
		// 1.0) = 0.5.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		/**
		 * 设置缩放比例
		 */
		scale = Math.min((float) displayMetrics.widthPixels
				/ (float) bitmap.getWidth(), (float) displayMetrics.heightPixels
				/ (float) bitmap.getHeight());

		/*
		 * 将scale的值赋给matrix
		 */
		matrix.postScale(scale, scale);

		/*
		 * 把matrix的值赋给matrixTemp 进行调整，使图像居中
		 */
		Matrix matrixTemp = new Matrix();
		matrixTemp.set(matrix);
		/*
		 * 获得缩放前bitmap的范围
		 */
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		/*
		 * 使用Matrix.mapRect(rect)得到缩放后的位置
		 */
		matrixTemp.mapRect(rect);

		// rect now holds the scaled bounds, 1080x960 in the example above.
		float height = rect.height();
		float width = rect.width();

		float translateX = 0, translateY = 0;

		// An axis shorter than the screen is centered, e.g. (1920 - 960) / 2 - 0 = 480 px down; a
		// longer axis is instead shifted so a gap at either edge closes.
		if (height < displayMetrics.heightPixels) {
			translateY = (displayMetrics.heightPixels - height) / 2
					- rect.top;

		} else if (rect.top > 0) {
			translateY = -rect.top;

		} else if (rect.bottom < displayMetrics.heightPixels) {
			translateY = imageView.getHeight() - rect.bottom;
		}
		if (width < displayMetrics.widthPixels) {
			translateX = (displayMetrics.widthPixels - width)
					/ 2 - rect.left;

		} else if (rect.left > 0) {
			translateX = -rect.left;

		} else if (rect.right < displayMetrics.widthPixels) {
			translateX = displayMetrics.widthPixels
					- rect.right;
		}
		// The translation is added after the scale, so these offsets are in screen pixels.
		matrix.postTranslate(translateX, translateY);
		imageView.setImageMatrix(matrix);
	}

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * NONE, DRAG or ZOOM; ACTION_MOVE acts only in DRAG or ZOOM.
	 */
	int touchMode = NONE;

	PointF midPoint = new PointF();
	/**
	 * Finger spacing when the second finger went down; the ratio newDistance / oldDistance gives
	 * the zoom factor.
	 */
	float oldDistance = 1;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 手指压下屏幕
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// oldDistance is stored even when the spacing is 10 px or less; then the mode stays
			// DRAG and moves keep panning by the first pointer.
			oldDistance = spacing(event);
			// 如果连续两点距离大于10，则判定为多点模式
			if (spacing(event) > 10f) {
				savedMatrix.set(matrix);
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event
						.getY(1)) / 2);
				touchMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; the remaining finger does nothing until a new
			// ACTION_DOWN.
			touchMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) { // 拖动
				matrix.set(savedMatrix);
				// The offset is measured from where the finger first went down and applied to
				// savedMatrix, so the picture follows the finger without drift.
				matrix.postTranslate(event.getX() - startPoint.x, event.getY()
						- startPoint.y);// 创建图片的移动

			} else if (touchMode == ZOOM) { // 缩放
				float newDistance = spacing(event);
				if (newDistance > 10f) {
					matrix.set(savedMatrix);
					// e.g. fingers 200 px apart at the start and 300 px now give 1.5, scaled about
					// midPoint so that point stays fixed; this local scale hides the field.
					float scale = newDistance / oldDistance;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		// 显示
		imageView.setImageMatrix(matrix);
		// Returning true consumes the event so the following MOVE and UP events keep arriving.
		return true;
	}

	// 计算两点之间的距离
	private static float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it needs at least two pointers; it is reached only from
		// ACTION_POINTER_DOWN or in ZOOM mode, which a pointer lift leaves.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.sure:
			progressDialog = ProgressDialog.show(this, "", "头像上传过程中",
					true);
			// 裁剪要读界面，在主线程中进行；压缩、写文件和上传在工作线程中
			final Bitmap bitmap = cropBitmap(CropPictureActivity.this);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						byte[] b = bos.toByteArray();
						// The crop is always written to "temp.jpg" in the cache temp directory,
						// replacing the previous one.
						File savedImageFile = writeBytesToFile(b, CacheDirs.getCacheDir(
										CropPictureActivity.this,
										CacheDirs.tempDir)
										+ "temp.jpg");
						// The uploader's return value is handed back to the caller as the "result"
						// extra.
						String requestUrl = ImageUploader.uploadFile(savedImageFile,
								uploadPath);
						Intent intent = new Intent();
						intent.putExtra("result", requestUrl);
						CropPictureActivity.this.setResult(Activity.RESULT_OK, intent);
						progressDialog.dismiss();
						CropPictureActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
						// 上传失败：结果为空，由调用方提示
						CropPictureActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("result", ""));
						progressDialog.dismiss();
						CropPictureActivity.this.finish();
					}
				}
			}).start();
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the whole array and closes the buffered stream, which also closes the file stream;
	 * exceptions are printed, not thrown, and the File object is returned in either case.
	 */
	public static File writeBytesToFile(byte[] b, String outputFile)
			{
		File file = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			file = new File(outputFile);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			bufferedOutputStream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * Cuts the part of the screen where the on-screen picture overlaps the crop window. When the
	 * two do not overlap on any edge, it returns the full decoded bitmap instead, unscaled and
	 * uncropped.
	 */
	static Bitmap cropBitmap(CropPictureActivity activity) {
		Rect outRect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		// The top of the visible frame is taken as the status bar height.
		activity.statusBarHeight = outRect.top;

		// 内容区域距顶部的距离减去状态栏的高度，即为标题栏的高度
		activity.titleBarHeight = activity.getWindow()
				.findViewById(Window.ID_ANDROID_CONTENT).getTop()
				- activity.statusBarHeight;

		// 可以通过logcat输出统计出手机的statusHeight和titlebarHeight
		Log.v("11", "statusBarHeight = " + activity.statusBarHeight
				+ ", titleBarHeight = " + activity.titleBarHeight);
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// The drawing cache starts at the top of the window, so the Y offset is increased by
		// statusBarHeight when cutting.
		Bitmap b = view.getDrawingCache();

		activity.cropView = (CropView) activity.findViewById(R.id.clipview);

		int x = activity.cropView.getWidth();
		int y = activity.cropView.getHeight();

		Matrix m = activity.imageView.getImageMatrix();
		Drawable dr = activity.imageView.getDrawable();
		Rect r = dr.getBounds();
		// 根据图片矩阵计算图片在屏幕上的范围
		float[] value = new float[9];
		m.getValues(value);// 定义起点的x，y坐标
		RectF floatRect = new RectF();
		floatRect.left = value[Matrix.MTRANS_X];
		floatRect.top = value[Matrix.MTRANS_Y];
		// Screen bounds come from the matrix: the translation plus the drawable size times the
		// scale.
		floatRect.right = floatRect.left + r.width() * value[Matrix.MSCALE_X];
		floatRect.bottom = floatRect.top + r.height() * value[Matrix.MSCALE_X];
		int startX = new Double(floatRect.left).intValue();
		int startY = new Double(floatRect.top).intValue();
		int endX = new Double(floatRect.right).intValue();
		int endY = new Double(floatRect.bottom).intValue();
		// The window is a square 80% of the view width, centered; a 1000x1600 view gives 100..900
		// across and 400..1200 down.
		int window_startX = (int) (x * 0.1);
		int window_startY = (y - (int) (x * 0.8)) / 2;
		int window_endX = x - window_startX;
		int window_endY = ((int) (x * 0.8) + y) / 2;
		int needX = 0;
		int needY = 0;
		// Each edge takes whichever of the picture edge and window edge lies inside the other;
		// picture 50..950 against window 100..900 gives needX 100, x 900, width 800.
		if (startX > window_startX && startX < window_endX) {
			needX = startX;
		} else if (window_startX > startX && window_startX < endX) {
			needX = window_startX;
		} else {
			return activity.bitmap;// 图片与裁剪框不相交时返回原图
		}
		if (startY > window_startY && startY < window_endY) {
			needY = startY;
		} else if (window_startY > startY && window_startY < endY) {
			needY = window_startY;
		} else {
			return activity.bitmap;
		}
		if (endX > window_startX && endX < window_endX) {
			x = endX;
		} else if (window_endX > startX && window_endX < endX) {
			x = window_endX;
		} else {
			return activity.bitmap;
		}
		if (endY > window_startY && endY < window_endY) {
			y = endY;
		} else if (window_endY > startY && window_endY < endY) {
			y = window_endY;
		} else {
			return activity.bitmap;
		}
		x = x - needX;
		y = y - needY;
		// Crops the snapshot at the overlap, shifted down past the status bar.
		b = Bitmap.createBitmap(b, needX, needY + activity.statusBarHeight, x, y);
		return b;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the URI through the content resolver and returns null when it cannot be found;
	 * otherwise it decodes at full size, since inSampleSize stays 1, and closes the descriptor.
	 */
	private Bitmap loadBitmap(Uri uri) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		AssetFileDescriptor fd = null;
		try {
			fd = getContentResolver().openAssetFileDescriptor(uri, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		try {
			/** 想要缩小的目标尺寸 */
			if (opts.inSampleSize == 0) {
				opts.inSampleSize = 1;
			}
		} finally {

			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
					fd.getFileDescriptor(), null, opts);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the decoded picture's pixels once the activity is gone.
		if (bitmap != null)
			bitmap.recycle();
		System.gc();
	}
	
	/**
	 * Shared by onClick and the upload thread, which dismisses it on success and on failure.
	 */
	public ProgressDialog progressDialog = null;
    int statusBarHeight = 0; // 状态栏的高度
    int titleBarHeight = 0; // 标题栏的高度
}
