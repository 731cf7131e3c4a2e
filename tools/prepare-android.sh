#!/usr/bin/env bash
# Android "mini build" step run by exec-maven-plugin in generate-sources.
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Inputs : target/aars/main/*.aar, target/aars/test/*.aar (copied by maven-dependency-plugin)
# Outputs: target/classes/**            classes of every main AAR (classes.jar + libs/*.jar)
#          target/test-classes/**       classes of test-only AARs (androidx.test:monitor, ...)
#          target/generated-sources/r   R.java for app + every AAR package whose classes use their R
#          target/android/resources.ap_ compiled resources + manifest + assets (for Robolectric)
#          target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.selvonor.handprogramlession
MANIFEST=$BASE/src/main/AndroidManifest.xml
EXPLODED=$OUT/aars/exploded
GEN=$OUT/generated-sources/r
APK=$OUT/android/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN" "$OUT/android"
mkdir -p "$EXPLODED" "$GEN" "$OUT/android" "$OUT/classes" "$OUT/test-classes/com/android/tools"

res_args=(-S "$BASE/src/main/res")
extra_pkgs=()

# explode one AAR, copy its classes to $2; prints its directory
explode() { # aar destClasses
  local aar=$1 dest=$2 dir
  dir=$EXPLODED/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  echo "$dir"
}

for aar in "$OUT"/aars/test/*.aar; do
  [ -f "$aar" ] && explode "$aar" "$OUT/test-classes" >/dev/null
done

for aar in "$OUT"/aars/main/*.aar; do
  dir=$(explode "$aar" "$OUT/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(grep -o '[[:space:]]package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | sed 's/.*="\(.*\)"/\1/')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] || continue
  # does any class of this AAR reference <pkg>/R$... ?
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # (no grep -q: with pipefail, an early grep exit SIGPIPEs unzip and the test fails)
    if [ -f "$j" ] && unzip -p "$j" | grep -a -F "${pkg//.//}/R\$" >/dev/null; then
      extra_pkgs+=("$pkg"); break
    fi
  done
done
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)   # sort -u: vector-drawable AARs share a package
echo "[prepare-android] R packages: $APP_PKG:$extra"
extra_args=()
[ -n "$extra" ] && extra_args=(--extra-packages "$extra")

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  "${assets[@]}" \
  -J "$GEN" \
  "${extra_args[@]}" \
  -F "$APK"
{ set +x; } 2>/dev/null

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
