/* Stand-in for the device's native library emvl3jni (not the device's own code): the native
 * methods of EmvConfigUtils, keeping every configuration store as a file in the jniSetFilePath folder. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_newland_sdk_emvl3_internal_util_EmvConfigUtils_##name

typedef unsigned char u8;

/* Return codes; the Java callers only tell 0, negative and the two walker codes apart. */
#define OK 0
#define E_PATH -1	/* no folder set */
#define E_IO -2		/* file cannot be read or written, or is not a store */
#define E_ARG -3	/* bad argument, operation, record address or record */
#define E_SPACE -4	/* the caller's buffer is too small */
#define E_NOTFOUND -5
#define E_NOCARD -6	/* no card channel in the stand-in */
#define E_END -5005	/* walker: no record at this address, the file ends there */
#define E_DELETED -5010	/* walker: a removed record, skipped by its length */

/*
 * Files aid<handle>.dat, capk.dat, crl.dat and excp.dat: an 8-byte header (MAGIC), then records
 * from offset 0x08, each a 3-byte header (status LIVE or DELETED, length high, length low) and
 * its bytes. Remove only marks a record deleted, so the addresses of the others stay valid; an
 * update or a flush rewrites the file without deleted records.
 * AID files hold TLV records: the terminal configuration (9F06 of 16 zero bytes), kept first,
 * and the AIDs, each keyed by 9F06, 1F8101, DF37 and DF7D.
 * capk.dat: RID 5, index 4 (big-endian), algorithm 1, hash algorithm 1, exponent 3 (right-aligned),
 * hash 20, expiry 4, modulus length 1, modulus 248 (zero-padded); keyed by RID and index.
 * crl.dat: RID 5, index 4, serial number; excp.dat: sequence number 4, PAN. The whole record is the key.
 */
#define HDR 8
#define MAGIC "EMVL3ST1"
#define LIVE 1
#define DELETED 0
#define RLEN(h) ((h)[1] << 8 | (h)[2])
#define RECMAX 2000	/* the Java walkers read records into 2000-byte buffers */
#define KEYMAX 40
#define CAPK_LEN 287
#define CAPK_KEY 9
#define MODMAX 248

enum { K_TC, K_AID, K_CAPK, K_LIST };

static char dir[1024];
static int debug_level;
static const u8 zero16[16];

/* --- BER-TLV --- */

/* Reads the tag and length at p (n bytes left): returns the header size, 0 when malformed. */
static int tlv_next(const u8 *p, int n, unsigned *tag, int *vl)
{
	int i = 1, b, k;

	*tag = p[0];
	if ((p[0] & 0x1F) == 0x1F)
		do {
			if (i >= n || i > 3)
				return 0;
			*tag = *tag << 8 | p[i];
		} while (p[i++] & 0x80);
	if (i >= n)
		return 0;
	b = p[i++];
	if (b == 0x80 || b > 0x82)
		return 0;
	k = b > 0x80 ? b - 0x80 : 0;
	if (i + k > n)
		return 0;
	for (*vl = k ? 0 : b; k; k--)
		*vl = *vl << 8 | p[i++];
	return i + *vl <= n ? i : 0;
}

/* The value of tag in the TLV list p (n bytes), its length in *vl; NULL (and 0) when absent. */
static const u8 *tlv_get(const u8 *p, int n, unsigned tag, int *vl)
{
	unsigned t;
	int h;

	while (n > 0 && (h = tlv_next(p, n, &t, vl)) > 0) {
		if (t == tag)
			return p + h;
		p += h + *vl;
		n -= h + *vl;
	}
	*vl = 0;
	return NULL;
}

static int tlv_ok(const u8 *p, int n)
{
	unsigned t;
	int h, vl;

	while (n > 0 && (h = tlv_next(p, n, &t, &vl)) > 0) {
		p += h + vl;
		n -= h + vl;
	}
	return n == 0;
}

static int is_tc(const u8 *r, int n)
{
	int l;
	const u8 *v = tlv_get(r, n, 0x9F06, &l);

	return v && l == 16 && !memcmp(v, zero16, 16);
}

/* AID key: length and bytes of 9F06, then of DF37, then the 1F8101 and DF7D bytes. */
static int aid_key(const u8 *aid, int al, const u8 *kid, int kl, int flag, int type, u8 *k)
{
	int i, n = 0;

	if (al < 1 || al > 16 || kl < 0 || kl > 16)
		return -1;
	for (k[n++] = al, i = 0; i < al; i++)
		k[n++] = aid[i];
	for (k[n++] = kl, i = 0; i < kl; i++)
		k[n++] = kid[i];
	k[n++] = flag;
	k[n++] = type;
	return n;
}

static int rec_key(const u8 *r, int n, u8 *k)
{
	int al, kl, fl, tl;
	const u8 *a = tlv_get(r, n, 0x9F06, &al), *d = tlv_get(r, n, 0xDF37, &kl);
	const u8 *f = tlv_get(r, n, 0x1F8101, &fl), *t = tlv_get(r, n, 0xDF7D, &tl);

	return aid_key(a, al, d, kl, fl ? f[0] : 0, tl ? t[0] : 0, k);
}

/* 1 when record r (n bytes) is of this kind and, with a key, has that key (K_TC has none). */
static int match(int kind, const u8 *r, int n, const u8 *key, int kl)
{
	u8 k[KEYMAX];

	switch (kind) {
	case K_TC:
		return is_tc(r, n);
	case K_AID:
		return !is_tc(r, n) && (!key || (rec_key(r, n, k) == kl && !memcmp(k, key, kl)));
	case K_CAPK:
		return !key || (n >= kl && !memcmp(r, key, kl));
	default:
		return !key || (n == kl && !memcmp(r, key, kl));
	}
}

/* --- Store files --- */

typedef struct {
	u8 *b;
	long n;
} Store;

/* Reads the file into s (a missing file reads as an empty store); s->b is to be freed. */
static int st_load(Store *s, const char *name)
{
	char f[1100];
	FILE *fp;
	long p;
	int ok;

	s->b = NULL;
	s->n = HDR;
	if (!dir[0])
		return E_PATH;
	snprintf(f, sizeof f, "%s/%s", dir, name);
	if ((fp = fopen(f, "rb")) && !fseek(fp, 0, SEEK_END))
		s->n = ftell(fp);
	ok = s->n >= HDR && (s->b = malloc(s->n));
	if (fp) {
		rewind(fp);
		ok = ok && fread(s->b, 1, s->n, fp) == (size_t)s->n;
		fclose(fp);
	} else if (ok)
		memcpy(s->b, MAGIC, HDR);
	for (p = HDR; ok && p + 3 <= s->n; p += 3 + RLEN(s->b + p))
		;
	return ok && !memcmp(s->b, MAGIC, HDR) && p == s->n ? OK : E_IO;
}

static int st_save(Store *s, const char *name)
{
	char f[1100];
	FILE *fp;
	int ok;

	snprintf(f, sizeof f, "%s/%s", dir, name);
	if (!(fp = fopen(f, "wb")))
		return E_IO;
	ok = fwrite(s->b, 1, s->n, fp) == (size_t)s->n;
	return fclose(fp) == 0 && ok ? OK : E_IO;
}

/* Number of live records of this kind in file name. */
static int count(const char *name, int kind)
{
	Store s;
	long p;
	int r = st_load(&s, name);

	for (p = HDR; r >= 0 && p < s.n; p += 3 + RLEN(s.b + p))
		r += s.b[p] == LIVE && match(kind, s.b + p + 3, RLEN(s.b + p), NULL, 0);
	free(s.b);
	return r;
}

static long put(u8 *b, long n, const u8 *r, int rl)
{
	b[n] = LIVE;
	b[n + 1] = rl >> 8;
	b[n + 2] = rl;
	memcpy(b + n + 3, r, rl);
	return n + 3 + rl;
}

/* Saves s without deleted records and without live ones of this kind matching key (all of the
 * kind when key is NULL), then with rec if given: first for the terminal configuration, else last. */
static int rebuild(Store *s, const char *name, int kind, const u8 *key, int kl, const u8 *rec, int rl)
{
	u8 *b = malloc(s->n + 3 + rl), *h;
	long p, n = HDR;

	if (!b)
		return E_IO;
	memcpy(b, MAGIC, HDR);
	if (rec && kind == K_TC)
		n = put(b, n, rec, rl);
	for (p = HDR; p < s->n; p += 3 + RLEN(h)) {
		h = s->b + p;
		if (h[0] == LIVE && !match(kind, h + 3, RLEN(h), key, kl)) {
			memcpy(b + n, h, 3 + RLEN(h));
			n += 3 + RLEN(h);
		}
	}
	if (rec && kind != K_TC)
		n = put(b, n, rec, rl);
	free(s->b);
	s->b = b;
	s->n = n;
	return st_save(s, name);
}

/* Operation op on the record of this kind and key in file name: 0 update with rec, 1 get into
 * out (cap bytes, length to *ol; out may be NULL), 2 remove, 3 flush the kind. */
static int store_op(const char *name, int kind, const u8 *key, int kl, int op,
		const u8 *rec, int rl, u8 *out, int cap, int *ol)
{
	Store s;
	long p;
	int r = st_load(&s, name);

	for (p = HDR; r == OK && p < s.n; p += 3 + RLEN(s.b + p))
		if (s.b[p] == LIVE && match(kind, s.b + p + 3, RLEN(s.b + p), key, kl))
			break;
	if (r == OK && (op == 1 || op == 2) && p == s.n)
		r = E_NOTFOUND;
	if (r == OK)
		switch (op) {
		case 0:
			r = rebuild(&s, name, kind, key, kl, rec, rl);
			break;
		case 1:
			if (out && RLEN(s.b + p) > cap)
				r = E_SPACE;
			else if (out)
				memcpy(out, s.b + p + 3, *ol = RLEN(s.b + p));
			break;
		case 2:
			s.b[p] = DELETED;
			r = st_save(&s, name);
			break;
		case 3:
			r = rebuild(&s, name, kind, NULL, 0, NULL, 0);
			break;
		default:
			r = E_ARG;
		}
	free(s.b);
	return r;
}

/* --- Java side --- */

/* Copies up to max bytes of a into d; returns the array length, -1 for null. */
static int jbytes(JNIEnv *e, jbyteArray a, u8 *d, int max)
{
	int n;

	if (!a)
		return -1;
	n = (*e)->GetArrayLength(e, a);
	(*e)->GetByteArrayRegion(e, a, 0, n < max ? n : max, (jbyte *)d);
	return n;
}

static jfieldID fid(JNIEnv *e, jobject o, const char *f, const char *sig)
{
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), f, sig);
}

#define get_int(e, o, f) (*e)->GetIntField(e, o, fid(e, o, f, "I"))
#define get_byte(e, o, f) (u8)(*e)->GetByteField(e, o, fid(e, o, f, "B"))

static int get_bytes(JNIEnv *e, jobject o, const char *f, u8 *d, int max)
{
	return jbytes(e, (*e)->GetObjectField(e, o, fid(e, o, f, "[B")), d, max);
}

static void set_bytes(JNIEnv *e, jobject o, const char *f, const u8 *s, int n)
{
	jbyteArray a = (*e)->NewByteArray(e, n);

	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
	(*e)->SetObjectField(e, o, fid(e, o, f, "[B"), a);
}

static void put4(u8 *d, int v)
{
	d[0] = v >> 24;
	d[1] = v >> 16;
	d[2] = v >> 8;
	d[3] = v;
}

static const char *aid_file(int h, char *name)
{
	snprintf(name, 24, "aid%d.dat", h);
	return name;
}

/* The record to update: len[0] bytes of data, a well-formed TLV list; its length or E_ARG. */
static int in_rec(JNIEnv *e, jbyteArray data, jintArray len, u8 *rec)
{
	jint n;

	if (!data || !len)
		return E_ARG;
	(*e)->GetIntArrayRegion(e, len, 0, 1, &n);
	if (n < 1 || n > RECMAX || n > (*e)->GetArrayLength(e, data))
		return E_ARG;
	jbytes(e, data, rec, n);
	return tlv_ok(rec, n) ? n : E_ARG;
}

/* store_op on the AID file of handle h; a get copies the record to data and its length to len[0]. */
static int aid_op(JNIEnv *e, int h, int kind, const u8 *key, int kl, int op, u8 *rec, jint n,
		jbyteArray data, jintArray len)
{
	char name[24];
	int r, cap = data ? (*e)->GetArrayLength(e, data) : 0;

	r = store_op(aid_file(h, name), kind, key, kl, op, rec, n, rec, cap < RECMAX ? cap : RECMAX, &n);
	if (r == OK && op == 1) {
		(*e)->SetByteArrayRegion(e, data, 0, n, (const jbyte *)rec);
		(*e)->SetIntArrayRegion(e, len, 0, 1, &n);
	}
	return r;
}

JNIEXPORT void FN(jniSetFilePath)(JNIEnv *e, jclass c, jstring path)
{
	const char *s;

	dir[0] = 0;
	if (path && (s = (*e)->GetStringUTFChars(e, path, NULL))) {
		if (strlen(s) < sizeof dir)
			strcpy(dir, s);
		(*e)->ReleaseStringUTFChars(e, path, s);
	}
}

JNIEXPORT jint FN(jniLoadTerminalConfig)(JNIEnv *e, jclass c, jint h, jbyteArray data, jintArray len, jint op)
{
	u8 rec[RECMAX];
	int n = 0;

	if (op == 0 && ((n = in_rec(e, data, len, rec)) < 0 || !is_tc(rec, n)))
		return E_ARG;
	if (op == 1 && (!data || !len))
		return E_ARG;
	return aid_op(e, h, K_TC, NULL, 0, op, rec, n, data, len);
}

JNIEXPORT jint FN(jniLoadAIDConfig)(JNIEnv *e, jclass c, jint h, jobject aid, jbyteArray data, jintArray len, jint op)
{
	u8 rec[RECMAX], key[KEYMAX], a[16], k[16];
	int n = 0, kl = 0, al;

	if (op == 0 && ((n = in_rec(e, data, len, rec)) < 0 || is_tc(rec, n) || (kl = rec_key(rec, n, key)) < 0))
		return E_ARG;
	if (op == 1 || op == 2) {
		if (!aid || (op == 1 && (!data || !len)))
			return E_ARG;
		al = get_bytes(e, aid, "aid", a, 16);
		if ((n = get_int(e, aid, "aidLen")) > 0 && n < al)
			al = n;
		if ((kl = get_bytes(e, aid, "kernelId", k, 16)) < 0)
			kl = 0;
		kl = aid_key(a, al, k, kl, get_byte(e, aid, "externCheckFlag"), get_byte(e, aid, "transactionType"), key);
		if (kl < 0 || (al == 16 && !memcmp(a, zero16, 16)))
			return E_ARG;
	}
	return aid_op(e, h, K_AID, key, kl, op, rec, n, data, len);
}

JNIEXPORT jint FN(jniGetAidCount)(JNIEnv *e, jclass c, jint h)
{
	char name[24];

	return count(aid_file(h, name), K_AID);
}

/* Reads the record at file address addr into buf: TLV length to bufLen[0] and recLen[0]
 * (either may be null); recLen[0] is set for a deleted record too, so the walker can skip it. */
JNIEXPORT jint FN(jniGetAidFromFile)(JNIEnv *e, jclass c, jint h, jbyteArray buf, jintArray bufLen, jintArray recLen, jint addr)
{
	Store s = { NULL, 0 };
	char name[24];
	long p = 0;
	jint n;
	int r = buf ? st_load(&s, aid_file(h, name)) : E_ARG;

	if (r == OK)
		for (p = HDR; p < addr && p < s.n; p += 3 + RLEN(s.b + p))
			;
	if (r == OK && p != addr)
		r = E_ARG;
	else if (r == OK && p == s.n)
		r = E_END;
	else if (r == OK) {
		n = RLEN(s.b + p);
		if (recLen)
			(*e)->SetIntArrayRegion(e, recLen, 0, 1, &n);
		if (s.b[p] != LIVE)
			r = E_DELETED;
		else if (n > (*e)->GetArrayLength(e, buf))
			r = E_SPACE;
		else {
			(*e)->SetByteArrayRegion(e, buf, 0, n, (const jbyte *)s.b + p + 3);
			if (bufLen)
				(*e)->SetIntArrayRegion(e, bufLen, 0, 1, &n);
		}
	}
	free(s.b);
	return r;
}

/* CA keys: the entry carries RID and index; get fills its other fields at the kernel's sizes. */
JNIEXPORT jint FN(jniLoadCAPK)(JNIEnv *e, jclass c, jobject k, jint op)
{
	u8 rec[CAPK_LEN] = { 0 }, ex[3];
	int n, ml, el;

	if (op != 3 && (!k || get_bytes(e, k, "rid", rec, 5) != 5))
		return E_ARG;
	if (op != 3)
		put4(rec + 5, get_int(e, k, "index"));
	if (op == 0) {
		rec[9] = get_byte(e, k, "algorithmIndicator");
		rec[10] = get_byte(e, k, "hashAlgorithm");
		el = get_bytes(e, k, "exponent", ex, 3);
		/* a null array gives -1, out of range as unsigned */
		if (el < 1 || el > 3 || (unsigned)get_bytes(e, k, "hash", rec + 14, 20) > 20
				|| (unsigned)get_bytes(e, k, "expiredDate", rec + 34, 4) > 4)
			return E_ARG;
		memcpy(rec + 11 + 3 - el, ex, el);
		ml = get_bytes(e, k, "modulus", rec + 39, MODMAX);
		if ((n = get_int(e, k, "moduleLen")) > 0 && n < ml)
			ml = n;
		if (ml < 1 || ml > MODMAX)
			return E_ARG;
		memset(rec + 39 + ml, 0, MODMAX - ml);
		rec[38] = ml;
	}
	n = store_op("capk.dat", K_CAPK, rec, CAPK_KEY, op, rec, CAPK_LEN, rec, CAPK_LEN, &n);
	if (n == OK && op == 1) {
		set_bytes(e, k, "rid", rec, 5);
		(*e)->SetByteField(e, k, fid(e, k, "algorithmIndicator", "B"), rec[9]);
		(*e)->SetByteField(e, k, fid(e, k, "hashAlgorithm", "B"), rec[10]);
		set_bytes(e, k, "exponent", rec + 11, 3);
		set_bytes(e, k, "hash", rec + 14, 20);
		set_bytes(e, k, "expiredDate", rec + 34, 4);
		(*e)->SetIntField(e, k, fid(e, k, "moduleLen", "I"), rec[38]);
		set_bytes(e, k, "modulus", rec + 39, MODMAX);
	}
	return n;
}

JNIEXPORT jint FN(jniGetCapkCount)(JNIEnv *e, jclass c)
{
	return count("capk.dat", K_CAPK);
}

/* RIDs packed 5 bytes each into ridBuf, indexes into idx, as many as both arrays hold. */
JNIEXPORT jint FN(jniGetCapkList)(JNIEnv *e, jclass c, jbyteArray ridBuf, jintArray idx)
{
	Store s;
	long p;
	jint i = 0, v, max;
	u8 *h;
	int r;

	if (!ridBuf || !idx)
		return E_ARG;
	max = (*e)->GetArrayLength(e, ridBuf) / 5;
	if ((*e)->GetArrayLength(e, idx) < max)
		max = (*e)->GetArrayLength(e, idx);
	if ((r = st_load(&s, "capk.dat")) == OK)
		for (p = HDR; p < s.n && i < max; p += 3 + RLEN(h)) {
			h = s.b + p;
			if (h[0] != LIVE)
				continue;
			v = h[8] << 24 | h[9] << 16 | h[10] << 8 | h[11];
			(*e)->SetByteArrayRegion(e, ridBuf, i * 5, 5, (const jbyte *)h + 3);
			(*e)->SetIntArrayRegion(e, idx, i++, 1, &v);
		}
	free(s.b);
	return r == OK ? i : r;
}

/* Revocation entries: RID, index and serial number (a null csn is empty). */
JNIEXPORT jint FN(jniLoadCRL)(JNIEnv *e, jclass c, jobject o, jint op)
{
	u8 rec[9 + 255];
	int n = 9;

	if (op != 3) {
		if (!o || get_bytes(e, o, "rid", rec, 5) != 5 || (n = get_bytes(e, o, "csn", rec + 9, 255)) > 255)
			return E_ARG;
		put4(rec + 5, get_int(e, o, "index"));
		n = 9 + (n < 0 ? 0 : n);
	}
	return store_op("crl.dat", K_LIST, rec, n, op, rec, n, NULL, 0, NULL);
}

/* Exception-file entries: PAN (panLen bytes of pan) and its sequence number. */
JNIEXPORT jint FN(jniLoadExceptionFile)(JNIEnv *e, jclass c, jobject o, jint op)
{
	u8 rec[4 + 19];
	int n = 4;

	if (op != 3) {
		if (!o || (n = get_int(e, o, "panLen")) < 1 || n > 19 || get_bytes(e, o, "pan", rec + 4, n) < n)
			return E_ARG;
		put4(rec, get_int(e, o, "panSN"));
		n += 4;
	}
	return store_op("excp.dat", K_LIST, rec, n, op, rec, n, NULL, 0, NULL);
}

JNIEXPORT jint FN(jniSetDebug)(JNIEnv *e, jclass c, jint level)
{
	debug_level = level;
	return OK;
}

/* 108 or more tells TransactionProcessor.resortAidList that the store already keeps the terminal
 * configuration first (rebuild puts it there), so the AIDs need no reloading behind it. */
JNIEXPORT jstring FN(jniGetEMVSpVersion)(JNIEnv *e, jclass c)
{
	return (*e)->NewStringUTF(e, "libemv_spV108");
}

JNIEXPORT jint FN(jniGetICCardData)(JNIEnv *e, jclass c, jint type, jint offset, jint length,
		jbyteArray in, jintArray outLen, jbyteArray out)
{
	return E_NOCARD;
}
