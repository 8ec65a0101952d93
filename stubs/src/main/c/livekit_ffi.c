// Stand-in for LiveKit's native FFI library (liblivekit_ffi): forwards its four exports to the Java stand-in standin.livekit.FfiBridge and calls the registered callback with the event bytes it emits.
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BRIDGE_CLASS "standin/livekit/FfiBridge"
#define BRIDGE_NAME "standin.livekit.FfiBridge"

/* The event callback as LiveKitFfi.FfiCallbackFn declares it: (Pointer data, long size). */
typedef void (*FfiCallbackFn)(const uint8_t *data, size_t size);
typedef jint (JNICALL *GetCreatedJavaVMsFn)(JavaVM **, jsize, jsize *);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass bridge; /* global reference */
static jmethodID m_initialize, m_request, m_drop_handle, m_dispose;
static FfiCallbackFn callback; /* read and written with __atomic */

/* The JVM this library was loaded into. libjvm is opened with RTLD_GLOBAL by the java launcher,
 * so its export is found without linking against it. */
static JavaVM *find_vm(void) {
    if (vm != NULL) return vm;
    GetCreatedJavaVMsFn get = (GetCreatedJavaVMsFn) dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
    if (get == NULL) {
        void *jvm = dlopen("libjvm.so", RTLD_NOW | RTLD_NOLOAD);
        if (jvm != NULL) get = (GetCreatedJavaVMsFn) dlsym(jvm, "JNI_GetCreatedJavaVMs");
    }
    if (get == NULL) {
        fprintf(stderr, "[livekit_ffi stand-in] JNI_GetCreatedJavaVMs not found: not inside a JVM\n");
        return NULL;
    }
    JavaVM *vms[1];
    jsize count = 0;
    if (get(vms, 1, &count) != JNI_OK || count < 1) {
        fprintf(stderr, "[livekit_ffi stand-in] no running JVM\n");
        return NULL;
    }
    vm = vms[0];
    return vm;
}

/* The calling thread's JNIEnv, attaching the thread (as a daemon) when it is not attached yet. */
static JNIEnv *thread_env(void) {
    JavaVM *jvm = find_vm();
    if (jvm == NULL) return NULL;
    JNIEnv *env = NULL;
    jint rc = (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_8);
    if (rc == JNI_OK) return env;
    if (rc == JNI_EDETACHED && (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) == JNI_OK) return env;
    fprintf(stderr, "[livekit_ffi stand-in] cannot attach thread to the JVM\n");
    return NULL;
}

/* Prints and clears a pending Java exception; returns 1 when there was one. */
static int java_failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* FindClass uses the loader of the Java frame that called in; when that does not see the bridge,
 * the thread's context class loader is asked. */
static jclass load_bridge(JNIEnv *env) {
    jclass found = (*env)->FindClass(env, BRIDGE_CLASS);
    if (found != NULL) return found;
    (*env)->ExceptionClear(env);

    jclass thread_cls = (*env)->FindClass(env, "java/lang/Thread");
    jclass loader_cls = (*env)->FindClass(env, "java/lang/ClassLoader");
    if (thread_cls == NULL || loader_cls == NULL) { java_failed(env); return NULL; }
    jmethodID current = (*env)->GetStaticMethodID(env, thread_cls, "currentThread", "()Ljava/lang/Thread;");
    jmethodID context = (*env)->GetMethodID(env, thread_cls, "getContextClassLoader", "()Ljava/lang/ClassLoader;");
    jmethodID load = (*env)->GetMethodID(env, loader_cls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_cls, current);
    jobject loader = thread != NULL ? (*env)->CallObjectMethod(env, thread, context) : NULL;
    if (java_failed(env) || loader == NULL) return NULL;
    jstring name = (*env)->NewStringUTF(env, BRIDGE_NAME);
    found = (jclass) (*env)->CallObjectMethod(env, loader, load, name);
    if (java_failed(env)) return NULL;
    return found;
}

/* FfiBridge.emit(byte[]): copies the event bytes and hands them to the registered callback. The
 * copy lives for the call only, as the real library's event buffers do. */
static void JNICALL native_emit(JNIEnv *env, jclass cls, jbyteArray event) {
    (void) cls;
    FfiCallbackFn cb = __atomic_load_n(&callback, __ATOMIC_ACQUIRE);
    if (cb == NULL || event == NULL) return;
    jsize len = (*env)->GetArrayLength(env, event);
    uint8_t *copy = malloc(len > 0 ? (size_t) len : 1);
    if (copy == NULL) return;
    (*env)->GetByteArrayRegion(env, event, 0, len, (jbyte *) copy);
    cb(copy, (size_t) len);
    free(copy);
}

/* Looks the bridge up once per process and registers emit; 1 on success. */
static int bind_bridge(JNIEnv *env) {
    if (bridge == NULL) {
        jclass local = load_bridge(env);
        if (local == NULL) {
            fprintf(stderr, "[livekit_ffi stand-in] %s not on the class path\n", BRIDGE_NAME);
            return 0;
        }
        m_initialize = (*env)->GetStaticMethodID(env, local, "initialize", "(ZLjava/lang/String;Ljava/lang/String;)V");
        m_request = (*env)->GetStaticMethodID(env, local, "request", "([B)[J");
        m_drop_handle = (*env)->GetStaticMethodID(env, local, "dropHandle", "(J)Z");
        m_dispose = (*env)->GetStaticMethodID(env, local, "dispose", "()V");
        if (m_initialize == NULL || m_request == NULL || m_drop_handle == NULL || m_dispose == NULL) {
            java_failed(env);
            return 0;
        }
        bridge = (jclass) (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    JNINativeMethod natives[] = {
        { (char *) "emit", (char *) "([B)V", (void *) native_emit },
    };
    if ((*env)->RegisterNatives(env, bridge, natives, 1) != JNI_OK) {
        java_failed(env);
        return 0;
    }
    return 1;
}

/* LiveKitFfi.livekit_ffi_initialize(FfiCallbackFn, boolean, String, String); JNA passes the
 * boolean as a 32-bit int. */
void livekit_ffi_initialize(FfiCallbackFn cb, int32_t capture_logs, const char *sdk, const char *sdk_version) {
    pthread_mutex_lock(&lock);
    JNIEnv *env = thread_env();
    if (env == NULL || !bind_bridge(env)) {
        pthread_mutex_unlock(&lock);
        return;
    }
    __atomic_store_n(&callback, cb, __ATOMIC_RELEASE);
    jstring j_sdk = sdk != NULL ? (*env)->NewStringUTF(env, sdk) : NULL;
    jstring j_version = sdk_version != NULL ? (*env)->NewStringUTF(env, sdk_version) : NULL;
    (*env)->CallStaticVoidMethod(env, bridge, m_initialize, (jboolean) (capture_logs != 0), j_sdk, j_version);
    java_failed(env);
    if (j_sdk != NULL) (*env)->DeleteLocalRef(env, j_sdk);
    if (j_version != NULL) (*env)->DeleteLocalRef(env, j_version);
    pthread_mutex_unlock(&lock);
}

/* LiveKitFfi.livekit_ffi_request: the Java side answers {handle, address, length} of a response
 * buffer it owns until the handle is dropped, or null on failure (handle 0, as the real library
 * answers a request it cannot serve). */
uint64_t livekit_ffi_request(const uint8_t *data, size_t len, const uint8_t **res_ptr, size_t *res_len) {
    if (res_ptr != NULL) *res_ptr = NULL;
    if (res_len != NULL) *res_len = 0;
    JNIEnv *env = thread_env();
    if (env == NULL || bridge == NULL || (data == NULL && len > 0)) return 0;

    jbyteArray request = (*env)->NewByteArray(env, (jsize) len);
    if (request == NULL) { java_failed(env); return 0; }
    if (len > 0) (*env)->SetByteArrayRegion(env, request, 0, (jsize) len, (const jbyte *) data);
    jlongArray answer = (jlongArray) (*env)->CallStaticObjectMethod(env, bridge, m_request, request);
    (*env)->DeleteLocalRef(env, request);
    if (java_failed(env) || answer == NULL) return 0;

    jlong values[3] = { 0, 0, 0 };
    if ((*env)->GetArrayLength(env, answer) >= 3) (*env)->GetLongArrayRegion(env, answer, 0, 3, values);
    (*env)->DeleteLocalRef(env, answer);
    if (res_ptr != NULL) *res_ptr = (const uint8_t *) (uintptr_t) values[1];
    if (res_len != NULL) *res_len = (size_t) values[2];
    return (uint64_t) values[0];
}

/* LiveKitFfi.livekit_ffi_drop_handle; JNA reads the boolean result as a 32-bit int. */
int32_t livekit_ffi_drop_handle(uint64_t handle) {
    JNIEnv *env = thread_env();
    if (env == NULL || bridge == NULL) return 0;
    jboolean dropped = (*env)->CallStaticBooleanMethod(env, bridge, m_drop_handle, (jlong) handle);
    if (java_failed(env)) return 0;
    return dropped ? 1 : 0;
}

/* LiveKitFfi.livekit_ffi_dispose: the Java side leaves its rooms and frees every handle; no event
 * reaches the callback afterwards. */
void livekit_ffi_dispose(void) {
    pthread_mutex_lock(&lock);
    JNIEnv *env = thread_env();
    if (env != NULL && bridge != NULL) {
        (*env)->CallStaticVoidMethod(env, bridge, m_dispose);
        java_failed(env);
    }
    __atomic_store_n(&callback, NULL, __ATOMIC_RELEASE);
    pthread_mutex_unlock(&lock);
}
