import javax.microedition.rms.RecordStore;

// Keeps the password and the last folder in the MIDlet's record store, one store each, so both
// survive an exit and the next launch.
public class Mem {

	private final static String PASSWORD = "password";
	private final static String LAST_URL = "lastURL";

	public static String getPassword() {
		return read(PASSWORD, "");
	}

	public static void setPassword(String password) {
		write(PASSWORD, password);
	}

	// "/" is FileLock's MEGA_ROOT, the list of file system roots.
	public static String getLastURL() {
		return read(LAST_URL, "/");
	}

	public static void setLastURL(String url) {
		write(LAST_URL, url);
	}

	// The value is the store's first record; an empty record reads as "".
	private static String read(String store, String none) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				if (rs.getNumRecords() == 0) { return none; }
				byte[] data = rs.getRecord(1);
				return data == null ? "" : new String(data, "UTF-8");
			} finally { rs.closeRecordStore(); }
		} catch (Exception e) {
			e.printStackTrace();
			return none;
		}
	}

	private static void write(String store, String value) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				byte[] data = value.getBytes("UTF-8");
				if (rs.getNumRecords() == 0) { rs.addRecord(data, 0, data.length); }
				else { rs.setRecord(1, data, 0, data.length); }
			} finally { rs.closeRecordStore(); }
		} catch (Exception e) { e.printStackTrace(); }
	}
}
