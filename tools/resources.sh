#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths,
# and compiles the app's resources with aapt: R.java for every R package and the resource
# APK that Robolectric loads in tests.
set -euo pipefail
out=${1:-target}
mkdir -p "$out"
out=$(cd "$out" && pwd)
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2
    exit 1
}

res_args=()
packages=(com.android.camera2 com.milevex.macaron com.milevex.macaron.ui com.milevex.jimage)
for kind in main test; do
    classes="$out/classes"; [ "$kind" = test ] && classes="$out/test-classes"
    mkdir -p "$classes"
    for aar in "$out"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aar/unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        fi
        [ "$kind" = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

gen="$out/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.piczoo.photolab
PROPS
