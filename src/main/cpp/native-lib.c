#include <jni.h>

/* ActivitySplash.stringFromJNI: the app's key, which the splash stores in PasswordStore. The real
 * key is not part of these sources; this value stands in for it and means nothing to the app. */
JNIEXPORT jstring JNICALL
Java_workout_fitness_health_activities_ActivitySplash_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "9f3c1a7e52d04b86");
}
