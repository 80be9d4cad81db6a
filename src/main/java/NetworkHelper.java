import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saves and loads the small record stores, one record each, named by their number: 1 login
 * name, password and auto-login; 2 enabled character slots; 3 the settings values; 4 the chat
 * options; 5 the last server and character; 6 the NET/WAP choice. A load of a store that was
 * never saved leaves the fields as they are.
 */
final class NetworkHelper {

	/**
	 * save true writes the fields and false loads them. rec names the store and picks the layout,
	 * so write and read of one number must match field for field.
	 */
	static void syncRecord(boolean save, int rec) {
		RecordStore rs = null;
		try {
			// Opening with create true makes an empty store on first use; a load then finds no
			// record and changes nothing.
			rs = RecordStore.openRecordStore(String.valueOf(rec), true);
			if (save) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				write(new DataOutputStream(bytes), rec);
				byte[] data = bytes.toByteArray();
				// Each store holds one record with id 1: the first save adds it, and later saves
				// overwrite it.
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			} else if (rs.getNumRecords() > 0) {
				read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))), rec);
			}
		} catch (Exception e) {
			// Any failure, such as a record shorter than its layout, is only logged. Fields read
			// before the failure keep their new values.
			StringUtil.log("record " + rec + " " + e);
		} finally {
			// The store is closed on every path; an error while closing is ignored.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void write(DataOutputStream out, int rec) throws java.io.IOException {
		int i;
		switch (rec) {
		case 1:
			// writeUTF cannot take null, so null is saved as the empty string; read turns it back
			// into null.
			out.writeUTF(LoginScreen.userName == null ? "" : LoginScreen.userName);
			out.writeUTF(LoginScreen.password == null ? "" : LoginScreen.password);
			out.writeBoolean(LoginScreen.autoLogin);
			break;
		case 2:
			// The whole array goes without a length, so read needs an array of the same size or
			// readFully fails.
			out.write(MenuState.slotEnabled);
			break;
		case 3:
			// One value per setting key; -1 marks a key that was never set.
			for (i = 0; i < MainMenu.defaultChoices.length; i++)
				out.writeInt(MainMenu.getValue(i));
			break;
		case 4:
			// The count goes first, so a record with a different number of options still loads;
			// read takes at most the array's length.
			out.writeByte(Defaults.options.length);
			for (i = 0; i < Defaults.options.length; i++)
				out.writeByte(Defaults.options[i]);
			break;
		case 5:
			out.writeInt(MenuState.serverId);
			// The length of lastPlayed is not stored; read expects the same length.
			for (i = 0; i < LoginScreen.lastPlayed.length; i++)
				out.writeInt(LoginScreen.lastPlayed[i]);
			break;
		case 6:
			out.writeByte(LoginScreen.netChoice[0]);
			break;
		}
	}

	private static void read(DataInputStream in, int rec) throws java.io.IOException {
		int i, n;
		switch (rec) {
		case 1:
			// An empty name or password was saved for null and reads back as null.
			LoginScreen.userName = in.readUTF();
			LoginScreen.password = in.readUTF();
			if (LoginScreen.userName.length() == 0)
				LoginScreen.userName = null;
			if (LoginScreen.password.length() == 0)
				LoginScreen.password = null;
			LoginScreen.autoLogin = in.readBoolean();
			break;
		case 2:
			in.readFully(MenuState.slotEnabled);
			break;
		case 3:
			for (i = 0; i < MainMenu.defaultChoices.length; i++)
				if ((n = in.readInt()) >= 0)
					MainMenu.putValue(i, n);
			break;
		case 4:
			n = in.readByte();
			for (i = 0; i < n && i < Defaults.options.length; i++)
				Defaults.options[i] = in.readByte();
			break;
		case 5:
			MenuState.serverId = in.readInt();
			for (i = 0; i < LoginScreen.lastPlayed.length; i++)
				LoginScreen.lastPlayed[i] = in.readInt();
			break;
		case 6:
			LoginScreen.netChoice[0] = in.readByte();
			// The WAP flag follows the loaded choice: 1 means WAP.
			Game.useWap = LoginScreen.netChoice[0] == 1;
			break;
		}
	}
}
