/*
 * Runs a worker loop that takes HttpRequest objects from the manager's queue, fetches each over an
 * HttpConnection obtained from NetworkChecker, and delivers the result to the request's
 * DataListener. The reply is delivered in one piece, streamed to the request's OutputStream, or,
 * for non-direct priority 55 and 100 requests, read by readBody and posted in batches to the
 * manager's log. The fields canceled, lastKey, lastUrl and lastTime describe the request in
 * progress and are reset on each pass of run. The fields input and out are shared by fetch and
 * readBody and are closed in fetch's finally block, which also covers readBody because readBody
 * runs inside fetch.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Worker thread that takes queued HTTP requests and fetches them.
 */
final class HttpFetchThread extends Thread {

	/**
	 * @param mgr owner of the request queue and the connections
	 */
	HttpFetchThread(NetworkChecker mgr) {
		manager = mgr;
		resultCode = -1;
		canceled = false;
		lastKey = null;
		lastUrl = null;
		lastTime = 0L;
		input = null;
		out = null;
	}

	public final void run() {
		// The loop ends only when the manager reports it is no longer running; each pass clears
		// the per-request fields first, so a skipped request leaves no stale key or URL behind.
		while (NetworkChecker.isRunning(manager)) {
			try {
				canceled = false;
				lastKey = null;
				lastUrl = null;
				HttpRequest msg = null;
				// The thread's own priority selects the first argument passed to take.
				if (getPriority() == Thread.NORM_PRIORITY) {
					msg = (HttpRequest)NetworkChecker.getQueue(manager).take(
							Thread.NORM_PRIORITY, NetworkChecker.getLogName(manager), 0);
				} else {
					msg = (HttpRequest)NetworkChecker.getQueue(manager).take(
							0, NetworkChecker.getLogName(manager), 0);
				}
				// A request cancelled while queued is dropped before Device.prepare is called.
				if (msg.cancelled) {
					continue;
				} else {
					Device.prepare();
				}
				canceled = false;
				lastKey = msg.id;
				lastUrl = msg.statusMessage;
				lastTime = AppConfig.getElapsedTime();
				// fetch runs on this thread; any Throwable that escapes it is swallowed by the
				// surrounding catch, so one bad request does not stop the loop.
				fetch(msg,this,false,null);
				lastTime = AppConfig.getElapsedTime();
			} catch (Throwable e) {}
		}
	}

	/**
	 * Sends the request and hands the reply to the request's listener.
	 * @param fetchThread thread whose cancel flag is checked
	 * @param hasRedirected true on the repeated fetch after a WML reply
	 * @param conn connection variable used by the fetch
	 */
	private void fetch(HttpRequest request, HttpFetchThread fetchThread, boolean hasRedirected, HttpConnection conn) {
		try {
			if (request != null) {
				// If the decoded URL contains "portal.example", redirect following is turned on; a
				// decode failure is printed and the fetch continues.
				String tempUrl = UrlCodec.decode(request.getUrl());
				if (tempUrl.indexOf("portal.example") >=0) {
					request.setFollowRedirects(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest reply = new HttpRequest(null, null, null);
		reply.setTimestamp(reply.hashCode());
		// keepAlive is copied from the request onto the reply; the reply is otherwise built fresh
		// and stamped with its own hash code.
		reply.keepAlive = request.keepAlive;
		DataListener listener = request.getListener();
		ByteArrayOutputStream bAOS = null;
		byte[] Content = null;
		String errorMessage = "";
		int errorCode = -1;
		boolean errorFlag = false;
		boolean isQNetPromp = NetworkChecker.isOnlineFor(manager);
		// For WapBrowser listeners, lastTime is replaced by the wall clock before the request is
		// stamped with it.
		if ((listener instanceof WapBrowser)) { 
			lastTime = System.currentTimeMillis();
		}
		request.setTimestamp(lastTime);
		try {
			// Phase 1 is dispatched for direct URLs and for priorities other than 55 and 100; the
			// remaining requests post log message 5000 instead.
			if (UrlCodec.isDirect(request.getUrl()) || (request.getPriority() != 55 && request.getPriority() != 100)) {
				NetworkChecker.dispatch(manager, request, null, 1, hasRedirected);
			} else {
				postMessage(5000,request,null);
			}
			int i = 0;
			HttpRequest tmpRequest = request;
			// The loop makes one pass per redirect and leaves only through break, return or an
			// exception.
			do {
				if (UrlCodec.isDirect(request.getUrl()) || request.getPriority() != 55) {
					tmpRequest = request;
				} else {
					tmpRequest = NetworkChecker.getCache(manager).redirectOf(request);
				}
				// A null connection becomes an IOException, which the catch below reports with the
				// IOException code.
				if ((conn = NetworkChecker.connect(manager, tmpRequest, isQNetPromp)) == null) {
					throw new IOException("get http connection fail.");
				}
				// For POST, the body buffer is written and its length is added to the interval
				// counter; a null body is sent as Content-Length 0.
				if (tmpRequest.getMethod().equals("POST")) {
					byte[] AO = tmpRequest.getBodyBuffer();
					if (AO != null) {
						conn.setRequestProperty ("Content-Length",String.valueOf(tmpRequest.getBodyLength()));
						out = ((OutputConnection) conn).openOutputStream();
						out.write(AO);
						NetworkChecker.setInterval(NetworkChecker.readInterval()+AO.length);
					} else {
						conn.setRequestProperty ("Content-Length","0");
					}
				}
				int resCode = -1;
				try {
					// If reading the status fails, the connection is closed and the thread sleeps
					// one second. The error is rethrown only while the manager runs and the fetch
					// is not canceled; otherwise the method returns without any listener callback.
					resCode = conn.getResponseCode();
				} catch (Throwable e) {
					e.printStackTrace();
					resCode = -1;
					if(conn != null){
						try{
							conn.close();
						}catch (Throwable closeError) {}
					}
					conn = null;
					try {
						Thread.sleep(1000);
					} catch (Exception sleepError) {}
					if(NetworkChecker.isRunning(manager) && !fetchThread.canceled){
						throw e;
					}else{
						return;
					}
				}
				NetworkChecker.markInitialized(true);
				// A 301 or 302 response is followed while fewer than 16 redirects have been taken.
				// A false result from followRedirect returns silently. On the 17th redirect the
				// response falls through and is reported as an error, for example "Response code:
				// 302 …".
				if (resCode == HttpConnection.HTTP_MOVED_TEMP || resCode == HttpConnection.HTTP_MOVED_PERM) {
					if(i<16){
						if(NetworkChecker.followRedirect(manager, conn, request, out)){
							i++;
							continue;
						}
						return;
					}
				}
				// Phase 2 is dispatched only for non-direct requests whose priority is neither 55
				// nor 100.
				if (UrlCodec.isDirect(request.getUrl()) || request.getPriority() == 55 || request.getPriority() == 100) {
				} else {
					NetworkChecker.dispatch(manager, request, null, 2, hasRedirected);
				}
				if (resCode == HttpConnection.HTTP_OK || resCode == HttpConnection.HTTP_PARTIAL) {
					String type = ((ContentConnection) conn).getType();
					if (type == null) {
						type = "";
					} else {
						type = type.toLowerCase();
					}
					// A first attempt that receives a WML type on an SSL request is retried at the
					// else branch; every other 200 or 206 reply is handled here.
					if (hasRedirected || (!request.sslEnabled) || (type.indexOf("text/vnd.wap.wml") == -1 && type.indexOf("application/vnd.wap.wmlc") == -1 )) {
						reply.addHeader("Content-Type", type);
						reply.setStatus(resCode);
						// A non-empty request encoding must appear inside the content type. For
						// example, encoding "utf-8" against "text/html; charset=gbk" is reported
						// through onError with the type in the host field.
						if (!(request.getEncoding() == null || request.getEncoding().length() <= 0 || type.indexOf(request.getEncoding())!= -1)) {
							reply.setHost("UNNeeded content type" + type);
							listener.onError(request, reply);
							return;
						} else {
							String sf = conn.getHeaderField("cache-control");
							if (sf != null) {
								reply.addHeader("cache-control", sf);
							}
							long longColumn = 0L;
							try {
								// If getLastModified throws, last-modified is recorded as 0.
								longColumn = conn.getLastModified();
								reply.addHeader("last-modified", Long.toString(longColumn));
							} catch (Throwable e) {
								longColumn = 0L;
								reply.addHeader("last-modified", Long.toString(longColumn));
							}
							sf = conn.getHeaderField("User-ReturnCode");
							if (sf != null) {
								reply.addHeader("User-ReturnCode", sf);
							}
							sf = conn.getHeaderField("content-range");
							if (sf != null) {
								reply.addHeader("content-range", sf);
							}
							sf = conn.getHeaderField("Range");
							if (sf != null) {
								reply.addHeader("Range", sf);
							}
							// A Set-Q-Cookie header is exposed as Set-Cookie; without it, the
							// session, if one exists, extracts the cookie from the connection.
							sf = conn.getHeaderField("Set-Q-Cookie");
							if (sf != null) {
								reply.addHeader("Set-Cookie", sf);
							} else if (NetworkChecker.getSessionOf(manager) != null) {
								sf = NetworkChecker.getSessionOf(manager).extractCookie(conn);
								if (sf != null && sf.trim().length() > 0) {
									reply.addHeader("Set-Cookie", sf);
								}
							}
							reply.contentLength = ((ContentConnection) conn).getLength();
							request.contentLength = reply.contentLength;
							// priority 55/100 requests, except "KqqWap_Act=4" ones, are read in chunks by readBody
							boolean useBodyReader = !UrlCodec.isDirect(request.getUrl()) && (request.getPriority() == 55 || request.getPriority() == 100)
							&& (request.getUrl().indexOf("KqqWap_Act=4") == -1);
							if (useBodyReader) {
								readBody(conn, request, hasRedirected);
							} else {
								// onCheck with code 3 decides whether the body is read at all;
								// when it returns false, no body is read.
								if (listener.onCheck(request, reply, 3)) {
									input = ((InputConnection) conn).openDataInputStream();
									OutputStream out = request.getOutputStream();
									// Without an output stream there are two modes. In complete
									// mode, each chunk is sent one read late so the last chunk can
									// carry the end marker. Otherwise all bytes are gathered in
									// bAOS for a single reply.
									if (out == null) {
										HttpRequest rpyMsg = reply.copy();
										byte[] buffer = null;
										bAOS = new ByteArrayOutputStream();
										byte[] byteBuf = new byte[2048];
										int readLen = -1;
										boolean init = true;
										// The loop stops on a read of 0 as well as on end of
										// stream.
										while ((readLen = input.read(byteBuf)) > 0) {
											if (request.getComplete() && buffer != null && buffer.length > 0) {
												rpyMsg.setBody(buffer);
												listener.onReply(request, rpyMsg);
											}
											request.sequence+=readLen;
											if(request.getComplete()){
												buffer = new byte[readLen];
												System.arraycopy(byteBuf, 0, buffer, 0, readLen);
												rpyMsg = reply.copy();
												rpyMsg.contentLength = readLen;
												request.contentLength = readLen;
												// The chunk markers are set as follows. With three
												// reads, the listener receives chunk 1 with timeout
												// 1, chunk 2 with timeout 2, and after the loop
												// chunk 3 with timeout 3. A single read ends with
												// timeout 4.
												if(init){
													rpyMsg.timeout = 1;
													init = false;
												}else{
													rpyMsg.timeout = 2;
												}
											}else{
												bAOS.write(byteBuf, 0, readLen);
											}
										}
										listener.onCheck(request, null, 5);
										if(rpyMsg.timeout == 1){
											rpyMsg.timeout = 4;
										}else{
											rpyMsg.timeout = 3;
										}
										if (request.getComplete() && buffer != null && buffer.length > 0) {
											rpyMsg.setBody(buffer);
											listener.onReply(request, rpyMsg);
										}
										if (!request.getComplete()) {
											bAOS.flush();
											Content = bAOS.toByteArray();
											reply.contentLength = Content.length;
											request.contentLength = Content.length;
											NetworkChecker.setSessionTime(NetworkChecker.readSessionTime() + Content.length);
										} else {
											NetworkChecker.setSessionTime(NetworkChecker.readSessionTime() + request.sequence);
										}
									} else {
										// Streaming to the request's stream checks for
										// cancellation on every read and counts bytes in pos.
										// Content stays null, so the reply body set below is null.
										int readLen = -1;
										int pos = 0;
										byte[] buffer = new byte[request.getBufferSize()];
										while ((readLen = input.read(buffer)) > 0) {
											if (!NetworkChecker.isRunning(manager) || fetchThread.canceled) {
												throw new IOException("HttpCommunicator closed or msg caceled!");
											}
											out.write(buffer, 0, readLen);
											out.flush();
											pos += readLen;
											request.sequence += readLen;
											NetworkChecker.setSessionTime(NetworkChecker.readSessionTime()+ readLen);
										}
										request.contentLength = pos;
										reply.contentLength = pos;
									}
									reply.setBody(Content);
								}
							}
						}
					} else {
						// WML reply to an SSL request: fetch again through the WAP path
						fetch(request, fetchThread, true, conn);
						return;
					}
				} else if (resCode == 416) {
					// A 416 response goes to onError without setting errorFlag, so the success
					// branch after the finally block still runs.
					reply.status = resCode;
					listener.onError(request, reply);
				} else {
					// Any other status, including the seventeenth redirect, is recorded as an
					// error and reported after cleanup.
					errorFlag = true;
					errorCode = resCode;
					errorMessage = "Response code: " + resCode + " " + conn.getResponseMessage();
				}
				break;
			} while (true);
			if (listener != null) {
				listener.onCheck(request, null, 4);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			errorFlag = true;
			errorCode = 16842754;
			errorMessage = "IllegalArgumentException: "+e.getMessage();
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
			errorFlag = true;
			errorCode = 16842753;
			errorMessage = "ConnectionNotFoundException: "+e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			errorFlag = true;
			errorCode = 16777216;
			errorMessage = "IOException: " + e.getMessage();
		} catch (SecurityException e) {
			e.printStackTrace();
			errorFlag = true;
			errorCode = 16842755;
			errorMessage = "SecurityException: " + e.getMessage();
		} catch (Throwable e) {
			e.printStackTrace();
			errorFlag = true;
			errorCode = 16777216;
			errorMessage = "Throwable: "+e.getMessage();
			e.printStackTrace();
		} finally {
			// errorMessage starts as an empty string and is only reassigned to non-null text, so
			// bAOS is closed whenever it was created.
			if (errorMessage != null) {
				if (bAOS != null) {
					try {
						bAOS.close();
					} catch (IOException e) {
					}
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}
		// This final notification is skipped by the early returns above. Errors go to onError, and
		// successful requests not in complete mode get one reply marked with timeout 4.
		listener.onCheck(request, null, 5);
		if (errorFlag) {
			try {
				reply.setHost(errorMessage);
				reply.status = errorCode;
				listener.onError(request, reply);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (!request.getComplete()) {
					reply.timeout = 4;
					listener.onReply(request, reply);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the reply body in chunks and posts each chunk as a message.
	 * @param connection connection with a final response
	 * @param msg the request being served
	 * @param hasRedirected true on the repeated fetch after a WML reply
	 * @throws IOException on read failure, or when closed or canceled
	 */
	private void readBody(HttpConnection connection, HttpRequest msg, boolean hasRedirected) throws IOException {
		// The mutex is local and is used only for the 200 ms wait when a read returns no bytes.
		Object mutex = new Object();
		String type = ((ContentConnection) connection).getType();
		try {
			if (type == null) {
				type = "";
			} else {
				type = type.toLowerCase();
			}
			// During the WAP retry, a priority 100 request that receives WML again is fetched anew
			// with hasRedirected false, and this call returns.
			if (hasRedirected && msg.priority == 100 && 
					(type.indexOf("text/vnd.wap.wml") != -1 || type.indexOf("application/vnd.wap.wmlc") != -1)) {
				fetch(msg, this, false, null);
				return;
			}
			// Failures while copying headers are ignored, and headers the server omits are added
			// with null values.
			try {
				msg.addHeader("Content-Type", type);
				String sf = connection.getHeaderField("cache-control");
				if (sf != null) {
					msg.addHeader("cache-control", sf);
				}
				msg.addHeader("last-modified", Long.toString(connection.getLastModified()));
				msg.addHeader("Content-Length",connection.getHeaderField("Content-Length"));
				msg.addHeader("Content-Disposition", connection.getHeaderField("Content-Disposition"));
				msg.addHeader("Content-Range",connection.getHeaderField("Content-Range"));
			} catch (Exception e) {
			}
			manager.cookies.storeCookies(msg.resolvedUrl, connection);
			String value = connection.getHeaderField("Content-Length");
			if (value != null && value.length() > 0) {
				// A non-numeric Content-Length throws NumberFormatException, which reaches fetch's
				// IllegalArgumentException handler.
				msg.contentSize = Integer.parseInt(value);
			}
			input = ((InputConnection) connection).openDataInputStream();
			int readLen = -1;
			byte[] buffer = new byte[1024];
			InputStream son = input;
			boolean gziped = false;
			InflaterStream gzipdec = null;
			// Any non-empty Content-Encoding routes reading through InflaterStream, and
			// contentLength then follows the inflated byte total.
			String content_encoding = connection.getHeaderField("Content-Encoding");
			if(content_encoding!=null&&content_encoding.length()>0){
				gzipdec = new InflaterStream(input,1024,1,true);
				son = gzipdec;
				gziped = true;
			}
			TypedArrayList caches = null;
			do {
				// Abort is checked both before and after each blocking read, so a cancellation
				// during the read is seen at once.
				if(isAborted(msg)){
					throw new IOException("HttpCommunicator closed or msg caceled! url="+msg.url);
				}
				readLen = son.read(buffer);
				boolean eof = false;
				if(readLen<0){
					eof = true;
				}
				if(isAborted(msg)){
					throw new IOException("HttpCommunicator closed or msg caceled! url="+msg.url);
				}
				if (readLen == 0) {
					synchronized (mutex) {
						try {
							mutex.wait(200);
						} catch (InterruptedException e) {
						}
					}
				} else {
					if(readLen>0){
						if(gziped){
							msg.contentLength = gzipdec.totalOut();
						}else{
							msg.contentLength += readLen;
						}
					}
					// finished is true for every chunk except the one at end of stream.
					boolean finished = !eof;
					Object[] args = null;
					// Priority 55 data accumulates in caches until it reaches bufferSize or the
					// stream ends. With a bufferSize of 4096 and 1024-byte reads, a flush happens
					// after four reads, and only if the message is complete. Otherwise the data
					// keeps growing. A null result from cacheChunk ends the read without posting.
					if (msg.priority == 55) {
						if (caches == null) {
							caches = new TypedArrayList((byte) 1, AppConfig2.bufferSize);
							caches.setGrowth(512);
						}
						if(readLen>0){
							caches.addBytes(buffer, 0, readLen);
						}
						if (eof || caches.size() >= AppConfig2.bufferSize) {
							if (msg.complete || eof) {
								byte[] data = caches.toByteArray();
								if (eof) {
									caches.clearElements();
									caches = null;
								} else {
									caches.reset();
								}
								args = NetworkChecker.getCache(manager).cacheChunk(msg,data,0,data.length,finished);
								if (args == null) {
									return;
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
					} else {
						// Other priorities write into the message's own buffer and post only once
						// that buffer reaches bufferSize or the stream ends.
						msg.writeData(buffer, 0, readLen, finished);
						args = new Object[] { msg };
						if (!eof && msg.buffer.size() < AppConfig2.bufferSize) {
							continue;
						}
					}
					// Posting sends message 5002 with the size in whole kilobytes (3000 bytes
					// gives "2") and then logs each resulting request with code 1000. The 5 ms
					// pause follows the posting.
					if (msg.complete || eof) {
						if (msg.priority == 101) {
							Cache.markCached(msg);
						}
						Vector extbuf = new Vector(1);
						extbuf.addElement(String.valueOf(msg.contentLength / 1024));
						if(readLen>0){
							postMessage(5002, msg, extbuf);
						}
						if (args != null) {
							for (int i = 0; i < args.length; i++) {
								HttpRequest m = (HttpRequest)args[i];
								TaggedList tagged = new TaggedList((byte) 2, 1000, m.statusMessage, m.id, null);
								tagged.addItem(m);
								NetworkChecker.getLog(manager).write(tagged, Thread.NORM_PRIORITY);
							}
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
							}
						}
					}
					// At end of stream, the total content length is added to the session time
					// counter.
					if (eof) {
						gzipdec = null;
						NetworkChecker.setSessionTime(NetworkChecker.readSessionTime() + msg.contentLength);
						break;
					} else {
						continue;
					}
				}
			} while (true);
			return;
		} finally {
			try {
				// The cache entry is removed on every exit, including an abort or an early return.
				if (NetworkChecker.getCache(manager) != null) {
					NetworkChecker.getCache(manager).removeEntry(msg.getSerial());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts a message about the request to the log.
	 * @param what message code
	 * @param msg the request the message is about
	 * @param info extra data, may be null
	 */
	private void postMessage(int what, HttpRequest msg, Vector info) {
		// The log entry carries the request followed by info, which may be null, and is written at
		// NORM_PRIORITY.
		TaggedList tagged = new TaggedList((byte) 2, what, msg.statusMessage, msg.id, null);
		tagged.addItem(msg);
		tagged.addItem(info);
		NetworkChecker.getLog(manager).write(tagged, Thread.NORM_PRIORITY);
	}

	/**
	 * True when the manager stopped, this thread was canceled or the request was cancelled.
	 */
	private boolean isAborted(HttpRequest msg) {
		if(!NetworkChecker.isRunning(manager) || canceled || msg.cancelled){
			return true;
		}else{
			return false;
		}
	}

	int resultCode;
	/**
	 * This field is volatile so a cancellation set by another thread is seen by the read loops in
	 * fetch and readBody; run clears it for each request.
	 */
	volatile boolean canceled;
	String lastKey;
	String lastUrl;
	private long lastTime;
	/**
	 * This field holds the response stream opened by either fetch or readBody and is closed in
	 * fetch's finally block.
	 */
	private DataInputStream input;
	private OutputStream out;
	private final NetworkChecker manager;
}
