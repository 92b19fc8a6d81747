#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: aapt.sh <basedir> <build dir>
# Needs Debian's aapt and android-framework-res packages.
set -euo pipefail
base=$1 out=$2
aars=$out/aars                     # <scope>/<artifact>-<version>.aar, from dependency:copy-dependencies
gen=$out/generated-sources/aapt
fw=/usr/share/android-framework-res/framework-res.apk
app_pkg=com.garvevo.bleturn
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"

res=() pkgs=(app.common.base)
for aar in "$aars"/compile/*.aar "$aars"/runtime/*.aar "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  case $aar in
    */test/*) dest=$out/test-classes ;;
    *) dest=$out/classes
       if [ -d "$d/res" ]; then
         # aapt2-era AARs write <id name="x"/>; aapt 1 only knows <item type="id" name="x"/>
         find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
         res+=(-S "$d/res")
       fi
       pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)") ;;
  esac
  if [ -f "$d/classes.jar" ]; then (cd "$dest" && jar xf "$d/classes.jar"); fi
done

# aapt links against framework-res of API 29: drop manifest attributes it does not know
# (Robolectric reads the original manifest, see android_merged_manifest below)
mkdir -p "$out/aapt"
sed -E 's/[[:space:]]+android:(usesPermissionFlags|dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
  "$base/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"

assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$app_pkg\$" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$out/aapt/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$fw" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
