#!/usr/bin/env bash
# Stand-in for sa_view_tools.sh, the view tool of the platform's web program (another program of the platform,
# not part of the loader), which PropertyDeletingTool calls to remove the dictionaries of deleted properties.
# The local environment puts it at $SENSORS_ANALYTICS_HOME/web/bin/sa_view_tools.sh. It changes nothing: it
# appends its arguments as one line to sa_view_tools.calls beside it and exits 0.
echo "$*" >>"$(dirname "$0")/sa_view_tools.calls"
