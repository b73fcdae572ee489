#!/bin/sh
# Unpacks each AAR that Maven copied: its classes go onto the class path (test scope: test-classes),
# its res/ beside the app's; then Debian's aapt (v1) makes R for the app and every library package.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x && mkdir -p aar-x classes test-classes generated-sources/r
res="" pkgs=""
for aar in aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")") d=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=classes; [ "$scope" = test ] && out=test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J generated-sources/r -F resources.ap_
