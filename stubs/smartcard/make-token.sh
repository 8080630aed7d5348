#!/bin/bash
# Makes the smart card stand-ins under target/stubs (Debian packages softhsm2 and opensc):
# - a SoftHSM2 token "Signa Test Card" (user PIN 1111) in its own token folder, configured by
#   target/stubs/softhsm2.conf (pass it as SOFTHSM2_CONF), holding the qualified RSA and EC P-256
#   keys of test.p12 (stubs/make-keys.sh), each with its certificate under the same CKA_ID;
# - target/stubs/pkcs11/libcryptoki.so, a link to SoftHSM2's module under a name that
#   Pkcs11LibraryLocator looks for (pass the folder as -Djava.library.path);
# - the stand-in card reader StubTerminalProvider compiled into target/stubs/terminal, and
#   target/stubs/terminal.security that installs it (pass it as -Djava.security.properties);
# - target/stubs/slot-description, the token's slot description: the name of the reader;
# - target/stubs/card-present: the card is in the reader while this file exists.
set -euo pipefail
cd "$(dirname "$0")/../.."
stubs/make-keys.sh
OUT=$PWD/target/stubs
MODULE=/usr/lib/softhsm/libsofthsm2.so
export SOFTHSM2_CONF=$OUT/softhsm2.conf

if [ ! -d $OUT/tokens ]; then
  mkdir -p $OUT/tokens
  printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$OUT/tokens" > $SOFTHSM2_CONF
  softhsm2-util --init-token --free --label "Signa Test Card" --so-pin 87654321 --pin 1111
  id=1
  for alias in qualified-rsa qualified-ec; do
    keytool -importkeystore -srckeystore $OUT/test.p12 -srcstorepass 123456 -srcalias $alias \
      -destkeystore $OUT/$alias.p12 -deststoretype PKCS12 -deststorepass 123456 -noprompt
    openssl pkcs12 -in $OUT/$alias.p12 -passin pass:123456 -nocerts -nodes | openssl pkey -outform DER -out $OUT/$alias.key.der
    openssl pkcs12 -in $OUT/$alias.p12 -passin pass:123456 -nokeys -clcerts | openssl x509 -outform DER -out $OUT/$alias.crt.der
    for type in privkey cert; do
      file=$OUT/$alias.key.der; [ $type = cert ] && file=$OUT/$alias.crt.der
      pkcs11-tool --module $MODULE --login --pin 1111 --token-label "Signa Test Card" \
        --write-object $file --type $type --id 0$id --label "$alias"
    done
    rm $OUT/$alias.p12 $OUT/$alias.key.der
    id=$((id + 1))
  done
fi
softhsm2-util --show-slots | awk '/^Slot /{d=""} /Description:/{sub(/^ *Description: */,""); sub(/ +$/,""); d=$0} /Label: *Signa Test Card/{print d; exit}' > $OUT/slot-description

mkdir -p $OUT/pkcs11 $OUT/terminal
ln -sf $MODULE $OUT/pkcs11/libcryptoki.so
javac -d $OUT/terminal stubs/smartcard/StubTerminalProvider.java
last=$(grep -o '^security\.provider\.[0-9]*' "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/conf/security/java.security" | sed 's/.*\.//' | sort -n | tail -1)
echo "security.provider.$((last + 1))=StubTerminalProvider" > $OUT/terminal.security
touch $OUT/card-present
echo "Card reader stand-in: $(cat $OUT/slot-description)"
