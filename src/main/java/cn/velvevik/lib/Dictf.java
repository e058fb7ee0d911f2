package cn.velvevik.lib;

import cn.velvevik.main.MainApp;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Buffered reader over a native file handle. totalBytes is the file offset just past the last byte
 * fetched, and buffer holds the fetched bytes not yet consumed.
 */
public class Dictf {
	private byte xorKey;
	private byte lengthBias;
	int handle;
	
	protected ByteBuffer buffer;
	protected long totalBytes;

	public Dictf(int size) throws IOException {
		allocate(size);
	}
	
	public int open(String path) {
		handle = func4(path);
		return handle;
	}
	
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}
	
	public int read(byte[] buf, int offset, int length) throws IOException {
		// Served from the cache when it holds enough. Otherwise the cached bytes are copied first
		// and the rest is read natively, straight into buf.
		if (length <= buffer.remaining()) {
			buffer.get(buf, offset, length);
			return length;
		} else {
			int remaining = buffer.remaining();
			int nativeLength = length - remaining;
				
			if (remaining > 0) {
				buffer.get(buf, offset, remaining);
				// Limit 0 empties the cache, so later reads fall through to fill or the native
				// reader.
				buffer.limit(0);
			}
			
			int ret = func6(handle, buf, offset + remaining, nativeLength + lengthBias);

			// the native reader leaves this byte masked
			buf[offset + remaining] ^= xorKey;
			
			// Only the native part is added, since the cached bytes were counted when fill fetched
			// them. A negative native result (end of file or an error) adds nothing.
			if (ret < 0)
				ret = 0;
			totalBytes += ret;
			
			return remaining + ret;
		}
	}
	
	public int readInts(int[] buf, int length) {
		length = length * 4;
		if (length <= buffer.remaining()) {
			byte[] tmp = new byte[length];
			buffer.get(tmp, 0, length);
			func12(handle, tmp, length, buf, length / 4);
			return length;
		} else {
			int remaining = buffer.remaining();
			byte[] tmp = new byte[remaining];
			buffer.get(tmp, 0, remaining);
			
			buffer.limit(0);
			int ret = func12(handle, tmp, remaining, buf, length / 4);
			totalBytes += ret;
			
			return remaining + ret;
		}
	}
	
	public int readLongs(long[] buf, int length) {
		length = length * 8;
		if (length <= buffer.remaining()) {
			byte[] tmp = new byte[length];
			buffer.get(tmp, 0, length);
			func11(handle, tmp, length, buf, length / 8);
			return length;
		} else {
			int remaining = buffer.remaining();
			byte[] tmp = new byte[remaining];
			buffer.get(tmp, 0, remaining);
			
			buffer.limit(0);
			int ret = func11(handle, tmp, remaining, buf, length / 8);
			totalBytes += ret;
			
			return remaining + ret;
		}
	}
	
	public long position() throws IOException {
		// For example, totalBytes 4096 with 96 cached bytes unread gives position 4000.
		return totalBytes - buffer.remaining();
	}
	
	public long seek(long offset) throws IOException {
		// After rewind, remaining covers the whole cached block, so filePos is the file offset of
		// its first byte.
		buffer.rewind();
		long filePos = totalBytes - buffer.remaining();
		if (offset >= filePos && offset < totalBytes) {
			// target lies inside the cached block
			buffer.position((int)(offset - filePos));
		} else {
			// Outside the block the cache is dropped, and the next read refills from the new
			// native position.
			totalBytes = offset;
			buffer.limit(0);
			return func5(handle, offset, 0);
		}
		
		return offset;
	}
	
	protected void allocate(int cacheSize) {
		lengthBias = MainApp.getHelper().getCodeByte(30);
		xorKey = MainApp.getHelper().getCodeByte(46);
		buffer = ByteBuffer.allocate(cacheSize);
		// An empty cache makes the first readByte call fill.
		buffer.limit(0);
		totalBytes = 0;
	}

	protected void fill() {
		buffer.clear();
		byte[] buf = buffer.array();
		int ret = func6(handle, buf, 0, buf.length + lengthBias);
		// Same unmasking as in read, applied to the first byte of every block.
		buf[0] ^= xorKey;
		
		buffer.position(0);
		// A negative native result leaves the cache empty and totalBytes unchanged, so readByte
		// returns -1.
		if (ret < 0) {
			buffer.limit(0);
		} else {
			buffer.limit(ret);
			totalBytes += ret;
		}
	}
	
	public byte readByte() {
		if (buffer.remaining() == 0)
			fill();
		if (buffer.remaining() > 0)
			return buffer.get();
		
		// End of data returns -1, which reads the same as a stored 0xFF byte.
		return -1;
	}
	
	public int readInt() throws IOException {
		if (buffer.remaining() >= 4)
			return buffer.getInt();
		
		// Big-endian, like ByteBuffer's default order used by getInt. A value split across blocks
		// goes through readByte, so fill can run mid-value.
		return (readByte() << 24) | ((readByte() & 0xff) << 16) 
			| ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}
	
	public long readLong() {
		if (buffer.remaining() >= 8)
			return buffer.getLong();
		
		return (((long)(readByte()) << 56) | ((long)(readByte() & 0xff) << 48) 
				| ((long)(readByte() & 0xff) << 40) | ((long)(readByte() & 0xff) << 32) 
				| ((long)(readByte() & 0xff) << 24) | ((long)(readByte() & 0xff) << 16)
				| ((long)(readByte() & 0xff) << 8) | (long)(readByte() & 0xff));
	}
	
	public void close() {
		func7(handle);
	}
	
	public native int func4(String url);
	public native int func6(int handle, byte[] buffer, int offset, int length);
	public native int func12(int handle, byte[] buffer, int offset, int[] intBuffer, int length);
	public native int func11(int handle, byte[] buffer, int offset, long[] longBuffer, int length);
	public native long func5(int handle, long offset, int from);
	public native void func7(int handle);
}
