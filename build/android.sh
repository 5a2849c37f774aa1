#!/usr/bin/env bash
# Android build step that Maven cannot do itself (run by the pom in generate-sources):
# unpacks the androidx AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their
# classes into target/classes (test AARs into target/test-classes), and runs Debian's aapt over the
# app's and the AARs' resources: library R classes into target/generated-sources/r (the app keeps its
# checked-in R.java) and the resource apk that Robolectric loads into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
x=$t/aar/x
if [ ! -f $x/.done ]; then
  rm -rf $x; mkdir -p $x $t/classes $t/test-classes
  for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for f in $t/aar/$scope/*/*.aar; do
      d=$x/$(basename "$f" .aar)
      [ -d "$d" ] && continue
      unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
      done
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      for v in "$d"/res/values*/*.xml; do
        if [ -f "$v" ]; then sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' "$v"; fi
      done
    done
  done
  touch $x/.done
fi
args=(); pkgs=()
for d in $x/*/; do
  if [ -d "$d/res" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R is checked in (src/main/java/nl/bradetec/birodash/R.java) with the same ids.
rm -f $t/generated-sources/r/nl/bradetec/birodash/R.java
