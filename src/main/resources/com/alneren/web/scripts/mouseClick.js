/*
 * Clicks an element (arguments[0]) with mouse events dispatched to it at its centre, for elements that another
 * element covers. Returns whether the element received the click (disabled controls receive none, as with a mouse).
 */
function click(element) {
    if (element.matches(':disabled')) {
        return false;
    }
    var received = false;
    var onClick = function () { received = true; };

    element.scrollIntoView({block: 'center', inline: 'center'});
    var rect = element.getBoundingClientRect();
    var init = {
        bubbles: true, cancelable: true, composed: true, view: window, button: 0,
        clientX: rect.left + rect.width / 2, clientY: rect.top + rect.height / 2
    };
    init.screenX = window.screenX + init.clientX;
    init.screenY = window.screenY + init.clientY;

    element.addEventListener('click', onClick, true);
    try {
        element.dispatchEvent(new PointerEvent('pointerdown', Object.assign({isPrimary: true, buttons: 1}, init)));
        element.dispatchEvent(new MouseEvent('mousedown', Object.assign({buttons: 1}, init)));
        if (typeof element.focus === 'function') {
            element.focus();
        }
        element.dispatchEvent(new PointerEvent('pointerup', Object.assign({isPrimary: true}, init)));
        element.dispatchEvent(new MouseEvent('mouseup', init));
        element.dispatchEvent(new MouseEvent('click', Object.assign({detail: 1}, init)));
    } finally {
        element.removeEventListener('click', onClick, true);
    }
    return received;
}

// return click(arguments[0]);
