/*
 * Stand-in for librust_lib_nlpa2.so, the app's Rust part, whose QRTR socket family this
 * machine's kernel lacks. It holds QrtrUserService's five JNI functions over a one-node
 * datagram bus on this machine: the node is this process's id, a bus's port is its socket
 * descriptor, and each bus is a Unix datagram socket bound to the abstract name of its
 * (node, port), so send reaches the socket at (node, port).
 */
#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <stddef.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static socklen_t bus_address(struct sockaddr_un *addr, int node, int port) {
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    /* sun_path[0] stays 0: an abstract name, gone with its socket */
    int n = snprintf(addr->sun_path + 1, sizeof(addr->sun_path) - 1, "nlpa2-qrtr/%d/%d", node, port);
    return (socklen_t)(offsetof(struct sockaddr_un, sun_path) + 1 + n);
}

static void throw_errno(JNIEnv *env, const char *what) {
    char message[128];
    snprintf(message, sizeof(message), "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT jint JNICALL Java_ee_welronia_nlpa2_QrtrUserService_nativeOpenBus(JNIEnv *env, jobject self) {
    int fd = socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0) {
        throw_errno(env, "openBus");
        return -1;
    }
    struct sockaddr_un addr;
    socklen_t len = bus_address(&addr, getpid(), fd);
    if (bind(fd, (struct sockaddr *)&addr, len) < 0) {
        throw_errno(env, "openBus");
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_ee_welronia_nlpa2_QrtrUserService_nativeBusNode(JNIEnv *env, jobject self, jint fd) {
    return getpid();
}

JNIEXPORT jint JNICALL Java_ee_welronia_nlpa2_QrtrUserService_nativeSend(
        JNIEnv *env, jobject self, jint fd, jint node, jint port, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    struct sockaddr_un addr;
    socklen_t len = bus_address(&addr, node, port);
    ssize_t sent = sendto(fd, bytes, (size_t)size, 0, (struct sockaddr *)&addr, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (sent < 0) {
        throw_errno(env, "send");
        return -1;
    }
    return (jint)sent;
}

JNIEXPORT jbyteArray JNICALL Java_ee_welronia_nlpa2_QrtrUserService_nativeReceive(
        JNIEnv *env, jobject self, jint fd, jint timeoutMs) {
    struct pollfd waiting = {.fd = fd, .events = POLLIN};
    int ready = poll(&waiting, 1, timeoutMs);
    if (ready < 0) {
        throw_errno(env, "receive");
        return NULL;
    }
    static __thread unsigned char buffer[65536];
    ssize_t got = ready == 0 ? 0 : recv(fd, buffer, sizeof(buffer), 0);
    if (got < 0) {
        throw_errno(env, "receive");
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize)got);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)got, (const jbyte *)buffer);
    return out;
}

JNIEXPORT void JNICALL Java_ee_welronia_nlpa2_QrtrUserService_nativeCloseBus(JNIEnv *env, jobject self, jint fd) {
    close(fd);
}
