#!/usr/bin/env bash
# start-servers.sh — starts the local stand-ins for the program's two network hosts, for
# development and tests on machines that cannot (or must not) reach them. Not part of the program.
#   - stubs/update-server/UpdateServer.java : the vendor's update server (plain HTTP, 127.0.0.1)
#   - stubs/fgis-server/FgisServer.java     : the meter-verification registry (HTTPS, 127.0.0.1)
# It generates the registry stand-in's key store and a trust store with keytool (nothing is committed),
# writes a hosts file mapping the registry host to 127.0.0.1, starts both servers in the background and
# prints the JVM options the program must be started with.
#
# Usage: stubs/start-servers.sh [start|stop|status|options] [--new-cert]
#   start    (default) (re)start both servers, print the JVM options (also in $STATE/jvm-options.txt)
#   stop     stop the servers this script started (by their saved pids)
#   status   show whether they run
#   options  print only the JVM options line
#   --new-cert  generate a new key and certificate even if they exist
#
# Settings (env):
#   STUBS_STATE_DIR        generated files, logs, pids   default ${TMPDIR:-/tmp}/eclerk-stubs
#   UPDATE_SERVER_PORT     update stand-in port          default 18080
#   UPDATE_SERVER_VERSION  served version                default 2.0.1.7 (not newer); 2.0.2 = newer
#   UPDATE_SERVER_BAD_SHA  1 = publish wrong sha256      default 0
#   FGIS_SERVER_PORT       registry stand-in port        default 443 (the program's URL has no port,
#                          so only 443 reaches it; another port is for curl tests or a redirect)
#   FGIS_HOST              host to map and certify       default: read from
#                          002 verification/MeterVerificationPrefs.kt (fgis.gost.ru)
#   STUBS_STOREPASS        password of the throwaway stores   default eclerk-stub
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(dirname "$STUBS")"
STATE="${STUBS_STATE_DIR:-${TMPDIR:-/tmp}/eclerk-stubs}"
UPDATE_PORT="${UPDATE_SERVER_PORT:-18080}"
FGIS_PORT="${FGIS_SERVER_PORT:-443}"
PASS="${STUBS_STOREPASS:-eclerk-stub}"

prefs="$ROOT/002_garvimex/src/main/java/com/garvimex/verification/MeterVerificationPrefs.kt"
if [ -z "${FGIS_HOST:-}" ]; then
    FGIS_HOST="$(sed -n 's#.*"https://\([^/:"]*\).*#\1#p' "$prefs" 2>/dev/null | head -n 1)"
    FGIS_HOST="${FGIS_HOST:-fgis.gost.ru}"
fi

KEYSTORE="$STATE/fgis-server.p12"
CERT_PEM="$STATE/fgis-cert.pem"
TRUSTSTORE="$STATE/truststore.p12"
HOSTS="$STATE/hosts"
OPTS_FILE="$STATE/jvm-options.txt"

cmd="start"
new_cert=0
for a in "$@"; do
    case "$a" in
        start|stop|status|options) cmd="$a" ;;
        --new-cert) new_cert=1 ;;
        -h|--help) sed -n '2,/^set -e/{/^#/s/^# \{0,1\}//p}' "${BASH_SOURCE[0]}"; exit 0 ;;
        *) echo "unknown argument: $a" >&2; exit 2 ;;
    esac
done

jvm_options() {
    echo "-Declerk.update.testManifest=http://127.0.0.1:$UPDATE_PORT/update-linux.json" \
         "-Djdk.net.hosts.file=$HOSTS" \
         "-Djavax.net.ssl.trustStore=$TRUSTSTORE" \
         "-Djavax.net.ssl.trustStorePassword=$PASS"
}

# Stops one server by the pid saved at its start, only if that pid still runs our java file.
stop_one() {
    local name="$1" file="$2" pidf="$STATE/$1.pid"
    [ -f "$pidf" ] || return 0
    local pid
    pid="$(cat "$pidf")"
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q "$file"; then
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        echo "stopped $name (pid $pid)"
    fi
    rm -f "$pidf"
}

status_one() {
    local name="$1" pidf="$STATE/$1.pid"
    if [ -f "$pidf" ] && kill -0 "$(cat "$pidf")" 2>/dev/null; then
        echo "$name: running (pid $(cat "$pidf")), log $STATE/$name.log"
    else
        echo "$name: not running"
    fi
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

case "$cmd" in
    stop)
        stop_one update-server UpdateServer.java
        stop_one fgis-server FgisServer.java
        exit 0 ;;
    status)
        status_one update-server
        status_one fgis-server
        exit 0 ;;
    options)
        jvm_options
        exit 0 ;;
esac

command -v java >/dev/null || { echo "java (JDK 17) is needed" >&2; exit 1; }
command -v keytool >/dev/null || { echo "keytool (JDK 17) is needed" >&2; exit 1; }
mkdir -p "$STATE"

stop_one update-server UpdateServer.java
stop_one fgis-server FgisServer.java

# --- key store (server) and trust store (program), generated here, never committed
if [ "$new_cert" = 1 ] || [ ! -s "$KEYSTORE" ] || [ ! -s "$TRUSTSTORE" ] || [ ! -s "$CERT_PEM" ] \
   || ! keytool -list -keystore "$KEYSTORE" -storepass "$PASS" -alias fgis -v 2>/dev/null | grep -q "DNSName: $FGIS_HOST"; then
    rm -f "$KEYSTORE" "$CERT_PEM" "$TRUSTSTORE"
    keytool -genkeypair -alias fgis -keyalg RSA -keysize 2048 -validity 365 \
        -dname "CN=$FGIS_HOST, OU=local stand-in, O=EClerk development" \
        -ext "SAN=dns:$FGIS_HOST,dns:www.$FGIS_HOST" \
        -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
    keytool -exportcert -rfc -alias fgis -keystore "$KEYSTORE" -storepass "$PASS" -file "$CERT_PEM" >/dev/null 2>&1
    # The trust store replaces the JVM's default one, so it starts as a copy of the JDK's CA
    # certificates (other HTTPS keeps working) and adds the stand-in's certificate.
    cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
    if [ -r "$cacerts" ]; then
        keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
            -destkeystore "$TRUSTSTORE" -deststoretype PKCS12 -deststorepass "$PASS" >/dev/null 2>&1 || rm -f "$TRUSTSTORE"
    fi
    keytool -importcert -noprompt -alias eclerk-fgis-stand-in -file "$CERT_PEM" \
        -storetype PKCS12 -keystore "$TRUSTSTORE" -storepass "$PASS" >/dev/null 2>&1
    echo "generated key store $KEYSTORE, certificate $CERT_PEM (CN/SAN $FGIS_HOST), trust store $TRUSTSTORE"
fi

# --- hosts file for -Djdk.net.hosts.file (the JVM then resolves names from this file only)
{
    echo "# written by stubs/start-servers.sh: the FGIS host resolves to the local stand-in"
    echo "127.0.0.1 $FGIS_HOST www.$FGIS_HOST"
    echo "127.0.0.1 localhost $(hostname 2>/dev/null || true)"
} >"$HOSTS"

if [ "$FGIS_PORT" -lt 1024 ] && [ "$(id -u)" != 0 ]; then
    echo "warning: port $FGIS_PORT needs root; set FGIS_SERVER_PORT to a free high port for curl tests" >&2
fi

# --- start both servers
start_one() {
    local name="$1"; shift
    nohup java "$@" >"$STATE/$name.log" 2>&1 &
    echo $! >"$STATE/$name.pid"
}
start_one update-server "$STUBS/update-server/UpdateServer.java" \
    --port "$UPDATE_PORT" --dir "$STATE/update-packages"
start_one fgis-server "$STUBS/fgis-server/FgisServer.java" \
    --port "$FGIS_PORT" --keystore "$KEYSTORE" --storepass "$PASS" --records "$STUBS/fgis-server/records.json"

for name_port in "update-server:$UPDATE_PORT" "fgis-server:$FGIS_PORT"; do
    name="${name_port%%:*}"; port="${name_port##*:}"
    for _ in $(seq 1 300); do
        port_open "$port" && break
        kill -0 "$(cat "$STATE/$name.pid")" 2>/dev/null || break
        sleep 0.1
    done
    if ! port_open "$port"; then
        echo "$name did not start on port $port; its log:" >&2
        cat "$STATE/$name.log" >&2
        exit 1
    fi
    echo "$name: pid $(cat "$STATE/$name.pid"), port $port, log $STATE/$name.log"
done
for _ in $(seq 1 30); do grep -q "arm64:" "$STATE/update-server.log" && break; sleep 0.1; done
sed -n 's/^\[update-stub [0-9:]*\] //p' "$STATE/update-server.log"

jvm_options >"$OPTS_FILE"
echo
echo "Start the program with these JVM options (also in $OPTS_FILE):"
jvm_options
