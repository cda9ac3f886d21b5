/*
 * Stand-in for Validata's libspki1jni.so (the JNI side of "SKAD Signatura", loaded by Pki1.LocalIface
 * from /opt/Validata/VDCSP/lib/amd64/). Only the VCERTJNI_* natives the SKZI adapter calls are here;
 * the crypto is OpenSSL's CMS (RSA/EC keys, SHA-256 signatures, AES-256-CBC enveloped data).
 *
 * Key stores:
 *  - a registry profile is the folder <profiles>/<name>/ with key.pem (private key, PEM, encrypted
 *    with the PIN or not), cert.pem (its certificate) and certs/ (*.pem: correspondents' and trusted
 *    certificates). <profiles> is the Java system property signatura.profiles, else the environment
 *    variable SIGNATURA_PROFILES, else /opt/Validata/VDCSP/profiles.
 *  - file mode (VCERT_InitializeEx without FLAG_INIT_REGISTRY): pse://signed/<file> is a PEM file with
 *    the private key and its certificate, file://<file> a PEM file with the other certificates.
 * Every certificate of the store (own one included) is a trust anchor when signatures are checked.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <openssl/bio.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>

#define E_OK 0
#define E_INVALID_PARAMETER 0xE0700002
#define E_NOT_FOUND 0xE0700004
#define E_HASH 0xE0700007
#define E_PKCS7_D2I 0xE070000F
#define E_SIGN 0xE0700012
#define E_PKCS7_ENCRYPT 0xE0700020
#define E_DECRYPT_NO_RECIPIENT 0xE0700026
#define E_DECRYPT 0xE0700028
#define E_CERT_UNTRUSTED 0xE070003A
#define E_OPEN_PROFILES_KEY 0xE070005F
#define E_OPEN_INFILE 0xE070008B
#define E_OPEN_OUTFILE 0xE070008C
#define E_LOAD_PRIVATE_KEY 0xE070009D
#define FLAG_DETACHED 0x0002
#define FLAG_INIT_REGISTRY 0x0040
#define FLAG_VERIFY_DELSIGN 0x0004
#define FIELD_SUBJECT 0x0004
#define CLS "Pki1/LocalIface$"

typedef struct {
    EVP_PKEY *key;
    X509 *cert;
    STACK_OF(X509) *store; /* own certificate first, then the others */
} ctx_t;

/* ---- JNI helpers ---- */
static jfieldID fid(JNIEnv *e, jobject o, const char *f, const char *sig) {
    jclass c = (*e)->GetObjectClass(e, o);
    return (*e)->GetFieldID(e, c, f, sig);
}
static jobject new_obj(JNIEnv *e, const char *name) {
    char cls[128];
    snprintf(cls, sizeof cls, CLS "%s", name);
    jclass c = (*e)->FindClass(e, cls);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}
static void set_int(JNIEnv *e, jobject o, const char *f, jint v) { (*e)->SetIntField(e, o, fid(e, o, f, "I"), v); }
static void set_long(JNIEnv *e, jobject o, const char *f, jlong v) { (*e)->SetLongField(e, o, fid(e, o, f, "J"), v); }
static void set_obj(JNIEnv *e, jobject o, const char *f, const char *sig, jobject v) { (*e)->SetObjectField(e, o, fid(e, o, f, sig), v); }
static void set_str(JNIEnv *e, jobject o, const char *f, const char *v) {
    set_obj(e, o, f, "Ljava/lang/String;", v ? (*e)->NewStringUTF(e, v) : NULL);
}
static jint get_int(JNIEnv *e, jobject o, const char *f) { return o ? (*e)->GetIntField(e, o, fid(e, o, f, "I")) : 0; }
static jobject get_obj(JNIEnv *e, jobject o, const char *f, const char *sig) { return o ? (*e)->GetObjectField(e, o, fid(e, o, f, sig)) : NULL; }
static char *jstr(JNIEnv *e, jstring s) { /* malloc'ed copy or NULL */
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}
static char *get_str(JNIEnv *e, jobject o, const char *f) { return jstr(e, get_obj(e, o, f, "Ljava/lang/String;")); }
static ctx_t *ctx_of(JNIEnv *e, jobject thiz) { return (ctx_t *)(intptr_t)(*e)->GetLongField(e, thiz, fid(e, thiz, "handle", "J")); }
static void set_ctx(JNIEnv *e, jobject thiz, ctx_t *c) { (*e)->SetLongField(e, thiz, fid(e, thiz, "handle", "J"), (jlong)(intptr_t)c); }
static jobject mem_blk(JNIEnv *e, const unsigned char *buf, int len) {
    jobject m = new_obj(e, "mem_blk_t");
    jbyteArray a = (*e)->NewByteArray(e, len);
    (*e)->SetByteArrayRegion(e, a, 0, len, (const jbyte *)buf);
    set_int(e, m, "len", len);
    set_obj(e, m, "buf", "[B", a);
    return m;
}

/* ---- OpenSSL helpers ---- */
static char *name_str(const X509_NAME *n) {
    BIO *b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, n, 0, (XN_FLAG_RFC2253 & ~XN_FLAG_DN_REV & ~XN_FLAG_SEP_MASK & ~ASN1_STRFLGS_ESC_MSB) | XN_FLAG_SEP_CPLUS_SPC);
    char *p; long l = BIO_get_mem_data(b, &p);
    char *r = strndup(p, l);
    BIO_free(b);
    return r;
}
static char *serial_str(const ASN1_INTEGER *s) {
    BIGNUM *bn = ASN1_INTEGER_to_BN(s, NULL);
    char *h = BN_bn2hex(bn), *r = strdup(h);
    OPENSSL_free(h); BN_free(bn);
    return r;
}
static long asn1_time(const ASN1_TIME *t) {
    struct tm tm;
    return t && ASN1_TIME_to_tm(t, &tm) ? (long)timegm(&tm) : 0;
}
static char *entry(const X509_NAME *n, int nid) {
    char buf[512];
    return X509_NAME_get_text_by_NID((X509_NAME *)n, nid, buf, sizeof buf) > 0 ? strdup(buf) : NULL;
}
static void add_pem_certs(STACK_OF(X509) *sk, const char *file) {
    FILE *f = fopen(file, "r");
    X509 *x;
    if (!f) return;
    while ((x = PEM_read_X509(f, NULL, NULL, NULL)) != NULL) sk_X509_push(sk, x);
    fclose(f);
    ERR_clear_error();
}
static const char *profiles_root(JNIEnv *e, char *buf, size_t size) {
    jclass sys = (*e)->FindClass(e, "java/lang/System");
    jmethodID m = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    char *p = jstr(e, (*e)->CallStaticObjectMethod(e, sys, m, (*e)->NewStringUTF(e, "signatura.profiles")));
    const char *env = getenv("SIGNATURA_PROFILES");
    snprintf(buf, size, "%s", p ? p : env ? env : "/opt/Validata/VDCSP/profiles");
    free(p);
    return buf;
}

/* Loads key and certificates: either a profile folder or a PSE file plus a store file. */
static int load_ctx(JNIEnv *e, jobject thiz, const char *profile, const char *pse, const char *store, const char *pin) {
    char root[1024], kf[2048], cf[4096];
    ctx_t *c = calloc(1, sizeof *c);
    c->store = sk_X509_new_null();
    if (profile) {
        profiles_root(e, root, sizeof root);
        snprintf(kf, sizeof kf, "%s/%s/key.pem", root, profile);
        snprintf(cf, sizeof cf, "%s/%s/cert.pem", root, profile);
        pse = kf;
    } else {
        snprintf(cf, sizeof cf, "%s", pse);
    }
    FILE *f = fopen(pse, "r");
    if (!f) { sk_X509_free(c->store); free(c); return profile ? E_OPEN_PROFILES_KEY : E_OPEN_INFILE; }
    c->key = PEM_read_PrivateKey(f, NULL, NULL, (void *)(pin ? pin : ""));
    fclose(f);
    add_pem_certs(c->store, cf);
    if (profile) {
        snprintf(kf, sizeof kf, "%s/%s/certs", root, profile);
        DIR *d = opendir(kf);
        struct dirent *de;
        while (d && (de = readdir(d)) != NULL) {
            if (strstr(de->d_name, ".pem")) {
                snprintf(cf, sizeof cf, "%s/%s", kf, de->d_name);
                add_pem_certs(c->store, cf);
            }
        }
        if (d) closedir(d);
    } else if (store) {
        add_pem_certs(c->store, store);
    }
    for (int i = 0; c->key && i < sk_X509_num(c->store); i++)
        if (X509_check_private_key(sk_X509_value(c->store, i), c->key)) c->cert = sk_X509_value(c->store, i);
    if (!c->key || !c->cert) {
        ERR_clear_error();
        EVP_PKEY_free(c->key);
        sk_X509_pop_free(c->store, X509_free);
        free(c);
        return E_LOAD_PRIVATE_KEY;
    }
    set_ctx(e, thiz, c);
    return E_OK;
}

static jobject cert_obj(JNIEnv *e, X509 *x) {
    jobject o = new_obj(e, "certificate_t");
    char *s;
    long nb = asn1_time(X509_get0_notBefore(x)), na = asn1_time(X509_get0_notAfter(x));
    unsigned char *der = NULL, md[EVP_MAX_MD_SIZE];
    unsigned int mdlen;
    int len = i2d_X509(x, &der);
    set_int(e, o, "fields", 0x7FFFF);
    set_str(e, o, "issuer", s = name_str(X509_get_issuer_name(x))); free(s);
    set_str(e, o, "subject", s = name_str(X509_get_subject_name(x))); free(s);
    set_str(e, o, "serialNumber", s = serial_str(X509_get0_serialNumber(x))); free(s);
    set_str(e, o, "algorithm", OBJ_nid2ln(X509_get_signature_nid(x)));
    set_int(e, o, "notBefore", (jint)nb); set_int(e, o, "notAfter", (jint)na);
    set_int(e, o, "notBeforePrivate", (jint)nb); set_int(e, o, "notAfterPrivate", (jint)na);
    set_long(e, o, "notBeforeEx", nb); set_long(e, o, "notAfterEx", na);
    set_long(e, o, "notBeforePrivateEx", nb); set_long(e, o, "notAfterPrivateEx", na);
    uint32_t ku = X509_get_key_usage(x); /* OpenSSL's KU_* bits, reversed into Signatura's order */
    int vku = 0;
    for (int i = 0; i < 8; i++) if (ku & (0x80 >> i)) vku |= 1 << i;
    set_int(e, o, "keyUsage", ku == UINT32_MAX ? 0xFF : vku);
    jobject alt = new_obj(e, "altname_t"), ialt = new_obj(e, "altname_t");
    set_str(e, alt, "organizationName", s = entry(X509_get_subject_name(x), NID_organizationName)); free(s);
    set_str(e, ialt, "organizationName", s = entry(X509_get_issuer_name(x), NID_organizationName)); free(s);
    set_obj(e, o, "subjectAltName", "L" CLS "altname_t;", alt);
    set_obj(e, o, "issuerAltName", "L" CLS "altname_t;", ialt);
    const ASN1_OCTET_STRING *skid = X509_get0_subject_key_id(x);
    if (skid) {
        char *h = OPENSSL_buf2hexstr(skid->data, skid->length);
        set_str(e, o, "keyId", h);
        OPENSSL_free(h);
    }
    set_obj(e, o, "certEncoded", "L" CLS "mem_blk_t;", mem_blk(e, der, len));
    X509_digest(x, EVP_sha256(), md, &mdlen);
    set_obj(e, o, "certHash", "L" CLS "mem_blk_t;", mem_blk(e, md, mdlen));
    OPENSSL_free(der);
    return o;
}

static BIO *in_file(const char *p) { return p && *p ? BIO_new_file(p, "rb") : NULL; }
static BIO *out_file(const char *p) { return p && *p ? BIO_new_file(p, "wb") : NULL; }

/* A CMS message in DER, or its Base64 text. */
static CMS_ContentInfo *read_cms(const char *path) {
    BIO *b = in_file(path);
    if (!b) return NULL;
    CMS_ContentInfo *cms = d2i_CMS_bio(b, NULL);
    if (!cms) {
        BIO_reset(b);
        BIO *b64 = BIO_new(BIO_f_base64());
        BIO_set_flags(b64, BIO_FLAGS_BASE64_NO_NL);
        cms = d2i_CMS_bio(BIO_push(b64, b), NULL);
        BIO_pop(b64);
        BIO_free(b64);
    }
    BIO_free(b);
    ERR_clear_error();
    return cms;
}
static int write_cms(CMS_ContentInfo *cms, const char *path) {
    BIO *o = out_file(path);
    int ok = o && i2d_CMS_bio(o, cms);
    BIO_free(o);
    return ok ? E_OK : E_OPEN_OUTFILE;
}
static int copy_file(const char *from, const char *to) {
    BIO *i = in_file(from), *o = out_file(to);
    char buf[8192];
    int n, rc = i && o ? E_OK : E_OPEN_OUTFILE;
    while (rc == E_OK && (n = BIO_read(i, buf, sizeof buf)) > 0) BIO_write(o, buf, n);
    BIO_free(i); BIO_free(o);
    return rc;
}

static int sign(JNIEnv *e, jobject thiz, const char *in, const char *out, int detached) {
    ctx_t *c = ctx_of(e, thiz);
    BIO *data = in_file(in);
    if (!c || !c->key) { BIO_free(data); return E_SIGN; }
    if (!data) return E_OPEN_INFILE;
    CMS_ContentInfo *cms = CMS_sign(c->cert, c->key, NULL, data, CMS_BINARY | (detached ? CMS_DETACHED : 0));
    BIO_free(data);
    if (!cms) { ERR_clear_error(); return E_SIGN; }
    int rc = write_cms(cms, out);
    CMS_ContentInfo_free(cms);
    return rc;
}

/* Checks every signer; the call fails only when the message can't be read. Statuses go to result. */
static int verify(JNIEnv *e, jobject thiz, const char *sig, const char *data, const char *out, int delsig, jobject result) {
    ctx_t *c = ctx_of(e, thiz);
    if (!c) return E_INVALID_PARAMETER;
    CMS_ContentInfo *cms = read_cms(sig);
    if (!cms) return sig && access(sig, R_OK) == 0 ? E_PKCS7_D2I : E_OPEN_INFILE;
    BIO *dcont = in_file(data), *cont = delsig ? out_file(out) : BIO_new(BIO_s_null());
    if (data && *data && !dcont) { CMS_ContentInfo_free(cms); return E_OPEN_INFILE; }
    X509_STORE *st = X509_STORE_new();
    for (int i = 0; i < sk_X509_num(c->store); i++) X509_STORE_add_cert(st, sk_X509_value(c->store, i));
    int status = E_OK;
    if (!CMS_verify(cms, c->store, st, dcont, cont, CMS_BINARY)) {
        unsigned long err = ERR_peek_error();
        status = ERR_GET_REASON(err) == CMS_R_CERTIFICATE_VERIFY_ERROR ? E_CERT_UNTRUSTED : E_HASH;
        ERR_clear_error();
    }
    BIO_free(cont); BIO_free(dcont);
    if (!delsig && out && *out) copy_file(sig, out);
    STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(cms);
    int n = sk_CMS_SignerInfo_num(sis);
    jobjectArray arr = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, CLS "sign_status_t"), NULL);
    for (int i = 0; i < n; i++) {
        CMS_SignerInfo *si = sk_CMS_SignerInfo_value(sis, i);
        X509 *signer = NULL;
        CMS_SignerInfo_get0_algs(si, NULL, &signer, NULL, NULL);
        jobject s = new_obj(e, "sign_status_t");
        int idx = CMS_signed_get_attr_by_NID(si, NID_pkcs9_signingTime, -1);
        X509_ATTRIBUTE *a = idx >= 0 ? CMS_signed_get_attr(si, idx) : NULL;
        ASN1_TYPE *t = a ? X509_ATTRIBUTE_get0_type(a, 0) : NULL;
        long time = t && (t->type == V_ASN1_UTCTIME || t->type == V_ASN1_GENERALIZEDTIME) ? asn1_time(t->value.utctime) : 0;
        set_int(e, s, "status", signer ? status : (int)E_NOT_FOUND);
        set_int(e, s, "time", (jint)time);
        set_int(e, s, "timeEx", (jint)time);
        if (signer) set_obj(e, s, "cert", "L" CLS "certificate_t;", cert_obj(e, signer));
        (*e)->SetObjectArrayElement(e, arr, i, s);
    }
    set_int(e, result, "sign_num", n);
    set_obj(e, result, "signs", "[L" CLS "sign_status_t;", arr);
    X509_STORE_free(st);
    CMS_ContentInfo_free(cms);
    return E_OK;
}

static int encrypt(JNIEnv *e, jobject param, const char *in, const char *out) {
    jobjectArray rec = get_obj(e, param, "receivers", "[L" CLS "certificate_t;");
    int n = get_int(e, param, "receiver_num");
    if (!rec || n <= 0 || n > (*e)->GetArrayLength(e, rec)) return E_INVALID_PARAMETER;
    STACK_OF(X509) *recips = sk_X509_new_null();
    for (int i = 0; i < n; i++) {
        jobject m = get_obj(e, (*e)->GetObjectArrayElement(e, rec, i), "certEncoded", "L" CLS "mem_blk_t;");
        jbyteArray a = get_obj(e, m, "buf", "[B");
        if (!a) continue;
        jsize len = (*e)->GetArrayLength(e, a);
        jbyte *b = (*e)->GetByteArrayElements(e, a, NULL);
        const unsigned char *p = (const unsigned char *)b;
        X509 *x = d2i_X509(NULL, &p, len);
        (*e)->ReleaseByteArrayElements(e, a, b, JNI_ABORT);
        if (x) sk_X509_push(recips, x);
    }
    BIO *data = in_file(in);
    int rc = data ? E_PKCS7_ENCRYPT : E_OPEN_INFILE;
    CMS_ContentInfo *cms = data && sk_X509_num(recips) ? CMS_encrypt(recips, data, EVP_aes_256_cbc(), CMS_BINARY) : NULL;
    if (cms) rc = write_cms(cms, out);
    ERR_clear_error();
    CMS_ContentInfo_free(cms);
    BIO_free(data);
    sk_X509_pop_free(recips, X509_free);
    return rc;
}

static int decrypt(JNIEnv *e, jobject thiz, const char *in, const char *out) {
    ctx_t *c = ctx_of(e, thiz);
    if (!c || !c->key) return E_DECRYPT;
    CMS_ContentInfo *cms = read_cms(in);
    if (!cms) return E_PKCS7_D2I;
    BIO *o = out_file(out);
    int rc = !o ? E_OPEN_OUTFILE : CMS_decrypt(cms, c->key, c->cert, NULL, o, CMS_BINARY) ? E_OK : E_DECRYPT_NO_RECIPIENT;
    ERR_clear_error();
    BIO_free(o);
    CMS_ContentInfo_free(cms);
    return rc;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_Pki1_LocalIface_VCERTJNI_1##name
#define S(v) char *v = jstr(e, j_##v)

JNI(jint, Initialize)(JNIEnv *e, jclass cl, jobject thiz, jstring j_name, jint flags) {
    S(name);
    int rc = name ? load_ctx(e, thiz, name, NULL, NULL, NULL) : E_INVALID_PARAMETER;
    free(name);
    return rc;
}

JNI(jint, InitializeEx)(JNIEnv *e, jclass cl, jobject thiz, jint mode, jobject p) {
    char *pse = get_str(e, p, "pse"), *store = get_str(e, p, "localstore"), *pin = get_str(e, p, "pincode");
    int rc;
    if (!pse) rc = E_INVALID_PARAMETER;
    else if (get_int(e, p, "flag") & FLAG_INIT_REGISTRY) rc = load_ctx(e, thiz, pse, NULL, NULL, pin);
    else rc = load_ctx(e, thiz, NULL, strncmp(pse, "pse://signed/", 13) ? pse : pse + 13,
                       store && !strncmp(store, "file://", 7) ? store + 7 : store, pin);
    free(pse); free(store); free(pin);
    return rc;
}

JNI(jint, InitMinimal)(JNIEnv *e, jclass cl, jobject thiz) {
    ctx_t *c = calloc(1, sizeof *c);
    c->store = sk_X509_new_null();
    set_ctx(e, thiz, c);
    return E_OK;
}

JNI(jint, Uninitialize)(JNIEnv *e, jclass cl, jobject thiz) {
    ctx_t *c = ctx_of(e, thiz);
    if (c) {
        EVP_PKEY_free(c->key);
        sk_X509_pop_free(c->store, X509_free);
        free(c);
    }
    set_ctx(e, thiz, NULL);
    return E_OK;
}

JNI(jstring, GetErrorText)(JNIEnv *e, jclass cl, jobject thiz, jint code) {
    static const struct { unsigned int code; const char *text; } texts[] = {
        {E_OK, "Операция выполнена успешно"},
        {E_INVALID_PARAMETER, "Неверный параметр"},
        {E_NOT_FOUND, "Сертификат не найден"},
        {E_HASH, "Подпись неверна: данные изменены или подпись повреждена"},
        {E_PKCS7_D2I, "Ошибка разбора сообщения CMS"},
        {E_SIGN, "Ошибка формирования подписи"},
        {E_PKCS7_ENCRYPT, "Ошибка зашифрования: нет сертификатов получателей"},
        {E_DECRYPT_NO_RECIPIENT, "Сообщение зашифровано не для этого ключа"},
        {E_DECRYPT, "Ошибка расшифрования"},
        {E_CERT_UNTRUSTED, "Сертификат подписанта не является доверенным"},
        {E_OPEN_PROFILES_KEY, "Профиль не найден"},
        {E_OPEN_INFILE, "Ошибка открытия входного файла"},
        {E_OPEN_OUTFILE, "Ошибка записи выходного файла"},
        {E_LOAD_PRIVATE_KEY, "Ошибка загрузки ключа: неверный PIN-код или ключ не соответствует сертификату"},
        {0xE0700003, "Библиотека уже инициализирована или не инициализирована"},
    };
    char buf[64];
    for (size_t i = 0; i < sizeof texts / sizeof texts[0]; i++)
        if (texts[i].code == (unsigned int)code) return (*e)->NewStringUTF(e, texts[i].text);
    snprintf(buf, sizeof buf, "Ошибка 0x%08X", (unsigned int)code);
    return (*e)->NewStringUTF(e, buf);
}

JNI(jint, FindCert)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jobject result) {
    ctx_t *c = ctx_of(e, thiz);
    if (!c) return E_INVALID_PARAMETER;
    jobject tpl = get_obj(e, p, "certTemplate", "L" CLS "certificate_t;");
    char *subject = get_int(e, tpl, "fields") & FIELD_SUBJECT ? get_str(e, tpl, "subject") : NULL;
    int mine = get_int(e, p, "flag") & 1, n = 0;
    if (mine && !c->cert) { free(subject); return E_NOT_FOUND; }
    jobjectArray arr = (*e)->NewObjectArray(e, sk_X509_num(c->store), (*e)->FindClass(e, CLS "certificate_t"), NULL);
    for (int i = 0; i < sk_X509_num(c->store); i++) {
        X509 *x = sk_X509_value(c->store, i);
        if (mine && x != c->cert) continue;
        if (subject) { /* the whole subject (RFC 2253) or its CN */
            char *s = name_str(X509_get_subject_name(x)), *cn = entry(X509_get_subject_name(x), NID_commonName);
            int match = !strcmp(s, subject) || (cn && !strcmp(cn, subject));
            free(s); free(cn);
            if (!match) continue;
        }
        (*e)->SetObjectArrayElement(e, arr, n++, cert_obj(e, x));
    }
    jobjectArray found = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, CLS "certificate_t"), NULL);
    for (int i = 0; i < n; i++) (*e)->SetObjectArrayElement(e, found, i, (*e)->GetObjectArrayElement(e, arr, i));
    set_int(e, result, "num", n);
    set_obj(e, result, "certs", "[L" CLS "certificate_t;", found);
    free(subject);
    return E_OK;
}

JNI(jint, SignFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_out, jstring j_det) {
    S(in); S(out); S(det);
    int detached = get_int(e, p, "flag") & FLAG_DETACHED;
    int rc = sign(e, thiz, in, detached && det && *det ? det : out, detached);
    free(in); free(out); free(det);
    return rc;
}

JNI(jint, StrSignFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_dt, jstring j_out) {
    S(in); S(out);
    int rc = sign(e, thiz, in, out, 1);
    free(in); free(out);
    return rc;
}

JNI(jint, CmsBlkAttSignFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_out) {
    S(in); S(out);
    int rc = sign(e, thiz, in, out, 0);
    free(in); free(out);
    return rc;
}

JNI(jint, VerifyFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_sig, jstring j_out, jobject result) {
    S(in); S(sig); S(out);
    int rc = sig && *sig ? verify(e, thiz, sig, in, NULL, 0, result) : verify(e, thiz, in, NULL, out, 1, result);
    free(in); free(sig); free(out);
    return rc;
}

JNI(jint, CmsBlkAttVerifyFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_out, jobject result) {
    S(in); S(out);
    int rc = verify(e, thiz, in, NULL, out, get_int(e, p, "flag") & FLAG_VERIFY_DELSIGN, result);
    free(in); free(out);
    return rc;
}

JNI(jint, CmsBlkDetVerifyFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_sig, jstring j_out, jstring j_dt, jobject result) {
    S(sig); S(dt);
    int rc = verify(e, thiz, sig, dt, NULL, 0, result);
    free(sig); free(dt);
    return rc;
}

JNI(jint, DetachSignFile)(JNIEnv *e, jclass cl, jobject thiz, jstring j_in, jstring j_dt, jstring j_res) {
    S(in); S(dt); S(res);
    CMS_ContentInfo *cms = read_cms(in);
    int rc = E_PKCS7_D2I;
    ASN1_OCTET_STRING **content = cms ? CMS_get0_content(cms) : NULL;
    if (content && *content) {
        BIO *o = out_file(dt);
        rc = o && BIO_write(o, (*content)->data, (*content)->length) >= 0 ? E_OK : E_OPEN_OUTFILE;
        BIO_free(o);
        if (rc == E_OK && CMS_set_detached(cms, 1)) rc = write_cms(cms, res);
    }
    CMS_ContentInfo_free(cms);
    free(in); free(dt); free(res);
    return rc;
}

JNI(jint, EncryptFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_out) {
    S(in); S(out);
    int rc = encrypt(e, p, in, out);
    free(in); free(out);
    return rc;
}

JNI(jint, CmsBlkEncryptFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_out) {
    S(in); S(out);
    int rc = encrypt(e, p, in, out);
    free(in); free(out);
    return rc;
}

JNI(jint, DecryptFile)(JNIEnv *e, jclass cl, jobject thiz, jobject p, jstring j_in, jstring j_out, jobject result) {
    S(in); S(out);
    int rc = decrypt(e, thiz, in, out);
    free(in); free(out);
    return rc;
}

JNI(jint, CmsBlkMsgInfFile)(JNIEnv *e, jclass cl, jobject thiz, jstring j_in, jobject info, jint flags) {
    S(in);
    CMS_ContentInfo *cms = read_cms(in);
    free(in);
    if (!cms) return E_PKCS7_D2I;
    STACK_OF(CMS_RecipientInfo) *ris = OBJ_obj2nid(CMS_get0_type(cms)) == NID_pkcs7_enveloped ? CMS_get0_RecipientInfos(cms) : NULL;
    int n = ris ? sk_CMS_RecipientInfo_num(ris) : 0;
    jobjectArray arr = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, CLS "cms_recinf_t"), NULL);
    for (int i = 0; i < n; i++) {
        CMS_RecipientInfo *ri = sk_CMS_RecipientInfo_value(ris, i);
        jobject r = new_obj(e, "cms_recinf_t"), id = new_obj(e, "cms_certid_t");
        ASN1_OCTET_STRING *keyid = NULL; X509_NAME *issuer = NULL; ASN1_INTEGER *sno = NULL;
        set_int(e, r, "type", CMS_RecipientInfo_type(ri));
        set_int(e, r, "index", i);
        if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_TRANS && CMS_RecipientInfo_ktri_get0_signer_id(ri, &keyid, &issuer, &sno)) {
            char *s;
            set_int(e, id, "type", issuer ? 1 : 2);
            if (issuer) { set_str(e, id, "issuer", s = name_str(issuer)); free(s); }
            if (sno) { set_str(e, id, "serialNum", s = serial_str(sno)); free(s); }
            if (keyid) { set_str(e, id, "subjKeyId", s = OPENSSL_buf2hexstr(keyid->data, keyid->length)); OPENSSL_free(s); }
        }
        set_obj(e, r, "recipientId", "L" CLS "cms_certid_t;", id);
        (*e)->SetObjectArrayElement(e, arr, i, r);
    }
    set_int(e, info, "type", OBJ_obj2nid(CMS_get0_type(cms)));
    set_int(e, info, "recipient_num", n);
    set_obj(e, info, "recipients", "[L" CLS "cms_recinf_t;", arr);
    CMS_ContentInfo_free(cms);
    return E_OK;
}

static int by_name(const struct dirent **a, const struct dirent **b) { return strcmp((*a)->d_name, (*b)->d_name); }
static int is_profile(const struct dirent *d) { return d->d_name[0] != '.' && d->d_type == DT_DIR; }

/* pfl[0] gets the name of the profile number `index` (in name order), or null past the last one. */
JNI(jint, QueryRegistryProfile)(JNIEnv *e, jclass cl, jobject thiz, jobjectArray pfl, jint size, jint index) {
    char root[1024];
    struct dirent **list = NULL;
    int n = scandir(profiles_root(e, root, sizeof root), &list, is_profile, by_name);
    (*e)->SetObjectArrayElement(e, pfl, 0, index >= 0 && index < n ? (*e)->NewStringUTF(e, list[index]->d_name) : NULL);
    for (int i = 0; i < n; i++) free(list[i]);
    free(list);
    return E_OK;
}
