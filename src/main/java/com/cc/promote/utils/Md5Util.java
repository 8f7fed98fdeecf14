/*
 * Hashes a string with MD5 and writes the digest as lowercase hex, two characters per byte, giving
 * 32 characters, or an empty string if MD5 is unavailable.
 */
package com.cc.promote.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
  * <p>Title: Md5Util.java</p>
  * <p>Description: MD5工具类</p>
  *
 */
public class Md5Util {
	   
    public String md5(String in) {
    	MessageDigest digest;
    	
    	try {
			digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes in that
			// encoding; a null input throws.
			digest.update(in.getBytes(), 0, in.getBytes().length);
			return toHex(digest.digest());
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	
        return "";
    }
    
    public String toHex(byte[] bytes) {
    	
        if(bytes == null)
        	return "";
        
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        
        for(int i=0; i < bytes.length; i++)
            appendHexByte(sb, bytes[i]);
        
        return sb.toString();
    }
    
    private void appendHexByte(StringBuffer sb, byte b) {
    	// The mask undoes sign extension: byte 0xAF is -81, >>4 gives -6, and &0xF gives 10, so
    	// 'a'; the low nibble gives 'f'.
    	sb.append("0123456789abcdef".charAt((b >> 4) & 0xF))
    	  .append("0123456789abcdef".charAt(b & 0xF));
    }
	
}
