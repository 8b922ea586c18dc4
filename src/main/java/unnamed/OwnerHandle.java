/*
 * Wraps an outgoing HttpRequest as a POST to a broker server and unpacks the broker's replies.
 * toBrokerRequest packs the request's method, headers, cookies, body and device settings into a
 * BrokerSimplifiedRequest and encodes it with UniPacket; for URLs of type 5, it also compresses
 * the result inside a WupsMessage. handleResponse undoes that wrapping and feeds the bytes to a
 * RequestState kept per request serial. It also stores cookies, and stores a value and charset in
 * cache under the request's statusMessage, which the next toBrokerRequest with the same
 * statusMessage sends back. resetState drops the per-serial state once a serial is done.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class OwnerHandle {
   /**
    * Keyed by request statusMessage; each NameValue holds the value and charset from the last
    * uncached reply, which toBrokerRequest reads back.
    */
   public Hashtable cache = new Hashtable();
   /**
    * One RequestState per request serial, so the chunks of one reply build up in the same parser
    * until resetState removes it.
    */
   private Hashtable requestStates;
   private CookieManager cookieManager;

   public OwnerHandle() {
      this.requestStates = new Hashtable();
      this.cookieManager = CookieManager.getInstance();
   }

   /**
    * The function name, servant name and value key are all set to name. A non-null reqId must be
    * numeric or Integer.parseInt throws; a null reqId takes Device.nextRequestId(). An IOException
    * while encoding yields null.
    */
   private static byte[] encodeRequest(String reqId, String name, Object value) {
      UniPacket up = new UniPacket();
      up.setFuncName(name);
      int reqId1 = reqId != null?Integer.parseInt(reqId):Device.nextRequestId();
      up.setRequestId(reqId1);
      up.setServantName(name);
      byte[] bytes = null;

      try {
         up.put(name, value);
         bytes = up.encode();
      } catch (IOException e) {
         ;
      }

      return bytes;
   }

   /**
    * Buffers the whole reply, decodes it as a UTF-8 UniPacket and stores its "SPRsp" entry in
    * response.progress. Any exception is printed and gives null; success gives a one-element array
    * holding the response. The labeled block lets success jump past the return of null.
    */
   public static Object[] decodeResponse(HttpRequest response) {
      Object[] requests = null;
      response.bufferResponse();

      decode: {
         try {
            UniPacket packet = new UniPacket();
            packet.setEncoding("UTF-8");
            packet.decode(response.bufferedResponse);
            ProgressTracker tracker = new ProgressTracker();
            response.progress = (ProgressTracker)packet.get(tracker, "SPRsp");
            break decode;
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         return requests;
      }

      requests = new Object[]{response};
      return requests;
   }

   /**
    * The request kind is chosen from the request's fields. Type 1 applies when the
    * BrokerRequestType header equals "BrokerJSRequest", ignoring case, and carries the JS event,
    * node and chunks. Type 2 applies when request.connection is set: that object itself is filled
    * in, and an upload file may be opened. Type 0 covers all other requests. The three control
    * headers are removed first, so they are not copied into the header text built below.
    */
   public final HttpRequest toBrokerRequest(HttpRequest request) {
      String reqStateId = request.statusMessage;
      String type = request.removeHeader("BrokerRequestType");
      String cjsevent = request.removeHeader("cJSEvent");
      String ijsnode = request.removeHeader("iJSNode");
      BrokerSimplifiedRequest breq;
      if(type != null && type.equalsIgnoreCase("BrokerJSRequest")) {
         breq = new BrokerSimplifiedRequest();
         breq.type = 1;
         if(cjsevent != null && cjsevent.length() > 0) {
            breq.jsEvent = Byte.parseByte(cjsevent);
         }

         if(ijsnode != null && ijsnode.length() > 0) {
            breq.jsNode = Integer.parseInt(ijsnode);
         }

         breq.chunkSizes = request.chunkSizes;
         breq.chunks = request.chunks;
      } else if(request.connection != null) {
         breq = request.connection;
         breq.type = 2;
         // A negative handle means no file is open yet; the file size found here becomes the
         // upload length.
         if(breq.fileHandle < 0 && breq.filePath != null && AppConfig.canReadFiles()) {
            breq.fileHandle = FileStore.openFileHandle(breq.filePath, "", 1);
            breq.fileSize = (int)FileStore.getFileSize(breq.fileHandle);
         }

         // Added before the header loop, so it lands in the header text.
         request.addHeader("Cache-Control", "no-cache");
         breq.uploadMode = 1;
         breq.uploadLength = breq.fileSize;
         if("POST".equals(request.method) && request.body != null) {
            breq.postData = request.body;
         }
      } else {
         breq = new BrokerSimplifiedRequest();
         breq.type = 0;
         if("POST".equals(request.method) && request.body != null) {
            breq.postData = request.body;
         }
      }

      BrokerSimplifiedRequest breq3 = breq;
      // statusMessage keys the cache and also becomes the request id, parsed as an int and cast to
      // short, so it must be numeric. The cast keeps the low 16 bits, so 70000 becomes 4464.
      NameValue ncache = (NameValue)this.cache.get(reqStateId);
      breq3.guid = AppConfig.getGuid();
      breq3.clientVersion = AppConfig.getClientVersion();
      breq3.requestId = (short)Integer.parseInt(reqStateId);
      breq3.channelId = AppConfig.channelId;
      breq3.language = AppConfig.getLanguage();
      if(ncache != null) {
         breq3.cachedValue = ncache.value;
      }

      breq3.networkType = AppConfig.networkType;
      breq3.apnType = AppConfig.apnType;
      breq3.apnName = AppConfig.getApnName();
      breq3.proxyType = AppConfig.proxyType;
      byte lastConnectionId = AppConfig.connectionId;
      StringBuffer requestBuilder;
      // When the current connection id has connection info, the request records that id in its
      // state.
      if(AppConfig.getConnectionInfo(lastConnectionId) != null) {
         breq3.connectionInfo = AppConfig.getConnectionInfo(lastConnectionId);
         request.state = lastConnectionId;
      }

      breq3.userId = AppConfig.userId;
      if(AppConfig.loginId > 0) {
         breq3.loginId = AppConfig.loginId;
      } else {
         breq3.loginId = 0;
      }

      breq3.url = request.resolvedUrl;
      breq3.protocolVersion = 5;
      // The header text is a request line, then Content-Length for POST (0 without a body), then
      // every request header. After those come Q-AUTH when redirects are followed, User-Agent, the
      // Cookie and QCookie values from the cookie manager, and a blank line, as in "POST /
      // HTTP/1.1\r\nContent-Length: 12\r\n...\r\n\r\n". Header order follows the Hashtable
      // enumeration.
      requestBuilder = new StringBuffer();
      requestBuilder.append(request.method).append(" / HTTP/1.1\r\n");
      if("POST".equals(request.method)) {
         if(request.body != null) {
            requestBuilder.append("Content-Length").append(": ").append(String.valueOf(request.body.length)).append("\r\n");
         } else {
            requestBuilder.append("Content-Length").append(": ").append("0").append("\r\n");
         }
      }

      Enumeration e = request.headers.keys();

      while(e.hasMoreElements()) {
         String reqHeaderStr = (String)e.nextElement();
         String value = request.getHeader(reqHeaderStr);
         requestBuilder.append(reqHeaderStr).append(": ").append(value).append("\r\n");
      }

      if(request.followRedirects) {
         requestBuilder.append("Q-AUTH").append(": ").append(AppConfig.qAuth).append("\r\n");
      }

      String userAgent = AppConfig.getUserAgent();
      if(userAgent != null && userAgent.length() > 0) {
         requestBuilder.append("User-Agent").append(": ").append(userAgent).append("\r\n");
      }

      Hashtable cookies = this.cookieManager.getCookies(request.resolvedUrl);
      Object cookie = cookies.get("Cookie");
      if(cookie != null) {
         requestBuilder.append("Cookie").append(": ").append(cookie.toString()).append("\r\n");
      }

      cookie = cookies.get("QCookie");
      if(cookie != null) {
         requestBuilder.append("QCookie").append(": ").append(cookie.toString()).append("\r\n");
      }

      requestBuilder.append("\r\n");
      breq3.httpHeaders = requestBuilder.toString();
      // Uses the charset remembered from the last reply under this statusMessage, else utf-8.
      if(ncache != null && ncache.charset != null && ncache.charset.length() > 0) {
         breq3.charset = ncache.charset;
      } else {
         breq3.charset = "utf-8";
      }

      if(AppConfig2.enableSsl) {
         breq3.sslFlag = 1;
      } else {
         breq3.sslFlag = 0;
      }

      breq3.areaCode = AppConfig.areaCode;
      int code;
      // Integer.MIN_VALUE means no code. Otherwise the high part is code >> 8 and the low byte is
      // code & 255, so 4660 splits into 18 and 52.
      if((code = Device.getPackedCode(request.sslEnabled)) != Integer.MIN_VALUE) {
         breq3.codeHigh = code >> 8;
         breq3.codeLow = code & 255;
      }

      // Marked as going through the proxy only when proxy filtering is on and
      // AppConfig.isDirectHost rejects the host.
      if(AppConfig.proxyFilterEnabled && !AppConfig.isDirectHost(UrlCodec.getHost(request.resolvedUrl))) {
         breq3.viaProxy = 1;
      } else {
         breq3.viaProxy = 0;
      }

      breq3.history = request.history;
      breq3.compressFlag = (byte)(AppConfig.compressEnabled?1:0);
      // getSerial must be null or numeric, because encodeRequest parses it.
      byte[] payload = encodeRequest(request.getSerial(), "Simplified", breq3);
      boolean wups = UrlCodec.getUrlType(request.resolvedUrl) == 5;
      // For type 5 URLs, the encoded request is compressed into a WupsMessage and encoded again.
      // complete is cleared here, before it is copied to the broker request below.
      if(wups) {
         request.complete = false;
         WupsMessage wupsReq = new WupsMessage();
         wupsReq.version = 2;
         wupsReq.mode = 2;
         wupsReq.extra = null;
         Compressor comp = new Compressor();
         wupsReq.payload = comp.compress(payload, null);
         payload = encodeRequest(request.getSerial(), "Wups", wupsReq);
      }

      // The broker address comes from AppConfig.getServerUrl("10"); type 5 URLs use the same
      // address with "s" appended.
      String url = AppConfig.getServerUrl("10");
      if(UrlCodec.getUrlType(request.resolvedUrl) == 5) {
         url = url + "s";
      }

      // The broker request goes out as a text/xml POST carrying the payload, with the original's
      // flags and connection copied over.
      HttpRequest brokerRequest = new HttpRequest(request.priority, url, payload, null, false);
      brokerRequest.complete = request.complete;
      brokerRequest.redirected = request.redirected;
      brokerRequest.httpVersion = request.httpVersion;
      brokerRequest.followRedirects = request.followRedirects;
      brokerRequest.connection = request.connection;
      brokerRequest.method = "POST";
      brokerRequest.httpVersion = request.httpVersion;
      brokerRequest.addHeader("Content-Type", "text/xml");
      return brokerRequest;
   }

   /**
    * Returns the requests that rstate.parse produces for this chunk. For type 5 URLs, the data is
    * first unwrapped from its WupsMessage and decompressed, returning null when nothing is inside.
    * An IOException there is ignored, and the raw data is parsed instead. For uncached replies,
    * the value and charset are cached under statusMessage and cookies are stored. The last
    * returned request is then marked cached, or req itself when none came back.
    */
   public final Object[] handleResponse(HttpRequest req, byte[] data, int start, int length, boolean cached) {
      Object[] requests = null;
      String serial = req.getSerial();
      RequestState rstate;
      // A missing state is created and kept, so later chunks for the same serial continue in it.
      if(this.requestStates.containsKey(serial)) {
         rstate = (RequestState)this.requestStates.get(serial);
      } else {
         rstate = new RequestState();
         this.requestStates.put(serial, rstate);
      }

      boolean wups = UrlCodec.getUrlType(req.resolvedUrl) == 5;
      if(wups) {
         UniPacket packet = new UniPacket();

         try {
            packet.decode(data);
            WupsMessage message = new WupsMessage();
            message = (WupsMessage)packet.get(message, "Wups");
            if(message == null || message.payload == null) {
               return requests;
            }

            Compressor comp = new Compressor();
            data = comp.decompress(message.payload, null);
            if(data == null || data.length == 0) {
               return requests;
            }

            length = data.length;
            start = 0;
         } catch (IOException e) {
            ;
         }
      }

      requests = rstate.parse(req, data, start, length, cached);
      ResponseInfo info = rstate.responseInfo;
      if(info != null && info.broker != null) {
         req.broker = info.broker;
      }

      if(info != null) {
         req.connectionMode = info.flags;
      }

      if(!cached) {
         if(info != null) {
            NameValue cnv = new NameValue(this);
            cnv.value = info.value;
            cnv.charset = info.charset;
            this.cache.put(req.statusMessage, cnv);
         }

         Vector[] cookies = rstate.cookies;
         if(cookies != null) {
            this.cookieManager.storeCookies(req.resolvedUrl, cookies);
         }

         if(requests != null && requests.length > 0) {
            ((HttpRequest)requests[requests.length - 1]).cached = true;
         } else {
            requests = new Object[]{req};
            req.cached = true;
         }
      }

      return requests;
   }

   /**
    * Removes the serial's state, clears its fields and resets its stream, with parseState set to
    * 2. Nothing happens for an unknown serial. The next handleResponse for this serial starts a
    * fresh state.
    */
   public final void resetState(String serial) {
      RequestState rstate;
      if((rstate = (RequestState)this.requestStates.remove(serial)) != null) {
         rstate.status = 0;
         rstate.contentLength = 0;
         rstate.bytesReceived = 0;
         rstate.headerBuffer = null;
         rstate.bodyBuffer = null;
         rstate.headerLength = 0;
         rstate.cookies = null;
         rstate.responseInfo = null;
         rstate.pendingData = null;
         rstate.partialLine = null;
         rstate.currentRequest = null;
         rstate.stream.reset();
         rstate.parseState = 2;
      }

   }

}
