import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Writes the high-score tables into the {@code "cannonball"} record store, and reads them back.
 *
 * <p>The record holds every score of {@link GameScreen#scoreTable} as an
 * {@code int}, followed by every name of {@link GameScreen#highNames} as a
 * UTF string, both row by row.
 */
public final class RecordSaver {

	/** Recreate the {@code "cannonball"} record store and write the current
	 *  high-score tables into one binary record. Returns {@code true} on
	 *  success, {@code false} on any {@link Exception}. */
	public static boolean save() {
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try {
			// The store is created if missing so the delete below cannot fail for lack of it;
			// recreating it leaves one empty store whose only record is the one added below.
			store = RecordStore.openRecordStore("cannonball", true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore("cannonball");
			store = RecordStore
					.openRecordStore("cannonball", true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		try {
			for (int i = 0; i < GameScreen.scoreTable.length; i++) {
				// Every row is written with the length of row 0; highNames must have at least the
				// same shape, and a reader must take all ints before all strings in this order.
				for (int j = 0; j < GameScreen.scoreTable[0].length; j++) {
					dos.writeInt(GameScreen.scoreTable[i][j]);
				}
			}
			for (int i = 0; i < GameScreen.scoreTable.length; i++) {
				for (int j = 0; j < GameScreen.scoreTable[0].length; j++) {
					dos.writeUTF(GameScreen.highNames[i][j]);
				}
			}
			byte[] data = baos.toByteArray();
			// If reopening failed, store is closed or null here, so this throws and save returns
			// false.
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write leaves the store open; a store already closed or never opened throws
			// here, and that is ignored.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return false;
	}

	/** Reads the record that {@link #save} writes back into the high-score tables. Without the
	 *  store, as before the first save, the tables keep their defaults. */
	public static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore("cannonball", false);
			try {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				if (records.hasNextElement()) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
					for (int i = 0; i < GameScreen.scoreTable.length; i++) {
						for (int j = 0; j < GameScreen.scoreTable[0].length; j++) {
							GameScreen.scoreTable[i][j] = dis.readInt();
						}
					}
					for (int i = 0; i < GameScreen.scoreTable.length; i++) {
						for (int j = 0; j < GameScreen.scoreTable[0].length; j++) {
							GameScreen.highNames[i][j] = dis.readUTF();
						}
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
