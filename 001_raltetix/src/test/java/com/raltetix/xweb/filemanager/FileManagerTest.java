/*
 * Exercises the file manager actions (browse, make folder, rename, copy and move, delete, read,
 * download, upload and unzip) as root against a new temporary folder created under target for each
 * test. Helpers write and read UTF-8 files there and build zip archives in memory. Actions report
 * a refusal either by an error parameter in the redirect or by a message on the page reached with
 * follow. The last test sends each of these actions a path outside the folder in use and expects
 * the same refusal message, with no file touched.
 */
package com.raltetix.xweb.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.raltetix.test.Browser;

public class FileManagerTest {
	private Browser b;
	private File dir;

	@Before
	public void setUp() throws Exception {
		b = new Browser();
		b.login("root", "root");
		// A new directory per test keeps one test's files out of the next. The outside folder in
		// the last test is made in the system temp directory instead.
		dir = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "filemanager").toFile();
	}

	private File write(String name, String content) throws Exception {
		File f = new File(dir, name);
		// Creates missing parents so names such as sub/x.txt work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private String zipOf(String... nameContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments alternate entry name and content, so they must come in pairs; an odd count
			// would read past the array end.
			for (int i = 0; i < nameContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nameContents[i]));
				zip.write(nameContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// ISO-8859-1 maps each byte to one char and back, so the archive survives being sent as a
		// text file part or written back with getBytes(ISO_8859_1).
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void browsesAFolder() throws Exception {
		write("a.txt", "A");
		new File(dir, "sub").mkdir();
		// The folder parameter takes the absolute path of the temporary directory.
		String page = b.get("/xweb-res/filemanager/file_browser.xwb?folder=" + dir.getPath());
		assertEquals(200, b.status);
		// Folders are listed with a trailing slash.
		assertTrue(page.contains("a.txt") && page.contains("sub/"));
	}

	@Test
	public void makesAFolderAndRefusesAnExistingOne() throws Exception {
		b.post("/makeDir.do", "folder", dir.getPath(), "newDir", "made");
		assertTrue(new File(dir, "made").isDirectory());
		assertFalse(b.location.contains("error="));
		// Making the same folder again must redirect with an error parameter.
		b.post("/makeDir.do", "folder", dir.getPath(), "newDir", "made");
		assertTrue(b.location.contains("error="));
	}

	@Test
	public void renamesAndRefusesAnExistingName() throws Exception {
		File a = write("a.txt", "A");
		write("b.txt", "B");
		// index carries the full path of the selected file. Renaming onto an existing name is
		// refused and the source is left in place.
		b.post("/renameFile.do", "folder", dir.getPath(), "index", a.getPath(), "renameTo", "b.txt");
		assertTrue(b.follow().contains("File already exists"));
		b.post("/renameFile.do", "folder", dir.getPath(), "index", a.getPath(), "renameTo", "c.txt");
		assertFalse(a.exists());
		assertEquals("A", read(new File(dir, "c.txt")));
	}

	@Test
	public void copiesAndMovesSeveral() throws Exception {
		File a = write("a.txt", "A"), c = write("c.txt", "C");
		File target = new File(dir, "target");
		target.mkdir();
		// Two index values copy both files into the existing target folder and leave the sources
		// where they are.
		b.post("/copyMoveFile.do", "folder", dir.getPath(), "index", a.getPath(), "index", c.getPath(), "action", "copy",
				"copyTo", target.getPath(), "overwrite", "");
		assertTrue(a.exists() && new File(target, "a.txt").exists() && new File(target, "c.txt").exists());
		// A move whose copyTo is a bare name renames the file inside the current folder, giving
		// dir/moved.txt.
		b.post("/copyMoveFile.do", "folder", dir.getPath(), "index", a.getPath(), "action", "move", "copyTo", "moved.txt",
				"overwrite", "");
		assertFalse(a.exists());
		assertEquals("A", read(new File(dir, "moved.txt")));
		// A destination whose parent folder does not exist is refused with a message.
		b.post("/copyMoveFile.do", "folder", dir.getPath(), "index", c.getPath(), "action", "copy", "copyTo",
				new File(dir, "missing/x").getPath(), "overwrite", "");
		assertTrue(b.follow().contains("Destination folder does not exists"));
	}

	@Test
	public void deletesFilesAndFoldersOnlyWhenAsked() throws Exception {
		File a = write("a.txt", "A"), sub = write("sub/x.txt", "X").getParentFile();
		// Without YES in deleteFolder, the plain file is deleted but the folder holding x.txt
		// stays and is reported.
		b.post("/deleteFile.do", "folder", dir.getPath(), "index", a.getPath(), "index", sub.getPath(), "deleteFolder", "");
		assertFalse(a.exists());
		assertTrue(sub.exists());
		assertTrue(b.follow().contains("Unable to delete file sub"));
		// Asked alone for the folder, the action answers with the prompt to type YES.
		b.post("/deleteFile.do", "folder", dir.getPath(), "index", sub.getPath(), "deleteFolder", "");
		assertTrue(b.follow().contains("To delete directory type YES"));
		// With YES the folder goes, together with its content.
		b.post("/deleteFile.do", "folder", dir.getPath(), "index", sub.getPath(), "deleteFolder", "YES");
		assertFalse(sub.exists());
	}

	@Test
	public void readsATextFile() throws Exception {
		File a = write("a.txt", "some text");
		assertEquals("some text", b.get("/readFile.do?selectedFile=" + a.getPath()));
	}

	@Test
	public void downloadsSeveralAsOneZip() throws Exception {
		File a = write("a.txt", "A"), c = write("sub/c.txt", "C");
		// Selecting a folder adds its files under the folder name, so the single zip holds a.txt
		// and sub/c.txt.
		b.post("/downloadFile.do", "folder", dir.getPath(), "index", a.getPath(), "index", c.getParent());
		Set<String> names = new HashSet<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b.bytes))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				names.add(e.getName());
		}
		assertTrue(names.toString(), names.contains("a.txt") && names.contains("sub/c.txt"));
	}

	@Test
	public void uploadsFilesAndUnpacksAZip() throws Exception {
		// The plain file part is saved as-is, while the unzipFile part is unpacked into uploadDir
		// keeping the path stored inside the archive.
		b.postMultipart("/uploadFile.do", "uploadDir", dir.getPath(), "file", "file:up.txt:uploaded",
				"unzipFile", "file:pack.zip:" + zipOf("in/z.txt", "zipped"));
		assertEquals("uploaded", read(new File(dir, "up.txt")));
		assertEquals("zipped", read(new File(dir, "in/z.txt")));
	}

	@Test
	public void unzipsInPlaceWithOverwrite() throws Exception {
		File zip = new File(dir, "pack.zip");
		Files.write(zip.toPath(), zipOf("z.txt", "zipped").getBytes(StandardCharsets.ISO_8859_1));
		// Unzipping in place extracts into a folder named after the archive without .zip, here
		// pack.
		b.post("/unzipFile.do", "folder", dir.getPath(), "index", zip.getPath(), "overwriteUnzip", "");
		assertEquals("zipped", read(new File(dir, "pack/z.txt")));
		b.post("/unzipFile.do", "folder", dir.getPath(), "index", zip.getPath(), "overwriteUnzip", "");
		// A second unzip would overwrite pack and is refused until overwriteUnzip is YES.
		assertTrue(b.follow().contains("Type YES to overwrite"));
		b.post("/unzipFile.do", "folder", dir.getPath(), "index", zip.getPath(), "overwriteUnzip", "YES");
		assertFalse(b.location.contains("error="));
	}

	@Test
	public void refusesPathsOutsideItsFolder() throws Exception {
		String refused = "Path outside the file manager folder";
		File outside = Files.createTempDirectory("filemanager-outside").toFile(), o = new File(outside, "o.txt");
		Files.write(o.toPath(), "O".getBytes(StandardCharsets.UTF_8));
		File zip = new File(outside, "pack.zip"), a = write("a.txt", "A");
		Files.write(zip.toPath(), zipOf("z.txt", "zipped").getBytes(StandardCharsets.ISO_8859_1));
		String page = b.get("/xweb-res/filemanager/file_browser.xwb?folder=" + outside.getPath());
		assertTrue(page.contains(refused) && !page.contains("o.txt"));
		// Reading an outside file must not return its content. The refusal message is reached by
		// following the redirect.
		assertFalse("O".equals(b.get("/readFile.do?selectedFile=" + o.getPath())));
		assertTrue(b.follow().contains(refused));
		// Copying from outside into the folder in use is refused, and nothing arrives.
		b.post("/copyMoveFile.do", "folder", dir.getPath(), "index", o.getPath(), "action", "copy", "copyTo", dir.getPath(), "overwrite", "");
		assertTrue(!new File(dir, "o.txt").exists() && b.follow().contains(refused));
		// Moving a file out to the outside folder is refused, and the source stays.
		b.post("/copyMoveFile.do", "folder", dir.getPath(), "index", a.getPath(), "action", "move", "copyTo", outside.getPath(), "overwrite", "");
		assertTrue(a.exists() && !new File(outside, "a.txt").exists() && b.follow().contains(refused));
		b.post("/deleteFile.do", "folder", outside.getPath(), "index", o.getPath(), "deleteFolder", "");
		assertTrue(o.exists() && b.follow().contains(refused));
		b.post("/renameFile.do", "folder", dir.getPath(), "index", o.getPath(), "renameTo", "p.txt");
		assertTrue(o.exists() && b.follow().contains(refused));
		// Here the folder is outside while the file is inside; the rename is still refused and
		// nothing appears outside.
		b.post("/renameFile.do", "folder", outside.getPath(), "index", a.getPath(), "renameTo", "a.txt");
		assertTrue(a.exists() && !new File(outside, "a.txt").exists() && b.follow().contains(refused));
		b.post("/makeDir.do", "folder", outside.getPath(), "newDir", "made");
		assertTrue(!new File(outside, "made").exists() && b.follow().contains(refused));
		b.postMultipart("/uploadFile.do", "uploadDir", outside.getPath(), "file", "file:up.txt:uploaded");
		assertTrue(!new File(outside, "up.txt").exists() && b.follow().contains(refused));
		// The archive lies outside while the folder is inside, so no pack folder may be created.
		b.post("/unzipFile.do", "folder", dir.getPath(), "index", zip.getPath(), "overwriteUnzip", "");
		assertTrue(!new File(dir, "pack").exists() && b.follow().contains(refused));
		// The archive lies inside but the folder is outside, and that alone is enough for a
		// refusal.
		b.post("/unzipFile.do", "folder", outside.getPath(), "index", write("in.zip", "").getPath(), "overwriteUnzip", "");
		assertTrue(!new File(outside, "in").exists() && b.follow().contains(refused));
		b.post("/downloadFile.do", "folder", outside.getPath(), "index", o.getPath());
		assertTrue(b.follow().contains(refused));
	}
}
