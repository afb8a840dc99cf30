/*
 * Creates files and directory chains and applies a permission mode to each new entry through
 * FilePermissions. Creating a file first builds any missing parent directories with the same mode;
 * the default mode is octal 0700.
 */
package app.storage;

import util.EffectEngineLog;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public abstract class FileUtil {
	public static void recreateFile(File f) {
		boolean goodDelete = true;
		// If an existing file can't be deleted, nothing is created.
		if (f.exists()) {
			goodDelete = f.delete();
		}
		if (goodDelete) {
			createFile(f);
		}
	}

	public static void createFile(File f) {
		createFileWithMode(f, 0700);
	}

	public static boolean createFileWithMode(File f, int mode) {
		boolean result = false;
		try {
			File dir = f.getParentFile();
			if (dir != null) {
				if (!dir.exists()) {
					mkdirsWithMode(dir, mode);
				}
			}
			try {
				// createNewFile returns false when the file already exists; the mode is applied in
				// either case.
				result = f.createNewFile();
				FilePermissions.setPermissions(f.getPath(), mode, -1, -1);
			} catch (IOException e) {
				throw e;
			}
		} catch (IOException e) {
			// rethrown unchecked, the signature declares no exceptions
			throw sneakyThrow(e);
		}
		return result;
	}

	public static boolean mkdirWithMode(File directory, int mode) {
		boolean result = directory.mkdir();
		FilePermissions.setPermissions(directory.getPath(), mode, -1, -1);
		return result;
	}

	public static boolean mkdirs(File f) {
		return mkdirsWithMode(f, 0700);
	}

	public static boolean mkdirsWithMode(File f, int mode) {
		boolean result = false;
		try {
			// Missing entries are pushed from the target upward until an existing ancestor is
			// reached, then popped so parents are made first. Example: with /a present, /a/b/c
			// pushes c then b, and creates b, then c.
			Stack<File> files = new Stack();
			File tmp = f;
			while (tmp != null) {
				if (tmp.exists()) {
					break;
				} else {
					files.push(tmp);
					tmp = tmp.getParentFile();
				}
			}
			result = true;
			while (files.size() > 0) {
				tmp = files.pop();
				// Creation stops at the first failure; when nothing is missing, the result stays
				// true.
				if (result) {
					result = mkdirWithMode(tmp, mode);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			result = false;
			EffectEngineLog.logErrorWithThrowable("FileUtil", "mkdirs", e);
		}
		return result;
	}

	/**
	 * T is inferred as RuntimeException at the call site, so a checked exception escapes without
	 * being declared; the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
