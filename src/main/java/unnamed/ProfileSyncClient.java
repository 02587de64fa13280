package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * Reads the vibration and ring volume settings of the active phone profile
 * over the nokia.profile local message connection and passes them to an
 * AlertPlayer.
 * 
 */
final class ProfileSyncClient {
	private final AlertPlayer alertPlayer;

	ProfileSyncClient(AlertPlayer alertPlayer) {
		this.alertPlayer = alertPlayer;
	}

	/**
	 * Three request and reply exchanges on one connection: version check, GetProfiles, then
	 * ReadProfile; any failure is logged and the profile values stay as they were.
	 */
	public final void syncProfile() {
		LocalMessageProtocolConnection connection = null;
		try {
			String url = "localmsg://nokia.profile";
			connection = (LocalMessageProtocolConnection) Connector.open(url);
			byte[] packetData = new byte[2048];

			DataEncoder encoder = new DataEncoder("Conv-BEB");
			// encode a message
			encoder.putStart(14, "event");
			encoder.put(13, "name", "Common");
			encoder.putStart(14, "message");
			encoder.put(13, "name", "ProtocolVersion");
			// The versions field is sent as a pattern, and the reply is accepted only if it starts
			// with "1.0".
			encoder.put(10, "versions", "1.0.[0-9]");
			encoder.putEnd(14, "message");
			encoder.putEnd(14, "event");

			// send it
			byte[] encoderData = encoder.getData();
			if (encoderData != null) {
				connection.send(encoderData, 0, encoderData.length);
			}

			// receive reply
			int incomingPacketLength = connection.receive(packetData);
			DataDecoder decoder = new DataDecoder("Conv-BEB",
					packetData, 0, incomingPacketLength);

			// parse reply
			decoder.getStart(14);
			// Fields are read in the exact order they were encoded; a mismatch throws and ends the
			// sync.
			decoder.getString(13); // name
			decoder.getStart(14);
			decoder.getString(13); // name
			String versionString = decoder.getString(10); // versions
			decoder.getEnd(14);
			decoder.getEnd(14);

			if(versionString.startsWith("1.0")) {
				Log.trace("VERSION negotiated");

				// check current profile
				// create GetProfiles event
				encoder = new DataEncoder("Conv-BEB");
				encoder.putStart(14, "event");
				encoder.put(13, "name", "GetProfiles");
				encoder.put(5, "trans_id", 1L);
				encoder.putEnd(14, "event");

				// send it
				encoderData = encoder.getData();
				if (encoderData != null) {
					connection.send(encoderData, 0, encoderData.length);
				}

				int index = readProfileIndex(connection);
				// A negative index means the status was not ok or no profile was marked active.
				if (index >= 0) {
					// choose relevant profile
					encoder = new DataEncoder("Conv-BEB");
					encoder.putStart(14, "event");
					encoder.put(13, "name", "ReadProfile");
					encoder.put(5, "trans_id", 1L);
					// The index is sent as a byte, matching the byte it was decoded as.
					encoder.put(2, "profile_index", (byte) index);
					encoder.putEnd(14, "event");

					// send it
					encoderData = encoder.getData();
					if (encoderData != null) {
						connection.send(encoderData, 0, encoderData.length);
					}

					// apply the profile properties
					applyProfile(connection);

				}
			}
		} catch (IOException e) {
			Log.errorWithCause("Couldn't get data over SAPI", e);
		} catch (Throwable e) {
			Log.errorWithCause("Unexpected error using SAPI", e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Read the available profiles and return the index of the current one.
	 * @throws IOException 
	 */
	static int readProfileIndex(LocalMessageProtocolConnection connection)
			throws IOException {
		boolean error = false;
		// Stays -1 when no entry in the list is active.
		byte profileIndex = -1;

		byte[] packetData = new byte[2048];
		int incomingPacketLength = connection.receive(packetData);
		DataDecoder decoder = new DataDecoder("Conv-BEB",
				packetData, 0, incomingPacketLength);

		// skip the sent event
		decoder.getStart(14);
		decoder.getString(13); // name
		decoder.getInteger(5); // trans_id
		String outerStatus = decoder.getString(10); 
		if (!outerStatus.equalsIgnoreCase("ok")) {
			error = true;
		}

		// get the list of profiles
		decoder.getStart(15); // profiles
		// skip any non interesting content
		int type;

		// check each profile for active
		while (decoder.listHasMoreItems()) {
			decoder.getStart(15); // profile_index etc
			int idx = 0;
			boolean active = false;
			// An entry holds a boolean active flag, a type 2 index and a type 11 string; other
			// types are not consumed here.
			while (decoder.listHasMoreItems()) {
				type = decoder.getType();

				switch (type) {
				case 0:
					active = decoder.getBoolean();
					break;
				case 2:
					idx = (byte) decoder.getInteger(2);
					break;
				case 11:
					decoder.getString(11);
					break;
				}
			}
			// When several entries are active, the last one wins.
			if (active) {
				profileIndex = (byte) idx;
			}
			decoder.getEnd(15);
		}
		decoder.getEnd(15);
		decoder.getEnd(14);

		// A non-ok status discards the index even if one was found, but the whole reply is still
		// parsed.
		return error ? -1 : profileIndex;
	}

	/**
	 * read the properties and apply them for the specified profile
	 * @throws IOException
	 */
	void applyProfile(LocalMessageProtocolConnection connection)
			throws IOException {
		boolean error = false;

		byte[] packetData = new byte[2048];
		int incomingPacketLength = connection.receive(packetData);
		DataDecoder decoder = new DataDecoder("Conv-BEB",
				packetData, 0, incomingPacketLength);

		decoder.getStart(14);
		decoder.getString(13); // name
		decoder.getInteger(5); // trans_id
		String outerStatus = decoder.getString(10); // status
		if (!outerStatus.equalsIgnoreCase("ok")) {
			error = true;
		}

		// get the profile properties
		decoder.getStart(15); // profile
		// skip any non interesting content
		while (decoder.listHasMoreItems()) {
			String key = decoder.getName();
			if (key.equals("vibration_enabled")) {
				boolean v = decoder.getBoolean();
				// Values are still decoded on error so the decoder stays aligned, but they are not
				// applied.
				if (!error) {
					alertPlayer.setVibrationEnabled(v);
				}
			} else if (key.equals("ringing_tone_volume")) {
				byte volume = (byte) decoder.getInteger(2);
				if (!error) {
					alertPlayer.setRingVolume(volume);
				}
			} else {
				// not interested in the rest
				skipValue(decoder);
			}
		}
		decoder.getEnd(15);
		decoder.getEnd(14);
	}

	/**
	 * Skip whatever is at the head of the decoder.
	 * @throws IOException
	 */
	private void skipValue(DataDecoder decoder) throws IOException {
		int type;
		type = decoder.getType();
		switch (type) {
		case 0:
			decoder.getBoolean();
			break;
		case 1:
			decoder.getInteger(1);
			break;
		case 2:
			decoder.getInteger(2);
			break;
		case 3:
			decoder.getInteger(3);
			break;
		case 4:
			decoder.getInteger(4);
			break;
		case 5:
			decoder.getInteger(5);
			break;
		case 6:
			decoder.getInteger(6);
			break;
		case 7:
			decoder.getInteger(7);
			break;
		case 8:
			decoder.getFloat(8);
			break;
		case 9:
			decoder.getFloat(9);
			break;
		case 10:
			decoder.getString(10);
			break;
		case 11:
			decoder.getString(11);
			break;
		case 12:
			decoder.getString(12);
			break;
		case 16:
			decoder.getStart(16); // arguments
			// skip nested values until the end of this node
			boolean ended = false;
			while (!ended) {
				try{
					// getEnd throws while nested values remain, so each failure skips one value
					// and tries again.
					decoder.getEnd(16);
					ended = true;
				}catch (IOException e){
					skipValue(decoder);
				}
			}
			break;
		}
	}

}
