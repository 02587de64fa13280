package unnamed;

import com.melreno.marja.client.models.Config;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * AlertPlayer implements PlayerListener. It plays an alert tone and vibrates
 * when a notifying event arrives for the inbox, following the ring volume and
 * vibration settings of the current phone profile. The player is deallocated
 * when it reports the end of the media or an error.
 */
public final class AlertPlayer extends AbstractEventHandler implements
		PlayerListener {

	/**
	 * Provide a lock to make player management thread safe.
	 */
	private Object lock = new Object();

	/**
	 * Flag if vibration is enabled in the current profile
	 */
	private boolean vibrationEnabled;

	/**
	 * Used to get vibration and volume info
	 */
	private ProfileSyncClient profileSync;

	/**
	 * The current ring volume
	 */
	private byte ringVolume;

	/**
	 * Guarded by lock; only playTone moves it to PLAYING and only playerUpdate moves it back.
	 */
	private int playState = AlertPlayer.RELEASED;

	/** The player has been started */
	static final int PLAYING = 1;
	/** The player is idle and may be started */
	static final int RELEASED = 0;

	/**
	 * Create a new AlertPlayer and load the alert sound.
	 */
	public AlertPlayer() {
		profileSync = new ProfileSyncClient(this);

		try {
			// On failure the player stays null and playTone's errors are caught by its Throwable
			// handler.
			player = Manager.createPlayer("resource:///tatatum.wav?category=alert");
			player.addPlayerListener(this);
		} catch (MediaException e) {
			Log.error("Invalid media type " + e);
		} catch (IOException e) {
			Log.error("Filesystem error " + e);
		} catch (RuntimeException e) {
			// a host without a player for the locator or without an audio line
			Log.error("No alert player " + e);
		}

	}

	/**
	 * react to event and alert a device
	 * 
	 * @param event
	 *            the event that requires alerting
	 */
	public final void handle(Event3 event) {
		if (!(event instanceof FolderEvent)) {
			return;
		}

		FolderEvent folderEvent = (FolderEvent) event;

		// only the inbox
		if (folderEvent.folder.type != 2) {
			return;
		}

		if (folderEvent.notify) {
			AlertPlayer _this = this;
			// Runs a blocking round trip on every notifying event so volume and vibration follow
			// the profile in use now.
			_this.profileSync.syncProfile();

			Config config = ServiceLocator.getSettingsStore().getConfig();
			// A ring volume of 0 means silent, so no tone is played even with alert type 1.
			if (config.getAlertType() == 1
					&& _this.ringVolume > 0) {
				_this.playTone();
			}
			if (_this.vibrationEnabled) {
				_this.vibrate();
			}
		}
	}

	/**
	 * Attempt to vibrate the phone. If the phone doesn't support DeviceControl
	 * then stop all attempts at doing this on this run.
	 */
	private void vibrate() {
		try {
			DeviceControl.startVibra(100, 500L);
		} catch (IllegalStateException e) {
			// stop trying to vibrate
			vibrationEnabled = false;
			Log.error("Device does not support vibrate");
		}
	}

	/**
	 * Play the alert sound at the ring volume of the current profile
	 */
	private void playTone() {
		try {
			synchronized (lock) {
				// An alert already playing is not restarted or overlapped.
				if (this.playState != AlertPlayer.RELEASED) {
					return;
				}
				this.player.realize();
				Control[] controls = player.getControls();
				for (int i = 0; controls != null && i < controls.length; i++) {
					Control c = controls[i];
					if (c instanceof VolumeControl) {
						VolumeControl volumeControl = (VolumeControl) c;
						// The profile volume runs 0 to 5 and is scaled to 0 to 100, e.g. 3 gives
						// 60; out of range keeps the player's level.
						if (this.ringVolume >= 0 && this.ringVolume <= 5) {
							volumeControl.setLevel(this.ringVolume * 20);
						}
						break;
					}
				}
				this.player.setLoopCount(1);
				this.player.prefetch();
				this.player.start();
				Log.trace("Player " + player.toString() + " started");
				this.playState = AlertPlayer.PLAYING;
			}
		} catch (MediaException e) {
			Log.error("Invalid media type " + e);
		} catch (Throwable e) {
			Log.errorWithCause("Error with playTone", e);
		}

	}

	private Player player = null;

	public final void playerUpdate(Player player, String event,
			Object eventData) {
		Log.trace("PlayerListener received event " + event);
		synchronized (lock) {
			// Event strings are compared by reference to the PlayerListener constants.
			if (event == PlayerListener.END_OF_MEDIA
					|| event == PlayerListener.ERROR) {
				// started -> ended
				if (this.playState == AlertPlayer.PLAYING) {
					try {
						player.deallocate();
						Log.trace("Player " + player.toString()
								+ " deallocated");
					} catch (Exception e) {
						Log
								.errorWithCause(
										"Failed to close player in PlayerListener for END_OF_MEDIA event",
										e);
					}
					// ended -> released
					this.playState = AlertPlayer.RELEASED;
				}
			}
		}
	}

	/**
	 * Set whether vibration is enabled in the current profile
	 */
	void setVibrationEnabled(boolean enabled) {
		this.vibrationEnabled = enabled;
	}

	/**
	 * Set the ring volume of the current profile
	 */
	void setRingVolume(byte volume) {
		this.ringVolume = volume;
	}
}
