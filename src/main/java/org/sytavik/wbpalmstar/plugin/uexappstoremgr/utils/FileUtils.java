/*
 * Deletes a file or whole directory tree depth first, since only empty directories delete.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import java.io.File;

public class FileUtils {

	/** 删除文件，或连同其中内容删除目录 */
	public static void DeleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFile(child);
			}
		}
		file.delete();
	}
}
