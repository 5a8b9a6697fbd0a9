description "${appName}"

start on runlevel [2345]
stop on runlevel [!2345]

respawn

setuid ${runAsUser}

${command}
