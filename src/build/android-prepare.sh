#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put the AARs in
# target/aar-files/{main,test}. It
#  - unpacks each AAR to target/aars/<group>.<artifact>-<version>/ and the classes of its classes.jar
#    (and libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  - compiles src/main/res + every AAR's res/ with Debian's aapt into
#    target/generated-sources/r/**/R.java for the app package, the own packages given as 3rd argument and
#    every AAR package whose R.txt is not empty (only those can use R), and
#    target/resources.ap_ (binary resources + compiled manifest + assets) for Robolectric
# usage: android-prepare.sh BASEDIR BUILDDIR OWN_EXTRA_PACKAGES(colon separated)
set -euo pipefail
base=$1; build=$2; own=${3:-}
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
# --- unpack AARs; their classes go where javac and surefire already look
unpack() { # $1 = dir of .aar files, $2 = class output dir
  local f d j
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$build/aars/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
# start from nothing: compile runs after this anyway, and stale classes of an old AAR version must not stay
rm -rf "$build/aars" "$build/classes" "$build/test-classes"
unpack "$build/aar-files/main" "$build/classes"
unpack "$build/aar-files/test" "$build/test-classes"
# test-only AARs are not resource sources
for f in "$build"/aar-files/test/*.aar; do if [ -e "$f" ]; then rm -rf "$build/aars/$(basename "$f" .aar)"; fi; done
# copy-dependencies never deletes; drop the copies so that the next build sees only the current versions
rm -rf "$build/aar-files"

# the old support library (for multipicker) gives classes only: its res/ declares androidx.core's attrs again,
# with other formats, and none of the support classes multipicker uses reads its R
rm -rf "$build"/aars/com.android.support.*/res "$build"/aars/com.android.support.*/R.txt

# --- make the AARs' res/ digestible for Debian's aapt 1 (the AARs were made with aapt2)
# <id name="x"/> is aapt2-only syntax
find "$build/aars" -path '*/res/values*' -name '*.xml' -print0 | \
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# Attributes newer than the framework aapt links against (Debian's is API 29; e.g. android:lStar, API 31,
# in androidx.core >= 1.7): a declare-styleable entry becomes a local attr android_X (so the R.styleable
# field name that the library's code uses still exists), a style item or an XML attribute is dropped.
aapt d resources "$fw" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's|.*android:attr/||' | sort -u > "$build/framework-attrs.txt"
grep -rhoE '(name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' "$build"/aars/*/res 2>/dev/null \
  | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u > "$build/aar-android-attrs.txt"
for a in $(comm -23 "$build/aar-android-attrs.txt" "$build/framework-attrs.txt"); do
  echo "android-prepare: android:$a is not in $fw; patching the AARs' res/" >&2
  grep -rlE "android:$a\b" "$build"/aars/*/res | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
    -e "s#<item name=\"android:$a\">[^<]*</item>##g" \
    -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
done

# --- aapt
out=$build/generated-sources/r
rm -rf "$out"; mkdir -p "$out"
res_args=(-S "$base/src/main/res")
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
pkgs=${own}
for d in "$build"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs="${pkgs:+$pkgs:}$p"
  fi
done
pkgs=$(tr ':' '\n' <<<"$pkgs" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$out" --extra-packages "$pkgs" \
  -F "$build/resources.ap_" --output-text-symbols "$build"
