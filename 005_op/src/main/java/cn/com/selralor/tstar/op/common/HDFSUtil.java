/*
 * Wrappers over a caller-supplied Hadoop FileSystem that take string paths and pass results
 * straight through.
 */
package cn.com.selralor.tstar.op.common;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * HDFS（或 fs.defaultFS 指向的文件系统）目录操作
 */
public class HDFSUtil {

	public static boolean isExists(FileSystem fs, String path) throws IOException {
		return fs.exists(new Path(path));
	}

	public static boolean rmdirs(FileSystem fs, String path) throws IOException {
		// Recursive delete; the returned flag reports whether anything was deleted.
		return fs.delete(new Path(path), true);
	}

	public static boolean mkdirs(FileSystem fs, String path) throws IOException {
		return fs.mkdirs(new Path(path));
	}

	/**
	 * 把本地目录上传到远程目录下（远程目录下得到同名子目录）
	 */
	public static void upload(FileSystem fs, String localDir, String remoteDir) throws IOException {
		// delSrc false keeps the local copy; overwrite true replaces existing remote files.
		fs.copyFromLocalFile(false, true, new Path(localDir), new Path(remoteDir));
	}
}
