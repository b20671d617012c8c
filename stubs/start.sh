#!/usr/bin/env bash
# Starts the program hosted, as the README says: builds, lays out the working folder run/ (settings and data files), starts the
# stand-ins (hub, TIL modem daemon, IPC test servers, app catalog, account server, Google, Facebook, MMSC, IM transport,
# keys and audio, Yahoo, LinkedIn, radicale for CalDAV, mail servers, Exchange ActiveSync, backup server), then ServiceBoot. Ctrl-C ends them all.
# With DBUS=1 the TIL link goes over a private dbus-daemon (the D-Bus switch /etc/.pmipc-dbus is made, and removed at the end).
set -eu
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p run /etc/messagingrouter
cp -r 025_messagingrouter/conf/messagingrouter/. /etc/messagingrouter/
cp 034_telephony/conf/palm-build-info /etc/
cp 034_telephony/conf/*.conf run/
cp 034_telephony/conf/telephony.properties /tmp/
cp -r 010_customization/conf/Customization run/
cd run
CP=../target/classes:$(cat ../target/cp.txt)
[ -f CarrierNetworkSettings/CarrierNetworkSettings.db3 ] || java -cp "$CP" stubs.sqlite.SqlScript ../011_carriernetworksettings/conf/CarrierNetworkSettings.sql CarrierNetworkSettings/CarrierNetworkSettings.db3
# the default database: DefaultDBBuilder writes PalmDatabase.db3 in its working folder; the program starts on a copy of it
[ -f dbdata/PalmDatabase.db3 ] || { java -Dhosted=true -cp "$CP" builder.DefaultDBBuilder && mkdir -p dbdata && cp PalmDatabase.db3 dbdata/; }
trap 'kill 0' EXIT
if [ "${DBUS:-0}" = 1 ]; then
	export DBUS_SESSION_BUS_ADDRESS=$(dbus-daemon --session --fork --print-address=1)
	touch /etc/.pmipc-dbus
	echo "$DBUS_SESSION_BUS_ADDRESS" > dbus-address
	trap 'rm -f /etc/.pmipc-dbus; kill 0' EXIT
fi
java -cp "$CP" stubs.hub.Hub & sleep 1
java -cp "$CP" stubs.til.TilStandIn < /dev/null &
java -cp "$CP" stubs.til.IpcTestServers &
java -cp "$CP" stubs.appcatalog.AppCatalogServer &
java -cp "$CP" stubs.accountserver.AccountServer &
java -cp "$CP" -Dbackupserver.accountserver=https://127.0.0.1:7490/palmcsext/services/deviceJ/ -Djavax.net.ssl.trustStore=accountserver.p12 -Djavax.net.ssl.trustStorePassword=changeit stubs.backup.BackupServer &
java -cp "$CP" stubs.google.GoogleStandIn &
java -cp "$CP" stubs.facebook.FacebookStandIn &
java -cp "$CP" stubs.mmsc.MmscStandIn &
java -cp "$CP" stubs.imtransport.ImTransportStandIn &
java -cp "$CP" stubs.keys.KeysStandIn &
java -cp "$CP" stubs.yahoo.YahooStandIn &
java -cp "$CP" stubs.linkedin.LinkedInStandIn &
java -cp "$CP" stubs.mail.MailServersStandIn 3143 3110 3025 alice@example.com secret 143 587 &
java -cp "$CP" stubs.eas.EasStandIn 7497 user@example.com password &
# Debian's radicale: the CalDAV server of the Yahoo calendar, with the Yahoo user's calendar home
mkdir -p radicale
printf '[server]\nhosts = 127.0.0.1:5232\n[auth]\ntype = none\n[rights]\ntype = from_file\nfile = %s/radicale/rights\n[storage]\nfilesystem_folder = %s/radicale/collections\n' "$PWD" "$PWD" > radicale/config
printf '[all]\nuser: .*\ncollection: .*\npermissions: RrWw\n' > radicale/rights
radicale --config "$PWD/radicale/config" &
sleep 2
for p in /dav/ /dav/user/ /dav/user/Calendar/; do curl -s -X MKCOL http://127.0.0.1:5232$p > /dev/null; done
curl -s -X MKCALENDAR http://127.0.0.1:5232/dav/user/Calendar/Work/ > /dev/null
java @../stubs/hosted.args -cp "$CP" com.belraria.serviceboot.ServiceBoot
