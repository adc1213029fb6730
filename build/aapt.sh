#!/usr/bin/env bash
# Unpacks the AARs copied to target/aars, puts their classes on the class path (target/classes)
# and links the app's resources with theirs into target/resources.ap_ and R classes.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
	d="$t/aar/$(basename "$a" .aar)"
	unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
	done
	if [ -d "$d/res" ]; then
		# aapt v1 knows no <id name=".."/>: write it as an item
		find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
		res+=(-S "$d/res")
	fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
	--extra-packages "$extra" -F "$t/resources.ap_"
