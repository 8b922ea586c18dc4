/*
 * A plain record that carries a base time and an array of long samples.
 */
package unnamed;

public final class LongListRecord extends EventHeader
{

    public long baseTime;
    
    public long[]samples;
}
