@echo off
rem Stops the installed Windows service (Java Service Wrapper).
"%~dp0wrapper.exe" -p "%~dp0wrapper.conf"
