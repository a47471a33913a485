#!/usr/bin/env bash
# Prepares the Android parts for Maven: unzips the AARs that maven-dependency-plugin copied, puts their
# classes in target/aar-classes/{main,test} (kotlinc's and surefire's class paths), runs Debian's aapt
# over the app's manifest, res and assets and the libraries' res (R.java for the app and each library
# package, and the resource APK), and writes Robolectric's test_config.properties.
# usage: android-prep.sh <basedir> <builddir>
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PKG=workout.fitness.health
# aapt v1 cannot take both the support and the AndroidX copies of the same res: the AndroidX ones are
# given, and the R classes of these packages still made from them (--extra-packages)
RES_SKIP='^com\.android\.support\.(support-compat|appcompat-v7|recyclerview-v7)-'

for kind in main test; do
  classes="$TARGET/aar-classes/$kind"; rm -rf "$classes"; mkdir -p "$classes" "$TARGET/aar/$kind"
  for f in $(ls "$TARGET/aar-files/$kind"/*.aar 2>/dev/null | sort); do
    d="$TARGET/aar/$kind/$(basename "$f" .aar)"; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    # -n: the first AAR (androidx.* sorts before com.android.support.*) keeps a class both ship
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -n "$j" -d "$classes"; done
  done
done

RES_ARGS=(); PKGS=()
for d in $(ls -d "$TARGET"/aar/main/*/ | sort); do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ ! "$(basename "$d")" =~ $RES_SKIP ]]; then RES_ARGS+=(-S "${d%/}/res"); fi
done

GEN="$TARGET/generated-sources/r"; APK="$TARGET/app-resources.ap_"; MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
rm -rf "$GEN"; mkdir -p "$GEN"
# the first -S wins, so the app's res comes first
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" -A "$BASEDIR/src/main/assets" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" -J "$GEN" -F "$APK"

# Robolectric 4.18.1 reads these three; the assets are in the resource APK
CFG="$TARGET/test-classes/com/android/tools"; mkdir -p "$CFG"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$MANIFEST" "$APK" "$APP_PKG" > "$CFG/test_config.properties"
