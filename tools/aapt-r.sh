#!/bin/bash
# app module: run Debian's aapt over the app's res + every AAR's res (as overlays) to make
#  - R.java for the app package and (--extra-packages) every library package -> TARGET/generated-sources/r
#  - TARGET/android/resources.ap_ (resources.arsc + compiled XML) for Robolectric's binary resources mode
# then write com/android/tools/test_config.properties (read by Robolectric) and unpack test-only AARs
# (androidx.test:monitor ...) into TARGET/test-classes.
# Library R classes are made like Gradle does: one R.java per library package holding only the symbols
# listed in that AAR's R.txt, with the ids aapt gave them in the app (R.txt from --output-text-symbols).
# The app's assets (APP_ASSETS_DIR) go into the apk too.
# usage: aapt-r.sh TARGET MANIFEST APP_RES_DIR APP_PACKAGE LIBS_AARS_DIR APP_ASSETS_DIR
set -euo pipefail
T=$1; MANIFEST=$2; APP_RES=$3; APP_PKG=$4; LIBS=$5; APP_ASSETS=$6
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r; OUT=$T/android; CFG=$T/generated-test-resources/com/android/tools
mkdir -p "$GEN" "$OUT" "$CFG" "$T/test-classes"
for f in "$T"/aar-test/*.aar; do
  [ -e "$f" ] || continue; n=$(basename "$f" .aar)
  [ -d "$LIBS/$n" ] && continue                      # already in android-libs
  [ -f "$T/aar-test-$n.done" ] && continue
  tmp=$(mktemp -d); unzip -qq -o "$f" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unzip -qq -o "$tmp/classes.jar" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null || true
  rm -rf "$tmp"; touch "$T/aar-test-$n.done"
done
RES_ARGS=(); [ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES"); [ -d "$APP_ASSETS" ] && RES_ARGS+=(-A "$APP_ASSETS")
while read -r r; do RES_ARGS+=(-S "$r"); done < "$LIBS/res-dirs.txt"
if [ ! -f "$OUT/aapt.stamp" ] || [ -n "$(find "$MANIFEST" "$APP_RES" "$APP_ASSETS" "$LIBS/res-dirs.txt" -newer "$OUT/aapt.stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$GEN" "$OUT/resources.ap_"; mkdir -p "$GEN"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
    --custom-package "$APP_PKG" --output-text-symbols "$OUT" \
    -J "$GEN" -F "$OUT/resources.ap_" 2>&1 | grep -v 'has no default translation' | grep -v '^$' >&2 || true
  [ -f "$OUT/resources.ap_" ] || { echo "aapt-r: aapt failed" >&2; exit 1; }
  while read -r pkg rtxt; do
    [ "$pkg" = "$APP_PKG" ] && continue
    dir=$GEN/${pkg//.//}; mkdir -p "$dir"
    awk -v pkg="$pkg" '
      FNR==NR { k=$2" "$3; line=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",line); val[k]=line; next }
      { k=$2" "$3; if (!(k in val)) { missing++; next }
        if ($2!=cur) { if (cur!="") print "  }"; cur=$2; print "  public static final class " cur " {" }
        printf "    public static %s %s = %s%s;\n", $1, $3, ($1=="int[]" ? "new int[] " : ""), val[k] }
      END { if (cur!="") print "  }"; print "}"; if (missing) print "aapt-r: " pkg ": " missing " R.txt symbols not in app R.txt" > "/dev/stderr" }
    ' "$OUT/R.txt" "$rtxt" > "$dir/R.java.body"
    { echo "package $pkg;"; echo "public final class R {"; cat "$dir/R.java.body"; } > "$dir/R.java"; rm "$dir/R.java.body"
  done < "$LIBS/libs.txt"
  touch "$OUT/aapt.stamp"
fi
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
P
echo "aapt-r: R for $APP_PKG + $(wc -l < "$LIBS/libs.txt") library packages; apk $OUT/resources.ap_"
