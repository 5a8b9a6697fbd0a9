module.exports = (name) => name + ' running';
