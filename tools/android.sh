#!/usr/bin/env bash
# Build step run by Maven (see pom.xml): puts the classes of the AAR dependencies on the class path
# and builds the resources with Debian's aapt.
#   main: AAR classes into target/classes; target/nlssetup.ap_ and the library R classes.
#   test: test-only AAR classes into target/test-classes; Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

unpack_classes() { # aar, destination folder
  local tmp jar
  tmp=$(mktemp -d)
  unzip -qo "$1" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    # META-INF/*.kotlin_module stays: kotlinc needs it to see top-level functions.
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

case "$1" in
main)
  mkdir -p $T/classes $T/aar-res $T/generated-sources/aapt
  res=(-S src/main/res)
  packages=()
  for aar in $T/aar/main/*.aar; do
    unpack_classes "$aar" $T/classes
    dir=$T/aar-res/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt1 rejects the short <id name="x"/> and androidx.core's android:lStar attribute.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar" *\/>/d' {} +
      res+=(-S "$dir/res")
    fi
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/aapt -F $T/nlssetup.ap_
  # The hand-written R.java is the one compiled: each of its ids must be the value aapt gave.
  generated=$T/generated-sources/aapt/com/newland/nlssetup/R.java
  grep -o '[A-Za-z_0-9]* = 0x7f[0-9a-f]*' src/main/java/com/newland/nlssetup/R.java | while read -r name _ value; do
    grep -q "int $name=$value;" "$generated" || { echo "R.java: aapt gave $name another id than $value" >&2; exit 1; }
  done
  rm "$generated"
  ;;
test)
  mkdir -p $T/test-classes/com/android/tools
  for aar in $T/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" $T/test-classes
  done
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/nlssetup.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.newland.nlssetup
PROPERTIES
  ;;
esac
