/*
 * Stand-in for the natives of cn.velvevik.lib.SpxPlayer in the maker's missing native library
 * libdict.so: decodes Speex audio to 16-bit little-endian PCM through libspeex (and libogg for
 * Ogg Speex), and reports the sample rate and channel count of the last decode.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>
#include <speex/speex.h>
#include <speex/speex_header.h>
#include <speex/speex_stereo.h>
#include <speex/speex_callbacks.h>

static __thread int rate, channels;

struct pcm { short *s; size_t n, cap; };

static void put(struct pcm *out, const short *s, size_t n)
{
	if (out->n + n > out->cap) {
		out->cap = (out->n + n) * 2;
		out->s = realloc(out->s, out->cap * sizeof *out->s);
	}
	memcpy(out->s + out->n, s, n * sizeof *s);
	out->n += n;
}

static void *start(int mode, SpeexStereoState *stereo, int *frame_size)
{
	void *dec = speex_decoder_init(speex_lib_get_mode(mode));
	SpeexCallback cb = { SPEEX_INBAND_STEREO, speex_std_stereo_request_handler, stereo, NULL };
	int on = 1;
	speex_decoder_ctl(dec, SPEEX_SET_HANDLER, &cb);
	speex_decoder_ctl(dec, SPEEX_SET_ENH, &on);
	speex_decoder_ctl(dec, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_decoder_ctl(dec, SPEEX_GET_FRAME_SIZE, frame_size);
	return dec;
}

/* Decodes `frames` frames, or while bits remain when frames is 0. */
static void decode(void *dec, SpeexStereoState *stereo, SpeexBits *bits, int frames, int frame_size, struct pcm *out)
{
	short buf[2 * 640];
	int j;
	for (j = 0; frames == 0 || j < frames; j++) {
		if (frames == 0 && speex_bits_remaining(bits) < 5)
			break;
		if (speex_decode_int(dec, bits, buf) != 0)
			break;
		if (channels == 2)
			speex_decode_stereo_int(buf, frame_size, stereo);
		put(out, buf, (size_t)frame_size * channels);
	}
}

/* Speex header packet: sets rate and channels; returns the mode, or -1. */
static int header(char *p, int n, int *frames, int *extra)
{
	SpeexHeader *h = speex_packet_to_header(p, n);
	int mode = -1;
	if (h != NULL && h->mode >= 0 && h->mode < SPEEX_NB_MODES) {
		mode = h->mode;
		rate = h->rate;
		channels = h->nb_channels == 2 ? 2 : 1;
		*frames = h->frames_per_packet > 0 ? h->frames_per_packet : 1;
		*extra = h->extra_headers;
	}
	if (h != NULL)
		speex_header_free(h);
	return mode;
}

/* Ogg Speex: header packet, comment packet, extra headers, then audio packets. */
static void decode_ogg(char *d, int n, SpeexStereoState *stereo, struct pcm *out)
{
	SpeexBits bits;
	ogg_sync_state oy;
	ogg_stream_state os;
	ogg_page og;
	ogg_packet op;
	void *dec = NULL;
	int packets = 0, started = 0, frames = 1, extra = 0, frame_size = 0;
	speex_bits_init(&bits);
	ogg_sync_init(&oy);
	memcpy(ogg_sync_buffer(&oy, n), d, n);
	ogg_sync_wrote(&oy, n);
	while (ogg_sync_pageout(&oy, &og) == 1) {
		if (!started) {
			ogg_stream_init(&os, ogg_page_serialno(&og));
			started = 1;
		}
		if (ogg_stream_pagein(&os, &og) != 0)
			continue;	/* a page of another stream */
		while (ogg_stream_packetout(&os, &op) == 1) {
			if (packets == 0) {
				int mode = header((char *)op.packet, op.bytes, &frames, &extra);
				if (mode < 0)
					goto done;
				dec = start(mode, stereo, &frame_size);
			} else if (packets > 1 + extra) {
				speex_bits_read_from(&bits, (char *)op.packet, op.bytes);
				decode(dec, stereo, &bits, frames, frame_size, out);
			}
			packets++;
		}
	}
done:
	if (dec != NULL)
		speex_decoder_destroy(dec);
	if (started)
		ogg_stream_clear(&os);
	ogg_sync_clear(&oy);
	speex_bits_destroy(&bits);
}

/* Speex frames without Ogg: after a Speex header if there is one, else narrowband 8000 Hz mono. */
static void decode_raw(char *d, int n, SpeexStereoState *stereo, struct pcm *out)
{
	SpeexBits bits;
	int mode = SPEEX_MODEID_NB, frames, extra, frame_size, skip = 0;
	void *dec;
	if (n >= 80 && memcmp(d, "Speex   ", 8) == 0 && (mode = header(d, n, &frames, &extra)) >= 0)
		skip = 80;
	if (mode < 0)
		return;
	dec = start(mode, stereo, &frame_size);
	speex_bits_set_bit_buffer(&bits, d + skip, n - skip);
	decode(dec, stereo, &bits, 0, frame_size, out);
	speex_decoder_destroy(dec);
}

/* Decodes content[audioStart .. limit); loops is the player's repeat count, not used here. */
JNIEXPORT jbyteArray JNICALL Java_cn_velvevik_lib_SpxPlayer_func8(JNIEnv *env, jobject self, jbyteArray content, jint audioStart, jint limit, jint loops)
{
	struct pcm out = { NULL, 0, 0 };
	SpeexStereoState *stereo;
	jbyteArray r = NULL;
	char *d;
	size_t i;
	int n;
	rate = 8000;
	channels = 1;
	if (content == NULL)
		return NULL;
	if (limit > (*env)->GetArrayLength(env, content))
		limit = (*env)->GetArrayLength(env, content);
	n = limit - audioStart;
	if (audioStart < 0 || n <= 0)
		return NULL;
	d = malloc(n);
	(*env)->GetByteArrayRegion(env, content, audioStart, n, (jbyte *)d);
	stereo = speex_stereo_state_init();
	if (n >= 4 && memcmp(d, "OggS", 4) == 0)
		decode_ogg(d, n, stereo, &out);
	else
		decode_raw(d, n, stereo, &out);
	speex_stereo_state_destroy(stereo);
	free(d);
	if (out.n > 0 && (r = (*env)->NewByteArray(env, (jsize)(out.n * 2))) != NULL) {
		unsigned char *b = malloc(out.n * 2);
		for (i = 0; i < out.n; i++) {
			b[2 * i] = (unsigned short)out.s[i] & 0xff;
			b[2 * i + 1] = (unsigned short)out.s[i] >> 8;
		}
		(*env)->SetByteArrayRegion(env, r, 0, (jsize)(out.n * 2), (jbyte *)b);
		free(b);
	}
	free(out.s);
	return r;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_SpxPlayer_func9(JNIEnv *env, jobject self)
{
	return rate;
}

/* 1 mono, 2 stereo */
JNIEXPORT jint JNICALL Java_cn_velvevik_lib_SpxPlayer_func10(JNIEnv *env, jobject self)
{
	return channels;
}
