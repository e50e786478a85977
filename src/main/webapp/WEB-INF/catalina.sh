#!/bin/sh
# Starts and stops the Tomcat of CATALINA_BASE: catalina.sh start | stop | run
# The Tomcat jars are in $CATALINA_HOME/lib. The environment the agent saved in
# conf/tcat-env.conf is read first, so a restart comes back with it.

[ -n "$CATALINA_BASE" ] || CATALINA_BASE=$(cd "$(dirname "$0")/.." && pwd)
if [ -r "$CATALINA_BASE/conf/tcat-env.conf" ]; then
  set -a
  . "$CATALINA_BASE/conf/tcat-env.conf"
  set +a
fi
[ -n "$CATALINA_HOME" ] || CATALINA_HOME=$CATALINA_BASE
[ -n "$CATALINA_PID" ] || CATALINA_PID=$CATALINA_BASE/logs/catalina.pid
export CATALINA_HOME CATALINA_BASE

JAVA=java
if [ -n "$JAVA_HOME" ]; then JAVA=$JAVA_HOME/bin/java; elif [ -n "$JRE_HOME" ]; then JAVA=$JRE_HOME/bin/java; fi

mkdir -p "$CATALINA_BASE/logs" "$CATALINA_BASE/temp"
bootstrap() {
  "$JAVA" $JAVA_OPTS $CATALINA_OPTS -cp "$CATALINA_HOME/lib/*" \
    -Dcatalina.home="$CATALINA_HOME" -Dcatalina.base="$CATALINA_BASE" \
    -Djava.io.tmpdir="$CATALINA_BASE/temp" org.apache.catalina.startup.Bootstrap "$@"
}

case "$1" in
  start)
    bootstrap start >> "$CATALINA_BASE/logs/catalina.out" 2>&1 &
    echo $! > "$CATALINA_PID"
    echo "Tomcat started, pid $!"
    ;;
  run)
    bootstrap start
    ;;
  stop)
    bootstrap stop
    if [ -f "$CATALINA_PID" ]; then
      pid=$(cat "$CATALINA_PID")
      i=0
      while kill -0 "$pid" 2>/dev/null && [ $i -lt 30 ]; do sleep 1; i=$((i + 1)); done
      kill -9 "$pid" 2>/dev/null
      rm -f "$CATALINA_PID"
    fi
    ;;
  *)
    echo "Usage: catalina.sh start|stop|run"
    exit 1
    ;;
esac
