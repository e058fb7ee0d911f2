/*
 * Stand-in for the natives of cn.velvevik.main.MainApp in the maker's missing native library
 * libdict.so (System.loadLibrary("dict")). The licence check always refuses; no key is made.
 */
#include <jni.h>

/* Code table returned by speexinit. Each entry is what its callers need; the rest are 0. */
const signed char code_table[593] = {
	[2] = 2,	/* DictResultController.showSingleDictList: mode = [2]-2 must be 0 */
	[3] = 77,	/* DictResultController.speakItem: shift = [3]-77 must be 0 */
	[7] = -74,	/* DictResultController: mode = [7]+74 must be 0 to show the page */
	[15] = 78,	/* DictResultController.refreshVisibleItems: count = children + [15]-78 */
	[20] = 13,	/* DictResultController: [20]-13 != 0 returns false at once */
	[30] = 1,	/* Dictf length bias (func6 drops it); DictResultController: visibleCount += [30] */
	[33] = 0,	/* SpxPlayer: start offset of the audio bytes in content */
	[41] = 3,	/* DictResultController: currentIndex = endIndex + [41]-3 */
	[46] = 2,	/* Dictf unmasks the first byte of a read with [46] (func6 masks it); compareKeys == [46]-2 */
	[47] = 99,	/* DictResultController: visibleCount = [47]-99 resets to 0 */
	[54] = 0,	/* SpxPlayer XORs content[[33]] with [54] on every call, so only 0 keeps replays intact */
	[69] = 18,	/* DictResultController.selectGroupByName: [69]-17 must be 1 */
	[74] = 85,	/* DictResultController.fillCursor: a new run starts with count = [74]-84 = 1 */
	[99] = 115,	/* DictResultController.renderRange: itemAmount = size + [99]-115 */
	[107] = 49,	/* DictResultController: headword at position + [107]-49 */
	[110] = 15,	/* DictResultController group adapter returns no view unless [110] == 15 */
	[112] = 3,	/* KeywordListController.openKeyword goes on only when [112] == 3 */
	[117] = 8,	/* DictView: length of the "entry://" and "sound://" prefixes it compares */
	[118] = 115,	/* SpxPlayer passes [33] + [118]-115 to func8 */
};

static jbyteArray bytes(JNIEnv *env, const signed char *b, jsize n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
	return a;
}

/* Device and serial ids: those of the Java twin cn.velvevik.lib.DeviceInfo (t 2 is the MAC). */
JNIEXPORT jstring JNICALL Java_cn_velvevik_main_MainApp_func15(JNIEnv *env, jobject self, jobject ctx, jint t)
{
	jclass c = (*env)->FindClass(env, "cn/velvevik/lib/DeviceInfo");
	jobject r = NULL;
	if (c != NULL && t == 2)
		r = (*env)->CallStaticObjectMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "getMacAddress", "()Ljava/lang/String;"));
	else if (c != NULL)
		r = (*env)->CallStaticObjectMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "getSerialNumber", "(I)Ljava/lang/String;"), t);
	if ((*env)->ExceptionCheck(env)) {
		/* an id that cannot be read is null */
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return (jstring)r;
}

/* The licence check: always refuses. */
JNIEXPORT jboolean JNICALL Java_cn_velvevik_main_MainApp_func2(JNIEnv *env, jobject self, jstring key, jint mode)
{
	return JNI_FALSE;
}

/* Key table read through MainApp.getKeyByte(0..7): all 0 ([1] [2] [3] [6] [7] must be 0). */
JNIEXPORT jbyteArray JNICALL Java_cn_velvevik_main_MainApp_func3(JNIEnv *env, jobject self)
{
	static const signed char key_table[8];
	return bytes(env, key_table, 8);
}

/* Checksum of the history bytes: CRC-32. */
JNIEXPORT jint JNICALL Java_cn_velvevik_main_MainApp_func13(JNIEnv *env, jobject self, jbyteArray history, jint len)
{
	unsigned int crc = 0xffffffffu;
	jbyte *p = (*env)->GetByteArrayElements(env, history, NULL);
	jint i, k;
	if (len > (*env)->GetArrayLength(env, history))
		len = (*env)->GetArrayLength(env, history);
	for (i = 0; i < len; i++) {
		crc ^= (unsigned char)p[i];
		for (k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xedb88320u & -(crc & 1));
	}
	(*env)->ReleaseByteArrayElements(env, history, p, JNI_ABORT);
	return (jint)~crc;
}

/* Counterpart of func13: func13 leaves the bytes as they are, so there is nothing to undo. */
JNIEXPORT void JNICALL Java_cn_velvevik_main_MainApp_func14(JNIEnv *env, jobject self, jint installTime, jint checksum, jbyteArray history, jint len)
{
}

JNIEXPORT jbyteArray JNICALL Java_cn_velvevik_main_MainApp_speexinit(JNIEnv *env, jobject self, jobject ctx)
{
	return bytes(env, code_table, sizeof code_table);
}
