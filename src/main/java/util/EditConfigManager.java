package util;

import java.io.File;

public final class EditConfigManager {
	private EditConfigManager() {

	}

	public static final EditConfigManager INSTANCE = new EditConfigManager();

	/**
	 * Order matters. The temp copy is merged into the live directory, the page id is written, and
	 * only then is the temp directory deleted. Paths are plain concatenation, so getBaseDir() must
	 * supply the separator.
	 */
	public final void commitEditConfig(String pathHashCode, int editPageId) {
		PathHelper.Companion pathHelper = PathHelper.Companion;
		String dirPath = pathHelper.getBaseDir() + pathHashCode
				+ "_editconfig";

		String tempDirPath = pathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig";

		FileUtils.copyDirectory(tempDirPath, dirPath);
		File editPageIdFile = new File(pathHelper.getBaseDir()
				+ pathHashCode + "_editconfig/editpageid");

		FileUtils.writeStringToFile(editPageIdFile,
				String.valueOf(editPageId));
		FileUtils.deleteRecursively(tempDirPath);
	}

	public final void deleteTempEditConfig(String pathHashCode) {
		String tempDirPath = PathHelper.Companion.getBaseDir() + pathHashCode
				+ "_temp_editconfig";
		FileUtils.deleteRecursively(tempDirPath);
	}

	/**
	 * Clears any old temp directory first, so the backup holds only the current editconfig file
	 * and no leftovers.
	 */
	public final void backupEditConfig(String pathHashCode) {
		PathHelper.Companion pathHelper = PathHelper.Companion;
		FileUtils.deleteRecursively(pathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig/");
		String srcCfgStr = pathHelper.getBaseDir() + pathHashCode
				+ "_editconfig/editconfig";

		String destCfgStr = pathHelper.getBaseDir() + pathHashCode
				+ "_temp_editconfig/editconfig";
		FileUtils.copyFile(srcCfgStr, destCfgStr);
	}
}
