#!/bin/sh
# Builds the stand-in native library myssl2 (see myssl2.c) into <outdir>/libmyssl2.so.
# Usage: stubs/native/build.sh <outdir>
set -e
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -D_GNU_SOURCE \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libmyssl2.so" "$here/myssl2.c" -lpthread
# OpenConnect's native libraries, loaded by MyVPNApplication (see openconnect.c).
for lib in openconnect stoken androidbridge; do
  gcc -shared -fPIC -O2 -Wall -o "$out/lib$lib.so" "$here/openconnect.c"
done
