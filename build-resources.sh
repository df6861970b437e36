#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aars, puts their classes into
# target/classes, and links the app's resources with theirs by Debian's aapt into target/resources.apk,
# which Robolectric reads. The libraries' R classes go to target/generated-r; the app's own R.java is
# checked in (res/values/public.xml pins its ids), so aapt's copy of it is dropped.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-r
mkdir -p $t/aar $t/generated-r $t/classes
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.apk
rm $t/generated-r/com/obsatia/kaoyanprogress/R.java
