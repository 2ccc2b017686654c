#!/usr/bin/env bash
# Starts LynkStore Installer here, with its stand-ins, inside network namespaces of its own (run as
# root), so that the program's vehicle search probes only a private network and never this
# machine's. One namespace holds the program and the account and catalog stand-in (on its
# loopback), the other the vehicle stand-in; a veth pair joins them on 10.77.<n>.0/24. The program
# is unchanged: it searches the network it finds. On exit it stops what it started and deletes the
# namespaces.
#
#   stubs/start.sh [CAR_HOST]   host number of the car on the /24: 1 (default) is the gateway,
#                               2-64 a network device, e.g. 200 only the subnet scan finds, none: no car
# Settings (environment): VIN (empty: the car has none), VIN_PLACE (property|setting|dump),
# CAR_USER (10), STORE_USERS (comma list, 11: the passenger has the store), PAIR_CODE (123456),
# TOKEN_LIFETIME (seconds, 3600), USERS ("name:password ..."), DISPLAY (the caller's X display).
# The account stand-in keeps its users' ids, sessions and bound VINs in ~/.lynkstore-standin/account.json,
# which outlives the run, as the program's stored session does.
set -euo pipefail

car_host=${1:-1}
vin=${VIN-L6T78F4E5NK123456}
vin_place=${VIN_PLACE:-property}
car_user=${CAR_USER:-10}
store_users=${STORE_USERS:-11}
pair_code=${PAIR_CODE:-123456}
token_lifetime=${TOKEN_LIFETIME:-3600}
users=${USERS:-driver@example.com:secret-1 passenger@example.com:secret-2}
anon_key=stand-in-anon-key
account_port=8787
account_state=$HOME/.lynkstore-standin/account.json

cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"

work=$(mktemp -d /tmp/lynkstore-run.XXXXXX)
app_ns=lynk-app-$$
car_ns=lynk-car-$$
net=10.77.$(( $$ % 200 + 20 ))
pids=()

cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
    wait 2>/dev/null || true
    ip netns del "$app_ns" 2>/dev/null || true
    ip netns del "$car_ns" 2>/dev/null || true
    echo "Stopped. Logs are in $work"
}
trap cleanup EXIT

# The store APK: a zip whose AndroidManifest.xml is plain-text XML, as the stand-ins read it.
mkdir -p "$work/apk-src" "$work/apk" "$work/car"
cat > "$work/apk-src/AndroidManifest.xml" <<'XML'
<manifest package="store.stefano.appstore" android:versionCode="12" android:versionName="1.2.0">
  <uses-permission android:name="android.permission.INTERNET"/>
  <uses-permission android:name="android.permission.QUERY_ALL_PACKAGES"/>
  <uses-permission android:name="android.permission.REQUEST_INSTALL_PACKAGES"/>
  <uses-permission android:name="android.permission.INTERACT_ACROSS_USERS"/>
  <uses-permission android:name="android.permission.INTERACT_ACROSS_USERS_FULL"/>
  <application><activity android:name=".LoginActivity"/></application>
</manifest>
XML
head -c 3000000 /dev/urandom > "$work/apk-src/classes.dex"
jar --create --no-manifest --file "$work/apk/lynkstore-1.2.0.apk" -C "$work/apk-src" .

ip netns add "$app_ns"
ip netns add "$car_ns"
ip link add "lka$$" type veth peer name "lkc$$"
ip link set "lka$$" netns "$app_ns"
ip link set "lkc$$" netns "$car_ns"
ip -n "$app_ns" addr add "$net.100/24" dev "lka$$"
ip -n "$app_ns" link set "lka$$" up
ip -n "$app_ns" link set lo up
ip -n "$car_ns" link set lo up
ip -n "$car_ns" link set "lkc$$" up
if [ "$car_host" != none ]; then
    ip -n "$car_ns" addr add "$net.$car_host/24" dev "lkc$$"
fi

user_args=()
for user in $users; do user_args+=(--user "$user"); done
ip netns exec "$app_ns" java -cp "$classpath" standin.AccountCatalogStandInKt --port "$account_port" \
    --anon-key "$anon_key" --token-lifetime "$token_lifetime" --apk-dir "$work/apk" "${user_args[@]}" \
    --state "$account_state" \
    > "$work/account.log" 2>&1 &
pids+=($!)

if [ "$car_host" != none ]; then
    ip netns exec "$car_ns" java -cp "$classpath" standin.VehicleStandInKt --host 0.0.0.0 --port 5555 \
        --pair-port 37000 --pair-code "$pair_code" --vin "$vin" --vin-place "$vin_place" --user "$car_user" \
        --store-users "$store_users" --root "$work/car" > "$work/car.log" 2>&1 &
    pids+=($!)
fi

# Both stand-ins listen before the program's search at start.
for _ in $(seq 50); do
    ready=1
    ip netns exec "$app_ns" bash -c "exec 3<>/dev/tcp/127.0.0.1/$account_port" 2>/dev/null || ready=0
    if [ "$car_host" != none ]; then
        ip netns exec "$car_ns" bash -c "exec 3<>/dev/tcp/127.0.0.1/5555" 2>/dev/null || ready=0
    fi
    [ "$ready" = 1 ] && break
    sleep 0.2
done

echo "Program at $net.100, car at host $car_host of $net.0/24 (pairing port 37000, code $pair_code); logs in $work"
ip netns exec "$app_ns" env DISPLAY="${DISPLAY:-:0}" java \
    -Dsupabase.url="http://127.0.0.1:$account_port" -Dsupabase.anon.key="$anon_key" \
    -Dstore.api.url="http://127.0.0.1:$account_port" \
    -cp "$classpath" store.stefano.lynkinstaller.MainKt > "$work/app.log" 2>&1 &
pids+=($!)
wait "${pids[-1]}" || true
