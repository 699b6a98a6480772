/*
 * Callback screen for share results. onResp turns the response code into a toast message, then
 * sends an empty message to its own handler, which closes the screen.
 */
package com.obvanex.appcloud.app_imusicapp6091.wxapi;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onResp(BaseResp resp) {
        String result = null;

        // Any code other than the three listed shows the generic error message.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = "发送成功";
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = "分享取消";
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = "分享失败";
            break;
        default:
            result = "出现异常";
            break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        // Finishing through the handler runs on a later turn of the main loop, after the toast has
        // been queued.
        handler.sendEmptyMessage(0);
    }
    
    Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
    };
}
