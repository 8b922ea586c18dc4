package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha256DigestTest {
    private static String hex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /** The token display hashes its seed and time with this digest. */
    @Test
    public void digestsKnownMessagesAndCanBeReused() {
        Sha256Digest sha = new Sha256Digest();
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                hex(sha.digest("abc".getBytes())));
        // A message of 56 bytes or more spills the length into a second block.
        assertEquals("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1",
                hex(sha.digest("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes())));
    }
}
