/* Stand-in for the native CalorieDist library (placeholder until the start issue lands). */
#include <jni.h>
