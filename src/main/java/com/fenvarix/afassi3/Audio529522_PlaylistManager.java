/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus in a field and in a
 * private preferences file, so other components can poll progress through readStatus and the is
 * helpers without binding. A loaded or expanded playlist is kept in the static currentPlaylist.
 * That playlist is the source for both save and expand requests, so a load must have succeeded
 * before either can do anything. Cancel intents act at once in onStartCommand on the main thread
 * by flagging the shared loader and builder, and the worker checks those flags after each step.
 */
package com.fenvarix.afassi3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529522_PlaylistManager extends IntentService {
	// A flag indicating whether the playlist loading operation or playlist expansion operation was cancelled
	private volatile boolean cancelled; 

	// The last status reported by the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
	 * request cancellation of the load or save running on the worker thread; volatile makes each
	 * replacement visible across threads.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Builder of the expanded playlist, kept in a field for the same cross-thread cancellation.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Static so it outlives each service instance, since an IntentService stops itself once its
	 * queue is empty; it is set only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 
	
	private LocalBroadcastManager broadcastManager;
	
	
	// Unique action strings
	private static final String actionPrefix = "com.fenvarix.afassi3.Audio529522.PlaylistManager.";
	/**
	 * Receivers tell failure kinds apart by the status extra, not by separate actions.
	 */
	private static final String actionNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String actionLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String actionError = actionPrefix + "broadcast.ERROR";
	private static final String actionExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String actionSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Requests handled by onHandleIntent; the cancel action is also examined in onStartCommand
	 * before it is queued.
	 */
	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	
	// Preferences file name
	private static final String prefsFileName = actionPrefix.substring(0, actionPrefix.length()-1);

	// Preferences key of the persisted status
	private static final String statusKey = "STATUS";
	
	public static String getActionPrefix() {
		return actionPrefix;
	}

	// Prefix of the intent extras
	private static final String extraPrefix = "com.fenvarix.afassi3.PlaylistManager.extra.";

	// Status broadcast extras
	public static final String extraStatus = extraPrefix + "STATUS";
	public static final String extraFileName = extraPrefix + "FILENAME";
	public static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
	public static final String extraMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
	public static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
	public static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
	public static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
	
	/**
	 * Read only for expand requests, and it takes effect only together with a file name in
	 * extraFileName.
	 */
	public static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";

	/**
	 * Returns UNKNOWN while the preferences file holds no status yet, for example before the
	 * service has ever run; otherwise it parses the enum name stored by writeStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(prefsFileName, MODE_PRIVATE);
		return settings != null && settings.contains(statusKey)
				? PlaylistStatus.valueOf(settings.getString(statusKey, PlaylistStatus.UNKNOWN.name())) : status;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	/**
	 * Returns an Intent that can be passed to startService in order to load a playlist
	 */
	static Intent createLoadIntent(Context context, String uri) {

		// An explicit component, so the request always reaches this service, which reads the path
		// from extraFileName.
		Intent intent = new Intent(actionLoad, null, context, Audio529522_PlaylistManager.class);
		intent.putExtra(extraFileName, uri);
		// A maximum age of 0 milliseconds disables the staleness check of the loaded playlist
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return intent;
	}

	public Audio529522_PlaylistManager() {
		super("Audio529522_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the service only becomes a usable
		// Context once it is attached.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the playlist download/parse operation before shutting down the service
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is the object that is writing the file, so it is not
			// flagged; any other pending or running load is asked to stop.
			if (playlistLoader != null) {
				if (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING || playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
				}
			}
		}
		// An expansion is cancelled whatever the status is, but only if it has not finished yet.
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
					playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private void writeStatus(String key, PlaylistStatus status) {

		// commit writes synchronously, so the status is on disk before the next step or broadcast,
		// and a component polling readStatus sees it.
		SharedPreferences settings = getSharedPreferences(prefsFileName, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field used in broadcasts and the persisted
	 * copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(statusKey, status);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled; for the first
	 * three it writes STALE, NOT_FOUND or ERROR_LOADING, while after a cancellation it writes
	 * nothing and leaves the decision to the caller.
	 */
	private Playlist loadPlaylist(String uri, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus statusToWrite;
			try {
				// Taken before loading so that the parse time does not add to the playlist's age.
				long nowMilliSecs = System.currentTimeMillis();

				// Load and parse the playlist
				playlistLoader.load(this, uri);

				if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.State.CANCELLED) {
					long playlistAgeMilliSecs = nowMilliSecs - playlistLoader.timestampMillis;
					// A max age of 0 skips the check, and a negative age means the timestamp lies
					// in the future. Example: with the one-day default of 86,400,000 ms, a
					// playlist stamped two days earlier has age 172,800,000 and is reported STALE.
					if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} 
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist); 
				}
				return playlist;
			}
			catch (FileNotFoundException exc) {
				statusToWrite = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException exc) {
				exc.printStackTrace();
				statusToWrite = PlaylistStatus.ERROR_LOADING;
			}
			// Write the status of the Audio529522_PlaylistManager service to a persistent store
			setStatus(statusToWrite);
		}
		return playlist;
	}
	
	// Saves (serializes) the given playlist file to the file with the given name
	private void savePlaylist(Playlist playlist, String fileName) {

		// Missing inputs fail at once with ERROR_SAVING and an error broadcast that carries the
		// name, which may be null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader with one that wraps the playlist, so a later cancel or
		// onDestroy acts on this save object; onDestroy leaves it alone while the status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String uri = intent.getStringExtra(extraFileName);
				// When the extra is absent, playlists older than one day count as stale;
				// createLoadIntent passes 0 to turn this check off.
				long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMillisecs, DateUtils.DAY_IN_MILLIS);

				// If the file name is null or empty, write an error loading status and return
				if (uri == null || "".equals(uri)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(uri, null);
					return;
				}
				
				// Cancellation is checked only after loading, because loadPlaylist returns null
				// without a status when cancelled; a cancel from onStartCommand replaces whatever
				// status it wrote.
				Playlist playlist = loadPlaylist(uri, maxAgeMilliSecs);

				// If the service or the playlist load operation was cancelled return
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(uri, null);
					return;
				}
				
				// If the playlist was loaded send a playlist loaded intent and return
				// Otherwise send a playlist not loaded intent and return
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, uri);
				}
				else {
					// A null playlist here carries the status that loadPlaylist wrote, so
					// receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(actionNotLoaded);
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent.putExtra(extraStatus, status.name());
					notLoadedIntent.putExtra(extraFileName, uri);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				String playlistId;
				// Reads the static field once, so the rest of the expansion uses this one source
				// playlist even if currentPlaylist is reassigned meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				// Without a current playlist there is nothing to expand
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below, which report which playlist failed to
				// expand.
				playlistId = oldPlaylist.id;

				// Fetch the resource ids and other extras from the intent's request
				int filesResId = intent.getIntExtra(extraFilesResId, 0);
				// The four ids name string-array resources that are read as parallel track lists:
				// files, titles, descriptions and track types.
				int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				String derivedPlaylistFileName = intent.getStringExtra(extraFileName);
				// The boolean extra must also be set. The empty-string check excludes only an
				// empty name, so a null name still reaches savePlaylist, which then reports
				// ERROR_SAVING.
				boolean saveDerivedPlaylist = !"".equals(derivedPlaylistFileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

				// A cancel that arrives before the build starts skips the builder entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					playlist = null;
				}
				else if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the old id and title and copies the
								// description, artwork, category and options; its tracks come from
								// the resource arrays.
								playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

								if (playlistExpander != null) {
									String[] newFiles = resources.getStringArray(filesResId);
									String[] newTitles = resources.getStringArray(titlesResId);
									String[] newDescriptions = resources.getStringArray(descriptionsResId);
									String[] newTrackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.artwork = oldPlaylist.artwork;
									playlistExpander.category = oldPlaylist.category;
									playlistExpander.options = oldPlaylist.options;
									playlist = playlistExpander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
					}
					else {
					playlist = null;
				}
				// If the playlist expander operation was cancelled send a cancelled expanding broadcast and return
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// If the expanded playlist was not built send an error expanding broadcast and return
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Write the expansion status of the Audio529522_PlaylistManager service to a persistent store
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist. It becomes current in
				// broadcastPlaylistExpanded just below, before any save.
				AudioService.onPlaylistExpanded(playlist);
				
				// Send a playlist expanded intent
				broadcastPlaylistExpanded(playlist);
				
				// Save the derived playlist, if requested to do so
				if (saveDerivedPlaylist) {
					// Passes the local playlist, which equals currentPlaylist here because
					// broadcastPlaylistExpanded has just set it; savePlaylist replaces EXPANDED
					// with SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(playlist, derivedPlaylistFileName);
				}				
			}
			else if (actionSave.equals(action)) {
				// The status is SAVING before currentPlaylist is checked at all; a null playlist
				// or file name then turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(extraFileName)); 
			}
			else if (actionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * The extra carries the latest status, so each caller sets a status before calling; the file
	 * name and playlist id extras are added only when known.
	 */
	private void broadcastError(String uri, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionError);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(extraStatus, status.name());
		if (uri != null) {
			intent.putExtra(extraFileName, uri);
		}
		if (playlistId != null) {
			intent.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String uri) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(actionLoaded);
			intent.addCategory("android.intent.category.DEFAULT");
			// Set before sending, so a receiver reacting to the broadcast finds the new playlist
			// through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(extraFileName, uri);
			intent.putExtra(extraPlaylistId, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(actionExpanded);
			intent.addCategory("android.intent.category.DEFAULT");
			// As in broadcastPlaylistLoaded, the playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;
			intent.putExtra(extraPlaylistId, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(actionSaved);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(extraFileName, fileName);
		broadcastManager.sendBroadcast(intent);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, ahead of the worker queue, so a cancel takes effect while
		// a long load or expansion is still inside onHandleIntent.
		if (intent != null) {
			if (actionCancel.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent still goes to super and is queued, and onHandleIntent ignores
				// it there.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
