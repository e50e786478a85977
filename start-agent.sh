#!/bin/bash
# Builds the agent, lays out a Tomcat 6.0.53 CATALINA_BASE from the Maven Central jars, deploys the
# agent as webapps/agent, makes its keystore and truststore if missing, and starts Tomcat through
# bin/catalina.sh, the script the agent's JVM restart uses too.
# Usage: ./start-agent.sh [CATALINA_BASE]   (default: ./tomcat-base)
set -e
cd "$(dirname "$0")"
mkdir -p "${1:-tomcat-base}"
BASE=$(cd "${1:-tomcat-base}" && pwd)

mvn -B -q -DskipTests package

if [ ! -f "$BASE/lib/catalina.jar" ]; then
  mvn -B -q dependency:copy-dependencies -DincludeScope=provided -DexcludeArtifactIds=ecj \
    -Dmdep.stripVersion=true -DoutputDirectory="$BASE/lib"
  mvn -B -q dependency:copy -Dartifact=org.eclipse.jdt:ecj:3.26.0 -DoutputDirectory="$BASE/lib"
fi
mkdir -p "$BASE/bin" "$BASE/conf" "$BASE/logs" "$BASE/temp" "$BASE/webapps" "$BASE/work"
[ -f "$BASE/conf/server.xml" ] || cat > "$BASE/conf/server.xml" <<'XML'
<Server port="8005" shutdown="SHUTDOWN">
  <Listener className="org.apache.catalina.core.JasperListener"/>
  <Service name="Catalina">
    <Connector port="8080" address="127.0.0.1" protocol="HTTP/1.1" connectionTimeout="20000" redirectPort="8443"/>
    <Engine name="Catalina" defaultHost="localhost">
      <Host name="localhost" appBase="webapps" unpackWARs="true" autoDeploy="true"/>
    </Engine>
  </Service>
</Server>
XML
[ -f "$BASE/conf/web.xml" ] || cat > "$BASE/conf/web.xml" <<'XML'
<web-app xmlns="http://java.sun.com/xml/ns/javaee" version="2.5">
  <servlet>
    <servlet-name>default</servlet-name>
    <servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>
    <init-param><param-name>listings</param-name><param-value>false</param-value></init-param>
    <load-on-startup>1</load-on-startup>
  </servlet>
  <servlet>
    <servlet-name>jsp</servlet-name>
    <servlet-class>org.apache.jasper.servlet.JspServlet</servlet-class>
    <load-on-startup>3</load-on-startup>
  </servlet>
  <servlet-mapping><servlet-name>default</servlet-name><url-pattern>/</url-pattern></servlet-mapping>
  <servlet-mapping><servlet-name>jsp</servlet-name><url-pattern>*.jsp</url-pattern></servlet-mapping>
  <servlet-mapping><servlet-name>jsp</servlet-name><url-pattern>*.jspx</url-pattern></servlet-mapping>
  <session-config><session-timeout>30</session-timeout></session-config>
  <welcome-file-list><welcome-file>index.html</welcome-file><welcome-file>index.jsp</welcome-file></welcome-file-list>
</web-app>
XML
cp src/main/webapp/WEB-INF/catalina.sh "$BASE/bin/catalina.sh"
chmod +x "$BASE/bin/catalina.sh"

# Deploy; a pairing recorded in the deployed agent.properties is kept.
AGENT="$BASE/webapps/agent"
mkdir -p "$AGENT/WEB-INF"
[ -f "$AGENT/WEB-INF/agent.properties" ] && cp "$AGENT/WEB-INF/agent.properties" "$BASE/temp/agent.properties.kept"
WAR="$PWD/target/agent.war"
(cd "$AGENT" && jar xf "$WAR")
[ -f "$BASE/temp/agent.properties.kept" ] && mv "$BASE/temp/agent.properties.kept" "$AGENT/WEB-INF/agent.properties"
if [ ! -f "$AGENT/WEB-INF/agent.keystore" ]; then
  keytool -genkeypair -storetype JKS -keystore "$AGENT/WEB-INF/agent.keystore" -alias tcat-agent -keyalg RSA \
    -validity 3650 -dname "CN=localhost" -storepass '<keystore-password>' -keypass '<keystore-password>'
fi
if [ ! -f "$AGENT/WEB-INF/agent.truststore" ]; then
  # An empty truststore: import each console's certificate into it (see README).
  TRUSTPASS=$(sed -n 's/^trustStorePassword=//p' "$AGENT/WEB-INF/agent.properties")
  keytool -genkeypair -storetype JKS -keystore "$AGENT/WEB-INF/agent.truststore" -alias empty -keyalg RSA \
    -dname "CN=empty" -storepass "$TRUSTPASS" -keypass "$TRUSTPASS"
  keytool -delete -storetype JKS -keystore "$AGENT/WEB-INF/agent.truststore" -alias empty -storepass "$TRUSTPASS"
fi

export CATALINA_HOME="$BASE" CATALINA_BASE="$BASE"
# Tomcat 6 clears a stopped application's references by reflection into the JDK: JDK 9+ must open them.
export JAVA_OPTS="$JAVA_OPTS -Dtcat.discovery.address=127.0.0.1 --add-opens=java.base/java.lang=ALL-UNNAMED \
  --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED"
"$BASE/bin/catalina.sh" start
