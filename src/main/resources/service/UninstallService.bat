@echo off
rem Removes the Windows service described by wrapper.conf (Java Service Wrapper).
"%~dp0wrapper.exe" -r "%~dp0wrapper.conf"
