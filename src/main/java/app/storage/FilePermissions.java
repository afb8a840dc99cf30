package app.storage;

import java.io.File;

/**
 * Applies a unix mode (e.g. 0700) to a file through java.io.File, which knows only "owner" and
 * "everybody": the group and other bits together decide what everybody gets.
 */
public final class FilePermissions {
	private FilePermissions() {
	}

	/**
	 * uid and gid -1 leave the owner and group alone (java.io.File cannot change them, so callers
	 * pass -1). Returns false if any permission could not be set.
	 */
	public static boolean setPermissions(String path, int mode, int uid, int gid) {
		File f = new File(path);
		// First everybody (group/other bits), then the owner's own bits on top.
		boolean ok = f.setReadable((mode & 0044) != 0, false);
		ok &= f.setWritable((mode & 0022) != 0, false);
		ok &= f.setExecutable((mode & 0011) != 0, false);
		ok &= f.setReadable((mode & 0400) != 0, true);
		ok &= f.setWritable((mode & 0200) != 0, true);
		ok &= f.setExecutable((mode & 0100) != 0, true);
		return ok;
	}
}
