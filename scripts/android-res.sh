#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources, after dependency:copy-dependencies put every AAR
# in target/aar/<scope>/. It
#  1. unpacks each AAR: classes.jar of main-scope AARs into target/classes, of test-scope ones
#     (androidx.test:monitor) into target/aar-test-classes, which surefire adds;
#  2. runs Debian's aapt over src/main/res and the AARs' res/ into target/app-resources.ap_;
#  3. generates R.java for the custom package (arg 5) and the AAR packages, never for the
#     manifest's package, whose R$id and R$layout are written by hand;
#  4. writes com/android/tools/test_config.properties, from which Robolectric loads them.
set -euo pipefail

BASEDIR=$(cd "${1:?basedir}" && pwd)
BUILD=${2:?build dir}
CLASSES=${3:?main output dir}
TEST_CLASSES=${4:?test output dir}
R_PACKAGE=${5:?package for the main R class}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR=${JAR:-jar}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

UNPACKED=$BUILD/aar-unpacked
TEST_AAR_CLASSES=$BUILD/aar-test-classes
GEN=$BUILD/generated-sources/r
APK=$BUILD/app-resources.ap_
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)

rm -rf "$UNPACKED" "$GEN" "$TEST_AAR_CLASSES" "$APK"
mkdir -p "$UNPACKED" "$GEN" "$CLASSES" "$TEST_CLASSES" "$TEST_AAR_CLASSES"

res_args=()
packages=()
shopt -s nullglob
for scope_dir in "$BUILD"/aar/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    dir=$UNPACKED/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$aar")
    if [ "$scope" = test ]; then dest=$TEST_AAR_CLASSES; else dest=$CLASSES; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      (cd "$dest" && "$JAR" xf "$jar")
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/>
      find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*(/>|></id>)#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ ! -f "$dir/R.txt" ] || [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

extra=$( (printf '%s\n' "${packages[@]}" | sort -u | grep -vx -e "$R_PACKAGE" -e "$APP_PACKAGE") || true)
extra_args=()
[ -n "$extra" ] && extra_args=(--extra-packages "$(echo "$extra" | paste -sd: -)")

"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" -I "$FRAMEWORK_RES" \
  --custom-package "$R_PACKAGE" "${extra_args[@]}" -J "$GEN" -F "$APK"

if [ -e "$GEN/${APP_PACKAGE//.//}/R.java" ]; then
  echo "aapt generated $APP_PACKAGE.R, which would clash with the hand-written R\$id/R\$layout" >&2
  exit 1
fi

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PACKAGE
PROPS
