#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path with R classes made
# from their R.txt, packs the app's manifest and resources with aapt, and tells Robolectric where
# both are.
set -euo pipefail
target=$PWD/target
mkdir -p "$target/classes" "$target/aar-r" "$target/test-classes/com/android/tools"
next_id=$((0x7f200000))
for aar in "$target"/aar/*.aar; do
    work=$(mktemp -d)
    unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml -d "$work"
    unzip -q -o "$work/classes.jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' -d "$target/classes"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
    if [ -s "$work/R.txt" ] && [ -n "$package" ]; then
        dir="$target/aar-r/${package//.//}"
        mkdir -p "$dir"
        # Each resource gets an id of its own; styleable indexes and arrays stay as R.txt gives them.
        awk -v package="$package" -v next_id="$next_id" '
            { types[$2] = 1 }
            $1 == "int" && $2 != "styleable" { lines[$2] = lines[$2] sprintf("public static int %s = 0x%x;\n", $3, next_id++); next }
            $1 == "int" { lines[$2] = lines[$2] sprintf("public static int %s = %s;\n", $3, $4); next }
            { value = $0; sub(/^[^{]*/, "", value); lines[$2] = lines[$2] sprintf("public static int[] %s = %s;\n", $3, value) }
            END {
                printf "package %s;\npublic final class R {\n", package
                for (type in types) printf "public static final class %s {\n%s}\n", type, lines[type]
                print "}"
                print next_id > "/dev/stderr"
            }' "$work/R.txt" > "$dir/R.java" 2> "$work/next_id"
        next_id=$(cat "$work/next_id")
    fi
    rm -rf "$work"
done
if [ -n "$(find "$target/aar-r" -name R.java)" ]; then
    javac -nowarn -d "$target/classes" $(find "$target/aar-r" -name R.java)
fi
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/face_api.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/face_api.ap_
PROPERTIES
