/*
 * Shows a downloaded text e-book full screen with page-curl turning and an optional end-of-book
 * layer. onCreate builds the drawing surfaces and starts BookLoadTask on a worker thread, which
 * downloads into a cache file and is given the handler; message 1 on that handler opens the book
 * and draws the first page. Each press on the page widget draws the current page onto the front
 * bitmap and the neighbouring page onto the back bitmap before the widget animates between them.
 * On the last page a left fling reveals the end layer and a right fling hides it, while onPause
 * stores the reading position under the cache file's name.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.EBookCache;
import com.obvanex.appcloud.core.popup.TipToast;
import com.obvanex.appcloud.ebook.PageEndAttribute;
import com.obvanex.appcloud.ebook.PageReader;
import com.obvanex.appcloud.ebook.PageWidget;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class EbookReaderActivity extends BaseActivity implements OnGestureListener{  

	PageWidget pageWidget;
	private Thread loadThread = null;
	private String bookUrl = "";
	String bookTitle = "";
	private Handler handler = null;
	/**
	 * frontBitmap holds the page currently shown and backBitmap the page being turned to;
	 * frontCanvas and backCanvas draw into them, and bookPage is the background scaled to the
	 * screen.
	 */
	Bitmap frontBitmap, backBitmap, bookPage;
	Canvas frontCanvas, backCanvas;
	int screenWidth = 0;
	int screenHeight = 0;
	PageReader pageReader;
	Context context;
	/**
	 * Name of the cached book file, the MD5 hex of bookUrl plus ".txt"; it also names the
	 * SharedPreferences that hold the saved position.
	 */
	String cacheFileName = "";
	ProgressDialog progressDialog = null;
	String bookFilePath = "";
	GestureDetector gestureDetector;
	/**
	 * Settings for the two end-layer buttons, both read from intent extras: clientDownloadInfo
	 * feeds the download button and bookLinkInfo the keep-reading button.
	 */
	PageEndAttribute clientDownloadInfo = null;
	PageEndAttribute bookLinkInfo = null;
	private RelativeLayout readNextLayout;
	/**
	 * 1 turns on the footer page and its end layer; any other value, including the default 0 when
	 * the extra is absent, keeps them off.
	 */
	int showFooterPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView runs below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    
	    screenWidth = metrics.widthPixels;
	    screenHeight = metrics.heightPixels;
	    
	    setContentView(R.layout.read);
	    
	    gestureDetector = new GestureDetector(this);
	    
	    View bookView = findViewById(R.layout.read);
	    pageWidget =(PageWidget)findViewById(R.id.read_view);
	    readNextLayout =(RelativeLayout)findViewById(R.id.read_next);
	    pageWidget.setScreen(screenWidth, screenHeight);
	    
	    //数据初始化
	    context = EbookReaderActivity.this;
	    Intent intent = getIntent();
	    bookUrl = intent.getStringExtra("bookUrl");
	    bookTitle = intent.getStringExtra("bookTitle");
	    clientDownloadInfo = (PageEndAttribute)getIntent().getExtras().get("client_download_button");
	    bookLinkInfo = (PageEndAttribute)getIntent().getExtras().get("book_link_button");
	    showFooterPage = getIntent().getIntExtra("show_footer_page", 0);
	    
	    // Runs on the main thread and is handed to downloadToCache by the loader; message 1 opens
	    // the cached file, and any other what value is ignored.
	    handler = new Handler(){
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
                switch(msg.what){
                case 1:
                	try {
                		if (progressDialog != null && progressDialog.isShowing()) {
                			progressDialog.setCancelable(true);
                			progressDialog.dismiss();
                			progressDialog = null;
                		}
                    	// New bitmaps and a new PageReader replace those made in onCreate, so the
                    	// book opens in a fresh reader.
                    	frontBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    	backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    	
                    	frontCanvas = new Canvas(frontBitmap);
                    	backCanvas = new Canvas(backBitmap);
                    	
                    	pageReader = new PageReader(screenWidth, screenHeight);
                    	pageReader.setBackground(bookPage);
                		if(showFooterPage == 1){
                			pageReader.enableFooterPage();	
                		}
                		SharedPreferences sp = context.getSharedPreferences(cacheFileName, Context.MODE_PRIVATE);
                    	// Begin and end are both set to the saved begin offset, so the first draw
                    	// starts at the page that was open when onPause last ran.
                    	int bufBegin = sp.getInt("bufBegin", 0);
            			pageReader.setBufBegin(bufBegin);
            			pageReader.setBufEnd(bufBegin);
            			
            			pageReader.openBook( bookFilePath + File.separator + cacheFileName, bookTitle);
            			pageReader.draw(frontCanvas);
                    	pageWidget.setBitmaps(frontBitmap, frontBitmap);
                    	pageWidget.postInvalidate();
                	} catch (IOException e) {
						e.printStackTrace();
						TipToast tt = new TipToast(context);
						tt.showFor("电子书下载失败，请稍后重试!", 2000);
						finish();
					}     
                	break;
				}
			}
	    };
	    // The dismiss listener clears the field, so the later null checks here and in onKeyDown
	    // see null once the dialog is gone.
	    if(progressDialog==null){
	    	progressDialog = new ProgressDialog(EbookReaderActivity.this);
	    	progressDialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface arg0) {
					progressDialog = null;
				}
	    	});
	    	progressDialog.setMessage(getResources().getString(R.string.connection_net));
	    	progressDialog.show();
	    }
	    
		frontBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
    	backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
    	
    	frontCanvas = new Canvas(frontBitmap);
    	backCanvas = new Canvas(backBitmap);
    	
    	pageReader = new PageReader(screenWidth, screenHeight);
    	
    	SharedPreferences sp = context.getSharedPreferences(cacheFileName, Context.MODE_PRIVATE);
    	int bufBegin = sp.getInt("bufBegin", 0);
		int bufEnd = sp.getInt("bufEnd", 0);
        
		pageReader.setBufBegin(bufBegin);
		pageReader.setBufEnd(bufEnd);
		
    	Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
    	bookPage = ScreenUtils.resizeBitmap(tempBitmap, screenWidth, screenHeight);
		pageReader.setBackground(bookPage);
    	// Until message 1 arrives, both widget slots hold the same blank front bitmap.
    	pageWidget.setBitmaps(frontBitmap, frontBitmap);
    	

    	pageWidget.setOnTouchListener(new OnTouchListener(){
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			if (v == pageWidget) {
				// On a press the current page goes to the front canvas and the widget picks the
				// direction from the touch point; the reader then moves one page and draws it to
				// the back canvas, so both faces exist before the drag starts.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pageWidget.abortAnimation();
					
					pageWidget.setTouchPoint(event.getX(), event.getY());
					
					pageReader.draw(frontCanvas);
					if (pageWidget.isTurningBack()) {
						try {
							pageReader.previousPage();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (pageReader.isFirstPage()) {
							// already on the first page, nothing to turn back to
							pageWidget.startTurnAnimation(1200);
							// Returning false on a press means this listener gets no further
							// events of that gesture, so no turn is dragged past the first page.
							return ret;
						}
						
						pageReader.draw(backCanvas);
					} else {
						try {
							pageReader.nextPage();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (pageReader.isLastPage() && showFooterPage != 1) {
							// already on the last page and no footer page to show
							pageWidget.startTurnAnimation(1000);
							return ret;
						}
						// With the footer enabled, the last page hands events to the gesture
						// detector instead; its onDown returns true, so the listener keeps
						// receiving the gesture and a left fling can open the end layer.
						if(pageReader.isLastPage()){
							pageWidget.startTurnAnimation(1000);
							return gestureDetector.onTouchEvent(event);	
						}

						pageReader.draw(backCanvas);
					}
					pageWidget.setBitmaps(frontBitmap, backBitmap);
				} else if((event.getAction() == MotionEvent.ACTION_MOVE) && pageReader.isLastPage()){
					return gestureDetector.onTouchEvent(event);	
				}
				pageWidget.handleTouchEvent(event);
				ret = gestureDetector.onTouchEvent(event);
			}
			return ret;
			}
		});
		cacheFileName = AppConfig.md5Hex(bookUrl)+".txt";
		loadThread = new Thread(new BookLoadTask());		
		loadThread.start();
    	
		// inset the end-of-book layer by the page margins
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT); 
		// Example: with marginWidth 15 and marginHeight 20, the layer gets margins of 15 on the
		// left and right and 10 on the top and bottom.
		int top = pageReader.marginHeight,left = pageReader.marginWidth, right = pageReader.marginWidth, bottom = pageReader.marginHeight;
		layoutParams.setMargins(left, top/2, right, bottom/2);
		readNextLayout.setLayoutParams(layoutParams);
		// The layer forwards its touches to the same detector, so a right fling on it hides it
		// again.
		readNextLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Runs on loadThread; bookFilePath is set before downloadToCache is called, and the handler
	 * later joins it with cacheFileName to open the book.
	 */
	final class BookLoadTask implements Runnable{   
        @Override
		public final void run() {
        	EBookCache bookCache = new EBookCache(context);
        	bookFilePath = bookCache.getCacheDirPath();
        	bookCache.downloadToCache(bookUrl, cacheFileName, handler);
        }   
    }

	/**
	 * Slides the end layer out to the right, hides it after 200 ms and shows the page widget again
	 * after 300 ms. Timer tasks run off the main thread, so each view change goes through
	 * runOnUiThread.
	 */
	public final void hideNextLayout(){
		readNextLayout.clearAnimation();
		TimerTask t = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readNextLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
        TimerTask t1 = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	pageWidget.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(t, 200);
        timer.schedule(t1, 300);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		readNextLayout.startAnimation(animation);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the begin offset is saved; the handler restores the reader from it the next time
		// the same book loads.
		SharedPreferences sp = context.getSharedPreferences(cacheFileName, Context.MODE_PRIVATE);
		int bufBegin = pageReader.getBufBegin();
		sp.edit().putInt("bufBegin", bufBegin).commit();
	}

    /**
     * Hands url to whatever app handles ACTION_VIEW; null, empty or unparsable input returns
     * without doing anything.
     */
    public final void openUrl(String url) {
        if (url == null || url.length() <= 0)
            return;

        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);

        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
       }

        if (uri == null)
            return;

        it.setData(uri);

        context.startActivity(it);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    
    /**
     * Opens the link inside AppcloudActivity, passed under AppConfig.homeUrlKey.
     */
    public final void openAppcloud(String url) {
        Intent it = new Intent();
        it.setClass(context, AppcloudActivity.class);
        it.putExtra(AppConfig.homeUrlKey, url);
        startActivity(it);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
					// Back dismisses a visible progress dialog first and then finishes; the event
					// still goes on to the superclass.
					if (progressDialog != null && progressDialog.isShowing()) {
	        			progressDialog.setCancelable(true);
	        			progressDialog.dismiss();
	        			progressDialog = null;
	        		}
				finish();
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning true on the press lets the end layer's listener and the last-page branch keep
	 * receiving the rest of the gesture that onFling needs.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {}
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {return false;}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// A rightward fling, where the finger ends right of where it started, acts only while the
		// end layer is visible, and it hides the layer.
		if (e2.getX() > e1.getX()){
			if(readNextLayout.getVisibility() != View.VISIBLE){
				return false;
			}
			runOnUiThread(new Runnable() {
                @Override   
                public final void run() {
                	hideNextLayout();
                }   
            });
		}else {
			// A leftward fling opens the end layer only on the last page, with the page widget
			// visible and the footer enabled; otherwise it reports the event unhandled.
			if(pageReader!=null && pageReader.isLastPage() && pageWidget.getVisibility() == View.VISIBLE && showFooterPage == 1){
				TextView bookName = (TextView)findViewById(R.id.book_name);
				TextView currentTime = (TextView)findViewById(R.id.current_time);
				bookName.setText(bookTitle);
				Calendar calendar = Calendar.getInstance();  
				int minute = calendar.get(Calendar.MINUTE);  
				int hour = calendar.get(Calendar.HOUR);  
				// Calendar.HOUR runs 0 to 11, so afternoon hours add 12: 3:07 PM gives "15:07",
				// 9:05 AM gives "09:05" and 12:30 AM gives "00:30".
				int am_pm = calendar.get(Calendar.AM_PM);  
				//设置时间格式  
				String str_time = ""; 
				if(am_pm == 0){  
				    if(hour < 10) {
				    	str_time = "0"+hour;  
				    }else {
				    	str_time = hour+""; 
				    }
				}else{  
				    str_time = (hour+12)+""; 
				}
				if(minute<10){
					str_time += ":0"+minute;  
				}else{
					str_time += ":"+minute; 
				}
				
				currentTime.setText(str_time);  
				Button stillReadButton = (Button) findViewById(R.id.read_skip);
				// Each button shows only when its showFlag is 1; a click with an empty URL shows a
				// toast instead of navigating.
				if(bookLinkInfo.getShowFlag() == 1 ){
					stillReadButton.setVisibility(View.VISIBLE);
				}else{
					stillReadButton.setVisibility(View.GONE);
				}
				stillReadButton.setText(bookLinkInfo.getText());
				stillReadButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(bookLinkInfo.getUrl()==null || bookLinkInfo.getUrl().equals("")){
							TipToast tt = new TipToast(context);
							tt.showFor("地址为空", 2000);
						}else{
							openAppcloud(bookLinkInfo.getUrl());	
						}
					}
				});
				Button nativeDownloadButton = (Button) findViewById(R.id.read_download);
				if(clientDownloadInfo.getShowFlag() == 1 ){
					nativeDownloadButton.setVisibility(View.VISIBLE);	
				}else{
					nativeDownloadButton.setVisibility(View.GONE);
				}
				nativeDownloadButton.setText(clientDownloadInfo.getText());
				nativeDownloadButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(clientDownloadInfo.getUrl()==null || clientDownloadInfo.getUrl().equals("")){
							TipToast tt = new TipToast(context);
							tt.showFor("地址为空", 2000);
						}else{
							openUrl(clientDownloadInfo.getUrl());	
						}
					}
				});
				Button backButton = (Button) findViewById(R.id.read_back);
				backButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				if(showFooterPage == 1){
					readNextLayout.clearAnimation();
					// The layer slides in from the left and the page widget is hidden, so another
					// left fling cannot reopen it until hideNextLayout shows the widget again.
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
					readNextLayout.startAnimation(animation);
					readNextLayout.setVisibility(View.VISIBLE);
					pageWidget.setVisibility(View.GONE);
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		return true;
	}
}
