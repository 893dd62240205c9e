#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (see pom.xml). It unpacks the AARs that
# dependency:copy-dependencies put in target/aars (main) and target/test-aars (tests only): their
# classes go to target/classes or target/test-classes, cleared first so a dropped AAR leaves none
# behind. It then links src/main/res with the AARs' resources through Debian's aapt (aapt1), which
# writes target/resources.ap_ for Robolectric and the R classes that library code reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
t=$PWD/target
rm -rf "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/generated-sources/aapt"

res=()
unpack() { # aar, where its classes go
    local dir="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF); fi
    if [ -d "$dir/res" ]; then
        # aapt1 reads no <id name="x"/> in values, only <item type="id" name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do
    [ -e "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# The tracked R classes (com.veltanix.erp, androidx.fragment) are not generated again; public.xml
# pins the ids they hold.
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
    -F "$t/resources.ap_" -J "$t/generated-sources/aapt" \
    --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.common

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.veltanix.erp
PROPS
