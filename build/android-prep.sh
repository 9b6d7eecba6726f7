#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by exec-maven-plugin from pom.xml.
#
#   android-prep.sh <target dir>                 (phase generate-sources)
#     maven-dependency-plugin has already copied every AAR (direct, transitive, any scope) to
#     <target>/aar/<groupId>.<artifactId>-<version>.aar. For each one this script
#       1. unzips it to <target>/aar/<name>/ and unzips its classes.jar (and libs/*.jar) into
#          <target>/classes, which javac and surefire always have on the class path;
#       2. collects its res/ folder and its package (from its AndroidManifest.xml);
#     then
#       3. runs Debian's aapt over src/main/res + all AAR res/ folders, against Debian's
#          framework-res.apk, giving R.java for the app package and for every library package
#          (AAR classes.jar files hold no R classes) and the binary resources apk;
#       4. writes com/android/tools/test_config.properties, which tells Robolectric where the
#          manifest and the resources apk are (binary resources mode).
#
#   android-prep.sh <target dir> drop-aa-twins   (phase process-sources)
#     deletes the AndroidAnnotations output that has a checked-in twin in src/main/java.
set -euo pipefail

TARGET=${1:?usage: android-prep.sh <target dir> [drop-aa-twins]}
BASEDIR=$(cd "$(dirname "$0")/.." && pwd)
SRC_JAVA=$BASEDIR/src/main/java
AA_OUT=$TARGET/generated-sources/aa

if [ "${2:-}" = drop-aa-twins ]; then
  (cd "$SRC_JAVA" && find . -name '*_.java') | while read -r f; do
    rm -f "$AA_OUT/$f"
  done
  exit 0
fi

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

for tool in "$AAPT" unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: $tool not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

AAR_DIR=$TARGET/aar
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/r
APK=$TARGET/android/resources.ap_
CONFIG=$TARGET/test-classes/com/android/tools/test_config.properties
mkdir -p "$CLASSES" "$(dirname "$APK")" "$(dirname "$CONFIG")"

res_args=()
packages=()
shopt -s nullglob
for file in "$AAR_DIR"/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar"
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    unzip -qo "$jar" -d "$CLASSES"
  done
  # AndroidX resources clash with the support library's in aapt ("Attribute ... already defined
  # with incompatible format"); the support library's serve, and R is made for their packages.
  case "$(basename "$aar")" in androidx.*) ;; *)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi;; esac
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"
# The served Crop builder lacks enableRotation(); stubs/android/java holds the one compiled.
rm -f "$CLASSES/com/soundcloud/android/crop/Crop.class" "$CLASSES/com/soundcloud/android/crop/Crop\$Extra.class"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
extra=$(printf '%s\n' "${packages[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: - || true)

app_res=()
[ -d "$RES" ] && app_res=(-S "$RES")
assets=()
[ -d "$ASSETS" ] && assets=(-A "$ASSETS")

rm -rf "$GEN" && mkdir -p "$GEN"
# The first -S wins when several define the same resource, so the app's res comes first.
# --auto-add-overlay: take resources that only the later -S folders define.
# R fields stay final constants (no --non-constant-id): AA's @EActivity(R.layout.x) needs them.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_args[@]}" \
  "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$APK"

# aapt writes a Manifest class for the declared permission; src/main/java holds the project's own.
rm -f "$GEN/${app_pkg//.//}/Manifest.java"

cat > "$CONFIG" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
EOF
