#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied to target/aar, then generates R (for this library and every unpacked AAR that has resources) and the resource APK
# that Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
target="$1"
cd "$(dirname "$0")"
for file in "$target"/aar/*.aar; do
  dir="${file%.aar}"
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qqo "$file" classes.jar 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    # aapt (v1) reads neither <id> tags nor an attr listed twice in one styleable: rewrite those
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} + 2>/dev/null || true
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's{(<declare-styleable.*?</declare-styleable>)}{my $s=$1; my %seen; $s=~s/(\s*<attr name="([^"]+)"\s*\/>)/$seen{$2}++ ? "" : $1/ge; $s}gse' {} + 2>/dev/null || true
    # Jetifier's job: the AAR still names the old support library, which the app gets from androidx
    if unzip -p "$dir/classes.jar" 2>/dev/null | grep -a 'android/support/v4' >/dev/null; then
      java -cp "$target/tools/*" org.pantsbuild.jarjar.Main process jetifier.rules "$dir/classes.jar" "$dir/jetified.jar"
      mv "$dir/jetified.jar" "$dir/classes.jar"
    fi
    touch "$dir"
  fi
done
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*/; do
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
