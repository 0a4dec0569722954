#!/usr/bin/env bash
# Makes a SoftHSM2 token that stands in for a smart card, holding RSA keys and their certificates.
#   scripts/make-token.sh DIR PIN NAME[:plain]...
# NAME is a signing certificate, CN=NAME (key usage digitalSignature and qcStatements);
# NAME:plain is one without the signing key usage. In DIR it makes:
#   softhsm2.conf   export SOFTHSM2_CONF=DIR/softhsm2.conf
#   lib/            libakisp11.so, the driver name the applet tries, a link to libsofthsm2.so;
#                   put DIR/lib on LD_LIBRARY_PATH
#   store/          NAME.cer (DER) and NAME.key (PEM, encrypted with PIN): the same certificates
#                   as a store for the CSP stand-in, SIGNART_CSP_STORE=DIR/store
set -euo pipefail
mkdir -p "$1"
dir=$(cd "$1" && pwd)
pin=$2
shift 2
lib=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
mkdir -p "$dir/tokens" "$dir/lib" "$dir/store"
ln -sf "$lib" "$dir/lib/libakisp11.so"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label signart --so-pin "$pin$pin" --pin "$pin" > /dev/null
printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$lib" > "$dir/pkcs11.cfg"
for spec in "$@"; do
  name=${spec%%:*}
  if [ "$spec" = "$name:plain" ]; then
    ext=(-addext "keyUsage=critical,keyEncipherment")
  else
    ext=(-addext "keyUsage=critical,digitalSignature,nonRepudiation" -addext "1.3.6.1.5.5.7.1.3=DER:300a3008060604008e460101")
  fi
  openssl req -x509 -newkey rsa:2048 -keyout "$dir/store/$name.key" -passout "pass:$pin" -out "$dir/$name.pem" \
    -days 365 -subj "/CN=$name/O=SignArt Test" "${ext[@]}" 2> /dev/null
  openssl x509 -in "$dir/$name.pem" -outform DER -out "$dir/store/$name.cer"
  openssl pkcs12 -export -in "$dir/$name.pem" -inkey "$dir/store/$name.key" -passin "pass:$pin" \
    -name "$name" -passout "pass:$pin" -out "$dir/$name.p12"
  keytool -importkeystore -noprompt -srckeystore "$dir/$name.p12" -srcstoretype PKCS12 -srcstorepass "$pin" \
    -destkeystore NONE -deststoretype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
    -providerArg "$dir/pkcs11.cfg" -deststorepass "$pin" > /dev/null 2>&1
done
