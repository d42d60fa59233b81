cordova.define("cqm-context.CQMContext", function (require, exports, module) {
    // The content context of the web view: its entity, collection and neighbours, and the
    // entities of the publication. Each call answers through success(result) or error(code).
    var exec = require('cordova/exec');

    function call(action, args, success, error) {
        exec(success, error, 'CQMContext', action, args);
    }

    module.exports = {
        getInfo: function (success, error) {
            call('getInfo', [], success, error);
        },
        getEntity: function (entityName, entityType, forceUpdate, success, error) {
            call('getEntity', [entityName, entityType, !!forceUpdate], success, error);
        },
        getChildren: function (entityId, version, visibilityHash, success, error) {
            call('getChildren', [entityId, version, visibilityHash], success, error);
        },
        getNextPage: function (entityId, version, visibilityHash, success, error) {
            call('getNextPage', [entityId, version, visibilityHash], success, error);
        },
        getThumbnailImage: function (width, height, entityId, success, error) {
            call('getThumbnailImage', [width, height, entityId], success, error);
        },
        getBackgroundImage: function (width, height, entityId, success, error) {
            call('getBackgroundImage', [width, height, entityId], success, error);
        },
        getSocialSharingImage: function (width, height, entityId, success, error) {
            call('getSocialSharingImage', [width, height, entityId], success, error);
        },
        getEntitlementInfo: function (entities, success, error) {
            call('getEntitlementInfo', [entities], success, error);
        },
        getContentLocation: function (success, error) {
            call('getContentLocation', [], success, error);
        },
        getEntityStatus: function (entityName, entityType, success, error) {
            call('getEntityStatus', [entityName, entityType], success, error);
        },
        saveEntity: function (entityName, entityType, isSilent, success, error) {
            call('saveEntity', [entityName, entityType, !!isSilent], success, error);
        },
        archiveEntity: function (entityName, entityType, success, error) {
            call('archiveEntity', [entityName, entityType], success, error);
        },
        getSavedEntities: function (success, error) {
            call('getSavedEntities', [], success, error);
        }
    };
});
