/*
 * Tests CheapWAV's reading and reversed writing of 16-bit PCM WAV files, using a builder that
 * writes a small stereo file whose frames hold their own index. The samples helper checks the RIFF
 * tag and size of a written file, then returns the bytes past a 44-byte header, so the writer is
 * expected to emit no chunks beyond fmt and data.
 */
package backwards.video.app.reverse.video.reves.sound;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheapWAVTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 16-bit stereo WAV whose frame i holds (i, -i), with a LIST chunk of odd length before "data". */
    private File wav(int formatTag, int frames) throws IOException {
        // 12 bytes of RIFF header, 24 of fmt chunk, 10 of LIST chunk (8 of header, one content
        // byte and its pad byte) and 8 of data header, then 4 bytes per frame; 6 frames make 78
        // bytes and a RIFF size of 70.
        ByteBuffer bytes = ByteBuffer.allocate(12 + 24 + 10 + 8 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("RIFF".getBytes()).putInt(bytes.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) formatTag).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("LIST".getBytes()).putInt(1).put(new byte[]{7, 0})
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            bytes.putShort((short) i).putShort((short) -i);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    private static ByteBuffer samples(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals(bytes.length - 8, ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // slice makes index 0 the first sample, for the absolute reads in the test.
        return ByteBuffer.wrap(bytes, 44, bytes.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void writesTheFramesInReverseOrderWithTheirChannelsKept() throws Exception {
        CheapWAV cheapWAV = new CheapWAV();
        cheapWAV.ReadFile(wav(1, 6));
        assertEquals(6, cheapWAV.getNumFrames());

        File all = folder.newFile();
        cheapWAV.WriteReverseFile(all, 0, 6);
        assertEquals(6, CheapWAV.create(all.getPath(), null).getNumFrames());
        ByteBuffer samples = samples(all);
        for (int i = 5; i >= 0; i--) {
            assertEquals(i, samples.getShort());
            assertEquals(-i, samples.getShort());
        }

        File part = folder.newFile();
        // Start 2 and count 3 take frames 2, 3 and 4, so the output begins with 4, and its third
        // frame, 8 bytes on, holds 2.
        cheapWAV.WriteReverseFile(part, 2, 3);
        samples = samples(part);
        assertEquals(3, CheapWAV.create(part.getPath(), null).getNumFrames());
        assertEquals(4, samples.getShort(0));
        assertEquals(2, samples.getShort(8));
    }

    @Test
    public void refusesWhatIsNotAPcmWav() throws Exception {
        File text = folder.newFile();
        Files.write(text.toPath(), "not a sound at all".getBytes());
        // Format tag 3 marks IEEE float rather than PCM; fail raises an AssertionError, which the
        // IOException catch does not swallow.
        for (File file : new File[]{text, wav(3, 2)}) {
            try {
                new CheapWAV().ReadFile(file);
                fail(file.getPath());
            } catch (IOException expected) {
            }
        }
    }
}
