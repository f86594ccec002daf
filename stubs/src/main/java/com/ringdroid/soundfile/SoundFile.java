/*
 * Stands in for com.ringdroid.soundfile.SoundFile (from the Ringdroid app, which has no library
 * artifact): opens an audio file and writes a time span of it to a new file.
 * WAV (PCM or float) is read and cut in plain Java, so it works anywhere, Robolectric included.
 * Other formats go through the platform: MediaExtractor reads them; an AAC or AMR track is cut by
 * copying its samples into an MPEG-4 file with MediaMuxer, and anything else (or a track the muxer
 * refuses) is decoded with MediaCodec and written as WAV.
 */
package com.ringdroid.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SoundFile {

    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean reportProgress(double fractionComplete);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String m) {
            super(m);
        }
    }

    private static final int WAVE_FORMAT_PCM = 1;
    private static final int WAVE_FORMAT_IEEE_FLOAT = 3;
    private static final int WAVE_FORMAT_EXTENSIBLE = 0xFFFE;
    private static final long TIMEOUT_US = 10000;

    private final File mInputFile;

    // A WAV input: its "fmt " chunk as found, and where its samples are.
    private boolean mIsWav;
    private byte[] mWavFmtChunk;
    private int mSampleRate;
    private int mBlockAlign;
    private long mDataOffset;
    private long mNumFrames;

    // Any other input: the audio track MediaExtractor found.
    private int mTrackIndex = -1;
    private String mMimeType;
    private long mDurationUs = -1;

    private SoundFile(File inputFile) {
        mInputFile = inputFile;
    }

    /**
     * Opens the file and reads its audio format: the header of a WAV file, or the audio track of
     * any other file. Throws FileNotFoundException (an IOException) for a missing file,
     * IOException when the platform cannot read it, and InvalidInputException when it holds no
     * audio that can be cut.
     */
    public static SoundFile create(String fileName, ProgressListener l) throws IOException, InvalidInputException {
        File f = new File(fileName);
        if (!f.isFile()) throw new FileNotFoundException(fileName);
        SoundFile soundFile = new SoundFile(f);
        // Only the RIFF/WAVE header picks the path here, and create never returns null.
        // Ringdroid's create returns null when the file name's extension is not one it supports,
        // and its ReadFile decodes the whole file into memory, while only the format is read here.
        if (isWav(f)) soundFile.readWav();
        else soundFile.readMediaFormat();
        // Progress is reported once, after the format is read, and the listener's answer is
        // ignored. Ringdroid reports progress while it decodes and stops reading when the listener
        // returns false.
        if (l != null) l.reportProgress(1.0);
        return soundFile;
    }

    /**
     * Writes the part from startTimeSec to endTimeSec (clamped to the file's length) to
     * outputFile. Throws IOException when the span is empty or the audio cannot be written.
     */
    public void WriteFile(File outputFile, float startTimeSec, float endTimeSec) throws IOException {
        // Ringdroid's WriteFile encodes the span to AAC in an MPEG-4 file. Here a WAV input stays
        // WAV, AAC samples (and AMR samples from API 26) are copied without re-encoding, and any
        // other track is decoded and written as WAV.
        if (mIsWav) {
            writeWavSpan(outputFile, startTimeSec, endTimeSec);
            return;
        }
        long startUs = Math.max(0, (long) (startTimeSec * 1000000d));
        long endUs = (long) (endTimeSec * 1000000d);
        if (mDurationUs > 0) endUs = Math.min(endUs, mDurationUs);
        if (endUs <= startUs) throw new IOException("Nothing to write: the time span is empty");

        if (canCopy()) {
            try {
                copySamples(outputFile, startUs, endUs);
                return;
            } catch (IllegalStateException | IllegalArgumentException e) {
                // The muxer refused this track: decode it instead.
            }
        }
        decodeToWav(outputFile, startUs, endUs);
    }

    // ---------------------------------------------------------------------------------- WAV input

    private static boolean isWav(File f) throws IOException {
        byte[] head = new byte[12];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (in.length() < 12) return false;
            in.readFully(head);
        }
        return tag(head, 0).equals("RIFF") && tag(head, 8).equals("WAVE");
    }

    private void readWav() throws IOException, InvalidInputException {
        try (RandomAccessFile in = new RandomAccessFile(mInputFile, "r")) {
            long fileLength = in.length();
            long pos = 12;
            long dataLength = -1;
            byte[] chunkHeader = new byte[8];
            while (pos + 8 <= fileLength) {
                in.seek(pos);
                in.readFully(chunkHeader);
                String id = tag(chunkHeader, 0);
                long size = readInt(chunkHeader, 4) & 0xFFFFFFFFL;
                long body = pos + 8;
                if (id.equals("fmt ") && mWavFmtChunk == null) {
                    if (size < 16 || body + size > fileLength) throw new InvalidInputException("Bad WAV format chunk");
                    mWavFmtChunk = new byte[(int) size];
                    in.readFully(mWavFmtChunk);
                } else if (id.equals("data")) {
                    mDataOffset = body;
                    // Streaming writers leave the size unset or too large: the data then runs
                    // to the end of the file.
                    dataLength = Math.min(size, fileLength - body);
                    break;
                }
                pos = body + size + (size & 1);
            }
            if (mWavFmtChunk == null) throw new InvalidInputException("WAV file has no format chunk");
            if (dataLength < 0) throw new InvalidInputException("WAV file has no data chunk");

            int format = readShort(mWavFmtChunk, 0);
            if (format == WAVE_FORMAT_EXTENSIBLE && mWavFmtChunk.length >= 26)
                format = readShort(mWavFmtChunk, 24); // first two bytes of the sub-format GUID
            int channels = readShort(mWavFmtChunk, 2);
            mSampleRate = readInt(mWavFmtChunk, 4);
            mBlockAlign = readShort(mWavFmtChunk, 12);
            if (format != WAVE_FORMAT_PCM && format != WAVE_FORMAT_IEEE_FLOAT)
                throw new InvalidInputException("Unsupported WAV encoding " + format);
            if (channels <= 0 || mSampleRate <= 0 || mBlockAlign <= 0)
                throw new InvalidInputException("Bad WAV format");
            mNumFrames = dataLength / mBlockAlign;
            mIsWav = true;
        }
    }

    private void writeWavSpan(File outputFile, float startTimeSec, float endTimeSec) throws IOException {
        long startFrame = Math.max(0, Math.round((double) startTimeSec * mSampleRate));
        long endFrame = Math.min(mNumFrames, Math.round((double) endTimeSec * mSampleRate));
        if (endFrame <= startFrame) throw new IOException("Nothing to write: the time span is empty");
        long length = (endFrame - startFrame) * mBlockAlign;

        try (RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
             RandomAccessFile out = new RandomAccessFile(outputFile, "rw")) {
            out.setLength(0);
            writeWavHeader(out, mWavFmtChunk, length);
            in.seek(mDataOffset + startFrame * mBlockAlign);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) throw new IOException("Unexpected end of " + mInputFile);
                out.write(buffer, 0, n);
                left -= n;
            }
            if ((length & 1) != 0) out.write(0);
        }
    }

    // ------------------------------------------------------------------------------- other input

    private void readMediaFormat() throws IOException, InvalidInputException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mInputFile.getPath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    mTrackIndex = i;
                    mMimeType = mime;
                    if (format.containsKey(MediaFormat.KEY_DURATION))
                        mDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                    return;
                }
            }
            throw new InvalidInputException("No audio track found in " + mInputFile);
        } finally {
            extractor.release();
        }
    }

    /** AAC always goes into MPEG-4; AMR needs API 26. */
    private boolean canCopy() {
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mMimeType)) return true;
        return Build.VERSION.SDK_INT >= 26
                && (MediaFormat.MIMETYPE_AUDIO_AMR_NB.equals(mMimeType) || MediaFormat.MIMETYPE_AUDIO_AMR_WB.equals(mMimeType));
    }

    /** Copies the compressed samples from startUs to endUs into an MPEG-4 (or 3GPP for AMR) file. */
    private void copySamples(File outputFile, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        boolean ok = false;
        try {
            extractor.setDataSource(mInputFile.getPath());
            extractor.selectTrack(mTrackIndex);
            MediaFormat format = extractor.getTrackFormat(mTrackIndex);
            int outputFormat = MediaFormat.MIMETYPE_AUDIO_AAC.equals(mMimeType)
                    ? MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 : MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP;
            muxer = new MediaMuxer(outputFile.getPath(), outputFormat);
            int track = muxer.addTrack(format);
            muxer.start();
            started = true;

            int bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(bufferSize, 64 * 1024));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstUs = -1;
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                if (size < 0 || time >= endUs) break;
                if (time >= startUs) {
                    if (firstUs < 0) firstUs = time;
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.set(0, size, time - firstUs, flags);
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            if (firstUs < 0) throw new IOException("Nothing to write: no audio in the time span");
            started = false;
            muxer.stop();
            ok = true;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    if (started) muxer.stop();
                } catch (IllegalStateException ignored) {
                    // the file is dropped below
                }
                muxer.release();
            }
            if (!ok) outputFile.delete();
        }
    }

    /** Decodes the span with MediaCodec and writes it as WAV. */
    private void decodeToWav(File outputFile, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        boolean ok = false;
        try (RandomAccessFile out = new RandomAccessFile(outputFile, "rw")) {
            out.setLength(0);
            extractor.setDataSource(mInputFile.getPath());
            extractor.selectTrack(mTrackIndex);
            MediaFormat format = extractor.getTrackFormat(mTrackIndex);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            boolean isFloat = false;

            codec = MediaCodec.createDecoderByType(mMimeType);
            codec.configure(format, null, null, 0);
            codec.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // Room for the header, written once the length is known.
            out.write(new byte[44]);
            long dataLength = 0;
            byte[] chunk = new byte[0];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            int idleAfterInput = 0;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer inBuffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(inBuffer, 0);
                        if (size < 0 || extractor.getSampleTime() >= endUs) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    isFloat = outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            && outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) == 4; // AudioFormat.ENCODING_PCM_FLOAT
                } else if (outIndex >= 0) {
                    idleAfterInput = 0;
                    int frameBytes = channels * (isFloat ? 4 : 2);
                    int frames = info.size / frameBytes;
                    long bufferStartUs = info.presentationTimeUs;
                    // Drop what lies before startUs or from endUs on.
                    long skip = bufferStartUs < startUs ? (startUs - bufferStartUs) * sampleRate / 1000000L : 0;
                    long limit = (endUs - bufferStartUs) * sampleRate / 1000000L;
                    long keep = Math.min(frames, limit) - skip;
                    if (keep > 0) {
                        ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                        int length = (int) keep * frameBytes;
                        if (chunk.length < length) chunk = new byte[length];
                        outBuffer.position(info.offset + (int) skip * frameBytes);
                        outBuffer.get(chunk, 0, length);
                        out.write(chunk, 0, length);
                        dataLength += length;
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (inputDone && ++idleAfterInput > 500) {
                    break; // the decoder gave no end-of-stream within 5 s of the last input
                }
            }
            if (dataLength == 0) throw new IOException("Nothing to write: no audio in the time span");

            byte[] fmt = new byte[16];
            putShort(fmt, 0, isFloat ? WAVE_FORMAT_IEEE_FLOAT : WAVE_FORMAT_PCM);
            putShort(fmt, 2, channels);
            putInt(fmt, 4, sampleRate);
            int blockAlign = channels * (isFloat ? 4 : 2);
            putInt(fmt, 8, sampleRate * blockAlign);
            putShort(fmt, 12, blockAlign);
            putShort(fmt, 14, isFloat ? 32 : 16);
            out.seek(0);
            writeWavHeader(out, fmt, dataLength);
            ok = true;
        } finally {
            extractor.release();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException ignored) {
                    // not started
                }
                codec.release();
            }
            if (!ok) outputFile.delete();
        }
    }

    // ------------------------------------------------------------------------------------ helpers

    /** RIFF header, the given "fmt " chunk and the "data" chunk header; the samples follow. */
    private static void writeWavHeader(RandomAccessFile out, byte[] fmtChunk, long dataLength) throws IOException {
        int fmtPadded = fmtChunk.length + (fmtChunk.length & 1);
        long riffLength = 4 + 8 + fmtPadded + 8 + dataLength + (dataLength & 1);
        byte[] header = new byte[12 + 8 + fmtPadded + 8];
        putTag(header, 0, "RIFF");
        putInt(header, 4, (int) riffLength);
        putTag(header, 8, "WAVE");
        putTag(header, 12, "fmt ");
        putInt(header, 16, fmtChunk.length);
        System.arraycopy(fmtChunk, 0, header, 20, fmtChunk.length);
        int data = 20 + fmtPadded;
        putTag(header, data, "data");
        putInt(header, data + 4, (int) dataLength);
        out.write(header);
    }

    private static String tag(byte[] b, int off) {
        return new String(b, off, 4, StandardCharsets.US_ASCII);
    }

    private static void putTag(byte[] b, int off, String tag) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, off, 4);
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
