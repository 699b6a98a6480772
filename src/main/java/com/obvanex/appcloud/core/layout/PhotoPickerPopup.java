/*
 * Shows a full-width bottom popup with take-photo, pick-photo and cancel buttons over a
 * translucent backdrop. Each button reports its click to onClick here, which calls onTakePhoto,
 * onPickPhoto or dismiss. The two photo hooks are empty, so a subclass must override them for
 * those buttons to do anything. Lifting a finger above the button panel closes the popup.
 */
package com.obvanex.appcloud.core.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obvanex.appcloud.app_imusicapp6091.R;

public class PhotoPickerPopup extends PopupWindow implements View.OnClickListener {
	private Button takePhotoButton;
	private Button pickPhotoButton;
	private Button cancelButton;

	private View contentView;

	public PhotoPickerPopup(Activity context) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.contentView = inflater.inflate(R.layout.alert_dialog, null);

		takePhotoButton = (Button) this.contentView.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) this.contentView.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) this.contentView.findViewById(R.id.btn_cancel);
		
		pickPhotoButton.setOnClickListener(this);
		takePhotoButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// 设置弹出窗体的View
		this.setContentView(this.contentView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// On ACTION_UP, the touch's y relative to the content view is compared with the top of
		// pop_layout. With the panel top at 400 px, lifting at y 150 dismisses and lifting at 500
		// does not. Every event is consumed.
		this.contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View v, MotionEvent event) {

				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other id are ignored.
		switch (v.getId()) {
		case R.id.btn_take_photo:
			onTakePhoto();
			break;
		case R.id.btn_pick_photo:
			onPickPhoto();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}

	public void onTakePhoto() {
	}

	public void onPickPhoto() {
	}
}
