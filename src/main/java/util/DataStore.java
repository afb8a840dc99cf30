/*
 * Static wrappers that read and write two string entries, one for a UUID JSON string and one for
 * general data, through EngineUtils' keyed string storage in the directory given as localPath.
 */
package util;

import java.util.ArrayList;
import java.util.List;

public abstract class DataStore {
	public static List cachedList = new ArrayList();

	public static String getUuid(String localPath) {
		String result = EngineUtils.getStringFromFile("uuid_key", localPath);

		return result;
	}

	public static void saveUuid(String uuidJSON, String localPath) {
		EngineUtils.saveString("uuid_key", uuidJSON, localPath);
	}

	public static String getData(String localPath) {
		String result = EngineUtils.getStringFromFile("data_key",
				localPath);

		return result;
	}

	public static void saveData(String data, String localPath) {
		EngineUtils.saveString("data_key", data, localPath);
	}
}
