/*
 * Runs one client session of a binary request/reply protocol over a SocketClient connection. Each
 * send method asks PacketCodec to encode a request stamped with the current session id and
 * sequence number, then hands it to dispatchPacket, which remembers the request with its listener
 * and queues the bytes. The caller must keep calling pump to release throttled packets and write
 * queued bytes to the socket. Incoming bytes arrive through onData, are cut into length-prefixed
 * frames, decoded and routed to the listener of the matching request, the default handler or the
 * error listener. The usual order is setServerUrl, connect, sends with pump calls, then
 * disconnect, which empties every queue.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements PacketListener so the SocketClient set up in connect can call back onData and onEvent
 * on this object.
 */
public final class ProtocolSession implements PacketListener
{    private static String serverUrl = null;
  /**
   * Static, written by sendLogin with the user name of the last login attempt.
   */
  private static String userName = null;
  /**
   * Holds received bytes until they form complete frames; created with 1024 bytes in connect and
   * dropped in disconnect.
   */
  private RingBuffer inputBuffer = null;
  /**
   * Created lazily by setServerUrl, connect or pump, and set to null by disconnect so the next
   * connect builds a new one.
   */
  private SocketClient connection = null;
  /**
   * Listener found for the reply currently being routed in onData; reset to null before each
   * lookup.
   */
  private EventListener currentHandler;
  /**
   * Default listener for replies that match no pending request, and for frame kinds routed to it
   * directly.
   */
  private EventListener handler;
  /**
   * Receives socket events through onEvent, a notice for every received frame of at least 15
   * bytes, and frames whose sequence field is 102 or 117.
   */
  private ErrorListener errorListener;
  /**
   * Encoded byte arrays waiting for pump to write them; access is synchronized on the vector
   * itself.
   */
  private Vector outgoingBuffers = new Vector();
  /**
   * ProtocolFrame records of sent requests awaiting replies; onData removes a matched one and
   * trims the list to 60 entries.
   */
  private Vector pendingPackets = new Vector();
  /**
   * Requests held back by queueOrSend while throttle is above zero; pump releases them one at a
   * time from the front.
   */
  private Vector deferredPackets = new Vector();
  /**
   * Next request sequence number; each successful send uses it and then adds one, and
   * dispatchPacket resets it to 1 when it is negative.
   */
  private short sequence = 0;
  /**
   * Counter written as a 4-byte unsigned value into each text record built by sendTextRecord, then
   * advanced by one.
   */
  private long sendCounter = 0L;
  /**
   * Flags value of the last frame whose sequence field was 119; sendStringCommand and
   * sendByteCommandPair answer with it instead of the running sequence.
   */
  private short lastReplyId = 0;
  /**
   * Set by sendLogin and then by setSessionId from login-style replies; every encoder call
   * receives it.
   */
  private long sessionId;
  /**
   * Grows by 5 on each queueOrSend call and falls by 1 on each pump call; while above zero, queued
   * requests are deferred.
   */
  private int throttle = 0;
  /**
   * True from connect until disconnect; pump does nothing while it is false.
   */
  private boolean connected = false;
  /**
   * Volatile because socket callbacks read it on another thread; when true, pump stops and onEvent
   * drops socket errors.
   */
  private volatile boolean closing = false;
  /**
   * Encoder and decoder for every packet; sendLogin, sendByteFlag and setSessionId push the
   * session id into it.
   */
  public PacketCodec codec = new PacketCodec();
  /**
   * Static switch read and written only through setVerbose and isVerbose.
   */
  private static boolean verbose = true;
  /**
   * Entries are long[3] arrays {sequence, item id, state}; state starts at -1, becomes 1 once
   * dispatchPacket sends the request, and the entry is removed when a reply of kind 90 for that
   * item id claims it.
   */
  private Vector sentRequests = new Vector();
  public static DataBlock logger = null;
  /**
   * The configuration block the server sends after each login (account type, account data and the
   * group-upload key); ConfigCallback stores it.
   */
  public static DataBlock config = null;

  /**
   * Seeds the sequence from the clock so two sessions started at different moments begin at
   * different numbers.
   */
  public ProtocolSession(EventListener paramEventListener, ErrorListener paramErrorListener)
  {  
        java.util.Date localDate = new java.util.Date();
    // Keeps only the low 16 bits of the millisecond time, as a signed short.
    short os = (short)(int)localDate.getTime();
    // The shift promotes the short to int with its sign, so a low half of 1000 gives 500, while -2
    // gives 0x7FFFFFFF, which casts back to -1; a negative start is later replaced by 1 in
    // dispatchPacket.
    this.sequence = (short) (os >>> 1);

    this.handler = paramEventListener;
    this.errorListener = paramErrorListener;
  }

  /**
   * Pattern shared by most send methods: encode with sessionId and the current sequence, stop
   * silently on a null result without using up a sequence number, queue through dispatchPacket,
   * then advance the sequence.
   */
  public final void sendLongs(long[] paramArrayOfLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongs(this.sessionId, this.sequence, (byte)1, paramArrayOfLong);
    if (arrayOfByte == null) {
      return;
    }

    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence+1);
  }

  /**
   * Same flow as sendLongs, using the typed encoder with the same fixed byte 1.
   */
  public final void sendLongsTyped(long[] paramArrayOfLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongsTyped(this.sessionId, this.sequence, (byte)1, paramArrayOfLong);
    if (arrayOfByte == null) {
      return;
    }

    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence+1);
  }

  /**
   * Unlike the other senders, the codec receives only the value and the sequence, not the session
   * id.
   */
  public final void sendLong(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLong(paramLong, this.sequence);
    if (arrayOfByte == null) {
      return;
    }

    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence+1);
  }

  /**
   * Encodes a byte array and a long array into one request with the standard session id and
   * sequence.
   */
  public final void sendBytesLongs(byte[] paramArrayOfByte, long[] paramArrayOfLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeBytesLongs(this.sessionId, this.sequence, paramArrayOfByte, paramArrayOfLong);
    if (arrayOfByte == null) {
      return;
    }

    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence+1);
  }

  /**
   * Makes sure a connection object exists, then applies the URL to it.
   */
  public final void setServerUrl(String paramString)
  {
        if (this.connection == null) this.connection = new SocketClient();

    // A null or non-socket URL leaves the previous static URL in place, and that older value is
    // applied to the connection instead.
    if ((paramString != null) && (paramString.startsWith("socket://")))
    {      
            serverUrl = paramString;

    }
    this.connection.setUrl(serverUrl);
  }

  /**
   * Returns the shared URL, which may still be null if no valid URL was ever set.
   */
  public static String getServerUrl()
  {    
        return serverUrl;
  }

  /**
   * The ring buffer is created only once, so data left from an earlier connection stays until
   * disconnect clears it.
   */
  public final void connect()
  {    if (this.inputBuffer == null) this.inputBuffer = new RingBuffer(1024);
    // Marked connected before any connect attempt, so pump works even if the URL turns out to be
    // unusable.
    this.connected = true;
    if  (this.connection == null)
    {
        this.connection = new SocketClient();
    }
    // An already open connection is kept as it is.
    if (this.connection.isConnected()) return;

        String paramString = serverUrl;
    // Cleared here so socket errors of the new connection reach the error listener again after a
    // disconnect.
    this.closing = false;

    if (paramString != null)
    {
      if ((paramString.length() > 0) && (paramString.startsWith("socket://")))
      {      
        if (this.connection == null) this.connection = new SocketClient();
                if (this.connection.isConnected()) {          
            return;
        }

        // Registers this session as the packet listener, then starts the socket client.
        this.connection.setup(paramString, 0, 0, this);
                this.connection.start();

      }
    }
  }

  /**
   * Queued output, pending replies, tracked item requests and deferred packets are all discarded,
   * so listeners of unanswered requests are never called.
   */
  public final void disconnect()
  {    
        this.connected = false;
    this.outgoingBuffers.removeAllElements();
    this.pendingPackets.removeAllElements();
    this.sentRequests.removeAllElements();
    this.deferredPackets.removeAllElements();
    // Set before shutdown so errors raised while the socket closes are not passed to the error
    // listener.
    this.closing = true;
    if (this.connection != null)
    {
      this.connection.shutdown();
    }

    // Both objects are dropped so the next connect builds a new socket client and an empty input
    // buffer.
    this.connection = null;
    this.inputBuffer = null;
  }

  /**
   * Must be called repeatedly; each call can release at most one deferred request and then writes
   * every queued byte array while the socket is open.
   */
  public final void pump()
  {
    try
    {      
        if (!this.connected) return;
      if (this.closing) return;
      // With five added per throttled request and one taken per call, a deferred request leaves at
      // throttle 5 or 0: after one direct send (throttle 5) and one deferral (10), the deferral
      // goes out on the fifth pump call.
      if (this.throttle >= 0)
      {        
        if (this.throttle > 0) this.throttle = (this.throttle - 1);
                // Checked after the decrement; at zero the check passes on every call, so the
                // deferred queue then drains one request per pump.
                if (this.throttle % 5 == 0)
        {          
            synchronized (this.deferredPackets)
          {            
                    if (this.deferredPackets.size() != 0)
            {
              ProtocolFrame localObject1 = (ProtocolFrame)this.deferredPackets.elementAt(0);
              // The frame keeps the sequence number it was encoded with, so it goes out with an
              // older number than requests sent while it waited.
              dispatchPacket(((ProtocolFrame) localObject1).type, ((ProtocolFrame) localObject1).body, ((ProtocolFrame) localObject1).context);
              this.deferredPackets.removeElementAt(0);
            }
          }
        }
      }

      // A missing connection is replaced by a fresh, unstarted one, which reports not connected,
      // so the queued bytes simply wait.
      if (this.connection == null)
      {
          this.connection = new SocketClient();
      }
      // Bytes stay queued while the socket is closed and are flushed in order once it opens.
      if (this.connection.isConnected()) while (this.outgoingBuffers.size() > 0)
      {        
                byte[] arrayOfByte;
        synchronized (this.outgoingBuffers)
        {          
                    arrayOfByte = (byte[])this.outgoingBuffers.elementAt(0);
          this.outgoingBuffers.removeElementAt(0);
        }
        // Null or empty entries are removed from the queue without being sent.
        if ((arrayOfByte != null) && (arrayOfByte.length != 0)) this.connection.send(arrayOfByte);
      }
    }    catch (Exception localException1)    {      
      // Any failure while sending is printed and swallowed; the remaining queued bytes wait for
      // the next pump.
      localException1.printStackTrace();
    }
  }

  /**
   * The first string is required; the long is passed to the encoder in the place other senders use
   * sessionId.
   */
  public final void sendStrings(long paramLong, String paramString1, String paramString2, String paramString3, EventListener paramEventListener)
  {    
        if ((paramString1 == null) || (paramString1.length() <= 0)) return;

    byte[] arrayOfByte;
    // Settings.usePrimaryCodec picks which of the two string encoders builds the packet.
    if (Settings.usePrimaryCodec)

      arrayOfByte = PacketCodec.encodeStrings(paramLong, this.sequence, paramString1, paramString2, paramString3);
    else
      arrayOfByte = PacketCodec.encodeStringsAlt(paramLong, this.sequence, paramString1, paramString2, paramString3);

    if (arrayOfByte == null) return;

    this.dispatchPacket(this.sequence, arrayOfByte, paramEventListener);

    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Stores the session id and user name before encoding, so they change even when the encoder
   * returns null.
   */
  public final void sendLogin(long paramLong, String paramString1, short paramShort1, short paramShort2, String paramString2, long[] paramArrayOfLong, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, EventListener paramEventListener)
  {    
        if ((paramString2 == null) || (paramString2.length() <= 0)) return;

    // Every later request is stamped with this id until a login-style reply replaces it through
    // setSessionId.
    this.sessionId = paramLong;
    userName = paramString2;

    byte[] arrayOfByte;
    if (Settings.usePrimaryCodec)

      arrayOfByte = this.codec.encodeLogin(paramLong, this.sequence, (short)9, (short)1, (short)0, paramString2.getBytes(), paramString1, paramShort1, (short)0, null, paramArrayOfByte1, paramArrayOfByte2);
    else
      arrayOfByte = this.codec.encodeLoginAlt(paramLong, this.sequence, (short)9, (short)1, (short) 0, paramString2.getBytes(), paramString1, paramShort1, (short)0, null, paramArrayOfByte1, paramArrayOfByte2);

    if (arrayOfByte == null) return;

    this.dispatchPacket(this.sequence, arrayOfByte, paramEventListener);

    this.sequence = (short) (this.sequence + 1);
    // Passes the new session id to the codec after the login packet has been queued.
    this.codec.updateSession(this.sessionId);
  }

  /**
   * Encodes a request with only the session id and sequence and sends it through the normal queue.
   */
  public final void sendPing(EventListener paramEventListener)
  {
        byte[] arrayOfByte = this.codec.encodePing(this.sessionId, this.sequence);
    if (arrayOfByte == null) return;

    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);

    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes two longs with the session id and sequence.
   */
  public final void sendLongPair(long paramLong1, long paramLong2, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongPair(this.sessionId, this.sequence, paramLong1, paramLong2);
    if (arrayOfByte == null) return;

    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);

    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * The payload is the text bytes followed by the fixed 16-byte table, so a 5-byte text gives a
   * 21-byte payload.
   */
  public final void sendNamedRecord(long paramLong, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte1 = { 0, 32, 0, 0, 9, 0, 0, 0, 0, -122, 2, -117, 91, 83, 79, 13 };
    byte[] arrayOfByte2 = ByteUtil.toBytes(paramString);

    byte[] arrayOfByte3 = new byte[arrayOfByte2.length + arrayOfByte1.length];
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, arrayOfByte2.length);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, arrayOfByte2.length, arrayOfByte1.length);

    // The text buffer variable is reused to hold the encoded packet.
    arrayOfByte2 = this.codec.encodeNamedRecord(this.sessionId, this.sequence, paramLong, arrayOfByte3);
    if (arrayOfByte2 == null) return;
    dispatchPacket(this.sequence, arrayOfByte2, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Sends one short through the standard dispatch path.
   */
  public final void sendShort(short paramShort, EventListener paramEventListener)
  {
        byte[] arrayOfByte = this.codec.encodeShort(this.sessionId, this.sequence, paramShort);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Sent through the throttle, and tracked in sentRequests so a reply of kind 90 carrying this
   * item id can be traced back to this sequence.
   */
  public final void sendLongShort(long paramLong, short paramShort, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongShort(this.sessionId, this.sequence, paramShort, paramLong);
    if (arrayOfByte == null) return;
    // Added before queueOrSend so that dispatchPacket, run now or later from pump, finds the entry
    // and marks it sent.
    this.sentRequests.addElement(new long[] { this.sequence, paramLong, -1L });
    queueOrSend(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Goes through queueOrSend, so it is deferred while the throttle is above zero.
   */
  public final void sendShortDeferred(short paramShort, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeShortDeferred(this.sessionId, this.sequence, paramShort);
    if (arrayOfByte == null) return;
    queueOrSend(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes three shorts with the session id and sequence.
   */
  public final void sendShortTriple(short paramShort1, short paramShort2, short paramShort3, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeShortTriple(this.sessionId, this.sequence, paramShort1, paramShort2, paramShort3);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes the string with zero for both long fields and no second string.
   */
  public final void sendString(String paramString, EventListener paramEventListener)
  {
        byte[] arrayOfByte = this.codec.encodeString(this.sessionId, this.sequence, 0L, paramString, null, 0L);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long with the session id and sequence.
   */
  public final void sendLongOnly(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongOnly(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes a long array; the codec decides what an empty or null array produces.
   */
  public final void sendLongArray(long[] paramArrayOfLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongArray(this.sessionId, this.sequence, paramArrayOfLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Shared tail of sendTextRecord and sendFramedRaw: wraps an already headed body with the target
   * id and length, then queues it and advances the sequence.
   */
  private void sendFramed(long paramLong, short paramShort, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        if (paramArrayOfByte == null) return;

    byte[] arrayOfByte = this.codec.encodeFramed(this.sessionId, this.sequence, paramLong, paramShort, paramArrayOfByte);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Builds a relayed subtype-11 text frame for the target id; a null text sends nothing and leaves
   * both counters unchanged.
   */
  public final void sendTextRecord(long paramLong1, byte paramByte, String paramString, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        int i = 0;
    PacketHeader2 localPacketHeader2 = new PacketHeader2();
    // The inner header carries the current sequence, the same number that sendFramed then uses for
    // the outer packet.
    localPacketHeader2.init(this.sessionId, paramLong1, (short)11, (short)this.sequence);
    if (paramString != null)
    {      
            byte[] arrayOfByte = null;
      try {
        arrayOfByte = ByteUtil.toBytes(paramString);
      } catch (Exception localException) {
        // A text that fails to convert or converts to no bytes is dropped without sending.
        localException.printStackTrace(); return; } if ((arrayOfByte == null) || (arrayOfByte.length <= 0)) return;

      // header, 4-byte counter, marker byte 2, then the text
      i = PacketHeader2.headerLength + 4 + 1 + arrayOfByte.length;
      byte[] arrayOfByte1 = new byte[i];
      ByteUtil.putBytes(arrayOfByte1, 0, localPacketHeader2.toBytes(), PacketHeader2.headerLength);
      int j = 0 + PacketHeader2.headerLength;
      // The sendCounter value goes right after the header, so consecutive records carry 0, 1, 2
      // and so on.
      ByteUtil.putUInt(arrayOfByte1, j, this.sendCounter);
      j += 4;
      arrayOfByte1[(j++)] = 2;
      ByteUtil.putBytes(arrayOfByte1, j, arrayOfByte, arrayOfByte.length);
      sendFramed(paramLong1, (short)i, arrayOfByte1, paramEventListener);
      // Advances after every record built here, once sendFramed has returned.
      this.sendCounter += 1L;      
    }
  }

  /**
   * Puts a PacketHeader2 with the given subtype in front of a prepared body and sends it via
   * sendFramed; used by the subtype 169 and 181 builders below.
   */
  private void sendFramedRaw(long paramLong, short paramShort, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        PacketHeader2 localPacketHeader2 = new PacketHeader2();
    localPacketHeader2.init(this.sessionId, paramLong, paramShort, this.sequence);
    // A body of n bytes gives headerLength + n bytes; that total is passed on as a short.
    int i = PacketHeader2.headerLength + paramArrayOfByte.length;
    byte[] arrayOfByte = new byte[i];
    ByteUtil.putBytes(arrayOfByte, 0, localPacketHeader2.toBytes(), PacketHeader2.headerLength);
    ByteUtil.putBytes(arrayOfByte, 0 + PacketHeader2.headerLength, paramArrayOfByte, paramArrayOfByte.length);

    sendFramed(paramLong, (short)i, arrayOfByte, paramEventListener);
  }

  /**
   * Encodes with the fixed byte 27, the target id, the second byte and the text.
   */
  public final void sendTaggedText(byte paramByte1, long paramLong, byte paramByte2, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeTaggedText(this.sessionId, this.sequence, (byte)27, paramLong, paramByte2, paramString);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Goes through queueOrSend, so it is throttled like sendLongShort.
   */
  public final void sendLongC(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongC(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    queueOrSend(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * A chunk header of kind 1 carries the string as its label.
   */
  public final void sendNamedCommand(String paramString, EventListener paramEventListener)
  {
        ChunkHeader localChunkHeader = new ChunkHeader();
    localChunkHeader.kind = 1;
    localChunkHeader.label = paramString;

    byte[] arrayOfByte = this.codec.encodeChunk(this.sessionId, this.sequence, localChunkHeader);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Sends pairs of offsets and sizes as a kind 3 chunk through the throttle.
   */
  public final void sendLongPairs(long[] paramArrayOfLong1, long[] paramArrayOfLong2, EventListener paramEventListener)
  {    
        // Both arrays must exist and have the same length, or nothing is sent.
        if ((paramArrayOfLong1 == null) || (paramArrayOfLong2 == null) || (paramArrayOfLong1.length != paramArrayOfLong2.length)) return;
    // The pair count is also written as the chunk version; three pairs give version 3 with three
    // offsets and three sizes copied in order.
    short s = (short)paramArrayOfLong1.length;
    ChunkHeader localChunkHeader = new ChunkHeader();
    localChunkHeader.kind = 3;
    localChunkHeader.version = s;
    localChunkHeader.offsets = new long[s];
    localChunkHeader.sizes = new long[s];
    for (int i = 0; i < s; i++)
    {
      localChunkHeader.offsets[i] = paramArrayOfLong1[i];
      localChunkHeader.sizes[i] = paramArrayOfLong2[i];
    }    
        byte[] arrayOfByte = this.codec.encodeChunk(this.sessionId, this.sequence, localChunkHeader);
    if (arrayOfByte == null) return;
    queueOrSend(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * A mode 0 request carrying the byte as its value.
   */
  public final void sendByteCommand(byte paramByte, EventListener paramEventListener)
  {
        ModeRequest localModeRequest = new ModeRequest();
    localModeRequest.mode = 0;
    localModeRequest.value = paramByte;
    byte[] arrayOfByte = this.codec.encodeModeRequest(this.sessionId, this.sequence, localModeRequest);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * A mode 3 request carrying the long as its request id.
   */
  public final void sendRequestId(long paramLong, EventListener paramEventListener)
  {    
        ModeRequest localModeRequest = new ModeRequest();
    localModeRequest.mode = 3;
    localModeRequest.requestId = paramLong;
    byte[] arrayOfByte = this.codec.encodeModeRequest(this.sessionId, this.sequence, localModeRequest);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 0, the long and the string.
   */
  public final void sendByteLongString(byte paramByte, long paramLong, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLongString(this.sessionId, this.sequence, (byte)0, paramLong, paramString);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * The TimeStamp fields are filled with 31, the second byte and the long, then encoded.
   */
  public final void sendByteByteLong(byte paramByte1, byte paramByte2, long paramLong, EventListener paramEventListener)
  {
        TimeStamp localTimeStamp = new TimeStamp();
    localTimeStamp.hour = 31;
    localTimeStamp.minute = paramByte2;
    localTimeStamp.millis = paramLong;
    byte[] arrayOfByte = this.codec.encodeTimeStamp(this.sessionId, this.sequence, localTimeStamp);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed first byte 10 followed by the last three bytes.
   */
  public final void sendFourBytes(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeFourBytes(this.sessionId, this.sequence, (byte)10, paramByte2, paramByte3, paramByte4);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * The byte and long arrays are parallel: both must be non-empty and the same length, otherwise
   * nothing is sent.
   */
  public final void sendShortBytesLongs(short paramShort, byte[] paramArrayOfByte, long[] paramArrayOfLong, EventListener paramEventListener)
  {    
        if ((paramArrayOfByte == null) || (paramArrayOfLong == null) || (paramArrayOfByte.length <= 0) || (paramArrayOfLong.length <= 0)) return;
    if (paramArrayOfByte.length != paramArrayOfLong.length) return;
    byte[] arrayOfByte = this.codec.encodeShortBytesLongs(this.sessionId, this.sequence, paramShort, paramArrayOfByte, paramArrayOfLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 2 and the long.
   */
  public final void sendByteLong(byte paramByte, long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLong(this.sessionId, this.sequence, (byte)2, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Only first-byte values 1 and 2 are encoded; any other value returns without sending.
   */
  public final void sendByteShortLong(byte paramByte1, short paramShort, long paramLong, EventListener paramEventListener)
  {    
        if ((paramByte1 != 1) && (paramByte1 != 2)) return;
    byte[] arrayOfByte = this.codec.encodeByteShortLong(this.sessionId, this.sequence, paramByte1, paramShort, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long with the session id and sequence.
   */
  public final void sendLongCode(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongCode(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long with the session id and sequence.
   */
  public final void sendLongFlag(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongFlag(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * A null or empty array returns without sending.
   */
  public final void sendLongAndArray(long paramLong, long[] paramArrayOfLong, EventListener paramEventListener)
  {    
        if ((paramArrayOfLong == null) || (paramArrayOfLong.length <= 0)) return;
    byte[] arrayOfByte = this.codec.encodeLongAndArray(this.sessionId, this.sequence, paramLong, paramArrayOfLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Like sendNamedRecord, but a null or empty string is rejected first, and the encoder also
   * receives the long.
   */
  public final void sendLongAndString(long paramLong, String paramString, EventListener paramEventListener)
  {    
        if ((paramString == null) || (paramString.length() <= 0)) return;
    byte[] arrayOfByteSuffix = { 0, 32, 0, 0, 9, 0, 0, 0, 0, -122, 2, -117, 91, 83, 79, 13 };
    byte[] arrayOfByteText = ByteUtil.toBytes(paramString);
    byte[] arrayOfByte1 = new byte[arrayOfByteText.length + arrayOfByteSuffix.length];
    System.arraycopy(arrayOfByteText, 0, arrayOfByte1, 0, arrayOfByteText.length);
    System.arraycopy(arrayOfByteSuffix, 0, arrayOfByte1, arrayOfByteText.length, arrayOfByteSuffix.length);

    byte[] arrayOfByte2 = this.codec.encodeLongAndString(this.sessionId, this.sequence, paramLong, arrayOfByte1);
    if (arrayOfByte2 == null) return;
    dispatchPacket(this.sequence, arrayOfByte2, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  // sends now, or defers the packet while the throttle is active
  private void queueOrSend(short paramShort, byte[] paramArrayOfByte, EventListener paramEventListener)
  {
    // Throttling is shared by the four throttled senders: each call adds 5 whether it sends or
    // defers, and pump lowers it by one per call.
    if (this.throttle > 0)
    {      
        synchronized (this.deferredPackets) {
        ProtocolFrame localProtocolFrame = new ProtocolFrame(paramShort, paramArrayOfByte, paramEventListener);
        this.deferredPackets.addElement(localProtocolFrame);
      }
      this.throttle += 5;
    }
    else {
            dispatchPacket(paramShort, paramArrayOfByte, paramEventListener);
      this.throttle += 5;
    }

    if (this.sequence == 65535) this.sequence = 1;
  }

  /**
   * Every outgoing request passes here: it is recorded for reply matching, then its bytes are
   * queued for pump.
   */
  private void dispatchPacket(short paramShort, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        // Keeps the sequence, the bytes and the listener together so onData can route the reply to
        // this listener.
        ProtocolFrame localProtocolFrame = new ProtocolFrame(paramShort, paramArrayOfByte, paramEventListener);

    synchronized (this.pendingPackets) {
      // Frames whose checksum is 143 are sent but never wait for a reply, so a reply to them goes
      // to the default handler.
      if (localProtocolFrame.checksum != 143) {
        this.pendingPackets.addElement(localProtocolFrame);
      }
      // For checksum 90, the tracked item request with this sequence gets state 1, which lets
      // onData claim it; entries still deferred keep state -1.
      if (localProtocolFrame.checksum == 90)
      {        Enumeration localEnumeration = this.sentRequests.elements();
        while (localEnumeration.hasMoreElements()) { {
              long[] i = (long[])localEnumeration.nextElement();
                if (i[0] != paramShort) continue;
                i[2] = 1L;
                break;
            }
        }
      }
    }
    // Queued after the bookkeeping above, so a reply cannot arrive before its request is recorded.
    synchronized (this.outgoingBuffers) {
      this.outgoingBuffers.addElement(paramArrayOfByte);
    }

    // Runs after the packet was encoded with the current value; if that value is negative it
    // becomes 1 here, and the caller's increment then makes it 2.
    if (this.sequence < 0) this.sequence = 1;
  }

  /**
   * The codec is told only when the id actually changes.
   */
  private void setSessionId(long paramLong)
  {    
        if (this.sessionId != paramLong)
    {
      this.sessionId = paramLong;
      this.codec.updateSession(paramLong);
    }
  }

  // splits the buffered input into frames; bytes 1-2 of each frame hold its total length
  static byte[][] readFrames(RingBuffer paramRingBuffer)
  {    
        Vector localVector = new Vector();
    // Three bytes are needed because the frame length is read from offsets 1 and 2.
    while (paramRingBuffer.size >= 3)
    {
      // The length is read as a signed short and includes the leading bytes.
      short i = ByteUtil.readShort(paramRingBuffer.peek(1, 2), 0);
      // A length below 3, including negative values from a high first byte, is taken as corrupt:
      // the whole buffer is discarded and reading stops.
      if (i < 3)
      {
        paramRingBuffer.read(paramRingBuffer.size);
        break;
      }
      // An incomplete frame stays in the buffer for the next call; with 10 bytes buffered and a
      // length of 24, nothing is read.
      if (paramRingBuffer.size < i) break;

      // With 30 bytes and a first length of 24, one frame is taken and the remaining 6 bytes are
      // examined on the next loop pass.
      localVector.addElement(paramRingBuffer.read(i));
    }

    // Null means no complete frame yet, which onData treats as nothing to do.
    if (localVector.size() == 0) return null;

    byte[][] arrayOfByte = new byte[localVector.size()][];
    for (int j = 0; j < arrayOfByte.length; j++) {
      arrayOfByte[j] = ((byte[])(byte[])localVector.elementAt(j));
    }

    return (byte[][]) (byte[][]) arrayOfByte;
  }

  /**
   * Called by SocketClient with newly received bytes; buffers them, cuts out complete frames,
   * decodes each and routes it by its sequence field.
   */
  public final void onData(byte[] paramArrayOfByte, int paramInt, SocketClient paramSocketClient)
  {    try    {      
        // Input is ignored while the socket reports errors.
        if (paramSocketClient.errorCount != 0) return;      
        // Appends only the first paramInt bytes of the array.
        this.inputBuffer.write(paramArrayOfByte, paramInt);      
        byte[][] arrayOfByte = readFrames(this.inputBuffer);
      if (arrayOfByte == null) return;
      for (int i = 0; i < arrayOfByte.length; i++)
      {        
          // Frames shorter than 15 bytes are skipped and do not count as received.
          if (arrayOfByte[i].length < 15) continue;

        this.errorListener.onFrame();

        byte[] arrayOfByte1 = arrayOfByte[i];
        if ((arrayOfByte1 == null) || (arrayOfByte1.length < 15))
          continue;
        byte[] arrayOfByte2 = null;
        // The type decides decoding: 73 and 161 are parsed with no decoded payload, 140 uses the
        // alternate decoder and every other type uses the normal one.
        short s = PacketCodec.readType(arrayOfByte1);
        if ((s != 73) && (s != 161))
        {
          if (s == 140)
            arrayOfByte2 = this.codec.decodePayloadAlt(arrayOfByte1);
          else
            arrayOfByte2 = this.codec.decodePayload(arrayOfByte1);
        }
        PacketFrame localPacketFrame;
        // Frames the codec cannot parse are skipped.
        if ((localPacketFrame = this.codec.parse(arrayOfByte1, arrayOfByte2)) == null) continue;
        int k = localPacketFrame.sequence;
        // Sequence 80 or 162 carries a new session id in its timestamp field; the session adopts
        // it and at once requests the config block, routed to ConfigCallback.
        if ((k == 80) || (k == 162)) {
          setSessionId(localPacketFrame.timestamp);
          ConfigCallback localConfigCallback = new ConfigCallback(this);
          byte[] arrayOfByte3 = this.codec.encodeByte(this.sessionId, this.sequence, (byte)4);
          if (arrayOfByte3 != null)
          {            dispatchPacket(this.sequence, arrayOfByte3, localConfigCallback);

            this.sequence = (short) (this.sequence+1);
          }
        }
        short j = localPacketFrame.flags;
        // Routing: 86 and 88 go to the handler, 119 updates session and reply id, 102 and 117 go
        // to the error listener, 101 is filtered by subtype, all others are matched against
        // pending requests.
        if ((k != 86) && (k != 88)) {
          if (k == 119)
          {            setSessionId(localPacketFrame.timestamp);
            // Kept so that sendStringCommand and sendByteCommandPair reply with this frame's flags
            // value.
            this.lastReplyId = j;
            this.handler.onPacket(localPacketFrame);
          }
          else if ((k != 102) && (k != 117)) {
            // Any other kind, including 80 and 162 after their config request, is matched against
            // pendingPackets below.
            if (k != 101)
            {              int m = -1;
              // A reply of kind 90 is paired through sentRequests: the first sent entry with the
              // same item id yields the original sequence in m and is removed.
              if (k == 90)
              {                ItemUpdateEvent localItemUpdateEvent = (ItemUpdateEvent)localPacketFrame;
                Enumeration localEnumeration = this.sentRequests.elements();
                while (localEnumeration.hasMoreElements()) {

                    long[] l = (long[])localEnumeration.nextElement();
                  // Entries still at -1 were never dispatched and are skipped.
                  if ((l[1] != localItemUpdateEvent.itemId) ||
                      (l[2] <= 0L)) continue;
                  m = (int)l[0];
                  this.sentRequests.removeElement(l);

                    break;
                }
              }

                // find the request this reply answers and take its listener
                synchronized (this.pendingPackets) {

                    // Cleared so that a lookup with no match falls back to the default handler.
                    this.currentHandler = null;
                  for (int n = 0; n < this.pendingPackets.size(); n++)
                  {
                    ProtocolFrame localProtocolFrame1 = (ProtocolFrame)this.pendingPackets.elementAt(n);
                    // Kind 121 matches the first pending frame whose checksum is 121, whatever its
                    // type.
                    if ((k == 121) && (
                      (k == localProtocolFrame1.checksum))) {
                      this.currentHandler = localProtocolFrame1.context;
                      this.pendingPackets.removeElementAt(n);
                      break;
                    }

                    // For kind 90 with a claimed sequence, a pending frame of that type matches at
                    // once; otherwise both type and checksum must agree with the reply.
                    if ((k != 90) || (
                      (m != localProtocolFrame1.type))) {
                      // The pending frame's type must equal the reply's flags; for example a
                      // request sent as sequence 300 with checksum 57 matches a reply with flags
                      // 300 and sequence field 57.
                      if (localProtocolFrame1.type != j)
                      {
                        this.currentHandler = null;
                        continue;
                      }
                      if ((k != localProtocolFrame1.checksum))
                      {
                        this.currentHandler = null;
                        continue;
                      }
                    }

                    // A matched frame is removed, so each request's listener is called for at most
                    // one reply.
                    this.currentHandler = localProtocolFrame1.context;
                    this.pendingPackets.removeElementAt(n);
                    break;
                  }
                  // Oldest unanswered requests are dropped once more than 60 wait, so their
                  // listeners are never called.
                  while (this.pendingPackets.size() > 60)
                  {
                    this.pendingPackets.elementAt(0);
                    this.pendingPackets.removeElementAt(0);
                  }                }                if (this.currentHandler != null)
                  this.currentHandler.onPacket(localPacketFrame);
                else if (this.handler != null)
                  this.handler.onPacket(localPacketFrame);
            } else {  PacketHeader2 localPacketHeader2 = (PacketHeader2)localPacketFrame;
              // Subtype 11 frames reach the handler only when their Message type is 2; subtypes
              // 169 and 181 always do; other subtypes are dropped.
              if (localPacketHeader2.subType == 11) {
                Message localMessage=(Message)(localPacketFrame);
                if (localMessage.type == 2) {

                    this.handler.onPacket(localPacketFrame);
                }
              } else if ((localPacketHeader2.subType == 169) || (localPacketHeader2.subType == 181))
              {                this.handler.onPacket(localPacketFrame);
              }
            }
          } else
            this.errorListener.onPacket(localPacketFrame);
        } else {
          // Kinds 86 and 88 skip request matching and go straight to the default handler.
          this.handler.onPacket(localPacketFrame);
        }
      }
    } catch (Exception localException) {

    }
  }

  /**
   * Socket events become errors only while the socket reports no error count and the session is
   * not closing.
   */
  public final void onEvent(int paramInt, String paramString, SocketClient paramSocketClient)
  {
    if ((paramSocketClient.errorCount == 0) && (!this.closing))
      this.errorListener.onError(paramInt, paramString);
  }



  /**
   * Sets the shared verbose flag for all sessions.
   */
  public static void setVerbose(boolean paramBoolean) { verbose = paramBoolean; }
  public static boolean isVerbose() {
        return verbose;
  }


  /**
   * Builds an AuthRequest for one id with fixed fields, an optional single extra string and a
   * note, then sends it normally.
   */
  public final void sendHandshake(long paramLong1, String paramString1, byte paramByte1, String paramString2, String paramString3, EventListener paramEventListener) {

        AuthRequest localAuthRequest = new AuthRequest();

        // Gives the request an 8-byte header when it has none.
        if (localAuthRequest.header == null)
            localAuthRequest.header = new byte[8];
    localAuthRequest.name = paramString1;
    localAuthRequest.kind = paramByte1;
    localAuthRequest.maxLength = 32;
    localAuthRequest.status = 0;
    localAuthRequest.targetId = -1L;
    localAuthRequest.version = 1;
    localAuthRequest.extraCount = 0;
    // A non-empty second string becomes the only extra entry, with flag 1.
    if ((paramString2 != null) && (paramString2.length() > 0))
    {
      localAuthRequest.extraCount = 1;
      localAuthRequest.extras = new String[] { paramString2 };
      byte[] arrayOfByte = new byte[localAuthRequest.extraCount];
      for (int i = 0; i < localAuthRequest.extraCount; i++) {
        arrayOfByte[i] = 1;
      }
      localAuthRequest.extraFlags = arrayOfByte;
    }
    localAuthRequest.idKind = 0;

    // Ids above 10000 use idKind 1 and others keep 0, so 5000 gives 0 and 123456 gives 1.
    if (paramLong1 > 10000L) {
      localAuthRequest.idKind = 1;
    }
    localAuthRequest.ids = new long[] { paramLong1 };
    localAuthRequest.mode = 3;
    localAuthRequest.note = paramString3;
    byte[] arrayOfByte = this.codec.encodeAuth(this.sessionId, this.sequence, localAuthRequest);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Answers the last frame of kind 119 by reusing lastReplyId as sequence; the running sequence is
   * not advanced.
   */
  public final void sendStringCommand(byte paramByte, String paramString, EventListener paramEventListener) {
    byte[] arrayOfByte = this.codec.encodeReplyString(this.sessionId, this.lastReplyId, paramByte, paramString);
    if (arrayOfByte == null) return;
    dispatchPacket(this.lastReplyId, arrayOfByte, paramEventListener);
  }

  /**
   * Same as sendStringCommand but carries two bytes.
   */
  public final void sendByteCommandPair(byte paramByte1, byte paramByte2, EventListener paramEventListener) {
    byte[] arrayOfByte = this.codec.encodeReplyBytes(this.sessionId, this.lastReplyId, paramByte1, paramByte2);
    if (arrayOfByte == null) return;
    dispatchPacket(this.lastReplyId, arrayOfByte, paramEventListener);
  }

  /**
   * Besides the normal send, pushes the current session id into the codec afterwards, as sendLogin
   * does.
   */
  public final void sendByteFlag(byte paramByte, EventListener paramEventListener)
  {
        byte[] arrayOfByte = this.codec.encodeByteFlag(this.sessionId, this.sequence, paramByte);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
    this.codec.updateSession(this.sessionId);
  }

  /**
   * Encodes a byte array, a long array and a second byte array with the session id and sequence.
   */
  public final void sendBytesLongsBytes(byte[] paramArrayOfByte1, long[] paramArrayOfLong, byte[] paramArrayOfByte2, EventListener paramEventListener)
  {
        byte[] arrayOfByte = this.codec.encodeBytesLongsBytes(this.sessionId, this.sequence, paramArrayOfByte1, paramArrayOfLong, paramArrayOfByte2);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 2 and the long.
   */
  public final void sendLongMode(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongMode(this.sessionId, this.sequence, (byte)2, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes the caller's bytes as the body of a standard request.
   */
  public final void sendBytes(byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeBytes(this.sessionId, this.sequence, paramArrayOfByte);


    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes an int, a byte array, a long and a string array with the session id and sequence.
   */
  public final void sendIntBytesStrings(int paramInt, byte[] paramArrayOfByte, long paramLong, String[] paramArrayOfString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeIntBytesStrings(this.sessionId, this.sequence, paramInt, paramArrayOfByte, paramLong, paramArrayOfString);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * The string is converted with ByteUtil.toBytes before encoding, alongside two longs, a byte
   * array and a short.
   */
  public final void sendLongsBytesString(long paramLong1, long paramLong2, byte[] paramArrayOfByte1, short paramShort, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte1 = ByteUtil.toBytes(paramString);
    byte[] arrayOfByte2 = this.codec.encodeLongsBytesString(this.sessionId, this.sequence, paramLong1, paramLong2, paramArrayOfByte1, paramShort, arrayOfByte1);
    if (arrayOfByte2 == null) return;
    dispatchPacket(this.sequence, arrayOfByte2, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * A request with no body beyond session id and sequence.
   */
  public final void sendEmpty(EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeEmpty(this.sessionId, this.sequence);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 5.
   */
  public final void sendByteMode(byte paramByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteMode(this.sessionId, this.sequence, (byte)5);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Passes all fields through to encodeComplex with the session id and sequence.
   */
  public final void sendComplex(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, String paramString, short paramShort, long[] paramArrayOfLong, byte[] paramArrayOfByte3, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeComplex(this.sessionId, this.sequence, paramArrayOfByte1, paramArrayOfByte2, paramString, paramShort, paramArrayOfLong, paramArrayOfByte3);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Returns the codec's encoderBuffer field itself, or null when there is no codec.
   */
  public final byte[] getEncoderBuffer() {
        if (this.codec != null) return this.codec.encoderBuffer;
    return null;
  }

  /**
   * Same encoder as sendTaggedText, with the fixed byte 29.
   */
  public final void sendByteLongByteString(byte paramByte1, long paramLong, byte paramByte2, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeTaggedText(this.sessionId, this.sequence, (byte)29, paramLong, paramByte2, paramString);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 12, the long and the second byte.
   */
  public final void sendByteLongByte(byte paramByte1, long paramLong, byte paramByte2, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLongByte(this.sessionId, this.sequence, (byte)12, paramLong, paramByte2);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 16, the long, the second byte and the byte array.
   */
  public final void sendByteLongByteBytes(byte paramByte1, long paramLong, byte paramByte2, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLongByteBytes(this.sessionId, this.sequence, (byte)16, paramLong, paramByte2, paramArrayOfByte);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte -86, the long, the short and the byte array.
   */
  public final void sendByteLongShortBytes(byte paramByte1, long paramLong, short paramShort, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLongShortBytes(this.sessionId, this.sequence, (byte)-86, paramLong, paramShort, paramArrayOfByte);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long with the session id and sequence.
   */
  public final void sendTagTwo(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeTagTwo(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long with the session id and sequence.
   */
  public final void sendLongOpen(long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeLongOpen(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Sends a long with a length-prefixed string.
   */
  public final void sendLongNamed(long paramLong, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte1 = ByteUtil.toBytes(paramString);
    // Only the low 8 bits of the length are kept, so 200 bytes give the byte -56.
    byte b = (byte)arrayOfByte1.length;
    byte[] arrayOfByte2 = this.codec.encodeLongNamed(this.sessionId, this.sequence, paramLong, b, arrayOfByte1);
    if (arrayOfByte2 == null) return;
    dispatchPacket(this.sequence, arrayOfByte2, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes with the fixed byte 0, the long and the caller's bytes.
   */
  public final void sendByteLongBytes(byte paramByte, long paramLong, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLongBytes(this.sessionId, this.sequence, (byte)0, paramLong, paramArrayOfByte);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Wraps the bytes with a 2-byte length and a trailing 1, 0, then sends them with sub-command 16.
   */
  public final void sendByteLongBytesB(byte paramByte, long paramLong, byte[] paramArrayOfByte, EventListener paramEventListener)
  {
    // Three bytes of data give 2 + 3 + 2 = 7 bytes: length, data, 1, 0.
    byte[] arrayOfByte2 = new byte[2 + paramArrayOfByte.length + 1 + 1];
    short s=(short)paramArrayOfByte.length;
    ByteUtil.putShort(arrayOfByte2, 0, s);
    ByteUtil.putBytes(arrayOfByte2, 2, paramArrayOfByte, s);
    int i = s + 2;
    // The two closing bytes follow directly after the data.
    arrayOfByte2[(i++)] = 1;
    arrayOfByte2[(i++)] = 0;

    byte[] arrayOfByte1 = this.codec.encodeByteLongBytes(this.sessionId, this.sequence, (byte)16, paramLong, arrayOfByte2);
    if (arrayOfByte1 == null) return;
    dispatchPacket(this.sequence, arrayOfByte1, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Body is 1, 0, a one-byte length and the text, sent with sub-command 2.
   */
  public final void sendByteLongStringB(byte paramByte, long paramLong, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte1 = ByteUtil.toBytes(paramString);
    // A 2-byte text gives a 5-byte body.
    byte[] arrayOfByte2 = new byte[3 + arrayOfByte1.length];
    arrayOfByte2[0] = 1;
    arrayOfByte2[1] = 0;
    arrayOfByte2[2] = (byte)arrayOfByte1.length;
    ByteUtil.putBytes(arrayOfByte2, 3, arrayOfByte1, arrayOfByte1.length);

    byte[] arrayOfByte3 = this.codec.encodeByteLongBytes(this.sessionId, this.sequence, (byte)2, paramLong, arrayOfByte2);
    if (arrayOfByte3 == null) return;
    dispatchPacket(this.sequence, arrayOfByte3, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Sub-command 3 with a one-byte body holding 0.
   */
  public final void sendByteLongB(byte paramByte, long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = { 0 };

    byte[] arrayOfByte1 = this.codec.encodeByteLongBytes(this.sessionId, this.sequence, (byte)3, paramLong, arrayOfByte);
    if (arrayOfByte1 == null) return;
    dispatchPacket(this.sequence, arrayOfByte1, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Sub-command 4 with a null body.
   */
  public final void sendByteLongC(byte paramByte, long paramLong, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeByteLongBytes(this.sessionId, this.sequence, (byte)4, paramLong, null);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Body is a one-byte length followed by the text, sent with sub-command 5.
   */
  public final void sendByteLongStringC(byte paramByte, long paramLong, String paramString, EventListener paramEventListener)
  {    
        byte[] arrayOfByte1 = ByteUtil.toBytes(paramString);
    // A 4-byte text gives a 5-byte body with 4 in its first byte.
    byte[] arrayOfByte2 = new byte[1 + arrayOfByte1.length];
    arrayOfByte2[0] = (byte)arrayOfByte1.length;
    ByteUtil.putBytes(arrayOfByte2, 1, arrayOfByte1, arrayOfByte1.length);

    byte[] arrayOfByte3 = this.codec.encodeByteLongBytes(this.sessionId, this.sequence, (byte)5, paramLong, arrayOfByte2);
    if (arrayOfByte3 == null) return;
    dispatchPacket(this.sequence, arrayOfByte3, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes three longs; the sequence is passed last to this encoder.
   */
  public final void sendThreeLongs(long paramLong1, long paramLong2, long paramLong3, EventListener paramEventListener)
  {
        byte[] arrayOfByte = this.codec.encodeThreeLongs(this.sessionId, paramLong1, paramLong2, paramLong3, this.sequence);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Passes every field through to encodeRecord with the session id and sequence.
   */
  public final void sendRecord(long paramLong1, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, short paramShort, long paramLong2, String paramString1, byte[] paramArrayOfByte3, byte[] paramArrayOfByte4, String paramString2, EventListener paramEventListener)
  {
    byte[] arrayOfByte = this.codec.encodeRecord(this.sessionId, this.sequence, paramLong1, paramArrayOfByte1, paramArrayOfByte2, paramShort, paramLong2, paramString1, paramArrayOfByte3, paramArrayOfByte4, paramString2);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * The array length is passed as a short next to the array itself.
   */
  public final void sendLongBytesByte(long paramLong, byte[] paramArrayOfByte, byte paramByte, EventListener paramEventListener)
  {    
        // Arguments are reordered for the encoder: the byte comes before the long.
        byte[] arrayOfByte = this.codec.encodeLongBytesByte(this.sessionId, this.sequence, paramByte, paramLong, (short)paramArrayOfByte.length, paramArrayOfByte);



    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Builds a subtype-169 body by hand and sends it through sendFramedRaw.
   */
  public final void sendLongByteBytes(long paramLong, byte paramByte, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        // Layout: the byte at 0, zeros at 1 to 4, 1 and 0 at 5 and 6, a zero short at 7, the
        // length at 9, the data from 10, a zero short after it and four zero bytes; 4 data bytes
        // give 20 bytes.
        byte[] arrayOfByte = new byte[10 + paramArrayOfByte.length + 2 + 4];
    arrayOfByte[0] = paramByte;
    arrayOfByte[5] = 1;
    arrayOfByte[6] = 0;
    ByteUtil.putShort(arrayOfByte, 7, (short)0);
    arrayOfByte[9] = (byte)paramArrayOfByte.length;
    System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 10, paramArrayOfByte.length);
    // Unset positions stay zero because Java clears new arrays.
    ByteUtil.putShort(arrayOfByte, paramArrayOfByte.length + 10, (short)0);
    sendFramedRaw(paramLong, (short)169, arrayOfByte, paramEventListener);
  }

  /**
   * Builds a subtype-181 body holding a text, a byte array, a byte and a 4-byte unsigned value.
   */
  public final void sendLongStringBytes(long paramLong1, String paramString, byte[] paramArrayOfByte, byte paramByte, long paramLong2, EventListener paramEventListener)
  {    
        // The text is converted twice, once for sizing and once for copying; both results must
        // have the same length.
        byte[] arrayOfByte = new byte[10 + ByteUtil.toBytes(paramString).length + 1 + paramArrayOfByte.length + 1 + 4];
    ByteUtil.putShort(arrayOfByte, 5, (short)1);
    arrayOfByte[7] = 1;
    byte[] arrayOfByte1 = ByteUtil.toBytes(paramString);
    ByteUtil.putShort(arrayOfByte, 8, (short)arrayOfByte1.length);
    ByteUtil.copyBytes(arrayOfByte, 10, arrayOfByte1, 0, arrayOfByte1.length);
    // With a 3-byte text and 2 data bytes, the text fills 10 to 12, the data length is at 13, the
    // data at 14 and 15, the byte at 16 and the value at 17 to 20, 21 bytes in all.
    int i = 10 + arrayOfByte1.length;
    arrayOfByte[i] = (byte)paramArrayOfByte.length;
    i++;
    ByteUtil.copyBytes(arrayOfByte, i, paramArrayOfByte, 0, paramArrayOfByte.length);
    i += paramArrayOfByte.length;
    arrayOfByte[(i++)] = paramByte;
    ByteUtil.putUInt(arrayOfByte, i, paramLong2);




    sendFramedRaw(paramLong1, (short)181, arrayOfByte, paramEventListener);
  }

  /**
   * Subtype-181 body: short 1 at offset 5, the two bytes at 7 and 8, the data length at 9 and the
   * data from 10.
   */
  public final void sendLongByteByteBytes(long paramLong, byte paramByte1, byte paramByte2, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = new byte[10 + paramArrayOfByte.length];
    ByteUtil.putShort(arrayOfByte, 5, (short)1);
    arrayOfByte[7] = paramByte1;
    arrayOfByte[8] = paramByte2;
    arrayOfByte[9] = (byte)paramArrayOfByte.length;
    ByteUtil.copyBytes(arrayOfByte, 10, paramArrayOfByte, 0, paramArrayOfByte.length);
    sendFramedRaw(paramLong, (short)181, arrayOfByte, paramEventListener);
  }

  /**
   * Subtype-181 body one byte shorter: short 1 at 5, the byte at 7, the data length at 8 and the
   * data from 9.
   */
  public final void sendLongByteBytesB(long paramLong, byte paramByte, byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = new byte[9 + paramArrayOfByte.length];
    ByteUtil.putShort(arrayOfByte, 5, (short)1);
    arrayOfByte[7] = paramByte;
    arrayOfByte[8] = (byte)paramArrayOfByte.length;
    ByteUtil.copyBytes(arrayOfByte, 9, paramArrayOfByte, 0, paramArrayOfByte.length);
    sendFramedRaw(paramLong, (short)181, arrayOfByte, paramEventListener);
  }

  /**
   * Encodes the caller's bytes with the alternate bytes encoder.
   */
  public final void sendBytesB(byte[] paramArrayOfByte, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeBytesB(this.sessionId, this.sequence, paramArrayOfByte);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes 0, the second short and 4 with the session id and sequence.
   */
  public final void sendShortPair(short paramShort1, short paramShort2, EventListener paramEventListener)
  {    
        byte[] arrayOfByte = this.codec.encodeShortPair(this.sessionId, this.sequence, (short)0, paramShort2, (short)4);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long with the session id and sequence.
   */
  public final void sendLongFetch(long paramLong, EventListener paramEventListener) {
        byte[] arrayOfByte = this.codec.encodeLongFetch(this.sessionId, this.sequence, paramLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes a long and a long array with the session id and sequence.
   */
  public final void sendLongLongs(long paramLong, long[] paramArrayOfLong, EventListener paramEventListener) {
        byte[] arrayOfByte = this.codec.encodeLongLongs(this.sessionId, this.sequence, paramLong, paramArrayOfLong);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes one long; the sequence is passed last to this encoder.
   */
  public final void sendLongReset(long paramLong, EventListener paramEventListener) {
        byte[] arrayOfByte = this.codec.encodeLongReset(this.sessionId, paramLong, this.sequence);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes two longs and a string; the sequence is passed last.
   */
  public final void sendLongNamedTwo(long paramLong1, long paramLong2, String paramString, EventListener paramEventListener) {
        byte[] arrayOfByte = this.codec.encodeLongNamedTwo(this.sessionId, paramLong1, paramLong2, paramString, this.sequence);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes two longs and a string with the B variant encoder; the sequence is passed last.
   */
  public final void sendLongLongStringB(long paramLong1, long paramLong2, String paramString, EventListener paramEventListener) {
        byte[] arrayOfByte = this.codec.encodeLongLongStringB(this.sessionId, paramLong1, paramLong2, paramString, this.sequence);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Encodes two longs with the B variant encoder.
   */
  public final void sendLongLongB(long paramLong1, long paramLong2, EventListener paramEventListener) {
        byte[] arrayOfByte = this.codec.encodeLongLongB(this.sessionId, this.sequence, paramLong1, paramLong2);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, paramEventListener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Group message from the chat screen: the text goes to the group as a relayed subtype-11 frame.
   * The display name and the kind byte do not travel.
   */
  public final void sendTextRecord(long groupId, String displayName, byte kind, String name, String text, EventListener listener)
  {
    // Delegates with no extra bytes, so a null text sends nothing.
    sendTextRecord(groupId, kind, text, null, listener);
  }

  /** One-to-one message of the given kind (2 = automatic reply), without the format block. */
  public final void sendAutoReply(long uin, byte kind, String text, byte[] extra, EventListener listener)
  {
    // An empty or null text returns before anything is encoded, leaving the sequence unchanged.
    if ((text == null) || (text.length() <= 0)) return;
    byte[] suffix = { 0, 32, 0, 0, 9, 0, 0, 0, 0, -122, 2, -117, 91, 83, 79, 13 };
    byte[] body = ByteUtil.toBytes(text);
    byte[] message = new byte[body.length + suffix.length];
    System.arraycopy(body, 0, message, 0, body.length);
    // The fixed 16 bytes follow the text, as in sendNamedRecord (the 85 wire format).
    System.arraycopy(suffix, 0, message, body.length, suffix.length);
    // The uin and kind go to the encoder next to the text-plus-suffix payload.
    byte[] arrayOfByte = this.codec.encodeMessage(this.sessionId, this.sequence, uin, kind, message);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, listener);
    this.sequence = (short) (this.sequence + 1);
  }

  /** Group sub-command 11: samples of the given ids of a group. */
  public final void sendLongAndArrayB(long groupId, long[] ids, EventListener listener)
  {
    // A null or empty id list returns without sending.
    if ((ids == null) || (ids.length <= 0)) return;
    byte[] arrayOfByte = this.codec.encodeLongAndArrayB(this.sessionId, this.sequence, groupId, ids);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, listener);
    this.sequence = (short) (this.sequence + 1);
  }

  /** Group sub-command 16: a text to a member of a group. */
  public final void sendLongLongString(long groupId, long uin, String text, EventListener listener)
  {
    // The sequence is passed last to this encoder.
    byte[] arrayOfByte = this.codec.encodeLongLongString(this.sessionId, groupId, uin, text, this.sequence);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, listener);
    this.sequence = (short) (this.sequence + 1);
  }

  /** Group sub-command 115: asks for a temporary-session signature for uin in a group. */
  public final void sendTempSession(long groupId, long uin, EventListener listener)
  {
    // Encodes the group id and uin with the session id and sequence.
    byte[] arrayOfByte = this.codec.encodeTempSession(this.sessionId, this.sequence, groupId, uin);
    if (arrayOfByte == null) return;
    dispatchPacket(this.sequence, arrayOfByte, listener);
    this.sequence = (short) (this.sequence + 1);
  }

  /**
   * Delegates to the static codec builder; nothing is queued and no sequence number is used.
   */
  public final byte[] buildFrame(byte paramByte1, byte paramByte2, byte[] paramArrayOfByte) {
        return PacketCodec.buildFrame(paramByte1, paramByte2, paramArrayOfByte);
    }
}
