/*
 * Dumps the element tree of the current document for the web preview (read by WebPreview).
 *
 * arguments[0], arguments[1]: page position of this document's viewport (0, 0 for the top window; for a frame, the
 * position of its content box, so that the dimensions of all elements are given in page coordinates).
 *
 *   dump       := element*
 *   element    := '\u0001' TAG DIMENSIONS? (ATTRIBUTE | TEXT)* ('<' element* '>')?
 *   DIMENSIONS := ('\u000F' + flags) x ',' y ',' width ',' height
 *   ATTRIBUTE  := '\u0002' name '=' value
 *   TEXT       := '\u0003' text of the element's own text nodes, white space collapsed
 *
 * TAG is the tag name in upper case. DIMENSIONS (whole pixels) is left out for elements without a layout box; its
 * flags are 1 visible, 2 enabled, 4 selected or checked, 8 scrollable. For an IFRAME or FRAME it gives the content
 * box (where the frame's viewport lies), and such an element has no children: WebPreview inserts the frame's own
 * dump after its attributes as '<' dump '>'. In names, values and texts the characters U+0000 to U+001F, '%', '<'
 * and '>' are written as '%' and two hex digits.
 */
var offsetX = arguments[0];
var offsetY = arguments[1];

function escapeText(text) {
    return text.replace(/[\u0000-\u001f%<>]/g, function (c) {
        return '%' + (c.charCodeAt(0) < 16 ? '0' : '') + c.charCodeAt(0).toString(16).toUpperCase();
    });
}

function isFrame(tag) {
    return tag === 'IFRAME' || tag === 'FRAME';
}

function isScrollable(e, style) {
    var viewport = e === document.scrollingElement;
    return ((viewport || /auto|scroll/.test(style.overflowX)) && e.scrollWidth > e.clientWidth) ||
        ((viewport || /auto|scroll/.test(style.overflowY)) && e.scrollHeight > e.clientHeight);
}

function dimensions(e, tag) {
    if (e.getClientRects().length === 0) {
        return '';
    }
    var style = getComputedStyle(e);
    var rect = e.getBoundingClientRect();
    var x = rect.left, y = rect.top, width = rect.width, height = rect.height;
    if (isFrame(tag)) {
        var left = parseFloat(style.paddingLeft) || 0, top = parseFloat(style.paddingTop) || 0;
        x += e.clientLeft + left;
        y += e.clientTop + top;
        width = Math.max(e.clientWidth - left - (parseFloat(style.paddingRight) || 0), 0);
        height = Math.max(e.clientHeight - top - (parseFloat(style.paddingBottom) || 0), 0);
    }
    var flags = (style.visibility === 'visible' && width > 0 && height > 0 ? 1 : 0) |
        (e.matches(':disabled') ? 0 : 2) |
        (e.matches(':checked') ? 4 : 0) |
        (isScrollable(e, style) ? 8 : 0);
    return String.fromCharCode(0x0F + flags) +
        Math.round(x + offsetX) + ',' + Math.round(y + offsetY) + ',' + Math.round(width) + ',' + Math.round(height);
}

function dump(e) {
    var tag = e.tagName.toUpperCase();
    var out = '\u0001' + tag + dimensions(e, tag);
    for (var i = 0; i < e.attributes.length; i++) {
        out += '\u0002' + escapeText(e.attributes[i].name) + '=' + escapeText(e.attributes[i].value);
    }
    if (tag !== 'SCRIPT' && tag !== 'STYLE') {
        var text = '';
        for (var node = e.firstChild; node; node = node.nextSibling) {
            if (node.nodeType === Node.TEXT_NODE) {
                text += node.data;
            }
        }
        text = text.replace(/\s+/g, ' ').trim();
        if (text) {
            out += '\u0003' + escapeText(text);
        }
    }
    if (!isFrame(tag) && e.firstElementChild) {
        out += '<';
        for (var child = e.firstElementChild; child; child = child.nextElementSibling) {
            out += dump(child);
        }
        out += '>';
    }
    return out;
}

// return document.documentElement ? dump(document.documentElement) : '';
