#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars, puts their classes into target/classes
# and links every resource (the app's, Capacitor's, the AARs') with aapt into target/resources.ap_.
set -euo pipefail
capacitor=$1
aars=target/aars
out=target/generated-sources/aapt
mkdir -p target/classes target/assets "$out"
cp -r "$capacitor/assets/." target/assets/
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt refuses the short form <id name="x"/>.
        find "$dir/res/values" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$out" -F target/resources.ap_
# The project's own R.java is kept as it is.
rm -f "$out/com/sellenia/wordmemory/R.java"
