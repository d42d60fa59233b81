/*
 * cordova.js: the page side of the web view's plug-in bridge.
 *
 * - cordova.define(id, factory) / cordova.require(id): a small module registry, as the plug-in files
 *   and cordova_plugins.js use it (factory(require, exports, module)).
 * - cordova.exec(success, fail, service, action, args) (also require('cordova/exec')): calls the
 *   native plug-in named service (a <feature> of res/xml/config.xml) through the bridge object
 *   _cordovaNative.exec(service, action, callbackId, JSON.stringify(args)).
 * - cordova.callbackFromNative(callbackId, isSuccess, status, args, keepCallback): the web view
 *   calls this with each result; args is the array of values handed to the callback.
 * - On load, cordova_plugins.js (beside this file) and the plug-in files it lists are loaded; each
 *   module is set on the window under its "clobbers" names, then "deviceready" fires on document.
 */
(function () {
    if (window.cordova && window.cordova.exec) {
        return;
    }

    var modules = {};

    function define(id, factory) {
        if (!modules[id]) {
            modules[id] = { factory: factory, module: null };
        }
    }

    function require(id) {
        var entry = modules[id];
        if (!entry) {
            throw new Error('module ' + id + ' not found');
        }
        if (!entry.module) {
            entry.module = { id: id, exports: {} };
            entry.factory(require, entry.module.exports, entry.module);
        }
        return entry.module.exports;
    }

    var Status = {
        NO_RESULT: 0,
        OK: 1,
        CLASS_NOT_FOUND_EXCEPTION: 2,
        ILLEGAL_ACCESS_EXCEPTION: 3,
        INSTANTIATION_EXCEPTION: 4,
        MALFORMED_URL_EXCEPTION: 5,
        IO_EXCEPTION: 6,
        INVALID_ACTION: 7,
        JSON_EXCEPTION: 8,
        ERROR: 9
    };

    var cordova = {
        version: '6.2.3',
        platformId: 'android',
        callbackId: Math.floor(Math.random() * 2000000000),
        callbacks: {},
        callbackStatus: Status,
        define: define,
        require: require
    };

    function exec(success, fail, service, action, args) {
        var callbackId = service + cordova.callbackId++;
        if (typeof success === 'function' || typeof fail === 'function') {
            cordova.callbacks[callbackId] = { success: success, fail: fail };
        }
        try {
            window._cordovaNative.exec(service, action, callbackId, JSON.stringify(args || []));
        } catch (e) {
            delete cordova.callbacks[callbackId];
            if (typeof fail === 'function') {
                fail('bridge error: ' + e);
            }
        }
    }

    cordova.exec = exec;

    cordova.callbackFromNative = function (callbackId, isSuccess, status, args, keepCallback) {
        var callback = cordova.callbacks[callbackId];
        if (!callback) {
            return;
        }
        try {
            if (isSuccess && status === Status.OK) {
                if (typeof callback.success === 'function') {
                    callback.success.apply(null, args || []);
                }
            } else if (!isSuccess) {
                if (typeof callback.fail === 'function') {
                    callback.fail.apply(null, args || []);
                }
            }
        } finally {
            if (!keepCallback) {
                delete cordova.callbacks[callbackId];
            }
        }
    };

    define('cordova', function (require, exports, module) {
        module.exports = cordova;
    });
    define('cordova/exec', function (require, exports, module) {
        module.exports = exec;
    });

    window.cordova = cordova;

    // "deviceready" stays fired: a listener added later is called at once.
    var deviceReady = false;
    var addEventListener = document.addEventListener;
    document.addEventListener = function (type, listener, options) {
        if (type === 'deviceready' && deviceReady) {
            setTimeout(function () { listener.call(document, { type: 'deviceready' }); }, 0);
            return;
        }
        return addEventListener.call(document, type, listener, options);
    };

    function fireDeviceReady() {
        deviceReady = true;
        var event = document.createEvent('Events');
        event.initEvent('deviceready', false, false);
        document.dispatchEvent(event);
    }

    function clobber(path, value) {
        var parts = path.split('.');
        var target = window;
        for (var i = 0; i < parts.length - 1; i++) {
            target[parts[i]] = target[parts[i]] || {};
            target = target[parts[i]];
        }
        target[parts[parts.length - 1]] = value;
    }

    function basePath() {
        var scripts = document.getElementsByTagName('script');
        for (var i = scripts.length - 1; i >= 0; i--) {
            var src = scripts[i].src || '';
            var index = src.indexOf('cordova.js');
            if (index >= 0 && src.length - index === 'cordova.js'.length) {
                return src.substring(0, index);
            }
        }
        return '';
    }

    function loadScript(url, done) {
        var script = document.createElement('script');
        script.onload = function () { done(true); };
        script.onerror = function () { done(false); };
        script.src = url;
        (document.head || document.documentElement).appendChild(script);
    }

    function startPlugins(base) {
        var list = modules['cordova/plugin_list'] ? require('cordova/plugin_list') : [];
        var pending = list.length;
        if (pending === 0) {
            fireDeviceReady();
            return;
        }
        function finished() {
            pending--;
            if (pending > 0) {
                return;
            }
            for (var i = 0; i < list.length; i++) {
                var entry = list[i];
                if (!modules[entry.id]) {
                    continue;
                }
                var exported = require(entry.id);
                var names = entry.clobbers || [];
                for (var j = 0; j < names.length; j++) {
                    clobber(names[j], exported);
                }
            }
            fireDeviceReady();
        }
        for (var k = 0; k < list.length; k++) {
            loadScript(base + list[k].file, finished);
        }
    }

    var base = basePath();
    loadScript(base + 'cordova_plugins.js', function () {
        startPlugins(base);
    });
})();
