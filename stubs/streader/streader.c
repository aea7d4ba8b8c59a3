/*
 * Stand-in for the reader's native library, streader.so. No reader device is attached to these
 * machines, so this library answers STReader's native methods itself and simulates the tags in
 * its field. connect() reads the field from the environment variable STREADER_TAGS:
 * whitespace-separated KIND:UIDHEX, KIND one of V, A, B, SR, T1, T3, PICOPASS (see README.md).
 * Every answer is [status, tag bytes...]: status 0x00 OK, 0x03 no answer. Tag CRCs are the
 * reader's business and never appear, except the Picopass request CRC.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_st_st25pc_model_readers_st_STReader_##name

#define MAX_TAGS 16
#define MEMORY_SIZE 512
#define MAX_INF 64              /* largest ISO-DEP answer carried by one I-block */
#define STATUS_OK 0x00
#define STATUS_NO_ANSWER 0x03

/* mode[0] sent by selectReaderMode */
enum protocol { FIELD_OFF, ISO15693, ISO14443A, ISO14443B_SR, TYPE1, PICOPASS_ONE, PICOPASS_TWO, TYPE3 };

enum kind { KIND_V, KIND_A, KIND_B, KIND_SR, KIND_T1, KIND_T3, KIND_PICOPASS, KIND_COUNT };

static const char *kind_names[KIND_COUNT] = { "V", "A", "B", "SR", "T1", "T3", "PICOPASS" };

struct tag {
    int kind;
    unsigned char uid[10];              /* as written in STREADER_TAGS */
    int uid_len;
    unsigned char config[16];           /* V: configuration registers */
    unsigned char dyn_config[8];        /* V: dynamic configuration registers */
    unsigned char memory[MEMORY_SIZE];  /* A, B: ISO-DEP file; T3: blocks of 16; Picopass: blocks of 8 */
    int cascade_level;                  /* A: cascade levels selected */
    unsigned char answer[MEMORY_SIZE + 2]; /* ISO-DEP answer, sent in blocks */
    int answer_len, answer_sent, wtx_pending, block_number;
};

static struct tag tags[MAX_TAGS];
static int tag_count;
static int connected;
static unsigned char reader_mode[4];
static struct tag *active;              /* the A or B tag that speaks ISO-DEP */

static void load_field(void)
{
    const char *field = getenv("STREADER_TAGS");
    char *copy, *token, *rest;

    memset(tags, 0, sizeof tags);
    memset(reader_mode, 0, sizeof reader_mode);
    tag_count = 0;
    active = NULL;
    if (field == NULL)
        return;
    copy = strdup(field);
    for (token = strtok_r(copy, " \t\n", &rest); token != NULL && tag_count < MAX_TAGS;
         token = strtok_r(NULL, " \t\n", &rest)) {
        struct tag *t = &tags[tag_count];
        char *hex = strchr(token, ':');
        int i;

        if (hex == NULL)
            continue;
        *hex++ = '\0';
        for (t->kind = 0; t->kind < KIND_COUNT && strcmp(token, kind_names[t->kind]) != 0; t->kind++)
            ;
        t->uid_len = strlen(hex) / 2;
        if (t->kind == KIND_COUNT || t->uid_len > (int) sizeof t->uid)
            continue;
        for (i = 0; i < t->uid_len; i++)
            sscanf(hex + 2 * i, "%2hhx", &t->uid[i]);
        t->config[0x05] = t->config[0x07] = t->config[0x09] = 0x0F;     /* ENDA1, ENDA2, ENDA3 */
        if (t->kind == KIND_PICOPASS)
            memcpy(t->memory, t->uid, 8);                                /* block 0: the CSN */
        tag_count++;
    }
    free(copy);
}

static struct tag *first_tag(int kind)
{
    int i;

    for (i = 0; i < tag_count; i++)
        if (tags[i].kind == kind)
            return &tags[i];
    return NULL;
}

static void reverse_copy(unsigned char *to, const unsigned char *from, int len)
{
    int i;

    for (i = 0; i < len; i++)
        to[i] = from[len - 1 - i];
}

/* ---- ISO15693 (V) ---- */

static int v_command(struct tag *t, int command, const unsigned char *param, int n, unsigned char *out)
{
    out[0] = 0x00;
    switch (command) {
    case 0x2B:  /* Get System Info: DSFID, AFI, 128 blocks of 4 bytes */
        out[1] = 0x07;
        reverse_copy(out + 2, t->uid, 8);
        out[10] = 0x00;
        out[11] = 0x00;
        out[12] = 127;
        out[13] = 3;
        return 14;
    case 0xA0:  /* Read Configuration */
        if (n == 1 && param[0] < sizeof t->config) {
            out[1] = t->config[param[0]];
            return 2;
        }
        break;
    case 0xA1:  /* Write Configuration */
        if (n == 2 && param[0] < sizeof t->config) {
            t->config[param[0]] = param[1];
            return 1;
        }
        break;
    case 0xAD:  /* Read Dynamic Configuration */
        if (n == 1 && param[0] < sizeof t->dyn_config) {
            out[1] = t->dyn_config[param[0]];
            return 2;
        }
        break;
    case 0xAE:  /* Write Dynamic Configuration */
        if (n == 2 && param[0] < sizeof t->dyn_config) {
            t->dyn_config[param[0]] = param[1];
            return 1;
        }
        break;
    }
    out[0] = 0x01;      /* error flag */
    out[1] = 0x01;      /* command not supported */
    return 2;
}

/* flags, command, IC manufacturer code (custom commands), UID least significant byte first
 * when the addressed flag is set, parameters */
static int iso15693(const unsigned char *f, int n, unsigned char *out)
{
    int i, at;

    if (n < 2)
        return -1;
    at = (f[1] >= 0xA0 && f[1] <= 0xDF) ? 3 : 2;
    for (i = 0; i < tag_count; i++) {
        unsigned char lsb_uid[8];

        if (tags[i].kind != KIND_V)
            continue;
        if (f[0] & 0x20) {
            reverse_copy(lsb_uid, tags[i].uid, 8);
            if (n < at + 8 || memcmp(f + at, lsb_uid, 8) != 0)
                continue;
            return v_command(&tags[i], f[1], f + at + 8, n - at - 8, out);
        }
        return v_command(&tags[i], f[1], f + at, n - at, out);
    }
    return -1;
}

/* ---- ISO-DEP, for the active A or B tag ---- */

static int send_block(struct tag *t, unsigned char *out)
{
    int left = t->answer_len - t->answer_sent;
    int len = left > MAX_INF ? MAX_INF : left;

    out[0] = 0x02 | t->block_number | (left > MAX_INF ? 0x10 : 0x00);
    memcpy(out + 1, t->answer + t->answer_sent, len);
    t->answer_sent += len;
    return len + 1;
}

/* Runs an APDU on the 512-byte file and puts its answer in t->answer. Returns 1 when the answer
 * waits for a WTX exchange (UPDATE BINARY). */
static int apdu(struct tag *t, const unsigned char *a, int n)
{
    int offset = (a[2] << 8) | a[3];
    int length = (n > 4 && a[4] != 0) ? a[4] : 256;
    int status = 0x9000, wtx = 0;

    t->answer_len = 0;
    t->answer_sent = 0;
    if (a[1] == 0xB0 || a[1] == 0xD6) {        /* READ BINARY, UPDATE BINARY */
        if (n != (a[1] == 0xB0 ? 5 : 5 + length) || offset + length > MEMORY_SIZE) {
            status = 0x6B00;
        } else if (a[1] == 0xB0) {
            memcpy(t->answer, t->memory + offset, length);
            t->answer_len = length;
        } else {
            memcpy(t->memory + offset, a + 5, length);
            wtx = 1;
        }
    } else if (a[1] != 0xA4) {                  /* anything but SELECT */
        status = 0x6D00;
    }
    t->answer[t->answer_len++] = status >> 8;
    t->answer[t->answer_len++] = status & 0xFF;
    return wtx;
}

static int iso_dep(const unsigned char *f, int n, unsigned char *out)
{
    struct tag *t = active;

    if (t == NULL || n < 1)
        return -1;
    if (f[0] == 0xC2) {                                         /* S(DESELECT) */
        t->cascade_level = 0;
        active = NULL;
        out[0] = 0xC2;
        return 1;
    }
    if ((f[0] & 0xF7) == 0xF2 && t->wtx_pending) {              /* S(WTX) echoed */
        t->wtx_pending = 0;
        return send_block(t, out);
    }
    if ((f[0] & 0xF6) == 0xA2 && t->answer_sent < t->answer_len) {  /* R(ACK): next chained block */
        t->block_number = f[0] & 0x01;
        return send_block(t, out);
    }
    if ((f[0] & 0xE2) == 0x02 && n >= 5) {                      /* I-block with an APDU */
        t->block_number = f[0] & 0x01;
        if (apdu(t, f + 1, n - 1)) {
            t->wtx_pending = 1;
            out[0] = 0xF2;
            out[1] = 0x01;
            return 2;
        }
        return send_block(t, out);
    }
    return -1;
}

/* ---- ISO14443-A ---- */

static int cascade_levels(const struct tag *t)
{
    return t->uid_len == 4 ? 1 : t->uid_len == 7 ? 2 : 3;
}

/* The 4 bytes of a cascade level (1 to 3): the cascade tag 0x88 and 3 UID bytes, or the last
 * 4 UID bytes; returns their BCC. */
static unsigned char cascade_bytes(const struct tag *t, int level, unsigned char *bytes)
{
    const unsigned char *uid = t->uid + 3 * (level - 1);

    if (level < cascade_levels(t)) {
        bytes[0] = 0x88;
        memcpy(bytes + 1, uid, 3);
    } else {
        memcpy(bytes, uid, 4);
    }
    return bytes[0] ^ bytes[1] ^ bytes[2] ^ bytes[3];
}

static int iso14443a(const unsigned char *f, int n, unsigned char *out)
{
    struct tag *t = first_tag(KIND_A);
    unsigned char bytes[4], bcc;
    int i, level;

    if (n == 2 && f[1] == 0x07 && (f[0] == 0x26 || f[0] == 0x52)) {    /* REQA, WUPA */
        if (t == NULL)
            return -1;
        out[0] = (cascade_levels(t) - 1) << 6 | 0x04;                   /* ATQA */
        out[1] = 0x00;
        return 2;
    }
    if (n >= 2 && (f[0] == 0x93 || f[0] == 0x95 || f[0] == 0x97)) {
        level = (f[0] - 0x93) / 2 + 1;
        for (i = 0; i < tag_count; i++) {
            t = &tags[i];
            if (t->kind != KIND_A || level > cascade_levels(t) || (level > 1 && t->cascade_level != level - 1))
                continue;
            bcc = cascade_bytes(t, level, bytes);
            if (n == 2 && f[1] == 0x20) {                               /* anticollision */
                memcpy(out, bytes, 4);
                out[4] = bcc;
                return 5;
            }
            if (n == 7 && f[1] == 0x70 && memcmp(f + 2, bytes, 4) == 0 && f[6] == bcc) {  /* select */
                t->cascade_level = level;
                if (level < cascade_levels(t)) {
                    out[0] = 0x04;
                    return 1;
                }
                active = t;
                out[0] = 0x20;
                return 1;
            }
        }
        return -1;
    }
    if (n == 2 && f[0] == 0xE0 && active != NULL) {                     /* RATS */
        out[0] = 0x02;      /* TL */
        out[1] = 0x05;      /* T0: frames up to 64 bytes */
        return 2;
    }
    return iso_dep(f, n, out);
}

/* ---- ISO14443-B ---- */

static int iso14443b(const unsigned char *f, int n, unsigned char *out)
{
    /* application data, then protocol info: 106 kbit/s, frames up to 64 bytes, ISO14443-4 */
    static const unsigned char atqb_rest[7] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x51, 0x70 };
    struct tag *t = first_tag(KIND_B);
    int i;

    if (n == 3 && f[0] == 0x05) {                                       /* REQB */
        if (t == NULL)
            return -1;
        out[0] = 0x50;
        memcpy(out + 1, t->uid, 4);
        memcpy(out + 5, atqb_rest, sizeof atqb_rest);
        return 12;
    }
    if (n == 9 && f[0] == 0x1D) {                                       /* ATTRIB */
        for (i = 0; i < tag_count; i++) {
            if (tags[i].kind == KIND_B && memcmp(f + 1, tags[i].uid, 4) == 0) {
                active = &tags[i];
                out[0] = 0x00;
                return 1;
            }
        }
        return -1;
    }
    return iso_dep(f, n, out);
}

/* ---- Type 1, Type 3, Picopass ---- */

static int type1(const unsigned char *f, int n, unsigned char *out)
{
    struct tag *t = first_tag(KIND_T1);

    if (t == NULL || n != 7 || f[0] != 0x78)                            /* RID */
        return -1;
    out[0] = 0x11;      /* HR0 */
    out[1] = 0x48;      /* HR1 */
    memcpy(out + 2, t->uid, 4);
    return 6;
}

static int type3(const unsigned char *f, int n, unsigned char *out)
{
    struct tag *t = first_tag(KIND_T3);

    if (t == NULL)
        return -1;
    if (n == 6 && f[0] == 6 && f[1] == 0x00) {                          /* polling */
        out[0] = 18;
        out[1] = 0x01;
        memcpy(out + 2, t->uid, 8);
        memset(out + 10, 0, 8);                                         /* PMm */
        return 18;
    }
    if (n == 16 && f[0] == 16 && f[1] == 0x06 && memcmp(f + 2, t->uid, 8) == 0) {  /* Read Without Encryption */
        out[1] = 0x07;
        memcpy(out + 2, t->uid, 8);
        if (f[15] >= 16) {
            out[10] = 0x01;
            out[11] = 0xA2;
            out[0] = 12;
            return 12;
        }
        out[10] = 0x00;
        out[11] = 0x00;
        out[12] = 1;
        memcpy(out + 13, t->memory + 16 * f[15], 16);
        out[0] = 29;
        return 29;
    }
    return -1;
}

/* Picopass CRC-16: reflected polynomial 0x8408, preset 0xE012, no final XOR */
static int crc_picopass(const unsigned char *data, int len)
{
    int crc = 0xE012, i, bit;

    for (i = 0; i < len; i++) {
        crc ^= data[i];
        for (bit = 0; bit < 8; bit++)
            crc = (crc & 1) ? (crc >> 1) ^ 0x8408 : crc >> 1;
    }
    return crc;
}

static int picopass(const unsigned char *f, int n, unsigned char *out)
{
    struct tag *t = first_tag(KIND_PICOPASS);

    if (t == NULL)
        return -1;
    if (n == 1 && f[0] == 0x0A)                                         /* ACTALL */
        return 0;
    if ((n == 1 && f[0] == 0x0C) || (n == 9 && f[0] == 0x81 && memcmp(f + 1, t->uid, 8) == 0)) {  /* IDENTIFY, SELECT */
        memcpy(out, t->uid, 8);
        return 8;
    }
    if (n == 4 && f[0] == 0x0C && f[1] < MEMORY_SIZE / 8 && crc_picopass(f + 1, 1) == (f[2] | f[3] << 8)) {  /* READ */
        memcpy(out, t->memory + 8 * f[1], 8);
        return 8;
    }
    return -1;
}

/* ---- JNI ---- */

/* Copies a Java array into frame; returns its length, or -1 when it does not fit. */
static int frame_of(JNIEnv *env, jbyteArray array, unsigned char *frame, int size)
{
    int len = (*env)->GetArrayLength(env, array);

    if (len > size)
        return -1;
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) frame);
    return len;
}

/* [status, tag bytes...]; len < 0 means no answer */
static jbyteArray reply(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray result = (*env)->NewByteArray(env, len < 0 ? 1 : len + 1);
    jbyte status = len < 0 ? STATUS_NO_ANSWER : STATUS_OK;

    (*env)->SetByteArrayRegion(env, result, 0, 1, &status);
    if (len > 0)
        (*env)->SetByteArrayRegion(env, result, 1, len, (const jbyte *) data);
    return result;
}

JNIEXPORT jboolean JNICALL JNI(connect)(JNIEnv *env, jobject self)
{
    load_field();
    connected = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI(disconnect)(JNIEnv *env, jobject self)
{
    connected = 0;
}

JNIEXPORT jboolean JNICALL JNI(isConnected)(JNIEnv *env, jobject self)
{
    return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNI(getName)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "ST reader stand-in");
}

JNIEXPORT jstring JNICALL JNI(checkVersion)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "stand-in library 1.0");
}

JNIEXPORT jstring JNICALL JNI(getFirmwareVersion)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jint JNICALL JNI(getMaxTransmitLengthInBytes)(JNIEnv *env, jobject self)
{
    return 256;
}

JNIEXPORT jint JNICALL JNI(getMaxReceiveLengthInBytes)(JNIEnv *env, jobject self)
{
    return 256;
}

JNIEXPORT jbyte JNICALL JNI(selectReaderMode)(JNIEnv *env, jobject self, jbyteArray mode)
{
    unsigned char new_mode[4] = { 0 };
    int i;

    frame_of(env, mode, new_mode, sizeof new_mode);
    if (memcmp(new_mode, reader_mode, sizeof reader_mode) != 0) {
        memcpy(reader_mode, new_mode, sizeof reader_mode);
        for (i = 0; i < tag_count; i++) {
            tags[i].cascade_level = 0;
            tags[i].answer_len = tags[i].answer_sent = 0;
            tags[i].wtx_pending = 0;
        }
        active = NULL;
    }
    return 1;
}

JNIEXPORT jobjectArray JNICALL JNI(antiCollision)(JNIEnv *env, jobject self, jbyteArray command)
{
    int kind = reader_mode[0] == ISO15693 ? KIND_V : reader_mode[0] == ISO14443A ? KIND_A
             : reader_mode[0] == ISO14443B_SR ? KIND_SR : -1;
    int i, count = 0;
    jobjectArray uids;

    for (i = 0; i < tag_count; i++)
        count += tags[i].kind == kind;
    uids = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
    for (i = 0, count = 0; i < tag_count; i++) {
        unsigned char uid[10];
        jbyteArray array;

        if (tags[i].kind != kind)
            continue;
        if (kind == KIND_V)
            reverse_copy(uid, tags[i].uid, tags[i].uid_len);
        else
            memcpy(uid, tags[i].uid, tags[i].uid_len);
        array = (*env)->NewByteArray(env, tags[i].uid_len);
        (*env)->SetByteArrayRegion(env, array, 0, tags[i].uid_len, (const jbyte *) uid);
        (*env)->SetObjectArrayElement(env, uids, count++, array);
    }
    return uids;
}

JNIEXPORT jbyteArray JNICALL JNI(sendReceive)(JNIEnv *env, jobject self, jbyteArray data)
{
    unsigned char frame[1024], out[MEMORY_SIZE];
    int n = frame_of(env, data, frame, sizeof frame);

    switch (reader_mode[0]) {
    case ISO15693:
        return reply(env, out, iso15693(frame, n, out));
    case ISO14443A:
        return reply(env, out, iso14443a(frame, n, out));
    case ISO14443B_SR:
        return reply(env, out, iso14443b(frame, n, out));
    case PICOPASS_ONE:
    case PICOPASS_TWO:
        return reply(env, out, picopass(frame, n, out));
    case TYPE3:
        return reply(env, out, type3(frame, n, out));
    }
    return reply(env, out, -1);
}

JNIEXPORT jbyteArray JNICALL JNI(sendReceive14443a)(JNIEnv *env, jobject self, jbyte frame_mode, jbyteArray data)
{
    unsigned char frame[1024], out[MEMORY_SIZE];
    int n = frame_of(env, data, frame, sizeof frame);

    return reply(env, out, reader_mode[0] == ISO14443A ? iso14443a(frame, n, out) : -1);
}

JNIEXPORT jbyteArray JNICALL JNI(sendReceiveType1)(JNIEnv *env, jobject self, jbyte frame_mode, jbyteArray data)
{
    unsigned char frame[1024], out[MEMORY_SIZE];
    int n = frame_of(env, data, frame, sizeof frame);

    return reply(env, out, reader_mode[0] == TYPE1 ? type1(frame, n, out) : -1);
}

JNIEXPORT jbyte JNICALL JNI(deselectTag14443A)(JNIEnv *env, jobject self, jbyteArray uid)
{
    unsigned char frame[10];
    int n = frame_of(env, uid, frame, sizeof frame);

    if (active == NULL || active->kind != KIND_A || n != active->uid_len || memcmp(frame, active->uid, n) != 0)
        return 1;
    active->cascade_level = 0;
    active = NULL;
    return 0;
}
