
# The engine's server program runs the compiled project (lv-bin) in the background; its admin
# program asks the server to stop or tells whether it runs.
. "$sb_init_d_functions"

sbd="$streambase_home/bin/sbd"
sbadmin="$streambase_home/bin/sbadmin"
conf="$liveview_project/lv-bin/sbd.sbconf"
pidfile="/var/run/$service_name.pid"

start() {
    echo "Starting $service_description"
    if [ -n "$service_user" ]; then
        su -s /bin/sh "$service_user" -c "\"$sbd\" -b -f \"$conf\" -w \"$liveview_project\" QueryServer.sbapp"
    elif $supports_process_pidfile; then
        $start_process_prog -p "$pidfile" "$sbd" -b -f "$conf" -w "$liveview_project" QueryServer.sbapp
    else
        $start_process_prog "$sbd" -b -f "$conf" -w "$liveview_project" QueryServer.sbapp
    fi
}

case "$1" in
start)
    start
    ;;
stop)
    echo "Stopping $service_description"
    "$sbadmin" -p "$sbadmin_port" shutdown
    ;;
restart|force-reload)
    "$sbadmin" -p "$sbadmin_port" shutdown
    start
    ;;
status)
    "$sbadmin" -p "$sbadmin_port" status
    ;;
*)
    echo "Usage: $0 {start|stop|restart|force-reload|status}"
    exit 2
    ;;
esac
