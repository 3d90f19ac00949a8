/*
 * Checks how a file source turns files of different kinds into table previews. Each test writes a
 * file under data/in of a server started once for the class, then reads back the parts of the
 * preview. The @BeforeAll setup starts the server with one file sheet and stores a string
 * credential with id pw, which the spreadsheet tests name to open protected workbooks. read builds
 * a one-sheet JSON definition from a path, extra source options and ops, and returns the map from
 * preview; its root entry holds the converted output or an error object, and metadata holds
 * details of the source. Files written by one test stay in place for the others.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;

import hudson.util.Secret;

import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The converters a file source goes through (TableConverter), by sheet previews of files of the "data" resource. */
class ConvertersTest extends WebTestSupport {

    static Path in;

    @BeforeAll
    static void startFront() throws Exception {
        // dir is the server's folder and is set by start, so in can only be resolved after it.
        start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv")));
        in = dir.resolve("data/in");
        // This credential, with id pw, holds the password that the xls and xlsx files below are
        // encrypted with.
        SystemCredentialsProvider.getInstance().getCredentials().add(
                new StringCredentialsImpl(CredentialsScope.GLOBAL, "pw", "", Secret.fromString("secret")));
    }

    /** The preview parts of a file source with the given extra source options and ops (JSON, single quotes allowed). */
    static Map<String, String> read(String path, String options, String ops) throws Exception {
        // options must begin with a comma, and ops is empty or JSON objects joined by commas.
        return preview("[{'name':'S','source':{'id':'file','location':'data','path':'" + path + "'" + options
                + "},'ops':[" + ops + "],'view':{'id':'table'}}]");
    }

    /** A workbook with an empty first sheet and a sheet "Second" of a header and two rows. */
    static Workbook fill(Workbook wb) {
        // First stays empty so that the header-less default column can be tested.
        wb.createSheet("First");
        Sheet sheet = wb.createSheet("Second");
        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue("Name");
        row.createCell(1).setCellValue("Big");
        row.createCell(2).setCellValue("Amount");
        row.createCell(3).setCellValue("Flag");
        row = sheet.createRow(1);
        row.createCell(0).setCellValue("a");
        // A 15-digit number, to check that it is shown in full and not in exponent form.
        row.createCell(1).setCellValue(123456789012345d);
        CellStyle money = wb.createCellStyle();
        // The thousands-and-cents format is applied to Amount, yet the expected output shows the
        // raw 1234.5.
        money.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));
        row.createCell(2).setCellValue(1234.5);
        row.getCell(2).setCellStyle(money);
        row.createCell(3).setCellValue(true);
        row = sheet.createRow(2);
        row.createCell(0).setCellValue("b");
        // Row 3 fills only Name and a formula; evaluateAll stores its result, 0.2, so that a
        // reader gets the value, and Amount and Flag come out empty.
        row.createCell(1).setCellFormula("0.1*2");
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        return wb;
    }

    @Test
    void csvIsSplitAtTheSeparatorGivenOrFoundAndTypedUnlessTold() throws Exception {
        // The file has semicolons as separators, a decimal comma in 3,5, a quoted field that
        // contains the separator, and an empty last field.
        Files.writeString(in.resolve("semi.csv"), "a;b;c\n1;x;2024-01-02\n3,5;\"y;z\";\n");
        Map<String, String> typed = read("in/semi.csv", ",'separator':';'", "");
        // With typing, 1 is written unquoted and the ISO date is rewritten day first, while 3,5
        // stays quoted text.
        assertEquals("\"a\",\"b\",\"c\"\r\n1,\"x\",02/01/2024\r\n\"3,5\",\"y;z\",\r\n", typed.get("root"));
        assertTrue(typed.get("metadata").startsWith("{\"sourceType\":\"csv\",\"separator\":\";\""), typed.get("metadata"));
        // With typeDetect false every field is quoted, including the empty one, and the date is
        // left as written.
        assertEquals("\"a\",\"b\",\"c\"\r\n\"1\",\"x\",\"2024-01-02\"\r\n\"3,5\",\"y;z\",\"\"\r\n",
                read("in/semi.csv", ",'typeDetect':false", "").get("root"));
    }

    @Test
    void owfGivesTheRowsOfItsCsvField() throws Exception {
        // Only the rows of the csv field are output, and the text field is ignored; the boolean
        // true comes out as TRUE.
        Files.writeString(in.resolve("form.owf"), "[{'type':'text','value':'t'},{'type':'csv','rows':[['A','B'],[1,'x'],[2.5,true]]}]");
        assertEquals("\"A\",\"B\"\r\n1,\"x\"\r\n2.5,TRUE\r\n", read("in/form.owf", "", "").get("root"));
    }

    @Test
    void spreadsheetsAreReadBySheetAndRangeWithTheirPassword() throws Exception {
        try (Workbook wb = fill(new HSSFWorkbook()); OutputStream out = Files.newOutputStream(in.resolve("data.xls"))) {
            // POI keeps this password per thread, so it must be set before the write for the xls
            // file to be encrypted, and it is cleared in finally so that later writes are not
            // encrypted too.
            Biff8EncryptionKey.setCurrentUserPassword("secret");
            wb.write(out);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        // The sheet name given in lower case still finds Second, and the passwordId opens the
        // file.
        assertEquals("\"Name\",\"Big\",\"Amount\",\"Flag\"\r\n\"a\",123456789012345,1234.5,TRUE\r\n\"b\",0.2,,\r\n",
                read("in/data.xls", ",'sheet':'second','passwordId':'pw'", "").get("root"));
        // Without a passwordId the encrypted workbook gives the error object instead of rows.
        assertEquals(PROTECTED, read("in/data.xls", ",'sheet':'second'", "").get("root"));

        try (Workbook wb = fill(new XSSFWorkbook()); POIFSFileSystem fs = new POIFSFileSystem()) {
            // Agile encryption writes the xlsx package, encrypted, into a POIFS container, which
            // is then saved as the file.
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword("secret");
            try (OutputStream out = encryptor.getDataStream(fs)) {
                wb.write(out);
            }
            try (OutputStream out = Files.newOutputStream(in.resolve("locked.xlsx"))) {
                fs.writeFilesystem(out);
            }
        }
        // With hasHeader false the range A2:B3 gives columns named A and B and only rows 2 and 3.
        assertEquals("\"A\",\"B\"\r\n\"a\",123456789012345\r\n\"b\",0.2\r\n",
                read("in/locked.xlsx", ",'sheet':'Second!A2:B3','hasHeader':false,'passwordId':'pw'", "").get("root"));
        // With neither sheet nor passwordId, the encrypted xlsx is refused with the same error.
        assertEquals(PROTECTED, read("in/locked.xlsx", "", "").get("root"));
    }

    static final String PROTECTED = "{\"type\":\"error\",\"title\":\"Sheet Not Available\",\"detail\":\"Spreadsheet is password protected\"}";

    @Test
    void xlsxNumbersComeRawWhateverTheirStyle() throws Exception {
        try (Workbook wb = fill(new XSSFWorkbook()); OutputStream out = Files.newOutputStream(in.resolve("data.xlsx"))) {
            wb.write(out);
        }
        // POI types its number cells (t="n"), Excel does not: untype B2 as Excel would
        try (FileSystem zip = FileSystems.newFileSystem(in.resolve("data.xlsx"))) {
            Path sheet = zip.getPath("xl/worksheets/sheet2.xml");
            // Removes the type attribute from cell B2 only.
            Files.writeString(sheet, Files.readString(sheet).replace("<c r=\"B2\" t=\"n\"", "<c r=\"B2\""));
        }
        assertEquals("\"Name\",\"Big\",\"Amount\",\"Flag\"\r\n\"a\",123456789012345,1234.5,TRUE\r\n\"b\",0.2,,\r\n",
                read("in/data.xlsx", ",'sheet':'Second'", "").get("root"));
        // the empty sheet without a header row gives one default column
        assertEquals("\"A\"\r\n", read("in/data.xlsx", ",'sheet':'First','hasHeader':false", "").get("root"));
    }

    @Test
    void pdfGivesATableByItsLinesItsTextOrAPageImage() throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            String[][] cells = {{"Item", "Qty"}, {"Apples", "10"}, {"Pears", "2.5"}};
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                for (int i = 0; i <= 3; i++) {
                    line(content, 50, 700 - 20 * i, 250, 700 - 20 * i);
                }
                for (int j = 0; j <= 2; j++) {
                    line(content, 50 + 100 * j, 700, 50 + 100 * j, 640);
                }
                content.setFont(PDType1Font.HELVETICA, 12);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 2; j++) {
                        content.beginText();
                        // Each text is placed 5 points right of its column line and 14 points
                        // below its row's top line, so it falls inside its cell.
                        content.newLineAtOffset(55 + 100 * j, 686 - 20 * i);
                        content.showText(cells[i][j]);
                        content.endText();
                    }
                }
            }
            pdf.save(in.resolve("table.pdf").toFile());
        }
        // The convert op with columns ['any'] asks the PDF converter for a table found from the
        // drawn lines.
        String table = "{'id':'convert','columns':['any']}";
        assertEquals("\"Item\",\"Qty\"\r\n\"Apples\",10\r\n\"Pears\",2.5\r\n", read("in/table.pdf", "", table).get("root"));
        // Without a header the columns are named A and B and the first row becomes data; without
        // typing, the numbers are quoted.
        assertEquals("\"A\",\"B\"\r\n\"Item\",\"Qty\"\r\n\"Apples\",\"10\"\r\n\"Pears\",\"2.5\"\r\n",
                read("in/table.pdf", ",'hasHeader':false,'typeDetect':false", table).get("root"));
        assertEquals("Item Qty\nApples 10\nPears 2.5\n", read("in/table.pdf", "", "{'id':'convert','type':'txt'}").get("root"));
        // The first byte of the PNG signature is not valid UTF-8, so the text preview shows it as
        // the replacement character, followed by PNG.
        assertTrue(read("in/table.pdf", "", "{'id':'convert','type':'png'}").get("root").startsWith("\uFFFDPNG"));
    }

    static void line(PDPageContentStream content, float x1, float y1, float x2, float y2) throws Exception {
        content.moveTo(x1, y1);
        content.lineTo(x2, y2);
        // stroke draws the path from moveTo to lineTo as one line segment.
        content.stroke();
    }

    @Test
    void xmlColumnsAreElementAttributeNameAndPositionPaths() throws Exception {
        Files.writeString(in.resolve("data.xml"), "<?xml version=\"1.0\"?><items><item id=\"7\"><name>n1</name><price>3</price></item>"
                + "<item id=\"8\"><price>2024-01-02</price><note>x <b>y</b></note></item></items>");
        // @id reads an attribute, position() becomes a "#" column counting from 1, and name()
        // gives the element's name. Mixed content is flattened to "x y", a missing name is left
        // empty, and a date-shaped price is typed as a date.
        assertEquals("\"item id\",\"item name\",\"item price\",\"#\",\"item note\",\"items item\"\r\n"
                + "7,\"n1\",3,1,,\"item\"\r\n8,,02/01/2024,2,\"x y\",\"item\"\r\n",
                read("in/data.xml", "", "{'id':'convert','columns':['items/item/@id','items/item/name','items/item/price',"
                        + "'items/item/position()','items/item/note','items/item/name()']}").get("root"));
        // without columns the XML is passed on as it is
        assertTrue(read("in/data.xml", "", "").get("root").startsWith("<?xml version=\"1.0\"?><items>"));
    }

    @Test
    void jsonColumnsAreKeyPathsWithNamesAndPositions() throws Exception {
        Files.writeString(in.resolve("data.json"), "{\"items\":[{\"name\":\"n1\",\"qty\":3},{\"name\":\"n2\",\"qty\":1,\"when\":\"2024-01-02\"}]}");
        // Column names join the path steps with spaces, and the first item has no when, so that
        // field is empty.
        assertEquals("\"items name\",\"items qty\",\"#\",\"items when\"\r\n\"n1\",3,1,\r\n\"n2\",1,2,02/01/2024\r\n",
                read("in/data.json", "", "{'id':'convert','columns':['items/name','items/qty','items/position()','items/when']}").get("root"));
    }

    @Test
    void jsonDecimalsKeepTheirDigits() throws Exception {
        Files.writeString(in.resolve("decimals.json"), "[{\"price\":0.1}]");
        // 0.1 keeps its written digits and is not widened through a double.
        assertEquals("\"price\"\r\n0.1\r\n", read("in/decimals.json", "", "{'id':'convert','columns':['price']}").get("root"));
    }

    @Test
    void wordTextOtherFilesRawUnknownOnesRefused() throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(in.resolve("doc.docx"))) {
            doc.createParagraph().createRun().setText("Hello Word");
            doc.createParagraph().createRun().setText("Second line");
            doc.write(out);
        }
        // A Word file converted to txt gives one line per paragraph.
        assertEquals("Hello Word\nSecond line\n", read("in/doc.docx", "", "{'id':'convert','type':'txt'}").get("root"));
        Files.writeString(in.resolve("notes.txt"), "plain text\n");
        assertEquals("plain text\n", read("in/notes.txt", "", "").get("root"));
        // Converted to csv, the text file gives a single quoted column, with no header line.
        assertEquals("\"plain text\"\r\n", read("in/notes.txt", "", "{'id':'convert','type':'csv'}").get("root"));
        Files.writeString(in.resolve("notes.dat"), "x");
        // An extension with no converter gives the error object, which names the type.
        assertEquals("{\"type\":\"error\",\"title\":\"Sheet Not Available\",\"detail\":\"Unsupported type: dat\"}",
                read("in/notes.dat", "", "").get("root"));
    }
}
