/*
 * hidapi_standin.c — STAND-IN for the USB HID temperature/humidity logger.
 *
 * What it is: a small replacement for hidapi's native library (libhidapi.so) for development
 * and tests on machines without the logger (no device, no /dev/hidraw, no /dev/uhid). It is NOT
 * the device's firmware and NOT hidapi: it only exports the hidapi functions that hid4java 0.8.0
 * binds (HidApiLibrary) and answers each command from a small in-memory model of one or more
 * loggers. The real hid4java loads it instead of the copy in its jar when the JVM is started with
 *     -Djna.library.path=<folder holding this libhidapi.so>
 * so DeviceService, hid4java and the whole device chain of the program run unchanged.
 *
 * Wire protocol: the one the program's own Kotlin classes define (UsbCommands, HidReportOps,
 * GetDataReportCodec, ProtocolContract, Device.Builder, DeviceTimeOps, Checksum, DeviceConfig,
 * SessionInfo, MftWriteOps, LastMeasure, DeviceAdjust*). Linux framing only:
 *   hid_write(dev, [reportId = cmd, cmd, b1, b2, ...], message size + 1)  -> one reply queued;
 *   hid_read_timeout(dev, buf, 64, ms) -> that reply, 64 bytes, [cmd, 0x00, ...].
 * All multi-byte values little-endian; times are u32 seconds since 2000-01-01T00:00:00Z.
 *
 * Loggers (listed by hid_enumerate, VID 0x04D8; logger 1 has PID 0x0204, logger 2 PID 0x003F,
 * further ones 0x0204; path "standin://garvimex/<n>"):
 *   - identity: type / stype / exid / serial / firmware 2.1.0.7; default serials match records of
 *     the registry stand-in (stubs/fgis-server/records.json): RHT 123456, T 900002, 2PT 900003,
 *     K 900004 (made 2019, the others 2023); a second logger with the same serial gets +1;
 *   - GET_MEASURE_LAST: raw values x channelsNumber + lastNum = measures of the session being
 *     recorded (unchanged while not recording; LET_MEASURE_ONCE refreshes only the values);
 *   - status starts OFF; SET_STATUS takes effect; ON records a new session (MFT entry + samples
 *     in the memory ring every config period, rising GET_MEASURE_LAST counter); WAIT with
 *     start_type "by time" turns ON when the config's alarm time has passed;
 *   - a running clock (TIME_GET / TIME_SET);
 *   - config frame (69/77/81 bytes by type and exid, Fletcher-16), WRT_CONFIG stored at offset;
 *   - adjust block for 2PT (38), K (30), P (79) with Fletcher-16, WRT_ADJUST stored; other types
 *     have none (GET_ADJUST answers n = 0);
 *   - MFT (256 bytes, 0xFC, three past sessions, the last one wrapping the ring end), SET_MFT
 *     stored; memory ring of 0x40000 bytes with samples that decode to ~20-25 degC / ~40-60 %RH;
 *   - RESET_DATA erases the ring (0xFF); RESET_DEVICE, LET_MEASURE_ONCE: acknowledged.
 *
 * Settings (environment, read once at load, except the unplug files):
 *   HIDAPI_STANDIN_DEVICES=N      number of loggers, 1..4 (default 1)
 *   HIDAPI_STANDIN_TYPES=spec,... per logger "type[:stype[:exid[:serial]]]" (numbers; 0x.. ok),
 *                                 default "2" for every logger: RHT, stype 0x09
 *                                 (extended, SHT21), exid 0x0001 (alarm thresholds, 81-byte config).
 *                                 Types: 1 T, 2 RHT, 3 2PT, 4 K, 5 RHTP, 6 P, 7 mA, 8 2mV.
 *   HIDAPI_STANDIN_PERIOD=s       recording period in the initial config (default 10 s)
 *   HIDAPI_STANDIN_STATUS=c       initial status code: 1 OFF (default), 2 ON (recording for 50
 *                                 periods already), 3 WAIT (start by time, alarm 1 h ahead), 4 ERROR
 *   HIDAPI_STANDIN_DIR=dir        folder of the unplug files (default /tmp/hidapi-standin,
 *                                 created at load). While "<dir>/unplug-<n>" exists, logger n is
 *                                 not listed and its open handles fail (as if unplugged);
 *                                 "<dir>/unplug" hides all. Checked at every call.
 *   HIDAPI_STANDIN_LATCH=1        the initial config of a logger with alarm thresholds reports both
 *                                 alarms latched (fcfg bits 2, 3), as a logger that saw a violation
 *   HIDAPI_STANDIN_LOG=1          log every request and reply in hex to stderr
 * Types 7 (mA) and 8 (2mV) follow the Kotlin literally (channelsNumber 0): the ring holds one u16
 * per measure, GET_MEASURE_LAST carries no value, and the program shows their sessions as empty.
 *
 * Build: make -C stubs/hidapi-standin   (gives stubs/hidapi-standin/build/libhidapi.so)
 */
#define _GNU_SOURCE
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

#define API __attribute__((visibility("default")))

#define STANDIN_VID 0x04D8
#define MAX_LOGGERS 4
#define MEM_SIZE 0x40000u          /* DeviceType.memorySize (DATA_MEMORY_BYTES) */
#define REPORT_SIZE 64
#define MAX_DATA (REPORT_SIZE - 3) /* payload of [cmd, 0, n, data...] */
#define QUEUE_LEN 16
#define DEVICE_EPOCH_UNIX 946684800LL /* 2000-01-01T00:00:00Z, DeviceEpoch.kt */
#define ERR_WCHARS 256                /* hid4java reads 512 bytes from hid_error()'s pointer */

/* UsbCommands.kt */
enum {
    GET_DEVICE_TYPE = 0x01, GET_SERIAL_NUMBER = 0x02, GET_FIRMWARE_VERSION = 0x03,
    GET_STATUS = 0x04, SET_STATUS = 0x05, TIME_GET = 0x06, TIME_SET = 0x07,
    GET_CONFIG = 0x08, WRT_CONFIG = 0x09, GET_ADJUST = 0x0A, WRT_ADJUST = 0x0B,
    GET_MFT = 0x0C, SET_MFT = 0x0D, GET_DATA = 0x0E, RESET_DATA = 0x0F,
    RESET_DEVICE = 0x10, LET_MEASURE_ONCE = 0x11, GET_MEASURE_LAST = 0x12
};
/* Device.Builder.parseDeviceStatus */
enum { ST_OFF = 1, ST_ON = 2, ST_WAIT = 3, ST_ERROR = 4 };

/* hidapi's public struct, in the field order hid4java 0.8.0's HidDeviceInfoStructure maps
 * (bus_type, added by hidapi 0.13, comes after next and is not read by hid4java). */
struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
    int bus_type;
};

struct hid_api_version { int major, minor, patch; };

typedef struct {
    int index; /* 1-based */
    char path[40];
    unsigned short pid;
    uint8_t type, stype;
    uint16_t exid;
    uint32_t serial;
    uint32_t manufactured; /* device epoch */
    uint8_t status;
    int64_t clock_offset; /* device clock = host clock + offset */
    uint8_t cfg[256], adj[256], mft[256];
    uint8_t *mem;
    uint32_t wp; /* next write address in the ring */
    int rec_active, rec_entry;
    int64_t rec_start;
    uint32_t rec_count, rec_period;
    uint16_t last_raw[4];
    uint32_t last_num;
} logger_t;

typedef struct hid_device_ {
    logger_t *lg;
    int nonblocking, closed, busy;
    uint8_t q[QUEUE_LEN][REPORT_SIZE];
    int qhead, qcount;
    wchar_t err[ERR_WCHARS];
    int has_err;
} hid_device;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static logger_t loggers[MAX_LOGGERS];
static int n_loggers = 1;
static char unplug_dir[512] = "/tmp/hidapi-standin";
static int log_on;
static int latch_on; /* HIDAPI_STANDIN_LATCH: the initial config reports both alarms latched */
static wchar_t global_err[ERR_WCHARS];
static int has_global_err;

/* ---------------------------------------------------------------- small helpers */

static void wr16(uint8_t *p, uint32_t v) { p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; }
static void wr32(uint8_t *p, uint32_t v) { wr16(p, v & 0xFFFF); wr16(p + 2, v >> 16); }
static uint32_t rd16(const uint8_t *p) { return p[0] | (uint32_t)p[1] << 8; }
static uint32_t rd32(const uint8_t *p) { return rd16(p) | rd16(p + 2) << 16; }
static void wrf(uint8_t *p, float f) { uint32_t u; memcpy(&u, &f, 4); wr32(p, u); }

/* Checksum.fletcher16UsbLegacy; stored LE (sum1 first) right after the covered bytes. */
static void put_fletcher16(uint8_t *b, int len) {
    unsigned s1 = 0, s2 = 0;
    for (int i = 0; i < len; i++) { s1 = (s1 + b[i]) % 255; s2 = (s2 + s1) % 255; }
    b[len] = (uint8_t)s1;
    b[len + 1] = (uint8_t)s2;
}

static int64_t host_device_secs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t)ts.tv_sec - DEVICE_EPOCH_UNIX;
}
static int64_t dev_now(const logger_t *lg) { return host_device_secs() + lg->clock_offset; }

/* DeviceType.channelsNumber; memory holds max(1, channels) u16 per measure. */
static int channels(uint8_t type) {
    switch (type) {
    case 1: return 1;
    case 2: case 3: case 4: case 6: return 2;
    case 5: return 4;
    default: return 0;
    }
}
static int values_per_measure(uint8_t type) { int c = channels(type); return c ? c : 1; }

static const char *type_title(uint8_t type) {
    static const char *t[] = {"EClerk", "EClerk-M-T", "EClerk-M-RHT", "EClerk-M-2PT", "EClerk-M-K",
                              "EClerk-M-RHTP", "EClerk-M-P", "EClerk-M-mA", "EClerk-M-2mV"};
    return type <= 8 ? t[type] : t[0];
}

/* Device.kt: exid counts only for the extended version (stype bit 3), never for type 4. */
static int has_exid(const logger_t *lg) { return lg->type != 4 && (lg->stype & 0x08); }
static int exid1(const logger_t *lg) { return has_exid(lg) ? (lg->exid & 0xFF) : 0; }
static int has_hazard(const logger_t *lg) { return lg->type >= 1 && lg->type <= 3 && (exid1(lg) & 1); }
static int has_overlay(const logger_t *lg) { return has_hazard(lg) && (exid1(lg) & 4); }
static int has_delay(const logger_t *lg) { return !has_hazard(lg) && (exid1(lg) & 4); }
/* hidFileCtrlParamWireBytes */
static int config_len(const logger_t *lg) { return !has_hazard(lg) ? 69 : (lg->type == 2 ? 81 : 77); }

static int is_hidden(const logger_t *lg) {
    char p[600];
    snprintf(p, sizeof p, "%s/unplug", unplug_dir);
    if (access(p, F_OK) == 0) return 1;
    snprintf(p, sizeof p, "%s/unplug-%d", unplug_dir, lg->index);
    return access(p, F_OK) == 0;
}

static void set_err(hid_device *d, const char *msg) {
    wchar_t *buf = d ? d->err : global_err;
    swprintf(buf, ERR_WCHARS, L"%s", msg);
    if (d) d->has_err = 1; else has_global_err = 1;
}

/* ---------------------------------------------------------------- synthetic sensor values */

static double noise(int64_t t, int salt) { /* deterministic, -1..1 */
    uint64_t x = (uint64_t)t * 0x9E3779B97F4A7C15ull ^ (uint64_t)(salt + 1) * 0xC2B2AE3D27D4EB4Full;
    x ^= x >> 31; x *= 0xBF58476D1CE4E5B9ull; x ^= x >> 29;
    return (double)(x & 0xFFFF) / 32767.5 - 1.0;
}

static uint16_t clamp_u16(double v) { return v < 0 ? 0 : v > 65535 ? 65535 : (uint16_t)lround(v); }
static uint16_t as_i16(double v) {
    long r = lround(v);
    if (r < -32768) r = -32768;
    if (r > 32767) r = 32767;
    return (uint16_t)(int16_t)r;
}

/* Inverse of DeviceAdjustRHT.convertRHT. */
static void encode_rht(const logger_t *lg, double T, double RH, uint16_t *t_raw, uint16_t *h_raw) {
    if ((lg->stype & 0x07) == 1) { /* SHT21 / Si7021 / HTU21 */
        *t_raw = clamp_u16((T + 46.85) * 65536.0 / 175.72);
        *h_raw = clamp_u16((RH + 6.0) * 65536.0 / 125.0);
    } else { /* SHT1x: solve a*h^2 + b*h + c = 0 for the smaller root */
        double a = -1.5955e-6, b = 0.0367 + 0.00008 * (T - 25.0), c = -2.0468 + 0.01 * (T - 25.0) - RH;
        *t_raw = clamp_u16((T + 40.1) / 0.01);
        *h_raw = clamp_u16((-b + sqrt(b * b - 4 * a * c)) / (2 * a));
    }
}

/* Inverse of DeviceAdjustPT.tcCalc (PT1000, R in 0.1 Ohm = raw * 41000 / 65536). */
static uint16_t encode_pt1000(double T) {
    double r = 1000.0 * (1.0 + 0.0039083 * T - 5.775e-7 * T * T);
    return clamp_u16(r * 10.0 * 65536.0 / 41000.0);
}

/* NIST ITS-90 type K, degC -> mV, for t >= 0 (DeviceAdjustK.temperatureToEmf). */
static double emf_k(double t) {
    static const double c[] = {-1.76004136860e-2, 3.89212049750e-2, 1.85587700320e-5,
                               -9.94575928740e-8, 3.18409457190e-10, -5.60728448890e-13,
                               5.60750590590e-16, -3.20207200030e-19, 9.71511471520e-23,
                               -1.21047212750e-26};
    double r = 0, d = t - 126.9686;
    for (int i = 9; i >= 0; i--) r = r * t + c[i];
    return r + 0.1185976 * exp(-1.183432e-4 * d * d);
}

/* Raw u16 values of one measure at device time t, decoding (through the program's DeviceAdjust
 * for the type and the adjust block below) to believable values. */
static void sample_raw(const logger_t *lg, int64_t t, uint16_t out[4]) {
    double x = (double)t;
    double T = 22.5 + 2.0 * sin(2 * M_PI * x / 21600.0) + 0.3 * sin(2 * M_PI * x / 1300.0 + lg->index)
               + 0.05 * noise(t, lg->index) - 0.4 * (lg->index - 1);
    double RH = 50.0 + 7.0 * sin(2 * M_PI * x / 28800.0 + 1.0) + 1.0 * sin(2 * M_PI * x / 900.0)
                + 0.2 * noise(t, lg->index + 10);
    double P = 752.0 + 4.0 * sin(2 * M_PI * x / 43200.0); /* mm Hg */
    memset(out, 0, 4 * sizeof out[0]);
    switch (lg->type) {
    case 1: out[0] = (uint16_t)(lround(T * 16.0) & 0x0FFF); break;   /* 12 bit, 1/16 degC */
    case 2: encode_rht(lg, T, RH, &out[0], &out[1]); break;
    case 5:
        encode_rht(lg, T, RH, &out[0], &out[1]);
        out[2] = clamp_u16((T + 0.4) * 100.0);                          /* T_bmp = raw / 100 */
        out[3] = clamp_u16(P * 50.0);                                   /* P = raw / 50 mm Hg */
        break;
    case 3: out[0] = encode_pt1000(T); out[1] = encode_pt1000(T - 0.5); break;
    case 4: { /* adjust [0, 2, 0, 1, 0, 1]: E = m0 * 2 uV; Tcj = (m1 - 32768) / 256 */
        double hot = 85.0 + 3.0 * sin(2 * M_PI * x / 7200.0);
        out[0] = as_i16((emf_k(hot) - emf_k(T)) * 1000.0 / 2.0);
        out[1] = clamp_u16(32768.0 + T * 256.0);
        break;
    }
    case 6: /* adjust [0, 1000, 0, 50000, 20, 0, 0]: T = int16 / 256; P = u / 50 mm Hg */
        out[0] = as_i16(T * 256.0);
        out[1] = clamp_u16(P * 50.0);
        break;
    case 7: out[0] = clamp_u16(12000.0 + 500.0 * sin(2 * M_PI * x / 3600.0)); break;
    case 8: out[0] = clamp_u16(1000.0 + 100.0 * sin(2 * M_PI * x / 3600.0)); break;
    default: break;
    }
}

/* ---------------------------------------------------------------- memory ring, MFT, recording */

static void write_measure(logger_t *lg, const uint16_t raw[4]) {
    int vpm = values_per_measure(lg->type);
    for (int i = 0; i < vpm; i++) {
        lg->mem[lg->wp] = raw[i] & 0xFF;
        lg->mem[(lg->wp + 1) % MEM_SIZE] = raw[i] >> 8;
        lg->wp = (lg->wp + 2) % MEM_SIZE;
    }
}

static uint8_t *mft_entry(logger_t *lg, int i) { return lg->mft + 2 + 12 * i; }
static void mft_seal(logger_t *lg) { put_fletcher16(lg->mft, 254); }

/* Start a new session at device time t0: a new MFT entry after the last one (the program reads
 * at most 20 entries: 0xFC = 252 bytes, so the oldest is dropped beyond that). */
static void start_recording(logger_t *lg, int64_t t0) {
    int n = lg->mft[1];
    if (n > 20) n = 20;
    if (n == 20) {
        memmove(mft_entry(lg, 0), mft_entry(lg, 1), 12 * 19);
        n = 19;
    }
    if (n > 0) lg->wp = (rd32(mft_entry(lg, n - 1) + 4) + 1) % MEM_SIZE;
    uint8_t *e = mft_entry(lg, n);
    wr32(e, lg->wp);
    wr32(e + 4, lg->wp); /* set right away by the first measure */
    wr32(e + 8, (uint32_t)t0);
    lg->mft[0] = 0xFC;
    lg->mft[1] = (uint8_t)(n + 1);
    mft_seal(lg);
    uint32_t period = rd16(lg->cfg + 5);
    lg->rec_active = 1;
    lg->rec_entry = n;
    lg->rec_start = t0;
    lg->rec_count = 0;
    lg->rec_period = period ? period : 1;
}

/* Bring the model up to the device clock: WAIT -> ON at the alarm time, and one measure per
 * period while recording (the first one at the session start). */
static void advance(logger_t *lg) {
    int64_t now = dev_now(lg);
    if (lg->status == ST_WAIT && !lg->rec_active && lg->cfg[24] == 0) {
        int64_t alarm = rd32(lg->cfg + 1);
        if (alarm != 0 && alarm <= now) {
            lg->status = ST_ON;
            start_recording(lg, now - alarm < 86400 ? alarm : now);
        }
    }
    if (!lg->rec_active || now < lg->rec_start) return;
    uint32_t bpm = 2u * values_per_measure(lg->type);
    uint32_t max_count = MEM_SIZE / bpm - 1;
    uint64_t due = (uint64_t)(now - lg->rec_start) / lg->rec_period + 1;
    if (due > max_count) due = max_count; /* ring full: stop growing (no overwrite model) */
    int budget = 200000;
    uint16_t raw[4];
    int wrote = 0;
    while (lg->rec_count < due && budget-- > 0) {
        sample_raw(lg, lg->rec_start + (int64_t)lg->rec_count * lg->rec_period, raw);
        write_measure(lg, raw);
        lg->rec_count++;
        wrote = 1;
    }
    if (!wrote) return;
    memcpy(lg->last_raw, raw, sizeof raw);
    lg->last_num = lg->rec_count;
    if (lg->rec_entry >= 0 && lg->rec_entry < lg->mft[1]) {
        wr32(mft_entry(lg, lg->rec_entry) + 4, (lg->wp + MEM_SIZE - 1) % MEM_SIZE); /* inclusive */
        mft_seal(lg);
    }
}

static void stop_recording(logger_t *lg) {
    advance(lg);
    lg->rec_active = 0;
    lg->rec_entry = -1;
}

/* ---------------------------------------------------------------- initial state */

static void build_config(logger_t *lg, uint32_t period, int64_t now, int64_t first_start) {
    uint8_t *c = lg->cfg;
    int L = config_len(lg);
    static const uint8_t name[] = {0xD1, 0xEA, 0xEB, 0xE0, 0xE4, ' '}; /* Russian "Warehouse " in cp1251 */
    memset(c, 0, sizeof lg->cfg);
    c[0] = (uint8_t)L;
    wr32(c + 1, (uint32_t)first_start);         /* alarm */
    wr16(c + 5, period);                        /* period, s */
    wr32(c + 7, (uint32_t)first_start);         /* cycle_start */
    wr32(c + 11, (uint32_t)(now + 30 * 86400)); /* rec_stop */
    wr32(c + 15, lg->manufactured);             /* date_manufactured */
    wr32(c + 19, 0);                            /* battery_death: unset */
    c[23] = 0;                                  /* type_rec: cyclic */
    c[24] = 0;                                  /* start_type: by time */
    memcpy(c + 25, name, sizeof name);
    c[25 + sizeof name] = (uint8_t)('0' + lg->index);
    c[45] = 0;                                  /* rtcc calibration */
    wr16(c + 46, 3300);                         /* vref */
    c[48] = (uint8_t)((1u << values_per_measure(lg->type)) - 1); /* channel_mask */
    c[49] = 0;                                  /* is_scheduler */
    if (has_delay(lg)) {                        /* fdef u8, tcnt u8, rsrv, rsrv, blink u8 */
        c[50] = 0; c[51] = 0; c[54] = 1;
    } else {
        if (has_overlay(lg)) { c[50] = 0; c[51] = 0; } else wr32(c + 50, 0); /* fdef */
        c[54] = 1;                              /* fcfg: bit 0 LED blink */
        if (has_hazard(lg)) {                   /* DeviceHazardCodec codes; times in periods */
            if (latch_on) c[54] |= 0x0C;        /* fcfg bits 2, 3: low / high alarm latched */
            if (lg->type == 2) {
                wr16(c + 55, 2800); wr16(c + 57, 4668); /* T 2 .. 30 degC: T*66.7+2666.7 */
                wr16(c + 59, 2000); wr16(c + 61, 8000); /* RH 20 .. 80 %: RH*100 */
                wr16(c + 63, 3); wr16(c + 65, 3);
            } else if (lg->type == 3) {
                wr16(c + 55, 11006); wr16(c + 57, 12126); /* T*40+10926 */
                wr16(c + 59, 3); wr16(c + 61, 3);
            } else {
                wr16(c + 55, 32); wr16(c + 57, 480);      /* 1/16 degC */
                wr16(c + 59, 3); wr16(c + 61, 3);
            }
        }
    }
    put_fletcher16(c, L - 2);
}

static void build_adjust(logger_t *lg) {
    uint8_t *a = lg->adj;
    memset(a, 0, sizeof lg->adj);
    static const float pt[] = {0, 1, 0, 1, 0, 1, 0, 1};     /* data, udata: identity */
    static const float k[] = {0, 2, 0, 1, 0, 1};            /* kOffset, kIncline, cj..., tAdj... */
    static const float p[] = {0, 1000, 0, 50000, 20, 0, 0}; /* pMin, pMax, uMin, uMax, tRef, tc.. */
    const float *f = NULL;
    int size = 0, nf = 0;
    switch (lg->type) { /* DeviceAdjust.calibrBlockSize */
    case 3: size = 38; f = pt; nf = 8; break;
    case 4: size = 30; f = k; nf = 6; break;
    case 6: size = 79; f = p; nf = 7; break;
    default: return; /* no block: GET_ADJUST answers n = 0 */
    }
    a[0] = (uint8_t)size;
    a[1] = lg->type;
    wr16(a + 2, 0); /* password */
    for (int i = 0; i < nf; i++) wrf(a + 4 + 4 * i, f[i]);
    put_fletcher16(a, size - 2);
}

static void init_logger(logger_t *lg, int index, const char *spec, uint32_t period, int status) {
    memset(lg, 0, sizeof *lg);
    lg->index = index;
    snprintf(lg->path, sizeof lg->path, "standin://garvimex/%d", index);
    lg->pid = index == 2 ? 0x003F : 0x0204;
    lg->type = 2;
    lg->stype = 0x09;
    lg->exid = 0x0001;
    long v[4];
    int nv = 0;
    if (spec && *spec) {
        char buf[128], *save = NULL;
        snprintf(buf, sizeof buf, "%s", spec);
        for (char *tok = strtok_r(buf, ":", &save); tok && nv < 4; tok = strtok_r(NULL, ":", &save))
            v[nv++] = strtol(tok, NULL, 0);
    }
    if (nv >= 1) {
        lg->type = (uint8_t)v[0];
        /* defaults per type: RHT/RHTP SHT21 extended; T with alarm thresholds; RHTP with start delay */
        lg->stype = lg->type == 2 || lg->type == 5 ? 0x09 : lg->type == 1 ? 0x08 : 0x00;
        lg->exid = lg->type == 1 || lg->type == 2 ? 0x0001 : lg->type == 5 ? 0x0004 : 0;
    }
    if (nv >= 2) lg->stype = (uint8_t)v[1];
    if (nv >= 3) lg->exid = (uint16_t)v[2];
    /* serials of the registry stand-in's records (stubs/fgis-server/records.json) where one fits */
    static const uint32_t serial_by_type[] = {700000, 900002, 123456, 900003, 900004, 900005, 900006, 900007, 900008};
    lg->serial = nv >= 4 ? (uint32_t)v[3] : serial_by_type[lg->type <= 8 ? lg->type : 0];
    for (int i = 1; i < index; i++) /* keep serials distinct */
        if (loggers[i - 1].serial == lg->serial) lg->serial += 1;
    lg->serial &= 0x7FFFFFFF;
    lg->manufactured = lg->type == 4 ? 613440000u /* 2019-06-10 */ : 732153600u /* 2023-03-15 */;
    lg->status = ST_OFF;
    lg->rec_entry = -1;
    lg->mem = malloc(MEM_SIZE);
    if (!lg->mem) abort();
    memset(lg->mem, 0xFF, MEM_SIZE);

    int64_t now = dev_now(lg);
    int64_t P = period;
    static const uint32_t counts[3] = {240, 1000, 600};
    int64_t start[3];
    start[2] = now - 3600 - counts[2] * P;
    start[1] = start[2] - 86400 - counts[1] * P;
    start[0] = start[1] - 86400 - counts[0] * P;
    build_config(lg, period, now, start[0]);
    build_adjust(lg);

    /* three past sessions; the last one crosses the end of the ring */
    uint32_t bpm = 2u * values_per_measure(lg->type);
    lg->wp = MEM_SIZE - (counts[0] + counts[1] + counts[2] / 2) * bpm;
    memset(lg->mft, 0, sizeof lg->mft);
    lg->mft[0] = 0xFC;
    lg->mft[1] = 3;
    uint16_t raw[4] = {0};
    for (int s = 0; s < 3; s++) {
        uint8_t *e = mft_entry(lg, s);
        wr32(e, lg->wp);
        for (uint32_t k = 0; k < counts[s]; k++) {
            sample_raw(lg, start[s] + (int64_t)k * P, raw);
            write_measure(lg, raw);
        }
        wr32(e + 4, (lg->wp + MEM_SIZE - 1) % MEM_SIZE);
        wr32(e + 8, (uint32_t)start[s]);
    }
    mft_seal(lg);
    lg->last_num = counts[2];
    sample_raw(lg, now, lg->last_raw);

    if (status == ST_ON) {
        lg->status = ST_ON;
        start_recording(lg, now - 50 * P);
        advance(lg);
    } else if (status == ST_WAIT) { /* waiting for a start by time one hour ahead */
        lg->status = ST_WAIT;
        wr32(lg->cfg + 1, (uint32_t)(now + 3600));
        put_fletcher16(lg->cfg, config_len(lg) - 2);
    } else if (status == ST_ERROR) {
        lg->status = ST_ERROR;
    }
}

static void init_all(void) {
    const char *s;
    if ((s = getenv("HIDAPI_STANDIN_DIR")) && *s) snprintf(unplug_dir, sizeof unplug_dir, "%s", s);
    mkdir(unplug_dir, 0777); /* so that `touch <dir>/unplug-1` just works */
    log_on = (s = getenv("HIDAPI_STANDIN_LOG")) && *s && strcmp(s, "0") != 0;
    latch_on = (s = getenv("HIDAPI_STANDIN_LATCH")) && *s && strcmp(s, "0") != 0;
    if ((s = getenv("HIDAPI_STANDIN_DEVICES")) && *s) n_loggers = atoi(s);
    if (n_loggers < 1) n_loggers = 1;
    if (n_loggers > MAX_LOGGERS) n_loggers = MAX_LOGGERS;
    long period = 10;
    if ((s = getenv("HIDAPI_STANDIN_PERIOD")) && *s) period = strtol(s, NULL, 0);
    if (period < 1) period = 1;
    if (period > 0xFFFF) period = 0xFFFF;
    int status = ST_OFF;
    if ((s = getenv("HIDAPI_STANDIN_STATUS")) && *s) status = atoi(s);
    char types[256] = "";
    if ((s = getenv("HIDAPI_STANDIN_TYPES"))) snprintf(types, sizeof types, "%s", s);
    char *save = NULL, *tok = strtok_r(types, ",", &save);
    for (int i = 0; i < n_loggers; i++) {
        init_logger(&loggers[i], i + 1, tok, (uint32_t)period, status);
        if (tok) tok = strtok_r(NULL, ",", &save);
    }
    if (log_on)
        for (int i = 0; i < n_loggers; i++)
            fprintf(stderr, "[hidapi-standin] logger %d: %s pid=0x%04X %s type=%d stype=0x%02X exid=0x%04X serial=%u config=%d bytes\n",
                    i + 1, loggers[i].path, loggers[i].pid, type_title(loggers[i].type), loggers[i].type,
                    loggers[i].stype, loggers[i].exid, loggers[i].serial, loggers[i].cfg[0]);
}

static void ensure_init(void) { pthread_once(&once, init_all); }

/* ---------------------------------------------------------------- command handling */

/* Addressed block read: [cmd, 0, n, data] with n = min(count, blockLen - offset); the block's
 * first byte is its total length. */
static void block_read(const uint8_t *img, unsigned off, unsigned cnt, uint8_t *r) {
    unsigned L = img[0], n = off < L ? L - off : 0;
    if (n > cnt) n = cnt;
    if (n > MAX_DATA) n = MAX_DATA;
    r[2] = (uint8_t)n;
    memcpy(r + 3, img + off, n);
}

/* Block write: [cmd, offset, count, data[count]] stored at offset. */
static void block_write(uint8_t *img, const uint8_t *m, int n) {
    if (n < 3) return;
    unsigned off = m[1], cnt = m[2];
    if (cnt > (unsigned)(n - 3)) cnt = (unsigned)(n - 3);
    if (off + cnt > 256) cnt = 256 - off;
    memcpy(img + off, m + 3, cnt);
}

/* m = message (m[0] = command), n = its length; fills the 64-byte reply r. */
static void handle(logger_t *lg, const uint8_t *m, int n, uint8_t *r) {
    memset(r, 0, REPORT_SIZE);
    r[0] = m[0];
    r[1] = 0x00;
    advance(lg);
    switch (m[0]) {
    case GET_DEVICE_TYPE:
        r[2] = lg->type; r[3] = lg->stype; wr16(r + 4, lg->exid);
        break;
    case GET_SERIAL_NUMBER: wr32(r + 2, lg->serial); break;
    case GET_FIRMWARE_VERSION: r[2] = 2; r[3] = 1; r[4] = 0; r[5] = 7; break;
    case GET_STATUS: r[2] = lg->status; break;
    case SET_STATUS: { /* variants [05,c,c], [05,c,3], [05,3,c]: the byte that is not 3 */
        int a = n > 1 ? m[1] : 0, b = n > 2 ? m[2] : a;
        int code = a != 3 ? a : b;
        if (code == ST_ON && lg->status != ST_ON) {
            lg->status = ST_ON;
            if (!lg->rec_active) start_recording(lg, dev_now(lg));
            advance(lg);
        } else if ((code == ST_OFF || code == ST_WAIT) && lg->status != code) {
            if (lg->rec_active) stop_recording(lg);
            lg->status = (uint8_t)code;
            advance(lg);
        }
        break;
    }
    case TIME_GET: wr32(r + 2, (uint32_t)dev_now(lg)); break;
    case TIME_SET: /* [07, offset 0, count 4, t u32] */
        if (n >= 7) lg->clock_offset = (int64_t)rd32(m + 3) - host_device_secs();
        break;
    case GET_CONFIG: block_read(lg->cfg, n > 1 ? m[1] : 0, n > 2 ? m[2] : 0, r); break;
    case GET_ADJUST: block_read(lg->adj, n > 1 ? m[1] : 0, n > 2 ? m[2] : 0, r); break;
    case GET_MFT: block_read(lg->mft, n > 1 ? m[1] : 0, n > 2 ? m[2] : 0, r); break;
    case WRT_CONFIG: block_write(lg->cfg, m, n); break;
    case WRT_ADJUST: block_write(lg->adj, m, n); break;
    case SET_MFT:
        block_write(lg->mft, m, n);
        lg->rec_entry = -1; /* the host owns the catalog now */
        break;
    case GET_DATA: { /* [0E, addr u32, count] -> [0E, 0, count, mem[addr..addr+count)] */
        if (n < 6) break;
        uint32_t addr = rd32(m + 1) % MEM_SIZE;
        unsigned cnt = m[5] > MAX_DATA ? MAX_DATA : m[5];
        r[2] = (uint8_t)cnt;
        for (unsigned i = 0; i < cnt; i++) r[3 + i] = lg->mem[(addr + i) % MEM_SIZE];
        break;
    }
    case RESET_DATA: /* [0F, 02, 01]: erase the ring */
        memset(lg->mem, 0xFF, MEM_SIZE);
        lg->wp = 0;
        lg->rec_entry = -1;
        break;
    case RESET_DEVICE: break;
    case LET_MEASURE_ONCE: sample_raw(lg, dev_now(lg), lg->last_raw); break;
    case GET_MEASURE_LAST: { /* [12, 0, raw u16 x channelsNumber, lastNum u32] */
        int ch = channels(lg->type), p = 2;
        for (int i = 0; i < ch; i++, p += 2) wr16(r + p, lg->last_raw[i]);
        wr32(r + p, lg->last_num);
        break;
    }
    default: break; /* unknown: header only */
    }
}

static void log_hex(const logger_t *lg, const char *dir, const uint8_t *b, int n) {
    if (!log_on) return;
    char line[3 * REPORT_SIZE + 1];
    int k = 0;
    for (int i = 0; i < n && i < REPORT_SIZE; i++) k += snprintf(line + k, sizeof line - k, " %02x", b[i]);
    line[k] = 0;
    fprintf(stderr, "[hidapi-standin] #%d %s%s\n", lg->index, dir, line);
}

/* ---------------------------------------------------------------- hidapi API */

API int hid_init(void) { ensure_init(); return 0; }
API int hid_exit(void) { ensure_init(); return 0; } /* the loggers keep their state */

API struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    ensure_init();
    struct hid_device_info *head = NULL, **tail = &head;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n_loggers; i++) {
        logger_t *lg = &loggers[i];
        if (is_hidden(lg)) continue;
        if (vendor_id && vendor_id != STANDIN_VID) continue;
        if (product_id && product_id != lg->pid) continue;
        struct hid_device_info *d = calloc(1, sizeof *d);
        wchar_t sn[16], prod[32];
        swprintf(sn, 16, L"%u", lg->serial);
        swprintf(prod, 32, L"%s", type_title(lg->type));
        d->path = strdup(lg->path);
        d->vendor_id = STANDIN_VID;
        d->product_id = lg->pid;
        d->serial_number = wcsdup(sn);
        d->release_number = 0x0100;
        d->manufacturer_string = wcsdup(L"Garvimex (stand-in)");
        d->product_string = wcsdup(prod);
        d->usage_page = 0xFF00;
        d->usage = 0x0001;
        d->interface_number = 0;
        d->bus_type = 1; /* USB */
        *tail = d;
        tail = &d->next;
    }
    pthread_mutex_unlock(&mu);
    return head;
}

API void hid_free_enumeration(struct hid_device_info *devs) {
    while (devs) {
        struct hid_device_info *next = devs->next;
        free(devs->path);
        free(devs->serial_number);
        free(devs->manufacturer_string);
        free(devs->product_string);
        free(devs);
        devs = next;
    }
}

static hid_device *open_logger(logger_t *lg) {
    hid_device *d = calloc(1, sizeof *d);
    if (d) d->lg = lg;
    return d;
}

API hid_device *hid_open_path(const char *path) {
    ensure_init();
    hid_device *d = NULL;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n_loggers && path; i++)
        if (strcmp(loggers[i].path, path) == 0 && !is_hidden(&loggers[i])) d = open_logger(&loggers[i]);
    if (!d) set_err(NULL, "hid_open_path: no such device (stand-in)");
    pthread_mutex_unlock(&mu);
    return d;
}

API hid_device *hid_open(unsigned short vendor_id, unsigned short product_id, const wchar_t *serial_number) {
    ensure_init();
    hid_device *d = NULL;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n_loggers && !d; i++) {
        logger_t *lg = &loggers[i];
        wchar_t sn[16];
        swprintf(sn, 16, L"%u", lg->serial);
        if (is_hidden(lg) || vendor_id != STANDIN_VID || (product_id && product_id != lg->pid)) continue;
        if (serial_number && wcscmp(serial_number, sn) != 0) continue;
        d = open_logger(lg);
    }
    if (!d) set_err(NULL, "hid_open: no such device (stand-in)");
    pthread_mutex_unlock(&mu);
    return d;
}

API void hid_close(hid_device *dev) {
    if (!dev) return;
    pthread_mutex_lock(&mu);
    dev->closed = 1;
    pthread_cond_broadcast(&cv);
    while (dev->busy) pthread_cond_wait(&cv, &mu);
    pthread_mutex_unlock(&mu);
    free(dev);
}

API int hid_set_nonblocking(hid_device *dev, int nonblock) {
    if (!dev) return -1;
    pthread_mutex_lock(&mu);
    dev->nonblocking = nonblock;
    pthread_mutex_unlock(&mu);
    return 0;
}

/* data = [report id (= cmd), message...], length = message size + 1 */
API int hid_write(hid_device *dev, const unsigned char *data, size_t length) {
    if (!dev || !data) return -1;
    int ret;
    pthread_mutex_lock(&mu);
    if (dev->closed || is_hidden(dev->lg)) {
        set_err(dev, "hid_write: device disconnected (stand-in)");
        ret = -1;
    } else if (length < 2) {
        set_err(dev, "hid_write: empty report");
        ret = -1;
    } else {
        uint8_t msg[REPORT_SIZE + 8] = {0};
        int n = (int)(length - 1 > sizeof msg ? sizeof msg : length - 1);
        memcpy(msg, data + 1, n);
        log_hex(dev->lg, ">>", msg, n);
        if (dev->qcount == QUEUE_LEN) { dev->qhead = (dev->qhead + 1) % QUEUE_LEN; dev->qcount--; }
        uint8_t *r = dev->q[(dev->qhead + dev->qcount) % QUEUE_LEN];
        handle(dev->lg, msg, n, r);
        dev->qcount++;
        int is_block = r[0] == GET_CONFIG || r[0] == GET_ADJUST || r[0] == GET_MFT || r[0] == GET_DATA;
        log_hex(dev->lg, "<<", r, is_block ? 3 + r[2] : 10);
        pthread_cond_broadcast(&cv);
        ret = (int)length;
    }
    pthread_mutex_unlock(&mu);
    return ret;
}

/* milliseconds: -1 blocking, 0 non-blocking */
API int hid_read_timeout(hid_device *dev, unsigned char *data, size_t length, int milliseconds) {
    if (!dev || !data) return -1;
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    if (milliseconds > 0) {
        deadline.tv_sec += milliseconds / 1000;
        deadline.tv_nsec += (long)(milliseconds % 1000) * 1000000L;
        if (deadline.tv_nsec >= 1000000000L) { deadline.tv_sec++; deadline.tv_nsec -= 1000000000L; }
    }
    int ret = 0;
    pthread_mutex_lock(&mu);
    dev->busy++;
    for (;;) {
        if (dev->closed || is_hidden(dev->lg)) {
            set_err(dev, "hid_read: device disconnected (stand-in)");
            ret = -1;
            break;
        }
        if (dev->qcount > 0) {
            size_t n = length < REPORT_SIZE ? length : REPORT_SIZE;
            memcpy(data, dev->q[dev->qhead], n);
            dev->qhead = (dev->qhead + 1) % QUEUE_LEN;
            dev->qcount--;
            ret = (int)n;
            break;
        }
        if (milliseconds == 0) break;
        /* wait in slices of at most 100 ms so that an unplug is noticed */
        struct timespec now, until;
        clock_gettime(CLOCK_REALTIME, &now);
        until = now;
        until.tv_nsec += 100000000L;
        if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
        if (milliseconds > 0) {
            if (now.tv_sec > deadline.tv_sec || (now.tv_sec == deadline.tv_sec && now.tv_nsec >= deadline.tv_nsec)) break;
            if (until.tv_sec > deadline.tv_sec || (until.tv_sec == deadline.tv_sec && until.tv_nsec > deadline.tv_nsec))
                until = deadline;
        }
        pthread_cond_timedwait(&cv, &mu, &until);
    }
    dev->busy--;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return ret;
}

API int hid_read(hid_device *dev, unsigned char *data, size_t length) {
    if (!dev) return -1;
    pthread_mutex_lock(&mu);
    int nb = dev->nonblocking;
    pthread_mutex_unlock(&mu);
    return hid_read_timeout(dev, data, length, nb ? 0 : -1);
}

API const wchar_t *hid_error(hid_device *dev) {
    const wchar_t *e = NULL;
    pthread_mutex_lock(&mu);
    if (dev ? dev->has_err : has_global_err) e = dev ? dev->err : global_err;
    pthread_mutex_unlock(&mu);
    return e;
}

static int copy_wstr(hid_device *dev, const wchar_t *s, wchar_t *string, size_t maxlen) {
    if (!dev || !string || maxlen == 0) return -1;
    wcsncpy(string, s, maxlen);
    string[maxlen - 1] = L'\0';
    return 0;
}

API int hid_get_manufacturer_string(hid_device *dev, wchar_t *string, size_t maxlen) {
    return copy_wstr(dev, L"Garvimex (stand-in)", string, maxlen);
}

API int hid_get_product_string(hid_device *dev, wchar_t *string, size_t maxlen) {
    wchar_t prod[32];
    if (!dev) return -1;
    swprintf(prod, 32, L"%s", type_title(dev->lg->type));
    return copy_wstr(dev, prod, string, maxlen);
}

API int hid_get_serial_number_string(hid_device *dev, wchar_t *string, size_t maxlen) {
    wchar_t sn[16];
    if (!dev) return -1;
    swprintf(sn, 16, L"%u", dev->lg->serial);
    return copy_wstr(dev, sn, string, maxlen);
}

API int hid_get_indexed_string(hid_device *dev, int string_index, wchar_t *string, size_t maxlen) {
    (void)string_index; (void)string; (void)maxlen;
    if (dev) set_err(dev, "hid_get_indexed_string: not supported (stand-in)");
    return -1;
}

API int hid_send_feature_report(hid_device *dev, const unsigned char *data, size_t length) {
    (void)data; (void)length;
    if (dev) set_err(dev, "feature reports: not supported (stand-in)");
    return -1;
}

API int hid_get_feature_report(hid_device *dev, unsigned char *data, size_t length) {
    (void)data; (void)length;
    if (dev) set_err(dev, "feature reports: not supported (stand-in)");
    return -1;
}

API int hid_get_report_descriptor(hid_device *dev, unsigned char *buf, size_t buf_size) {
    (void)buf; (void)buf_size;
    if (dev) set_err(dev, "report descriptor: not supported (stand-in)");
    return -1;
}

API const struct hid_api_version *hid_version(void) {
    static const struct hid_api_version v = {0, 14, 0};
    return &v;
}

API const char *hid_version_str(void) { return "0.14.0"; }
