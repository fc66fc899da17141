package com.dorvavex.nzsarki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The app's screen: lists the playlist that Audio457486_PlaylistManager loads or expands, shows a
 * track's info in dialog 2 (dialog 3 while it is fetched), and downloads or deletes a track through
 * AudioCacheService.
 */
public class Audio457486 extends Activity {

	/**
	 * Passed to the playlist manager both to load from and, after an expand, to save to.
	 */
	static final String PLAYLIST_FILENAME = "audio457486.playlist";
	/**
	 * Made the cache service's current file each time the service connects.
	 */
	static final String CACHE_FILENAME = "audio457486.cache";

	/**
	 * The track-info fields that fillTextViews puts into dialog 2's view. An empty field hides its
	 * row.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * True from just before dialog 2 is shown until it is dismissed.
	 */
	boolean showingTrackInfo;
	/** The last 7.html page that was not in the expected form, kept by Audio457486TrackListener. */
	volatile String lastBad7Html;
	/** The track whose info is being fetched; null once it is shown or the lookup is abandoned. */
	private volatile AudioItem lookupItem;
	/** The view dialog 2 shows, and the preview that is its title. */
	private View currentView;
	private String preview;
	private DetachingRecyclerView playlistView;
	private AudioItem menuItem;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Nothing saved yet: this screen's playlist is made from its string arrays.
				Audio457486_PlaylistManager.setCurrentPlaylist(new Playlist("audio457486", getString(R.string.app_name)));
				// The four arrays are expanded into the new playlist. SAVE_AFTER_EXPANDING has it
				// written under PLAYLIST_FILENAME.
				Intent expand = new Intent("com.dorvavex.nzsarki.Audio457486.PlaylistManager.action.EXPAND", null, Audio457486.this, Audio457486_PlaylistManager.class);
				expand.putExtra("com.dorvavex.nzsarki.PlaylistManager.extra.FILES_RES_ID", R.array.audio457486_track_urls);
				expand.putExtra("com.dorvavex.nzsarki.PlaylistManager.extra.TITLES_RES_ID", R.array.audio457486_track_titles);
				expand.putExtra("com.dorvavex.nzsarki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio457486_track_descriptions);
				expand.putExtra("com.dorvavex.nzsarki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio457486_track_types);
				expand.putExtra("com.dorvavex.nzsarki.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				expand.putExtra("com.dorvavex.nzsarki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else if ("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
					|| "com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Load and expand both leave the result as the manager's current playlist, so one
				// path shows either.
				showPlaylist(Audio457486_PlaylistManager.getCurrentPlaylist());
			} else if ("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.ERROR".equals(action)) {

				Toast.makeText(Audio457486.this, getString(R.string.playlist_error, intent.getStringExtra("com.dorvavex.nzsarki.PlaylistManager.extra.STATUS")), Toast.LENGTH_LONG).show();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {

			((LocalServiceBinder<AudioCacheService>) binder).getService().setCurrentFile(CACHE_FILENAME, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio457486);
		playlistView = findViewById(R.id.playlist);
		playlistView.setLayoutManager(new LinearLayoutManager(this));

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.dorvavex.nzsarki.Audio457486.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so the broadcast that answers it cannot arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audio457486_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {

		// Undoes onCreate's registration and binding.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(final Playlist playlist) {

		playlistView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

				View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
				// Each row gets a context menu. onCreateContextMenu finds the row's track through
				// the tag set in onBindViewHolder.
				registerForContextMenu(view);
				return new RecyclerView.ViewHolder(view) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

				final AudioItem item = playlist.items.get(position);
				((TextView) holder.itemView).setText(item.title);
				// Set on every bind, since recycled views change rows.
				holder.itemView.setTag(item);
				holder.itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						lookUpTrackInfo(item);
					}
				});
			}

			@Override
			public int getItemCount() {

				return playlist.items.size();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		// Holds the long-pressed track until onContextItemSelected. The ids 1 and 2 must match the
		// check made there.
		menuItem = (AudioItem) view.getTag();
		menu.add(0, 1, 0, R.string.download);
		menu.add(0, 2, 1, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent = new Intent(this, AudioCacheService.class);
		// Any id but 1 deletes.
		intent.setAction((item.getItemId() == 1) ? "com.dorvavex.nzsarki.AudioCache.action.DOWNLOAD" : "com.dorvavex.nzsarki.AudioCache.action.DELETE");
		intent.putExtra("com.dorvavex.nzsarki.extra.FROM_URI", menuItem.url);
		startService(intent);
		return true;
	}

	/**
	 * Opens dialog 3 and looks the track up off the main thread: a Shoutcast stream's 7.html page,
	 * or a file's tags.
	 */
	void lookUpTrackInfo(final AudioItem item) {

		// Set before the thread starts. A newer lookup or a cancel replaces it, and runForLookup
		// then drops this lookup's result.
		lookupItem = item;
		showDialog(3);
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (AudioItem.TYPE_SHOUTCAST.equals(item.type))
					fetch7Html(item, new Audio457486TrackListener(Audio457486.this, item));
				else
					readTags(item, new Audio457486TrackInfoCallback(Audio457486.this, item));
			}
		}).start();
	}

	/**
	 * The page's body is listeners,status,peak,max,unique,bitrate,song title. A page with fewer
	 * fields gives STATUS_NOT_7_HTML, one whose figures are not numbers STATUS_BAD_FIGURES.
	 */
	private void fetch7Html(AudioItem item, TrackListener listener) {

		StringBuilder html = new StringBuilder();

		try {

			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(item.url), "/7.html").openConnection();
			// Shoutcast servers give 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			try (InputStream in = connection.getInputStream()) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for (String line; (line = reader.readLine()) != null; )
					html.append(line).append('\n');
			} finally {

				connection.disconnect();
			}
		} catch (IOException e) {

			// Shown only if this lookup is still the current one.
			runForLookup(item, new Audio457486UnableToGetInfoTask(this));
			return;
		}

		// Drops everything up to the body tag and from its end tag on, ignoring case and line
		// breaks. The limit of 7 keeps commas in the title: "3,1,10,32,5,128,A, B" gives the title
		// "A, B".
		String[] fields = html.toString().replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim().split(",", 7);
		MediaResult result = null;

		if (fields.length < 7) {

			listener.onStatus(html.toString(), MediaResult.STATUS_NOT_7_HTML);
		} else {

			try {

				result = new MediaResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
						Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			} catch (NumberFormatException e) {

				// Any non-number among the six figures lands here.
				listener.onStatus(html.toString(), MediaResult.STATUS_BAD_FIGURES);
			}
		}

		// Null after either status, the parsed figures otherwise.
		listener.onResult(result);
	}

	/**
	 * Tags that cannot be read give the callback no metadata.
	 */
	private void readTags(AudioItem item, final TrackInfoCallback callback) {

		TrackMetadata metadata = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {

			// The empty header map adds no request headers.
			retriever.setDataSource(item.url, new HashMap<String, String>());
			metadata = new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {

			// Any runtime failure leaves metadata null. The callback still runs below.
			e.printStackTrace();
		} finally {

			try {

				// Freed whether or not the tags were read.
				retriever.release();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		final TrackMetadata result = metadata;

		runForLookup(item, new Runnable() {

			@Override
			public void run() {

				callback.onTrackInfo(result);
			}
		});
	}

	/**
	 * Runs task on the main thread, unless the lookup of item was abandoned meanwhile.
	 */
	private void runForLookup(final AudioItem item, final Runnable task) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// This runs on the main thread, where a click or a cancel also changes lookupItem,
				// so the check and the clear cannot interleave with them. Clearing it lets only
				// one task run per lookup.
				if (lookupItem == item) {

					lookupItem = null;
					task.run();
				}
			}
		});
	}

	/**
	 * Brings a stream lookup's result to the main thread: with a result, its song title and
	 * figures in dialog 2; with none, the item's title and description only.
	 */
	static void showTrackInfo(final Audio457486 owner, final AudioItem item, final MediaResult result) {

		// With no result, the task shows only the item's title and description.
		owner.runForLookup(item, (result == null) ? new Audio457486ShowTrackInfoTask(owner, item) : new Runnable() {

			@Override
			public void run() {

				// Removed rather than dismissed, so the next lookup builds dialog 3 anew.
				owner.removeDialog(3);
				// A new view per lookup, because dialog 2 is rebuilt from currentView each time it
				// opens.
				owner.setCurrentView();
				owner.trackInfoTitle = result.songTitle;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = owner.getString(R.string.track_info_shoutcast, result.listeners, result.peak, result.max, result.unique, result.bitrate);
				owner.trackInfoDescription = item.description;
				owner.fillTextViews();
				owner.showingTrackInfo = true;
				// Must follow the fields being set. With the artist empty here, the preview is the
				// song title alone.
				owner.capturePreview();
				owner.showDialog(2);
			}
		});
	}

	/**
	 * Makes a fresh track-info view; dialog 2 shows the view that is current when it opens.
	 */
	void setCurrentView() {

		currentView = getLayoutInflater().inflate(R.layout.audio457486_track_info, null);
	}

	/**
	 * Captures the one-line preview that dialog 2 has as its title, from the track-info fields.
	 */
	void capturePreview() {

		// Artist "A" and title "B" give "A - B". An empty artist gives "B".
		preview = TextUtils.isEmpty(trackInfoArtist) ? trackInfoTitle : trackInfoArtist + " - " + trackInfoTitle;
	}

	/**
	 * Puts the track-info fields into the current view, hiding each row whose text is empty.
	 */
	void fillTextViews() {

		fillTextView(R.id.track_info_title, trackInfoTitle, 0);
		fillTextView(R.id.track_info_artist, trackInfoArtist, R.string.track_info_artist);
		fillTextView(R.id.track_info_album, trackInfoAlbum, R.string.track_info_album);
		fillTextView(R.id.track_info_year, trackInfoYear, R.string.track_info_year);
		fillTextView(R.id.track_info_shoutcast, trackInfoShoutcast, 0);
		fillTextView(R.id.track_info_description, trackInfoDescription, 0);
	}

	private void fillTextView(int id, String text, int formatResId) {

		TextView textView = currentView.findViewById(id);
		// Id 0 shows the text as it is. An empty text is never formatted, so a hidden row gets no
		// label.
		textView.setText((formatResId == 0 || TextUtils.isEmpty(text)) ? text : getString(formatResId, text));
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == 2) {

			// OK, or any other way of closing it, ends the track info; the next one is made anew.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(preview).setView(currentView).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {

					showingTrackInfo = false;
					// Without removing it, showDialog(2) would reuse the old dialog and never read
					// the new preview and view.
					removeDialog(2);
				}
			});
			return dialog;
		} else if (id == 3) {

			// Cancelling it abandons the lookup: its result is dropped.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.fetching_track_info));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {

					// runForLookup then drops whatever result arrives.
					lookupItem = null;
					removeDialog(3);
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}
}
