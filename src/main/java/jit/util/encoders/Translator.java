/*
 * Contract for block-oriented byte encoders that read from one array region and write into
 * another.
 */
package jit.util.encoders;

public interface Translator
{
    public int getEncodedBlockSize();

    public int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    public int getDecodedBlockSize();

    public int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
