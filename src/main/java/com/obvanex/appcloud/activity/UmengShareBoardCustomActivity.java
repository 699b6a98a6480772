/*
 * Shows a sharing panel and returns the user's pick to the caller. onCreate chooses one of two
 * layouts: the one with two extra share buttons when a non-empty "weixin_id" extra is present,
 * otherwise the plain one. onClick maps the tapped view to an index from 0 to 6, or to -1 for the
 * empty areas. It returns that index as the "choice" extra with RESULT_OK and finishes.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvanex.appcloud.app_imusicapp6091.R;

public class UmengShareBoardCustomActivity extends Activity implements View.OnClickListener{
 
    private View shareWeixin;// 微信
    private View shareFriends;// 朋友圈
    private View shareQqzone;// QQ空间
    private View shareSinaweibo;// 新浪微博
    private View shareTxweibo;// 腾讯微博
    private View shareRenren;// 人人
    private View shareMore;// 更多
    /**
     * Empty filler views also receive clicks, so tapping outside the buttons closes the panel and
     * returns choice -1.
     */
    private View shareEmpty,shareEmpty1,shareEmpty2,shareEmpty3; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	String weixinId = getIntent().getStringExtra("weixin_id");
	if(weixinId!=null&&weixinId.length()>0)
	{
		setContentView(R.layout.umeng_shareboard_custom_weixin);
		shareWeixin = findViewById(R.id.share_weixin);
		shareFriends = findViewById(R.id.share_friends);
		shareWeixin.setOnClickListener(this);
		shareFriends.setOnClickListener(this);
	}else{
		setContentView(R.layout.umeng_shareboard_custom);
		shareEmpty2 = findViewById(R.id.share_empty2);
		shareEmpty3 = findViewById(R.id.share_empty3);
		shareEmpty2.setOnClickListener(this);
		shareEmpty3.setOnClickListener(this);
	}

	
	// Both layouts must contain these ids; otherwise findViewById returns null and
	// setOnClickListener throws.
	shareQqzone = findViewById(R.id.share_qqzone);
	shareSinaweibo = findViewById(R.id.share_sinaweibo);
	shareTxweibo = findViewById(R.id.share_txweibo);
	shareRenren = findViewById(R.id.share_renren);
	shareMore = findViewById(R.id.share_more);
	shareEmpty = findViewById(R.id.empty);
	shareEmpty1 = findViewById(R.id.share_empty1);
	shareQqzone.setOnClickListener(this);
	shareSinaweibo.setOnClickListener(this);
	shareTxweibo.setOnClickListener(this);
	shareRenren.setOnClickListener(this);
	shareMore.setOnClickListener(this);
	shareEmpty.setOnClickListener(this);
	shareEmpty1.setOnClickListener(this);
    }

	@Override
	public void onClick(View view) {
		// Stays -1 for any view not listed below, including every empty area.
		int c = -1;
		switch(view.getId()){
		case R.id.share_weixin:
			c = 0;
			break;
		case R.id.share_friends:
			c = 1;
			break;
			
		case R.id.share_qqzone:
			c = 2;
			break;	
		case R.id.share_sinaweibo:
			c = 3;
			break;
		case R.id.share_txweibo:
			c = 4;
			break;
		case R.id.share_renren:
			c = 5;
			break;
		case R.id.share_more:
			c = 6;
			break;
		}
		// RESULT_OK is sent even for -1, so the caller must check "choice" to tell a dismissal
		// from a real pick.
		Intent intent = new Intent();
		intent.putExtra("choice", c);
		setResult(RESULT_OK, intent);
		finish();
	}
    
}
