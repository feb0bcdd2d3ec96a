/*
 * Stand-in for the native PII-scanning engine pii_scanner_ffi, which can't be had here.
 *
 * It exports the four symbols the Java binding calls (PiiNative) with the same wire documents,
 * and does a scan for real on the request it is given: jansson parses and checks the request,
 * the records are walked path by path, and categories are detected from keywords in field names
 * and, in full mode, from POSIX regular expressions on string values. Its category table, policy
 * table, limits and versions are its own; it has no NLP model.
 *
 * Build: gcc -shared -fPIC -DPII_BINDING_VERSION='"<the pom's version>"' -o libpii_scanner_ffi.so
 *        pii_scanner_ffi.c -ljansson -pthread
 */
#define _POSIX_C_SOURCE 200809L

#include <ctype.h>
#include <jansson.h>
#include <pthread.h>
#include <regex.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#ifndef PII_BINDING_VERSION
#error "compile with -DPII_BINDING_VERSION set to the binding's version as a string literal"
#endif

enum { STATUS_OK = 0, STATUS_SCAN_ERROR = 1, STATUS_BAD_INPUT = 2, STATUS_NULL_ARG = 4 };

/* The limits this engine applies, as pii_engine_info reports them. */
enum {
  MAX_DEPTH = 32,
  MAX_PATHS = 1000,
  MAX_ARRAY_ELEMENTS = 1000,
  MAX_PROSE_CHARS = 10000,
  MAX_REQUEST_BYTES = 1048576,
  MAX_REQUEST_NESTING = 1024
};

#define TAXONOMY_VERSION "stand-in-1"
#define POLICY_VERSION "stand-in-1"
#define NAME_WEIGHT 0.4
#define VALUE_WEIGHT 0.6

enum { GDPR = 1, PCI_DSS = 2, HIPAA = 4, CCPA = 8, LGPD = 16, CREDENTIALS = 32 };
enum { REGULATION_COUNT = 6 };
static const char *const REGULATIONS[REGULATION_COUNT] = {
    "GDPR", "PCI_DSS", "HIPAA", "CCPA", "LGPD", "Credentials"};
static const char *const POLICY_DESCRIPTIONS[REGULATION_COUNT] = {
    "EU General Data Protection Regulation",
    "Payment Card Industry Data Security Standard",
    "US Health Insurance Portability and Accountability Act",
    "California Consumer Privacy Act",
    "Brazilian General Data Protection Law",
    "Secrets and credentials that grant access"};

static int luhn(const char *text, size_t length);
static int ipv4(const char *text, size_t length);

typedef struct {
  const char *id;
  /* Matched case-insensitively at the start of a word of the field's own name. */
  const char *keywords[3];
  /* POSIX extended expression over string values, or NULL. */
  const char *pattern;
  /* A further check of a pattern match, or NULL. */
  int (*valid)(const char *text, size_t length);
  unsigned regulations;
} category;

static const category CATEGORIES[] = {
    {"NAME", {"name"}, NULL, NULL, GDPR | CCPA | LGPD},
    {"EMAIL", {"email"}, "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}",
        NULL, GDPR | CCPA | LGPD},
    {"PHONE", {"phone", "mobile"},
        "(\\+[0-9]{1,3}[ .-]?)?(\\([0-9]{3}\\)|[0-9]{3})[ .-]?[0-9]{3}[ .-]?[0-9]{4}", NULL,
        GDPR | CCPA | LGPD},
    {"ADDRESS", {"address", "street"}, NULL, NULL, GDPR | CCPA | LGPD},
    {"DOB", {"birth", "dob"}, NULL, NULL, GDPR | HIPAA | CCPA | LGPD},
    {"SSN", {"ssn"}, "[0-9]{3}-[0-9]{2}-[0-9]{4}", NULL, GDPR | HIPAA | CCPA},
    {"NATIONAL_ID", {"passport", "national"}, NULL, NULL, GDPR | LGPD},
    {"CREDIT_CARD", {"card"}, "[0-9]([ -]?[0-9]){12,18}", luhn, PCI_DSS | GDPR | CCPA},
    {"BANK_ACCOUNT", {"iban", "bank"}, NULL, NULL, GDPR | CCPA | LGPD},
    {"HEALTH", {"health", "diagnosis"}, NULL, NULL, HIPAA | GDPR},
    {"CREDENTIALS", {"password", "secret", "token"}, NULL, NULL, CREDENTIALS},
    {"IP_ADDRESS", {"ip"}, "[0-9]{1,3}(\\.[0-9]{1,3}){3}", ipv4, GDPR | CCPA},
    {"DEVICE_ID", {"device", "imei"}, NULL, NULL, GDPR | CCPA},
};
enum { CATEGORY_COUNT = sizeof CATEGORIES / sizeof CATEGORIES[0] };

enum { T_ARRAY, T_BOOLEAN, T_NULL, T_NUMBER, T_OBJECT, T_STRING, TYPE_COUNT };
static const char *const TYPE_NAMES[TYPE_COUNT] = {
    "array", "boolean", "null", "number", "object", "string"};

typedef struct {
  int record, start, end;
} match;

typedef struct {
  int keyword;   /* 1 + the index of the keyword in the field name, or 0 */
  long values;   /* string values the pattern matched */
  match *matches;
  size_t count, capacity;
} detection;

typedef struct {
  char *pointer;
  int depth;
  int types[TYPE_COUNT];   /* in first-seen order */
  int type_count;
  long type_counts[TYPE_COUNT];
  long occurrences, nulls;
  detection detections[CATEGORY_COUNT];
} path;

typedef struct {
  int full;
  int wanted[CATEGORY_COUNT];
  unsigned regulations;
  const json_t *threshold;
  const json_t *skip;
  regex_t patterns[CATEGORY_COUNT];
  path *paths;
  size_t path_count;
  char message[256];
} scan;

static char engine_info[512];
static char engine_version[64];
static pthread_once_t engine_info_once = PTHREAD_ONCE_INIT;

/* The connector version is the binding's less -SNAPSHOT; the engine version is its x.y.z part. */
static void build_engine_info(void) {
  char connector[64];
  const char *snapshot = "-SNAPSHOT";
  snprintf(connector, sizeof connector, "%s", PII_BINDING_VERSION);
  size_t length = strlen(connector), suffix = strlen(snapshot);
  if (length >= suffix && strcmp(connector + length - suffix, snapshot) == 0) {
    connector[length - suffix] = '\0';
  }
  snprintf(engine_version, sizeof engine_version, "%.*s", (int) strcspn(connector, "-"),
      connector);
  snprintf(engine_info, sizeof engine_info,
      "{\"abiVersion\":1,\"connectorVersion\":\"%s\",\"engineVersion\":\"%s\","
      "\"features\":{\"nlp\":false},"
      "\"limits\":{\"maxDepth\":%d,\"maxPaths\":%d,\"maxArrayElements\":%d,\"maxProseChars\":%d},"
      "\"requestLimits\":{\"maxRequestBytes\":%d,\"maxRequestNesting\":%d}}",
      connector, engine_version, MAX_DEPTH, MAX_PATHS, MAX_ARRAY_ELEMENTS, MAX_PROSE_CHARS,
      MAX_REQUEST_BYTES, MAX_REQUEST_NESTING);
}

uint32_t pii_abi_version(void) {
  return 1;
}

const char *pii_engine_info(void) {
  pthread_once(&engine_info_once, build_engine_info);
  return engine_info;
}

void pii_free(uint8_t *buffer, size_t length) {
  (void) length;
  free(buffer);
}

static int luhn(const char *text, size_t length) {
  int sum = 0, digits = 0;
  for (size_t i = length; i-- > 0;) {
    if (!isdigit((unsigned char) text[i])) {
      continue;
    }
    int digit = text[i] - '0';
    if (digits++ % 2 == 1 && (digit *= 2) > 9) {
      digit -= 9;
    }
    sum += digit;
  }
  return sum % 10 == 0;
}

static int ipv4(const char *text, size_t length) {
  int octet = 0;
  for (size_t i = 0; i < length; i++) {
    if (text[i] == '.') {
      octet = 0;
    } else if ((octet = octet * 10 + text[i] - '0') > 255) {
      return 0;
    }
  }
  return 1;
}

static int code_point_start(char byte) {
  return ((unsigned char) byte & 0xC0) != 0x80;
}

static int code_points(const char *text, size_t bytes) {
  int count = 0;
  for (size_t i = 0; i < bytes; i++) {
    count += code_point_start(text[i]);
  }
  return count;
}

/* 1 + the index of the first keyword that starts a word of name (after a character that is not
 * a letter or digit, or at a lower-to-upper case change), else 0. */
static int keyword_in(const char *name, const category *c) {
  for (int k = 0; k < 3 && c->keywords[k] != NULL; k++) {
    for (size_t i = 0; name[i] != '\0'; i++) {
      unsigned char before = i == 0 ? ' ' : (unsigned char) name[i - 1];
      int word_start = !isalnum(before) || (islower(before) && isupper((unsigned char) name[i]));
      if (word_start && strncasecmp(name + i, c->keywords[k], strlen(c->keywords[k])) == 0) {
        return k + 1;
      }
    }
  }
  return 0;
}

static int type_of(const json_t *value) {
  switch (json_typeof(value)) {
    case JSON_OBJECT: return T_OBJECT;
    case JSON_ARRAY: return T_ARRAY;
    case JSON_STRING: return T_STRING;
    case JSON_INTEGER:
    case JSON_REAL: return T_NUMBER;
    case JSON_TRUE:
    case JSON_FALSE: return T_BOOLEAN;
    default: return T_NULL;
  }
}

static int nesting(json_t *value) {
  int deepest = 0;
  const char *key;
  size_t index;
  json_t *child;
  if (json_is_object(value)) {
    json_object_foreach(value, key, child) {
      int depth = nesting(child);
      deepest = depth > deepest ? depth : deepest;
    }
  } else if (json_is_array(value)) {
    json_array_foreach(value, index, child) {
      int depth = nesting(child);
      deepest = depth > deepest ? depth : deepest;
    }
  } else {
    return 0;
  }
  return deepest + 1;
}

static int skipped(const scan *s, const char *pointer) {
  size_t index;
  json_t *field;
  json_array_foreach(s->skip, index, field) {
    const char *skip = json_string_value(field);
    size_t length = strlen(skip);
    if (strncmp(pointer, skip, length) == 0 && (pointer[length] == '\0' || pointer[length] == '/')) {
      return 1;
    }
  }
  return 0;
}

/* The path of member key below parent, or -1 when it is too deep, skipped or past maxPaths. */
static long member_path(scan *s, const char *parent, int depth, const char *key) {
  if (depth > MAX_DEPTH) {
    return -1;
  }
  char *pointer = malloc(strlen(parent) + 2 * strlen(key) + 2);
  char *end = stpcpy(pointer, parent);
  *end++ = '/';
  for (const char *k = key; *k != '\0'; k++) {
    if (*k == '~' || *k == '/') {
      *end++ = '~';
      *end++ = *k == '~' ? '0' : '1';
    } else {
      *end++ = *k;
    }
  }
  *end = '\0';
  for (size_t i = 0; i < s->path_count; i++) {
    if (strcmp(s->paths[i].pointer, pointer) == 0) {
      free(pointer);
      return (long) i;
    }
  }
  if (skipped(s, pointer) || s->path_count == MAX_PATHS) {
    free(pointer);
    return -1;
  }
  path *p = &s->paths[s->path_count];
  p->pointer = pointer;
  p->depth = depth;
  for (int c = 0; c < CATEGORY_COUNT; c++) {
    p->detections[c].keyword = keyword_in(key, &CATEGORIES[c]);
  }
  return (long) s->path_count++;
}

static void add_match(detection *d, int record, int start, int end) {
  if (d->count == d->capacity) {
    d->capacity = d->capacity ? 2 * d->capacity : 4;
    d->matches = realloc(d->matches, d->capacity * sizeof(match));
  }
  d->matches[d->count++] = (match) {record, start, end};
}

/* Runs each wanted pattern over the first maxProseChars code points of a string value. */
static void match_value(scan *s, path *p, const json_t *value, int record) {
  const char *text = json_string_value(value);
  size_t length = json_string_length(value), end = 0;
  for (int chars = 0; end < length; end++) {
    if (code_point_start(text[end]) && chars++ == MAX_PROSE_CHARS) {
      break;
    }
  }
  /* A NUL inside the value would end regexec's text early, so it reads as another separator. */
  char *prose = malloc(end + 1);
  for (size_t i = 0; i < end; i++) {
    prose[i] = text[i] == '\0' ? '\x01' : text[i];
  }
  prose[end] = '\0';
  for (int c = 0; c < CATEGORY_COUNT; c++) {
    if (!s->wanted[c] || CATEGORIES[c].pattern == NULL) {
      continue;
    }
    detection *d = &p->detections[c];
    size_t before = d->count;
    regmatch_t m;
    for (size_t from = 0;
         from < end && regexec(&s->patterns[c], prose + from, 1, &m, from ? REG_NOTBOL : 0) == 0;) {
      size_t start = from + m.rm_so, stop = from + m.rm_eo;
      /* A match must stand alone: no letter or digit right before or after it. */
      if ((start == 0 || !isalnum((unsigned char) prose[start - 1]))
          && !isalnum((unsigned char) prose[stop])
          && (CATEGORIES[c].valid == NULL || CATEGORIES[c].valid(prose + start, stop - start))) {
        add_match(d, record, code_points(prose, start), code_points(prose, stop));
        from = stop;
      } else {
        for (from = start + 1; from < end && !code_point_start(prose[from]); from++) {
        }
      }
    }
    d->values += d->count > before;
  }
  free(prose);
}

static void walk_members(scan *s, const char *parent, int depth, json_t *object, int record);

static void visit(scan *s, long at, json_t *value, int record) {
  path *p = &s->paths[at];
  int type = type_of(value);
  if (p->type_counts[type]++ == 0) {
    p->types[p->type_count++] = type;
  }
  p->occurrences++;
  p->nulls += type == T_NULL;
  if (type == T_STRING && s->full) {
    match_value(s, p, value, record);
  } else if (type == T_OBJECT) {
    walk_members(s, p->pointer, p->depth + 1, value, record);
  } else if (type == T_ARRAY) {
    /* The elements are values of the array's own path. */
    for (size_t i = 0; i < json_array_size(value) && i < MAX_ARRAY_ELEMENTS; i++) {
      visit(s, at, json_array_get(value, i), record);
    }
  }
}

static void walk_members(scan *s, const char *parent, int depth, json_t *object, int record) {
  const char *key;
  json_t *member;
  json_object_foreach(object, key, member) {
    long at = member_path(s, parent, depth, key);
    if (at >= 0) {
      visit(s, at, member, record);
    }
  }
}

static json_t *regulation_ids(unsigned regulations) {
  json_t *ids = json_array();
  for (int r = 0; r < REGULATION_COUNT; r++) {
    if (regulations & (1u << r)) {
      json_array_append_new(ids, json_string(REGULATIONS[r]));
    }
  }
  return ids;
}

static json_t *signal(const char *kind, const char *what, const char *source, double weight) {
  char name[64];
  snprintf(name, sizeof name, "%s:%s", kind, what);
  return json_pack("{s:s,s:s,s:f}", "name", name, "source", source, "weight", weight);
}

/* The finding of one path; adds the regulations its kept categories name to *policies. */
static json_t *finding(const scan *s, const path *p, size_t records, unsigned *policies) {
  json_t *types = json_array(), *counts = json_object();
  json_t *categories = json_array(), *signals = json_array();
  for (int i = 0; i < p->type_count; i++) {
    json_array_append_new(types, json_string(TYPE_NAMES[p->types[i]]));
    json_object_set_new(counts, TYPE_NAMES[p->types[i]], json_integer(p->type_counts[p->types[i]]));
  }
  double confidence = 0;
  for (int c = 0; c < CATEGORY_COUNT; c++) {
    const detection *d = &p->detections[c];
    double weight = (d->keyword ? NAME_WEIGHT : 0) + (d->values ? VALUE_WEIGHT : 0);
    weight = weight > 1 ? 1 : weight;
    if (!s->wanted[c] || weight == 0
        || (s->threshold != NULL && !(weight > json_number_value(s->threshold)))) {
      continue;
    }
    unsigned regulations = CATEGORIES[c].regulations & s->regulations;
    *policies |= regulations;
    confidence = weight > confidence ? weight : confidence;
    json_t *category = json_pack("{s:s,s:I,s:f,s:o}", "id", CATEGORIES[c].id,
        "occurrences", (json_int_t) d->values, "confidence", weight,
        "policyIds", regulation_ids(regulations));
    if (s->full) {
      json_t *matches = json_array();
      for (size_t i = 0; i < d->count; i++) {
        json_array_append_new(matches, json_pack("{s:i,s:i,s:i}", "recordIndex",
            d->matches[i].record, "start", d->matches[i].start, "end", d->matches[i].end));
      }
      json_object_set_new(category, "matches", matches);
    }
    json_array_append_new(categories, category);
    if (d->keyword) {
      json_array_append_new(signals, signal("keyword", CATEGORIES[c].keywords[d->keyword - 1],
          "name", NAME_WEIGHT));
    }
    if (d->values) {
      json_array_append_new(signals, signal("pattern", CATEGORIES[c].id, "value", VALUE_WEIGHT));
    }
  }
  return json_pack("{s:s,s:o,s:o,s:f,s:o,s:o,s:I,s:I,s:I}", "path", p->pointer,
      "types", types, "typeCounts", counts, "confidence", confidence,
      "categories", categories, "signals", signals,
      "occurrences", (json_int_t) p->occurrences, "nullCount", (json_int_t) p->nulls,
      "totalScanned", (json_int_t) records);
}

static const char *category_id(int index) {
  return CATEGORIES[index].id;
}

static const char *regulation_id(int index) {
  return REGULATIONS[index];
}

/* An optional array of known ids, read into a bit per id in *set; -1 when it is not one. */
static int read_ids(json_t *root, const char *name, const char *(*id)(int), int count,
    unsigned *set) {
  json_t *given = json_object_get(root, name), *item;
  size_t index;
  if (given == NULL) {
    return 0;
  }
  *set = 0;
  if (!json_is_array(given)) {
    return -1;
  }
  json_array_foreach(given, index, item) {
    int known = 0;
    for (int i = 0; i < count && !known; i++) {
      if (json_is_string(item) && strcmp(json_string_value(item), id(i)) == 0) {
        *set |= 1u << i;
        known = 1;
      }
    }
    if (!known) {
      return -1;
    }
  }
  return 0;
}

static int is(const json_t *value, const char *text) {
  return json_is_string(value) && strcmp(json_string_value(value), text) == 0;
}

/* Checks the request and reads its options into s; the error kind, or NULL when it is valid. */
static const char *read_request(json_t *root, scan *s) {
  if (nesting(root) > MAX_REQUEST_NESTING) {
    snprintf(s->message, sizeof s->message, "the request is nested deeper than %d",
        MAX_REQUEST_NESTING);
    return "invalid_request";
  }
  const char *problem = NULL;
  json_t *mode = json_object_get(root, "scanMode"), *type = json_object_get(root, "scanType");
  json_t *metadata = json_object_get(root, "metadata"), *item;
  unsigned wanted = (1u << CATEGORY_COUNT) - 1;
  size_t index;
  s->regulations = (1u << REGULATION_COUNT) - 1;
  s->threshold = json_object_get(root, "confidenceThresholdGt");
  s->skip = json_object_get(root, "skipFields");
  if (!json_is_object(root)) {
    problem = "the request is not a JSON object";
  } else if (!json_is_array(json_object_get(root, "data"))) {
    problem = "data is missing or not an array";
  } else if (mode != NULL && !is(mode, "full") && !is(mode, "schema")) {
    problem = "scanMode is not a known scan mode";
  } else if (type != NULL && !is(type, "regex") && !is(type, "nlp") && !is(type, "hybrid")) {
    problem = "scanType is not a known scan type";
  } else if (read_ids(root, "categoriesToScan", category_id, CATEGORY_COUNT, &wanted) < 0) {
    problem = "categoriesToScan is not an array of known categories";
  } else if (read_ids(root, "regulations", regulation_id, REGULATION_COUNT, &s->regulations) < 0) {
    problem = "regulations is not an array of known regulations";
  } else if (metadata != NULL && (!json_is_object(metadata)
      || (json_object_get(metadata, "source") != NULL
          && !json_is_object(json_object_get(metadata, "source"))))) {
    problem = "metadata or its source is not an object";
  }
  if (problem != NULL) {
    snprintf(s->message, sizeof s->message, "%s", problem);
    return "invalid_request";
  }
  if (s->threshold != NULL && !json_is_number(s->threshold)) {
    snprintf(s->message, sizeof s->message, "confidenceThresholdGt is not a number");
    return "invalid_confidence_threshold";
  }
  if (s->skip != NULL && !json_is_array(s->skip)) {
    snprintf(s->message, sizeof s->message, "skipFields is not an array");
    return "invalid_skip_field";
  }
  json_array_foreach(s->skip, index, item) {
    const char *pointer = json_string_value(item);
    if (pointer == NULL || (pointer[0] != '\0' && pointer[0] != '/')) {
      snprintf(s->message, sizeof s->message, "skipFields[%zu] is not a JSON Pointer", index);
      return "invalid_skip_field";
    }
  }
  json_array_foreach(json_object_get(root, "data"), index, item) {
    if (!json_is_object(item)) {
      snprintf(s->message, sizeof s->message, "data[%zu] is not an object", index);
      return "invalid_record";
    }
  }
  for (int c = 0; c < CATEGORY_COUNT; c++) {
    s->wanted[c] = (wanted >> c) & 1;
  }
  s->full = mode == NULL || is(mode, "full");
  return NULL;
}

static int respond(json_t *body, int status, uint8_t **out, size_t *out_length) {
  char *text = json_dumps(body, JSON_COMPACT);
  json_decref(body);
  if (text == NULL) {
    return STATUS_SCAN_ERROR;
  }
  *out = (uint8_t *) text;
  *out_length = strlen(text);
  return status;
}

static int fail(int status, const char *kind, const char *message, uint8_t **out,
    size_t *out_length) {
  return respond(json_pack("{s:s,s:s}", "kind", kind, "message", message), status, out,
      out_length);
}

static void timestamp(const struct timespec *t, char *text, size_t size) {
  struct tm utc;
  gmtime_r(&t->tv_sec, &utc);
  size_t length = strftime(text, size, "%Y-%m-%dT%H:%M:%S", &utc);
  snprintf(text + length, size - length, ".%03ldZ", t->tv_nsec / 1000000);
}

static json_t *metadata(json_t *root, const scan *s, const struct timespec *started) {
  static const char *const ECHOED[] = {
      "scanType", "confidenceThresholdGt", "categoriesToScan", "skipFields", "regulations"};
  struct timespec finished;
  char started_at[40], finished_at[40];
  clock_gettime(CLOCK_REALTIME, &finished);
  timestamp(started, started_at, sizeof started_at);
  timestamp(&finished, finished_at, sizeof finished_at);
  long long duration = (finished.tv_sec * 1000LL + finished.tv_nsec / 1000000)
      - (started->tv_sec * 1000LL + started->tv_nsec / 1000000);
  json_t *input = json_pack("{s:s}", "scanMode", s->full ? "full" : "schema");
  for (size_t i = 0; i < sizeof ECHOED / sizeof ECHOED[0]; i++) {
    if (json_object_get(root, ECHOED[i]) != NULL) {
      json_object_set(input, ECHOED[i], json_object_get(root, ECHOED[i]));
    }
  }
  json_t *corpus = json_pack("{s:I}", "recordCount",
      (json_int_t) json_array_size(json_object_get(root, "data")));
  json_t *source = json_object_get(json_object_get(root, "metadata"), "source");
  if (source != NULL) {
    json_object_set(corpus, "source", source);
  }
  return json_pack("{s:s,s:s,s:s,s:s,s:s,s:I,s:o,s:o}", "engineVersion", engine_version,
      "taxonomyVersion", TAXONOMY_VERSION, "policyVersion", POLICY_VERSION,
      "startedAt", started_at, "finishedAt", finished_at,
      "durationMs", (json_int_t) (duration < 0 ? 0 : duration), "input", input, "corpus", corpus);
}

static int run(json_t *root, const struct timespec *started, uint8_t **out, size_t *out_length) {
  scan s = {0};
  const char *kind = read_request(root, &s);
  if (kind != NULL) {
    return fail(STATUS_BAD_INPUT, kind, s.message, out, out_length);
  }
  if (json_object_get(root, "scanType") != NULL && !is(json_object_get(root, "scanType"), "regex")) {
    return fail(STATUS_SCAN_ERROR, "nlp_model_unavailable",
        "this engine has no NLP model: features.nlp is false", out, out_length);
  }
  for (int c = 0; c < CATEGORY_COUNT; c++) {
    if (s.wanted[c] && CATEGORIES[c].pattern != NULL
        && regcomp(&s.patterns[c], CATEGORIES[c].pattern, REG_EXTENDED) != 0) {
      s.wanted[c] = 0;
    }
  }
  json_t *data = json_object_get(root, "data"), *record;
  size_t index;
  s.paths = calloc(MAX_PATHS, sizeof(path));
  json_array_foreach(data, index, record) {
    walk_members(&s, "", 1, record, (int) index);
  }
  unsigned policies = 0;
  json_t *findings = json_array(), *policy_list = json_array();
  for (size_t i = 0; i < s.path_count; i++) {
    json_array_append_new(findings, finding(&s, &s.paths[i], json_array_size(data), &policies));
    free(s.paths[i].pointer);
    for (int c = 0; c < CATEGORY_COUNT; c++) {
      free(s.paths[i].detections[c].matches);
    }
  }
  free(s.paths);
  for (int c = 0; c < CATEGORY_COUNT; c++) {
    if (s.wanted[c] && CATEGORIES[c].pattern != NULL) {
      regfree(&s.patterns[c]);
    }
  }
  for (int r = 0; r < REGULATION_COUNT; r++) {
    if (policies & (1u << r)) {
      json_array_append_new(policy_list, json_pack("{s:s,s:s}", "id", REGULATIONS[r],
          "description", POLICY_DESCRIPTIONS[r]));
    }
  }
  json_t *report = json_pack("{s:o,s:o,s:o}", "metadata", metadata(root, &s, started),
      "policies", policy_list, "findingsReport", findings);
  return respond(report, STATUS_OK, out, out_length);
}

int32_t pii_scan(const uint8_t *request, size_t length, uint8_t **out, size_t *out_length) {
  struct timespec started;
  clock_gettime(CLOCK_REALTIME, &started);
  pthread_once(&engine_info_once, build_engine_info);
  if (out == NULL || out_length == NULL) {
    return STATUS_NULL_ARG;
  }
  *out = NULL;
  *out_length = 0;
  if (request == NULL) {
    return fail(STATUS_NULL_ARG, "null_argument", "the request is null", out, out_length);
  }
  char message[256];
  if (length > MAX_REQUEST_BYTES) {
    snprintf(message, sizeof message, "the request is %zu bytes; the limit is %d", length,
        MAX_REQUEST_BYTES);
    return fail(STATUS_BAD_INPUT, "request_too_large", message, out, out_length);
  }
  json_error_t error;
  json_t *root = json_loadb((const char *) request, length,
      JSON_DECODE_ANY | JSON_DECODE_INT_AS_REAL | JSON_ALLOW_NUL, &error);
  if (root == NULL) {
    switch (json_error_code(&error)) {
      case json_error_invalid_utf8:
        return fail(STATUS_BAD_INPUT, "invalid_utf8", "the request is not valid UTF-8", out,
            out_length);
      case json_error_stack_overflow:
        snprintf(message, sizeof message, "the request is nested deeper than %d",
            MAX_REQUEST_NESTING);
        return fail(STATUS_BAD_INPUT, "invalid_request", message, out, out_length);
      default:
        snprintf(message, sizeof message, "the request is not valid JSON: %s at byte %d",
            error.text, error.position);
        return fail(STATUS_BAD_INPUT, "invalid_json", message, out, out_length);
    }
  }
  int status = run(root, &started, out, out_length);
  json_decref(root);
  return status;
}
