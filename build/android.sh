#!/usr/bin/env bash
# The resource step of the Maven build (generate-resources): unpacks the AndroidX AARs that Maven
# copied to target/aars, puts their classes in target/classes, packages the manifest, the res
# folders and the assets with Debian's aapt into the apk that Robolectric loads, and compiles the
# R classes of the AndroidX packages.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen; mkdir -p $t/aar $t/classes $t/gen $t/aapt
res=() packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt v1 rejects the <id name=…/> form and API 31's android:lStar; the local attr keeps core's R field.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's aapt knows API 29, which has no android:dataExtractionRules.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# src's R.java stays in force; the one that aapt writes for app.ralmera is left uncompiled.
javac -nowarn -d $t/classes $(find $t/gen -name R.java ! -path '*/app/ralmera/*')
