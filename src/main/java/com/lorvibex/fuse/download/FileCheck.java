/*
 * Reports whether every listed expansion file exists on external storage, by probing each
 * hard-coded absolute path.
 */
package com.lorvibex.fuse.download;

import java.io.File;

public class FileCheck{
	/*
	 * Expansion files that must all exist for the download to count as delivered.
	 */
  private static final String[] AssetsList = new String[] { "/sdcard/Android/obb/com.lorvibex.tankriders/main.103.com.lorvibex.tankriders.obb"};
  /**
   * Returns false at the first missing path and true only when all paths exist; an empty list
   * would give true. Only existence is checked, not size or content.
   */
  public static boolean expansionFilesDelivered() {
    for (String fileName : AssetsList) {
      File expansionFile = new File(fileName);
      if (!expansionFile.exists()) {
        return false;
      }
    }
    return true;
  }
}
