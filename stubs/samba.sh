#!/usr/bin/env bash
# Stand-in for the file server of the File reader and sender: Debian's samba (smbd) on 127.0.0.1 only, with its own
# smb.conf in a state folder (not /etc), two shares on local folders and one user with a password.
#
#   stubs/samba.sh            installs samba when missing, (re)starts smbd; prints the shares
#   stubs/samba.sh stop       stops that smbd
#
# Environment: SMB_STATE (default /tmp/ifs-connect-smb) holds smb.conf, the pid/lock/log files and the share folders
# $SMB_STATE/in and $SMB_STATE/out (shares "in" and "out"); SMB_USER/SMB_PASSWORD (default ifsconnect/Connect1)
# is a system user (no login) and a samba user. smbd needs root (port 445).
set -euo pipefail
STATE=${SMB_STATE:-/tmp/ifs-connect-smb}
USER_NAME=${SMB_USER:-ifsconnect}
PASSWORD=${SMB_PASSWORD:-Connect1}
CONF=$STATE/smb.conf

stop()
{
   local pid
   pid=$(cat "$STATE/run/smbd.pid" 2>/dev/null || true)
   if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
   fi
}

if [ "${1:-}" = stop ]; then
   stop
   exit 0
fi

if ! command -v smbd >/dev/null || ! command -v smbpasswd >/dev/null; then
   apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y samba
fi

mkdir -p "$STATE"/{run,lock,state,cache,private,log,in,out}
id "$USER_NAME" >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin "$USER_NAME"
chown "$USER_NAME" "$STATE/in" "$STATE/out"

cat > "$CONF" <<EOF
[global]
   interfaces = lo
   bind interfaces only = yes
   smb ports = 445
   server min protocol = SMB2_02
   workgroup = WORKGROUP
   security = user
   map to guest = never
   pid directory = $STATE/run
   lock directory = $STATE/lock
   state directory = $STATE/state
   cache directory = $STATE/cache
   private dir = $STATE/private
   ncalrpc dir = $STATE/run/ncalrpc
   log file = $STATE/log/smbd.log
   max log size = 1000
   disable spoolss = yes
   load printers = no
   printcap name = /dev/null
   server role = standalone server
   server services = -nbt

[in]
   path = $STATE/in
   read only = no
   valid users = $USER_NAME

[out]
   path = $STATE/out
   read only = no
   valid users = $USER_NAME
EOF

printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | smbpasswd -c "$CONF" -s -a "$USER_NAME" >/dev/null
stop
smbd -D -s "$CONF"
for _ in $(seq 50); do
   if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
      echo "smbd on 127.0.0.1:445: //127.0.0.1/in -> $STATE/in, //127.0.0.1/out -> $STATE/out (user $USER_NAME)"
      exit 0
   fi
   sleep 0.2
done
echo "smbd did not start, see $STATE/log/smbd.log" >&2
exit 1
