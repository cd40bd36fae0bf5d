/*
 * Loads the native "tankriders" library once, when this Fuse subclass is initialized.
 */
package com.lorvibex.tankriders;

import com.lorvibex.fuse.Fuse;

public class tankriders extends Fuse {

	static {
		System.loadLibrary("tankriders");
	}
}
