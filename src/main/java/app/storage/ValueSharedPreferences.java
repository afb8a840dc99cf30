/*
 * Implements SharedPreferences over a single UTF-8 text file of key/value string pairs, with one
 * shared instance per directory and file name. The constructor reads the file synchronously into a
 * concurrent map. Reads and the single editor all work on that live map, so puts are visible
 * before any commit. commit and apply post a save message to a private handler thread, which
 * rewrites the whole file from toString. release clears the map and stops the thread; after that,
 * commits no longer write.
 */
package app.storage;

import util.EffectEngineLog;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ValueSharedPreferences implements SharedPreferences {
	/**
	 * ConcurrentHashMap rejects null keys and values, so putString with either one null throws
	 * NullPointerException.
	 */
	private ConcurrentHashMap<String, String> values;
	private String fileName;
	private String directory;
	private HandlerThread thread;
	/**
	 * release sets this to null, and commit checks for that before posting a save.
	 */
	private PrefHandler handler;

	private ValueSharedPreferences(String directory, String fileName) {
		this.fileName = fileName;
		this.directory = directory;
		editor = new PrefEditor();
		values = new ConcurrentHashMap();

		thread = new HandlerThread("value_sp");
		thread.start();
		handler = new PrefHandler(thread.getLooper());
		reload();
	}

	private File getFile() {
		File dir = new File(directory);
		// A missing directory is not created here; loading then finds nothing.
		if (!dir.exists() || !dir.isDirectory()) {
			return null;
		}
		File file = new File(directory + "/" + fileName);
		if (!file.exists()) {
			try {
				// createFile throws IOException unchecked, hence the Throwable catch; the checks
				// below still decide the result.
				FileUtil.createFile(file);
			} catch (Throwable e) {
				EffectEngineLog.logError("ValueSharedPreferences",
						"load createNewFile e == " + e);
			}
		}
		if (file.isDirectory()) {
			return null;
		}
		if (!file.exists()) {
			return null;
		}
		return file;
	}

	private boolean saveToFile() {
		String data = this.toString();
		// An empty map serialises to "", so nothing is written and the file keeps its earlier
		// contents.
		if (data.equals("")) {
			return false;
		}
		File file = new File(directory + "/" + fileName);
		boolean success = false;
		FileOutputStream fos = null;
		try {
			// The file is deleted and recreated, then the whole map is written rather than
			// appended.
			FileUtil.recreateFile(file);
			fos = new FileOutputStream(file);
			fos.write(data.getBytes("utf-8"));
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				fos.close();
			} catch (Exception ex) {
			}
		}
		return success;
	}

	public class PrefHandler extends Handler {
		public PrefHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Code 1 reloads from the file and code 2 saves; both run on the handler thread, one
			// at a time.
			switch (msg.what) {
			case 1: {
				loadFromFile();
				break;
			}
			case 2: {
				saveToFile();
				break;
			}
			}
		}
	};

	private void loadFromFile() {
		String data = null;
		File file = getFile();
		if (file == null) {
			return;
		}
		FileInputStream fis = null;
		// The file is read in 4 KB chunks into a growing stream, so files of any size decode as
		// one UTF-8 string.
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream stream = new ByteArrayOutputStream(buffer.length);
		try {
			fis = new FileInputStream(file);

			while (true) {
				int len = fis.read(buffer);
				if (len == -1) {
					break;
				}
				stream.write(buffer, 0, len);
			}
			data = new String(stream.toByteArray(), "utf-8");
		} catch (Throwable e) {
			EffectEngineLog.logError("ValueSharedPreferences", "load e == " + e);
		} finally {
			try {
				fis.close();
			} catch (Throwable e) {
			}
		}
		// A read failure leaves data null and the map unchanged.
		if (data == null) {
			return;
		}
		// Example: "a<:>1<gg>b<:>2<gg>" loads a=1, b=2. An empty value ("k<:>") loads as an empty
		// string, and a key or value containing either separator is split apart. Loaded
		// entries are merged into the map, not replacing it.
		String[] itemArray = data.split("<gg>");
		for (String item : itemArray) {
			String[] pair = item.split("<:>", -1);
			if (pair.length >= 2) {
				values.put(pair[0], pair[1]);
			}
		}
	}

	/**
	 * Cache keyed by (directory, name); Pair compares both parts, so equal strings find the same
	 * instance.
	 */
	static private HashMap<Pair<String, String>, ValueSharedPreferences> instances = new HashMap();

	public synchronized static ValueSharedPreferences getInstance(
			String directory, String name) {
		ValueSharedPreferences result = instances.get(Pair.create(directory,
				name));
		if (result == null) {
			result = new ValueSharedPreferences(directory, name);
			instances.put(Pair.create(directory, name), result);
		}
		return result;
	}

	/**
	 * This only drops the cache entry; the old object keeps its thread, and a later getInstance
	 * builds a new one that rereads the file.
	 */
	public synchronized static void removeInstance(String directory, String name) {
		EffectEngineLog.logDebug("ValueSharedPreferences", "removeSharedPreferences "
				+ directory + " " + name);
		instances.remove(Pair.create(directory, name));
	}

	private void reload() {
		loadFromFile();
	}

	private PrefEditor editor;

	@Override
	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	/**
	 * edit returns the same editor on every call; there is no separate buffer of pending changes.
	 */
	@Override
	public synchronized Editor edit() {
		return editor;
	}

	public void release() {
		if (values != null) {
			values.clear();
		}
		if (thread != null) {
			thread.quit();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public Map getAll() {
		return values;
	}

	@Override
	public synchronized boolean getBoolean(String key, boolean defValue) {
		// Any stored text other than "true" (in any case) reads as false.
		return Boolean.parseBoolean(getString(key, "" + defValue));
	}

	@Override
	public synchronized float getFloat(String key, float defValue) {
		return Float.parseFloat(getString(key, "" + defValue));
	}

	@Override
	public synchronized int getInt(String key, int defValue) {
		// The default is turned into a string and parsed like a stored value; for example,
		// getInt("k", 3) with no entry parses "3". A stored non-numeric string makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(getString(key, "" + defValue));
	}

	@Override
	public synchronized long getLong(String key, long defValue) {
		return Long.parseLong(getString(key, "" + defValue));
	}

	@Override
	public synchronized String getString(String key, String defValue) {
		String str = values.get(key);
		if (str != null) {
			return str;
		}
		return defValue;
	}

	@Override
	public synchronized Set getStringSet(String key, Set defValue) {
		throw new RuntimeException("unsuppored");
	}

	@Override
	public synchronized void registerOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener) {
		throw new RuntimeException("unsuppored");

	}

	@Override
	public synchronized void unregisterOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener) {
		throw new RuntimeException("unsuppored");

	}

	public class PrefEditor implements Editor {

		@Override
		public void apply() {
			commit();
		}

		@Override
		public Editor clear() {
			synchronized (ValueSharedPreferences.this) {
				values.clear();
				return editor;
			}
		}

		@Override
		public boolean commit() {
			// Any pending save is removed before a new one is queued, so a burst of commits
			// collapses into one write. true is returned before the write happens, regardless of
			// its outcome.
			synchronized (ValueSharedPreferences.this) {
				if (handler != null) {
					handler.removeMessages(2);
					handler.sendEmptyMessage(2);
				}

				return true;
			}
		}

		@Override
		public Editor putBoolean(String key, boolean value) {
			synchronized (ValueSharedPreferences.this) {
				return putString(key, "" + value);
			}
		}

		@Override
		public Editor putFloat(String key, float value) {
			synchronized (ValueSharedPreferences.this) {
				return putString(key, "" + value);
			}
		}

		@Override
		public Editor putInt(String key, int value) {
			synchronized (ValueSharedPreferences.this) {
				return putString(key, "" + value);
			}
		}

		@Override
		public Editor putLong(String key, long value) {
			synchronized (ValueSharedPreferences.this) {
				return putString(key, "" + value);
			}
		}

		@Override
		public Editor putString(String key, String value) {
			synchronized (ValueSharedPreferences.this) {
				values.put(key, value);
				return editor;
			}
		}

		@Override
		public Editor putStringSet(String key, Set values) {
			synchronized (ValueSharedPreferences.this) {
				throw new RuntimeException("unsuppored");
			}
		}

		@Override
		public Editor remove(String key) {
			synchronized (ValueSharedPreferences.this) {
				values.remove(key);
				return editor;
			}
		}
	}

	@Override
	public String toString() {
		// Each entry becomes key<:>value<gg> in map iteration order, the format that loadFromFile
		// splits.
		StringBuffer buffer = new StringBuffer();
		buffer.append("");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			buffer.append(key + "<:>");
			buffer.append(value + "<gg>");
		}
		return buffer.toString();
	}
}
