#!/bin/bash
# Unpacks the AARs copied to target/aar, puts their classes into target/classes, edits the unpacked res copies
# that aapt 1 can't read, and runs aapt for the R sources and target/resources.ap_.
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $fw ]; then
  echo "prepare-android: aapt and $fw are needed: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
lib=$target/aar-unpacked gen=$target/generated-sources/r
assets=(); [ ! -d "$base/src/main/assets" ] || assets=(-A "$base/src/main/assets")
key=$( (cd "$base" && ls -lR --time-style=+%s src/main/res src/main/AndroidManifest.xml build-tools ${assets:+src/main/assets}; ls "$target/aar") | md5sum)
if [ -d "$target/classes/androidx" ] && [ -d "$gen" ] && [ -f "$target/resources.ap_" ] && [ "$key" = "$(cat "$target/android.key" 2>/dev/null)" ]; then echo "prepare-android: up to date"; exit 0; fi
un() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
rm -rf "$lib" "$gen" "$target/classes" "$target/android.key"; mkdir -p "$lib" "$gen" "$target/classes"
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  d=$lib/$(basename "$aar" .aar); un "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || un "$j" "$target/classes"; done
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
done
rm -rf "$lib"/*/res/*-v3[0-9]*
find "$lib" -path '*/res/*' -name '*.xml' -print0 | perl -0 -e '
  my %m; chomp(my @f = <STDIN>);
  for (grep m{/values[^/]*/}, @f) { open my $h, $_; local $/; my $t = <$h>; $m{$1} = $2 while $t =~ m{<macro name="([^"]+)">([^<]*)</macro>}g }
  for my $f (@f) {
    open my $h, $f; local $/; my $t = <$h>; close $h; my $o = $t;
    if ($f =~ m{/values[^/]*/}) {
      $t =~ s{\s*<macro name="[^"]*">[^<]*</macro>}{}g;
      $t =~ s{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g;
      $t =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      $t =~ s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)}{$1$2}g;
      $t =~ s{(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
      $t =~ s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
    }
    $t =~ s{\@macro/([\w.]+)}{$m{$1} // die "unknown macro $1 in $f\n"}ge;
    $t =~ s{"\@id/}{"\@+id/}g if $f =~ m{/layout[^/]*/};
    if ($t ne $o) { open $h, ">", $f; print $h $t; close $h }
  }'
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I $fw -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
echo "$key" > "$target/android.key"
