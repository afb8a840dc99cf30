/*
 * Reads and writes string values in per-path "editconfig" preferences under a user-specific base
 * directory. It uses the "_temp_editconfig" directory while the root is in edit mode and
 * "_editconfig" otherwise. invalidatePreferencesIfNeeded compares the config file's modification
 * time with a remembered timestamp. When the file is missing or newer, it drops the cached
 * preferences instance and clears the root's edit config resources; setLastModifiedTime lets
 * callers seed that timestamp. getCurrentEditPageId reads a one-shot page id file and deletes it,
 * and read or write failures are logged and yield null or -1.
 */
package util

import android.os.UserHandle
import app.storage.ValueSharedPreferences
import com.vivo.effectengine.EngineWidgetRoot
import java.io.File

class EditModeUtils(private val engineWidgetRoot: EngineWidgetRoot) {
    private var lastModifiedTime: Long = 0

    fun getValueFromFile(key: String?, pathHashCode: String): String? {
        try {
            val configDir = baseDir + pathHashCode + "_editconfig/"
            // In edit mode the temp directory is used; configDir applies only outside edit mode.
            val sharedPreferences = if (engineWidgetRoot.mIsEditMode) ValueSharedPreferences.getInstance(baseDir + pathHashCode + "_temp_editconfig/", "editconfig") else ValueSharedPreferences.getInstance(configDir, "editconfig")
            // A null key returns null, but only after the preferences instance has been obtained.
            return if (key == null) {
                null
            } else sharedPreferences.getString(key, null)
        } catch (e: Exception) {
            EffectEngineLog.logInfo("EditModeUtils", "getValueFromFile error: $e")
        }
        return null
    }

    fun saveValueToFile(key: String?, value: String?, pathHashCode: String) {
        try {
            val configDir = baseDir + pathHashCode + "_editconfig/"
            val sharedPreferences = if (engineWidgetRoot.mIsEditMode) ValueSharedPreferences.getInstance(baseDir + pathHashCode + "_temp_editconfig/", "editconfig") else ValueSharedPreferences.getInstance(configDir, "editconfig")
            // The write goes to the same mode-dependent directory as getValueFromFile, so a read
            // in the same mode sees this value.
            sharedPreferences.edit().putString(key, value).commit()
        } catch (e: Exception) {
            EffectEngineLog.logInfo("EditModeUtils", "saveValueToFile error: $e")
        }
    }

    /**
     * Only the non-temp _editconfig instance is dropped here, whatever the edit mode.
     */
    fun invalidatePreferencesIfNeeded(pathHashCode: String) {
        val configDir = baseDir + pathHashCode + "_editconfig/"
        val configFile = File(getConfigFilePath(pathHashCode))
        // A missing file drops the cached instance without changing lastModifiedTime.
        if (!configFile.exists()) {
            EffectEngineLog.logDebug("EditModeUtils", "invalidPreferencesIfNeed for no configfile")
            ValueSharedPreferences.removeInstance(configDir, "editconfig")
            engineWidgetRoot.editConfigResourceManager.clear()
            return
        }
        val lastModified = configFile.lastModified()
        // Only a strictly newer file counts. For example, a stored 0 and a file time of 1000
        // invalidate once and store 1000; a later call with the same file time does nothing.
        if (lastModifiedTime < lastModified) {
            lastModifiedTime = lastModified
            EffectEngineLog.logDebug("EditModeUtils", "invalidPreferencesIfNeed")
            ValueSharedPreferences.removeInstance(configDir, "editconfig")
            engineWidgetRoot.editConfigResourceManager.clear()
        }
    }

    // Drops the cached preferences of the config directory for the current mode
    fun clearEditConfig(pathHashCode: String) {
        val configDir = if (engineWidgetRoot.mIsEditMode) baseDir + pathHashCode + "_temp_editconfig/" else baseDir + pathHashCode + "_editconfig/"
        ValueSharedPreferences.removeInstance(configDir, "editconfig")
        engineWidgetRoot.editConfigResourceManager.clear()
    }

    /**
     * Seeding the timestamp stops a file modified at or before it from being treated as changed.
     */
    fun setLastModifiedTime(lastModifiedTime: Long) {
        this.lastModifiedTime = lastModifiedTime
    }

    fun getCurrentEditPageId(pathHashCode: String): Int {
        try {
            val configDir = baseDir + pathHashCode + "_editconfig/"
            val configFile = FileUtil.readFileToString(configDir + "editpageid")
            //配置文件只读一次
            FileUtil.deleteFilesNamed(File(configDir), "editpageid")
            // If reading throws, the delete is skipped and the catch returns -1.
            if (configFile != null) {
                return try {
                    // The content is parsed without trimming, so "3" gives 3 while "3\n" fails and
                    // yields -1.
                    configFile.toInt()
                } catch (e: NumberFormatException) {
                    EffectEngineLog.logError("EditModeUtils", "Failed to parse page ID: $configFile")
                    -1
                }
            }
        } catch (e: Exception) {
            EffectEngineLog.logDebug("EditModeUtils", "getCurrentEditPageId $e")
        }
        return -1
    }

    /**
     * The base directories are fixed once, when the companion is first initialized.
     */
    companion object PathHelper {
        private var BASE_DIR = "/data/bbkcore/bbkthemeres/effectengine/editmodeconfig/"
        private var BASE_DIR_TRIMMED = "/data/bbkcore/bbkthemeres/effectengine/editmodeconfig"
        private var userId = -1

        init {
            val myUserIdMethod = ReflectionUtil.findMethod(UserHandle::class.java, "myUserId")
            if (myUserIdMethod != null) {
                // UserHandle.myUserId is reached by reflection, and its result is cast straight to
                // Int.
                userId = ReflectionUtil.invokeSafely(myUserIdMethod, null) as Int
            }
            EffectEngineLog.logDebug("EditModeUtils", "userId:$userId")
            // Only a positive user id gets its own subdirectory; user 0 and a failed lookup (-1)
            // keep the default path.
            if (userId > 0) {
                BASE_DIR = "/data/bbkcore/$userId/bbkthemeres/effectengine/editmodeconfig/"
                BASE_DIR_TRIMMED = "/data/bbkcore/$userId/bbkthemeres/effectengine/editmodeconfig"
            }
        }

        val baseDir: String
            get() = BASE_DIR

        val baseDirTrimmed: String
            get() = BASE_DIR_TRIMMED

        /**
         * For example, pathHashCode "abc" gives baseDir + "abc_editconfig/editconfig", the file
         * that invalidatePreferencesIfNeeded checks.
         */
        fun getConfigFilePath(pathHashCode: String): String {
            return "$baseDir${pathHashCode}_editconfig/editconfig"
        }
    }
}
