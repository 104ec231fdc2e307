#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, builds the asset databases from their SQL
# text, links the resources with aapt (R.java for the app and each AAR) and tells Robolectric where
# the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
GEN=$T/generated-sources/r
ASSETS=$T/assets
rm -rf $T/aar-x $GEN $ASSETS
mkdir -p $T/aar-x $GEN $ASSETS $T/classes $T/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $ASSETS/
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $ASSETS/
# The Pixeden7Stroke stand-in (stubs/java) draws its icons from DejaVu Sans (fonts-dejavu-core).
mkdir -p $ASSETS/fonts && cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $ASSETS/fonts/pixeden-7-stroke-dejavu.ttf
for sql in src/main/sql/*.sql; do
    db=$ASSETS/$(basename "$sql" .sql)
    rm -f "$db"
    sqlite3 "$db" < "$sql"
done
# The replacement server (stubs/server) serves the main database as the update archive; its entry
# has another name, since the app unpacks it beside the open database.
cp $ASSETS/carriers.db $T/carriers_update.db
(cd $T && jar --create --no-manifest --file carriers_db.zip carriers_update.db)
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -A $ASSETS -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
    --extra-packages "$EXTRA"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$ASSETS
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lorbetix.mobilecarriers
PROPS
