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
   public SessionInfo sessionInfo;
   public long updateTime;
   public Packet packet;
   /** Notice type (1-6 notices, 9/10 messages, 11/12 group join, 24/96 tips, 34-38 group events, 43, 140, 513). */
   public short type;
   /** The user (or group) the notice is from. */
   public long uin;
   /** Send time in seconds. */
   public long seconds;
   /** 0 plain text, 1 system-formatted text. */
   public byte contentType;
   public String text = "";
   public Tip tip;
   /** Temporary-session signature (type 140). */
   public Packet signature = new Packet();
   public JoinRequest joinRequest = new JoinRequest();
   public InviteInfo inviteInfo = new InviteInfo();
   /** Cached session of a type 43 notice. */
   public SessionInfo related;
   /** Group change of a type 34 notice: type 1 dissolved, 3 member removed. */
   public PacketHeader3 groupChange = new PacketHeader3();
   public GroupCreated groupCreated = new GroupCreated();

   /** Title and text of a tip (types 24 and 96). */
   public static final class Tip {
      public String tipTitle = "";
      public String tipText = "";
   }

   /** A group join request (type 11). */
   public static final class JoinRequest {
      public long groupId;
      public String comment = "";
      public String extra = "";
   }

   /** Who invited or asked, and the note (types 11 and 12). */
   public static final class InviteInfo {
      public String sender = "";
      public String note = "";
   }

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
      this.sessionInfo = new SessionInfo();
      this.keyValue = new KeyValue();
      this.packet = new Packet();
   }
}
