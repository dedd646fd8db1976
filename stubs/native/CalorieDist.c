/*
 * STAND-IN for the native pedometer library libCalorieDist (not available), loaded by
 * com.samsung.pedometer.caloriedist.CalorieDist through System.loadLibrary("CalorieDist").
 *
 * SetUserInfo(weight kg, height cm, gender code): gender code 1 is male, any other value female
 * (SCharmPedometerParser passes its gender 0/1 plus one).
 * ComputeCalorieStepLength(mode, stepsPerSecond, result): per-step values for one record, as
 * SCharmPedometerParser asks for them (mode 3 = walking, 4 = running; the step rate of the
 * record). It writes result[CALORIE = 0] in kcal per step, result[STEPLENGTH = 1] in metres per
 * step and, when the array is long enough, result[CALORIEDIST = 2] in kcal per metre.
 *
 * Model: the step length is a share of the body height that grows with the step rate (longer
 * strides when faster, running longer than walking, women slightly shorter at the same height);
 * the energy is the classic cost of moving the body weight over that distance (about
 * 0.53 kcal per kg and km walking, 1.04 running).
 */
#include <jni.h>

static float g_weight = 75.0f;  /* kg */
static float g_height = 180.0f; /* cm */
static int g_male = 1;

#define MODE_RUN 4

JNIEXPORT void JNICALL
Java_com_samsung_pedometer_caloriedist_CalorieDist_SetUserInfo(JNIEnv *env, jobject self,
        jfloat weight, jfloat height, jint isMale)
{
    (void) env;
    (void) self;
    g_weight = weight > 0.0f ? weight : 0.0f;
    g_height = height > 0.0f ? height : 0.0f;
    g_male = (isMale == 1);
}

static float clampf(float v, float lo, float hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

JNIEXPORT void JNICALL
Java_com_samsung_pedometer_caloriedist_CalorieDist_ComputeCalorieStepLength(JNIEnv *env, jobject self,
        jint mode, jfloat stepsPerSecond, jfloatArray result)
{
    (void) self;
    if (result == NULL) {
        return;
    }
    int running = (mode == MODE_RUN);
    float rate = stepsPerSecond;
    if (rate <= 0.0f) {
        rate = running ? 2.7f : 1.8f; /* typical cadence when the band gives none */
    }
    rate = clampf(rate, 0.5f, 4.0f);

    float share = running ? (0.35f + 0.15f * rate) : (0.26f + 0.09f * rate);
    if (!g_male) {
        share *= 0.98f;
    }
    float stepLength = (g_height / 100.0f) * share;                   /* m */
    float kcalPerKgKm = running ? 1.036f : 0.53f;
    float calorie = g_weight * kcalPerKgKm * stepLength / 1000.0f;    /* kcal */

    jsize n = (*env)->GetArrayLength(env, result);
    jfloat out[3];
    out[0] = calorie;
    out[1] = stepLength;
    out[2] = stepLength > 0.0f ? calorie / stepLength : 0.0f;
    (*env)->SetFloatArrayRegion(env, result, 0, n < 3 ? n : 3, out);
}
