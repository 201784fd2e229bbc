#!/bin/bash
# Writes one R.java per unpacked AAR (in the package its manifest names) from the AAR's R.txt.
# Library R.txt files carry placeholder ids, so each resource gets a distinct id here (in 0x7e, clear of the app's 0x7f ids);
# styleable arrays and indexes are kept as given.
set -euo pipefail
aars="$1"; out="$2"
rm -rf "$out"; mkdir -p "$out"
n=0
for dir in "$aars"/*/; do
  [ -f "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  n=$((n + 1))
  mkdir -p "$out/${pkg//.//}"
  awk -v pkg="$pkg" -v lib="$n" '
    { type = $2; name = $3
      if (!(type in seen)) { seen[type] = ++types; order[types] = type }
      if ($1 == "int[]") { sub(/^[^{]*/, ""); gsub(/\{/, "{"); body[type] = body[type] "    public static int[] " name " = " $0 ";\n" }
      else if (type == "styleable") { body[type] = body[type] "    public static int " name " = " $4 ";\n" }
      else { id = sprintf("0x7e%06x", 65536 + lib * 4096 + (++count)); body[type] = body[type] "    public static int " name " = " id ";\n" }
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= types; i++) { t = order[i]; print "  public static final class " t " {"; printf "%s", body[t]; print "  }" }
      print "}"
    }' "$dir/R.txt" > "$out/${pkg//.//}/R.java"
done
