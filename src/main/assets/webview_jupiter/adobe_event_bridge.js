/*
 * Injected after load into HTML articles: the page's side of the viewer's gesture and navigation
 * bridges.
 *
 * - Touches: each touchstart, touchmove, touchend and touchcancel is reported, after the page's own
 *   handlers ran, to _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, deltaX, deltaY,
 *   consumed). deltaX/deltaY are the finger's move since the last touch point; consumed is true when
 *   the page prevented the default action or an element under the finger can still scroll that way
 *   (window._adobedps_walkDomElements). The viewer then leaves the gesture to the page, or takes it
 *   as a swipe between articles.
 * - Navigation: adobeDPS.Gesture asks adobeDPSHTMLNative whether the viewer handles navigation and
 *   lets the page turn it off and on, give up the current gesture, or toggle the viewer's bars; the
 *   viewer echoes each change through adobeDPS.Gesture.navigationChangedSignal.dispatch(enabled).
 */
(function () {
    var overlay = window._adobedps_native_overlay;
    var html = window.adobeDPSHTMLNative;

    function Signal() {
        this.listeners = [];
    }
    Signal.prototype.add = function (listener) {
        if (this.listeners.indexOf(listener) < 0) {
            this.listeners.push(listener);
        }
    };
    Signal.prototype.remove = function (listener) {
        var index = this.listeners.indexOf(listener);
        if (index >= 0) {
            this.listeners.splice(index, 1);
        }
    };
    Signal.prototype.dispatch = function () {
        var listeners = this.listeners.slice();
        for (var i = 0; i < listeners.length; i++) {
            listeners[i].apply(null, arguments);
        }
    };

    var adobeDPS = window.adobeDPS = window.adobeDPS || {};
    if (!adobeDPS.Gesture) {
        adobeDPS.Gesture = {
            navigationChangedSignal: new Signal(),
            isViewerNavigationEnabled: function () {
                return html ? html.isViewerNavigationEnabled() : true;
            },
            setViewerNavigationEnabled: function (enabled) {
                return html ? html.setViewerNavigationEnabled(!!enabled) : false;
            },
            relinquishCurrentGesture: function () {
                return html ? html.relinquishCurrentGesture() : false;
            },
            toggleNavigationUI: function () {
                return html ? html.toggleNavigationUI() : false;
            }
        };
    }
    if (!adobeDPS.setApiVersion) {
        adobeDPS.setApiVersion = function (apiVersion, apiRevision) {
            return html ? html.onSetApiVersion(String(apiVersion), String(apiRevision)) : false;
        };
    }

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
