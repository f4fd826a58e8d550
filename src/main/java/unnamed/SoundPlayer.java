/*
 * Plays audio resources by index through MMAPI Player objects, one per name, all created when the
 * object is constructed. In modes 0 to 2 the constructor starts a thread that polls the stop and
 * restart flags. That thread starts any player queued by play or by an end-of-media event,
 * retrying until the current player has stopped. Modes 3 and 4 have no thread, and queued players
 * start at once. stopCurrent remembers the index of a track that repeats forever so that playNext
 * can rebuild and resume it, and release ends the thread and closes every player.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements Runnable, PlayerListener {

	public static boolean recreateOnResume = false;
	public static boolean closeOnPause = false;
	public static boolean waitOnResume = false;
	public static boolean useRestartDelay = false;

	// play modes
	private static int modeNone = 0;
	private static int modeOnce = 1;
	private static int modeRepeat = 2;
	public static int modePaused = 3;
	public static int modeMax = 4;

	private static int mode = 0;
	private static boolean keepState = false;
	public static boolean skipRewind = true;
	public static boolean deviceReady = true;
	public static boolean deviceEvents = false;

	private Thread thread;
	private boolean pendingSwitch = false;
	private Player[] players;
	private Player currentPlayer;
	private Player nextPlayer;
	private int repeatsLeft = 1;
	private volatile boolean running;
	private int currentIndex = -1;
	private String mediaNames[];
	private int requestedIndex = -1;

	public static boolean enabled = false;
	public static int pollDelay = 500;
	public static boolean stopRequested = false;
	public static boolean restartRequested = false;
	static long restartDelay = 500l;
	static boolean restartWait = false;
	static boolean appPaused = false;
	/** Cleared by MainCanvas when the music is closed on pause (read nowhere). */
	static boolean stopSilently;

	private boolean suppressIndex = false;

	public SoundPlayer(String[] names, int mode) {
		this(null, null, names, mode, false);
	}

	private SoundPlayer(MIDlet midlet, Canvas canvas, String[] names, int mode, boolean keepState) {
		SoundPlayer.mode = mode;
		// A mode outside 0 to modeMax falls back to 0.
		if (SoundPlayer.mode < 0 || SoundPlayer.mode > modeMax) {
			SoundPlayer.mode = 0;
		}
		this.keepState = false;

		players = new Player[names.length];
		for (int i = 0; i < names.length; i++) {
			players[i] = createPlayer(names[i]);
		}
		mediaNames = names;
		// Only modes below modePaused get the polling thread; in the other modes, play and
		// playerUpdate start players directly.
		if (SoundPlayer.mode < modePaused) {
			running = true;
			thread = new Thread(this);
			thread.start();

		}
	}

	public final void run() {
		while (running) {
			if (pollDelay > 0) {
				if (stopRequested) {
					stopCurrent();
					stopRequested = false;
				} else {
					// While a restart is requested or the device is reported unavailable, the loop
					// sleeps for pollDelay, optionally for restartDelay as well, and then tries
					// playNext unless the app is paused.
					if (restartRequested || !deviceReady) {
						try {
							Thread.sleep(pollDelay);
						} catch (Exception ex) {
						}
						if (useRestartDelay && restartWait) {
							restartWait = false;
							if (restartDelay > 0) {
								try {
									Thread.sleep(restartDelay);
								} catch (Exception ex) {
								}
							}
							if (!appPaused) {
								playNext();
							}
						} else {
							playNext();
						}
						restartRequested = false;
					}
				}
			}
			synchronized (this) {
				// The queued switch is cleared only when startPlayer succeeds, so it is retried
				// about every 10 ms until the playing player stops.
				if (pendingSwitch) {
					if (startPlayer(nextPlayer)) {
						pendingSwitch = false;
						nextPlayer = null;
					}
				}
			}
			Thread.yield();
			try {
				Thread.sleep(10);
			} catch (java.lang.InterruptedException e) {
			}
		}
	}

	public final void playNext() {
		if (isPlaying()) {
			return;
		}
		// stopCurrent sets requestedIndex for a track that was looping forever. Its player is
		// rebuilt here, but only indexes 8, 9, 10, 12 and 14 are started again, looping.
		if (requestedIndex >= 0) {
			if (players[requestedIndex] != null) {
				players[requestedIndex].close();
			}
			players[requestedIndex] = createPlayer(mediaNames[requestedIndex]);
			switch (requestedIndex) {
				case 8:
				case 9:
				case 10:
				case 12:
				case 14:
					play(requestedIndex, -1);
					MM.active = false;
					break;
			}
		}
	}

	public final void restartCurrent() {
		if (requestedIndex >= 0) {
			if (players[requestedIndex] != null) {
				players[requestedIndex].close();
			}
			players[requestedIndex] = null;
			players[requestedIndex] = createPlayer(mediaNames[requestedIndex]);
			playNext();
		}
	}

	public final void clearCurrent() {
		if (requestedIndex >= 0) {
			if (players[requestedIndex] != null) {
				players[requestedIndex].close();
			}
			players[requestedIndex] = null;
		}
	}

	public final void playerUpdate(Player player, String state, Object info) {
		if (state.equals("endOfMedia")) {
			// A finite count drops by one at each end of media: play(i, 2) replays once, and the
			// second end clears the current track, while a count of -1 never counts down.
			if (repeatsLeft != -1) {
				if (--repeatsLeft <= 0) {
					currentIndex = -1;
					currentPlayer = null;
					repeatsLeft = 1;
					return;
				}
			}
			try {
				nextPlayer = player;
				pendingSwitch = true;
				// Modes 3 and 4 have no thread, so the replay must start here.
				if (mode > modeRepeat) {
					startPlayer(nextPlayer);
				}
			} catch (Exception e) {
			}
		} else {
			if (state.equals("deviceUnavailable") || state.equals("error")) {
				// Device events change deviceReady only when deviceEvents is set; a false
				// deviceReady makes the thread retry playNext.
				if (deviceEvents) {
					deviceReady = false;
				}
			} else {
				if (state.equals("deviceAvailable") || state.equals("started")) {
					if (deviceEvents) {
						deviceReady = true;
					}
				}
			}
		}
	}

	private Player createPlayer(String mediaName) {
		Player player = null;
		String[] mimeTypes = new String[]{
			"audio/midi",
			"audio/amr",
			"audio/x-wav",
			"audio/mmf"
		};
		String[] extensions = new String[]{
			".mid",
			".amr",
			".wav",
			".mmf"
		};
		// Extensions and MIME types are tried as pairs in order. A failed try closes any
		// half-built player, and null is returned when none of them load.
		for (int i = 0; player == null && i < mimeTypes.length; i++) {
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(mediaName).append(extensions[i]).toString()), mimeTypes[i]);
				if (mode == modeNone || mode == modeMax) {
					player.prefetch();
				}
				player.realize();
			} catch (Exception e) {
				if (player != null) {
					player.close();
				}
				player = null;
			}
		}
		return player;
	}

	public final boolean isPlaying() {
		if (currentPlayer != null) {
			// A track looping forever counts as playing even when its player is not STARTED.
			if (repeatsLeft == -1) {
				return true;
			} else {
				if (currentPlayer.getState() == Player.STARTED) {
					return true;
				}
			}
		}
		return false;
	}

	public final synchronized void play(int index, int numberOfRepeats) {
		if (enabled && players[index] != null) {
			if (mode == modeOnce) {
				stopCurrent();
			}
			repeatsLeft = numberOfRepeats;
			nextPlayer = players[index];
			currentIndex = index;
			pendingSwitch = true;
			if (mode > modeRepeat) {
				startPlayer(nextPlayer);
			}
		}
	}

	private boolean startPlayer(Player player) {
		// A started current player blocks the switch and returns false, and the thread retries
		// later.
		if (!keepState && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			return false;
		}

		if (mode == modeOnce) {
			try {
				player.prefetch();
			} catch (Exception e) {
				currentPlayer = player;
				stopCurrent();
				return false;
			}
		} else if (mode == modeRepeat || mode == modePaused) {
			if (player != currentPlayer) {
				stopCurrent();
				try {
					player.prefetch();
				} catch (Exception e) {
					currentPlayer = player;
					stopCurrent();
					return false;
				}
			} else {
				if (player.getState() == Player.STARTED) {
					try {
						player.stop();
					} catch (Exception e) {
						currentPlayer = player;
						stopCurrent();
						return false;
					}
				}
			}
		}
		try {
			// Modes 0 to 2 count repeats through the end-of-media listener, while modes 3 and 4
			// pass repeatsLeft to setLoopCount instead.
			if (mode == modeOnce || mode == modeNone || mode == modeRepeat) {
				try {
					player.removePlayerListener(this);
					player.addPlayerListener(this);
				} catch (Exception e) {
				}
			} else {
				player.setLoopCount(repeatsLeft);
			}
			if (mode == modeNone || mode == modeOnce || mode == modeRepeat) {
				try {
					if (!skipRewind) {
						player.setMediaTime(0);
					}
				} catch (Exception ex) {
				}
			}
			player.start();
			currentPlayer = player;
			return true;
		} catch (MediaException e) {
			// Keeping the failed player as current lets stopCurrent clean it up.
			currentPlayer = player;
			stopCurrent();
			return false;
		}
	}

	public final void stopCurrent() {
		pendingSwitch = false;
		if (currentPlayer != null) {
			requestedIndex = -1;
			// stopSilently sets suppressIndex so that this resume index is not kept.
			if (repeatsLeft == -1 && !suppressIndex) {
				requestedIndex = currentIndex;
			}
			currentIndex = -1;
			repeatsLeft = 1;
			if (mode == modeOnce || mode == modeRepeat || mode == modeNone) {
				currentPlayer.removePlayerListener(this);
			}
			if (currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.stop();
				} catch (MediaException e) {
				}
			}
			// Prefetched resources are freed in modes 1 to 3; in modes 0 and 4 the player stays
			// prefetched.
			if ((mode == modeOnce || mode == modeRepeat || mode == modePaused) && currentPlayer.getState() == Player.PREFETCHED) {
				currentPlayer.deallocate();
			}
			currentPlayer = null;
		}
	}

	public final void stopSilently() {
		suppressIndex = true;
		stopCurrent();
		suppressIndex = false;
	}

	public final void release() {
		stopCurrent();
		// running must be cleared before the join, or the loop would not end and the join would
		// not return.
		running = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}
		players = null;
		if (thread != null) {
			thread = null;
		}
	}

	public final void setThreadPriority(String tp) {
		int priority;
		if (tp.equals("NORM_PRIORITY")) {
			priority = Thread.NORM_PRIORITY;
		} else if (tp.equals("MIN_PRIORITY")) {
			priority = Thread.MIN_PRIORITY;
		} else if (tp.equals("MAX_PRIORITY")) {
			priority = Thread.MAX_PRIORITY;
		} else {
			return;
		}
		if (thread != null) {
			thread.setPriority(priority);
		}
	}

	public final boolean hasPlayer(int index) {
		return index >= 0 && index < players.length && players[index] != null;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}
}
