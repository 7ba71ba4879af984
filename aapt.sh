#!/bin/sh
# Unpacks the AAR dependencies that Maven copied to target/aar, then makes R and the resource
# package with aapt, and tells Robolectric where they are. Run by the pom before compiling.
set -e
t=$(pwd)/target
rm -rf "$t/aar-x" "$t/aar-classes" && mkdir -p "$t/aar-x" "$t/aar-classes" "$t/gen" "$t/test-classes/com/android/tools"
res="" pkgs=""
for a in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/aar-classes"
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # The dialog library's support-library AARs give classes only: their res clashes with androidx's,
    # which defines the same names.
    case "$p" in android.*) ;; *) [ -d "$d/res" ] && res="$res -S $d/res" ;; esac
    pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J "$t/gen" \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_assets=$(pwd)/src/main/assets
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.lt.plugin.agreement
END
