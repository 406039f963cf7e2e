/*
 * Stand-in for the native launcher, which can't be had here (see README). This library plays the
 * launcher's executable: stubs/start appends the application's jar to it, and the JVM loads it
 * from j2e.app.path. It implements every native method of the runtime plainly: classes and
 * resources come from the embedded jar through java.util.zip.ZipFile, the console is standard
 * output, the event log and the system tray print to standard error, instances talk over Unix
 * datagram sockets, and there is no native splash screen.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallObjectMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), ap);
    va_end(ap);
    return r;
}

static void callv(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), ap);
    va_end(ap);
}

static jobject make(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), ap);
    va_end(ap);
    return r;
}

static jstring property(JNIEnv *env, const char *key)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
}

static char *copy(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static jfieldID handle(JNIEnv *env, jobject o, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "h", sig);
}

/* ---- the embedded jar ---- */

static jobject zip;

/* The embedded jar's entry of that name; NULL when it has none (or with an exception pending). */
static jobject zip_entry(JNIEnv *env, const char *name)
{
    if (zip == NULL) {
        jobject z = make(env, "java/util/zip/ZipFile", "(Ljava/lang/String;)V", property(env, "j2e.app.path"));
        if (z == NULL)
            return NULL;
        zip = (*env)->NewGlobalRef(env, z);
    }
    return call(env, zip, "getEntry", "(Ljava/lang/String;)Ljava/util/zip/ZipEntry;", (*env)->NewStringUTF(env, name));
}

static jbyteArray zip_bytes(JNIEnv *env, const char *name)
{
    jobject e = zip_entry(env, name);
    jobject in = e ? call(env, zip, "getInputStream", "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;", e) : NULL;
    if (in == NULL)
        return NULL;
    jbyteArray b = call(env, in, "readAllBytes", "()[B");
    if (!(*env)->ExceptionCheck(env))
        callv(env, in, "close", "()V");
    return b;
}

/* A j2e: URL for a resource name, or for a whole j2e: URL string, when the embedded jar holds it. */
static jobject j2e_url(JNIEnv *env, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *entry = strncmp(name, "j2e:", 4) ? name : name + 4;
    char spec[strlen(entry) + 5];
    sprintf(spec, "j2e:%s", entry);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (zip_entry(env, spec + 4) == NULL)
        return NULL;
    return make(env, "java/net/URL", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, spec));
}

JNIEXPORT jclass JNICALL Java_com_minerex_j2e_Jar2ExeClassLoader_defineClass(JNIEnv *env, jobject self, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    size_t len = strlen(n);
    char path[len + 7];
    for (size_t i = 0; i < len; i++)
        path[i] = n[i] == '.' ? '/' : n[i];
    strcpy(path + len, ".class");
    (*env)->ReleaseStringUTFChars(env, name, n);
    jbyteArray b = zip_bytes(env, path);
    if (b == NULL)
        return NULL;
    path[len] = 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, b, NULL);
    jclass c = (*env)->DefineClass(env, path, self, bytes, (*env)->GetArrayLength(env, b));
    (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
    return c;
}

JNIEXPORT jobject JNICALL Java_com_minerex_j2e_Jar2ExeClassLoader_findResource(JNIEnv *env, jobject self, jstring name)
{
    jobject url = j2e_url(env, name);
    if (url != NULL || (*env)->ExceptionCheck(env))
        return url;
    jclass loader = (*env)->FindClass(env, "java/net/URLClassLoader");
    jmethodID find = (*env)->GetMethodID(env, loader, "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
    return (*env)->CallNonvirtualObjectMethod(env, self, loader, find, name);
}

JNIEXPORT jobject JNICALL Java_com_minerex_j2e_Jar2ExeClassLoader_findResources(JNIEnv *env, jobject self, jstring name)
{
    jclass loader = (*env)->FindClass(env, "java/net/URLClassLoader");
    jmethodID find = (*env)->GetMethodID(env, loader, "findResources", "(Ljava/lang/String;)Ljava/util/Enumeration;");
    jobject found = (*env)->CallNonvirtualObjectMethod(env, self, loader, find, name);
    jobject url = found ? j2e_url(env, name) : NULL;
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jclass colls = (*env)->FindClass(env, "java/util/Collections");
    jobject list = (*env)->CallStaticObjectMethod(env, colls,
        (*env)->GetStaticMethodID(env, colls, "list", "(Ljava/util/Enumeration;)Ljava/util/ArrayList;"), found);
    if (url != NULL)
        callv(env, list, "add", "(ILjava/lang/Object;)V", 0, url);
    return (*env)->CallStaticObjectMethod(env, colls,
        (*env)->GetStaticMethodID(env, colls, "enumeration", "(Ljava/util/Collection;)Ljava/util/Enumeration;"), list);
}

JNIEXPORT jbyteArray JNICALL Java_com_minerex_j2e_Handler_loadResourceData(JNIEnv *env, jobject self, jstring res)
{
    const char *r = (*env)->GetStringUTFChars(env, res, NULL);
    jbyteArray b = zip_bytes(env, strncmp(r, "j2e:", 4) ? r : r + 4);
    (*env)->ReleaseStringUTFChars(env, res, r);
    return b;
}

/* ---- the console ---- */

JNIEXPORT void JNICALL Java_com_minerex_j2e_RedirOutputStream_write(JNIEnv *env, jobject self, jint c)
{
    putchar(c);
    fflush(stdout);
}

/* ---- the event log: one line an event on standard error ---- */

struct eventlog { char *server, *source; };

JNIEXPORT void JNICALL Java_com_minerex_j2e_EventLog_init(JNIEnv *env, jobject self, jstring server, jstring source)
{
    struct eventlog *log = malloc(sizeof *log);
    log->server = copy(env, server);
    log->source = copy(env, source);
    (*env)->SetLongField(env, self, handle(env, self, "J"), (jlong) (intptr_t) log);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_EventLog_reportEvent(JNIEnv *env, jobject self, jshort type,
    jshort category, jint event_id, jobjectArray messages, jbyteArray data)
{
    static const char *types[17] = { [0] = "SUCCESS", [1] = "ERROR", [2] = "WARNING", [4] = "INFORMATION",
        [8] = "AUDIT_SUCCESS", [16] = "AUDIT_FAILURE" };
    struct eventlog *log = (struct eventlog *) (intptr_t) (*env)->GetLongField(env, self, handle(env, self, "J"));
    flockfile(stderr);
    fprintf(stderr, "%s", log->source ? log->source : "null");
    if (log->server)
        fprintf(stderr, " on %s", log->server);
    if (type >= 0 && type <= 16 && types[type])
        fprintf(stderr, ": %s", types[type]);
    else
        fprintf(stderr, ": type %d", type);
    fprintf(stderr, " category %d id %d", category, event_id);
    for (jsize i = 0; messages && i < (*env)->GetArrayLength(env, messages); i++) {
        char *m = copy(env, (*env)->GetObjectArrayElement(env, messages, i));
        fprintf(stderr, m ? " \"%s\"" : " null", m);
        free(m);
    }
    if (data && (*env)->GetArrayLength(env, data) > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fprintf(stderr, " data ");
        for (jsize i = 0; i < (*env)->GetArrayLength(env, data); i++)
            fprintf(stderr, "%02x", (unsigned char) bytes[i]);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    fputc('\n', stderr);
    funlockfile(stderr);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_EventLog_finalize(JNIEnv *env, jobject self)
{
    jfieldID h = handle(env, self, "J");
    struct eventlog *log = (struct eventlog *) (intptr_t) (*env)->GetLongField(env, self, h);
    if (log) {
        free(log->server);
        free(log->source);
        free(log);
        (*env)->SetLongField(env, self, h, 0);
    }
}

/* ---- instances of one executable: a datagram socket each, named by its process id ---- */

static int inst_sock = -1;
static char inst_dir[80];
static JavaVM *vm;
static jobject receiver;
static int receiving;
static pthread_mutex_t inst_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t inst_cond = PTHREAD_COND_INITIALIZER;

static struct sockaddr_un inst_addr(int pid)
{
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    snprintf(a.sun_path, sizeof a.sun_path, "%s/%d", inst_dir, pid);
    return a;
}

/* On the first call, binds this process's socket in a folder of the executable's own. */
static void inst_register(JNIEnv *env)
{
    pthread_mutex_lock(&inst_lock);
    if (inst_sock < 0) {
        jstring app = property(env, "j2e.app.path");
        const char *p = (*env)->GetStringUTFChars(env, app, NULL);
        unsigned hash = 5381;
        for (const char *c = p; *c; c++)
            hash = hash * 33 + (unsigned char) *c;
        (*env)->ReleaseStringUTFChars(env, app, p);
        char *tmp = copy(env, property(env, "java.io.tmpdir"));
        snprintf(inst_dir, sizeof inst_dir, "%s/j2e-%08x", tmp, hash);
        free(tmp);
        mkdir(inst_dir, 0700);
        struct sockaddr_un a = inst_addr(getpid());
        unlink(a.sun_path);
        inst_sock = socket(AF_UNIX, SOCK_DGRAM, 0);
        bind(inst_sock, (struct sockaddr *) &a, sizeof a);
        (*env)->GetJavaVM(env, &vm);
    }
    pthread_mutex_unlock(&inst_lock);
}

struct inst { long long since; int pid; };

static int inst_order(const void *x, const void *y)
{
    const struct inst *a = x, *b = y;
    return a->since != b->since ? (a->since < b->since ? -1 : 1) : a->pid - b->pid;
}

/* The live instances in the order they registered; the sockets of instances that are gone are removed. */
static int inst_list(JNIEnv *env, struct inst **list)
{
    inst_register(env);
    int n = 0, size = 0;
    *list = NULL;
    DIR *dir = opendir(inst_dir);
    for (struct dirent *e; dir && (e = readdir(dir)) != NULL; ) {
        int pid = atoi(e->d_name);
        if (pid <= 0)
            continue;
        struct sockaddr_un a = inst_addr(pid);
        struct stat st;
        int s = socket(AF_UNIX, SOCK_DGRAM, 0);
        int live = connect(s, (struct sockaddr *) &a, sizeof a) == 0;
        if (!live && errno == ECONNREFUSED)
            unlink(a.sun_path);
        close(s);
        if (!live || stat(a.sun_path, &st) != 0)
            continue;
        if (n == size)
            *list = realloc(*list, (size = 2 * size + 4) * sizeof **list);
        (*list)[n++] = (struct inst) { st.st_mtim.tv_sec * 1000000000LL + st.st_mtim.tv_nsec, pid };
    }
    if (dir)
        closedir(dir);
    qsort(*list, n, sizeof **list, inst_order);
    return n;
}

JNIEXPORT jintArray JNICALL Java_com_minerex_j2e_Instances_getInstances(JNIEnv *env, jclass cls)
{
    struct inst *list;
    int n = inst_list(env, &list);
    jintArray ids = (*env)->NewIntArray(env, n);
    for (int i = 0; i < n; i++)
        (*env)->SetIntArrayRegion(env, ids, i, 1, &list[i].pid);
    free(list);
    return ids;
}

JNIEXPORT jint JNICALL Java_com_minerex_j2e_Instances_getFirstInstance(JNIEnv *env, jclass cls)
{
    struct inst *list;
    int first = inst_list(env, &list) > 0 ? list[0].pid : getpid();
    free(list);
    return first;
}

JNIEXPORT jint JNICALL Java_com_minerex_j2e_Instances_getCurrentInstance(JNIEnv *env, jclass cls)
{
    inst_register(env);
    return getpid();
}

/* A message is the sender's id followed by the object, Java-serialized. */
JNIEXPORT void JNICALL Java_com_minerex_j2e_Instances_sendObject(JNIEnv *env, jclass cls, jint target, jobject object)
{
    inst_register(env);
    jobject bytes = make(env, "java/io/ByteArrayOutputStream", "()V");
    jobject out = make(env, "java/io/ObjectOutputStream", "(Ljava/io/OutputStream;)V", bytes);
    if (out == NULL)
        return;
    callv(env, out, "writeObject", "(Ljava/lang/Object;)V", object);
    if ((*env)->ExceptionCheck(env))
        return;
    callv(env, out, "close", "()V");
    jbyteArray b = call(env, bytes, "toByteArray", "()[B");
    jsize n = (*env)->GetArrayLength(env, b);
    jint self = getpid();
    char *msg = malloc(sizeof self + n);
    memcpy(msg, &self, sizeof self);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) (msg + sizeof self));
    struct sockaddr_un a = inst_addr(target);
    sendto(inst_sock, msg, sizeof self + n, 0, (struct sockaddr *) &a, sizeof a);
    free(msg);
}

/* A datagram is in the target's queue once sendto returns, so nothing is left to wait for. */
JNIEXPORT void JNICALL Java_com_minerex_j2e_Instances_flush(JNIEnv *env, jclass cls)
{
}

static void *inst_receive(void *unused)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    size_t size = 1 << 20;
    char *buf = malloc(size);
    for (;;) {
        ssize_t n = recv(inst_sock, buf, size, 0);
        jint sender;
        if (n < (ssize_t) sizeof sender)
            continue;
        memcpy(&sender, buf, sizeof sender);
        (*env)->PushLocalFrame(env, 16);
        pthread_mutex_lock(&inst_lock);
        while (receiver == NULL)
            pthread_cond_wait(&inst_cond, &inst_lock);
        jobject r = (*env)->NewLocalRef(env, receiver);
        pthread_mutex_unlock(&inst_lock);
        jbyteArray b = (*env)->NewByteArray(env, n - sizeof sender);
        (*env)->SetByteArrayRegion(env, b, 0, n - sizeof sender, (jbyte *) (buf + sizeof sender));
        jobject in = make(env, "java/io/ObjectInputStream", "(Ljava/io/InputStream;)V",
            make(env, "java/io/ByteArrayInputStream", "([B)V", b));
        jobject object = in ? call(env, in, "readObject", "()Ljava/lang/Object;") : NULL;
        if (!(*env)->ExceptionCheck(env))
            callv(env, r, "onReceive", "(ILjava/io/Serializable;)V", sender, object);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_Instances_setReceiver(JNIEnv *env, jclass cls, jobject r)
{
    inst_register(env);
    pthread_mutex_lock(&inst_lock);
    if (receiver != NULL)
        (*env)->DeleteGlobalRef(env, receiver);
    receiver = r ? (*env)->NewGlobalRef(env, r) : NULL;
    if (!receiving) {
        pthread_t thread;
        receiving = pthread_create(&thread, NULL, inst_receive, NULL) == 0;
    }
    pthread_cond_broadcast(&inst_cond);
    pthread_mutex_unlock(&inst_lock);
}

/* ---- the system tray: its state on standard error ---- */

struct tray { int used, shown, icon, info_icon; char *tip, *caption, *text; };

static struct tray *trays;
static int tray_count;
static jobject tray_callback;  /* kept for clicks; nothing points or clicks here */
static pthread_mutex_t tray_lock = PTHREAD_MUTEX_INITIALIZER;

static void tray_set(JNIEnv *env, struct tray *t, jint icon, jstring tip, jstring caption, jstring text, jint info_icon)
{
    free(t->tip);
    free(t->caption);
    free(t->text);
    t->icon = icon;
    t->tip = copy(env, tip);
    t->caption = copy(env, caption);
    t->text = copy(env, text);
    t->info_icon = info_icon;
}

static void tray_print(int h)
{
    static const char *infos[] = { "no icon", "info", "warning", "error" };
    struct tray *t = &trays[h];
    if (!t->shown) {
        fprintf(stderr, "tray %d hidden\n", h);
        return;
    }
    fprintf(stderr, "tray %d shown: icon %d, tip \"%s\"", h, t->icon, t->tip ? t->tip : "");
    if (t->caption || t->text)
        fprintf(stderr, ", balloon (%s) \"%s\": \"%s\"", t->info_icon >= 0 && t->info_icon < 4 ? infos[t->info_icon] : "?",
            t->caption ? t->caption : "", t->text ? t->text : "");
    fputc('\n', stderr);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SystemTray_init(JNIEnv *env, jobject self, jint icon, jstring tip,
    jstring caption, jstring text, jint info_icon)
{
    pthread_mutex_lock(&tray_lock);
    int h = 1;
    while (h < tray_count && trays[h].used)
        h++;
    if (h >= tray_count) {
        trays = realloc(trays, (h + 1) * sizeof *trays);
        memset(trays + tray_count, 0, (h + 1 - tray_count) * sizeof *trays);
        tray_count = h + 1;
    }
    trays[h].used = 1;
    tray_set(env, &trays[h], icon, tip, caption, text, info_icon);
    (*env)->SetIntField(env, self, handle(env, self, "I"), h);
    pthread_mutex_unlock(&tray_lock);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SystemTray_Change(JNIEnv *env, jobject self, jint icon, jstring tip,
    jstring caption, jstring text, jint info_icon)
{
    pthread_mutex_lock(&tray_lock);
    int h = (*env)->GetIntField(env, self, handle(env, self, "I"));
    tray_set(env, &trays[h], icon, tip, caption, text, info_icon);
    tray_print(h);
    pthread_mutex_unlock(&tray_lock);
}

static void tray_show(JNIEnv *env, jobject self, int shown)
{
    pthread_mutex_lock(&tray_lock);
    int h = (*env)->GetIntField(env, self, handle(env, self, "I"));
    trays[h].shown = shown;
    tray_print(h);
    pthread_mutex_unlock(&tray_lock);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SystemTray_Show(JNIEnv *env, jobject self)
{
    tray_show(env, self, 1);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SystemTray_Hide(JNIEnv *env, jobject self)
{
    tray_show(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SystemTray_finalize(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&tray_lock);
    jfieldID f = handle(env, self, "I");
    int h = (*env)->GetIntField(env, self, f);
    if (h > 0) {
        tray_set(env, &trays[h], 0, NULL, NULL, NULL, 0);
        trays[h].used = trays[h].shown = 0;
        (*env)->SetIntField(env, self, f, 0);
    }
    pthread_mutex_unlock(&tray_lock);
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SystemTray_setSystemTrayCallback(JNIEnv *env, jclass cls, jobject callback)
{
    pthread_mutex_lock(&tray_lock);
    if (tray_callback != NULL)
        (*env)->DeleteGlobalRef(env, tray_callback);
    tray_callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    pthread_mutex_unlock(&tray_lock);
}

/* ---- the splash screen: the stand-in shows none of its own ---- */

JNIEXPORT jobject JNICALL Java_com_minerex_j2e_SplashScreen_nativeGetSplashScreen(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SplashScreen_nativeAutoClose(JNIEnv *env, jobject self, jint msec)
{
}

JNIEXPORT void JNICALL Java_com_minerex_j2e_SplashScreen_nativeClose(JNIEnv *env, jobject self)
{
}
