/*
 * Stand-in for the natives of cn.velvevik.lib.Dictf in the maker's missing native library
 * libdict.so: file open/seek/read/close and big-endian ints and longs. The handle is a file
 * descriptor. Reads carry the length bias and first-byte mask that Dictf undoes with code-table
 * entries 30 and 46 (mainapp.c).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>

extern const signed char code_table[];

/* Reads up to n bytes; returns the count, or -1 when the first read fails. */
static jint read_all(int fd, void *p, jint n)
{
	jint got = 0;
	ssize_t r;
	while (got < n && (r = read(fd, (char *)p + got, n - got)) != 0) {
		if (r < 0)
			return got > 0 ? got : -1;
		got += r;
	}
	return got;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func4(JNIEnv *env, jobject self, jstring url)
{
	const char *path = (*env)->GetStringUTFChars(env, url, NULL);
	int fd = open(path, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, url, path);
	return fd;
}

JNIEXPORT jlong JNICALL Java_cn_velvevik_lib_Dictf_func5(JNIEnv *env, jobject self, jint fd, jlong offset, jint from)
{
	return lseek(fd, offset, from);
}

/* Reads length - [30] bytes to buffer[offset] and masks the first of them with [46]. */
JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func6(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint offset, jint length)
{
	jsize size = (*env)->GetArrayLength(env, buffer);
	jbyte *p;
	jint n = length - code_table[30];
	if (offset < 0 || offset >= size || n <= 0)
		return 0;
	if (n > size - offset)
		n = size - offset;
	p = malloc(n);
	n = read_all(fd, p, n);
	if (n <= 0)	/* nothing read: the byte there is masked, so Dictf's unmasking restores it */
		(*env)->GetByteArrayRegion(env, buffer, offset, 1, p);
	p[0] ^= code_table[46];
	(*env)->SetByteArrayRegion(env, buffer, offset, n > 0 ? n : 1, p);
	free(p);
	return n;
}

/* total bytes: the first `have` come from head, the rest are read from the file (count in *got). */
static unsigned char *gather(JNIEnv *env, int fd, jbyteArray head, jint have, jint total, jint *got)
{
	unsigned char *b = calloc(total > 0 ? total : 1, 1);
	if (have > total)
		have = total;
	if (have > 0)
		(*env)->GetByteArrayRegion(env, head, 0, have, (jbyte *)b);
	*got = have < total ? read_all(fd, b + have, total - have) : 0;
	return b;
}

static unsigned long long big_endian(const unsigned char *b, int width)
{
	unsigned long long v = 0;
	while (width-- > 0)
		v = (v << 8) | *b++;
	return v;
}

/* Big-endian ints: `offset` bytes already fetched are in buffer, the rest are read; returns the bytes read. */
JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func12(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint offset, jintArray ints, jint length)
{
	jint got, i;
	unsigned char *b;
	jint *v;
	if (length > (*env)->GetArrayLength(env, ints))
		length = (*env)->GetArrayLength(env, ints);
	if (length <= 0)
		return 0;
	b = gather(env, fd, buffer, offset, length * 4, &got);
	v = malloc(length * sizeof *v);
	for (i = 0; i < length; i++)
		v[i] = (jint)big_endian(b + i * 4, 4);
	(*env)->SetIntArrayRegion(env, ints, 0, length, v);
	free(v);
	free(b);
	return got;
}

/* Big-endian longs, as func12. */
JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func11(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint offset, jlongArray longs, jint length)
{
	jint got, i;
	unsigned char *b;
	jlong *v;
	if (length > (*env)->GetArrayLength(env, longs))
		length = (*env)->GetArrayLength(env, longs);
	if (length <= 0)
		return 0;
	b = gather(env, fd, buffer, offset, length * 8, &got);
	v = malloc(length * sizeof *v);
	for (i = 0; i < length; i++)
		v[i] = (jlong)big_endian(b + i * 8, 8);
	(*env)->SetLongArrayRegion(env, longs, 0, length, v);
	free(v);
	free(b);
	return got;
}

JNIEXPORT void JNICALL Java_cn_velvevik_lib_Dictf_func7(JNIEnv *env, jobject self, jint fd)
{
	if (fd >= 0)
		close(fd);
}
