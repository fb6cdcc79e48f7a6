/*
 * libaudiator: native engine behind box.media.audiator.jni._INDEX_JNI.
 *
 * naBoost decodes an MPEG audio file with libmpg123 (signed 16-bit output),
 * scales every sample by boost * 10^(dB/20), clips it to 16 bits and encodes
 * the result with libmp3lame, keeping the input's ID3 title, artist and album.
 * naBoostInterrupt asks a running naBoost to stop at its next block.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <lame/lame.h>
#include <mpg123.h>

#define AUD_OK               0
#define AUD_ERR_INPUT       -1  /* input missing, unreadable or not MPEG audio */
#define AUD_ERR_DECODE      -2  /* decoder failed part way through */
#define AUD_ERR_ENCODER     -3  /* LAME refused the settings */
#define AUD_ERR_OUTPUT      -4  /* output could not be opened or written */
#define AUD_ERR_INTERRUPTED -5  /* naBoostInterrupt(1) was called */

#define AUD_PCM_BYTES  16384
#define AUD_MP3_BYTES  (AUD_PCM_BYTES * 5 / 8 + 7200)  /* 1.25 * samples + 7200 */

static atomic_int aud_interrupt = 0;

/* Sets a static int field of the calling class; a missing field is ignored. */
static void aud_set_static(JNIEnv *env, jclass cls, const char *name, int value)
{
    jfieldID id = (*env)->GetStaticFieldID(env, cls, name, "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->SetStaticIntField(env, cls, id, value);
}

static void aud_log(const char *path, const char *in, const char *out, double boost,
                    int rate, int channels, int bitrate, int quality, double db, int result)
{
    FILE *f;

    if (path == NULL || (f = fopen(path, "a")) == NULL)
        return;
    fprintf(f, "naBoost in=%s out=%s boost=%.3f rate=%d channels=%d bitrate=%d quality=%d dB=%.2f result=%d\n",
            in ? in : "(null)", out ? out : "(null)", boost, rate, channels, bitrate, quality, db, result);
    fclose(f);
}

/* Opens `in` for decoding to signed 16-bit PCM with `channels` channels (1 or 2). */
static mpg123_handle *aud_open_decoder(const char *in, int channels, long *rate)
{
    const long *rates;
    size_t nrates, i;
    int ch, enc, err;
    mpg123_handle *mh;

    mpg123_init();
    if ((mh = mpg123_new(NULL, &err)) == NULL)
        return NULL;
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0.0);
    mpg123_format_none(mh);
    mpg123_rates(&rates, &nrates);
    for (i = 0; i < nrates; i++)
        mpg123_format(mh, rates[i], channels == 1 ? MPG123_MONO : MPG123_STEREO, MPG123_ENC_SIGNED_16);
    if (mpg123_open(mh, in) != MPG123_OK || mpg123_getformat(mh, rate, &ch, &enc) != MPG123_OK) {
        mpg123_delete(mh);
        return NULL;
    }
    mpg123_format_none(mh);  /* keep this format for the whole stream */
    mpg123_format(mh, *rate, ch, enc);
    return mh;
}

/*
 * Sets the ID3v2 text frame `id` from a UTF-8 string of the input's ID3v2 tag or, without one,
 * from a Latin-1 field of its ID3v1 tag (30 bytes, not always terminated). LAME takes the text
 * as UTF-16 with a byte order mark.
 */
static void aud_set_tag(lame_t gf, const char *id, const mpg123_string *v2, const char *v1)
{
    int utf8 = v2 != NULL && v2->fill > 1, more;
    const unsigned char *s = (const unsigned char *) (utf8 ? v2->p : v1);
    size_t len = utf8 ? strlen(v2->p) : v1 != NULL ? strnlen(v1, 30) : 0, i = 0, n = 1;
    unsigned short *text;
    unsigned long c;

    if (len == 0 || (text = malloc((len + 2) * sizeof *text)) == NULL)
        return;
    text[0] = 0xFEFF;
    while (i < len) {
        c = s[i++];
        more = !utf8 || c < 0xC0 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
        if (more)
            c &= 0x3F >> more;
        for (; more > 0 && i < len; more--)
            c = c << 6 | (s[i++] & 0x3F);
        if (c >= 0x10000) {  /* a surrogate pair */
            c -= 0x10000;
            text[n++] = (unsigned short) (0xD800 | c >> 10);
            c = 0xDC00 | (c & 0x3FF);
        }
        text[n++] = (unsigned short) c;
    }
    text[n] = 0;
    id3tag_set_textinfo_utf16(gf, id, text);
    free(text);
}

/* Copies the input's title, artist and album into the output's ID3v2 tag; no field, no tag. */
static void aud_copy_tags(lame_t gf, mpg123_handle *mh)
{
    mpg123_id3v1 *v1 = NULL;
    mpg123_id3v2 *v2 = NULL;

    if (mpg123_id3(mh, &v1, &v2) != MPG123_OK)
        return;
    id3tag_init(gf);
    id3tag_v2_only(gf);
    aud_set_tag(gf, "TIT2", v2 ? v2->title : NULL, v1 ? v1->title : NULL);
    aud_set_tag(gf, "TPE1", v2 ? v2->artist : NULL, v1 ? v1->artist : NULL);
    aud_set_tag(gf, "TALB", v2 ? v2->album : NULL, v1 ? v1->album : NULL);
}

static lame_t aud_open_encoder(mpg123_handle *mh, long in_rate, int rate, int channels, int bitrate, int quality)
{
    lame_t gf = lame_init();
    int err;

    if (gf == NULL)
        return NULL;
    aud_copy_tags(gf, mh);  /* before lame_init_params, which writes the ID3v2 tag */
    /* A setter refusing its value (e.g. 3 channels, 12345 Hz) fails like lame_init_params. */
    err = lame_set_in_samplerate(gf, (int) in_rate);
    err |= lame_set_num_channels(gf, channels);
    err |= lame_set_out_samplerate(gf, rate);
    err |= lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    err |= lame_set_brate(gf, bitrate / 1000);
    err |= lame_set_quality(gf, quality);
    if (err != 0 || lame_init_params(gf) < 0) {
        lame_close(gf);
        return NULL;
    }
    return gf;
}

/* Scales interleaved 16-bit samples in place, clipping to the 16-bit range. */
static void aud_scale(short *pcm, size_t n, double factor)
{
    size_t i;

    for (i = 0; i < n; i++) {
        double v = pcm[i] * factor;
        v = v < 0.0 ? v - 0.5 : v + 0.5;  /* round half away from zero */
        pcm[i] = v >= 32767.0 ? 32767 : v <= -32768.0 ? -32768 : (short) v;
    }
}

static int aud_boost(JNIEnv *env, jclass cls, const char *in, const char *out, double boost,
                     int rate, int channels, int bitrate, int quality, double db)
{
    short pcm[AUD_PCM_BYTES / sizeof(short)];
    unsigned char mp3[AUD_MP3_BYTES];
    double factor = boost * (db != 0.0 ? pow(10.0, db / 20.0) : 1.0);
    mpg123_handle *mh;
    lame_t gf;
    FILE *f;
    long in_rate;
    off_t length;
    size_t done;
    int err, n, progress = 0, result = AUD_OK;

    if (in == NULL || (mh = aud_open_decoder(in, channels, &in_rate)) == NULL)
        return AUD_ERR_INPUT;
    if ((gf = aud_open_encoder(mh, in_rate, rate, channels, bitrate, quality)) == NULL) {
        mpg123_close(mh);
        mpg123_delete(mh);
        return AUD_ERR_ENCODER;
    }
    if (out == NULL || (f = fopen(out, "w+b")) == NULL) {
        lame_close(gf);
        mpg123_close(mh);
        mpg123_delete(mh);
        return AUD_ERR_OUTPUT;
    }
    length = mpg123_length(mh);

    do {
        if (atomic_load(&aud_interrupt)) {
            result = AUD_ERR_INTERRUPTED;
            break;
        }
        err = mpg123_read(mh, (unsigned char *) pcm, sizeof pcm, &done);
        if (err != MPG123_OK && err != MPG123_DONE) {
            result = AUD_ERR_DECODE;
            break;
        }
        done /= sizeof(short);
        aud_scale(pcm, done, factor);
        if (channels == 1)
            n = lame_encode_buffer(gf, pcm, pcm, (int) done, mp3, sizeof mp3);
        else
            n = lame_encode_buffer_interleaved(gf, pcm, (int) (done / 2), mp3, sizeof mp3);
        if (n < 0 || fwrite(mp3, 1, (size_t) n, f) != (size_t) n) {
            result = AUD_ERR_OUTPUT;
            break;
        }
        if (length > 0) {
            int p = (int) (100.0 * mpg123_tell(mh) / length);
            p = p < 0 ? 0 : p > 99 ? 99 : p;
            if (p != progress)
                aud_set_static(env, cls, "_PROGRESS", progress = p);
        }
    } while (err == MPG123_OK);

    if (result == AUD_OK) {
        n = lame_encode_flush(gf, mp3, sizeof mp3);
        if (n < 0 || fwrite(mp3, 1, (size_t) n, f) != (size_t) n)
            result = AUD_ERR_OUTPUT;
        else
            lame_mp3_tags_fid(gf, f);  /* rewrites the first frame's Info/Xing tag */
    }
    if (fclose(f) != 0 && result == AUD_OK)
        result = AUD_ERR_OUTPUT;
    if (result != AUD_OK)
        remove(out);
    else
        aud_set_static(env, cls, "_PROGRESS", 100);
    lame_close(gf);
    mpg123_close(mh);
    mpg123_delete(mh);
    return result;
}

JNIEXPORT jint JNICALL Java_box_media_audiator_jni__1INDEX_1JNI_naBoost(
        JNIEnv *env, jclass cls, jstring jin, jstring jout, jdouble boost, jint rate,
        jint channels, jint bitrate, jint quality, jdouble db, jstring jlogpath)
{
    const char *in = jin ? (*env)->GetStringUTFChars(env, jin, NULL) : NULL;
    const char *out = jout ? (*env)->GetStringUTFChars(env, jout, NULL) : NULL;
    const char *logpath = jlogpath ? (*env)->GetStringUTFChars(env, jlogpath, NULL) : NULL;
    int result;

    atomic_store(&aud_interrupt, 0);
    aud_set_static(env, cls, "_INTERRUPT_C", 0);
    result = aud_boost(env, cls, in, out, boost, rate, channels, bitrate, quality, db);
    aud_log(logpath, in, out, boost, rate, channels, bitrate, quality, db, result);

    if (in) (*env)->ReleaseStringUTFChars(env, jin, in);
    if (out) (*env)->ReleaseStringUTFChars(env, jout, out);
    if (logpath) (*env)->ReleaseStringUTFChars(env, jlogpath, logpath);
    return result;
}

JNIEXPORT jint JNICALL Java_box_media_audiator_jni__1INDEX_1JNI_naBoostInterrupt(
        JNIEnv *env, jclass cls, jint interrupt)
{
    atomic_store(&aud_interrupt, interrupt != 0);
    aud_set_static(env, cls, "_INTERRUPT_C", interrupt);
    return 0;
}
