/*
 * Stand-in for CspShellJNI.dll, the native side of CspShell over the Windows certificate store
 * (CryptoAPI). Here the store is a folder named by the environment variable SIGNART_CSP_STORE:
 * NAME.cer holds a DER certificate and NAME.key its private key, PEM, encrypted with the PIN.
 * Login opens the key with the PIN (a wrong PIN gives result false and csp-07); sign signs the
 * hash it is given with RSA PKCS#1 for that hash (20 bytes SHA-1, 32 SHA-256), with OpenSSL.
 * Built by the Maven build with gcc and shipped as the resource /CspShellJNI.dll.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>

#define RESULT_CLASS "tr/melvilia/signart/shell/csp/result/CspResult"
#define SIGN_RESULT_CLASS "tr/melvilia/signart/shell/csp/result/CspSignResult"

/* The key opened by the last successful login, and the certificate it belongs to. */
static EVP_PKEY *loggedInKey = NULL;
static char *loggedInCertificate = NULL;

/* Reads a whole file; the caller frees the buffer. */
static unsigned char *readFile(const char *path, long *size) {
    FILE *file = fopen(path, "rb");
    unsigned char *data;
    if (file == NULL) {
        return NULL;
    }
    fseek(file, 0, SEEK_END);
    *size = ftell(file);
    rewind(file);
    data = malloc(*size > 0 ? *size : 1);
    if (fread(data, 1, *size, file) != (size_t) *size) {
        free(data);
        data = NULL;
    }
    fclose(file);
    return data;
}

/* The base64 of a certificate file, as CspShell encodes certificates; the caller frees it. */
static char *readCertificate(const char *store, const char *name) {
    char path[4096];
    long size;
    unsigned char *der;
    char *base64;
    snprintf(path, sizeof path, "%s/%s", store, name);
    der = readFile(path, &size);
    if (der == NULL) {
        return NULL;
    }
    base64 = malloc(4 * ((size + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) base64, der, (int) size);
    free(der);
    return base64;
}

static int isCertificateFile(const char *name) {
    size_t length = strlen(name);
    return length > 4 && strcmp(name + length - 4, ".cer") == 0;
}

/* The store's file name of the certificate, without .cer, or NULL; the caller frees it. */
static char *findCertificate(const char *encodedCertificate) {
    const char *store = getenv("SIGNART_CSP_STORE");
    DIR *dir = store != NULL ? opendir(store) : NULL;
    struct dirent *entry;
    char *found = NULL;
    if (dir == NULL || encodedCertificate == NULL) {
        if (dir != NULL) {
            closedir(dir);
        }
        return NULL;
    }
    while (found == NULL && (entry = readdir(dir)) != NULL) {
        char *base64;
        if (!isCertificateFile(entry->d_name)) {
            continue;
        }
        base64 = readCertificate(store, entry->d_name);
        if (base64 != NULL && strcmp(base64, encodedCertificate) == 0) {
            found = strndup(entry->d_name, strlen(entry->d_name) - 4);
        }
        free(base64);
    }
    closedir(dir);
    return found;
}

static void setString(JNIEnv *env, jclass cls, jobject object, const char *field, const char *value) {
    (*env)->SetObjectField(env, object, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"),
            value != NULL ? (*env)->NewStringUTF(env, value) : NULL);
}

static jobject newResult(JNIEnv *env, const char *className, int ok, const char *code, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, cls, "result", "Z"), ok ? JNI_TRUE : JNI_FALSE);
    setString(env, cls, result, "statusCode", code);
    setString(env, cls, result, "statusMessage", message);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "winError", "I"), (jint) ERR_peek_last_error());
    ERR_clear_error();
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_tr_melvilia_signart_shell_csp_CspShell_nativeGetCertificates(JNIEnv *env, jclass cls) {
    const char *store = getenv("SIGNART_CSP_STORE");
    DIR *dir = store != NULL ? opendir(store) : NULL;
    struct dirent *entry;
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray certificates;
    int count = 0, i = 0;
    if (dir == NULL) {
        return (*env)->NewObjectArray(env, 0, stringClass, NULL);
    }
    while ((entry = readdir(dir)) != NULL) {
        count += isCertificateFile(entry->d_name);
    }
    certificates = (*env)->NewObjectArray(env, count, stringClass, NULL);
    rewinddir(dir);
    while ((entry = readdir(dir)) != NULL && i < count) {
        char *base64;
        if (!isCertificateFile(entry->d_name) || (base64 = readCertificate(store, entry->d_name)) == NULL) {
            continue;
        }
        (*env)->SetObjectArrayElement(env, certificates, i++, (*env)->NewStringUTF(env, base64));
        free(base64);
    }
    closedir(dir);
    return certificates;
}

JNIEXPORT jobject JNICALL Java_tr_melvilia_signart_shell_csp_CspShell_nativeLogin(JNIEnv *env, jclass cls,
        jstring jCertificate, jstring jPin) {
    const char *certificate = jCertificate != NULL ? (*env)->GetStringUTFChars(env, jCertificate, NULL) : NULL;
    const char *pin = jPin != NULL ? (*env)->GetStringUTFChars(env, jPin, NULL) : "";
    char *name = findCertificate(certificate);
    jobject result;
    if (name == NULL) {
        result = newResult(env, RESULT_CLASS, 0, "csp-02", "Certificate not found in the store");
    } else {
        char path[4096];
        FILE *file;
        EVP_PKEY *key = NULL;
        snprintf(path, sizeof path, "%s/%s.key", getenv("SIGNART_CSP_STORE"), name);
        if ((file = fopen(path, "r")) != NULL) {
            key = PEM_read_PrivateKey(file, NULL, NULL, (void *) pin);
            fclose(file);
        }
        if (file == NULL) {
            result = newResult(env, RESULT_CLASS, 0, "csp-03", "Private key not found in the store");
        } else if (key == NULL) {
            result = newResult(env, RESULT_CLASS, 0, "csp-07", "Incorrect PIN");
        } else {
            EVP_PKEY_free(loggedInKey);
            free(loggedInCertificate);
            loggedInKey = key;
            loggedInCertificate = strdup(certificate);
            result = newResult(env, RESULT_CLASS, 1, "csp-00", "Logged in");
        }
        free(name);
    }
    if (certificate != NULL) {
        (*env)->ReleaseStringUTFChars(env, jCertificate, certificate);
    }
    if (jPin != NULL) {
        (*env)->ReleaseStringUTFChars(env, jPin, pin);
    }
    return result;
}

JNIEXPORT jobject JNICALL Java_tr_melvilia_signart_shell_csp_CspShell_nativeSign(JNIEnv *env, jclass cls,
        jstring jCertificate, jbyteArray jData) {
    const char *certificate = jCertificate != NULL ? (*env)->GetStringUTFChars(env, jCertificate, NULL) : NULL;
    jsize length = (*env)->GetArrayLength(env, jData);
    unsigned char hash[64];
    unsigned char signature[1024];
    size_t signatureSize = sizeof signature;
    const EVP_MD *md = length == 20 ? EVP_sha1() : length == 32 ? EVP_sha256() : NULL;
    EVP_PKEY_CTX *context = NULL;
    jobject result;
    if (loggedInKey == NULL || certificate == NULL || strcmp(certificate, loggedInCertificate) != 0) {
        result = newResult(env, SIGN_RESULT_CLASS, 0, "csp-08", "Not logged in with this certificate");
    } else if (md == NULL) {
        result = newResult(env, SIGN_RESULT_CLASS, 0, "csp-09", "Unsupported hash length");
    } else {
        (*env)->GetByteArrayRegion(env, jData, 0, length, (jbyte *) hash);
        context = EVP_PKEY_CTX_new(loggedInKey, NULL);
        if (context == NULL || EVP_PKEY_sign_init(context) <= 0
                || EVP_PKEY_CTX_set_rsa_padding(context, RSA_PKCS1_PADDING) <= 0
                || EVP_PKEY_CTX_set_signature_md(context, md) <= 0
                || EVP_PKEY_sign(context, signature, &signatureSize, hash, length) <= 0) {
            result = newResult(env, SIGN_RESULT_CLASS, 0, "csp-10", "Signing failed");
        } else {
            jclass resultClass = (*env)->FindClass(env, SIGN_RESULT_CLASS);
            jbyteArray jSignature = (*env)->NewByteArray(env, (jsize) signatureSize);
            (*env)->SetByteArrayRegion(env, jSignature, 0, (jsize) signatureSize, (jbyte *) signature);
            result = newResult(env, SIGN_RESULT_CLASS, 1, "csp-00", "Signed");
            (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "signatureSize", "I"), (jint) signatureSize);
            (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultClass, "signature", "[B"), jSignature);
        }
        EVP_PKEY_CTX_free(context);
    }
    if (certificate != NULL) {
        (*env)->ReleaseStringUTFChars(env, jCertificate, certificate);
    }
    return result;
}
