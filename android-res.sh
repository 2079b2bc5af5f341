#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path and packs the app's
# resources with Debian's aapt into target/app.ap_, with R classes for every library package.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/main/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt1 reads no <id name="x"/>, the form aapt2 writes.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R classes of these two packages are the ones compiled.
rm -f $t/generated-sources/r/com/landenor/lingxi/R.java $t/generated-sources/r/androidx/fragment/R.java
for a in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] && continue
  d=$t/aar/test-$(basename "$a" .aar)
  unzip -qo "$a" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d $t/test-classes
done
