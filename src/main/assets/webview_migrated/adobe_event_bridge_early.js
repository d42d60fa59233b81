/*
 * Injected into migrated HTML content when the page starts loading, before its own scripts run:
 * touches are reported to _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, deltaX, deltaY,
 * consumed) from the first touch on, so swipes between articles work while the page still loads.
 * adobe_event_bridge.js, injected after load, finds the bridge installed and leaves it.
 */
(function () {
    var overlay = window._adobedps_native_overlay;
    if (!overlay || window._adobedps_eventBridgeInstalled) {
        return;
    }
    window._adobedps_eventBridgeInstalled = true;

    var lastX = 0;
    var lastY = 0;

    function report(event) {
        var touch = (event.changedTouches && event.changedTouches[0]) || (event.touches && event.touches[0]);
        var x = touch ? touch.screenX : lastX;
        var y = touch ? touch.screenY : lastY;
        var dx = event.type === 'touchstart' ? 0 : Math.round(x - lastX);
        var dy = event.type === 'touchstart' ? 0 : Math.round(y - lastY);
        lastX = x;
        lastY = y;
        var consumed = !!event.defaultPrevented;
        if (!consumed && event.type === 'touchmove' && window._adobedps_walkDomElements) {
            consumed = window._adobedps_walkDomElements(event.target, dx, dy);
        }
        overlay.jsEvent(event.type, Math.round(window.pageXOffset), Math.round(window.pageYOffset), dx, dy, consumed);
    }

    // on the window, in the bubbling phase: the page's handlers have run by then
    var types = ['touchstart', 'touchmove', 'touchend', 'touchcancel'];
    for (var i = 0; i < types.length; i++) {
        window.addEventListener(types[i], report, false);
    }
})();
