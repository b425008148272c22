#!/bin/bash
# Starts the push component under the launcher with the stand-ins of APNs (production and sandbox),
# FCM HTTP v1 and FCM XMPP, feeds it push-stanzas.xml and prints what the stand-ins received.
set -e
cd "$(dirname "$0")/../.."
work=target/example
mkdir -p $work
mvn -B -q -pl push -am install -DskipTests
mvn -B -q -pl push dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="push/target/classes:$(cat push/target/classpath.txt)"
[ -f $work/standin.p12 ] || keytool -genkeypair -alias standin -keyalg RSA -validity 365 -dname CN=localhost \
	-ext SAN=dns:localhost -keystore $work/standin.p12 -storetype PKCS12 -storepass secret > /dev/null 2>&1
[ -f $work/key.p8 ] || openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out $work/key.p8 2> /dev/null
[ -f $work/account.key ] || openssl genpkey -algorithm RSA -out $work/account.key 2> /dev/null
key=$(awk '{printf "%s\\n", $0}' $work/account.key)
echo "{\"type\": \"service_account\", \"project_id\": \"example-project\", \"private_key\": \"$key\", \"client_email\": \"push@example-project.iam.gserviceaccount.com\", \"token_uri\": \"http://localhost:8445/token\"}" > $work/account.json
account=$(sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' $work/account.json)

java -cp "$cp" standin.ApnsStandIn 8443 $work/standin.p12 secret production > $work/apns-production.log 2>&1 &
java -cp "$cp" standin.ApnsStandIn 8444 $work/standin.p12 secret sandbox > $work/apns-sandbox.log 2>&1 &
java -cp "$cp" standin.FcmStandIn 8445 $work/account.json > $work/fcm.log 2>&1 &
java -cp "$cp" standin.FcmXmppStandIn 5235 $work/standin.p12 secret 123456789 example-server-key > $work/fcm-xmpp.log 2>&1 &
trap 'kill $(jobs -p) 2> /dev/null' EXIT
sleep 2

coproc LAUNCHER { java -Djavax.net.ssl.trustStore=$work/standin.p12 -Djavax.net.ssl.trustStorePassword=secret \
	-Dapns-hosts=https://localhost:8443,https://localhost:8444 -Dfcm-xmpp-address=localhost:5235,localhost:5236 \
	-cp "$cp" telnolor.launcher.Launcher push/example/push.properties 2>&1; }
node=""
sleep 3
while IFS= read -r stanza; do
	case "$stanza" in '' | '#'*) continue ;; esac
	stanza=${stanza//\{node\}/$node}
	stanza=${stanza//\{account\}/$account}
	id=$(echo "$stanza" | sed -E 's/^<iq[^>]* id="([^"]+)".*/\1/')
	echo "$stanza" >&"${LAUNCHER[1]}"
	# prints what the component writes, up to the answer to this stanza
	while IFS= read -r -t 30 line <&"${LAUNCHER[0]}"; do
		echo "$line"
		found=$(echo "$line" | sed -nE 's/.*var="node" label="Node"><value>([^<]+)<.*/\1/p')
		[ -z "$found" ] || node=$found
		case "$line" in *" id=\"$id\""*) break ;; esac
	done
done < push/example/push-stanzas.xml
eval "exec ${LAUNCHER[1]}>&-"
cat <&"${LAUNCHER[0]}"
for log in apns-production apns-sandbox fcm fcm-xmpp; do
	echo "--- $log stand-in"
	cat $work/$log.log
done
