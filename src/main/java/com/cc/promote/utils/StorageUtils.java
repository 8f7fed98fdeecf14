package com.cc.promote.utils;

import android.os.StatFs;

/**
 * 
  * <p>Title: StorageUtils.java</p>
  *
 */
public class StorageUtils {

	/**
	 * 获取指定路径的可用空间（MB）
	 * @param path 要查询的路径
	 * @return 可用空间，出错或不大于0时返回100
	 */
    public float getAvailableMegabytes(String path){
        float availableMegs = 100.0f;  //default value, if got error below, will return this value

        try{
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // The long product avoids int overflow. For example, 1000 blocks of 4096 bytes are
            // 4,096,000 bytes; /1024 gives 4000, and /1024.0f gives 3.90625 MB. Only the blocks
            // that apps may use are counted, not the reserved ones.
            availableMegs = (availableBlocks * blockSize)  / 1024 / 1024.0f;

            if (availableMegs <= 0){
                availableMegs = 100.0f;
            }
        }catch(Exception e){
            e.printStackTrace();
        }catch(Error e){
            e.printStackTrace();
        }

        return availableMegs;
    } 
	
}
