#!/usr/bin/env bash
# Runs a command with the backend replacement (stubs/backend/backend.py, written for this project
# because the app's real server can't be had here; it keeps its state in memory) running on
# 127.0.0.1:80 and, for https, 127.0.0.1:443, then stops the server. The backend appends each
# push_set.php call to target/backend/push_set.log (emptied at start), where the tests read it.
# Usage: bash stubs/with-backend.sh CMD ARGS...
# Exits with the command's status; non-zero if the backend does not come up within 10 s.
set -u
cd "$(dirname "${BASH_SOURCE[0]}")/.." || exit 1
[ $# -gt 0 ] || { echo "usage: bash stubs/with-backend.sh CMD ARGS..." >&2; exit 2; }

listening() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
port_open() { listening 80 && listening 443; }
for port in 80 443; do
    if listening "$port"; then
        echo "with-backend: 127.0.0.1:$port is already in use; not starting the backend" >&2
        exit 1
    fi
done

log=$(mktemp)
python3 stubs/backend/backend.py --push-log target/backend/push_set.log 2>"$log" &
pid=$!
stop() {
    kill "$pid" 2>/dev/null && wait "$pid" 2>/dev/null
    rm -f "$log"
}
trap stop EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

for _ in $(seq 100); do
    port_open && break
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "with-backend: the backend exited at start:" >&2; cat "$log" >&2; exit 1
    fi
    sleep 0.1
done
if ! port_open; then
    echo "with-backend: the backend did not accept connections on 127.0.0.1:80 and 443 within 10 s:" >&2
    cat "$log" >&2; exit 1
fi

"$@"
