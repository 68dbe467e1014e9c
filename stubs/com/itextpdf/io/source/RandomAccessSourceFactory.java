// Stand-in for iText's RandomAccessSourceFactory, written from this project's calls: makes a source
// over a byte array, without copying it.
package com.itextpdf.io.source;

public class RandomAccessSourceFactory {
    public IRandomAccessSource createSource(byte[] bytes) {
        return new IRandomAccessSource() {
            public int get(long position) {
                return position < 0 || position >= bytes.length ? -1 : bytes[(int) position] & 0xFF;
            }

            public int get(long position, byte[] target, int offset, int length) {
                if (position < 0 || position >= bytes.length) return -1;
                int count = (int) Math.min(length, bytes.length - position);
                System.arraycopy(bytes, (int) position, target, offset, count);
                return count;
            }

            public long length() {
                return bytes.length;
            }

            // Empty here, so the bytes stay readable after closing; iText's array source releases
            // its array.
            public void close() {
            }
        };
    }
}
