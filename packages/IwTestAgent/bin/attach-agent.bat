@echo off
rem attach-agent.bat <java home> <process id> <no attach API>
rem Loads this package's jar as the code coverage agent into the running server process.
set "JAR=%~dp0..\code\jars\iw-test-agent.jar"
set "CLASSPATH=%JAR%"
if "%~3"=="true" set "CLASSPATH=%CLASSPATH%;%~1\lib\tools.jar"
"%~1\bin\java" -cp "%CLASSPATH%" iw.test.agent.cv.MyAttacher %2 "%JAR%" 2>&1
