#!/bin/sh
# Makes the game-server stand-in's self-signed certificate, whose SAN lists every host in the hosts
# file, and a trust store holding it for the client side. Usage: make-certificate.sh <dir> <hosts-file>
set -e
dir=$1
[ -f "$dir/trust.p12" ] && [ "$dir/trust.p12" -nt "$2" ] && exit 0
rm -f "$dir/server.p12" "$dir/server.cer" "$dir/trust.p12"
san=$(grep -v '^#' "$2" | tr ' ' '\n' | grep '[a-z]' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -keypass standin \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=game-server stand-in" \
    -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -alias server \
    -rfc -file "$dir/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass standin \
    -alias server -file "$dir/server.cer" >/dev/null 2>&1
