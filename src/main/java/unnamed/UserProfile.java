package unnamed;

/**
 * The constructor fills every reference field except command, so none of them starts null. Both
 * times and status start at zero.
 */
public final class UserProfile extends Event {
   public short command;
   public RecordEntry recordEntry;
   public int status;
   public String nickname;
   public long createTime;
   public KeyValue keyValue;
   public ErrorInfo errorInfo;
   public PacketHeader3 headerInfo;
   public FileInfo fileInfo;
   public TimeRange timeRange;
   public PacketInfo packetInfo;
   public ExtraInfo extra;
   public SessionInfo sessionInfo;
   public long updateTime;
   public Packet packet;

   public UserProfile() {
      this.nickname = "";
      this.createTime = 0L;
      this.updateTime = 0L;
      this.status = 0;
      this.recordEntry = new RecordEntry();
      this.errorInfo = new ErrorInfo();
      this.headerInfo = new PacketHeader3();
      this.fileInfo = new FileInfo();
      this.timeRange = new TimeRange();
      this.packetInfo = new PacketInfo();
      this.extra = new ExtraInfo();
      this.sessionInfo = new SessionInfo();
      this.keyValue = new KeyValue();
      this.packet = new Packet();
   }
}
