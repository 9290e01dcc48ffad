/*
 * Stand-in for the native GSM library "gsmlib" that GSMCodec loads (System.loadLibrary("gsmlib")),
 * which is not in this repository: the four native methods of
 * com.telraren.wave.thinclient.media.GSMCodec, handing the work to Debian's libgsm (GSM 06.10).
 * 160 16-bit samples (20 ms at 8000 Hz) code to one 33-byte frame. GSMCodec initialises once for
 * all instances, so there is one encoder and one decoder, used under a lock.
 */
#include <jni.h>
#include <gsm.h>
#include <pthread.h>

#define FRAME_SAMPLES 160
#define FRAME_BYTES 33

static gsm encoder, decoder;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns 1 when both coders were created. */
JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_InitLib(JNIEnv *env, jobject self)
{
	encoder = gsm_create();
	decoder = gsm_create();
	return (encoder && decoder) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_Close(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (encoder) gsm_destroy(encoder);
	if (decoder) gsm_destroy(decoder);
	encoder = decoder = 0;
	pthread_mutex_unlock(&lock);
	return 1;
}

/*
 * Codes the whole frames among the eidx samples from paudio[sidx] (GSMCodec passes a count as
 * eidx) while penc_data's len bytes have room; returns the bytes written.
 */
JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_Encode(JNIEnv *env, jobject self,
	jshortArray paudio, jint sidx, jint eidx, jbyteArray penc_data, jint len)
{
	gsm_signal in[FRAME_SAMPLES];
	gsm_byte out[FRAME_BYTES];
	jint i, done = 0;
	pthread_mutex_lock(&lock);
	for (i = 0; encoder && i + FRAME_SAMPLES <= eidx && done + FRAME_BYTES <= len; i += FRAME_SAMPLES)
	{
		(*env)->GetShortArrayRegion(env, paudio, sidx + i, FRAME_SAMPLES, in);
		gsm_encode(encoder, in, out);
		(*env)->SetByteArrayRegion(env, penc_data, done, FRAME_BYTES, (jbyte *)out);
		done += FRAME_BYTES;
	}
	pthread_mutex_unlock(&lock);
	return done;
}

/* Decodes the whole frames among elen bytes while paudio's len samples have room; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_Decode(JNIEnv *env, jobject self,
	jbyteArray penc_data, jint elen, jshortArray paudio, jint len)
{
	gsm_byte in[FRAME_BYTES];
	gsm_signal out[FRAME_SAMPLES];
	jint i, done = 0;
	pthread_mutex_lock(&lock);
	for (i = 0; decoder && i + FRAME_BYTES <= elen && done + FRAME_SAMPLES <= len; i += FRAME_BYTES)
	{
		(*env)->GetByteArrayRegion(env, penc_data, i, FRAME_BYTES, (jbyte *)in);
		if (gsm_decode(decoder, in, out) < 0) break;
		(*env)->SetShortArrayRegion(env, paudio, done, FRAME_SAMPLES, out);
		done += FRAME_SAMPLES;
	}
	pthread_mutex_unlock(&lock);
	return done;
}
