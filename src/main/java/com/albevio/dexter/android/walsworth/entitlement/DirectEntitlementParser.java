/*
 * Builds the XML body sent to sign in with credentials and reads the sign-in reply back into a
 * DirectEntitlementResponse, using pull-parser helpers inherited from BaseXmlParser.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
/*package*/class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	DirectEntitlementParser()
	{
	}
	
	/**
	 * Escaping turns markup characters into entities, so an email of a&b<c becomes a&amp;b&lt;c
	 * inside emailAddress.
	 */
	public String createCredentialsPayload(String emailAddress, String password)
	{
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		
		// A null email or password is sent as an empty element instead of throwing from the
		// escaper.
		String escapedEmailAddress = escaper.escape(emailAddress != null ? emailAddress : "");
		String escapedPassword = escaper.escape(password != null ? password : "");
		
		// A null Locale means the format applies no localization.
		return String.format((Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", escapedEmailAddress, escapedPassword);
	}
	
	public DirectEntitlementResponse parseSignInResponse(InputStream is) throws IOException
	{
		// If the stream is null the defaults come back unchanged, with httpResponseCode -1 and a
		// null token.
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		
		if (is != null)
		{
			try
			{
				XmlPullParser parser = createParser(is);
				
				// The loop ends at the first END_TAG it meets itself, so each child element must
				// be fully consumed by its handler for the loop to stop at the enclosing element's
				// close.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						String name = parser.getName();
						
						if (name.equals("result"))
						{
							// parseInt throws NumberFormatException if the attribute is missing or
							// not numeric; that exception is not caught here and reaches the
							// caller.
							response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							response.errorCode = parser.getAttributeValue(null, "errorCode");
						}
						else if (name.equals("authToken"))
						{
							response.token = readXmlTextNoFail(parser);
						}
						else
						{
							// Unknown elements are skipped as a whole, so nested content inside
							// them never reaches the name checks.
							skipTag(parser);
						}
					}
				}
			}
			catch (XmlPullParserException e)
			{
				// Parser errors are wrapped so callers only need to handle IOException.
				throw new IOException(e);
			}
		}
		
		return response;
	}
}
