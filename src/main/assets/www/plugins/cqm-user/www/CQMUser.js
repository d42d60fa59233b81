cordova.define("cqm-user.CQMUser", function (require, exports, module) {
    // The signed-in user: its state, changes to it, sign in and sign out.
    var exec = require('cordova/exec');

    function call(action, args, success, error) {
        exec(success, error, 'CQMUser', action, args);
    }

    module.exports = {
        getUserInfo: function (success, error) {
            call('getUserInfo', [], success, error);
        },
        // success is called again on each change of the user's state.
        watchUserInfo: function (success, error) {
            call('watchUserInfo', [], success, error);
        },
        launchSignInUX: function (success, error) {
            call('launchSignInUX', [], success, error);
        },
        signOut: function (success, error) {
            call('signOut', [], success, error);
        }
    };
});
