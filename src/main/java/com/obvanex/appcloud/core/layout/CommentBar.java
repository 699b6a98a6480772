/*
 * Shows a comment input row with a send button, fills it with suggested comments from the page
 * configuration, and hands what the user sends to a JavaScript function in the page. The
 * constructor builds the views. bindComments reads the JSON config, stores the function name in
 * commentJs and wires the send button. sendComment cleans the text and runs commentJs in the
 * browser view of the activity's layout. showRandomComment puts a random suggestion into the input
 * at bind time and again after each send.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.JsonUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommentBar extends LinearLayout {

    /**
     * Controls only commentList's visibility, not the whole bar.
     */
    public  boolean visible = false;
    /**
     * Suggestion strings; bindComments appends to this list, so binding twice keeps the earlier
     * entries as well.
     */
    public List defaultComments = new ArrayList();
    public EditText commentInput;
    public Button sendButton;
    public LayoutInflater inflater;
    public AppcloudActivity activity;
    public String commentJs;
    public LinearLayout commentList;
    
    public CommentBar(AppcloudActivity activity) {
        super(activity);
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        LinearLayout comLayout = (LinearLayout)inflater.inflate(R.layout.comment_ui, null);

        commentList = (LinearLayout)comLayout.findViewById(R.id.comment_mlayout);
        commentInput = (EditText)comLayout.findViewById(R.id.comment_input);
        sendButton = (Button)comLayout.findViewById(R.id.comment_send);
        LayoutParams sayingLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams mlLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        commentList.setLayoutParams(mlLP);
        comLayout.setLayoutParams(sayingLP);
        addView(comLayout);
    }


    /**
     * 功能：：bindComments
     * params: @JSONObject j
     * return: void
     */
    public final void bindComments(JSONObject j) {
        if(j != null) {
        	// The current value of visible is passed as the fallback for the "visible" key.
        	visible = JsonUtil.getBoolean(j, "visible", visible);
        	String[] tags = null;
    		try {
    			String temp = j.getString("defaultComments");
    			Log.i("temp", "defaultComments ="+temp);
    			// The array text is flattened by replacements instead of being parsed: for
    			// ["a\nb","c"] (a JSON-escaped newline) the steps give a    b,c and the split
    			// yields "a    b" and "c". A comma inside a suggestion also splits it.
    			temp = temp.replace("[", "");
    			temp = temp.replace("]","");
    			temp = temp.replace("\\n", "    ");
    			temp = temp.replace("\\","");
    			temp = temp.replace("\"","");
    			tags = temp.split(",");
    			
    		} catch (JSONException e) {
    			// When the key is missing, tags stays null and no suggestions are added, but the
    			// rest of the binding still runs.
    			e.printStackTrace();
    		}
    	    commentList.setVisibility(visible?VISIBLE:GONE);
        	
        	// "" is passed as the fallback when commentBar or its commentJs entry is absent.
        	commentJs = JsonUtil.getString(JsonUtil.getChildJSONObject(j,"commentBar"),"commentJs","");
    		if(tags != null) {
            	for(int i=0;i<tags.length;i++)
            		defaultComments.add(tags[i]);
            	showRandomComment();
    		}
    		// The listener is attached only when bindComments gets a non-null object.
    		sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	sendComment();
                }
            });
        }

    }

    /**
     * 同步评论
     */
    public final void sendComment() {
        String str = commentInput.getEditableText().toString();
		// 过滤emoji表情字符（代理字符），仅保留文字部分
        StringBuilder buf = null;  
        int len = str.length();  
        for (int offset = 0; offset < len; offset++) {  
            char ch = str.charAt(offset);  
            // Keeps NUL, tab, LF, CR and the ranges 0x20–0xD7FF and 0xE000–0xFFFD. A char is 16
            // bits, so the 0x10000 range never matches and both halves of a surrogate pair are
            // dropped: "a", an emoji and "b" become "ab".
            if (!((ch == 0x0) || (ch == 0x9) || (ch == 0xA) || (ch == 0xD) || ((ch >= 0x20) && (ch <= 0xD7FF))|| ((ch >= 0xE000) && (ch <= 0xFFFD))|| ((ch >= 0x10000) && (ch <= 0x10FFFF)))) {  
                continue;  
            }  
            if (null == buf) {  
                buf = new StringBuilder(str.length());  
            }  
            buf.append(ch);  
        }  
        // buf stays null when the input is empty or every char was dropped, giving "". When
        // nothing was dropped, the original string is reused.
        String undeCode = (null == buf) ? "" : ((buf.length() == len) ? str : buf.toString());
        // The URL encode and decode round trip only turns each newline into three spaces: "hi\nyo"
        // encodes to "hi%0Ayo" and decodes to "hi   yo".
        String comment = URLDecoder.decode(URLEncoder.encode(undeCode).toString().replace("%0A", "   "));

        // Whitespace-only text, including text emptied by the filter, shows a prompt and sends
        // nothing.
        if(comment.trim().equals("")) {
            Toast.makeText(activity, "请输入内容", 1500).show();
        } else {
        	// 转义后放入js字符串参数
        	String escaped = comment.replace("\\", "\\\\").replace("'", "\\'");
        	// Backslashes are doubled before quotes are escaped, so the backslash added before
        	// each quote is not doubled again. With commentJs "f", the text it's ok becomes
        	// javascript:f('it\'s ok').
        	activity.appLayout.browserView.runScript("javascript:"+commentJs+"('"+escaped+"')");
        	showRandomComment();
        }

    }
    
    /**
     * 功能：：显示随机评论
     * params: @ void
     * return: void
     */
    private void showRandomComment() {
    	Random rand = new Random();
    	int size = defaultComments.size();
    	if (size == 0) {
    		commentInput.setText("");
    		return;
    	}
    	// nextInt(size) returns 0 to size-1, so any stored suggestion can be picked.
    	int num = rand.nextInt(size);
    	commentInput.setText(defaultComments.get(num).toString());
    }
}
