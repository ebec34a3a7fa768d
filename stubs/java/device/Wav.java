// Not a stand-in itself: the WAV reading and writing that the device stand-ins share (16-bit PCM
// RIFF/WAVE files; the AAC stand-in's files carry an extra empty "sAAC" chunk as their marker).
package device;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Wav {
    int rate, channels, bits = 16;
    long dataOffset, dataBytes;
    boolean aac;

    /** Reads the header of f; throws IOException when f is no RIFF/WAVE file. */
    static Wav read(RandomAccessFile f) throws IOException {
        byte[] id = new byte[4];
        f.seek(0);
        f.readFully(id);
        if (!new String(id, "US-ASCII").equals("RIFF"))
            throw new IOException("not a WAV file");
        f.seek(8);
        f.readFully(id);
        if (!new String(id, "US-ASCII").equals("WAVE"))
            throw new IOException("not a WAV file");
        Wav w = new Wav();
        long pos = 12;
        while (pos + 8 <= f.length()) {
            f.seek(pos);
            f.readFully(id);
            String chunk = new String(id, "US-ASCII");
            long size = Integer.reverseBytes(f.readInt()) & 0xffffffffL;
            if (chunk.equals("fmt ")) {
                f.skipBytes(2);
                w.channels = Short.reverseBytes(f.readShort());
                w.rate = Integer.reverseBytes(f.readInt());
                f.skipBytes(6);
                w.bits = Short.reverseBytes(f.readShort());
            } else if (chunk.equals("sAAC")) {
                w.aac = true;
            } else if (chunk.equals("data")) {
                w.dataOffset = pos + 8;
                w.dataBytes = Math.min(size, f.length() - w.dataOffset);
                break;
            }
            pos += 8 + size + (size & 1);
        }
        if (w.rate <= 0 || w.channels <= 0 || w.bits != 16 || w.dataOffset == 0)
            throw new IOException("unsupported WAV file");
        return w;
    }

    /** A header for dataBytes of 16-bit PCM, with the "sAAC" marker chunk when aac is set. */
    static byte[] header(int rate, int channels, long dataBytes, boolean aac) {
        ByteBuffer b = ByteBuffer.allocate(aac ? 52 : 44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (dataBytes + b.capacity() - 8)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        if (aac)
            b.put("sAAC".getBytes()).putInt(0);
        b.put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }
}
