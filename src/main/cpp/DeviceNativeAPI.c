/*
 * Native side of com.quabenex.device.uart.DeviceNativeAPI: opens a serial port (tty) read-write in
 * raw mode at a given baud rate, and closes it again.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud) {
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_quabenex_device_uart_DeviceNativeAPI_open(JNIEnv *env, jobject thiz, jstring path, jint baudRate) {
    speed_t speed = to_speed(baudRate);
    if (speed == 0) return NULL;

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    /* A read returns what has arrived, or nothing after 0.1 s, so the reader thread can stop. */
    cfg.c_cc[VMIN] = 0;
    cfg.c_cc[VTIME] = 1;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT jint JNICALL
Java_com_quabenex_device_uart_DeviceNativeAPI_close(JNIEnv *env, jobject thiz) {
    jclass apiClass = (*env)->GetObjectClass(env, thiz);
    jfieldID descriptorField = (*env)->GetFieldID(env, apiClass, "fileDescriptor", "Ljava/io/FileDescriptor;");
    jobject descriptor = (*env)->GetObjectField(env, thiz, descriptorField);
    if (descriptor == NULL) return -1;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    int fd = (*env)->GetIntField(env, descriptor, fdField);
    if (fd < 0) return -1;
    (*env)->SetIntField(env, descriptor, fdField, -1);
    return close(fd);
}
