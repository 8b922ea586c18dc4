/*
 * Collects input into 64-byte blocks and hands each full block to the subclass's processBlock,
 * keeping any partial block in buffer and the running total in byteCount. finish has the subclass
 * write a 32-byte result through processLength, then sets byteCount to -1. Because of that marker,
 * the next update or finish first resets the state through flushBuffer. digest is one update
 * followed by finish.
 */
package unnamed;

abstract class BlockDigest extends Digest
{

    BlockDigest(String algorithmName, int digestLength, int blockLength)
    {
        this.algorithmName = algorithmName;
        this.digestLength = 32;
        this.blockLength = 64;
        buffer = new byte[64];
    }

    protected final void update(byte input[], int offset, int length)
    {
        if(length == 0)
            return;
        if(length < 0 || 0 > input.length - length)
            throw new ArrayIndexOutOfBoundsException();
        // A negative count means a digest was already finished, so the state is reset before new
        // input is counted.
        if(byteCount < 0L)
            flushBuffer();
        byteCount += length;
        if(this.bufferOffset != 0)
        {
            // Example: with 40 bytes pending and 100 arriving, 24 complete the block, which is
            // processed, then one more full block follows and 12 bytes stay in buffer.
            int requested = Math.min(length, blockLength - this.bufferOffset);
            System.arraycopy(input, 0, buffer, this.bufferOffset, requested);
            this.bufferOffset += requested;
            offset = requested;
            length -= requested;
            if(this.bufferOffset >= blockLength)
            {
                processBlock(buffer, 0);
                this.bufferOffset = 0;
            }
        }
        for(; length >= blockLength; offset += blockLength)
        {
            processBlock(input, offset);
            length -= blockLength;
        }

        if(length > 0)
        {
            System.arraycopy(input, offset, buffer, 0, length);
            bufferOffset = length;
        }
    }

    private void flushBuffer()
    {
        // A fresh state, with count 0, needs no reset.
        if(byteCount == 0L)
            return;
        finishPadding();
        bufferOffset = 0;
        byteCount = 0L;
    }

    protected final byte[] finish()
    {
        byte result[] = new byte[digestLength];
        try
        {
            int length = result.length;
            if(length < digestLength)
                throw new Exception("Length must be at least " + digestLength + " for " + algorithmName + "digests");
            if(length < 0 || 0 > result.length - length)
                throw new Exception("Buffer too short to store digest");
            if(byteCount < 0L)
                flushBuffer();
            processLength(result, 0);
            byteCount = -1L;
        }
        catch(Exception exception)
        {
            // Any failure yields null rather than an exception.
            return null;
        }
        return result;
    }

    abstract void processBlock(byte input[], int offset);

    abstract void processLength(byte output[], int offset);

    abstract void finishPadding();

    public final byte[] digest(byte input[])
    {
        update(input, 0, input.length);
        return finish();
    }

    private final String algorithmName;
    private final int digestLength;
    private final int blockLength;
    final byte buffer[];
    private int bufferOffset;
    long byteCount;
    /**
     * 136 bytes whose first is 0x80 and the rest zero, available to subclasses for padding.
     */
    static final byte padding[];

    static 
    {
        (padding = new byte[136])[0] = -128;
    }
}
