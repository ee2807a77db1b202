@echo off
rem Runs the program in this console under the Java Service Wrapper, as the service would.
"%~dp0wrapper.exe" -c "%~dp0wrapper.conf"
