cordova.define("cqm-application.CQMApplication", function (require, exports, module) {
    // The app: id, version, runtime version, publication features, push token.
    var exec = require('cordova/exec');

    function call(action, args, success, error) {
        exec(success, error, 'CQMApplication', action, args);
    }

    module.exports = {
        getApplicationInfo: function (success, error) {
            call('getApplicationInfo', [], success, error);
        },
        // success is called again on each change of the application's info.
        watchApplicationInfo: function (success, error) {
            call('watchApplicationInfo', [], success, error);
        }
    };
});
