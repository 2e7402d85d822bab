/*
 * Plain JUnit tests of AudioFile reading and cutting, run on files written to a temporary folder.
 * read parses a path into an AudioFile, or throws IOException for data it refuses. getDurationMs
 * gives the file's length, and write copies the span between two millisecond offsets to a new file
 * as whole MP3 frames or WAV sample frames. frames builds synthetic MP3 bodies of repeated headers
 * with zero payload, and AudioSupport decides by file extension which files are handled.
 */
package com.module.ringtonemaker.audio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AudioFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String name, byte[] data) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /** Frames of one header each, zero payload, of the given length. */
    private static byte[] frames(int count, int length, int... header) {
        ByteBuffer b = ByteBuffer.allocate(count * length);
        for (int i = 0; i < count; i++) {
            // Each frame starts at a multiple of length, and the bytes after its header stay zero.
            b.position(i * length);
            for (int h : header) b.put((byte) h);
        }
        return b.array();
    }

    private static void assertRefused(String path) {
        try {
            // The second argument is null in every test.
            AudioFile.read(path, null);
            fail("read " + path);
        } catch (IOException expected) {
        }
    }

    @Test
    public void mp3AfterId3TagWithPaddedAndMpeg2FramesReadsLengthAndCutsWholeFrames() throws IOException {
        // ID3v2 tag of 6 bytes; MPEG-1 128 kbit/s 44100 Hz with padding: 418 bytes a frame
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 6, 1, 2, 3, 4, 5, 6};
        // The tag's size bytes 0,0,0,6 count six bytes after its ten-byte header, 16 in all, so
        // the first frame starts at byte 16.
        byte[] body = frames(50, 418, 0xFF, 0xFB, 0x92, 0x00);
        byte[] data = Arrays.copyOf(tag, tag.length + body.length);
        System.arraycopy(body, 0, data, tag.length, body.length);
        AudioFile mp3 = AudioFile.read(file("a.mp3", data), null);
        // An MPEG-1 frame holds 1152 samples, so 50 × 1152 × 1000 / 44100 gives 1306 ms in integer
        // arithmetic.
        assertEquals(50 * 1152 * 1000 / 44100, mp3.getDurationMs());
        File out = folder.newFile("cut.mp3");
        mp3.write(out, 0, 100); // frames starting at 0, 26.1, 52.2 and 78.4 ms
        // A fifth frame would start at 104.5 ms, past the 100 ms end, so the output is exactly the
        // first four frames, without the tag.
        assertArrayEquals(Arrays.copyOf(body, 4 * 418), Files.readAllBytes(out.toPath()));

        // MPEG-2 64 kbit/s 22050 Hz: 576 samples in 208 bytes
        assertEquals(10 * 576 * 1000 / 22050,
                AudioFile.read(file("b.mp3", frames(10, 208, 0xFF, 0xF3, 0x80, 0x00)), null).getDurationMs());
    }

    @Test
    public void wavCutKeepsFormatAndSampleFramesOfTheSpan() throws IOException {
        // 8000 Hz 16-bit mono, 1 s, samples counting up
        ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        // Sample i holds the value i, so a sample's value shows its position after the cut.
        for (int i = 0; i < 8000; i++) b.putShort((short) i);
        AudioFile wav = AudioFile.read(file("a.wav", b.array()), null);
        // 16000 data bytes at a byte rate of 16000 per second give 1000 ms.
        assertEquals(1000, wav.getDurationMs());
        assertFalse(wav.isMp3());
        File out = folder.newFile("cut.wav");
        // 250 ms to 500 ms at 16000 bytes a second covers data bytes 4000 to 8000, which is 4000
        // bytes, or sample frames 2000 to 3999.
        wav.write(out, 250, 500);
        byte[] cut = Files.readAllBytes(out.toPath());
        ByteBuffer c = ByteBuffer.wrap(cut).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 4000, cut.length);
        // Offset 4 holds the RIFF size, which is 36 plus the data length; offset 40 holds the data
        // chunk size.
        assertEquals(36 + 4000, c.getInt(4));
        assertEquals(4000, c.getInt(40));
        // The first sample kept is sample 2000, whose value equals its index.
        assertEquals(2000, c.getShort(44));
        // Bytes 12 to 36 are the fmt chunk, which must be copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(b.array(), 12, 36), Arrays.copyOfRange(cut, 12, 36));
    }

    @Test
    public void cutShortOrForeignFilesAreRefused() throws IOException {
        // Three 417-byte frames need 1251 bytes, but the file stops at 1000, so the last frame is
        // cut short and the file is refused.
        assertRefused(file("short.mp3", Arrays.copyOf(frames(3, 417, 0xFF, 0xFB, 0x90, 0x00), 1000)));
        assertRefused(file("junk.mp3", "not audio at all".getBytes()));
        assertRefused(file("empty.mp3", new byte[0]));
        ByteBuffer b = ByteBuffer.allocate(48).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(4036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(4000);
        // The header promises 4000 data bytes, but only 4 follow in this 48-byte file.
        assertRefused(file("short.wav", b.array()));
        // A file that carries only the Ogg signature is refused by read.
        assertRefused(file("a.ogg", "OggS".getBytes()));
    }

    @Test
    public void supportedExtensionsInAnyCase() {
        assertTrue(AudioSupport.isSupported("/m/A.MP3"));
        assertTrue(AudioSupport.isSupported("/m/b.Wav"));
        assertFalse(AudioSupport.isSupported("/m/c.ogg"));
        // Only the file name's own extension counts; a dot in a directory name does not make a
        // file supported.
        assertFalse(AudioSupport.isSupported("/m.mp3/noext"));
    }
}
