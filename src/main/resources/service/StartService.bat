@echo off
rem Starts the installed Windows service (Java Service Wrapper).
"%~dp0wrapper.exe" -t "%~dp0wrapper.conf"
