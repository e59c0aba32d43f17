#!/usr/bin/env bash
# Builds the SDK and runs its tests under Robolectric (extra arguments go to Maven, e.g. -Pexample).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mvn -B --no-transfer-progress test "$@"
