#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes on the class paths, makes R and the
# resource APK with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
pkg=$1
root=$(pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res" "$t/generated-sources/r"

unpack() { # $1: folder of AARs, $2: class output folder
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$t/res/$name.unpacked" ] && continue
    tmp=$t/res/$name.tmp; rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
        'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null
    done
    rm -rf "$t/res/$name"
    if [ -d "$tmp/res" ]; then
      mv "$tmp/res" "$t/res/$name"
      # aapt 10 reads neither aapt2's short <id/> form nor android:lStar.
      find "$t/res/$name" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    if [ -s "$tmp/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$t/res/$name.package"
    fi
    rm -rf "$tmp"; touch "$t/res/$name.unpacked"
  done
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

args=()
for d in "$t"/res/*/; do args+=(-S "$d"); done
extra=$(cat "$t"/res/*.package 2>/dev/null | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 21 --target-sdk-version 34 \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=$pkg
PROPS
