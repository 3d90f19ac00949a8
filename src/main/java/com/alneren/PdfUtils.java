/*
 * Turns PDF input into an image, plain text or table rows, and adds two helpers for FOP rendering.
 * Each stream input is first copied to a temporary file, so every reader works on a Path. Table
 * extraction makes two passes over the first page. A render pass records thin stroked or filled
 * shapes as row and column dividers in two Divisions maps. A text-stripping pass then places each
 * glyph into the cell bounded by those dividers and feeds a TableBuilder, which emits padded rows
 * and can parse their types. Divisions.sort must run between the two passes.
 */
package com.alneren;

import com.alneren.compiler.ValueParser;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;
import org.apache.fop.fonts.substitute.FontQualifier;
import org.apache.fop.fonts.substitute.FontSubstitution;
import org.apache.fop.fonts.substitute.FontSubstitutions;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.ss.util.CellReference;

public class PdfUtils {
	private static final Logger LOGGER = Logger.getLogger(PdfUtils.class.getName());

	/**
	 * Spools the stream to a temporary file, which is removed when the try block ends, and
	 * delegates to the Path version.
	 */
	public static void readImageFromPdf(InputStream stream, String imageExt, RawDataConsumer imageConsumer) throws IOException {
		try (TemporaryFile file = new TemporaryFile()) {
			file.copyFromStream(stream);
			readImageFromPdf(file.toPath(), imageExt, imageConsumer);
		}
	}

	/**
	 * Renders the PDF as one image and passes it to the consumer as a stream encoded in the given
	 * ImageIO format, with the content type looked up from the extension. The format name must
	 * exactly match an ImageIO writer name, otherwise IllegalArgumentException is thrown.
	 */
	public static void readImageFromPdf(Path path, String imageExt, RawDataConsumer imageConsumer) throws IOException {
		if (!Arrays.asList(ImageIO.getWriterFormatNames()).contains(imageExt))
			throw new IllegalArgumentException("Unsupported image type: " + imageExt);

		// Holds an IOException from either the encoding thread or the reading side so it can be
		// rethrown on the caller's thread after rendering returns; a later failure overwrites an
		// earlier one.
		AtomicReference<IOException> unhandledException = new AtomicReference<>();
		readImageFromPdf(path, image -> {
			try (PipedInputStream inputStream = new PipedInputStream()) {
				PipedOutputStream outputStream = new PipedOutputStream(inputStream);
				// Encoding runs on its own thread because a piped stream blocks its writer once
				// the buffer fills, while the consumer reads the other end on this thread; closing
				// the output stream is what tells the reader the data has ended.
				new Thread(() -> {
					try (Closeable closer = outputStream) {
						ImageIO.write(image, imageExt, outputStream);
					} catch (IOException e) {
						unhandledException.set(e);
					}
				}).start();
				String imageType = TableConverter.getContentType("." + imageExt);
				// No charset is passed because the encoded image is binary.
				imageConsumer.accept(inputStream, imageExt, imageType, null, null);
			} catch (IOException e) {
				unhandledException.set(e);
			}
		});

		if (unhandledException.get() != null)
			throw unhandledException.get();
	}

	/**
	 * Spools the stream to a temporary file and delegates to the Path version.
	 */
	public static void readImageFromPdf(InputStream stream, Consumer<RenderedImage> imageConsumer) throws IOException {
		try (TemporaryFile file = new TemporaryFile()) {
			file.copyFromStream(stream);
			readImageFromPdf(file.toPath(), imageConsumer);
		}
	}

	/**
	 * Renders every page at 300 DPI and passes a single image. A one-page document passes its page
	 * as is; otherwise all pages are stacked top to bottom and left-aligned, on a canvas as wide
	 * as the widest page and as tall as all pages together. Two Letter pages of 2550 by 3300
	 * pixels give a 2550 by 6600 canvas.
	 */
	public static void readImageFromPdf(Path path, Consumer<RenderedImage> imageConsumer) throws IOException {
		try (PDDocument document = PDDocument.load(path.toFile())) {
			PDFRenderer renderer = new PDFRenderer(document);

			int pageCount = document.getNumberOfPages();
			BufferedImage[] pageImages = new BufferedImage[pageCount];

			int width = 0;
			int height = 0;
			for (int page = 0; page < pageCount; page++) {
				pageImages[page] = renderer.renderImageWithDPI(page, 300);
				width = Math.max(width, pageImages[page].getWidth());
				height += pageImages[page].getHeight();
			}

			if (pageCount == 1) {
				imageConsumer.accept(pageImages[0]);
			} else {
				// Any area to the right of a narrower page stays black, the zeroed initial pixels
				// of a new RGB image.
				BufferedImage combinedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = combinedImage.createGraphics();
				try {
					int y = 0;
					for (int page = 0; page < pageCount; page++) {
						graphics.drawImage(pageImages[page], 0, y, null);
						y += pageImages[page].getHeight();
					}
				} finally {
					// Releases the graphics context even if drawing fails.
					graphics.dispose();
				}

				imageConsumer.accept(combinedImage);
			}
		}
	}

	/**
	 * Spools the stream to a temporary file and delegates to the Path version.
	 */
	public static void readTextFromPdf(InputStream stream, RawDataConsumer textConsumer) throws IOException {
		try (TemporaryFile file = new TemporaryFile()) {
			file.copyFromStream(stream);
			readTextFromPdf(file.toPath(), textConsumer);
		}
	}

	/**
	 * Extracts the text of all pages with a default PDFTextStripper and passes it as a UTF-8
	 * stream labelled as a txt file of type text/plain.
	 */
	public static void readTextFromPdf(Path path, RawDataConsumer textConsumer) throws IOException {
		try (PDDocument document = PDDocument.load(path.toFile())) {
			String text = new PDFTextStripper().getText(document);
			Charset charset = StandardCharsets.UTF_8;
			textConsumer.accept(IOUtils.toInputStream(text, charset), "txt", "text/plain", charset, null);
		}
	}

	/**
	 * Spools the stream to a temporary file and delegates to the Path version.
	 */
	public static void readFromPdf(InputStream stream, TableConsumer rows, boolean hasHeader, boolean typeDetect) throws Exception {
		try (TemporaryFile file = new TemporaryFile()) {
			file.copyFromStream(stream);
			readFromPdf(file.toPath(), rows, hasHeader, typeDetect);
		}
	}

	/**
	 * Only the first page is read. Its dividers decide both the cell layout and which glyphs count
	 * at all, because text outside every bounded cell is dropped.
	 */
	public static void readFromPdf(Path path, TableConsumer rows, boolean hasHeader, boolean typeDetect) throws Exception {
		if (!Files.exists(path))
			throw new FileNotFoundException(path.toString());

		try (PDDocument document = PDDocument.load(path.toFile())) {
			Divisions columnDivisions = new Divisions();
			Divisions rowDivisions = new Divisions();

			int page = 0;
			calculateDivisions(document, page, columnDivisions, rowDivisions);
			TableBuilder table = getTable(document, page, columnDivisions, rowDivisions);

			table.buildRows(rows, hasHeader, typeDetect);
		}
	}

	/**
	 * Renders the page at default scale only to watch its drawing operations, and the image is
	 * discarded. Each stroked or filled path whose bounds are under 5 units thick and over 5 units
	 * long becomes a divider. A vertical one is keyed by x with its y extent, and a horizontal one
	 * by y with its x extent. Shapes thicker than 5 in both directions, such as filled cell
	 * backgrounds, are ignored.
	 */
	private static void calculateDivisions(PDDocument document, int page, Divisions columnDivisions, Divisions rowDivisions) throws IOException {
		new PDFRenderer(document) {
			@Override
			protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
				return new PageDrawer(parameters) {

					@Override
					public void strokePath() throws IOException {
						detectDivisionsInPath();
						super.strokePath();
					}

					@Override
					public void fillPath(int windingRule) throws IOException {
						detectDivisionsInPath();
						super.fillPath(windingRule);
					}

					private void detectDivisionsInPath() {
						// These are the bounds of the whole current path, so a path holding
						// several lines counts only if together they still form a thin strip.
						Rectangle rect = getLinePath().getBounds();
						if (rect.height > 5 && rect.width < 5) {
							// Detect vertical lines as walls between columns
							columnDivisions.add(rect.x, rect.y, rect.height);
						}
						if (rect.width > 5 && rect.height < 5) {
							// Detect horizontal lines as walls between rows
							rowDivisions.add(rect.y, rect.x, rect.width);
						}
					}
				};
			}
		}.renderImage(page);

		// Sorting fixes the offset order that find walks; both maps must be sorted before any
		// lookup.
		columnDivisions.sort();
		rowDivisions.sort();
	}

	/**
	 * Strips only the given page and sends its output to a null writer, because the table is built
	 * through the overridden callbacks, not from the written text. Each line separator starts a
	 * new table row, and within a line glyphs are grouped into cells by the dividers around them.
	 */
	private static TableBuilder getTable(PDDocument document, int page, Divisions columnDivisions, Divisions rowDivisions) throws IOException {
		TableBuilder table = new TableBuilder();

		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeLineSeparator() {
				table.newRow();
			}

			@Override
			protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
				// lastCol and lastRow hold the cell of the buffered characters, and a change in
				// either flushes the buffer, so one text chunk spanning two columns yields two
				// cells. A glyph outside every cell (index -1) is dropped but still ends the
				// buffered cell.
				int lastRow = -1;
				int lastCol = -1;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < textPositions.size(); i++) {
					TextPosition pos = textPositions.get(i);

					// The row index only serves to split cells; which table row a cell lands in is
					// decided by line separators.
					int row = rowDivisions.findRow(pos);
					int col = columnDivisions.findColumn(pos);

					if (sb.length() > 0 && (col != lastCol || row != lastRow)) {
						table.newCell(lastCol, sb.toString());
						sb.delete(0, sb.length());
					}

					if (col >= 0 && row >= 0) {
						sb.append(pos.getUnicode());
						lastCol = col;
						lastRow = row;
					}
				}

				if (sb.length() > 0) {
					table.newCell(lastCol, sb.toString());
				}
			}
		};

		// Sorting by position makes line breaks follow the page layout, not content-stream order.
		stripper.setSortByPosition(true);
		// page is zero-based here, while the stripper counts pages from 1.
		stripper.setStartPage(page + 1);
		stripper.setEndPage(page + 1);

		stripper.writeText(document, Writer.nullWriter());

		return table;
	}

	/**
	 * Gathers cells into rows by column index and tracks the lowest and highest column seen, so
	 * the output can drop unused leading columns and pad every row to one width.
	 */
	private static class TableBuilder {
		private int firstCol = Integer.MAX_VALUE;
		private int lastCol = 0;
		private List<List<Object>> allRows = new ArrayList<>();
		private List<Object> targetRow = null;

		public void newRow() {
			// The next cell creates the row lazily, so a line that yields no cell adds no row.
			targetRow = null;
		}

		/**
		 * Pads the row with empty strings up to col, then appends the stripped text to what the
		 * cell already holds. Several strings landing in one cell on the same line are therefore
		 * joined with no separator.
		 */
		public void newCell(int col, String text) {
			if (targetRow == null) {
				allRows.add(targetRow = new ArrayList<>());
			}

			while (col >= targetRow.size()) {
				targetRow.add("");
			}

			targetRow.set(col, targetRow.get(col) + text.strip());

			firstCol = Math.min(firstCol, col);
			lastCol = Math.max(lastCol, col);
		}

		/**
		 * Emits nothing, not even a generated header, when no cell was found. Each row is cut to
		 * start at firstCol and padded to width. With firstCol 1 and lastCol 3, width is 3 and row
		 * ["", "a", "b"] becomes ["a", "b", ""].
		 */
		public void buildRows(TableConsumer rows, boolean hasHeader, boolean typeDetect) throws IOException {
			if (allRows.isEmpty()) {
				return;
			}

			int width = lastCol - firstCol + 1;

			// Without a header row, a spreadsheet-style one is generated: width 3 gives A, B, C.
			if (!hasHeader) {
				rows.accept(IntStream.range(0, width)
						.mapToObj(CellReference::convertNumToColString)
						.collect(Collectors.toList()));
			}

			for (List<Object> row : allRows) {
				// subList is a view, so the padding below also grows the stored row.
				row = row.subList(firstCol, row.size());

				while (row.size() < width) {
					row.add("");
				}

				if (!typeDetect) {
					rows.accept(row);
				} else {
					// Each cell is turned into a string and parsed separately by
					// ValueParser.parseGeneral.
					rows.accept(row.stream().map(Object::toString)
							.map(ValueParser::parseGeneral)
							.collect(Collectors.toList()));
				}
			}
		}
	}

	/**
	 * Maps a divider's position on one axis (x for columns, y for rows) to the range it covers on
	 * the other axis. The gaps between consecutive sorted offsets are the cells, indexed from 0.
	 */
	private static class Divisions extends HashMap<Integer, Divisions.Span> {
		private static final long serialVersionUID = 3048729090298570243L;

		public static class Span {

			private int start;
			private int end;

			public Span(int start, int end) {
				this.start = start;
				this.end = end;
			}

			/**
			 * True when start..end lies wholly inside the span, inclusive at both ends.
			 */
			public boolean contains(double start, double end) {
				return start >= this.start && end <= this.end;
			}
		}

		/**
		 * Null until sort is called, and find depends on it.
		 */
		private List<Integer> sortedOffsets;

		/**
		 * Sentinel dividers at 0 and Integer.MAX_VALUE span the whole other axis and act as page
		 * edges. Text before the first drawn line or after the last one therefore still falls in a
		 * cell.
		 */
		public Divisions() {
			add(0, 0, Integer.MAX_VALUE);
			add(Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
		}

		/**
		 * A line within one unit of an existing offset merges into that entry by widening its
		 * span, so a divider drawn as several segments or slightly shifted counts once. For
		 * example, x 100 covering y 50..250 followed by x 101 from y 250 with length 100 leaves
		 * one entry at 100 covering 50..350. A line at offset 0 or 1 merges into the sentinel.
		 */
		public void add(int offset, int start, int length) {
			Span span = get(offset);
			if (span == null) {
				span = get(offset - 1);
			}
			if (span == null) {
				span = get(offset + 1);
			}
			if (span == null) {
				put(offset, new Span(start, start + length));
			} else {
				span.start = Math.min(span.start, start);
				span.end = Math.max(span.end, start + length);
			}
		}

		public void sort() {
			sortedOffsets = new ArrayList<>(keySet());
			Collections.sort(sortedOffsets);
		}

		/**
		 * Uses the glyph's y range as the offset and its x range as the span; findColumn swaps the
		 * two.
		 */
		public int findRow(TextPosition pos) {
			Matrix tm = pos.getTextMatrix();
			double sx = tm.getTranslateX();
			double ex = sx + pos.getWidth();
			double sy = tm.getTranslateY();
			double ey = sy + pos.getHeight();
			return find(sy, ey, sx, ex);
		}

		public int findColumn(TextPosition pos) {
			Matrix tm = pos.getTextMatrix();
			double sx = tm.getTranslateX();
			double ex = sx + pos.getWidth();
			double sy = tm.getTranslateY();
			double ey = sy + pos.getHeight();
			return find(sx, ex, sy, ey);
		}

		/**
		 * Walks pairs of consecutive sorted offsets while the glyph starts at or after the lower
		 * one. It returns the index of the first gap whose upper offset is at or beyond the
		 * glyph's end and whose two bounding dividers both cover the glyph's span. With offsets 0,
		 * 100, 200 and MAX, a glyph from 120 to 127 returns 1, while one from 95 to 105 straddles
		 * 100 and returns -1.
		 */
		private int find(double startOff, double endOff, double startSpan, double endSpan) {
			if (!sortedOffsets.isEmpty()) {
				int thisOff = sortedOffsets.get(0);
				for (int i = 0; i < sortedOffsets.size() - 1 && startOff >= thisOff; thisOff = sortedOffsets.get(++i)) {
					int nextOff = sortedOffsets.get(i + 1);

					if (endOff <= nextOff) {
						boolean inThisSpan = get(thisOff).contains(startSpan, endSpan);
						boolean inNextSpan = get(nextOff).contains(startSpan, endSpan);

						if (inThisSpan && inNextSpan) {
							return i;
						}
					}
				}
			}
			return -1;
		}
	}

	/**
	 * Makes FOP errors end the run by throwing an unchecked exception that carries the formatted
	 * event message; warnings are logged and lower severities are ignored.
	 */
	public static class ErrorHandler implements EventListener {
		@Override
		public void processEvent(Event event) {
			EventSeverity severity = event.getSeverity();
			if (severity == EventSeverity.FATAL || severity == EventSeverity.ERROR) {
				throw new RuntimeException(EventFormatter.format(event));
			} else if (severity == EventSeverity.WARN) {
				LOGGER.log(Level.WARNING, EventFormatter.format(event));
			}
		}
	}

	/**
	 * For each of three named families, registers substitutions to a generic family for normal and
	 * italic styles at weights 400 and 700, twelve entries in all.
	 */
	public static class CommonFontSubstitutions extends FontSubstitutions {
		private static final long serialVersionUID = 1L;

		public CommonFontSubstitutions() {
			addSubstitutions("Times New Roman", "serif");
			addSubstitutions("Arial", "sans-serif");
			addSubstitutions("Consolas", "monospace");
		}

		private void addSubstitutions(String fromFamily, String toFamily) {
			addSubstitution(fromFamily, toFamily, "normal", 400);
			addSubstitution(fromFamily, toFamily, "normal", 700);
			addSubstitution(fromFamily, toFamily, "italic", 400);
			addSubstitution(fromFamily, toFamily, "italic", 700);
		}

		private void addSubstitution(String fromFamily, String toFamily, String style, int weight) {
			FontQualifier fromQualifier = createQualifier(fromFamily, style, weight);
			FontQualifier toQualifier = createQualifier(toFamily, style, weight);
			add(new FontSubstitution(fromQualifier, toQualifier));
		}

		private static FontQualifier createQualifier(String family, String style, int weight) {
			FontQualifier qualifier = new FontQualifier();
			qualifier.setFontFamily(family);
			qualifier.setFontStyle(style);
			qualifier.setFontWeight(Integer.toString(weight));
			return qualifier;
		}
	}
}
