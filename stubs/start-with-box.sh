#!/bin/bash
# Starts ErosLink with the ET312 stand-in (stubs/et312box.py) on a socat pseudo-terminal pair.
# Usage: stubs/start-with-box.sh [--box-only] [--verbose]
#   --box-only  starts only the stand-in: prints the host port and the command that starts the program
#               on it; Enter stops and restarts the stand-in (to try the lost-link prompt), Ctrl-C quits
#   --verbose   the stand-in prints every packet to stderr
# The stand-in keeps its permanent memory in stubs/.et312box-state.
cd "$(dirname "$0")/.." || exit 1
BOX_ONLY=
BOX_ARGS=
for a in "$@"; do
    case $a in
        --box-only) BOX_ONLY=1 ;;
        --verbose) BOX_ARGS=--verbose ;;
        *) echo "usage: $0 [--box-only] [--verbose]" >&2; exit 2 ;;
    esac
done
command -v socat >/dev/null || { echo "socat is needed (e.g. apt-get install socat)" >&2; exit 1; }

STAMP=target/classes/com/jalrebex/eroslink/ErosLink.class
if [ -z "$BOX_ONLY" ] && { [ ! -f $STAMP ] || [ ! -d target/dependency ] ||
        [ -n "$(find pom.xml src/main stubs/java -newer $STAMP \( -name '*.java' -o -name pom.xml \) -print -quit)" ]; }; then
    mvn -q -DskipTests package || exit 1
fi

DIR=$(mktemp -d)
SOCAT=
BOX=
cleanup() {
    [ -n "$BOX" ] && kill $BOX 2>/dev/null
    [ -n "$SOCAT" ] && kill $SOCAT 2>/dev/null
    wait 2>/dev/null
    rm -rf "$DIR"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

socat pty,raw,echo=0,link="$DIR/box" pty,raw,echo=0,link="$DIR/host" &
SOCAT=$!
for i in $(seq 50); do
    [ -e "$DIR/box" ] && [ -e "$DIR/host" ] && break
    sleep 0.1
done
start_box() {
    python3 stubs/et312box.py "$DIR/box" --state stubs/.et312box-state $BOX_ARGS &
    BOX=$!
}
start_box

if [ -z "$BOX_ONLY" ]; then
    java -Djavax.comm.ports="$DIR/host" -cp 'target/classes:target/dependency/*' com.jalrebex.eroslink.ErosLink
    exit
fi
echo "Host port: $DIR/host"
echo "Start the program in $(pwd) with:"
echo "  java -Djavax.comm.ports=$DIR/host -cp 'target/classes:target/dependency/*' com.jalrebex.eroslink.ErosLink"
while true; do
    echo "Stand-in running. Enter stops it, Ctrl-C quits."
    read -r || exit 0
    kill $BOX; wait $BOX 2>/dev/null; BOX=
    echo "Stand-in stopped (the line is silent). Enter starts it again, Ctrl-C quits."
    read -r || exit 0
    start_box
done
