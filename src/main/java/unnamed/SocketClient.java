/*
 * TCP client with separate reader and writer threads. setup supplies the URL and listener, and
 * start launches the reader thread. The reader connects, starts the writer task once, then loops
 * reading bytes and handing them to the listener; on failure it disconnects and reports event 41.
 * send only queues data; the sendQueue monitor wakes the writer. Static counters keep received and
 * sent byte totals and persist them to records, guarded by the class lock.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// TCP 客户端（读写线程）
public final class SocketClient implements Runnable {

	// kqq.server (host:port of a stand-in gateway) points the socket at the same host, port + 1.
	private static final String STANDIN = System.getProperty("kqq.server");
	public static boolean customUrlEnabled = STANDIN != null && STANDIN.indexOf(':') > 0;
	public static String customUrl = !customUrlEnabled ? "" : "socket://" + STANDIN.substring(0, STANDIN.indexOf(':')) + ":"
			+ (Integer.parseInt(STANDIN.substring(STANDIN.indexOf(':') + 1).trim()) + 1);

	private SocketConnection socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	private int readFailures = 0;
	private String url;
	private Vector sendQueue;
	private boolean connected;
	private Runnable writer;
	private boolean closed;
	private PacketListener listener;
	public int errorCount;
	private final static int inRecordId = RecordIds.inBytes;
	private final static int outRecordId = RecordIds.outBytes;
	private static long savedInBytes = 0;
	private static long savedOutBytes = 0;
	private static long pendingInBytes = 0;
	private static long pendingOutBytes = 0;
	private Thread readerThread = null;
	private Thread writerThread = null;

	public SocketClient() {
		sendQueue = new Vector();
		readerThread = new Thread(this);
	}

	public static void loadCounters() {
		savedInBytes = RecordStore2.readLong(inRecordId);
		savedOutBytes = RecordStore2.readLong(outRecordId);
	}

	public final void start() {
		// A live reader that has lost its connection reconnects on the caller's thread. The
		// waiting reader loop then resumes after its next wake-up.
		if (readerThread.isAlive()) {
			if (!connected) {
				connect();
			}
			return;
		}
		readerThread = new Thread(this);
		readerThread.start();
	}

	public final void run() {
		boolean connectOk = connect();
		if (!connectOk) {
			return;
		}

		// The writer task and its thread are created only once per client, even across reconnects.
		if (writer == null) {
			writer = new WriterTask(this);
			writerThread = new Thread(writer);
			writerThread.start();
		}

		boolean hadError = false;
		String errorMsg = "123";

		while (true) {
			if (closed) {
				return;
			}
			// An error is reported once; a reconnect of this client reads on.
			hadError = false;
			try {
				if (!connected) {
					synchronized (this) {
						// Waits on this client's monitor for up to 10 seconds. connect calls
						// notifyAll on it, so a reconnect wakes the loop early.
						wait(10000);
					}
				}

				if (!connected) {
					continue;
				}

				// read() waits for the next bytes; -1 means the server closed the connection, which
				// available() alone never reports.
				byte[] buffer = new byte[Math.max(availableBytes(), 1024)];

				int bytesRead = input.read(buffer);
				if (bytesRead < 0) {
					throw new EOFException();
				}

				synchronized (SocketClient.class) {
					pendingInBytes += bytesRead;

					// Received bytes are written out only after more than 3000 accumulate. For
					// example, 2900 pending plus a read of 200 gives 3100, which is saved and then
					// reset to 0.
					if (pendingInBytes > 3000) {
						flushInBytes();
					}
				}

				if (closed) {
					return;
				}

				if (listener != null) {
					listener.onData(buffer, bytesRead, this);
				}
			} catch (InterruptedException e) {
			} catch (ConnectionNotFoundException e) {
				hadError = true;
				errorMsg = e.toString();
				e.printStackTrace();
			} catch (EOFException e) {
				hadError = true;
				errorMsg = e.toString();
				e.printStackTrace();
			} catch (IOException e) {
				hadError = true;
				errorMsg = e.toString();
				e.printStackTrace();
			} catch (Exception e) {
				hadError = true;
				errorMsg = e.toString();
				e.printStackTrace();
			}

			// 发生错误时关闭连接并通知监听器
			if (hadError) {
				// The reader thread keeps looping after an error. It idles in the wait above until
				// connect succeeds again or the client is closed.
				disconnect();
				if (this.listener != null) {
					this.listener.onEvent(41, errorMsg, this);
				}
			}
		}
	}

	public final boolean isConnected() {
		return connected;
	}

	private boolean connect() {
		boolean result = false;
		boolean hasError = false;
		String errorMsg = (String) null;

		if (this.url != null) {
			this.url.length();
		}

		try {
			// A valid override URL replaces the configured one on every connect, including URLs
			// set later through setUrl.
			if (customUrlEnabled && customUrl != null && customUrl.length() > 0) {
				this.url = customUrl;
			}

			// 打开Socket连接
			this.socket = (SocketConnection) Connector.open(this.url);
			this.output = this.socket.openOutputStream();
			this.input = this.socket.openInputStream();
			this.connected = true;
			// 通知等待的线程连接已建立
			synchronized (this) {
				this.notifyAll();
			}

			// 通知发送队列线程可以发送数据
			synchronized (this.sendQueue) {
				// Wakes a writer that is waiting on the queue so that data queued while offline is
				// sent.
				this.sendQueue.notify();
			}

			result = true;
		} catch (SecurityException se) {
			// A security refusal reports event 16 and does not call disconnect. Other failures
			// disconnect and report event 40 with the message.
			result = false;
			hasError = false; // 安全异常不算作连接错误
			if (this.listener != null) {
				// 通知监听器安全异常
				this.listener.onEvent(16, null, this);
			}
			se.getMessage();
		} catch (IllegalArgumentException iae) {
			errorMsg = iae.getMessage();
			hasError = true;
		} catch (IOException ie) {
			errorMsg = ie.getMessage();
			hasError = true;
		} catch (Exception e) {
			errorMsg = e.getMessage();
			hasError = true;
		}

		// 处理连接错误
		if (hasError) {
			disconnect();
			// 通知监听器连接错误事件
			if (this.listener != null) {
				this.listener.onEvent(40, errorMsg, this);
			}
			result = false;
		}

		return result;
	}

	private void disconnect() {
		connected = false;

		if (output != null) {
			try {
				output.close();
				synchronized (this) {
					output = (OutputStream) null;
				}
			} catch (Exception e) {
			}
		}

		if (input != null) {
			try {
				input.close();
				synchronized (this) {
					input = (InputStream) null;
				}
			} catch (Exception e) {
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}

		// Once the client is closed, the queue is emptied and notified so that a writer waiting on
		// it wakes up.
		if (closed) {
			synchronized (sendQueue) {
				sendQueue.removeAllElements();
				sendQueue.notify();
			}
			return;
		}
	}

	private int availableBytes() throws IOException {
		int count = 0;
		try {
			if (input != null) {
				count = input.available();
				readFailures = 0;
			}
		} catch (Throwable t) {
			readFailures++;
			t.printStackTrace();
		} finally {
			// Consecutive failures of available() are counted, and a successful call resets the
			// count. The 21st consecutive failure throws IOException, which run treats as a
			// connection error.
			if (readFailures > 20) {
				readFailures = 0;
				throw new IOException();
			}
		}
		return count;
	}

	/**
	 * 发送数据到队列中
	 * 
	 * @param data
	 *            要发送的数据字节数组
	 */
	public final void send(byte[] data) {
		// 检查数据是否为空
		if (data == null) {
			return;
		}

		// 检查数据长度是否超过最大限制（65533字节）
		if (data.length > 65533) {
			// Null data and payloads over 65533 bytes are dropped without any error or event.
			return;
		}

		// 将数据添加到发送队列中
		synchronized (sendQueue) {
			sendQueue.addElement(data);
			// 通知等待的线程有新数据可发送
			sendQueue.notify();
		}
	}

	/**
	 * 设置连接参数并初始化客户端
	 * 
	 * @param url
	 *            连接地址
	 * @param host
	 *            未使用
	 * @param port
	 *            未使用
	 * @param listener
	 *            数据包监听器
	 */
	public final void setup(String url, int host, int port,
			PacketListener listener) {
		try {
			this.url = url;
			// The host and port arguments are not stored. Setup also resets errorCount.
			errorCount = 0;
			this.listener = listener;
		} catch (IllegalArgumentException e) {
		}
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 关闭客户端连接，清理资源并通知发送队列退出
	 */
	public final void shutdown() {
		// 清空监听器
		listener = null;

		// 清空发送队列，丢弃所有未发送的数据
		sendQueue.removeAllElements();

		// 通知发送队列线程退出
		closed = true;

		// 断开TCP连接，关闭Socket、输入流和输出流
		disconnect();
	}

	/**
	 * Static synchronized uses the class lock, the same lock run takes while adding to
	 * pendingInBytes, so adds and flushes cannot interleave.
	 */
	private static synchronized void flushInBytes() {
		savedInBytes += pendingInBytes;
		pendingInBytes = 0;
		RecordStore2.writeLong(inRecordId, savedInBytes);
	}

	private static synchronized void flushOutBytes() {
		savedOutBytes += pendingOutBytes;
		pendingOutBytes = 0;
		RecordStore2.writeLong(outRecordId, savedOutBytes);
	}

	public static long getInBytes() {
		// Pending bytes are folded in first, so the returned total includes traffic that was not
		// yet saved.
		flushInBytes();
		return savedInBytes;
	}

	public static long getOutBytes() {
		flushOutBytes();
		return savedOutBytes;
	}

	static boolean isClosed(SocketClient client) {
		return client.closed;
	}

	static boolean checkConnected(SocketClient client) {
		return client.connected;
	}

	static Vector getSendQueue(SocketClient client) {
		return client.sendQueue;
	}

	static OutputStream getOutputStream(SocketClient client) {
		return client.output;
	}

	static synchronized long addPendingOutBytes(long delta) {
		// Returns the new pending total after adding delta.
		return pendingOutBytes += delta;
	}

	static synchronized long getPendingOutBytes() {
		return pendingOutBytes;
	}

	static void flushOutput() {
		flushOutBytes();
		return;
	}

	static void disconnectFrom(SocketClient client) {
		client.disconnect();
		return;
	}

	static PacketListener getListener(SocketClient client) {
		return client.listener;
	}
}
