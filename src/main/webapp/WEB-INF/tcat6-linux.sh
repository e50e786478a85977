#!/bin/sh
# Init script of the Tomcat at CATALINA_BASE: tcat6 start | stop | restart | restartlegacy
# restart and restartlegacy run detached, so they outlive the JVM they stop (the agent calls them
# from inside that JVM).

[ -n "$CATALINA_BASE" ] || CATALINA_BASE="/opt/TcatServer6"
CATALINA_SH=$CATALINA_BASE/bin/catalina.sh

case "$1" in
  start|stop)
    "$CATALINA_SH" "$1"
    ;;
  restart|restartlegacy)
    nohup sh -c "sleep 1; \"$CATALINA_SH\" stop; \"$CATALINA_SH\" start" </dev/null >/dev/null 2>&1 &
    echo "Restarting the Tomcat at $CATALINA_BASE"
    ;;
  *)
    echo "Usage: $0 start|stop|restart|restartlegacy"
    exit 1
    ;;
esac
