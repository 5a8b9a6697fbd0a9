const greeting = require('./src/lib/greeting');
console.log(greeting('node-service'));
