// Stand-in for iText's IRandomAccessSource, written from this project's calls: random access to a
// run of bytes. Positions outside the data read as -1.
package com.itextpdf.io.source;

public interface IRandomAccessSource {
    /** The byte at position as 0 to 255, or -1 past the end. */
    int get(long position);

    /** Copies up to length bytes into target and returns the count, or -1 past the end. */
    int get(long position, byte[] target, int offset, int length);

    long length();

    void close();
}
