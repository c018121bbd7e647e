#!/usr/bin/env bash
# aar.sh: the steps of an Android build that Maven has no plugin for, run by the pom.
#   main: unzips each AAR of target/aar, puts its classes into target/classes, and runs Debian's aapt
#         over src/main/res and the AARs' resources: R (target/generated-sources/r) and the resource
#         apk that Robolectric reads (target/resources.ap_).
#   test: puts the classes of the AARs that only the tests use into target/test-classes.
set -euo pipefail
mode=$1
t=target
if [ "$mode" = main ]; then src=$t/aar; out=$t/classes; else src=$t/aar-test; out=$t/test-classes; fi
mkdir -p "$out" "$t/tmp"
res=() pkgs=()
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ "$mode" = test ] && [ -e "$t/aar/$name.aar" ]; then continue; fi
  dir=$t/unpacked/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes no <id name="x"/> shorthand
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
if [ "$mode" = main ]; then
  mkdir -p $t/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
fi
