#!/usr/bin/env bash
# Unpacks the support libraries' AARs (classes onto the class path, res for aapt) and runs Debian's aapt to
# make R (com.allalin.kiosk, com.allalin.androidreader and each library package, same ids) and resources.ap_.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/test-libs" "$T/aar" "$T/generated-sources/r"
S=(); P=(com.allalin.androidreader)
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    if [[ $n == androidx.test.* ]]; then
      cp "$d/classes.jar" "$T/test-libs/$n.jar"
    else
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$T/classes"; done
    fi
  fi
  [[ $n == androidx.test.* ]] && continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$B/src/main/res" "${S[@]}" -A "$B/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
