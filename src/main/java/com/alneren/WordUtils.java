/*
 * Turns a Word file, old binary or XML-based, into plain UTF-8 text, choosing the parser by the
 * stream's leading bytes.
 */
package com.alneren;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WordUtils {

	/** Extracts the text of a Word document, either .doc (OLE2) or .docx (Office Open XML), as UTF-8 plain text. */
	public static void readTextFromDoc(InputStream stream, RawDataConsumer textConsumer) throws IOException {
		// The wrapped stream lets the header bytes be checked and then read again by the chosen
		// extractor.
		InputStream input = FileMagic.prepareToCheckMagic(stream);
		String text;
		// Only OLE2 goes to the .doc extractor; anything else is parsed as .docx, so other formats
		// fail inside XWPFDocument.
		if (FileMagic.valueOf(input) == FileMagic.OLE2) {
			try (WordExtractor extractor = new WordExtractor(input)) {
				text = extractor.getText();
			}
		} else {
			try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(input))) {
				text = extractor.getText();
			}
		}
		Charset charset = StandardCharsets.UTF_8;
		// The whole text is held in memory and handed over as a new UTF-8 stream.
		textConsumer.accept(IOUtils.toInputStream(text, charset), "txt", "text/plain", charset, null);
	}
}
