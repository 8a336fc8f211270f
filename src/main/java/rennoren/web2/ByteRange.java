/*
 * Holds an inclusive byte range and the total size; for start 0 and end 99, length is 100.
 */
package rennoren.web2;

public class ByteRange {

	public long start;
	public long end;
	public long length;
	public long total; /* Total length */

	public ByteRange(long start, long end, long total) {
		this.start = start;
		this.end = end;
		this.length = end - start + 1;
		this.total = total;
	}
}
