@echo off
rem Restarts the Tomcat at C:\TcatServer6 (the agent writes its catalina.base here when it unpacks this file).
rem   tcat6.bat restart <service name>   restarts that Windows service
rem   tcat6.bat restart [pid]            waits for the JVM (pid given, or read from conf\pid.txt) to end, then starts it again
set CATALINA_BASE=C:\TcatServer6
if not "%1"=="restart" goto usage
set ARG=%2
if "%ARG%"=="" goto shell
echo %ARG%| findstr /r "^[0-9][0-9]*$" >nul
if errorlevel 1 goto service
:shell
if "%ARG%"=="" set /p ARG=<"%CATALINA_BASE%\conf\pid.txt"
:wait
tasklist /nh /fi "pid eq %ARG%" | find "%ARG%" >nul
if errorlevel 1 goto start
ping -n 2 127.0.0.1 >nul
goto wait
:start
rem conf\tcat-env.conf holds the saved environment as "set NAME=value" lines
if exist "%CATALINA_BASE%\conf\tcat-env.conf" for /f "usebackq delims=" %%L in ("%CATALINA_BASE%\conf\tcat-env.conf") do %%L
start "Tomcat" "%CATALINA_BASE%\bin\catalina.bat" start
goto end
:service
net stop "%ARG%"
net start "%ARG%"
goto end
:usage
echo Usage: tcat6.bat restart [service name ^| pid]
:end
