#!/bin/sh
#
# init.d script of a LiveView service, written by lv-util define-service.
# Copy it to /etc/init.d and register it with the system's service tools.
#
