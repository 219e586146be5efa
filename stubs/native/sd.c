/*
 * Stand-in for the native screen-sharing engine behind SDWrapper (libsd). It captures and draws
 * nothing: it keeps the shared window handles, the display window's edges and a queue of event
 * buffers laid out as SDEventListenerThread reads them, calls the wrapper kept by init() back for
 * application updates, and logs every call through SDWrapper.logC.
 *
 * Event buffer: byte 0 channel (0 = queue empty), byte 1 kind, little-endian ints at offset 2
 * (window event id, full update request or window handle) and 14, 18, 22, 26 (left, top, right,
 * bottom).
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define SD(name) JNIEXPORT jboolean JNICALL Java_com_zenvotro_sdsharedlet_SDWrapper_##name

#define EVENT_SIZE 32
#define MAX_EVENTS 256
#define MAX_WINDOWS 256

#define KIND_SCREEN_UPDATE 1
#define KIND_FULL_UPDATE 2
#define KIND_ANNOTATION_END 7
#define KIND_WINDOW_EVENT 9

#define WND_HIDDEN 7
#define WND_MOVED 8
#define WND_RESIZED 9
#define WND_SHOWN 10

#define RFU_TIMEOUT_REQUEST 101

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static unsigned char events[MAX_EVENTS][EVENT_SIZE];
static int head, count;
static int windows[MAX_WINDOWS];
static int windowCount;
static int left, top, width, height;
static jobject wrapper;

static void logC(JNIEnv *env, jobject obj, const char *fmt, ...)
{
    char msg[256];
    va_list ap;
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "logC", "(Ljava/lang/String;)V");

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    (*env)->CallVoidMethod(env, obj, mid, (*env)->NewStringUTF(env, msg));
}

static void putInt(unsigned char *buf, int offset, int value)
{
    int i;
    for (i = 0; i < 4; i++)
        buf[offset + i] = (value >> (8 * i)) & 0xFF;
}

static void queueEvent(int kind, int value)
{
    unsigned char *e;

    pthread_mutex_lock(&lock);
    if (count < MAX_EVENTS) {
        e = events[(head + count++) % MAX_EVENTS];
        memset(e, 0, EVENT_SIZE);
        e[0] = 1;
        e[1] = kind;
        putInt(e, 2, value);
        putInt(e, 14, left);
        putInt(e, 18, top);
        putInt(e, 22, left + width);
        putInt(e, 26, top + height);
        pthread_cond_signal(&queued);
    }
    pthread_mutex_unlock(&lock);
}

static void updateApplication(JNIEnv *env, int wnd, int command)
{
    char name[32];
    jmethodID mid;

    if (wrapper == NULL)
        return;
    snprintf(name, sizeof name, "Window %d", wnd);
    mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wrapper), "updateApplication", "(ILjava/lang/String;I)V");
    (*env)->CallVoidMethod(env, wrapper, mid, wnd, (*env)->NewStringUTF(env, name), command);
}

static int findWindow(int wnd)
{
    int i;
    for (i = 0; i < windowCount; i++)
        if (windows[i] == wnd)
            return i;
    return -1;
}

SD(init)(JNIEnv *env, jobject obj)
{
    logC(env, obj, "init");
    if (wrapper != NULL)
        (*env)->DeleteGlobalRef(env, wrapper);
    wrapper = (*env)->NewGlobalRef(env, obj);
    return JNI_TRUE;
}

SD(release)(JNIEnv *env, jobject obj)
{
    logC(env, obj, "release");
    if (wrapper != NULL)
        (*env)->DeleteGlobalRef(env, wrapper);
    wrapper = NULL;
    return JNI_TRUE;
}

/* Modes: 0 click to share (no window to pick here: cancelled), 1 share, 2 unshare, 3 activate. */
SD(ClickToShare)(JNIEnv *env, jobject obj, jint wnd, jint mode)
{
    static const int commands[] = { 5, 0, 2, 1 };
    int i;

    logC(env, obj, "ClickToShare(%d, %d)", wnd, mode);
    if (mode < 0 || mode > 3)
        return JNI_FALSE;
    if (mode == 0) {
        updateApplication(env, 0, commands[mode]);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    i = findWindow(wnd);
    if (wnd <= 0 || (mode != 1 && i < 0) || (i < 0 && windowCount == MAX_WINDOWS)) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    if (i < 0)
        windows[windowCount++] = wnd;
    else if (mode == 2)
        windows[i] = windows[--windowCount];
    pthread_mutex_unlock(&lock);
    updateApplication(env, wnd, commands[mode]);
    if (mode != 2)
        queueEvent(KIND_SCREEN_UPDATE, wnd);
    return JNI_TRUE;
}

/* -1 keeps a value; with all four at -1 only the visibility changes. */
SD(SetPosition)(JNIEnv *env, jobject obj, jint x, jint y, jint w, jint h, jboolean visible)
{
    logC(env, obj, "SetPosition(%d, %d, %d, %d, %d)", x, y, w, h, visible);
    pthread_mutex_lock(&lock);
    if (x != -1) left = x;
    if (y != -1) top = y;
    if (w != -1) width = w;
    if (h != -1) height = h;
    pthread_mutex_unlock(&lock);
    if (x != -1 || y != -1)
        queueEvent(KIND_WINDOW_EVENT, WND_MOVED);
    if (w != -1 || h != -1)
        queueEvent(KIND_WINDOW_EVENT, WND_RESIZED);
    if (x == -1 && y == -1 && w == -1 && h == -1)
        queueEvent(KIND_WINDOW_EVENT, visible ? WND_SHOWN : WND_HIDDEN);
    return JNI_TRUE;
}

SD(waitForEvents)(JNIEnv *env, jobject obj, jint timeout)
{
    struct timespec until;
    int ready;

    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += timeout / 1000;
    until.tv_nsec += (timeout % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&lock);
    while (count == 0 && pthread_cond_timedwait(&queued, &lock, &until) != ETIMEDOUT)
        ;
    ready = count > 0;
    pthread_mutex_unlock(&lock);
    logC(env, obj, "waitForEvents(%d): %d queued", timeout, ready);
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvotro_sdsharedlet_SDWrapper_getQueuedEvent(JNIEnv *env, jobject obj)
{
    unsigned char e[EVENT_SIZE];
    jbyteArray array = (*env)->NewByteArray(env, EVENT_SIZE);

    memset(e, 0, EVENT_SIZE);
    pthread_mutex_lock(&lock);
    if (count > 0) {
        memcpy(e, events[head], EVENT_SIZE);
        head = (head + 1) % MAX_EVENTS;
        count--;
    }
    pthread_mutex_unlock(&lock);
    logC(env, obj, "getQueuedEvent: channel %d kind %d", e[0], e[1]);
    (*env)->SetByteArrayRegion(env, array, 0, EVENT_SIZE, (jbyte *)e);
    return array;
}

SD(PostEvent)(JNIEnv *env, jobject obj, jbyteArray data)
{
    logC(env, obj, "PostEvent: %d bytes", (int)(*env)->GetArrayLength(env, data));
    return JNI_TRUE;
}

/* The RFU timer's request goes to everyone (0); any other request to the queued users. */
SD(RequestFullUpdate)(JNIEnv *env, jobject obj, jint req)
{
    logC(env, obj, "RequestFullUpdate(%d)", req);
    queueEvent(KIND_FULL_UPDATE, req == RFU_TIMEOUT_REQUEST ? 0 : req);
    return JNI_TRUE;
}

SD(enableAnnotation)(JNIEnv *env, jobject obj, jboolean enable)
{
    logC(env, obj, "enableAnnotation(%d)", enable);
    if (!enable)
        queueEvent(KIND_ANNOTATION_END, 0);
    return JNI_TRUE;
}

SD(listen)(JNIEnv *env, jobject obj, jlong parent)
{
    logC(env, obj, "listen(%ld)", (long)parent);
    return JNI_TRUE;
}

SD(connect)(JNIEnv *env, jobject obj, jlong server)
{
    logC(env, obj, "connect(%ld)", (long)server);
    return JNI_TRUE;
}

SD(setRole)(JNIEnv *env, jobject obj, jint isHost)
{
    logC(env, obj, "setRole(%d)", isHost);
    return JNI_TRUE;
}

SD(EnableInputControl)(JNIEnv *env, jobject obj, jboolean enable, jlong token)
{
    logC(env, obj, "EnableInputControl(%d, %ld)", enable, (long)token);
    return JNI_TRUE;
}

SD(pauseCapture)(JNIEnv *env, jobject obj, jboolean pause)
{
    logC(env, obj, "pauseCapture(%d)", pause);
    return JNI_TRUE;
}

SD(hilight)(JNIEnv *env, jobject obj)
{
    logC(env, obj, "hilight");
    return JNI_TRUE;
}

SD(mark)(JNIEnv *env, jobject obj)
{
    logC(env, obj, "mark");
    return JNI_TRUE;
}

SD(clearAnnotations)(JNIEnv *env, jobject obj)
{
    logC(env, obj, "clearAnnotations");
    return JNI_TRUE;
}

SD(setParent)(JNIEnv *env, jobject obj, jstring parent)
{
    const char *caption = (*env)->GetStringUTFChars(env, parent, NULL);

    logC(env, obj, "setParent(%s)", caption);
    (*env)->ReleaseStringUTFChars(env, parent, caption);
    return JNI_TRUE;
}

SD(dummy)(JNIEnv *env, jobject obj)
{
    logC(env, obj, "dummy");
    return JNI_TRUE;
}
