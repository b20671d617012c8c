/*
 * Writes named string entries into a gzip-compressed XML file, and manages the directory that
 * holds these files. An instance opens a .tmp file, writes an XML header, and adds one i element
 * per addJSONEntry call, wrapping the name in k and the content in v as CDATA. On close it deletes
 * the temporary file if nothing was added; otherwise it closes the root element and renames the
 * file to its final name. Static helpers list or delete files in the same directory, whose path is
 * fixed once when the class loads.
 */
package com.belraria.backup.util;

import com.belraria.oasis.util.DebugLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

public class DataCompressor {

	private static String GZIP_DIRECTORY = "/var/luna/data/Apps/br/";
	public static final String GZIP_COMPRESS_EXTENSION = ".zip";

	static {
		// When the default directory is missing, the path is rebuilt from the absolute path of "."
		// minus its last two characters, then /var/luna/data/ and the original directory; for
		// example /home/app/. gives /home/app/var/luna/data//var/luna/data/Apps/br/.
		File f = new File(GZIP_DIRECTORY);
		if (!f.exists()) {
			File f0 = new File(".");
			String strfo = f0.getAbsolutePath().substring(
					0,
					f0.getAbsolutePath().length()
							- f0.getAbsolutePath().substring(
									f0.getAbsolutePath().length() - 2).length());
			StringBuffer sbf = new StringBuffer(strfo);
			sbf.append("/var/luna/data/");
			sbf.append(GZIP_DIRECTORY);
			GZIP_DIRECTORY = sbf.toString();
		}
	}

	public static String getZipDirectory() {
		return GZIP_DIRECTORY;
	}

	private Writer mWriter = null;
	private String mFileName;
	private String mTmpFile;
	private int mEntryCount;

	/**
	 * file is a name relative to the zip directory. mFileName is the final path, and the writer
	 * targets that path plus .tmp; both have backslashes turned into slashes. The XML declaration
	 * names the platform default encoding, which the OutputStreamWriter also uses.
	 */
	public DataCompressor(String file) throws Exception {
		StringBuffer sbf = new StringBuffer(GZIP_DIRECTORY);
		sbf.append(file);
		mFileName = new File(sbf.toString()).getAbsolutePath().replace('\\',
				'/');
		sbf.append(".tmp");

		GZIPOutputStream gzipStream = new GZIPOutputStream(
				new FileOutputStream(sbf.toString()));
		OutputStreamWriter writer = new OutputStreamWriter(gzipStream);
		mWriter = new BufferedWriter(writer);
		mWriter.write("<?xml version=\"1.0\" encoding=\"");
		mWriter.write(System.getProperty("file.encoding"));
		mWriter.write("\"?><data>");
		mTmpFile = new File(sbf.toString()).getAbsolutePath().replace('\\','/');
		mEntryCount = 0;
	}

	/**
	 * Neither name nor content is escaped. A failed write is logged and not counted, so
	 * mEntryCount counts only entries written without an exception.
	 */
	public void addJSONEntry(String entryName, String content) {
		try {
			String keyTag = new KeyTag(entryName).getXMLElement();
			String valueTag = new ValueTag(content).getXMLElement();
			ItemTag iTag = new ItemTag(keyTag, valueTag);
			mWriter.write(iTag.getXMLElement());
			mEntryCount++;
		} catch (Exception ex) {
			DebugLogger.getLogger("DataCompressor").severe(
					"error adding JSON entry", ex);
		}
	}

	/**
	 * Deletes every .zip file and then every .tmp file in the zip directory, including those of
	 * instances still open. It does nothing if the directory is missing, and delete results are
	 * ignored.
	 */
	public static void cleanupAllSerializedFiles() {
		FilenameFilter filter = new CompressedFileFilter(GZIP_COMPRESS_EXTENSION);
		File dir = new File(GZIP_DIRECTORY);
		if (!dir.exists())
			return;
		File[] files = dir.listFiles(filter);
		for (File f : files) {
			f.delete();
		}

		// to delete the temp files
		filter = new CompressedFileFilter(".tmp");
		files = dir.listFiles(filter);
		for (File f : files) {
			f.delete();
		}
	}

	private static class CompressedFileFilter implements FilenameFilter {
		private String mExt;

		public CompressedFileFilter(String ext) {
			mExt = ext;
		}

		@Override
		public boolean accept(File f, String name) {
			return name.endsWith(mExt);
		}
	}

	/**
	 * Returns null, as File.listFiles does, when the zip directory does not exist.
	 */
	public static File[] getARFiles(FilenameFilter filter) {
		File f = new File(GZIP_DIRECTORY);
		return f.listFiles(filter);
	}

	public String getCompressedFile() {
		return mFileName;
	}

	/**
	 * Returns true when the file was finished or dropped as empty. Returns false if the writer was
	 * already released or an exception occurred; true is returned whatever renameTo reports.
	 */
	public boolean close() {

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (mWriter != null) {
				// An empty archive is closed and its .tmp deleted, so no final file exists at the
				// path getCompressedFile returns.
				if (mEntryCount == 0) {
					// no entries are added to GZIP, so its empty, no point in
					// keeping this
					mWriter.close();
					new File(mTmpFile).delete();
					return true;
				}
				// The closing root tag has to be written before close so the XML is complete;
				// closing the writer also finishes the gzip stream.
				mWriter.write("</data>");
				mWriter.flush();
				mWriter.close();
				mWriter = null;

				(new File(mTmpFile)).renameTo(new File(mFileName));
				return true;
			}
			return false;
		}

		catch (Exception ex) {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex1) {
			}
			DebugLogger.getLogger("DataCompressor").severe(
					"error adding JSON entry", ex);
			return false;
		}
	}

	private abstract class XMLTag {

		private String[] mKey;
		public XMLTag(String... key) {
			mKey = key;
		}

		public abstract String getStartTag();
		public abstract String getEndTag();

		/**
		 * Joins the start tag, each part in order, and the end tag. ItemTag gets the already built
		 * key and value elements as its two parts.
		 */
		public final String getXMLElement() {
			StringBuffer sbf = new StringBuffer(getStartTag());
			for (Object part : mKey) {
				sbf.append(part);
			}

			sbf.append(getEndTag());
			return sbf.toString();
		}

		public String toString() {
			return getXMLElement();
		}
	}

	private class ValueTag extends XMLTag {
		public ValueTag(String key) {
			super(key);
		}

		public String getStartTag() {
			return "<v><![CDATA[";
		}

		public String getEndTag() {
			return "]]></v>";
		}
	}

	private class KeyTag extends XMLTag {
		public KeyTag(String key) {
			super(key);
		}

		public String getStartTag() {
			return "<k>";
		}

		public String getEndTag() {
			return "</k>";
		}
	}

	private class ItemTag extends XMLTag {
		public ItemTag(String... key) {
			super(key);
		}

		public String getStartTag() {
			return "<i>";
		}

		public String getEndTag() {
			return "</i>";
		}
	}
}
