// Stand-in for the native street-view renderer (libmain.so, JNI of com.bravenix.xrun.map.StreetCore): keeps the state the Java side sets and counts images; draws nothing.
#include <jni.h>
#include <unistd.h>

static volatile int inited, running, images;
static volatile float speed, heading;

// Runs the view on the SDL thread until SDLActivity.nativeQuit: while started and not paused, flips a frame every 20 ms.
JNIEXPORT jint JNICALL Java_com_bravenix_xrun_map_StreetCore_nativeSVInit(JNIEnv *env, jclass cls,
        jint outW, jint outH, jint format, jint imgW, jfloat imgH, jfloat scale)
{
    jclass sdl = (*env)->FindClass(env, "org/libsdl/app/SDLActivity");
    if (sdl == NULL)
        return -1;
    jfieldID quit = (*env)->GetStaticFieldID(env, sdl, "mQuit", "Z");
    jfieldID paused = (*env)->GetStaticFieldID(env, sdl, "mPaused", "Z");
    if (quit == NULL || paused == NULL)
        return -1;
    jclass view = (*env)->FindClass(env, "com/bravenix/xrun/street/StreetView");
    jmethodID flip = view == NULL ? NULL : (*env)->GetStaticMethodID(env, view, "flipBuffers", "()V");
    (*env)->ExceptionClear(env);
    images = 0;
    running = 0;
    heading = 0;
    inited = 1;
    while (!(*env)->GetStaticBooleanField(env, sdl, quit)) {
        if (flip != NULL && running && !(*env)->GetStaticBooleanField(env, sdl, paused)) {
            (*env)->CallStaticVoidMethod(env, view, flip);
            if ((*env)->ExceptionCheck(env))
                break;
        }
        usleep(20000);
    }
    inited = 0;
    running = 0;
    return 0;
}

// Takes a panorama: the first one sets the heading (angle), later ones turn it by horizontalValue. 1 = not taken.
JNIEXPORT jint JNICALL Java_com_bravenix_xrun_map_StreetCore_nativeSVImage(JNIEnv *env, jclass cls,
        jbyteArray buf, jint width, jint height, jfloat angle, jfloat horizontalValue, jfloat verticalValue,
        jfloatArray mat, jfloat f, jint mode, jfloat brightness, jfloat nearValue, jfloat farValue,
        jfloatArray outMat, jintArray outFlag)
{
    if (!inited || buf == NULL || (*env)->GetArrayLength(env, buf) == 0)
        return 1;
    heading = images == 0 ? angle : heading + horizontalValue;
    images++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bravenix_xrun_map_StreetCore_nativeSVStart(JNIEnv *env, jclass cls)
{
    running = 1;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_bravenix_xrun_map_StreetCore_isSVInitializeOk(JNIEnv *env, jclass cls)
{
    return inited ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_bravenix_xrun_map_StreetCore_nativeSVStop(JNIEnv *env, jclass cls)
{
    running = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_bravenix_xrun_map_StreetCore_nativeChangeSpeed(JNIEnv *env, jclass cls, jfloat s)
{
    speed = s;
}

JNIEXPORT void JNICALL Java_com_bravenix_xrun_map_StreetCore_nativeSVFree(JNIEnv *env, jclass cls)
{
    inited = 0;
    running = 0;
    images = 0;
}
