#!/bin/sh
# Build step (exec-maven-plugin, phase initialize): links the sources listed in tools/build-sources.txt
# (paths under src/main/java, one a line; a folder takes all of it), and any paths given after TARGETDIR,
# into TARGETDIR/build-src, which the compilers read. The list holds the files that compile today;
# it grows until it is all of src/main/java.
# usage: sh tools/sources.sh BASEDIR TARGETDIR [PATH ...]
set -eu
B=$(cd "$1" && pwd); T=$2; D=$T/build-src; shift 2
rm -rf "$D"; mkdir -p "$D"
{ grep -v '^[[:space:]]*\(#\|$\)' "$B/tools/build-sources.txt"; for p in "$@"; do echo "$p"; done; } | while read -r p; do
  (cd "$B/src/main/java" && find "$p" -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
    mkdir -p "$D/$(dirname "$f")"; ln -sf "$B/src/main/java/$f" "$D/$f"
  done
done
