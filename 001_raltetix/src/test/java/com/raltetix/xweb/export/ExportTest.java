/*
 * Checks the news exports. The fixed newsExport produces an Excel sheet and a zip holding
 * news.csv, and the newsColumns export lets the user add, remove, reorder and format columns
 * before exporting to either format. News rows come from ContentTest's helpers, and the downloaded
 * bytes in b.bytes are parsed with Apache POI and ZipInputStream. Publish dates are one day ahead
 * so creation accepts them, and they are compared only to the minute because the forms carry no
 * seconds.
 */
package com.raltetix.xweb.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.xweb.content.ContentTest;

public class ExportTest {
	private static final String N = "/xweb-res/news/";

	@Test
	public void newsListIsExportedToExcelAndZippedCsv() throws Exception {
		Browser b = ContentTest.signedIn("root", "root");
		Date publish = new Date(System.currentTimeMillis() + 86400000L);
		int id = ContentTest.createNews(b, "Exported news", publish, null, "");
		// The title holds quotes and a semicolon to check CSV escaping: the field is wrapped in
		// quotes and each inner quote doubled, as the last assertion of this test expects.
		int quoted = ContentTest.createNews(b, "Said \"yes\"; then left", publish, null, "");
		String list = b.get("/xweb-res/news/newslist.xwb");
		assertTrue(list, list.contains("href=\"exportToExcel.do?export=newsExport\"") && list.contains("href=\"exportToCsv.do?export=newsExport\""));

		b.get("/xweb-res/news/exportToExcel.do?export=newsExport");
		assertTrue(b.headers.get("Content-Disposition").get(0).contains("news.xls"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(b.bytes)).getSheetAt(0);
		HSSFRow header = sheet.getRow(0);
		assertEquals("Numero", header.getCell((short) 0).getRichStringCellValue().getString());
		assertEquals("Titolo", header.getCell((short) 1).getRichStringCellValue().getString());
		assertEquals("Pubblicazione", header.getCell((short) 2).getRichStringCellValue().getString());
		HSSFRow row = null;
		// The sheet may hold other news, so the row is found by its id in column 0 rather than by
		// position. If no row matches, row stays null and the next line fails.
		for (int r = 1; r <= sheet.getLastRowNum(); r++)
			if ((int) sheet.getRow(r).getCell((short) 0).getNumericCellValue() == id)
				row = sheet.getRow(r);
		assertEquals("Exported news", row.getCell((short) 1).getRichStringCellValue().getString());
		// Dividing both times by 60000 drops seconds and milliseconds, so only whole minutes are
		// compared.
		assertEquals(publish.getTime() / 60000, row.getCell((short) 2).getDateCellValue().getTime() / 60000);
		// The fixed export stores the publish date with the built-in date-only format, unlike the
		// chosen-columns export, which uses a date-time format.
		assertEquals("m/d/yy", HSSFDataFormat.getBuiltinFormat(row.getCell((short) 2).getCellStyle().getDataFormat()));

		b.get("/xweb-res/news/exportToCsv.do?export=newsExport");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b.bytes));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("news.csv", entry.getName());
		// Splitting on an optional carriage return accepts either line ending. Each CSV line ends
		// with a trailing separator.
		List<String> lines = Arrays.asList(IOUtils.toString(zip, "UTF-8").split("\r?\n"));
		assertEquals("Numero;Titolo;Pubblicazione;", lines.get(0));
		// The CSV date is the MINUTE pattern followed by ":00" for the seconds.
		assertTrue(lines.toString(), lines.contains(id + ";Exported news;" + ContentTest.MINUTE.format(publish) + ":00;"));
		assertTrue(lines.toString(), lines.contains(quoted + ";\"Said \"\"yes\"\"; then left\";" + ContentTest.MINUTE.format(publish) + ":00;"));
	}

	@Test
	public void chosenColumnsAreExportedInTheirOrderWithTheChosenFormat() throws Exception {
		Browser b = ContentTest.signedIn("root", "root");
		Date publish = new Date(System.currentTimeMillis() + 86400000L);
		ContentTest.createNews(b, "Chosen columns", publish, null, "");
		assertTrue(b.get(N + "newslist.xwb").contains("window.open('exportcolumns.xwb?export=newsColumns'"));
		// The column page is set as referer so each selectColumns.do redirect can be checked to
		// lead back to it.
		b.referer = N + "exportcolumns.xwb?export=newsColumns";
		String page = b.get(b.referer);
		assertTrue(page, page.contains("Numero") && page.contains("Titolo") && page.contains("Pubblicazione"));
		String select = N + "selectColumns.do?export=newsColumns&submittingComponent=exportColumns";
		// Checking available indices 0, 1 and 2 adds all three columns to the selection.
		b.postMultipart(select, "availcolumnchecked", "0", "availcolumnchecked", "1", "availcolumnchecked", "2", "action", "ADD");
		assertTrue(b.location, b.location.endsWith(b.referer));
		b.get(b.referer);
		// Removing selected index 0 drops the id column, leaving title then publishDate. UP on
		// index 1 then moves publishDate above title, which the page check below sees through the
		// order of the input names.
		b.postMultipart(select, "selectcolumnchecked", "0", "action", "REMOVE");
		b.get(N + "selectColumns.do?export=newsColumns&action=UP&index=1");
		page = b.get(b.referer);
		assertTrue(page, !page.contains("name=\"id\"") && page.indexOf("name=\"publishDate\"") > 0 && page.indexOf("name=\"publishDate\"") < page.indexOf("name=\"title\""));

		// Each chosen column posts its header label, and publishDate also posts its own pattern.
		// allResults exports the whole list, and file picks xls or csv.
		b.postMultipart(select, "publishDate", "Data", "publishDateFormat", "dd/MM/yyyy HH.mm", "title", "Titolo", "allResults", "allResults", "file", "xls", "action", "EXPORT");
		// The EXPORT answer is a redirect, and following it downloads the file into b.bytes.
		b.follow();
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(b.bytes)).getSheetAt(0);
		assertEquals(2, sheet.getRow(0).getPhysicalNumberOfCells());
		assertEquals("Data", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
		assertEquals("Titolo", sheet.getRow(0).getCell((short) 1).getRichStringCellValue().getString());
		HSSFRow row = null;
		for (int r = 1; r <= sheet.getLastRowNum(); r++)
			if ("Chosen columns".equals(sheet.getRow(r).getCell((short) 1).getRichStringCellValue().getString()))
				row = sheet.getRow(r);
		assertEquals(publish.getTime() / 60000, row.getCell((short) 0).getDateCellValue().getTime() / 60000);
		// A pattern with hours and minutes is stored with the built-in date-time format.
		assertEquals("m/d/yy h:mm", HSSFDataFormat.getBuiltinFormat(row.getCell((short) 0).getCellStyle().getDataFormat()));

		b.postMultipart(select, "publishDate", "Data", "publishDateFormat", "dd/MM/yyyy HH.mm", "title", "Titolo", "allResults", "allResults", "file", "csv", "action", "EXPORT");
		b.follow();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b.bytes));
		zip.getNextEntry();
		List<String> lines = Arrays.asList(IOUtils.toString(zip, "UTF-8").split("\r?\n"));
		assertEquals("Data;Titolo;", lines.get(0));
		// In the CSV the chosen header Data comes first, and the date is written as MINUTE plus
		// ":00".
		assertTrue(lines.toString(), lines.contains(ContentTest.MINUTE.format(publish) + ":00;Chosen columns;"));
	}
}
