/*
 * Persists per-transport settings in MIDP record stores, plus one string in a shared store. Each
 * transport's settings live in a store named from a fixed prefix plus the transport character.
 * Each entry is one record holding a UTF string of key, newline, value. saveSettings synchronises
 * that store with a table, loadSettings and hasCredentials read it back, and the saved-string pair
 * uses record 3 of a separate store. Failures are swallowed and show up as empty or null results.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore {
	private static SettingsStore instance = null;
	
	private SettingsStore() {
		
	}
	
	/**
	 * Lazily creates the single instance on first call; the private constructor makes this the
	 * only way to get one.
	 */
	public static SettingsStore getInstance() {
		if(null == instance) {
			instance = new SettingsStore();
		}
		return instance;
	}

	/**
	 * Saves Settings Hashtable into RMS. An empty Hashtable clears the store.
	 */	
	public void saveSettings(char transport, Hashtable settings) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("im_tr_settings" + transport,true);

			DataOutputStream dos;
			ByteArrayOutputStream baos;
			DataInputStream dis;
			RecordEnumeration re;
			int id;
			byte[] input;
			String s;
			ByteArrayInputStream bais;
			// Records whose key and value already match an entry are kept, and that entry is
			// removed from settings, so the caller's table loses its unchanged entries. All other
			// records are deleted, and the loop below adds whatever entries remain. If two records
			// hold the same key and value, the first is kept and the second deleted, because the
			// key is gone by then.
			re = rs.enumerateRecords(null,null, false);
			if(settings.size() > 0) {
				while(re.hasNextElement()) {
					id = re.nextRecordId();
					input = rs.getRecord(id);
					bais = new ByteArrayInputStream(input);
					dis = new DataInputStream(bais);
					s = dis.readUTF();
					// The key ends at the first newline, so keys cannot contain one while values
					// may.
					String key = s.substring(0,s.indexOf("\n"));
					String val = s.substring(s.indexOf("\n")+1);
					if(settings.containsKey(key) 
							&& settings.get(key).equals(val)) {
						// same value stored, keep the record
						settings.remove(key);
					} else {
						// different value found, delete
						rs.deleteRecord(id);
					}
				}
				for(Enumeration e = settings.keys(); e.hasMoreElements();) {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					Object k = e.nextElement();
					dos.writeUTF(k + "\n" + settings.get(k));
					rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				}
			} else {
				// empty
				while(re.hasNextElement())
					rs.deleteRecord(re.nextRecordId());
			}
			rs.closeRecordStore();
		} catch(Exception e) {
			// If opening failed, rs is null and this close throws, which the inner catch absorbs.
			try { rs.closeRecordStore(); } catch (Exception e1) {}
		}
	}
	
	public Hashtable loadSettings(char transport) {
		Hashtable h = new Hashtable();
		try {
			// With create set to false, a missing store throws a RecordStoreException and h stays
			// empty. A later record with a repeated key overwrites the earlier value.
			RecordStore rs = RecordStore.openRecordStore("im_tr_settings" + transport,false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if(re.numRecords() > 0) {
				DataInputStream dis = null;
				byte[] res = null;
				ByteArrayInputStream bais = null;
				while(re.hasNextElement()) {
					res = re.nextRecord();
					bais = new ByteArrayInputStream(res);
					dis = new DataInputStream(bais);
					String s = dis.readUTF();
					h.put(s.substring(0, s.indexOf("\n")),s.substring(s.indexOf("\n")+1));
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			// not found
		} catch (Exception e) {
		}
		return h;
	}
	
	public boolean hasCredentials(char transport) {
		try {
			RecordStore rs = RecordStore.openRecordStore("im_tr_settings" + transport,false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if(re.numRecords() <= 0) {
				rs.closeRecordStore();
				return false;
			}
			rs.closeRecordStore();
			Hashtable h = loadSettings(transport);
			// Returns true only when both "password" and "login" are present and non-empty.
			if("".equals(h.get("password")) || null == h.get("password")) {
				return false;
			}
			if("".equals(h.get("login")) || null == h.get("login")) {
				return false;
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}
	
	public String readSavedString() {
		DataInputStream dis = null;
		String result = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("ImMIDPSettings",false);
			byte[] res = rs.getRecord(3);
			ByteArrayInputStream bais = new ByteArrayInputStream(res);
			dis = new DataInputStream(bais);
			result = dis.readUTF();
			rs.closeRecordStore();
		} catch (Exception e) {
			// not found
			result = null;
		}
		return result;
	}

	public void writeSavedString(String data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings",true);
			dos.writeUTF(data);
			// setRecord throws InvalidRecordIDException when record 3 does not exist yet.
			rs.setRecord(3, baos.toByteArray(), 0, baos.toByteArray().length);
			rs.closeRecordStore();
		} catch (InvalidRecordIDException e) {
			// add placeholder records until record 3 exists
			int slot = 0;
			try {
				while(slot != 3) {
					// addRecord returns the new record id. In a fresh store the fillers get ids 1,
					// 2 and 3, after which record 3 is overwritten with the data.
					slot = rs.addRecord(new byte[1], 0, 1);
				}
				rs.setRecord(3, baos.toByteArray(), 0, baos.toByteArray().length);
				rs.closeRecordStore();
			} catch (Exception e1) {}
		} catch (Exception e) {
		}
	}
}
