#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the aars, puts their classes on the class path and compiles
# the manifest, src/main/res and every library's res with Debian's aapt into R (for the app and
# each library package) and the resource package that Robolectric reads (test_config.properties).
set -euo pipefail
aar=$1 gen=$2 out=$3
root=$(pwd)
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/assets"
res=(-S "$root/src/main/res") pkgs=()
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$out/assets/"
for kind in main test; do
    dest=$out/classes; [ $kind = test ] && dest=$out/test-classes
    for f in "$aar/$kind"/*.aar; do
        d=${f%.aar}/
        [ "$f" -nt "$d" ] && rm -rf "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"classes.jar "$d"libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
        done
        [ $kind = test ] && continue
        [ -d "${d}res" ] && res+=(-S "${d}res")
        [ -d "${d}assets" ] && cp -r "${d}assets/." "$out/assets/"
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^ch\.landazo\.btswitch$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$root/src/main/AndroidManifest.xml" \
    "${res[@]}" -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=ch.landazo.btswitch
PROPS
