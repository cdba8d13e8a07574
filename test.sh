#!/usr/bin/env bash
# Builds the app and runs its tests against the stand-in backend (stubs/Backend.java).
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64 PATH=/usr/lib/jvm/temurin-25-jdk-amd64/bin:$PATH
mkdir -p target/classes && cd target
# The AndroidX libraries, each fetched alone (Maven's own resolution of them fails), then unpacked.
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.9.0</version><configuration><outputDirectory>aar</outputDirectory><artifactItems>'
  sed -E 's/^([^:]+:[^:]+:[^:]+)$/\1:jar/; s#(.+):(.+):(.+):(.+)#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>#' ../android-libs.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > libs.xml
mvn -q -f libs.xml dependency:copy
for f in aar/*.aar; do [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"; done
if [ ! -f unpacked ]; then
  for j in aar/*.jar aar/*/classes.jar aar/*/libs/*.jar; do unzip -qo "$j" -d classes; done
  sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' aar/*/res/values*/*.xml
  touch unpacked
fi
# The app's resources with the libraries' merged in, and an R class for each that has one.
res=() pkgs=
for d in aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages "${pkgs#:}"
javac -nowarn --release 17 -d classes $(find gen -name R.java)
# The stand-in backend, on HTTPS with a self-signed certificate for the app's two hosts.
[ -f stub.p12 ] || keytool -genkeypair -keystore stub.p12 -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg RSA -dname CN=stub -validity 3650 -ext SAN=dns:login-service.example,dns:summary-api.example
coproc STUB { exec java ../stubs/Backend.java ../stubs/sample-data.txt stub.p12 changeit; }
trap "kill $STUB_PID" EXIT
read -r line <&"${STUB[0]}" && echo "$line"
cd .. && mvn -B test
