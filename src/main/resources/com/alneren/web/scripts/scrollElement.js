/*
 * Scrolls by arguments[1], arguments[2] pixels the element arguments[0] or, like a mouse wheel over it, its nearest
 * ancestor that can scroll that way, or else the window.
 */
var element = arguments[0];
var dx = arguments[1];
var dy = arguments[2];

function canScroll(e) {
    var style = getComputedStyle(e);
    return (dx !== 0 && /auto|scroll/.test(style.overflowX) && e.scrollWidth > e.clientWidth) ||
        (dy !== 0 && /auto|scroll/.test(style.overflowY) && e.scrollHeight > e.clientHeight);
}

while (element && element !== document.scrollingElement && !canScroll(element)) {
    element = element.parentElement;
}
if (element && element !== document.scrollingElement) {
    element.scrollBy(dx, dy);
} else {
    window.scrollBy(dx, dy);
}
