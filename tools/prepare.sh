#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths, links the resources with aapt2
# (R classes for the app and every library, one resource apk with the assets), builds the database asset from
# its SQL, lays out the sources that are not excluded, and writes Robolectric's test config.
# Arguments: the build folder, then the exclude list (paths relative to src/main/java, globs allowed).
set -euo pipefail
OUT=$1
EXCLUDES=${2:-}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT2=$(command -v aapt2 || echo /usr/bin/aapt2)
mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/aapt" "$OUT/aar-res" "$OUT/generated-sources/r" "$OUT/assets"

# 1. AARs: classes.jar and libs/*.jar into the class folders (test-scope AARs into test-classes), res compiled.
packages="com.thebluealliance.spectrum androidx.media"
lib_res=()
for aar in "$OUT"/aars/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dest="$OUT/test-classes"
  [ -e "$OUT/aars/main/$name.aar" ] && dest="$OUT/classes"
  work="$OUT/aar-res/$name"
  if [ ! -e "$work/.done" ]; then
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$dest"
    done
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
      "$AAPT2" compile --dir "$work/res" -o "$OUT/aapt/$name.zip"
    fi
    touch "$work/.done"
  fi
  if [ -e "$OUT/aapt/$name.zip" ]; then
    lib_res+=(-R "$OUT/aapt/$name.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages $pkg"
  fi
done

# 2. The database asset, made from its SQL text; the other assets beside it.
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
[ -d "$ROOT/src/main/assets" ] && cp -r "$ROOT/src/main/assets/." "$OUT/assets/"
if [ -e "$ROOT/src/main/sql/fenvomex.sql" ]; then
  python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1],encoding="utf-8").read()); c.commit()' \
    "$ROOT/src/main/sql/fenvomex.sql" "$OUT/assets/fenvomex.db"
fi

# 3. The app's resources, linked last over the libraries'.
app_res=()
rm -f "$OUT/aapt/app.zip"
if [ -d "$ROOT/src/main/res" ]; then
  "$AAPT2" compile --dir "$ROOT/src/main/res" -o "$OUT/aapt/app.zip"
  app_res=(-R "$OUT/aapt/app.zip")
fi
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
"$AAPT2" link -I "$FRAMEWORK" --auto-add-overlay "${lib_res[@]}" "${app_res[@]}" \
  -A "$OUT/assets" --manifest "$ROOT/src/main/AndroidManifest.xml" \
  --java "$OUT/generated-sources/r" --extra-packages "$(echo $packages | tr ' ' '\n' | sort -u | tr '\n' ':' | sed 's/:$//')" \
  -o "$OUT/resources.apk"

# 4. The sources that are in the build: src/main/java less the exclude list.
rm -rf "$OUT/src-main"; mkdir -p "$OUT/src-main"
patterns=()
for p in $EXCLUDES; do patterns+=("$p"); done
(cd "$ROOT/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r f; do
  for p in "${patterns[@]}"; do
    # shellcheck disable=SC2053
    [[ $f == $p ]] && continue 2
  done
  mkdir -p "$OUT/src-main/$(dirname "$f")"
  ln -s "$ROOT/src/main/java/$f" "$OUT/src-main/$f"
done

# 5. Robolectric finds the manifest and the resource apk through this file on the test class path.
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.apk
android_custom_package=com.welvanex.fenvomex
EOF
