#!/usr/bin/env bash
# Stand-in for the bank's update server (the shell's update.url) and the daily-reference host
# (app.cbr.ru.host): makes site/ with an update.xml and the files it lists, from this repository's own
# builds (the shell jar, the conveyor plug-in zip) and a classifier package made here, each with its
# SHA3-512 checksum and MD5. Serve it with: python3 -m http.server 18090 -d stubs/update-site/site
# and set update.url=http://localhost:18090/ and app.cbr.ru.host=http://localhost:18090 in the shell.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); root=$(cd "$here/../.." && pwd); site="$here/site"; tmp=$(mktemp -d)
rm -rf "$site"; mkdir -p "$site/shell" "$site/conveyor" "$site/nsi" "$site/vfs/kgrfilles" "$site/vfs/mcirabis/BIKNew"
sha3() { openssl dgst -sha3-512 -r "$1" | cut -d' ' -f1; }
md5() { md5sum "$1" | cut -d' ' -f1; }
ver=9.9.9; day=$(date +%d.%m.%Y); ymd=$(date +%Y%m%d)

cat > "$site/update.xml" <<X
<paths><delta><path_root>delta-foiv</path_root><update_file>delta-update.xml</update_file><path_update>shell</path_update><path_release>shell</path_release></delta>
<plugins><plugin_name>conveyor</plugin_name><update_file>conveyor-update.xml</update_file><path_update>conveyor</path_update><path_release>conveyor</path_release></plugins>
<nsi><nsi_name>nsi</nsi_name><nsi_path>nsi</nsi_path><update_file>nsi-update.xml</update_file></nsi></paths>
X

# shell update: the shell's own jar with an application.properties of a higher project.version
jar=$root/004_uccontainer/target/uccontainer.jar
if [ -f "$jar" ]; then
  cp "$jar" "$tmp/delta_run.jar"; printf 'project.version=%s\nproject.date=%s\n' "$ver" "$(date +%Y-%m-%d)" > "$tmp/application.properties"
  # the package holds the update zip itself, which the shell unpacks into update/ and checks
  (cd "$tmp" && zip -q "$tmp/delta_update_$ver.zip" delta_run.jar application.properties && zip -q "$site/shell/delta_update_$ver.zip" "delta_update_$ver.zip")
  f=$site/shell/delta_update_$ver.zip
  echo "<issues><updates><update><version>$ver</version><date_version>$day</date_version><archive>delta_update_$ver.zip</archive><md5>$(md5 "$f")</md5><checksum>$(sha3 "$f")</checksum></update></updates></issues>" > "$site/shell/delta-update.xml"
else
  echo "<issues><updates/></issues>" > "$site/shell/delta-update.xml"
fi

# plug-in update: the conveyor zip that 003_conveyor's build makes
pz=$(ls "$root"/003_conveyor/target/conveyor-*.zip 2>/dev/null | head -1 || true)
if [ -n "$pz" ]; then
  pv=$(basename "$pz" .zip); pv=${pv#conveyor-}
  (cd "$(dirname "$pz")" && zip -q "$site/conveyor/conveyor-update-$pv.zip" "$(basename "$pz")")
  f=$site/conveyor/conveyor-update-$pv.zip
  echo "<issues><plugin_name>conveyor</plugin_name><updates><update><version>$pv</version><date_version>$day</date_version><archive>conveyor-update-$pv.zip</archive><md5>$(md5 "$f")</md5><checksum>$(sha3 "$f")</checksum></update></updates></issues>" > "$site/conveyor/conveyor-update.xml"
else
  echo "<issues><plugin_name>conveyor</plugin_name></issues>" > "$site/conveyor/conveyor-update.xml"
fi

# classifier package: an NSI archive (spr_info.xml, schema.xsd, data.xml) that /nsi/v1/nsis/load-one takes
mkdir -p "$tmp/spr"
cat > "$tmp/spr/spr_info.xml" <<X
<spr_info><ouid>900001</ouid><date_start>2024-01-01</date_start><name_rus>Валюты (пример)</name_rus><date_schema>2024-01-01</date_schema>
<read_only>false</read_only><complects><complect>data.xml</complect></complects>
<columns><column><name>code</name><name_rus>Код</name_rus></column><column><name>rate</name><name_rus>Курс</name_rus></column></columns>
<category>demo</category><table_name>ref_curr</table_name><version>1</version><historicity>false</historicity></spr_info>
X
cat > "$tmp/spr/schema.xsd" <<X
<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"><xs:element name="data"><xs:complexType><xs:sequence>
<xs:element name="row" type="ref_curr" maxOccurs="unbounded"/></xs:sequence></xs:complexType></xs:element>
<xs:complexType name="ref_curr"><xs:sequence><xs:element name="code" type="xs:string"/><xs:element name="rate" type="xs:decimal"/></xs:sequence></xs:complexType></xs:schema>
X
echo "<data><row><code>USD</code><rate>90.5</rate></row><row><code>EUR</code><rate>99.1</rate></row></data>" > "$tmp/spr/data.xml"
(cd "$tmp/spr" && zip -q "$tmp/REF_CURR.zip" spr_info.xml schema.xsd data.xml)
# packed as the shell stores it: REF_CURR_<yyyyMMdd>.zip with nsi-info.xml (its date_version and the archive's files)
echo "<ref_book><ref_name>REF_CURR</ref_name><ref_name_rus>Валюты (пример)</ref_name_rus><date_version>$day</date_version><date_start>$day</date_start><content><ref_file>spr_info.xml</ref_file><ref_file>schema.xsd</ref_file><ref_file>data.xml</ref_file></content></ref_book>" > "$tmp/nsi-info.xml"
(cd "$tmp" && zip -q "REF_CURR_$ymd.zip" nsi-info.xml REF_CURR.zip && zip -q "$site/nsi/Delta-REF_CURR_$ymd.zip" "REF_CURR_$ymd.zip")
f=$site/nsi/Delta-REF_CURR_$ymd.zip
# daily references (period d, version 01.01.1900) are fetched by the shell from app.cbr.ru.host, not from here
daily() { echo "<ref_book><archive>Delta-$1.zip</archive><ref_name>$1</ref_name><ref_name_rus>$1</ref_name_rus><date_version>01.01.1900</date_version><period>d</period></ref_book>"; }
echo "<issues><nsi><ref_book><archive>Delta-REF_CURR_$ymd.zip</archive><ref_name>REF_CURR</ref_name><ref_name_rus>Валюты (пример)</ref_name_rus><date_version>$day</date_version><date_start>$day</date_start><md5>$(md5 "$f")</md5><checksum>$(sha3 "$f")</checksum></ref_book>$(daily KGR)$(daily BIK)</nsi></issues>" > "$site/nsi/nsi-update.xml"

# daily references (KGR, BIK) under the paths the shell asks the daily-reference host for (GET /update/dailynsi)
(cd "$tmp/spr" && zip -q "$site/vfs/kgrfilles/KGR_$(date +%y%m%d).zip" data.xml && zip -q "$site/vfs/mcirabis/BIKNew/${ymd}ED01OSBR.zip" data.xml)
rm -rf "$tmp"; echo "update site in $site"
