// Stand-in for iText's WindowRandomAccessSource, written from this project's calls: only the bytes
// [offset, offset + length) of another source, seen from position 0.
package com.itextpdf.io.source;

public class WindowRandomAccessSource implements IRandomAccessSource {
    private final IRandomAccessSource source;
    private final long offset, length;

    public WindowRandomAccessSource(IRandomAccessSource source, long offset, long length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    public int get(long position) {
        return position < 0 || position >= length ? -1 : source.get(offset + position);
    }

    public int get(long position, byte[] target, int offset, int length) {
        if (position < 0 || position >= this.length) return -1;
        return source.get(this.offset + position, target, offset, (int) Math.min(length, this.length - position));
    }

    public long length() {
        return length;
    }

    public void close() {
        source.close();
    }
}
