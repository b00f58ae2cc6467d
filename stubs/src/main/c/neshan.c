/*
 * Replacement for the native library "neshan" that org.zenvevex.nehsan.NeshanDB loads (the original
 * can't be had). init reads the databases folder and the database name through the two Field objects
 * that tools/database/NeshanDatabase hands it and keeps the JDBC URL of that H2 database;
 * newConnection opens a new connection to it on every call, through java.sql.DriverManager
 * (user sa, empty password, IFEXISTS so a missing file fails instead of becoming an empty database).
 * The key argument is the app's empty placeholder: it is not used.
 * An exception thrown by the Java calls stays pending and reaches the caller as is.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static jstring readField(JNIEnv *env, jobject field, jobject owner) {
    jclass fieldClass = (*env)->GetObjectClass(env, field);
    jmethodID get = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    return (jstring) (*env)->CallObjectMethod(env, field, get, owner);
}

JNIEXPORT jlong JNICALL Java_org_zenvevex_nehsan_NeshanDB_init(JNIEnv *env, jobject self, jobject owner,
        jobject dirField, jobject nameField, jbyteArray key) {
    (void) self;
    (void) key;
    jstring dir = readField(env, dirField, owner);
    if ((*env)->ExceptionCheck(env)) return 0;
    jstring name = readField(env, nameField, owner);
    if ((*env)->ExceptionCheck(env)) return 0;
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *prefix = "jdbc:h2:", *suffix = ";IFEXISTS=TRUE";
    char *url = malloc(strlen(prefix) + strlen(d) + 1 + strlen(n) + strlen(suffix) + 1);
    strcpy(url, prefix);
    strcat(url, d);
    strcat(url, "/");
    strcat(url, n);
    strcat(url, suffix);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->ReleaseStringUTFChars(env, name, n);
    jstring urlString = (*env)->NewStringUTF(env, url);
    free(url);
    return (jlong) (intptr_t) (*env)->NewGlobalRef(env, urlString);
}

JNIEXPORT jobject JNICALL Java_org_zenvevex_nehsan_NeshanDB_newConnection(JNIEnv *env, jobject self, jlong ref) {
    (void) self;
    jclass driverManager = (*env)->FindClass(env, "java/sql/DriverManager");
    jmethodID getConnection = (*env)->GetStaticMethodID(env, driverManager, "getConnection",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");
    return (*env)->CallStaticObjectMethod(env, driverManager, getConnection, (jstring) (intptr_t) ref,
            (*env)->NewStringUTF(env, "sa"), (*env)->NewStringUTF(env, ""));
}
