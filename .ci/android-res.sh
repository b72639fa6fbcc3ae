#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, runs aapt v1 to make R and the resource
# table, and writes the files Robolectric reads (see README). Argument: the app package.
set -euo pipefail
pkg="$1"
t="$PWD/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/android" "$t/generated-sources/r"
mkdir -p "$t/android" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res_args=() extra=()
for scope in main test; do
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for aar in "$t/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$t/aar/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 fixes: <id name=.../> shorthand, re-declared android: attrs with a format, forward @id refs.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && { [ -d "$d/res" ] || unzip -l "$d/classes.jar" 2>/dev/null | grep -q "${p//.//}/R\\$"; }; then
      extra+=("$p")
    fi
  done
done
m="$t/android/AndroidManifest.xml"
sed "s/\${applicationId}/$pkg/g" src/main/AndroidManifest.xml > "$m"
grep -q '<uses-sdk' "$m" || sed -i 's#<application#<uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/>\n    <application#' "$m"
aapt package -f -m --auto-add-overlay -M "$m" -I "$fw" -S src/main/res "${res_args[@]}" \
  --custom-package "$pkg" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$m
android_resource_apk=$t/android/resources.ap_
android_custom_package=$pkg
EOF
