/*
 * Draws a cover-flow carousel: a Gallery whose children are turned about the Y axis and moved in
 * depth by a shared Camera, according to how far each child's centre lies from the gallery's
 * centre. onSizeChanged derives the centre and a degrees-per-pixel step,
 * getChildStaticTransformation turns a child's offset into an angle, and transformImage builds the
 * matrix. Items come from the PageStyle content through GalleryImageAdapter. Each child's tag
 * holds its JSON, which the listeners read to fill the two caption TextViews and to dispatch a
 * link. initAlbum must run before initOverflowStyle, which sets the captions' visibility.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.style.PageStyle;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONObject;

public class CoverFlowGallery extends Gallery {

	/**
	 * Created in initAlbum with bottom-centred RelativeLayout params, but this class does not add
	 * it to any parent.
	 */
	public TextView mAlbumName;
	public TextView mAlbumTime;
	public PageStyle mStyle;
	private CoverFlowGallery mCoverFlowGallery;
	private GalleryImageAdapter mCoverFlowAdapter;
	private AppcloudActivity mActivity;
	private float mMaxRotationAngle = 70.0f;
	private int mMinZoom = -450;
	private int mOverlapGalleryCenter = 0;
	private int mGalleryWidth;
	private float mRotationStep;

	public CoverFlowGallery(Context context, PageStyle pageStyle) {
		super(context);
		mStyle = pageStyle;
		mActivity = (AppcloudActivity) context;
		mCoverFlowGallery = this;
		setStaticTransformationsEnabled(true);
		mCoverFlowAdapter = new GalleryImageAdapter(mActivity);
		setAdapter(mCoverFlowAdapter);
		initAlbum(context);
		addListener();
		initOverflowStyle();
	}

	public void initAlbum(Context context) {
		RelativeLayout.LayoutParams albumNameLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams albumTimeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mAlbumName = new TextView(context);
		mAlbumTime = new TextView(context);
		albumNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		albumNameLayoutParams.bottomMargin = ScreenUtils.dpToPx(100);
		albumNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		albumTimeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		albumTimeLayoutParams.bottomMargin = ScreenUtils.dpToPx(80);
		albumTimeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mAlbumName.setTextSize(24);
		mAlbumTime.setTextSize(16);
		mAlbumName.setLines(2);
		mAlbumName.setWidth(ScreenUtils.dpToPx(150));
		mAlbumName.setGravity(Gravity.CENTER);
		mAlbumName.setEllipsize(TextUtils.TruncateAt.END);
		mAlbumName.setLayoutParams(albumNameLayoutParams);
		mAlbumTime.setLayoutParams(albumTimeLayoutParams);
	}

	private void addListener() {
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a tap on the item that is already selected follows its link; a tap on any
				// other item does nothing in this listener.
				if (mCoverFlowGallery.getSelectedItemPosition() == position) {
					JSONObject coverFlow = (JSONObject) view.getTag();
					if (coverFlow != null) {
						String href = JsonUtil.getString(coverFlow, "href",
								null);
						String target = JsonUtil.getString(coverFlow, "target",
								null);
						// An empty or missing href is ignored; target may be null and is passed on
						// unchanged.
						if (href != null && href.length() > 0) {
							mActivity.schemaProcessor.dispatch(href, target);
						}
					}
				}
			}
		});
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject coverFlow = (JSONObject) view.getTag();
				// Missing fields fall back to empty strings, so the captions are cleared rather
				// than left showing the previous item.
				String albumName = JsonUtil.getString(coverFlow, "albumName",
						"");
				String publishTime = JsonUtil.getString(coverFlow,
						"publishTime", "");
				mAlbumName.setText(albumName);
				mAlbumTime.setText(publishTime);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void initOverflowStyle() {
		int visible = View.GONE;
		if (mStyle.visible) {
			visible = View.VISIBLE;
		}

		setVisibility(visible);
		mAlbumName.setVisibility(visible);
		mAlbumTime.setVisibility(visible);
		mCoverFlowGallery.setSelection(mStyle.selection);
		// Non-positive sizes are replaced with 300 dp and written back into the shared PageStyle
		// before the adapter reads them.
		if (mStyle.imageHeight <= 0) {
			mStyle.imageHeight = ScreenUtils.dpToPx(300);
		}
		if (mStyle.imageWidth <= 0) {
			mStyle.imageWidth = ScreenUtils.dpToPx(300);
		}
		mCoverFlowAdapter.setItemSize(mStyle.imageWidth, mStyle.imageHeight);
		mCoverFlowAdapter.setData(mStyle.content);
		setBackgroundDrawable(null);
		setSpacing((int) (30 * ScreenUtils.density));
		RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParmas.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(layoutParmas);
	}

	public float getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * A new angle set after layout leaves mRotationStep unchanged until the next onSizeChanged.
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public int getMinZoom() {
		return mMinZoom;
	}

	public void setMinZoom(int minZoom) {
		mMinZoom = minZoom;
	}

	private int getCenterOfOverlapGallery() {
		// Gives the midpoint of the area inside the padding; e.g. a width of 720 with paddings of
		// 20 and 40 gives 660/2 + 20 = 350.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mOverlapGalleryCenter = getCenterOfOverlapGallery();
		mGalleryWidth = getWidth();
		// Degrees per pixel of offset, so that a child half a gallery width from the centre gets
		// the full maximum angle; e.g. 70 / (720 * 0.5) ≈ 0.194.
		mRotationStep = (float) (mMaxRotationAngle / (mGalleryWidth * 0.5));
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {

		final int childCentre = getCenterOfView(child);

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCentre == mOverlapGalleryCenter)
			transformImage((ImageView) child, t, 0);
		else {
			// This holds a pixel offset, not yet an angle. It is clamped below to half the gallery
			// width and then scaled to degrees; e.g. with a centre of 360 and a child centre of
			// 160, the offset of 200 gives 200 * 0.194 ≈ 39 degrees, positive for children left of
			// the centre.
			int rotationAngle = (int) (mOverlapGalleryCenter - childCentre);

			if (Math.abs(rotationAngle) > mGalleryWidth / 2) {
				if (rotationAngle < 0)
					rotationAngle = -(mGalleryWidth / 2);
				else
					rotationAngle = mGalleryWidth / 2;
			}
			float rotation = rotationAngle * mRotationStep;
			transformImage((ImageView) child, t, rotation);
		}
		return true;
	}

	private void transformImage(ImageView child, Transformation t,
			float rotationAngle) {

		// All children share one camera, so its state is saved here and restored at the end.
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs((int) rotationAngle);
		mCamera.translate(0.0f, 0.0f, 50.0f);

		// As the angle of the view gets less, zoom in
		if (rotation <= mMaxRotationAngle) {
			// Depth starts at mMinZoom and moves back 0.4 per degree of tilt, giving -450 at the
			// centre and -422 at 70 degrees, so the centre item is drawn nearest the viewer and
			// largest.
			float zoomAmount = mMinZoom;
			float s = (float) 0.4;
			zoomAmount += rotation * s;
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Translating by half the layout size before and after moves the pivot from the child's
		// top-left corner to its centre.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
		mCamera.restore();
	}

	private Camera mCamera = new Camera();

	public void stop() {
		if (mCoverFlowAdapter != null) {
			mCoverFlowAdapter.cancelAll();
		}
	}
}
