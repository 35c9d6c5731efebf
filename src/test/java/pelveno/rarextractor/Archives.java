/*
 * Builds test archives of one fixed pair of files, so any test can check an extraction with
 * holdsContent. content writes the files into a folder. zip, tar and sevenZip pack that folder
 * with zip4j, commons-compress or the external 7z command, and rar assembles a small RAR file byte
 * by byte.
 */
package pelveno.rarextractor;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** Test data: the same two files, x.txt and dir/y.txt, in each kind of archive. */
class Archives {
	static final String X = "hello", Y = "world";

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	/** Makes x.txt and dir/y.txt in the folder. */
	static File content(File folder) throws IOException {
		write(new File(folder, "x.txt"), X);
		write(new File(folder, "dir/y.txt"), Y);
		return folder;
	}

	/** Whether the folder holds x.txt and dir/y.txt with their contents. */
	static boolean holdsContent(File folder) throws IOException {
		// Checks that both files exist before reading them, so a missing file gives false rather
		// than an exception.
		return new File(folder, "x.txt").isFile() && new File(folder, "dir/y.txt").isFile() && X.equals(read(new File(folder, "x.txt"))) && Y.equals(read(new File(folder, "dir/y.txt")));
	}

	static File zip(File zip, File content, String password) throws Exception {
		ZipParameters parameters = new ZipParameters();
		// Any non-null password, even an empty one, turns on encryption; pass null to get a plain
		// archive.
		if (password != null) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(99);
			parameters.setAesKeyStrength(3);
			parameters.setPassword(password);
		}
		ZipFile zipFile = new ZipFile(zip);
		zipFile.addFile(new File(content, "x.txt"), parameters);
		zipFile.addFolder(new File(content, "dir"), parameters);
		return zip;
	}

	static File tar(File tar, File content) throws IOException {
		return tar(tar, content, List.of("x.txt", "dir/y.txt"));
	}

	/** A tar, tar.gz or tar.bz2, by the name's ending, of the named files in the folder. */
	static File tar(File tar, File folder, List<String> names) throws IOException {
		OutputStream out = new FileOutputStream(tar);
		// The name picks the compressor: "tg.tar.gz" ends with ".gz" and gets gzip, while a plain
		// ".tar" gets none. Closing tarOut closes the whole chain, which also finishes the
		// compressed stream.
		if (tar.getName().endsWith(".gz")) {
			out = new GzipCompressorOutputStream(out);
		} else if (tar.getName().endsWith(".bz2")) {
			out = new BZip2CompressorOutputStream(out);
		}
		TarArchiveOutputStream tarOut = new TarArchiveOutputStream(out);
		for (String name : names) {
			// The entry is named by the list string, not by the file's path, so a name such as
			// "../evil.txt" goes into the tar exactly as given.
			tarOut.putArchiveEntry(new TarArchiveEntry(new File(folder, name), name));
			tarOut.write(Files.readAllBytes(new File(folder, name).toPath()));
			tarOut.closeArchiveEntry();
		}
		tarOut.close();
		return tar;
	}

	/** 7z, or any kind Debian's 7z makes, by the name's ending. */
	static File sevenZip(File archive, File content) throws Exception {
		// Runs inside the content folder so the archive holds relative names. It needs a 7z
		// command on the path, and a non-zero exit fails.
		Process process = new ProcessBuilder("7z", "a", archive.getAbsolutePath(), "x.txt", "dir").directory(content)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (process.waitFor() != 0) {
			throw new IOException("7z failed");
		}
		return archive;
	}

	/** A stored RAR 4 archive of x.txt and dir\y.txt, made as on Windows; encrypted only marks its entries so. */
	static File rar(File rar, boolean encrypted) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		block(out, 0x73, 0, new byte[6]);
		// The second name uses a backslash, as RAR entries made on Windows do, so readers must
		// turn it into dir/y.txt.
		String[][] files = { { "x.txt", X }, { "dir\\y.txt", Y } };
		for (String[] file : files) {
			byte[] name = file[0].getBytes(UTF_8);
			byte[] data = file[1].getBytes(UTF_8);
			CRC32 crc = new CRC32();
			crc.update(data);
			// The data is stored, so the packed and unpacked sizes are both the data length. The
			// fixed fields take 25 bytes before the name, so "x.txt" gives a 30-byte header.
			ByteBuffer header = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			header.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0x00210000)
					.put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
			// The encrypted form differs by one extra flag bit only; the data that follows stays
			// plain.
			block(out, 0x74, encrypted ? 0x8004 : 0x8000, header.array());
			out.write(data);
		}
		block(out, 0x7B, 0x4000, new byte[0]);
		Files.write(rar.toPath(), out.toByteArray());
		return rar;
	}

	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
		ByteBuffer head = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		// The size field counts the whole block: two CRC bytes, the type, two flag bytes and two
		// size bytes make 7, plus the rest. An end block with no rest is therefore 7 bytes.
		head.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		crc.update(head.array());
		// The CRC covers everything after its own field. out.write keeps only the low byte of its
		// int, so these two writes store the CRC's low 16 bits, low byte first.
		out.write((int) crc.getValue());
		out.write((int) crc.getValue() >> 8);
		out.write(head.array(), 0, head.array().length);
	}
}
