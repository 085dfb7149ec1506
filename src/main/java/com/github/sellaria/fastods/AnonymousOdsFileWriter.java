package com.github.sellaria.fastods;

import com.github.jferard.fastods.OdsDocument;
import com.github.jferard.fastods.util.ZipUTF8Writer;
import com.github.jferard.fastods.util.ZipUTF8WriterBuilder;
import com.github.jferard.fastods.util.ZipUTF8WriterImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a NamedOdsDocument to a stream or a file.
 */
public class AnonymousOdsFileWriter {
	private final Logger logger;
	private final NamedOdsDocument document;

	public AnonymousOdsFileWriter(final Logger logger,
						   final NamedOdsDocument document) {
		this.logger = logger;
		this.document = document;
	}

	/**
	 * Save the document to outputStream, using a default zip writer.
	 *
	 * @param outputStream the destination
	 * @throws IOException on error
	 */
	public void save(final OutputStream outputStream) throws IOException {
		this.save(
				ZipUTF8WriterImpl.builder().build(outputStream));
	}

	/**
	 * Save the document under name "fileName".
	 *
	 * @param fileName the file name
	 */
	public void saveAs(final String fileName) {
		this.saveAs(new File(fileName));
	}

	/**
	 * Save the document under name "fileName". An IOException is thrown
	 * although it is not declared.
	 *
	 * @param fileName the file name
	 */
	public void saveAs(final File fileName) {
		// The outer catch also catches IOException thrown by save itself, not only the wrapped
		// ones.
		try {
			try {
				this.save(new FileOutputStream(fileName));
			} catch (FileNotFoundException ex) {
				this.logger.log(Level.SEVERE, "Can't open " + fileName, ex);
				throw new IOException(ex);
			} catch (NullPointerException ex) { // no file name
				this.logger.log(Level.SEVERE, "No file", ex);
				throw new IOException(ex);
			}
		} catch (final Throwable thrown) {
			// The checked IOException is rethrown unchecked, so callers get it even though this
			// method declares nothing. The throw keyword only satisfies control flow, because
			// sneakyThrow never returns.
			throw AnonymousOdsFileWriter.sneakyThrow(thrown);
		}
	}

	/**
	 * Save the document to zipUTF8Writer. This is the method called
	 * internally by the other save methods.
	 *
	 * @param zipUTF8Writer the destination
	 * @throws IOException on error
	 */
	public void save(final ZipUTF8Writer zipUTF8Writer) throws IOException {
		document.save(zipUTF8Writer);
	}

	/**
	 * Save the document under name "fileName", using a writer made by builder.
	 *
	 * @param fileName the file name
	 * @param builder the builder of the zip writer
	 * @throws IOException on error
	 */
	public void saveAs(final String fileName,
					   final ZipUTF8WriterBuilder builder) throws IOException {
		try {
			// The file is opened before the builder runs, so a missing directory fails as
			// FileNotFoundException and is wrapped.
			ZipUTF8Writer zipUTF8Writer = builder.build(
					new FileOutputStream(fileName));
			this.save(zipUTF8Writer);
		} catch (FileNotFoundException ex) {
			this.logger.log(Level.SEVERE, "Can't open " + fileName, ex);
			throw new IOException(ex);
		}
	}

	/**
	 * @return the document
	 */
	public OdsDocument document() {
		return this.document;
	}

	/**
	 * Rethrows any throwable without the compiler requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable is thrown unchanged.
		throw (T) thrown;
	}
}
