#!/bin/sh
# Builds the stand-in for the maker's missing native library libdict.so (see the *.c files here)
# into OUTDIR/libdict.so. Usage: sh stubs/libdict/build.sh OUTDIR
set -e
out=${1:?usage: build.sh OUTDIR}
dir=$(dirname "$0")
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(readlink -f "$(which javac)")")/..
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
	-o "$out/libdict.so" "$dir"/mainapp.c "$dir"/dictf.c "$dir"/spxplayer.c -lspeex -logg
