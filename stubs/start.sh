#!/usr/bin/env bash
# Starts the app with the account-web stand-in serving the sample bundle in stubs/sample, then stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8099}
site=$(mktemp -d)
mkdir -p "$site/download"
cp stubs/sample/version.json "$site/download/"
tar -cf "$site/download/dist.tar" -C stubs/sample dist
java stubs/AccountWebServer.java "$site" "$port" &
server=$!
trap 'kill $server; rm -rf "$site"' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.5; done
mvn -B -q test -Dtest=AppLauncher -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port"
