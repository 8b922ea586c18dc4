/*
 * A JCE struct whose writeTo serializes profile and device fields under fixed numeric tags, with
 * whole groups gated by bits of flags. Tags 0 to 12 are always written, except that the strings at
 * 7 and 10 to 12 are skipped when null. Bit 1 adds tags 30 to 34, bit 4 adds 80 to 93 and 97 to
 * 98, and bit 8 adds 94 to 95; getClassName returns the fixed struct name.
 */
package unnamed;

import java.io.IOException;

/**
 * Serialization lives in writeTo; readFrom has an empty body.
 */
public final class LiteRequest extends JceStruct
{
  // 按位决定写入哪些可选字段组（1、4、8）
  public int flags;
  
  public byte[] avatar = new byte[0];
  public byte[] tags = new byte[0];
  public byte[] photos = new byte[0];
  public byte[] thumbnails = new byte[0];
  public int level = 3;
  public byte age = 24;
  public byte[] icon;

  public byte[] extraData = new byte[0];
  private String nickname = "";
  public String signature = "";
  public String remark = "";
  public String birthday = ""; 

  public String hobby = "";

  private String mobile = "";
  private String email = "";

  private String address = "";
  public int gender = 1;
  public boolean visible = true;
  private String country = "";
  private String province = "";

  public int reserved;
  
  
  /**
   * Screen defaults describe a 240x320 display at 16 bits of colour; they are only written when
   * bit 4 of flags is set.
   */
  public int screenWidth = 240;
  public int screenHeight = 320;
  public int colorDepth = 16;
  public int version = 1;
  public short platform = 3;

  /**
   * Location fields default to -1 and nothing in this class changes them; they go out at tags 90
   * to 93 under bit 4.
   */
  private int latitude = -1;
  private int longitude = -1;
  private int accuracy = -1;
  private int altitude = -1;

  private String sessionKey = "";
  private String deviceId = "";

  public final void readFrom(JceInputStream in)
  {
  }

  // 按标签号序列化各字段
  public final void writeTo(JceOutputStream out)
    throws IOException
  {
    // flags is written at tag 0 and also decides which optional groups follow.
    out.write(this.flags, 0);
    out.write(this.nickname, 1);
    out.write(this.avatar, 2);
    out.write(this.signature, 3);
    out.write(this.remark, 4);
    out.write(this.mobile, 5);
    out.write(this.email, 6);
    if (this.address != null)
      out.write(this.address, 7);
    out.write(this.gender, 8);
    out.write(this.visible, 9);
    if (this.birthday != null)
      out.write(this.birthday, 10);
    if (this.country != null)
      out.write(this.country, 11);
    if (this.province != null)
      out.write(this.province, 12);

    if ((this.flags & 1) == 1)
    {
      out.write(this.extraData, 30);
      // Tags 31, 83, 97 and 98 always carry the constant 0 rather than a field value.
      out.write(0, 31);
      if (this.tags != null)
        out.write(this.tags, 32);
      if (this.photos != null)
        out.write(this.photos, 33);
      if (this.thumbnails != null)
        out.write(this.thumbnails, 34);
    }

    if ((this.flags & 4) == 4)
    {
      out.write(this.level, 80);
      out.write(this.age, 81);
      out.write(this.hobby, 82);
      out.write(0, 83);
      out.write(this.screenWidth, 84);
      out.write(this.screenHeight, 85);
      out.write(this.colorDepth, 86);
      out.write(this.version, 87);
      if (this.icon != null)
        out.write(this.icon, 88);
      out.write(this.platform, 89);
      out.write(this.latitude, 90);
      out.write(this.longitude, 91);
      out.write(this.accuracy, 92);
      out.write(this.altitude, 93);
    }

    if ((this.flags & 8) == 8)
    {
      out.write(this.sessionKey, 94);
      out.write(this.deviceId, 95);
    }

    // This second bit-4 group comes after the bit-8 tags so that tags 94 and 95 precede 97 and 98
    // in the output.
    if ((this.flags & 4) == 4)
    {
      out.write(0, 97);
      out.write(0, 98);
    }
  }

  public final String getClassName()
  {
    return "MTT.LiteReq";
  }
}
