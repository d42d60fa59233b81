/*
 * Injected after every page load: links that would open a new window (window.open, target
 * "_blank" or "_new") are handed to the viewer through _adobedps_native_overlay.openInNewWindow,
 * which opens navto:// and goto:// links in the app and web links in the in-app browser.
 */
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedps_newWindowsInstalled) {
        return;
    }
    window._adobedps_newWindowsInstalled = true;

    function absolute(href) {
        var a = document.createElement('a');
        a.href = href;
        return a.href;
    }

    window.open = function (url) {
        if (url) {
            bridge.openInNewWindow(absolute(String(url)));
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        var element = event.target;
        while (element && element.nodeName !== 'A') {
            element = element.parentNode;
        }
        if (!element || !element.href) {
            return;
        }
        var target = (element.getAttribute('target') || '').toLowerCase();
        if (target === '_blank' || target === '_new') {
            event.preventDefault();
            bridge.openInNewWindow(element.href);
        }
    }, false);
})();
