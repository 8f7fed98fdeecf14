/*
 * Reports the free space of the data partition in MB, falling back to 100 when the lookup throws
 * or yields zero or less.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class FreeSpaceUtil {
	public float getFreeSpaceMb() {
		float freeSpaceMb = 100;
		try {
			// free space of the data partition in MB
			File rootDir = Environment.getDataDirectory();
			StatFs fs = new StatFs(rootDir.getPath());
			long blockSize = fs.getBlockSize();
			long totalBlocks = fs.getFreeBlocks();
			// For example, 262144 free blocks of 4096 bytes: the long product divided by 1024
			// gives 1048576, then dividing by 1024.0 gives 1024.0 MB.
			float freeSize = totalBlocks * blockSize / 1024 / 1024.0F;
			Log.e("free size：", freeSize + "M");
			freeSpaceMb = freeSize > 0 ? freeSize : 100;
		} catch (VerifyError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return freeSpaceMb;
	}

}
