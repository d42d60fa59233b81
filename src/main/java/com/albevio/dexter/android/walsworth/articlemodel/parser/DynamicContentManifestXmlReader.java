package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is the front-end to the {@link DynamicContentManifestXmlSaxParser}.
 * For your convenience it logs parsing failures, wraps them in an
 * {@link ArticleReaderException} and closes the file handle for you.
 */
@Singleton
public class DynamicContentManifestXmlReader
{
	@Inject
	public DynamicContentManifestXmlReader()
	{
		
	}
	
	/**
	 * Converts the given InputStream that contains {@link DynamicContentManifestDescriptor} info
	 * into it's internal representation for usablity.  I will close the
	 * <code>InputStream</code> for you, if possible, and throw an exception if something bad happened. 
	 * 
	 * @param inManifestXml contains manifest as xml data
	 * @return internal Manifest model
	 * 
	 * @throws ArticleReaderException if parsing failed
	 * 
	 * @see DynamicContentManifestXmlSaxParser#parseManifestToInternalModel(InputStream)
	 */
	public DynamicContentManifestDescriptor readManifestXml(InputStream inManifestXml) throws ArticleReaderException
	{
		DynamicContentManifestDescriptor manifest = null;
		try {
			manifest = DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
		} catch (ArticleReaderException e) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!"); 
			// An ArticleReaderException is logged again and rethrown unwrapped.
			throw e;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest");
			// Anything else, runtime exceptions included, is wrapped so callers handle a single
			// checked type.
			throw new ArticleReaderException(e);
		} finally {
			// The stream is closed here even on success, so it cannot be read after this call.
			if (inManifestXml != null) {
				try {
					inManifestXml.close();
				} catch (Exception e) {
					// pass
				}
			}
		}
		
		return manifest;
	}	
}
