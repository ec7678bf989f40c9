/*
 * Reverses PCM WAV audio in memory. create reads the whole file through readAll, reporting
 * progress, and ReadFile walks its RIFF chunks to keep the format and sample bytes. getNumFrames
 * and WriteReverseFile then work in whole frames whose size comes from the format chunk, so
 * ReadFile must succeed before either is called. Multi-byte fields are read and written
 * little-endian by readShort, readInt and writeInt.
 */
package backwards.video.app.reverse.video.reves.sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a PCM WAV file into memory and writes its sample frames back in reverse order. A frame is
 * one sample of every channel, so reversing keeps each frame's channels in their order.
 */
public class CheapWAV {

    /**
     * Called with the share of the file read so far, from 0 to 1, once per buffer.
     */
    public interface ProgressListener {
        void reportProgress(double fractionComplete);
    }

    private ProgressListener progressListener;
    private byte[] format;
    private byte[] data;
    /**
     * Bytes per frame, the block-align field at offset 12 of the fmt chunk; 4 for 16-bit stereo.
     */
    private int frameSize;

    public static CheapWAV create(String fileName, ProgressListener progressListener) throws IOException {
        CheapWAV cheapWAV = new CheapWAV();
        cheapWAV.progressListener = progressListener;
        cheapWAV.ReadFile(new File(fileName));
        return cheapWAV;
    }

    /**
     * Keeps the "fmt " chunk and the "data" chunk; any other chunk is passed over.
     */
    public void ReadFile(File inputFile) throws IOException {
        byte[] bytes = readAll(inputFile);
        // Twelve bytes hold the RIFF tag, the total size and the WAVE tag; anything shorter or
        // tagged otherwise is rejected.
        if (bytes.length < 12 || !"RIFF".equals(new String(bytes, 0, 4, "US-ASCII"))
                || !"WAVE".equals(new String(bytes, 8, 4, "US-ASCII"))) {
            throw new IOException("Not a WAV file: " + inputFile);
        }
        format = null;
        data = null;
        int pos = 12;
        // The loop stops when fewer than 8 bytes, one chunk header, remain; a chunk of size 5 at
        // pos 12 moves pos to 12 + 8 + 5 + 1 = 26.
        while (pos + 8 <= bytes.length) {
            String id = new String(bytes, pos, 4, "US-ASCII");
            // The size is read unsigned and clamped to what the file still holds, so a truncated
            // last chunk is read short instead of overrunning the array.
            int size = (int) Math.min(readInt(bytes, pos + 4) & 0xffffffffL, bytes.length - pos - 8);
            byte[] body = new byte[size];
            System.arraycopy(bytes, pos + 8, body, 0, size);
            if (id.equals("fmt ")) {
                format = body;
            } else if (id.equals("data")) {
                data = body;
            }
            // chunks are padded to an even length
            pos += 8 + size + (size & 1);
        }
        // Format tag 1 is PCM; a later fmt or data chunk overwrites an earlier one.
        if (format == null || data == null || format.length < 16 || readShort(format, 0) != 1) {
            throw new IOException("Not a PCM WAV file: " + inputFile);
        }
        frameSize = readShort(format, 12);
    }

    public int getNumFrames() {
        // Whole frames only: 1001 data bytes at frameSize 4 give 250.
        return data.length / frameSize;
    }

    /**
     * Writes frames startFrame .. startFrame + numFrames - 1, last first, as a WAV file of the same
     * format.
     */
    public void WriteReverseFile(File outputFile, int startFrame, int numFrames) throws IOException {
        byte[] reversed = new byte[numFrames * frameSize];
        for (int i = 0; i < numFrames; i++) {
            // Output frame i takes source frame startFrame + numFrames - 1 - i: with startFrame 10
            // and numFrames 3, frames 12, 11 and 10 in that order.
            System.arraycopy(data, (startFrame + numFrames - 1 - i) * frameSize, reversed, i * frameSize, frameSize);
        }
        OutputStream out = new FileOutputStream(outputFile);
        try {
            out.write("RIFF".getBytes("US-ASCII"));
            // The RIFF size counts everything after this field: 4 for WAVE, 8 plus the fmt body, 8
            // plus the data; a 16-byte fmt and 400 data bytes give 436.
            writeInt(out, 4 + 8 + format.length + 8 + reversed.length);
            out.write("WAVEfmt ".getBytes("US-ASCII"));
            writeInt(out, format.length);
            out.write(format);
            out.write("data".getBytes("US-ASCII"));
            writeInt(out, reversed.length);
            out.write(reversed);
        } finally {
            out.close();
        }
    }

    private byte[] readAll(File inputFile) throws IOException {
        long length = inputFile.length();
        InputStream in = new FileInputStream(inputFile);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[65536];
            int len;
            while ((len = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
                // The length check keeps a file reported as empty from dividing by zero.
                if (progressListener != null && length > 0) {
                    progressListener.reportProgress((double) bytes.size() / length);
                }
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    private static int readShort(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] bytes, int pos) {
        // Low 16 bits first: bytes 10 00 00 00 give 16.
        return readShort(bytes, pos) | readShort(bytes, pos + 2) << 16;
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }
}
