/*
 * Stand-in for the map SDK's native library "talsario_maps_sdk" (a renderer, not rebuilt here).
 * core/NeshanApplication loads it by name; the SDK's native entry points are plain Java
 * stand-ins in stubs/src/main/java, so this library holds nothing more.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
