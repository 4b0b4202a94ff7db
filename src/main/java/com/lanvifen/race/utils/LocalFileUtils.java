/*
 * File helpers for local audio: existence checks, including ones resolved into the sound
 * directory, rename, byte copy and a short name built from a path or URL. Failures generally
 * become false, no-op or an unchanged name rather than exceptions.
 */
package com.lanvifen.race.utils;

import com.lanvifen.race.config.AppPaths;
import com.lanvifen.utils.CodeGenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LocalFileUtils {

	public static boolean fileExists(String filePath){
		File file;
		boolean flag = false;
		// Null or empty paths return false without touching the file system.
		if (filePath == null || filePath.isEmpty()){
			return false;
		}
		try {
			file = new File(filePath);
			flag = file.exists();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public static boolean isFileInDubbingDir(String fileName){
		// Joins by plain string concatenation; no separator is inserted between soundDir and
		// fileName.
		String filePath = AppPaths.soundDir + fileName;
		return fileExists(filePath);
	}

	public static boolean isDubbingFileExists(String filePath){
		LogUtils2.logError("FileUtil","——isDubbingFileExists——>path=" + filePath);
		String localPath = AppPaths.soundDir + CodeGenUtil.extractUrlTail(filePath);
		LogUtils2.logError("FileUtil","——isDubbingFileExists——>实际本地保存地址=" + localPath);
		return fileExists(localPath);
	}

	/**
	 * Returns File.renameTo's result, so a missing source or a failed move reports false instead
	 * of throwing.
	 */
	public static boolean renameFile(String oldFileName, String newFileName){
		File oldFile = null;
		File newFile = null;
		oldFile = new File(oldFileName);
		newFile = new File(newFileName);
		return oldFile.renameTo(newFile);
	}
	/**
	 * Does nothing when the source is missing, not a regular file or unreadable. An existing
	 * target is overwritten. Errors are only printed, so callers cannot tell success from failure.
	 */
	public static void copyFile(String fromFile, String toFile) {
	   try {
		File oldfile = new File(fromFile);
		if (oldfile.exists() && oldfile.isFile() && oldfile.canRead()) { // 文件存在时
			try (FileInputStream inStream = new FileInputStream(fromFile); // 读入原文件
				FileOutputStream fs = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, length);
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
  }

	/**
	 * 从完整路径，获取短地址
	 */
	public static String getShortFileName(String fullPath){
		// Example: "a/b/c.mp3" gives "bc.mp3", joining the last two segments. For chivox.com URLs
		// only the last segment is kept. A string with no "/" comes back unchanged and null gives
		// "". split drops trailing empty segments, so "a/b/" gives "ab".
		String fileName = fullPath;
		if (!"".equals(fullPath)&&fullPath!=null){
			String[] pathArr = fullPath.split("/");
			int pathArrLen = pathArr.length;
			if (pathArrLen > 1){
				String lastTip = "";
				String nextLast = "";
				if (fullPath.contains("chivox.com")){ //chivox的做特殊处理，用原名词
					lastTip = pathArr[pathArr.length-1];
				}
				else{
					nextLast = pathArrLen < 2 ? "" : pathArr[pathArrLen - 2];
					lastTip = pathArr[pathArr.length-1];
					lastTip = nextLast + lastTip;
				}
				fileName = lastTip;
			}
		}
		else{
			fileName = "";
		}
		return fileName;
	}
}
