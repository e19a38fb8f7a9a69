#!/bin/sh
# Starts S3Proxy (org.gaul:s3proxy, a test dependency) as a local stand-in for Cloudflare R2, with
# the settings of stubs/r2.properties and the bucket mc-server-backups stored under run/r2.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never dependency:build-classpath -DincludeScope=test -Dmdep.outputFile=target/r2-classpath.txt
mkdir -p run/r2/mc-server-backups
exec java -Dorg.slf4j.simpleLogger.cacheOutputStream=true -cp "$(cat target/r2-classpath.txt)" org.gaul.s3proxy.Main --properties stubs/r2.properties
