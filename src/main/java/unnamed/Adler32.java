/*
 * Computes the standard Adler-32 checksum of a byte range, continuing from a previous checksum
 * value. The low 16 bits hold the byte sum s1 and the high 16 bits hold the running sum of sums
 * s2, both kept modulo 65521.
 */
package unnamed;

final class Adler32
{
    /**
     * Chains across calls: pass the previous result as adler, starting from 1, to checksum data
     * that arrives in pieces.
     */
    static long update(long adler, byte buf[], int off, int len)
    {
        long s1 = adler & 65535L;
        long s2 = adler >> 16 & 65535L;
        // A null buffer returns the Adler-32 initial value 1 and discards the adler passed in.
        if(buf == null)
            return 1L;
        while(len > 0)
        {
            // 5552 bytes is the most that can be summed before s2 may overflow
            int k = len < 5552 ? len : 5552;
            len -= k;
            // Sixteen bytes are summed per pass, and any remaining k below 16 is finished by the
            // loop that follows.
            for(; k >= 16; k -= 16)
            {
                // Masking with 255 turns Java's signed byte into 0..255, so a byte of -1 adds 255.
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
                s1 += buf[off++] & 255;
                s2 += s1;
            }

            if(k != 0)
            {
                do
                {
                    s1 += buf[off++] & 255;
                    s2 += s1;
                } while(--k != 0);
            }
            // Reducing once per block instead of once per byte is only valid because the block
            // size keeps both sums below overflow.
            s1 %= 65521L;
            s2 %= 65521L;
        }
        // Example: one byte 97 from adler 1 gives s1 = 98 and s2 = 98, so the result is 98 << 16 |
        // 98 = 6422626.
        return s2 << 16 | s1;
    }

    Adler32()
    {
    }
}
