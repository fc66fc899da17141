/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static helpers without binding to the service. The most recently loaded or expanded playlist
 * sits in a static field. Expanding and saving act on whatever that field holds, so a load or
 * setCurrentPlaylist must have filled it first. Cancel intents are acted on in onStartCommand, on
 * the calling thread, which marks the busy file or expander so the worker can report a CANCELLED
 * status afterwards.
 */
package com.dorvavex.nzsarki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457486_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from the same getActionPrefix string, which is a
	 * constant return and so is usable in these static initializers.
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.dorvavex.nzsarki.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dorvavex.nzsarki.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvavex.nzsarki.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavex.nzsarki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavex.nzsarki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvavex.nzsarki.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavex.nzsarki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavex.nzsarki.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvavex.nzsarki.PlaylistManager.extra.STATUS";
	/**
	 * Created in onCreate, so it is ready before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by the worker thread, and read and marked CANCELLED from onStartCommand and
	 * onDestroy on the main thread; volatile keeps those writes visible across threads.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent. Nothing shown clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio457486_PlaylistManager() {

		super("Audio457486_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit. Without this extra,
	 * onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context contextFrom, String filename) {

		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, contextFrom, Audio457486_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when reading is cancelled, ends FAILED, is too old, or throws. STALE, NOT_FOUND
	 * and ERROR_LOADING are set here, but a cancelled or FAILED read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist loadedPlaylist = null;
		PlaylistStatus statusIfFail = null;

		this.playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {

			try {

				// The time is taken before reading, so age is measured against when the load
				// started.
				long now = System.currentTimeMillis();
				this.playlistFile.read(this, filename);

				// Only use the playlist if reading it wasn't cancelled
				// or failed, and its age is within bounds.

				if (!playlistFile.isCancelled()) {

					if (!(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {

						long playlistAge = now - playlistFile.timestamp;

						// Example: with the 86,400,000 ms default, a file stamped 7,200,000 ms ago
						// loads as FRESH. A timestamp in the future gives a negative age and is
						// rejected unless maxAgeMillis is 0 or less.
						if (maxAgeMillis <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {

							loadedPlaylist = new Playlist(playlistFile, this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends the LOADED
							// broadcast.
							AudioService.playlistLoaded(loadedPlaylist);
						} else
							setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException e1) {
				
				// A missing file is kept apart from other I/O errors, so receivers can tell a
				// first run from a broken file.
				statusIfFail = PlaylistStatus.NOT_FOUND;
			} catch (IOException e1) {
				
				e1.printStackTrace();
				statusIfFail = PlaylistStatus.ERROR_LOADING;
			}

			if (statusIfFail != null)
				setStatus(statusIfFail);

		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status from shared preferences rather than from an instance, so it works from any
	 * component even when the service isn't running. The stored name must match a PlaylistStatus
	 * constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must stay identical to the one used in setStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorvavex.nzsarki.Audio457486.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static public String getActionPrefix() {

		return "com.dorvavex.nzsarki.Audio457486.PlaylistManager.";
	}

	/**
	 * Lets callers seed the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to an app-private file. On success it sets SAVED and broadcasts the
	 * filename; an invalid argument or any I/O failure sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null) {

				DataOutputStream dataOutputStream = null;

				try {

					// WRITING is set before the file is opened, so a cancel arriving during the
					// open already sees a busy write.
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;

					try {

						dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(dataOutputStream);
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
					} catch (IOException e) {

						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
						// The exception is rethrown after marking FAILED so that the outer catch
						// sets ERROR_SAVING and broadcasts the error.
						throw e;
					} finally {

						// Flush and close run even after a failed write, and close even after a
						// failed flush; if they throw, the outer catch reports the error.
						if (dataOutputStream != null) {

							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}

					// Reached only when write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first and then the persisted copy. commit writes synchronously, so
	 * getStatus from other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.dorvavex.nzsarki.Audio457486.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name with the error, so callers must call setStatus before this to
	 * report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Static polling helpers that read the persisted status, so they reflect whichever step last
	 * called setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels only work that is actually in progress: a file in READING or WRITING, or an expander
	 * that is STARTED or EXPANDING.
	 */
	@Override
	public void onDestroy() {

		// If we're being killed while a playlist file or expander is busy,
		// cancel it so that call can exit.

		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING)) {

			// Skipped while the status is SAVING, so destruction never marks an in-progress save
			// as cancelled here; only onStartCommand's cancel can do that.
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.STARTED ||
				playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING))

			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Dispatches on the action; a null intent or a null action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action;

		if (intent != null && (action = intent.getAction()) != null) {

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// LOADING is set before any validation, so isLoadingOrExpanding reports true as
				// soon as the request starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback is 24 hours (86,400,000 ms) when the extra is absent;
				// createLoadIntent always supplies 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation can come from the flag, the file or the expander, and any of
					// them overrides a successful load.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))

						// We may have been cancelled during the above call
						// to loadPlaylist.

					{

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {

						// The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, or
						// a still-LOADING cancelled or failed read apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (loadedPlaylist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist get the new one.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToBeExpanded = currentPlaylist;
				// The id is captured up front so that every error broadcast below can name the
				// playlist, or carry null if there was none.
				String playlistToBeExpandedId = (playlistToBeExpanded != null) ? playlistToBeExpanded.id : null;
				Playlist expandedPlaylist = null;

				if (playlistToBeExpanded == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
				} else {

					// Resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that isn't found, so callers must
					// supply all four.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveExpandedPlaylist;

					// An empty filename disables saving. A null filename with the save flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					if ("".equals(filename))
						saveExpandedPlaylist = false;
					else
						saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
					} else if (playlistToBeExpanded != null) {

						Resources resources = getResources();

						if (resources != null) {

							// The expander takes the source playlist's id and name; its title,
							// author, description and artwork are copied just below.
							playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);

							if (playlistExpander != null) {

								String[] trackUrlStringArray = resources.getStringArray(playlistFilesResId);
								String[] titleStringArray = resources.getStringArray(titlesResId);
								String[] descriptionStringArray = resources.getStringArray(descriptionsResId);
								String[] typeOfTrackStringArray = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlistToBeExpanded.title;
								playlistExpander.author = playlistToBeExpanded.author;
								playlistExpander.description = playlistToBeExpanded.description;
								playlistExpander.artworkUrl = playlistToBeExpanded.artworkUrl;
								// Expands using the four resource arrays as parallel lists of url,
								// title, description and type, then builds the resulting playlist.
								expandedPlaylist = playlistExpander.expand(trackUrlStringArray, titleStringArray, descriptionStringArray, typeOfTrackStringArray).build();
							}
						}
					}

					// A cancel during expansion wins over a built result, so a partly expanded
					// playlist is never published.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {

						// We may have been told to cancel during expansion.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpandedId);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist, and only afterwards is
						// currentPlaylist replaced by the expanded one.
						AudioService.playlistExpanded(playlistToBeExpanded);
						Intent broadcastIntent = new Intent();

						if (expandedPlaylist != null) {

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or an error, and the status moves on to SAVING.
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, filename);
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToBeExpandedId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand.

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, so a cancel takes effect while the worker is
	 * still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			// Stop any playlist file or expander work in progress.

			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stopping the service leads to onDestroy, which cancels the busy expander again if it
			// is still STARTED or EXPANDING.
			stopSelf();
		}

		// super still queues the intent, so the cancel intent also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
