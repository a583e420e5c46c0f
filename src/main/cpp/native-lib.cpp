// native-lib: where the app keeps the payee, the receipt mailbox and the server and update
// addresses out of its Java code. Each value is read from the Java system property named after
// its function (acpast.sksjh, acpast.skxm, acpast.yxdz, acpast.gxdz, acpast.dtdz and
// acpast.dtdz.backup); an unset property reads as "".
#include <jni.h>
#include <string>

static std::string property(JNIEnv *env, const char *name) {
    jclass system = env->FindClass("java/lang/System");
    jmethodID getProperty = env->GetStaticMethodID(system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = env->NewStringUTF(name);
    jstring none = env->NewStringUTF("");
    jstring value = (jstring) env->CallStaticObjectMethod(system, getProperty, key, none);
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

extern "C" {

JNIEXPORT jstring JNICALL
Java_com_selvolia_accompanyingassistant_BaseApplication_sksjh(JNIEnv *env, jobject) {
    return env->NewStringUTF(property(env, "acpast.sksjh").c_str());
}

JNIEXPORT jstring JNICALL
Java_com_selvolia_accompanyingassistant_BaseApplication_skxm(JNIEnv *env, jobject) {
    return env->NewStringUTF(property(env, "acpast.skxm").c_str());
}

JNIEXPORT jstring JNICALL
Java_com_selvolia_accompanyingassistant_BaseApplication_yxdz(JNIEnv *env, jobject) {
    return env->NewStringUTF(property(env, "acpast.yxdz").c_str());
}

JNIEXPORT jstring JNICALL
Java_com_selvolia_accompanyingassistant_BaseApplication_gxdz(JNIEnv *env, jobject, jboolean) {
    return env->NewStringUTF(property(env, "acpast.gxdz").c_str());
}

// The server address (primary, or the backup when primary is false) followed by the file name.
JNIEXPORT jstring JNICALL
Java_com_selvolia_accompanyingassistant_BaseApplication_dtdz(JNIEnv *env, jobject, jstring name,
                                                             jboolean primary) {
    std::string address = property(env, primary ? "acpast.dtdz" : "acpast.dtdz.backup");
    const char *chars = env->GetStringUTFChars(name, nullptr);
    address += chars;
    env->ReleaseStringUTFChars(name, chars);
    return env->NewStringUTF(address.c_str());
}

// No release key exists here: the signature hash comes back as it was given.
JNIEXPORT jstring JNICALL
Java_com_selvolia_accompanyingassistant_BaseApplication_fzxg(JNIEnv *, jobject, jstring raw) {
    return raw;
}

}
