#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: puts the classes of the served AARs (and the jars they
# bring) into target/classes, and makes R and target/resources.ap_ from src/main/res and the AARs'
# resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-aar/classes
res=()
for f in $t/aar/*.aar $t/aar/*.jar; do
  case "$f" in
    *.aar) d=$t/aar/$(basename "$f" .aar)
           rm -rf "$d"; unzip -qo "$f" -d "$d"
           if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
           if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi;;
    *.jar) unzip -qo "$f" -d $t/classes;;
  esac
done
unzip -qo $t/test-aar/monitor-1.8.0.aar classes.jar -d $t/test-aar
unzip -qo $t/test-aar/classes.jar -d $t/test-aar/classes
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.core:androidx.coordinatorlayout:com.karumi.dexter
