/*
 * Holds one file connection, keyed by an int and remembering its path, plus at most one input and
 * one output data stream opened over it. Each open method closes the stream it replaces before
 * opening a new one. Each returns null instead of throwing when the connection is gone or opening
 * fails. closeAll releases both streams and then the connection, ignoring close errors. After that
 * both open methods return null, because the connection reference is cleared.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

/**
 * 文件句柄封装类，负责管理文件连接和相关的输入输出流。
 */
final class FileHandle {
	/**
	 * 文件句柄的标识码。
	 */
	final int key;
	
	/**
	 * 文件路径。
	 */
	final String path;
	
	/**
	 * 文件连接对象。
	 */
	FileConnection connection;
	
	/**
	 * 文件输入数据流。
	 */
	DataInputStream inputStream;
	
	/**
	 * 文件输出数据流。
	 */
	DataOutputStream outputStream;

	/**
	 * 构造函数，创建文件句柄对象。
	 * 
	 * @param key 文件句柄的标识
	 * @param path 文件路径
	 * @param connection 文件连接对象
	 */
	public FileHandle(int key, String path, FileConnection connection) {
		this.key = key;
		this.path = path;
		this.connection = connection;
	}
	
	/**
	 * 从指定的字节偏移处打开文件输出流。
	 * 
	 * @param windowSize 开始写入的字节偏移
	 * @return 文件输出数据流，创建失败时返回null
	 */
	public final DataOutputStream openOutputStream(long windowSize) {
		// 检查文件连接是否存在
		if (connection == null) {
			return null;
		}
		try {
			// 先关闭现有的输出流
			if (outputStream != null) {
				// Any earlier stream reference the caller still holds is closed by this call and
				// must not be used again.
				outputStream.close();
				outputStream = null;
			}
			
			// 再次检查文件连接是否有效
			if (connection != null) {
				// The offset goes straight to the connection's openOutputStream, so writing begins
				// that many bytes into the file, not at its start.
				OutputStream baseStream = connection.openOutputStream(windowSize);
				outputStream = new DataOutputStream(baseStream);
			} else {
				outputStream = null;
			}
		} catch (Exception e) {
			// 发生异常时，清空输出流引用
			outputStream = null;
		}
		return outputStream;
	}
	
	/**
	 * 打开文件输入流。
	 * 
	 * @return 文件输入数据流，获取失败时返回null
	 */
	public final DataInputStream openInputStream() {
		// 检查文件连接是否存在
		if (connection == null) {
			return null;
		}
		try {
			// 先关闭现有的输入流
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			
			// 再次检查文件连接是否有效
			if (connection != null) {
				// 打开新的输入流
				inputStream = connection.openDataInputStream();
			} else {
				inputStream = null;
			}
		} catch (Exception e) {
			// 发生异常时，清空输入流引用
			inputStream = null;
		}
		return inputStream;
	}
	
	/**
	 * 关闭所有相关的流和文件连接。
	 */
	public final void closeAll() {
		// 关闭文件输入数据流
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// 忽略关闭异常
			}
			inputStream = null;
		}
		
		// 关闭文件输出数据流
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				// 忽略关闭异常
			}
			outputStream = null;
		}
		
		// 关闭文件连接对象
		if (connection != null) {
			try {
				((Connection) connection).close();
			} catch (IOException e) {
				// 忽略关闭异常
			}
			// With the connection cleared, later openInputStream and openOutputStream calls return
			// null rather than reopening anything.
			connection = null;
		}
	}
}
