/*
 * Keeps a per-hash edit configuration directory under EditModeUtils' base directory, with a
 * temporary copy used as a staging area. backupEditConfig clears the temp directory and copies the
 * live editconfig file into it. Later, commitEditConfig copies the temp directory over the live
 * one, writes the page id and removes the temp directory, or deleteTempEditConfig simply discards
 * it.
 */
package util;

import java.io.File;

public final class EditConfigManager {
	private EditConfigManager() {

	}

	public static final EditConfigManager INSTANCE = new EditConfigManager();

	public final void commitEditConfig(String pathHashCode, int editPageId) {
		EditModeUtils.PathHelper pathHelper = EditModeUtils.PathHelper;
		String dirPath = pathHelper.getBaseDir() + pathHashCode
				+ "_editconfig";

		String tempDirPath = pathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig";

		// Copying comes before the editpageid write, so the id written here is not overwritten by
		// a staged copy.
		FileUtil.copyDirectory(tempDirPath, dirPath);
		File editPageIdFile = new File(pathHelper.getBaseDir()
				+ pathHashCode + "_editconfig/editpageid");

		FileUtil.writeStringToFile(editPageIdFile,
				String.valueOf(editPageId));
		FileUtil.deleteRecursively(tempDirPath);
	}

	public final void deleteTempEditConfig(String pathHashCode) {
		String tempDirPath = EditModeUtils.PathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig";
		FileUtil.deleteRecursively(tempDirPath);
	}

	public final void backupEditConfig(String pathHashCode) {
		EditModeUtils.PathHelper pathHelper = EditModeUtils.PathHelper;
		// Clearing first keeps files left by an earlier backup out of the next commit.
		FileUtil.deleteRecursively(pathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig/");
		String srcCfgStr = pathHelper.getBaseDir() + pathHashCode
				+ "_editconfig/editconfig";

		String destCfgStr = pathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig/editconfig";
		FileUtil.copyFile(srcCfgStr, destCfgStr);
	}
}
