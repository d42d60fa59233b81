/*
 * Injected after load, with adobe_event_bridge.js: window._adobedps_walkDomElements(element, dx, dy)
 * walks from the touched element up to the page's body and tells whether one of the elements on the
 * way can still scroll by the finger's move (dx, dy: the finger's move since the last touch point).
 * A touch move such an element takes is reported to the viewer as consumed, so the viewer does not
 * turn it into a page swipe.
 */
(function () {
    function canScroll(element, dx, dy) {
        var style = window.getComputedStyle(element);
        if (Math.abs(dx) > Math.abs(dy)) {
            if (!/(auto|scroll)/.test(style.overflowX) || element.scrollWidth <= element.clientWidth) {
                return false;
            }
            // a finger moving left scrolls towards the right edge
            return dx < 0 ? element.scrollLeft + element.clientWidth < element.scrollWidth : element.scrollLeft > 0;
        }
        if (!/(auto|scroll)/.test(style.overflowY) || element.scrollHeight <= element.clientHeight) {
            return false;
        }
        return dy < 0 ? element.scrollTop + element.clientHeight < element.scrollHeight : element.scrollTop > 0;
    }

    window._adobedps_walkDomElements = function (element, dx, dy) {
        while (element && element.nodeType === 1 && element !== document.body && element !== document.documentElement) {
            if (canScroll(element, dx, dy)) {
                return true;
            }
            element = element.parentNode;
        }
        return false;
    };
})();
