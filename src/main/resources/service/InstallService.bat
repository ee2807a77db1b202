@echo off
rem Installs the Windows service described by wrapper.conf (Java Service Wrapper).
"%~dp0wrapper.exe" -i "%~dp0wrapper.conf"
