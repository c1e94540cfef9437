/*
 * Compresses and decompresses gzip byte arrays in memory. The simple variants wrap the JDK gzip
 * streams. The buffer-reusing decompressGzip uses a private pair of streams instead:
 * CustomInflaterInputStream refills the inflater from a caller-supplied input array, and
 * CustomGZIPInputStream parses each member's header, checks the CRC32 and size in its trailer, and
 * moves on to any concatenated member. Decompressed bytes go into a ByteArrayBuffer whose backing
 * array is grown in place, up to a 100 MB cap.
 */
package com.sensorsdata.analytics.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.http.util.ByteArrayBuffer;

/**
 * Gzip helpers. The plain variants log the failure and return null. The input-buffer variant throws
 * IOException instead.
 */
public class GzipUtils {

    private static final Logger logger = LoggerFactory.getLogger(GzipUtils.class);

    private GzipUtils() {
    }

    public static byte[] compressGzip(byte[] src) {
        if (src == null) {
            return null;
        }
        try (
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ) {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(src);
            // Closing finishes the deflater and writes the trailer (CRC32 and length) into bos;
            // reading bos before this would give a truncated stream.
            gzip.close();
            return bos.toByteArray();
        } catch (IOException e) {
            logger.warn("GZIP compress with exception", e);
        }
        return null;
    }

    /**
     * Writes into the caller's bos and returns everything it holds, so any bytes already in bos
     * come before the gzip data in the result.
     */
    public static byte[] compressGzip(byte[] src, ByteArrayOutputStream bos) {
        if (src == null) {
            return null;
        }
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);

            gzip.write(src);
            gzip.close();

            return bos.toByteArray();
        } catch (IOException e) {
            logger.warn("GZIP compress with exception", e);
        }
        return null;
    }

    public static byte[] decompressGzip(byte[] src) {
        if (src == null) {
            return null;
        }
        try (
                GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(src))
        ) {
            // Reads every member up to the end of input; any failure, including a bad header or a
            // runtime exception, is logged and turns into null.
            return IOUtils.toByteArray(gzip);
        } catch (Exception e) {
            logger.warn("GZIP decompress with exception", e);
        }
        return null;
    }

    /**
     * inputBuffer is passed as the input buffer of the custom stream. Its
     * contents are overwritten, and its length sets how many compressed bytes each fill reads.
     * Output is collected in outBuffer's backing array, which is reused across calls.
     */
    public static byte[] decompressGzip(byte[] src,
                                        byte[] inputBuffer,
                                        ByteArrayBuffer outBuffer) throws IOException {
        byte[] decompressedBytes;
        // Resetting only the length keeps the existing capacity, so repeated calls with the same
        // outBuffer avoid reallocating.
        outBuffer.setLength(0);
        byte[] buffer = outBuffer.buffer();
        int total = 0;
        int n;
        try (
                CustomGZIPInputStream gzip = new CustomGZIPInputStream(
                        new ByteArrayInputStream(src), inputBuffer);
        ) {
            // Reads straight into the backing array, after the bytes already decompressed; the
            // stream returns -1 only after the last member's trailer has been checked.
            while (-1 != (n = gzip.read(buffer, total, buffer.length - total))) {
                total += n;
                // A full array must grow before the next read, which would otherwise be asked for
                // zero bytes.
                if (total == buffer.length) {
                    // The cap is tested only when the array fills: a full 64 KB array just grows,
                    // while a full array of 100*1024*1024 bytes or more aborts.
                    if(total>=100*1024*1024){
                        throw new IOException("Gzip record too long, length >= 100 MB");
                    }
                    // Marking total as content first lets the growth keep the decompressed bytes;
                    // buffer is fetched again because growth can replace the array.
                    outBuffer.setLength(total);
                    outBuffer.ensureCapacity(16 * 1024);
                    buffer = outBuffer.buffer();
                }
            }
            outBuffer.setLength(total);
            // Returns exactly total bytes, not the whole backing array.
            decompressedBytes = outBuffer.toByteArray();
        }
        return decompressedBytes;
    }

    private static class CustomGZIPInputStream extends CustomInflaterInputStream {

        /**
         * Shared by header and data: readHeader uses it for the optional header CRC and then
         * resets it, and read() accumulates the decompressed data into it for the trailer check.
         */
        CRC32 crc = new CRC32();
        /**
         * Set once the final trailer is verified; after that, reads return -1 without touching the
         * inflater.
         */
        boolean eos;
        private boolean closed = false;

        static final int GZIP_MAGIC = 0x8b1f;

        private static final int FHCRC = 2;
        private static final int FEXTRA = 4;
        private static final int FNAME = 8;
        private static final int FCOMMENT = 16;

        CustomGZIPInputStream(InputStream in, byte[] inputBuffer) throws IOException {
            // A nowrap inflater expects raw deflate data, because the gzip header and trailer are
            // parsed here; the header is consumed before the first read.
            super(in, new Inflater(true), inputBuffer);
            readHeader(in);
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
            if (eos) {
                return -1;
            }
            int n = super.read(buf, off, len);
            if (n == -1) {
                // -1 from the inflater means the current member's deflate data ended; false from
                // readTrailer means another member was set up, so the same read is retried on it.
                if (!readTrailer()) {
                    return read(buf, off, len);
                }
                eos = true;
            } else {
                // Only the n bytes just written into buf are added to the running CRC.
                crc.update(buf, off, n);
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            if(!closed) {
                super.close();
                eos = true;
                closed = true;
            }
        }

        /**
         * Returns the header length so readTrailer can find where the deflate data starts in the
         * leftover input. Example: with only FNAME set and the name a.txt, there are 10 fixed
         * bytes plus 6 name bytes including the terminator, which gives 16.
         */
        private int readHeader(InputStream this_in) throws IOException {
            // Every header byte read through this wrapper updates crc, which the FHCRC check
            // needs.
            CheckedInputStream in = new CheckedInputStream(this_in, crc);
            crc.reset();

            // Fields are little-endian, so the magic bytes 0x1f 0x8b read as 0x8b1f.
            if (readUShort(in) != GZIP_MAGIC) {
                throw new ZipException("Not in GZIP format");
            }

            if (readUByte(in) != 8) {
                throw new ZipException("Unsupported compression method");
            }

            int flg = readUByte(in);

            // Skips the 4-byte modification time, the extra flags byte and the OS byte.
            skipBytes(in, 6);

            int n = 2 + 2 + 6;

            if ((flg & FEXTRA) == FEXTRA) {
                int m = readUShort(in);
                skipBytes(in, m);
                n += m + 2;
            }
            if ((flg & FNAME) == FNAME) {
                // The do-while also counts the terminating zero byte as part of the header.
                do {
                    n++;
                } while (readUByte(in) != 0);
            }
            if ((flg & FCOMMENT) == FCOMMENT) {
                do {
                    n++;
                } while (readUByte(in) != 0);
            }
            if ((flg & FHCRC) == FHCRC) {
                // The stored value must match the low 16 bits of the CRC over every header byte
                // read so far.
                int v = (int) crc.getValue() & 0xffff;
                if (readUShort(in) != v) {
                    throw new ZipException("Corrupt GZIP header");
                }
                n += 2;
            }
            // Reset so the data CRC starts from zero.
            crc.reset();
            return n;
        }

        /**
         * Checks the trailer; returns true at the end of input, false if another member follows.
         */
        private boolean readTrailer() throws IOException {
            // The local in may instead start with bytes the inflater was given but did not
            // consume.
            InputStream in = this.in;

            // Unconsumed bytes sit in buf starting at len - m, because fill() always loads from
            // offset 0 and len records how many bytes it read.
            int m = inf.getRemaining();
            if (m > 0) {
                in = new SequenceInputStream(new ByteArrayInputStream(buf, len - m, m),
                        new FilterInputStream(in) {
                            // The empty close means closing the sequence would leave the
                            // underlying stream open.
                            @Override
                            public void close() {
                            }
                        });
            }
            // Trailer: the CRC32 of the member's data, then its uncompressed size modulo 2^32,
            // both little-endian.
            if (readUInt(in) != crc.getValue() ||
                    readUInt(in) != (inf.getBytesWritten() & 0xffffffffL)) {
                throw new ZipException("Corrupt GZIP trailer");
            }

            // Looks for another member when more input remains, either in the stream or in the
            // leftover bytes.
            if (this.in.available() > 0 || m > 26) {
                int n = 8;
                try {
                    // n becomes trailer plus header length, which is the offset from the start of
                    // the leftover bytes to the next member's deflate data.
                    n += readHeader(in);
                } catch (IOException ze) {
                    // Trailing bytes that do not form a valid header are ignored and treated as
                    // end of input.
                    return true;
                }
                // Reset clears the finished state; if the leftover bytes held only trailer and
                // header, the next read fills from the stream instead.
                inf.reset();
                if (m > n) {
                    inf.setInput(buf, len - m + n, m - n);
                }
                return false;
            }
            return true;
        }

        private long readUInt(InputStream in) throws IOException {
            long s = readUShort(in);
            // Two little-endian shorts: bytes 01 02 03 04 give 0x04030201.
            return ((long) readUShort(in) << 16) | s;
        }

        private int readUShort(InputStream in) throws IOException {
            int b = readUByte(in);
            return ((int) readUByte(in) << 8) | b;
        }

        private int readUByte(InputStream in) throws IOException {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            return b;
        }

        /**
         * Scratch space for skipped bytes; its contents are never read.
         */
        private static byte[] tmpbuf = new byte[128];

        /**
         * Loops because read may return fewer bytes than asked; ends with EOFException if the
         * input runs out.
         */
        private void skipBytes(InputStream in, int n) throws IOException {
            while (n > 0) {
                int len = in.read(tmpbuf, 0, n < tmpbuf.length ? n : tmpbuf.length);
                if (len == -1) {
                    throw new EOFException();
                }
                n -= len;
            }
        }
    }

    private static class CustomInflaterInputStream extends FilterInputStream {

        protected Inflater inf;
        /**
         * Holds the compressed input handed to the inflater; readTrailer also reads leftover bytes
         * from it.
         */
        byte[] buf;
        /**
         * Byte count loaded by the last fill(), which readTrailer uses to locate unconsumed input.
         */
        protected int len;
        private boolean closed = false;
        // this flag is set to true after EOF has reached
        private boolean reachEOF = false;

        /**
         * Check to make sure that this stream has not been closed
         */
        private void ensureOpen() throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }
        }

        CustomInflaterInputStream(InputStream in, Inflater inf, byte[] buf) {
            super(in);
            this.inf = inf;
            this.buf = buf;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            ensureOpen();
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            try {
                int n;
                // inflate returns 0 when it needs input, needs a dictionary or has finished; only
                // needing input leads to another fill, and the loop repeats until output is
                // produced.
                while ((n = inf.inflate(b, off, len)) == 0) {
                    if (inf.finished() || inf.needsDictionary()) {
                        reachEOF = true;
                        return -1;
                    }
                    if (inf.needsInput()) {
                        fill();
                    }
                }
                return n;
            } catch (DataFormatException e) {
                String s = e.getMessage();
                // Inflater format errors surface as ZipException, so callers only see IOException
                // types.
                throw new ZipException(s != null ? s : "Invalid ZLIB data format");
            }
        }

        @Override
        public int available() throws IOException {
            ensureOpen();
            // Reports 1 until the inflater has reached its end and 0 after; it is a hint that more
            // may follow, not a byte count.
            if (reachEOF) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                // Ends the inflater to release its native memory, then closes the underlying
                // stream.
                inf.end();
                in.close();
                closed = true;
            }
        }

        private void fill() throws IOException {
            ensureOpen();
            len = in.read(buf, 0, buf.length);
            if (len == -1) {
                // The input ran out before the deflate data finished, so the stream is truncated.
                throw new EOFException("Unexpected end of ZLIB input stream");
            }
            inf.setInput(buf, 0, len);
        }

        public boolean markSupported() {
            return false;
        }

        public synchronized void mark(int readlimit) {
        }

        public synchronized void reset() throws IOException {
            throw new IOException("mark/reset not supported");
        }

    }
}
