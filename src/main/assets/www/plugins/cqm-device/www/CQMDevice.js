cordova.define("cqm-device.CQMDevice", function (require, exports, module) {
    // The device's class: "Tablet" or "Phone".
    var exec = require('cordova/exec');

    module.exports = {
        getDeviceInfo: function (success, error) {
            exec(success, error, 'CQMDevice', 'getDeviceInfo', []);
        }
    };
});
