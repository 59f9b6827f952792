#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into BUILD/aars, puts their classes on the
# class path (BUILD/classes, or BUILD/test-classes for the test host's own AARs) and makes R and
# the resource apk with Debian's aapt, from src/main/res and each AAR's res.
set -euo pipefail
BUILD=$1
cd "$(dirname "$0")/.."
AARS=$BUILD/aars
mkdir -p "$BUILD/classes" "$BUILD/test-classes" "$BUILD/generated-sources/r" "$BUILD/unpacked"
res=() pkgs=()
# Dependents before their dependencies: the first -S wins a clash.
for aar in $(ls "$AARS"/*.aar | sort -t/ -k1 | awk '/\.design\.aar$/{print 0, $0; next}
        /appcompat-v7\.aar$/{print 1, $0; next} /support-compat\.aar$/{print 3, $0; next} {print 2, $0}' \
        | sort -k1,1n -k2 | cut -d' ' -f2); do
    name=$(basename "$aar" .aar)
    dir=$BUILD/unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    fi
    case "$name" in androidx.test.*) dest=$BUILD/test-classes ;; *) dest=$BUILD/classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    case "$name" in androidx.test.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case " ${pkgs[*]} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$BUILD/generated-sources/r" -F "$BUILD/resources.ap_"
cp src/main/AndroidManifest.xml "$BUILD/AndroidManifest.xml"
