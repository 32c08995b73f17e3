#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied to target/aar/{main,test}, compile the app's res/ plus every
# AAR's res/ with aapt 1 into R.java files (app + library packages) and target/resources.ap_ (binary resources,
# manifest, assets) for Robolectric.
# usage: aapt-package.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# one directory per AAR (maven-dependency-plugin has no 'aar' unarchiver)
for f in "$OUT"/aar/main/*.aar "$OUT"/aar/test/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  fi
done

AARS=("$OUT"/aar/main/*/)
RES_DIRS=("$BASE/src/main/res"); PKGS=()
for d in "${AARS[@]}"; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_DIRS+=("$d/res")
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$OUT/aar/res" "$OUT/generated-sources/aapt"; mkdir -p "$OUT/generated-sources/aapt"
S_ARGS=()
while read -r dir; do S_ARGS+=(-S "$dir"); done < <(python3 "$BASE/aar-res.py" res "$OUT/aar/res" "${RES_DIRS[@]}")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
for d in "${AARS[@]}"; do [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets"); done

# -S order = precedence: the app first, then the AARs
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${S_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}" | tr -s ':')" \
  -J "$OUT/generated-sources/aapt" \
  -F "$OUT/resources.ap_"
python3 "$BASE/aar-res.py" rjava "$OUT/generated-sources/aapt" "${AARS[@]}"
