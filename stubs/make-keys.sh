#!/bin/bash
# Makes the stand-ins' keys under target/stubs with keytool (once): server.p12 and server.crt, the
# signing-service stand-in's TLS key and certificate for localhost/127.0.0.1, and test.p12 (PIN
# 123456) with a qualified RSA, a qualified EC P-256 and a plain (not qualified) RSA key entry.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/stubs
mkdir -p $OUT
if [ ! -f $OUT/server.p12 ]; then
  keytool -genkeypair -keystore $OUT/server.p12 -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 365 -dname "CN=localhost" -ext SAN=dns:localhost,ip:127.0.0.1
  keytool -exportcert -rfc -keystore $OUT/server.p12 -storepass changeit -alias server -file $OUT/server.crt
fi
if [ ! -f $OUT/test.p12 ]; then
  # QCStatements holding the QcCompliance statement 0.4.0.1862.1.1
  QC=1.3.6.1.5.5.7.1.3=300a3008060604008e460101
  USAGE=KeyUsage:critical=digitalSignature,nonRepudiation
  kt() { keytool -genkeypair -keystore $OUT/test.p12 -storetype PKCS12 -storepass 123456 -validity 365 "$@"; }
  kt -alias qualified-rsa -keyalg RSA -keysize 2048 -dname "CN=Jonas Jonaitis (qualified RSA),O=Signa Test,C=LT" -ext $USAGE -ext $QC
  kt -alias qualified-ec -keyalg EC -groupname secp256r1 -dname "CN=Jonas Jonaitis (qualified EC),O=Signa Test,C=LT" -ext $USAGE -ext $QC
  kt -alias plain-rsa -keyalg RSA -keysize 2048 -dname "CN=Jonas Jonaitis (not qualified),O=Signa Test,C=LT" -ext KeyUsage=digitalSignature
fi
