// Static sound manager: one javax.microedition.media Player per track id, loaded from raw package items.
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {

	/** Ids of in-race effects for GameScreen2.releaseResources to unload; none is loaded, so it stays empty. */
	static int[] soundIds = {};

	// Track id (Integer) -> the track's bytes, and -> its Player once it has been played.
	private static Hashtable tracks = new Hashtable();
	private static Hashtable players = new Hashtable();
	// The music track last asked for and its flags (-1: none, or all stopped), started by
	// musicOptionChanged when the music is switched on.
	private static int wantedMusic = -1, wantedFlags;

	/**
	 * Keeps item base + id of the package as track id; its Player is made when the track is first
	 * played, so a track whose option is off never touches the audio device. MIDI data ("MThd")
	 * becomes audio/midi, RIFF data audio/x-wav. A missing item leaves the track unloaded (silent).
	 */
	static synchronized void loadTrack(int id, Storage pak, int base) {
		unloadTrack(id);
		byte[] data = pak.getBytes(base + id);
		if (data != null && data.length >= 4) {
			tracks.put(new Integer(id), data);
		}
	}

	static synchronized boolean isLoaded(int id) {
		return tracks.containsKey(new Integer(id));
	}

	/** The track is stopped, closed and forgotten. */
	static synchronized void unloadTrack(int id) {
		tracks.remove(new Integer(id));
		Player player = (Player) players.remove(new Integer(id));
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * id < 0 stops everything. Otherwise the track starts from its beginning if its option is on:
	 * music tracks 0..5 need option 1 (music), other ids option 0 (sound). Flag 4 loops it.
	 * A music track stops the other music tracks first and keeps running if it already plays.
	 */
	static synchronized void playTrack(int id, int flags) {
		if (id < 0) {
			wantedMusic = -1;
			stopAll(false);
			return;
		}
		boolean music = id <= 5;
		if (music) {
			wantedMusic = id;
			wantedFlags = flags;
		}
		if (!isOn(music ? 1 : 0)) {
			return;
		}
		Player player = (Player) players.get(new Integer(id));
		byte[] data = (byte[]) tracks.get(new Integer(id));
		if (player == null && data != null) {
			try {
				String type = (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') ? "audio/x-wav" : "audio/midi";
				player = Manager.createPlayer(new ByteArrayInputStream(data), type);
				player.realize();
				player.prefetch();
				players.put(new Integer(id), player);
			} catch (Exception e) {
				// No sound for this track: the device has no audio.
			}
		}
		if (player == null) {
			return;
		}
		if (music) {
			if (player.getState() == Player.STARTED) {
				// The wanted music already plays; keep it running instead of restarting it.
				return;
			}
			stopAll(true);
		}
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount((flags & 4) != 0 ? -1 : 1);
			player.start();
		} catch (Exception e) {
		}
	}

	/** Starts are immediate, so there is nothing deferred to run each frame. */
	static void tick() {
	}

	static void stopAllSounds() {
		stopAll(false);
	}

	/**
	 * Called when the music option changes (Storage.onOptionChanged): off stops the music tracks, on
	 * starts the music last asked for at once.
	 */
	static synchronized void musicOptionChanged() {
		if (!isOn(1)) {
			stopAll(true);
		} else if (wantedMusic >= 0) {
			playTrack(wantedMusic, wantedFlags);
		}
	}

	/**
	 * Whether option 0 (sound) or 1 (music) is On. Its value, not Storage.isSelectable: the music
	 * option has no row of its own (GameScreen.start hides it; it follows the sound option).
	 */
	private static boolean isOn(int option) {
		return Storage.optionValueLists[option][Storage.options[option]] != 12;
	}

	static synchronized void close() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			try {
				((Player) e.nextElement()).close();
			} catch (Exception ex) {
			}
		}
		players.clear();
		tracks.clear();
	}

	private static synchronized void stopAll(boolean musicOnly) {
		for (Enumeration e = players.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			if (!musicOnly || key.intValue() <= 5) {
				try {
					((Player) players.get(key)).stop();
				} catch (Exception ex) {
				}
			}
		}
	}
}
