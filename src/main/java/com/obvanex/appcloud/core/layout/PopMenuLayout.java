/*
 * Shows a popup menu as a grid of TabButtons in a TableLayout, held in a PopupWindow at the bottom
 * of appLayout. loadItems fills the grid from a JSON array, applyConfig sizes and styles the
 * window from styleInfo, and togglePopup shows or hides it. Each button gets a
 * PopMenuDismissListener so its action can close the menu, and the menu key closes it too while
 * the table has focus.
 */
package com.obvanex.appcloud.core.layout;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载样式，构造用户界面
 */
public final class PopMenuLayout extends BaseLayout {

	public static String popMenuTag = "popmenu";
	public PopupWindow popupWindow = null;
	public TableLayout menuTable = new TableLayout(activity);

	public PopMenuLayout(AppcloudActivity activity) {
		super(activity);
		setContainer(menuTable);
		popupWindow = new PopupWindow(activity);
	}

	@Override
	public final void loadItems(JSONArray items) {
		if (items != null) {
			menuTable.removeAllViews(); // 重新设置内容时替换旧的菜单项
			TableRow tableRow = null;
			for (int i = 0; i < styleInfo.row; i++) {
				// 循环添加N行
				tableRow = new TableRow(activity);
				for (int j = 0; j < styleInfo.column; j++) {
					// 循环添加N列
					JSONObject rowData = JsonUtil.getJSONObjectAt(items, i * styleInfo.column + j);
					TabButton tabButton = new TabButton(activity);
					tabButton.loadStyle(rowData);
					tabButton.applyStyle();
					tabButton.actionHandler.setDismissListener(new PopMenuDismissListener(this));
					TableRow.LayoutParams params = new TableRow.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					// Weight 1 on every cell splits each row's width equally among its buttons.
					params.weight = 1;
					tableRow.addView(tabButton, params);
				}
				TableLayout.LayoutParams tablelayoutParams = new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tablelayoutParams.gravity = Gravity.CENTER_VERTICAL;
				menuTable.addView(tableRow, tablelayoutParams);
			}
		}
	}

	@Override
	public final void applyConfig(JSONObject config) {
		if (config != null) {
			super.applyConfig(config);
			// The width is always the full screen width, while height and animation come from
			// styleInfo, read after the base class has applied the config.
			popupWindow.setHeight(styleInfo.height);
			popupWindow.setWidth(ScreenUtils.screenWidth);
			popupWindow.setContentView(menuTable);
			popupWindow.setAnimationStyle(styleInfo.animationStyle);
			popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(
					R.drawable.poupwindowmenu_shape));
			popupWindow.setFocusable(true);
			menuTable.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Being focusable in touch mode lets the table take key focus and so receive the menu
			// key handled below.
			menuTable.setFocusableInTouchMode(true);
			menuTable.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public final boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						popupWindow.dismiss();
					}
					// Returning false leaves the key event unconsumed, so other handlers still see
					// it.
					return false;
				}
			});
		}
	}

	/**
	 * 显示或隐藏菜单
	 */
	public final void togglePopup() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// When styleInfo.visible is false the menu is never opened, though a menu already
			// showing can still be dismissed above.
			if (!styleInfo.visible) {
				return;
			} else {
				popupWindow.update();
				// Placed at the bottom of appLayout's window with no offset.
				popupWindow.showAtLocation(appLayout, Gravity.BOTTOM, 0, 0);
			}
		}
	}
}
