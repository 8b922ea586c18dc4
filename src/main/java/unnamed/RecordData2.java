/*
 * A plain record that extends EventHeader with start and end times, a type byte, a duration,
 * question, answer and description strings, a times array, and fields r1 to r5.
 */
package unnamed;

public final class RecordData2 extends EventHeader{
    public long  startTime ;     //起始时间
    public long  endTime ;       //结束时间
    public byte  kind ;          //类型
    public long duration ;       //时长
    public short r1;
    public String question ;     //问题
    public short r2;
    public short r3;
    public String answer ;       //回答
    public short r4         ;
    public String description;   //描述
    public long[]time ;          //时间
    public byte[] r5          ;
}
