#!/usr/bin/env bash
# Stand-in setup, not part of the app: makes the self-signed certificate that the stand-in servers
# (stubs/DeviceApi.java) show for device-api.example and updates.example, a trust store holding it,
# and the hosts file that points those names at this machine. The build runs it before the tests.
set -euo pipefail
mkdir -p "$1" && cd "$1"
if [ ! -f server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=device-api.example \
    -ext SAN=dns:device-api.example,dns:updates.example -keystore server.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
  rm -f trust.jks stub.crt
fi
if [ ! -f trust.jks ]; then
  keytool -exportcert -rfc -alias stub -keystore server.p12 -storepass changeit -file stub.crt
  keytool -importcert -noprompt -alias stub -file stub.crt -keystore trust.jks -storetype JKS -storepass changeit
fi
echo "127.0.0.1 device-api.example updates.example" > hosts
