#!/usr/bin/env bash
# Makes the backend stand-in's self-signed certificate (server keystore) and the trust store the
# app's JVM is given, once per build folder. Used by the build (pom.xml, antrun).
set -e
dir="$1"; server="$dir/stub-server.jks"; trust="$dir/stub-trust.jks"
[ -f "$trust" ] && exit 0
mkdir -p "$dir"
hosts=$(grep -v '^#' "$(dirname "$0")/../hosts" | tr ' ' '\n' | grep -E '[a-z]' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$server" -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" -ext "san=$hosts,ip:127.0.0.1" -noprompt
keytool -exportcert -keystore "$server" -storepass changeit -alias stub -file "$dir/stub.cer"
keytool -importcert -keystore "$trust" -storepass changeit -alias stub -file "$dir/stub.cer" -noprompt
