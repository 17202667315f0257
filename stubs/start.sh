#!/bin/sh
# The start command, run from the repository root:
#   stubs/start.sh               starts the stand-ins in the background (journal: stubs/sample/stubs.log),
#                                then the program pointed at them; the stand-ins stop when it exits.
#   stubs/start.sh --stubs-only  starts only the stand-ins, in the foreground (Ctrl-C stops them).
# Makes the sample library first if it is missing. Ports: STUB_*_PORT (defaults below).
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUBS="$ROOT/stubs"
SAMPLE=${SOLDEFEN_SAMPLE:-$STUBS/sample}
export PATH="$STUBS/bin:$PATH"
export STUB_PMS_PORT=${STUB_PMS_PORT:-32400} STUB_PLEXTV_PORT=${STUB_PLEXTV_PORT:-32401}
export STUB_VOTES_PORT=${STUB_VOTES_PORT:-32402} STUB_WIKIPEDIA_PORT=${STUB_WIKIPEDIA_PORT:-32403}
export STUB_UPDATES_PORT=${STUB_UPDATES_PORT:-32404} STUB_GITHUB_PORT=${STUB_GITHUB_PORT:-32405}
export STUB_PREROLLS_PORT=${STUB_PREROLLS_PORT:-32406}

[ -f "$SAMPLE/library.json" ] || "$STUBS/make-sample.sh" "$SAMPLE"
SAMPLE=$(cd "$SAMPLE" && pwd)
export SOLDEFEN_WINLOG=${SOLDEFEN_WINLOG:-$SAMPLE/windows-programs.log}
mvn -B -q -f "$STUBS/pom.xml" compile
if [ "${1:-}" = "--stubs-only" ]; then
    exec mvn -B -q -f "$STUBS/pom.xml" exec:java -Dexec.args="'$SAMPLE'"
fi

mvn -B -q -f "$STUBS/pom.xml" exec:java -Dexec.args="'$SAMPLE'" > "$SAMPLE/stubs.log" 2>&1 &
STUBS_PID=$!
trap 'kill "$STUBS_PID" 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
tries=0
until grep -q "Stand-ins prêts" "$SAMPLE/stubs.log" 2>/dev/null; do
    if ! kill -0 "$STUBS_PID" 2>/dev/null || [ $tries -ge 240 ]; then
        cat "$SAMPLE/stubs.log"
        echo "Les stand-ins n'ont pas démarré." >&2
        exit 1
    fi
    tries=$((tries + 1))
    sleep 0.5
done
echo "Stand-ins prêts (journal : $SAMPLE/stubs.log)"

H=http://127.0.0.1
cd "$ROOT"
mvn -B -q compile exec:exec -Dexec.executable=java -Dexec.args="\
 -Dsoldefen.plextv=$H:$STUB_PLEXTV_PORT -Dsoldefen.plexapp=$H:$STUB_PLEXTV_PORT\
 -Dsoldefen.wikipedia=$H:$STUB_WIKIPEDIA_PORT -Dsoldefen.votes=$H:$STUB_VOTES_PORT\
 -Dsoldefen.updates=$H:$STUB_UPDATES_PORT/dl-win/ -Dsoldefen.github=$H:$STUB_GITHUB_PORT\
 -Dsoldefen.prerolls=$H:$STUB_PREROLLS_PORT/preroll/ -classpath %classpath tv.soldefen.desktop.MainKt"
