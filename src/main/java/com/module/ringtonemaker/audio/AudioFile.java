/*
 * Parses an audio file once into a small index and later copies byte ranges out of it. read picks
 * a parser by extension. readMp3 walks the frame headers to record each frame's offset, length and
 * first sample, while readWav finds the format bytes and where the sample data sits. Both parsers
 * set sampleRate and totalSamples, which getDurationMs and write use to turn milliseconds into
 * samples. write reopens the same file by the offsets found during read, so the file must still be
 * there unchanged.
 */
package com.module.ringtonemaker.audio;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an MP3 (its frames, after any ID3v2 tag) or a WAV (its fmt and data chunks) and writes
 * the part between two times to a new file of the same kind. A file that is neither, or is cut
 * short, is refused with an IOException.
 */
public class AudioFile {

    /**
     * Called on whatever thread runs read.
     */
    public interface ProgressListener {
        /** fraction of the file read, 0 to 1 */
        void reportProgress(double fraction);
    }

    /**
     * Indexed by the header's 4-bit bitrate field and scaled from kbit/s to bit/s. Indices 0 and
     * 15 are refused before lookup; 15 would be past the end of the table.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG-2 and MPEG-2.5 rates are derived from these by halving or quartering.
     */
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private final File file;
    private final boolean mp3;
    private int sampleRate;
    // MP3: one entry a frame
    private final List<long[]> frames = new ArrayList<>(); // {offset, length, first sample}
    /**
     * Sample frames in the whole file; divided by sampleRate, this gives the duration.
     */
    private long totalSamples;
    // WAV
    private byte[] fmtChunk;
    /**
     * File offset of the first byte of WAV sample data.
     */
    private long dataOffset;
    /**
     * Bytes per sample frame across all channels; WAV offsets and sizes are counted in these
     * units.
     */
    private int blockAlign;

    private AudioFile(File file, boolean mp3) {
        this.file = file;
        this.mp3 = mp3;
    }

    public static AudioFile read(String path, ProgressListener listener) throws IOException {
        // The kind is chosen by extension alone, in any case; the content must then match, or
        // parsing throws.
        String name = path.toLowerCase(Locale.US);
        AudioFile audio = new AudioFile(new File(path), name.endsWith(".mp3"));
        if (!audio.mp3 && !name.endsWith(".wav")) {
            throw new IOException("Not an MP3 or WAV file: " + path);
        }
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            if (audio.mp3) {
                audio.readMp3(in, listener);
            } else {
                audio.readWav(in);
            }
        } catch (EOFException e) {
            throw new IOException("Cut short: " + path, e);
        }
        if (listener != null) {
            // Always ends at 1.0; WAV reading reports nothing before this.
            listener.reportProgress(1.0);
        }
        return audio;
    }

    private void readMp3(RandomAccessFile in, ProgressListener listener) throws IOException {
        long length = in.length();
        long offset = 0;
        byte[] header = new byte[10];
        // Files shorter than 10 bytes skip the tag check and fail in the frame loop.
        if (length >= 10) {
            in.readFully(header);
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // syncsafe size, then a footer of 10 bytes where flag 0x10 says so
                offset = 10 + ((header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f))
                        + ((header[5] & 0x10) != 0 ? 10 : 0);
            }
        }
        while (offset < length) {
            in.seek(offset);
            in.readFully(header, 0, 4);
            // TAG ends parsing only when exactly 128 bytes remain; anywhere else it fails the sync
            // check below.
            if (header[0] == 'T' && header[1] == 'A' && header[2] == 'G' && length - offset == 128) {
                break; // ID3v1 tag at the end
            }
            int b1 = header[1] & 0xff, b2 = header[2] & 0xff;
            int version = (b1 >> 3) & 3; // 3: MPEG1, 2: MPEG2, 0: MPEG2.5
            int layer = (b1 >> 1) & 3; // 1: layer III
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            // Needs 11 sync bits, a defined version, layer III, and bitrate and rate indices that
            // have table entries; the free-format bitrate 0 is refused too.
            if ((header[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                throw new IOException("Not an MP3 frame at " + offset);
            }
            // 44100 gives 22050 for MPEG-2 and 11025 for MPEG-2.5.
            int rate = MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
            int samples = version == 3 ? 1152 : 576;
            // Example: MPEG-1 at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417 bytes
            // after truncation, plus 1 when the padding bit is set.
            int frameLength = samples / 8 * bitrate / rate + ((b2 >> 1) & 1);
            // A last frame that runs past the end of the file makes read report the file as cut
            // short.
            if (offset + frameLength > length) {
                throw new EOFException();
            }
            // Only the first frame's rate is kept; the rates of later frames change only their own
            // lengths.
            if (sampleRate == 0) {
                sampleRate = rate;
            }
            frames.add(new long[]{offset, frameLength, totalSamples});
            totalSamples += samples;
            offset += frameLength;
            // Reports progress once every 100 frames rather than on every frame.
            if (listener != null && frames.size() % 100 == 0) {
                listener.reportProgress((double) offset / length);
            }
        }
        // This is reached, for example, by a file that holds nothing but an ID3 tag.
        if (frames.isEmpty()) {
            throw new IOException("No MP3 frames");
        }
    }

    private void readWav(RandomAccessFile in) throws IOException {
        byte[] riff = new byte[12];
        in.readFully(riff);
        if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF") || !new String(riff, 8, 4, "US-ASCII").equals("WAVE")) {
            throw new IOException("Not a WAV file");
        }
        byte[] chunkHeader = new byte[8];
        while (true) {
            in.readFully(chunkHeader);
            String id = new String(chunkHeader, 0, 4, "US-ASCII");
            long size = littleEndian(chunkHeader, 4, 4);
            if (id.equals("fmt ")) {
                // The whole format chunk is kept so that write can copy it unchanged.
                fmtChunk = new byte[(int) size];
                in.readFully(fmtChunk);
                // The sample rate sits at byte 4 of the chunk and the block align at byte 12, both
                // little-endian.
                sampleRate = (int) littleEndian(fmtChunk, 4, 4);
                blockAlign = (int) littleEndian(fmtChunk, 12, 2);
                if (sampleRate <= 0 || blockAlign <= 0) {
                    throw new IOException("Bad WAV format chunk");
                }
                // Chunks are padded to an even length; the pad byte is skipped.
                if ((size & 1) != 0) in.skipBytes(1);
            } else if (id.equals("data")) {
                if (fmtChunk == null) {
                    throw new IOException("WAV data before its format");
                }
                // Only the first data chunk counts; nothing after it is read.
                dataOffset = in.getFilePointer();
                if (dataOffset + size > in.length()) {
                    throw new EOFException();
                }
                // Example: 48000 data bytes with a block align of 2 give 24000 sample frames,
                // which is 3000 ms at 8000 Hz.
                totalSamples = size / blockAlign;
                return;
            } else {
                // Skips an unknown chunk and its pad byte. A file with no data chunk eventually
                // hits its end in readFully and is reported as cut short.
                in.seek(in.getFilePointer() + size + (size & 1));
            }
        }
    }

    /**
     * Lowest byte first: {0x40, 0x1F, 0x00, 0x00} gives 0x1F40, which is 8000.
     */
    private static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8 | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * The inverse of littleEndian: the low byte goes first, and bits beyond count bytes are
     * dropped.
     */
    private static void putLittleEndian(byte[] bytes, int offset, long value, int count) {
        for (int i = 0; i < count; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public int getDurationMs() {
        // Truncates: 24000 samples at 8000 Hz give 3000 ms, and 100 MP3 frames at 44100 Hz give
        // 115200 * 1000 / 44100 = 2612 ms.
        return (int) (totalSamples * 1000 / sampleRate);
    }

    public boolean isMp3() {
        return mp3;
    }

    /** Writes the part from startMs to endMs: whole MP3 frames, or WAV sample frames under a new header. */
    public void write(File out, int startMs, int endMs) throws IOException {
        // Milliseconds to samples, truncated, so 5000 ms at 44100 Hz gives 220500. The long cast
        // keeps ms * rate from overflowing int.
        long startSample = (long) startMs * sampleRate / 1000;
        long endSample = (long) endMs * sampleRate / 1000;
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream os = new FileOutputStream(out)) {
            if (mp3) {
                for (long[] frame : frames) {
                    // A frame goes out if its first sample lies in [startSample, endSample). With
                    // a start of 0 and endSample 220500, that is frames 0 to 191, or 192 * 417
                    // bytes, so a cut can run up to one frame past endMs.
                    if (frame[2] >= startSample && frame[2] < endSample) {
                        copy(in, os, frame[0], frame[1]);
                    }
                }
            } else {
                long dataSize = (endSample - startSample) * blockAlign;
                // 20 bytes for the RIFF header and the fmt chunk header, then the format bytes,
                // then 8 bytes for the data chunk header: 44 bytes in all for a 16-byte format.
                byte[] header = new byte[20 + fmtChunk.length + 8];
                System.arraycopy("RIFF".getBytes("US-ASCII"), 0, header, 0, 4);
                // The RIFF size counts everything after its own first 8 bytes, which is 36 +
                // dataSize with a 44-byte header.
                putLittleEndian(header, 4, header.length - 8 + dataSize, 4);
                System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, header, 8, 8);
                putLittleEndian(header, 16, fmtChunk.length, 4);
                System.arraycopy(fmtChunk, 0, header, 20, fmtChunk.length);
                System.arraycopy("data".getBytes("US-ASCII"), 0, header, 20 + fmtChunk.length, 4);
                putLittleEndian(header, 24 + fmtChunk.length, dataSize, 4);
                os.write(header);
                // The copy starts on a block boundary, so channels and sample bytes stay aligned.
                copy(in, os, dataOffset + startSample * blockAlign, dataSize);
            }
        }
    }

    private static void copy(RandomAccessFile in, OutputStream os, long offset, long count) throws IOException {
        byte[] buffer = new byte[8192];
        in.seek(offset);
        while (count > 0) {
            // Reads at most what remains; an early end of file throws rather than leaving a short
            // copy.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) throw new EOFException();
            os.write(buffer, 0, n);
            count -= n;
        }
    }
}
