#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class paths, links the app's and the libraries' resources with Debian's aapt into
# R.java and target/resources.ap_, and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r

unpack() { # folder of AARs, where their classes go
    for aar in "$1"/*.aar; do
        # the test scope's copy holds the app's AARs too: those are unpacked once, for the app
        if [ ! -e "$aar" ] || { [ "$1" != $out/aars ] && [ -e "$out/aars/$(basename "$aar")" ]; }; then continue; fi
        d="$1/$(basename "$aar" .aar)"
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack $out/aars $out/classes
unpack $out/test-aars $out/test-classes

res=() pkgs=()
for d in $out/aars/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mitario.marc.pts
PROPS
