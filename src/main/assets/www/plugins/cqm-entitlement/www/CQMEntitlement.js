cordova.define("cqm-entitlement.CQMEntitlement", function (require, exports, module) {
    // Offers and purchases for a collection.
    var exec = require('cordova/exec');

    function call(action, args, success, error) {
        exec(success, error, 'CQMEntitlement', action, args);
    }

    module.exports = {
        getOffers: function (collectionName, success, error) {
            call('getOffers', [collectionName], success, error);
        },
        purchaseOffer: function (productId, success, error) {
            call('purchaseOffer', [productId], success, error);
        },
        restorePurchases: function (success, error) {
            call('restorePurchases', [], success, error);
        },
        getSubscriptionInfo: function (success, error) {
            call('getSubscriptionInfo', [], success, error);
        }
    };
});
