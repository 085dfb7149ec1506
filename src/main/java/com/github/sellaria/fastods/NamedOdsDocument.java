/*
 * Lets a caller write the whole document into a ZipUTF8Writer that it supplies; write failures
 * come back as IOException.
 */
package com.github.sellaria.fastods;

import com.github.jferard.fastods.OdsDocument;
import com.github.jferard.fastods.util.ZipUTF8Writer;

import java.io.IOException;

/**
 * A FastODS document (com.github.jferard:fastods) that AnonymousOdsFileWriter can save to a zip
 * writer.
 */
public interface NamedOdsDocument extends OdsDocument {
	void save(ZipUTF8Writer zipUTF8Writer) throws IOException;
}
