#!/usr/bin/env bash
# Makes the HTTPS stand-in's key and self-signed certificate (server.p12) and a trust store holding
# only that certificate (trust.p12) in the directory given, unless they are there already. Run by
# Maven (generate-test-resources) into target/standins; nothing it makes is committed.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.pem"
names=dns:localhost
for host in au.push-service.example eu.push-service.example test.push-service.example \
        www.alarmportal.example www.alarmvendor.example '*.push-service.example' '*.alarmportal.example'; do
    names="$names,dns:$host"
done
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=push-service.example -ext "SAN=$names" \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass standins -keypass standins >"$dir/keytool.log" 2>&1
keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass standins -file "$dir/server.pem" >>"$dir/keytool.log" 2>&1
keytool -importcert -noprompt -alias standin -file "$dir/server.pem" \
    -keystore "$dir/trust.p12" -storetype PKCS12 -storepass standins >>"$dir/keytool.log" 2>&1
