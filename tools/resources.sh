#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds R and the resource package with aapt v1.
# Run by Maven in generate-sources from the project folder; $1 is the framework-res.apk to link.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

# Unzips each AAR of a list file and copies its classes into the given folder.
unpack() {
  local list=$1 classes=$2 aar dir
  tr ':' '\n' < "$list" | while read -r aar; do
    [ -n "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    echo "$dir"
  done
}
unpack "$target/aars-compile.txt" "$target/classes" > "$target/aar-dirs.txt"
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null

# aapt v1 lacks three aapt2-only forms that some AARs use.
res_args=()
while read -r dir; do
  [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$dir/res")
done < "$target/aar-dirs.txt"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
  --output-text-symbols "$target" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

# An R class for each library package, with the library's names and the app's ids.
while read -r dir; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  out="$target/generated-sources/aapt/${pkg//.//}"
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    NR == FNR { wanted[$2 " " $3] = 1; next }
    ($2 " " $3) in wanted {
      kind = $1; type = $2; name = $3
      $1 = ""; $2 = ""; $3 = ""; value = substr($0, 4)
      if (kind == "int[]") { decl = "int[] " name " = " value } else { decl = "int " name " = " value }
      lines[type] = lines[type] "    public static final " decl ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (type in lines) print "  public static final class " type " {\n" lines[type] "  }"
      print "}"
    }' "$dir/R.txt" "$target/R.txt" > "$out/R.java"
done < "$target/aar-dirs.txt"
