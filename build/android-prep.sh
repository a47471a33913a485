#!/usr/bin/env bash
# Prepares an Android app for a plain Maven build:
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/aar-classes/main (or .../test); the pom
#     puts those directories on the kotlinc and surefire class paths (NOT target/classes: kotlinc cannot
#     resolve nested Java classes that sit in its own -d directory)
#  3. runs Debian's aapt (v1) over the app res + every AAR's res:
#     R.java for the app package and every library package (--extra-packages), plus a resource APK
#     (resources.arsc + compiled xml + assets); the first -S wins, so the app's res/ comes first
#  4. checks that every R field used by AAR bytecode exists in the generated R classes
#  5. writes com/android/tools/test_config.properties for Robolectric
# usage: android-prep.sh <basedir> <builddir> <framework-res.apk> <app package> [res-skip regex]
#  res-skip: extended regex of unpacked AAR names (groupId.artifactId-version) whose res/ is NOT given to
#  aapt because an AndroidX AAR carries the same resources (aapt v1 fails on enum/flag attrs defined twice);
#  their R classes are still generated (--extra-packages) from the AndroidX copy.
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK=$3; APP_PKG=$4; RES_SKIP=${5:-'^$'}
AAPT=${AAPT:-aapt}
JAVAP=${JAVAP:-javap}

unpack() { # $1 = main|test, $2 = classes dir
  local kind=$1 classes=$2
  shopt -s nullglob
  rm -rf "$classes"; mkdir -p "$TARGET/aar/$kind" "$classes"
  : > "$TARGET/aar/$kind.classes.txt"
  for f in $(ls "$TARGET/aar-files/$kind"/*.aar 2>/dev/null | sort); do
    local d="$TARGET/aar/$kind/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then
        # -n: the first AAR (sorted: androidx.* before com.android.support.*) keeps a class both ship
        unzip -q -n "$j" -d "$classes"
        unzip -Z1 "$j" | grep '\.class$' | sed "s|\$| $(basename "$d")|" >> "$TARGET/aar/$kind.classes.txt"
      fi
    done
  done
  local dups
  dups=$(awk '{n[$1]++; w[$1]=w[$1]" "$2} END {for (k in n) if (n[k]>1) print "  " k ":" w[k]}' "$TARGET/aar/$kind.classes.txt" | sort)
  if [ -n "$dups" ]; then
    echo "android-prep: WARNING classes shipped by more than one $kind AAR (first one kept):"; echo "$dups"
  fi
}
unpack main "$TARGET/aar-classes/main"
unpack test "$TARGET/aar-classes/test"

# resource dirs and library packages, in a fixed (sorted) order
RES_ARGS=(); PKGS=()
for d in $(ls -d "$TARGET"/aar/main/*/ | sort); do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [[ "$name" =~ $RES_SKIP ]]; then echo "android-prep: res of $name left out (res-skip)"; else RES_ARGS+=(-S "${d%/}/res"); fi
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"

GEN="$TARGET/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
APK="$TARGET/app-resources.ap_"
ASSETS_ARGS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSETS_ARGS=(-A "$BASEDIR/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$APK"
set +x

# every R field that AAR bytecode uses must exist in the generated R classes (else NoSuchFieldError at
# run time, e.g. when a library's res/ was left out): list them with javap and compare
KNOWN="$TARGET/aar/r-known.txt"; USED="$TARGET/aar/r-used.txt"
find "$GEN" -name R.java -print0 | xargs -0 awk '
  FNR == 1 { pkg = "" }
  /^package / { pkg = $2; sub(";", "", pkg); gsub("\\.", "/", pkg) }
  /public static final class / { type = $5 }
  /public static (final )?int(\[\])? / { f = $0; sub(/ *=.*/, "", f); sub(/.* /, "", f); sub(/;$/, "", f); print pkg "/R$" type "." f }
' | sort -u > "$KNOWN"
( cd "$TARGET/aar-classes/main" && grep -rlaE '/R\$[a-z]+' --include='*.class' . | sed 's#^\./##; s#\.class$##; s#/#.#g' \
  | xargs -r "$JAVAP" -v -cp . 2>/dev/null | grep -oE 'Field +[A-Za-z0-9/_$]+/R\$[a-z]+\.[A-Za-z0-9_]+' | awk '{print $2}' ) \
  | sort -u > "$USED"
MISSING=$(comm -23 "$USED" "$KNOWN")
echo "android-prep: $(wc -l < "$USED") R fields used by AAR code, $(echo -n "$MISSING" | grep -c . || true) missing from the generated R"
if [ -n "$MISSING" ]; then echo "$MISSING" | head -50; exit 1; fi

CFG="$TARGET/test-classes/com/android/tools"; mkdir -p "$CFG"
# Robolectric 4.18.1 (DefaultManifestFactory) reads android_merged_manifest, android_resource_apk and
# android_custom_package; android_merged_assets is written for older readers only (assets are in the APK, -A)
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$APK"
  echo "android_custom_package=$APP_PKG"
  [ -d "$BASEDIR/src/main/assets" ] && echo "android_merged_assets=$BASEDIR/src/main/assets"
} > "$CFG/test_config.properties"
echo "android-prep: ${#PKGS[@]} library packages, $(find "$GEN" -name R.java | wc -l) R.java files"
