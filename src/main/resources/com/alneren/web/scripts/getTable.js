/*
 * Reads a table element (arguments[0]) into [headerRows, dataRows], each a list of rows of cell texts.
 *
 * Header rows are those of the THEAD and, before the first other row, rows of TH cells only; all other rows
 * (TBODY, then TFOOT) are data rows. Cells spanning several columns or rows give their text in their first column
 * of their first row and null in the other places they cover.
 */
var table = arguments[0];
var headerRows = [];
var dataRows = [];
var covering = []; // rows still covered below, by column

for (var i = 0; i < table.rows.length; i++) {
    var tableRow = table.rows[i];
    var covered = covering.map(function (n) { return n > 0; });
    covering = covering.map(function (n) { return Math.max(n - 1, 0); });

    var row = [];
    var column = 0;
    var onlyHeaderCells = true;
    for (var j = 0; j < tableRow.cells.length; j++) {
        var cell = tableRow.cells[j];
        while (covered[column]) {
            row[column++] = null;
        }
        var rowSpan = cell.rowSpan > 0 ? cell.rowSpan : table.rows.length - i;
        for (var k = 0; k < Math.max(cell.colSpan, 1); k++) {
            row[column] = k === 0 ? cell.innerText.trim() : null;
            covering[column++] = rowSpan - 1;
        }
        onlyHeaderCells = onlyHeaderCells && cell.tagName === 'TH';
    }
    while (column < covered.length) {
        row[column++] = null;
    }

    var header = tableRow.parentNode === table.tHead || (dataRows.length === 0 && onlyHeaderCells && tableRow.cells.length > 0);
    (header ? headerRows : dataRows).push(row);
}

// return [headerRows, dataRows];
