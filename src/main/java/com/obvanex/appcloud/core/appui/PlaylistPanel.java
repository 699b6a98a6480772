/*
 * Builds a playlist panel that lists PlayListManager's active songs; it is inflated once and then
 * reused. The adapter highlights the row whose position equals the audio API's current id. Tapping
 * a row asks the audio API to play that position. The clear button empties the list and rebinds
 * it. refresh() rereads the current id so the highlight follows playback.
 */
package com.obvanex.appcloud.core.appui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.multimedia.PlayListManager;

import java.util.List;

/**
 * 播放列表
 * 
 */
public final class PlaylistPanel extends AppClazzBase {

	private PlaylistAdapter adapter;
	private ListView listView;

	private LinearLayout playlistView;

	public PlaylistPanel(AppcloudActivity context) {
		super(context);
	}

	/**
	 * Does nothing until getPanelView has created the adapter; invalidating makes the list rebuild
	 * its rows so the new highlight shows.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.setSelected(activity.apiManager.audio.getCurrentId());
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Later calls return the cached panel, so the listeners and the adapter are set up only once.
	 */
	public View getPanelView() {
		if (playlistView != null) {
			return playlistView;
		}

		playlistView = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.layout_playlist, null);

		playlistView.findViewById(R.id.btn_close);

		Button clear = (Button) playlistView.findViewById(R.id.btn_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlayListManager.getInstance().clearList(true);
				// After clearing, the adapter gets the list from getActiveList again and redraws
				// through setSongs.
				adapter.setSongs(PlayListManager.getInstance().getActiveList());
			}
		});

		listView = (ListView) playlistView.findViewById(R.id.listview);
		adapter = new PlaylistAdapter();
		adapter.setSongs(PlayListManager.getInstance().getActiveList());
		adapter.setSelected(activity.apiManager.audio.getCurrentId());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The tapped row's index is used directly as the play position.
				activity.apiManager.audio.playPos(index);
			}
		});
		// Scrolls the list to the audio API's current play position.
		listView.setSelection(activity.apiManager.audio.getPlayPosition());

		return playlistView;
	}

	public final class PlaylistAdapter extends BaseAdapter {
		private List<SongItem> songs;
		/**
		 * Row position to highlight, compared with each row's position in getView. setSelected
		 * does not redraw, so callers notify afterwards.
		 */
		private int selected = 0;

		public void setSongs(List<SongItem> songs) {
			this.songs = songs;
			// Notifies the list so it queries getCount again and rebinds its rows.
			super.notifyDataSetChanged();
		}

		public void setSelected(int selected) {
			this.selected = selected;
		}

		@Override
		public int getCount() {
			// A null song list shows as an empty list.
			return songs == null ? 0 : songs.size();
		}

		@Override
		public Object getItem(int position) {
			return songs == null ? null : songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is passed in, and its child
			// views are cached in a ViewHolder tag to avoid repeated lookups.
			if (convertView == null) {
				convertView = (RelativeLayout) LayoutInflater.from(activity)
						.inflate(R.layout.playlist_item, null);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.singerView = (TextView) convertView.findViewById(R.id.tv_singer);
				holder.indexView = (TextView) convertView.findViewById(R.id.tv_index);
				holder.stateView = (TextView) convertView.findViewById(R.id.tv_download_state);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SongItem songItem = songs.get(position);
			holder.nameView.setText(songItem.getTitle());
			holder.singerView.setText(songItem.getArtist());
			// Numbering shown is one-based, so position 0 displays "1".
			holder.indexView.setText("" + (position + 1));
			if (songItem.isDownloaded(activity)) {
				holder.stateView.setText(R.string.already_loaded_playlist);
			} else {
				holder.stateView.setText("");
			}

			// The selected row gets the highlight color on three text views and every other row
			// gets white. Both branches set colors because a recycled row keeps the colors from
			// its previous use.
			if (position==selected) {
				holder.nameView.setTextColor(0xff69bfa2);
				holder.singerView.setTextColor(0xff69bfa2);
				holder.indexView.setTextColor(0xff69bfa2);
			} else {
				holder.nameView.setTextColor(0xffffffff);
				holder.singerView.setTextColor(0xffffffff);
				holder.indexView.setTextColor(0xffffffff);
			}

			Log.i("playlist", "select pos：" + selected);
			return convertView;
		}

		final class ViewHolder {
			TextView nameView;
			TextView singerView;
			TextView indexView;
			TextView stateView;
		}
	}

}
