#!/bin/sh
# aapt-package.sh MANIFEST APP_RES LIB_RES_DIR FRAMEWORK_APK OUT_AP GEN_DIR [APP_EXTRA_PKGS]
# Compiles the app's res/ together with the res/ of every AAR (unpacked by unpack-aars.sh into
# LIB_RES_DIR/<aar>/) into one resource table OUT_AP (what Robolectric's android_resource_apk
# reads), and writes R.java for every library package (--extra-packages) into GEN_DIR, with the
# ids of that table. The app's own R.java is hand-written (ids fixed by res/values/public.xml),
# so the generated one for the app package is removed. APP_EXTRA_PKGS (colon-separated) are the
# app's own other packages that import an R of their own; they get one over the app's resources.
set -eu
manifest=$1; appres=$2; libres=$3; framework=$4; outap=$5; gen=$6; apppkgs=${7:-}
set -- package -f --auto-add-overlay -M "$manifest" -I "$framework" -F "$outap" -m -J "$gen"
[ -d "$appres" ] && set -- "$@" -S "$appres"
pkgs=${apppkgs:+:$apppkgs}
# aapt (v1, Android 10) predates two things in today's AAR resources: the <id name=".."/>
# shorthand (rewrite as <item type="id">) and android:lStar (API 31, absent from the API 29
# framework-res.apk: drop it; ColorStateListItem_android_lStar then is missing from R).
find "$libres" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
for d in "$libres"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && set -- "$@" -S "$d/res"
done
mkdir -p "$gen" "$(dirname "$outap")"
[ -n "$pkgs" ] && set -- "$@" --extra-packages "${pkgs#:}"
aapt "$@"
apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
rm -f "$gen/$(echo "$apppkg" | tr . /)/R.java"
