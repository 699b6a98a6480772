/*
 * Search screen with a history panel and a tabbed results panel. onCreate parses the "searchDate"
 * extra into tab names, tab URLs and postUrl, builds one RadioButton and one SearchFragment per
 * tab, and reloads up to four saved queries. Submitting text or tapping a history entry sets
 * keyword and calls setFragments, which swaps in fresh fragments and requests postUrl. The
 * returned status is sent to uiHandler, which selects the tab with that index. Tab checks and page
 * swipes drive each other through RadioButton ids equal to tab indexes, and history is written
 * back to preferences in onDestroy.
 */
package com.obvanex.appcloud.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.StreamToStringTask;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppcloudActivity {
	
	private LinearLayout searchButtonLayout;
	EditText searchInput;
	LinearLayout historyLayout;
	LinearLayout resultLayout;
	private GridView historyGrid;
	Context context;
	/**
	 * Kept oldest first: entries are appended on submit and, past four, index 0 is dropped;
	 * HistoryAdapter renders this same list.
	 */
	List<String> history = new ArrayList<String>();
	private List<String> tempHistory = new ArrayList<String>();
	ImageButton clearButton;
	private TextView clearHistoryView;
	public String lastQuery = "";
	private RelativeLayout searchBar;
	
	private static String placeholder = "";

	SyncHorizontalScrollView tabScroll;
	ViewPager viewPager;
	RadioGroup tabGroup;
	private LayoutInflater inflater;
	private ArrayList<Fragment> fragments;
	SearchPagerAdapter pagerAdapter;

	private RelativeLayout navLayout;
	private ImageView navLeft;
	private ImageView navRight;
	private int tabWidth;// 每个tab页的宽度
	
	HistoryAdapter historyAdapter;
	/**
	 * Parallel arrays filled by parseSearchData; index i is both the RadioButton id and the pager
	 * position of tab i.
	 */
	public static String[] tabNames; 
	public static String[] tabUrls;
	/**
	 * Empty until the first search; buildFragments and setFragments append it URL-encoded to every
	 * request.
	 */
	public String keyword = "";
	
	String logTag="temp";
	private String postUrl = "";

	// 根据请求返回的状态切换到对应的tab
	Handler uiHandler = new Handler() {
		// msg.what is used directly as a tab index, so the server's status number picks the tab
		// that is shown; a JSON parse failure sends 0, the first tab.
		@Override
		public final void handleMessage(Message msg) {
			((RadioButton) tabGroup.getChildAt(msg.what)).setChecked(true);
			viewPager.setCurrentItem(msg.what);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_search_new);
		context = this;
		
		// tabNames must be filled from this extra before tabWidth and buildTabs below read it.
		String searchDates = getIntent().getExtras().getString("searchDate");
		Log.i(logTag,"search  setAttribute=="+searchDates);
		
		parseSearchData(searchDates);
		
		searchBar = (RelativeLayout) findViewById(R.id.relativeLayout_search);
		clearButton = (ImageButton) findViewById(R.id.bt_clear);
		historyGrid = (GridView) findViewById(R.id.search_histroty);
		clearHistoryView = (TextView) findViewById(R.id.clear_h);
		searchButtonLayout = (LinearLayout) findViewById(R.id.right_search);
		searchInput = (EditText) findViewById(R.id.title_ed);
		historyLayout = (LinearLayout) findViewById(R.id.layout_histroty);
		resultLayout = (LinearLayout) findViewById(R.id.layout_result);
		
		//for search result
	    tabScroll = (SyncHorizontalScrollView) findViewById(R.id.mHsv);
	    viewPager = (ViewPager) findViewById(R.id.mViewPager);
	    tabGroup = (RadioGroup) findViewById(R.id.rg_nav_content);
	    navLayout = (RelativeLayout) findViewById(R.id.rl_nav);
	    navLeft = (ImageView)findViewById(R.id.iv_nav_left);
	    navRight = (ImageView)findViewById(R.id.iv_nav_right);
	    
		// 根据返回的内容判断输入的字符串，不能都是空格、换行等字符
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						Log.d(logTag,actionId+","+event);
						// Reacts to the keyboard's search action or an Enter key event. Blank
						// input only hides the clear button and is neither searched nor stored.
						if (actionId == EditorInfo.IME_ACTION_SEARCH || 
								(event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
							String word = searchInput.getText().toString();
							if (word.toString().trim().equals("")) {
								clearButton.setVisibility(View.GONE);

								return true;
							}
							// Encoding turns each newline into "%0A", which is replaced by three
							// spaces before decoding, so "a\nb" becomes "a   b"; spaces survive
							// the round trip as "+" and back.
							String cleanedWord = URLDecoder.decode(URLEncoder.encode(""+ word).toString().replace("%0A", "   "));
							if (cleanedWord.trim().equals("")) {
								Toast.makeText(context, "请输入内容", 1500).show();
							} else {
								keyword=cleanedWord;
								
								//更新fragment
								pagerAdapter.setFragments(buildFragments());
								
								
							}
							
							// The raw input goes into history, not the cleaned keyword, and this
							// happens even when the toast branch ran; a fifth entry pushes out the
							// oldest, so at most four remain.
							history.add(""+word);
							if(history.size()>4){
								history.remove(0);
							}
							

							searchInput.setFocusable(true);
							searchInput.setFocusableInTouchMode(true);
							searchInput.requestFocus();
							searchInput.requestFocusFromTouch();
							clearButton.setVisibility(View.VISIBLE);
							// Every submitted search switches to the results panel and hides the
							// soft keyboard.
							resultLayout.setVisibility(View.VISIBLE);
							historyLayout.setVisibility(View.GONE);
							InputMethodManager imm = (InputMethodManager)SearchActivity.this.
									                    getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0); 
							
							return true;
						}
						return false;
					}
				});

		searchButtonLayout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
		});
		clearHistoryView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blanks all four stored keys, which onCreate skips when reloading, then refreshes
				// the grid from the now empty list.
				history.clear(); 
				SharedPreferences sp=getSharedPreferences("search_histroty", 0);
				for(int i =0;i<4;i++){
					sp.edit().putString(""+i, "").commit();
				}
				historyAdapter.notifyDataSetChanged();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchInput.setText("");
				clearButton.setVisibility(View.GONE);
			}
		});
		
		
		//for search result tab
		//获取屏幕分辨宽度
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		try {
			// Up to five tabs share the screen width; with more tabs, each is one fifth of it and
			// the strip scrolls. Example: on a 1080 px screen, 3 tabs gives 360 px each and 8 tabs
			// gives 216 px. An empty tabNames divides by zero; the exception is caught and
			// tabWidth stays 0.
			if(tabNames.length > 5)
				tabWidth = dm.widthPixels/5;//每个tab宽度
			else
				tabWidth = dm.widthPixels/tabNames.length;//每个tab宽度
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		tabScroll.bindNavigation(navLayout, navLeft, navRight, this);
		
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    //tab
	    buildTabs();
	    //viewpager
	    fragments = buildFragments();

	    // The first fragments carry an empty keyword; setFragments replaces them on every search.
	    pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), fragments);
	    viewPager.setAdapter(pagerAdapter);
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageSelected(int position) {
			// Swiping clicks the matching RadioButton, which checks it and runs onCheckedChanged
			// below, keeping tabs and pages in step.
			if(tabGroup != null && tabGroup.getChildCount() > position){
				((RadioButton)tabGroup.getChildAt(position)).performClick();
				}
			}
		});
	    
	    tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId equals the tab index because buildTabs uses i as the id. From the
				// third tab on, the strip scrolls so the chosen tab lands where tab 2 sits. With
				// 216 px tabs, tab 4 at 864 minus tab 2 at 432 scrolls to 432, while tabs 0 and 1
				// scroll to 0.
				if(tabGroup.getChildAt(checkedId) != null){
					viewPager.setCurrentItem(checkedId);
					int left = ((RadioButton)tabGroup.getChildAt(checkedId)).getLeft();
					int pleft = 0;
					if(checkedId > 1){
						pleft = left - ((RadioButton)tabGroup.getChildAt(2)).getLeft();
					}
					tabScroll.smoothScrollTo(pleft, 0);
				}
			}
	    });
		
		SharedPreferences sp=getSharedPreferences("search_histroty", 0);
		String his0 = sp.getString("0", "");
		String his1 = sp.getString("1", "");
		String his2 = sp.getString("2", "");
		String his3 = sp.getString("3", "");
		// Key "3" is read first, so the list ends up oldest first with key "0" last, matching how
		// onDestroy writes it; blank keys are skipped.
		if(!his3.equals("")){
			history.add(his3);
		}
		if(!his2.equals("")){
			history.add(his2);
		}
		if(!his1.equals("")){
			history.add(his1);
		}
		if(!his0.equals("")){
			history.add(his0);
		}

		// The adapter shares the history list, so additions and clears appear after
		// notifyDataSetChanged.
		historyAdapter = new HistoryAdapter(history);
		historyGrid.setAdapter(historyAdapter);
		historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				historyLayout.setVisibility(View.GONE);
				resultLayout.setVisibility(View.VISIBLE);
				
				// Tapping a history entry searches for it again without adding it to history a
				// second time.
				keyword=history.get(position);
				searchInput.setText(""+keyword);
				//更新fragment
				pagerAdapter.setFragments(buildFragments());
				
			}
		});
	}
	
	/**
	 * Expects the keys sum, style, searchData (a JSON array string of objects with name and url)
	 * and postUrl, and sizes both arrays by sum. A missing key throws JSONException, which is
	 * caught, leaving only the fields set before it.
	 */
	private void parseSearchData(String searchData) {
		
		try {
			JSONObject json = new JSONObject(searchData);
			int sum = Integer.parseInt(json.getString("sum"));
			json.getString("style");
			String searchDates  = json.getString("searchData");
			postUrl = json.getString("postUrl");
			
			tabNames = new String[sum];
			tabUrls = new String[sum];
			
			JSONArray tabs = new JSONArray(searchDates);
			for (int i = 0; i < tabs.length(); i++) {
			
					JSONObject tab = tabs.getJSONObject(i);
					tabNames[i] =  tab.getString("name");
					tabUrls[i] =  tab.getString("url");
			}
					
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * 创建tab
	 */
	private void buildTabs() {
		// Rebuilds the strip: each RadioButton gets id i and width tabWidth, and the first starts
		// checked.
		tabGroup.removeAllViews();
		for (int i = 0; i < tabNames.length; i++) {
			RadioButton rb = (RadioButton)inflater.inflate(R.layout.nav_radiogroup_item, null);
			rb.setId(i);
			rb.setText(tabNames[i]);
			if(i == 0){
				rb.setChecked(true);
			}
			rb.setLayoutParams(new ViewGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			tabGroup.addView(rb);
		}
	}

	@Override
	protected void onDestroy() {
		SharedPreferences sp=getSharedPreferences("search_histroty", 0);
		// With fewer than four entries only keys 0 to size-1 are rewritten, so higher keys keep
		// their earlier values.
		for(int i =0; i<history.size();i++){
			sp.edit().putString(""+(history.size()-1-i), history.get(i)).commit(); // "0" 为最新，读取时从"3"起
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	// Back from the results panel returns to history, and back from history closes the
	    	// screen. Back is always consumed; other keys go to super.
	    	if(historyLayout.isShown()){
	    		finish();
	    	}else{
	    		historyLayout.setVisibility(View.VISIBLE);
	    		resultLayout.setVisibility(View.GONE);
	    		historyAdapter.notifyDataSetChanged();
	    	}
	    }
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
    ArrayList<Fragment> buildFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for (int i=0; i<tabNames.length; ++i) {
            SearchFragment fragment = new SearchFragment(this);
            
            Bundle args = new Bundle();
            // URLEncoder uses form encoding, so keyword "a b" yields "&keyword=a+b"; the URL
            // reaches SearchFragment as the "search_arg" argument.
            String url = tabUrls[i] + "&keyword=" + URLEncoder.encode(keyword);
            Log.i(logTag, "url="+url);
            args.putString("search_arg", url);
            fragment.setArguments(args);
            ret.add(fragment);
        }
        return ret;
    }

	/**
	 * 搜索结果的pager adapter
	 * 
	 */
	final class SearchPagerAdapter extends FragmentPagerAdapter {
	    private FragmentManager fragmentManager;
	    private ArrayList<Fragment> fragments;
	    
	    public SearchPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            fragmentManager = fm;
            this.fragments = fragments;
        }

        /**
	     * 给viewpager重新指定fragments。
	     * @param fragments 新的fragments
	     */
	    public void setFragments(ArrayList<Fragment> fragments) {
	        // Removing the attached old fragments and running the transaction at once makes
	        // FragmentPagerAdapter, which reuses attached fragments by position, call getItem for
	        // the new list.
	        if (this.fragments != null) {
	            FragmentTransaction ft = fragmentManager.beginTransaction();
	            for (Fragment f: this.fragments) {
	                if (f.isAdded()) // 结果页隐藏时 ViewPager 尚未添加这些fragment
	                    ft.remove(f);
	            }
	            ft.commit();
	            fragmentManager.executePendingTransactions();
	        }
            this.fragments = fragments;
            notifyDataSetChanged();
            
         // 发送请求加载内容
            String url = postUrl+"&keyword="+URLEncoder.encode(keyword);
            Log.i(logTag, "search show url ="+ url);
        	new StreamToStringTask(context, new AsyncCallbacks.ResultCallback() {

				@Override
				public void onResult(Object result, Object state) {
					Log.i(logTag, "result ="+ result);
					try {
						
						JSONObject json = new JSONObject(result.toString());
						int status = json.getInt("status");
						
						uiHandler.sendEmptyMessage(status);
						
					} catch (JSONException e) {
						uiHandler.sendEmptyMessage(0);
						e.printStackTrace();
					}
					
				}
				
			}).execute(url);
	    }
        
	    @Override
	    public int getItemPosition(Object object) {
	        // POSITION_NONE makes notifyDataSetChanged treat every page as changed, so all pages
	        // are rebuilt from the new list.
	        return POSITION_NONE;
	    }
	    
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	
	
	final class HistoryAdapter extends BaseAdapter {
		
		List<String> items;
		
		public HistoryAdapter(List<String> list) {
			items=list;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new TextView is built for every row; convertView is not reused.
			TextView tv=new TextView(context);
			tv.setSingleLine();
			tv.setPadding(0, 10, 10, 10);
			tv.setTextColor(Color.DKGRAY);
			tv.setText(""+items.get(position));
			return tv;
		}
		
	}
	
	

}
