cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [
    {
        "id": "cqm-context.CQMContext",
        "file": "plugins/cqm-context/www/CQMContext.js",
        "pluginId": "cqm-context",
        "clobbers": [
            "CQMContext"
        ]
    },
    {
        "id": "cqm-entitlement.CQMEntitlement",
        "file": "plugins/cqm-entitlement/www/CQMEntitlement.js",
        "pluginId": "cqm-entitlement",
        "clobbers": [
            "CQMEntitlement"
        ]
    },
    {
        "id": "cqm-user.CQMUser",
        "file": "plugins/cqm-user/www/CQMUser.js",
        "pluginId": "cqm-user",
        "clobbers": [
            "CQMUser"
        ]
    },
    {
        "id": "cqm-application.CQMApplication",
        "file": "plugins/cqm-application/www/CQMApplication.js",
        "pluginId": "cqm-application",
        "clobbers": [
            "CQMApplication"
        ]
    },
    {
        "id": "cqm-device.CQMDevice",
        "file": "plugins/cqm-device/www/CQMDevice.js",
        "pluginId": "cqm-device",
        "clobbers": [
            "CQMDevice"
        ]
    }
];
module.exports.metadata = {
    "cqm-context": "1.0.0",
    "cqm-entitlement": "1.0.0",
    "cqm-user": "1.0.0",
    "cqm-application": "1.0.0",
    "cqm-device": "1.0.0"
};
});
