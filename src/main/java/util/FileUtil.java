/*
 * Filesystem helpers that copy, delete, read and write files and directories; most of them report
 * failure by logging and returning false, an empty string or nothing, rather than by throwing.
 * Files and directories created through copyFile, createFile and mkdirs are passed to
 * setFilePermissions, which opens them to every user. Missing directories are made by mkdirs,
 * whose bounded recursion creates missing parents, and copyFile and writeStringToFile call mkdirs
 * before they open their output streams.
 */
package util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public abstract class FileUtil {

    public static final String TAG = "FileUtil";

    /**
     * Passing false for ownerOnly applies each flag to all users, not just the owner; the three
     * boolean results are ignored, so a refused change goes unnoticed.
     */
    public static void setFilePermissions(File f) {
        f.setExecutable(true, false);
        f.setReadable(true, false);
        f.setWritable(true, false);
    }

    /**
     * Null is allowed and any exception from close is swallowed, so it can sit in finally blocks
     * on streams that were never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Recurses into subdirectories and copies each file with copyFile, mirroring names under the
     * destination; a source that is not a listable directory copies nothing. A per-file copy
     * failure only returns false and the walk goes on, while an exception ends the walk and is
     * logged.
     */
    public static void copyDirectory(String sourcePathStr, String desPathStr) {
        try {
            EffectEngineLog.logDebug(TAG, "copyDirectory " + sourcePathStr + ", " + desPathStr);
            File sourcePath = new File(sourcePathStr);
            File desPath = new File(desPathStr);
            if (!desPath.exists()) {
                mkdirs(desPath);
            }
            File[] files = sourcePath.listFiles();
            if (files != null) {
                for (File file : files) {
                    EffectEngineLog.logDebug(TAG, "copyDirectory sub " + file.getAbsolutePath());
                    File subFile = new File(desPath, file.getName());
                    if (file.isDirectory()) {
                        copyDirectory(file.getAbsolutePath(), subFile.getAbsolutePath());
                    } else {
                        EffectEngineLog.logDebug(TAG, "copyDirectory:" + file.getAbsolutePath() + " to " + subFile.getAbsolutePath());
                        copyFile(file.getAbsolutePath(), subFile.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "Error copying directory: " + e.getMessage());
        }
    }

    /**
     * Returns false when the source is missing or any stream step fails; an existing destination
     * is deleted first, and a missing parent directory is created before the output stream opens.
     */
    public static boolean copyFile(String sources, String dest) {
        File source = new File(sources);
        if (!source.exists()) {
            EffectEngineLog.logInfo(TAG, "copy fail, source is not exists, source is" + sources);
            return false;
        }
        File destFIle = new File(dest);
        boolean exists = destFIle.exists();
        if (exists) {
            destFIle.delete();
        } else if (!destFIle.getParentFile().exists()) {
            mkdirs(destFIle.getParentFile());
        }
        FileInputStream fosfrom = null;
        FileOutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(source);
            fosto = new FileOutputStream(destFIle);
            // Copies in 1024-byte chunks until read returns -1, writing only the bytes read, e.g.
            // a 2500-byte file takes writes of 1024, 1024 and 452.
            byte[] buf = new byte[1024];
            while (true) {
                int read = fosfrom.read(buf);
                if (read == -1) {
                    break;
                }
                fosto.write(buf, 0, read);
            }
            fosto.flush();
            setFilePermissions(destFIle);
            EffectEngineLog.logInfo(TAG, "copy success, source is " + sources + ",  dest is " + dest);
            return true;
        } catch (FileNotFoundException e) {
            EffectEngineLog.logInfo(TAG, "copy fail, source is " + sources + ",  dest is " + dest + ", " + e.getMessage());
            return false;
        } catch (IOException e) {
            EffectEngineLog.logInfo(TAG, "copy fail, source is " + sources + ",  dest is " + dest + ", " + e.getMessage());
            return false;
        } finally {
            closeQuietly(fosfrom);
            closeQuietly(fosto);
        }
    }

    /**
     * Permissions change only when this call created the file; an existing file is left as is, and
     * creation errors propagate as IOException.
     */
    public static void createFile(File f) throws IOException {
        if (f.createNewFile()) {
            setFilePermissions(f);
        }
    }

    /**
     * A plain file is deleted at once; a directory has its children removed depth-first before
     * itself, because File.delete fails on a non-empty directory.
     */
    public static void deleteRecursively(String path) {
        try {
            File f = new File(path);
            if (f.exists() && f.isFile()) {
                f.delete();
                return;
            }
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File f0 : files) {
                        deleteRecursively(f0.getAbsolutePath());
                    }
                }
            }
            f.delete();
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.getMessage());
        }
    }

    /**
     * Walks the tree below directory and deletes every regular file whose name equals name
     * exactly; directories are only descended into, never deleted, even when their own name
     * matches.
     */
    public static void deleteFilesNamed(File directory, String name) {
        try {
            if (directory == null || !directory.exists()) {
                return;
            }
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteFilesNamed(f, name);
                    } else if (f.exists() && TextUtils.equals(f.getName(), name)) {
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, e.getMessage());
        }
    }

    /**
     * Any exception, such as the one File's constructor throws on a null path, is reported as not
     * existing.
     */
    public static boolean fileExists(String filePath) {
        try {
            File file = new File(filePath);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing file gives an empty string, and a read error returns what was read so far.
     * readLine drops line terminators, so lines are joined with nothing between them: a file
     * holding a, a newline, then b gives ab.
     */
    public static String readFileToString(String filePath) {
        StringBuilder jsonString = new StringBuilder();
        String line;


        File targetFile = new File(filePath);
        if (targetFile.exists()) {
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(targetFile);
                bis = new BufferedInputStream(fis);
                isr = new InputStreamReader(bis, "UTF-8");
                reader = new BufferedReader(isr);

                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
            } catch (Exception e) {
                EffectEngineLog.logInfo(TAG, "error:" + e.getMessage());
            } finally {
                closeQuietly(reader);
                closeQuietly(isr);
                closeQuietly(bis);
                closeQuietly(fis);
            }
        }
        return jsonString.toString();
    }

    /**
     * Returns true only if this call created the directory; one that already exists gives false,
     * so the result cannot be used to test presence.
     */
    public static boolean mkdirs(File file) {
        return mkdirsInternal(file, 0);
    }

    /**
     * index counts recursion depth and stops the climb after 30 levels. When a plain mkdir fails,
     * the canonical parent is created first, or accepted if it already exists, and the mkdir is
     * retried: for /a/b/c with only /a present, b is made at depth 1, then c at depth 0.
     */
    private static boolean mkdirsInternal(File file, int index) {
        if (index < 30) {
            int nextIndex = index + 1;
            if (file.exists()) {
                return false;
            }
            if (file.mkdir()) {
                setFilePermissions(file);
                EffectEngineLog.logInfo(TAG, file.getPath() + " mkdir!  index is " + nextIndex);
                return true;
            }
            try {
                File canonFile = file.getCanonicalFile();
                File parent = canonFile.getParentFile();
                if (parent != null && (mkdirsInternal(parent, nextIndex) || parent.exists()) && canonFile.mkdir()) {
                    setFilePermissions(canonFile);
                    EffectEngineLog.logInfo(TAG, canonFile.getPath() + " mkdir!!  index is " + nextIndex);
                    return true;
                }
                EffectEngineLog.logError(TAG, file.getPath() + " error!!  index is " + nextIndex);
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        EffectEngineLog.logError(TAG, file.getPath() + " error!  index is " + index);
        return false;
    }

    /**
     * Rejects a null file and a null or empty string; a missing file first gets its parent
     * directories and the file itself created, then any existing content is overwritten in the
     * platform default charset.
     */
    public static boolean writeStringToFile(File file, String str) {
        if (file == null || TextUtils.isEmpty(str)) {
            EffectEngineLog.logError(TAG, "saveJsonStrToFile invalid params targetFile=" + file + ",str=" + str);
            return false;
        }
        FileOutputStream targetStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            if (!file.exists()) {
                FileUtil.mkdirs(file.getParentFile());
                FileUtil.createFile(file);
            }
            targetStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(targetStream);
            outputStreamWriter.write(str);
            outputStreamWriter.flush();
            return true;
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "saveJsonStrToFile catch exception=" + e.getMessage());
            return false;
        } finally {
            FileUtil.closeQuietly(targetStream);
            FileUtil.closeQuietly(outputStreamWriter);
        }
    }
}
