#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric. Installs aapt and the framework
# resources with apt-get when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res
fi
exec mvn -B -ntp test "$@"
