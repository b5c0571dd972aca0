#include <jni.h>
#include <sys/time.h>

/* TimeC.TempsSys(): the system time in microseconds. */
JNIEXPORT jlong JNICALL Java_TimeC_TempsSys(JNIEnv *env, jobject obj)
{
	struct timeval tv;

	gettimeofday(&tv, NULL);
	return (jlong) tv.tv_sec * 1000000 + tv.tv_usec;
}
