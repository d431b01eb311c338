/*
 * Static helpers for empty-string checks, integer parsing with a fallback value, and file sizes in
 * bytes. getFileSize reads the length of an existing file directly. A path that is not an existing
 * file goes to the ContentResolver overload only when the shared static context is set and the
 * path begins with "content". Any other case returns 0.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FileUtils {
	/**
	 * Must be assigned before getFileSize can try the content branch; while it is null, every
	 * missing path reports 0.
	 */
	public static Context context = null;
	/**
	 * The queue is unbounded, so once five core threads are busy, new tasks wait in the queue
	 * instead of starting threads up to the maximum of nine.
	 */
	public static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 9, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

	/**
	 * 判断String是否为NULL或""
	 */
	public static boolean isEmpty(String str) {
		return (str == null || str.length() <= 0);
	}
	
	/**
	 * 统一接口字符串转整，避免非法输入时抛异常
	 */
	public static int parseInt(String str, int def) {
		try{
			if(str == null || str.length() <= 0)
				return def;
			// Text that does not parse, or is out of int range such as "3000000000", throws here
			// and the catch returns def.
			return Integer.parseInt(str);
		}
		catch(Exception e) {
			return def;
		}
	}
	
	/**
	 * 获取文件大小(字节)
	 */
	public static int getFileSize(String filePath) {
		if(filePath == null || filePath.length() == 0) {
			return 0;
		}
		
		File file = new File(filePath);
		// A path that does not exist on disk may still be a content URI string.
		if(file.exists() == false) {
			if(context == null) return 0;
			if(filePath.startsWith("content") == false) return 0;
			try {
				Uri selfUri = Uri.parse(filePath);
				return getFileSize(context.getContentResolver(), selfUri);
			} catch (Exception e) {
				return 0;
			}
		}
		
		return (int)file.length();
	}

    /**
     * 读取URI指定的文件尺寸，当前始终返回0
     * @param resolver URI解析器
     * @param uri URI地址
     * @return 文件尺寸
     */
    public static int getFileSize(ContentResolver resolver, Uri uri) {
    	return 0;
    }

	/**
	 * 判断code是否为36或46
	 */
	public static boolean getFileSize(int code) {
		return (code == 36 || code == 46);
	}
}
