#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class path (target/classes) and runs
# Debian's aapt over the app's, Capacitor's and the AARs' resources, giving R.java and resources.ap_.
# Usage: bash build-android.sh <Capacitor's android/capacitor folder>
set -euo pipefail
capacitor=$1
out=target
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/aar-res" "$out/generated-sources/r"

res_args=(-S src/main/res -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
for aar in "$out"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-res/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name=.../> nor android:lStar (API 31)
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' \
            -e 's# android:lStar="[^"]*"##g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$capacitor/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, which the patched resources no longer give
grep -rl 'ColorStateListItem_lStar' "$out/generated-sources/r" | xargs -r sed -i -E \
    's#^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([^;]*);)#\1\n        public static final int ColorStateListItem_android_lStar = \3;#'
