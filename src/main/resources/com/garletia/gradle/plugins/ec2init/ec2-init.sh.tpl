#!/bin/bash
# Run from the instance's user data: gives ${appName} its role, then runs the extra lines.
mkdir -p /etc/${appName}
echo "export ROLE_NAME=${roleName}" >> /etc/${appName}/${appName}.sh
${extraLines}
