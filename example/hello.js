// Prints the sum of the numbers given as arguments.
var args = require('system').args.slice(1);
var sum = args.reduce(function (total, arg) { return total + Number(arg); }, 0);
console.log('sum of ' + args.join(' + ') + ' = ' + sum);
phantom.exit(0);
