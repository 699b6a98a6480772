/*
 * Shows a download manager with a music tab and a video tab, each listing the download service's
 * songs or videos. Each row shows percent progress, a button whose action depends on the item's
 * state, and a thumbnail. pageType decides which list the adapter, the stats line and the delete
 * step use. Edit mode shows check boxes and the confirm and cancel buttons, and the shared
 * selectedItems map records each row position's check state. Other code can post to the handler:
 * message 0 reloads the list and message 1 repaints it. onShow and onRelease attach and detach the
 * root view in the layout's middle region.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.appui.beans.PlayableItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.network.DownloadTask;
import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class DownloadPanel extends AppClazzBase{
	private View rootView;
	DownloadMgrService downloadService = null;
	private LayoutInflater inflater;
	private ListView listView;
	private DownloadListAdapter adapter; 
    private Button enterButton;
    private Button cancelButton;
    private TextView musicTab;
    private TextView videoTab;
    private TextView countText;
    private TextView pathText;
    /**
     * Either USE_SONG or USE_VIDEO; it must be set before refreshData so the right list is loaded.
     */
    private int pageType;
    private View flagView;
    private static final int USE_SONG = 1;
    private static final int USE_VIDEO = 2;
    /**
     * A quarter of the screen width; it is the tab indicator's width and the unit for its slide
     * offsets.
     */
    private int pageWidth;
    private CheckBox selectAllBox;
    private LinearLayout bottomLayout;
    
	 private List<SongItem> musicList = null;
	 List<PlayListItem> videoList = null;
	    /**
	     * Static, so every panel instance shares it. Keys are row positions in the current list
	     * and values are check states; entries are created only when refreshData runs in edit
	     * mode.
	     */
	    static HashMap<Integer, Boolean> selectedItems = new HashMap<Integer, Boolean>();
	    
	    private volatile boolean editMode = false;
	    
	    public DownloadPanel(AppcloudActivity activity, DownloadMgrService downloadService) {
	    	super(activity);
			this.downloadService = downloadService;
			inflater = LayoutInflater.from(activity);
			
			
			pageType = USE_SONG;
			rootView = inflater.inflate(R.layout.downloader_layout, null);
			listView = (ListView)rootView.findViewById(R.id.listview);
			
			flagView = rootView.findViewById(R.id.download_page_flag_view);
			// On a 1080px screen the indicator is 270px wide and 4px high, starting 135px from the
			// left, along the bottom of the tab bar.
			pageWidth = this.activity.getResources().getDisplayMetrics().widthPixels / 4;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pageWidth, 4);
			params.leftMargin = pageWidth / 2;
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.download_layout_page);
			flagView.setLayoutParams(params);
			
			selectAllBox = (CheckBox)rootView.findViewById(R.id.cb_select_all);
			enterButton = (Button)rootView.findViewById(R.id.btn_enter);
			cancelButton = (Button)rootView.findViewById(R.id.btn_cancel);
			musicTab = (TextView)rootView.findViewById(R.id.txt_music);
			videoTab = (TextView)rootView.findViewById(R.id.txt_video);
			countText = (TextView)rootView.findViewById(R.id.txt_number);
			pathText = (TextView)rootView.findViewById(R.id.txt_path);
			bottomLayout = (LinearLayout)rootView.findViewById(R.id.download_layout_below);
			musicTab.setBackgroundResource(R.drawable.download_selected_bg);
			
			adapter = new DownloadListAdapter();
			refreshData();
			
			selectAllBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Select-all changes only entries already in the map, so it marks exactly the
					// rows that refreshData registered for the current list. The list is repainted
					// once per entry.
					if (selectAllBox.isChecked()) { // 进行全选操作
			    		Set<?> set = selectedItems.entrySet();
			    		   for (Iterator<?> iter = set.iterator(); iter.hasNext();) {
			    		   Entry entry = (Entry) iter.next();
			    		   entry.setValue(true);
			    		   adapter.notifyDataSetChanged();
			    		  }
				    	} else {
				    		Set<?> set = selectedItems.entrySet();
				    		   for (Iterator<?> iter = set.iterator(); iter.hasNext();) {
				    		   Entry entry = (Entry) iter.next();
				    		   entry.setValue(false);
				    		   adapter.notifyDataSetChanged();
				    		  }
				    	}
				}
			});
			
			enterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(editMode){
						int deleteCount = 0;
						// A deleted item shifts the items after it down by one, so each index is
						// reduced by the number already removed. With rows 1 and 3 checked, index
						// 1 is removed first and row 3 is then read at index 2. Any exception
						// skips that entry and the loop goes on.
						for(Map.Entry<Integer, Boolean> entry : selectedItems.entrySet()){
							if(entry.getValue()){
								try {
									PlayableItem item = null;
									if(pageType == USE_SONG){
										item = downloadService.getDownloadSongs().get(entry.getKey() - deleteCount);
				    				}else if(pageType == USE_VIDEO){
										item = downloadService.getDownloadVideos().get(entry.getKey()-deleteCount);
									}
									downloadService.removeItem(item, pageType);
									// Only a non-null item counts as removed, so a row that maps
									// to no item does not shift the indices of later rows.
									if(item != null){
										deleteCount ++;	
									}
								} catch (IndexOutOfBoundsException e) {
								} catch (UnsupportedOperationException e){
								}catch(Exception e){
								}
							}
						}
						updateStats();
					}
					// The same button enters edit mode and, when already editing, deletes the
					// checked rows and then leaves edit mode, which reloads the list.
					toggleEditMode();
				}
			});
			
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
			
			musicTab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching tabs leaves edit mode directly, telling the service
					// setCancelled(false), instead of calling toggleEditMode.
					pageType = USE_SONG;
					refreshData();
					if(editMode){
						editMode = false;
						downloadService.setCancelled(editMode);
						cancelButton.setVisibility(View.GONE);
						enterButton.setVisibility(View.GONE);
						selectAllBox.setVisibility(View.GONE);
					}
					updateStats();
					TranslateAnimation slide = null;
					AnimationSet animationSet = new AnimationSet(true);
					// pageType was just set, so only one branch runs. With pageWidth 270, the
					// music tab slides the indicator from an offset of 540px back to 0, and the
					// video tab slides it from 135px to 540px. Fill-after keeps it at the end
					// position.
					if(pageType == USE_SONG){
						slide = new TranslateAnimation(pageWidth*2, 0, 0, 0); 
					}else if(pageType == USE_VIDEO){
						slide = new TranslateAnimation(pageWidth/2, pageWidth*2, 0, 0); 
					}
					animationSet.addAnimation(slide);
					animationSet.setFillBefore(true);
					animationSet.setFillAfter(true);
					animationSet.setDuration(200);
					flagView.startAnimation(animationSet);
				}
			});
			
			videoTab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pageType = USE_VIDEO;
					refreshData();
					if(editMode){
						editMode = false;
						downloadService.setCancelled(editMode);
						cancelButton.setVisibility(View.GONE);
						enterButton.setVisibility(View.GONE);
						selectAllBox.setVisibility(View.GONE);
					}
					updateStats();
					TranslateAnimation slide = null;
					AnimationSet animationSet = new AnimationSet(true);
					if(pageType == USE_SONG){
						slide = new TranslateAnimation(pageWidth*2, 0, 0, 0); 
					}else if(pageType == USE_VIDEO){
						slide = new TranslateAnimation(pageWidth/2, pageWidth*2, 0, 0); 
					}
					animationSet.addAnimation(slide);
					animationSet.setFillBefore(true);
					animationSet.setFillAfter(true);
					animationSet.setDuration(200);
					flagView.startAnimation(animationSet);
				}
			});
			
			listView.setAdapter(adapter);
			updateStats();
			imageOptions = buildImageOptions();
		}
	    
	    /**
	     * Builds a coloured HTML line with the item count and the size in MB of the current tab's
	     * list, and shows that tab's download directory.
	     */
	    private void updateStats() {
	    	String text = null;
	    	String path = null;
	    	long totalSize;
			if(pageType ==USE_SONG){
				path = CacheDirs.getCacheDir(activity, CacheDirs.downloadDir + File.separator + CacheDirs.musicDir);
				totalSize = totalSizeMb((List) musicList);
	    		text = "<font color=\"#666666\">"+musicList.size()+"首歌曲</font>" + 
	    			"<font color=\"black\">" + totalSize + "M</font>" + 
	    			"<font color=\"#666666\">(不含未下载歌曲)</font>";
	    	}else if(pageType ==USE_VIDEO){
	    		path = CacheDirs.getCacheDir(activity, CacheDirs.downloadDir + File.separator + CacheDirs.videoDir);
	    		totalSize = totalSizeMb((List) videoList);
	    		text = "<font color=\"#666666\">"+videoList.size()+"个视频</font>" + 
	    			"<font color=\"black\">" + totalSize + "M</font>" + 
	    			"<font color=\"#666666\">(不含未下载视频)</font>";
	    	}
	    	countText.setText(Html.fromHtml(text));
	    	pathText.setText("存储路径:" + path);
		}

	    /**
	     * Only items in state 0, the rows whose button plays, are counted. Integer division
	     * truncates: three items of 1572864 bytes sum to 4718592, which gives 4, not 4.5.
	     */
	    private static long totalSizeMb(List<PlayableItem> list){
	    	long sum = 0;
	    	for(PlayableItem item : list){
	    		if(item.getState() == 0){
	    			sum += item.getExpectedSize();
	    		}
	    	}
	    	return sum / (1024 * 1024);
	    }
		/**
		 * Re-reads the current tab's list from the service. In edit mode it also clears select-all
		 * and rebuilds selectedItems with one false entry per position, so the keys match the new
		 * list's size.
		 */
		private void refreshData() {
			if(pageType == USE_SONG){
	    		musicList = downloadService.getDownloadSongs();
	    		if(editMode){
	    			selectAllBox.setChecked(false);
	    			selectedItems.clear();
	    			for (int i = 0; i < musicList.size(); i++) {selectedItems.put(i, false);}
				}
	    	}else if(pageType == USE_VIDEO){
	    		videoList = downloadService.getDownloadVideos();
	    		if(editMode){
	    			selectAllBox.setChecked(false);
	    			selectedItems.clear();
	    			for (int i = 0; i < videoList.size(); i++) {selectedItems.put(i, false);}
				}
	    	}
			adapter.notifyDataSetChanged();
		}
	    
	    /**
	     * Public entry point that lets code outside the panel switch edit mode.
	     */
	    public final void onEditToggle() {
			toggleEditMode();
		}
	    
	    private void toggleEditMode() {
	    	// The service is told the new mode through setCancelled whenever edit mode flips.
	    	// refreshData then runs after the flip, so entering edit mode starts with an empty
	    	// selection.
	    	editMode = !editMode;
			downloadService.setCancelled(editMode);
			refreshData();
			if(editMode){
				cancelButton.setVisibility(View.VISIBLE);
				enterButton.setVisibility(View.VISIBLE);
				selectAllBox.setVisibility(View.VISIBLE);
				// The bottom bar is hidden while the edit controls show, and restored when they
				// hide.
				bottomLayout.setVisibility(View.GONE);
			}else{
				cancelButton.setVisibility(View.GONE);
				enterButton.setVisibility(View.GONE);
				selectAllBox.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}
	    public final class DownloadListAdapter extends BaseAdapter{

			//首先在这个方法中获取传递过来的列表，然后得到每一项值，
			//再返回给系统一个View的对象,这用方法是适应原生的布局，或者是自定义的布局
			@Override
			public final View getView(final int position, View convertView, ViewGroup parent) {
				final ViewHolder holder;
				if(convertView==null){
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.download_mgr_item, null);
					holder.titleText = (TextView)convertView.findViewById(R.id.download_item_tv);
					holder.checkBox = (CheckBox)convertView.findViewById(R.id.download_item_cb);
					holder.progressBar = (ProgressBar)convertView.findViewById(R.id.download_progressBar1);
					holder.actionButton = (Button)convertView.findViewById(R.id.download_btn_control);
					holder.checkLayout = (LinearLayout)convertView.findViewById(R.id.download_layout_checkbox);
					holder.nameText = (TextView)convertView.findViewById(R.id.download_item_name);
					holder.thumbImage = (ImageView)convertView.findViewById(R.id.download_item_img);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
				PlayableItem item = null;
				if(pageType == USE_SONG){
					item = musicList.get(position);
	    		}else if(pageType == USE_VIDEO){
	    			item = videoList.get(position);
				}
				
				// Uses long arithmetic and truncates: 512 of 2048 bytes gives "25%". An expected
				// size of 0 leaves "0%", which avoids dividing by zero.
				String percentText = "0%";
				if(item.getExpectedSize() != 0){
					long percent = (item.getFileSize() * 100 / item.getExpectedSize());
					percentText = percent + "%";
				}
				holder.titleText.setText(percentText);
				holder.progressBar.setMax((int)item.getExpectedSize());
				holder.progressBar.setProgress((int)item.getFileSize());		
				final int action = item.getState();
				// State 0 shows play, 1 shows continue, 2 shows cancel, and 3 marks the row as
				// failed and offers continue.
				switch (action) {
				case 0:
					holder.actionButton.setText(R.string.download_play);
					break;
				case 1:
					holder.actionButton.setText(R.string.download_go_on);
					break;
				case 2:
					holder.actionButton.setText(R.string.download_cancel);
					break;
				case 3:
					holder.titleText.setText(percentText + "(下载失败)");
					holder.actionButton.setText(R.string.download_go_on);
					break;
				}
	    		holder.nameText.setText(item.getTitle() + "\n" + item.getArtist());
	    		if(editMode){
	    			boolean v = false;
	    			try {
	    				// A missing entry unboxes null and throws; the catch leaves the box
	    				// unchecked.
	    				v = selectedItems.get(position);
	    			} catch (Exception e) {
					}
	    			// A recycled row still carries the listener from its earlier position. It is
	    			// removed before setChecked so that this value is not written under that old
	    			// position.
	    			holder.checkBox.setOnCheckedChangeListener(null);
	    			holder.checkBox.setChecked(v);
	    		}
	    		holder.checkLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
	    		
	    		String imageUrl = null;
	    		//设置监听
	    		if(pageType == USE_SONG){
	    			final SongItem songItem = (SongItem) item;
	    			imageUrl = songItem.imageUrl;
					holder.checkLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// toggle also fires the check box listener registered below, so the
							// same value is written to the map twice.
							holder.checkBox.toggle();
							selectedItems.put(position, holder.checkBox.isChecked());
						}
					});
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    				@Override
	    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    					selectedItems.put(position, isChecked);				}
	    			});
					holder.actionButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// action was captured when the row was bound, so the button acts on
							// the state shown when the row was last drawn, not on the item's
							// current state.
							switch (action) {
							case 0:									
																		// Plays a finished song by dispatching its file name
																		// with its local path, adding it to the play list,
																		// saving the list and playing position 0.
																		String curUrl = songItem.getFileName();
																		String localPath = songItem.getLocalPath();
																		
																		if(curUrl!=null){
																			activity.schemaProcessor.dispatch(curUrl, localPath);
																		}
																		PlayListManager.getInstance().addEntry(songItem, true);
																		PlayListManager.getInstance().savePlaylist(PlayListManager.getInstance().getPlaylist());
																		activity.apiManager.audio.playPos(0);
																	
									break;
							case 1:
								activity.apiManager.download.download(songItem, true, USE_SONG);
								break;
							case 2:
								DownloadTask task = downloadService.findTask(songItem);
								if(task != null){
									downloadService.cancelTask(task);
								}
								break;
							case 3:
								activity.apiManager.download.download(songItem, true, USE_SONG);
								break;
							}
						}
					});
	    		}else if(pageType == USE_VIDEO){
	    			final PlayListItem playListItem = (PlayListItem) item;
	    			imageUrl = playListItem.getAlbum();
					holder.checkLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							holder.checkBox.toggle();
							selectedItems.put(position, holder.checkBox.isChecked());
						}
					});
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							selectedItems.put(position, isChecked);
						}
					});
					holder.actionButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (action) {
							case 0:
								Intent intent = new Intent(activity, VideoPlayerActivity.class);
								// The service's video list must really be an ArrayList, or this
								// cast throws ClassCastException.
								ArrayList<PlayListItem> listItem = (ArrayList<PlayListItem>) videoList;
								intent.putParcelableArrayListExtra("play_list", listItem);
								// The player gets the whole video list and starts at this row's
								// position.
								intent.putExtra("play_id", position);
								activity.startActivity(intent);
								activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								break;
							case 1:
								activity.apiManager.download.download(playListItem, true, USE_VIDEO);
								break;
							case 2:
								DownloadTask task = downloadService.findTask(playListItem);
								if(task != null){
									downloadService.cancelTask(task);
								}
								break;
							case 3:
								activity.apiManager.download.download(playListItem, true, USE_VIDEO);
								break;
							}
						}
					});
	    		}
	    		
	    		//显示图像
				holder.thumbImage.setImageResource(R.drawable.icon);
				// The placeholder is set first so that a recycled row does not keep the previous
				// thumbnail while loading or when the URL is empty.
				if (imageUrl != null && !"".equals(imageUrl) ) {					
				   ImageLoader.getInstance().displayImage( imageUrl, holder.thumbImage,imageOptions);
				}
				return convertView;
			}
			
			//获得列表当中的项的个数
			@Override
			public final int getCount() {
				// A list that has not been loaded yet counts as empty, so the ListView can bind
				// before the first refresh.
				int size = 0;
				if(pageType == USE_SONG){
					if(musicList != null) {size = musicList.size();}
				}else if(pageType == USE_VIDEO){
					if(videoList != null){size = videoList.size(); }
				}
				return size;
			}

			@Override
			public final Object getItem(int position) {
				Object item = null;
				if(pageType == USE_SONG){
					if(musicList != null){ item = musicList.get(position);}
				}else if(pageType == USE_VIDEO){
					if(videoList != null) {item = videoList.get(position);}
				}
				return item;
			}
			
			@Override
			public final long getItemId(int position) {
				return position;
			}
		}

		@Override
		public final Handler getHandler() {
			return handler;
		}

		private Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					refreshData();
					break;
				case 1:
					// While editing, progress repaints are skipped; message 0 still reloads the
					// list and, in edit mode, clears the selection.
					if(!editMode){
						adapter.notifyDataSetChanged();
					}
					break;
				}
			};
		};
		
		final static class ViewHolder{
			TextView titleText;
			ProgressBar progressBar;
			CheckBox checkBox;
			Button actionButton;
			LinearLayout checkLayout;
			TextView nameText;
			ImageView thumbImage;
		}

		@Override
		public final void onShow() {
			this.activity.appLayout.addViewToRegion(AppLayoutView.middleTag,
					-1, rootView);
		}

		@Override
		public final void onRelease() {
			handler.removeMessages(0);
			handler.removeMessages(1);
			// After release getHandler returns null, so callers that post later must check for
			// null.
			handler = null;
			this.activity.appLayout.removeViewFromRegion(AppLayoutView.middleTag, rootView);
		}
		
		private DisplayImageOptions imageOptions;
		
		/**
		 * Built only once, under the panel's lock, with a placeholder icon, memory and disk
		 * caching, and RGB_565 bitmaps at 2 bytes per pixel.
		 */
		private DisplayImageOptions buildImageOptions() {
			synchronized (this) {
				if(imageOptions == null){
					imageOptions = new DisplayImageOptions
				    		.Builder()
				    		.showImageOnLoading(R.drawable.icon)
				    		.cacheInMemory(true)
				    		.cacheOnDisk(true)
				    		.bitmapConfig(Bitmap.Config.RGB_565)
				    		.build();
				}
				return imageOptions;
			}
		}	
}
