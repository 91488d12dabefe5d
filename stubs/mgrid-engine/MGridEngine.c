/*
 * Stand-in for the MGridEngine native library, which can't be had here: a small JNI library for
 * kr.co.belrator.mgrid.Downloader that copies local files in chunks as a "download", hands back a
 * file: URL of a local file as a "stream", converts SubRip subtitles to WebVTT and logs its starts
 * and stops. The Java methods are synchronized, so no call here runs beside another.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define CHUNK (64 * 1024)

enum { READY = 0, SENDING = 2, COMPLETE = 3, ABORT = 4, ERROR = 5 };

static struct {
    int state, paused;
    FILE *in, *out;
    long long received, total;
    char path[PATH_MAX];
} down = { READY };

static struct {
    int state, paused;
    char url[PATH_MAX + 8];
} stream = { READY };

static char log_file[PATH_MAX];

/* ---------- strings ---------- */

static char *from_java(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf ? utf : "");
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void put_utf8(char **o, unsigned code) {
    if (code < 0x80) { *(*o)++ = (char) code; }
    else if (code < 0x800) { *(*o)++ = (char) (0xC0 | code >> 6); *(*o)++ = (char) (0x80 | (code & 0x3F)); }
    else { *(*o)++ = (char) (0xE0 | code >> 12); *(*o)++ = (char) (0x80 | (code >> 6 & 0x3F));
           *(*o)++ = (char) (0x80 | (code & 0x3F)); }
}

/* The string value of "key" in a JSON object, unescaped into out; 0 when missing or empty. */
static int json_string(const char *json, const char *key, char *out, size_t size) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    for (const char *p = strstr(json, quoted); p; p = strstr(p + 1, quoted)) {
        const char *v = p + strlen(quoted);
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        if (*v++ != ':') continue;
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        if (*v++ != '"') continue;
        char *o = out, *end = out + size - 4;
        for (; *v && *v != '"' && o < end; v++) {
            if (*v != '\\') { *o++ = *v; continue; }
            switch (*++v) {
                case 'n': *o++ = '\n'; break;
                case 't': *o++ = '\t'; break;
                case 'r': *o++ = '\r'; break;
                case 'b': *o++ = '\b'; break;
                case 'f': *o++ = '\f'; break;
                case 'u': {
                    unsigned code = 0;
                    if (sscanf(v + 1, "%4x", &code) != 1) return 0;
                    put_utf8(&o, code);
                    v += 4;
                    break;
                }
                case '\0': return 0;
                default: *o++ = *v; break; /* \" \\ \/ */
            }
        }
        *o = '\0';
        return o > out;
    }
    return 0;
}

/* A local path from a path or a file: URL, percent-decoded. */
static void local_path(const char *source, char *out, size_t size) {
    if (strncmp(source, "file://", 7) == 0) source += 7;
    else if (strncmp(source, "file:", 5) == 0) source += 5;
    else { snprintf(out, size, "%s", source); return; }
    char *o = out, *end = out + size - 1;
    for (; *source && o < end; source++) {
        unsigned code;
        if (*source == '%' && sscanf(source + 1, "%2x", &code) == 1) { *o++ = (char) code; source += 2; }
        else *o++ = *source;
    }
    *o = '\0';
}

/* s with '"', '\\' and control characters escaped for a JSON string. */
static void json_escape(const char *s, char *out, size_t size) {
    char *o = out, *end = out + size - 7;
    for (; *s && o < end; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { *o++ = '\\'; *o++ = (char) c; }
        else if (c < 0x20) o += sprintf(o, "\\u%04x", c);
        else *o++ = (char) c;
    }
    *o = '\0';
}

static int readable_file(const char *path) {
    struct stat st;
    FILE *f;
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(path, "rb"))) return 0;
    fclose(f);
    return 1;
}

static void log_line(const char *what, const char *detail) {
    if (!log_file[0]) return;
    FILE *f = fopen(log_file, "a");
    if (!f) return;
    char stamp[32];
    time_t now = time(NULL);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(f, "%s  %s %s\n", stamp, what, detail);
    fclose(f);
}

/* ---------- download ---------- */

static void close_download(void) {
    if (down.in) fclose(down.in);
    if (down.out) fclose(down.out);
    down.in = down.out = NULL;
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_startDownload(JNIEnv *env, jobject self, jstring info) {
    char *json = from_java(env, info);
    char url[PATH_MAX], source[PATH_MAX], target[PATH_MAX], dir[PATH_MAX];
    int ok = json_string(json, "url", url, sizeof url) && json_string(json, "path", target, sizeof target);
    free(json);
    if (down.state == SENDING) return -6;
    if (!ok) return -2;
    local_path(url, source, sizeof source);
    if (!readable_file(source)) return -2;
    struct stat st;
    if (stat(target, &st) == 0) return -1;
    snprintf(dir, sizeof dir, "%s", target);
    char *slash = strrchr(dir, '/');
    if (slash) { *slash = '\0'; if (!dir[0]) strcpy(dir, "/"); } else strcpy(dir, ".");
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) return -5;
    if (!(down.out = fopen(target, "wb"))) return -3;
    down.in = fopen(source, "rb");
    stat(source, &st);
    down.total = st.st_size;
    down.received = 0;
    down.paused = 0;
    down.state = SENDING;
    snprintf(down.path, sizeof down.path, "%s", target);
    log_line("startDownload", target);
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_stopDownload(JNIEnv *env, jobject self) {
    if (down.state != SENDING) return 0;
    close_download();
    down.state = ABORT;
    log_line("stopDownload", down.path);
    return 0;
}

JNIEXPORT jstring JNICALL Java_kr_co_belrator_mgrid_Downloader_getDownInfo(JNIEnv *env, jobject self) {
    if (down.state == SENDING && !down.paused) {
        static char buffer[CHUNK];
        size_t n = fread(buffer, 1, CHUNK, down.in);
        if (n > 0 && fwrite(buffer, 1, n, down.out) != n) { close_download(); down.state = ERROR; }
        else {
            down.received += (long long) n;
            if (n < CHUNK || down.received >= down.total) {
                int failed = ferror(down.in);
                close_download();
                down.state = failed ? ERROR : COMPLETE;
            }
        }
    }
    char path[2 * PATH_MAX], json[2 * PATH_MAX + 128];
    json_escape(down.path, path, sizeof path);
    snprintf(json, sizeof json, "{\"state\":%d,\"received\":%lld,\"total\":%lld,\"path\":\"%s\"}",
             down.state, down.received, down.total, path);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_pauseDownload(JNIEnv *env, jobject self) {
    down.paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_resumeDownload(JNIEnv *env, jobject self) {
    down.paused = 0;
    return 0;
}

/* ---------- streaming ---------- */

JNIEXPORT jstring JNICALL Java_kr_co_belrator_mgrid_Downloader_startStreaming(JNIEnv *env, jobject self, jstring info) {
    char *json = from_java(env, info);
    char url[PATH_MAX], source[PATH_MAX], full[PATH_MAX];
    int ok = json_string(json, "url", url, sizeof url);
    free(json);
    stream.paused = 0;
    stream.url[0] = '\0';
    if (ok) local_path(url, source, sizeof source);
    if (!ok || !readable_file(source) || !realpath(source, full)) {
        stream.state = ERROR;
        log_line("startStreaming failed:", ok ? url : "(no url)");
        return (*env)->NewStringUTF(env, "");
    }
    snprintf(stream.url, sizeof stream.url, "file://%s", full);
    stream.state = SENDING;
    log_line("startStreaming", stream.url);
    return (*env)->NewStringUTF(env, stream.url);
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_stopStreaming(JNIEnv *env, jobject self) {
    stream.state = ABORT;
    log_line("stopStreaming", stream.url);
    return 0;
}

JNIEXPORT jstring JNICALL Java_kr_co_belrator_mgrid_Downloader_getStreamInfo(JNIEnv *env, jobject self) {
    char url[2 * sizeof stream.url], json[2 * sizeof stream.url + 64];
    json_escape(stream.url, url, sizeof url);
    snprintf(json, sizeof json, "{\"state\":%d,\"url\":\"%s\",\"paused\":%s}",
             stream.state, url, stream.paused ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_pauseStreaming(JNIEnv *env, jobject self) {
    stream.paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_resumeStreaming(JNIEnv *env, jobject self) {
    stream.paused = 0;
    return 0;
}

/* ---------- subtitles and log ---------- */

JNIEXPORT jint JNICALL Java_kr_co_belrator_mgrid_Downloader_convertVTT(JNIEnv *env, jobject self, jstring input, jstring output) {
    char *in_path = from_java(env, input), *out_path = from_java(env, output);
    FILE *in = readable_file(in_path) ? fopen(in_path, "rb") : NULL;
    FILE *out = in ? fopen(out_path, "wb") : NULL;
    free(in_path);
    free(out_path);
    if (!in) return -2;
    if (!out) { fclose(in); return -3; }
    fputs("WEBVTT\n\n", out);
    char line[8192];
    int first = 1;
    while (fgets(line, sizeof line, in)) {
        char *text = line;
        if (first && strncmp(text, "\xEF\xBB\xBF", 3) == 0) text += 3;
        first = 0;
        text[strcspn(text, "\r\n")] = '\0';
        if (strstr(text, "-->"))
            for (char *c = text; *c; c++) if (*c == ',') *c = '.';
        fprintf(out, "%s\n", text);
    }
    fclose(in);
    return fclose(out) == 0 ? 0 : -3;
}

JNIEXPORT jstring JNICALL Java_kr_co_belrator_mgrid_Downloader_setLogPath(JNIEnv *env, jobject self, jstring folder) {
    char *path = from_java(env, folder);
    log_file[0] = '\0';
    if (path[0]) {
        for (char *p = path + 1; *p; p++)
            if (*p == '/') { *p = '\0'; mkdir(path, 0777); *p = '/'; }
        mkdir(path, 0777);
        snprintf(log_file, sizeof log_file, "%s/mgrid_engine.log", path);
    }
    free(path);
    return (*env)->NewStringUTF(env, log_file);
}
