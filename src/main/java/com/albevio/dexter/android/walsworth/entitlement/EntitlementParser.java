/*
 * Turns the entitlement service's XML answers into typed response objects and builds the XML
 * bodies sent to it. Each parse method creates its response, then hands it with a ChildReader to
 * parse. parse opens the root through openResult, walks the root's children with nextChild, and
 * offers each child first to the reader and otherwise to readCommonChild. Readers consume the
 * children they recognise down to their end tag, pulling numbers through readLong and metering
 * data through readMetering, so the walk goes on at the next sibling. Pull parser and number
 * format errors surface as IOException, while the two create methods escape every value with
 * Guava's XML escapers.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.purchasing.Receipt;
import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the entitlement service's XML answers and writes its XML request bodies. The formats are
 * listed at the top of EntitlementService. Every answer is one root element (named "result")
 * whose attributes httpResponseCode and errorCode and whose child authToken fill the
 * EntitlementResponse fields; unknown elements and attributes are skipped.
 */
@Singleton
public class EntitlementParser extends BaseXmlParser
{
	/**
	 * Answer of the offers request.
	 */
	public static class OffersResponse extends EntitlementResponse
	{
		/**
		 * Starts empty; parseOffers appends offers in document order, so an answer with no offers
		 * element leaves it empty.
		 */
		public List<Offer> offers = new ArrayList<Offer>();
	}

	@Inject
	public EntitlementParser()
	{
	}

	// Request bodies
	//--------------------------------------------------------------------------------------------

	/**
	 * Each entry becomes <item entityId="key">value</item>; a null map gives an empty document.
	 */
	public String createContentVisibilityPayload(Map<String, String> restrictedContent)
	{
		// Attribute text gets the attribute escaper, which also escapes quotes, and element text
		// gets the content escaper; e.g. key a&b with value x<y gives <item
		// entityId="a&amp;b">x&lt;y</item>.
		Escaper attributeEscaper = XmlEscapers.xmlAttributeEscaper();
		Escaper contentEscaper = XmlEscapers.xmlContentEscaper();
		StringBuilder sb = new StringBuilder("<restrictedContent>");

		// An empty map gives the same <restrictedContent></restrictedContent> as a null one, and
		// items follow the map's own iteration order.
		if (restrictedContent != null)
		{
			for (Map.Entry<String, String> entry : restrictedContent.entrySet())
			{
				sb.append("<item entityId=\"")
					.append(attributeEscaper.escape(Strings.nullToEmpty(entry.getKey())))
					.append("\">")
					.append(contentEscaper.escape(Strings.nullToEmpty(entry.getValue())))
					.append("</item>");
			}
		}

		return sb.append("</restrictedContent>").toString();
	}

	public String createReceiptPayload(Receipt receipt)
	{
		Escaper attributeEscaper = XmlEscapers.xmlAttributeEscaper();
		Escaper contentEscaper = XmlEscapers.xmlContentEscaper();

		// receipt itself must not be null, but a null field becomes an empty attribute or element,
		// e.g. no signature gives <signature></signature>.
		return "<receipt productId=\"" + attributeEscaper.escape(Strings.nullToEmpty(receipt.productId)) + "\">"
			+ "<signedData>" + contentEscaper.escape(Strings.nullToEmpty(receipt.originalJson)) + "</signedData>"
			+ "<signature>" + contentEscaper.escape(Strings.nullToEmpty(receipt.signature)) + "</signature>"
			+ "</receipt>";
	}

	// Answers
	//--------------------------------------------------------------------------------------------

	/**
	 * For answers without a body of their own (receipts, RenewAuthToken, SignOut).
	 */
	public EntitlementResponse parseResult(InputStream is) throws IOException
	{
		// The reader always declines, so every child goes to readCommonChild and only authToken is
		// kept.
		return parse(is, new EntitlementResponse(), new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser)
			{
				return false;
			}
		});
	}

	public ProjectInfoResponse parseProjectInfo(InputStream is) throws IOException
	{
		final ProjectInfoResponse response = new ProjectInfoResponse();

		return parse(is, response, new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				if ("projectInfo".equals(parser.getName()))
				{
					// Attributes are read while the parser still sits on the projectInfo start
					// tag, before nextChild moves it; a missing timeStamp or duration gives 0.
					response.accessTicket = parser.getAttributeValue(null, "accessTicket");
					response.signature = parser.getAttributeValue(null, "signature");
					response.signingKeyId = parser.getAttributeValue(null, "signingKeyId");
					response.secureContentLevel = parser.getAttributeValue(null, "secureContentLevel");
					response.timeStamp = readLong(parser, "timeStamp", 0L);
					response.duration = readLong(parser, "duration", 0L);

					while (nextChild(parser))
					{
						String name = parser.getName();

						if ("integrators".equals(name))
						{
							// The recommended id is stored as written and is not checked against
							// the integrators read below.
							response.recommendedIntegrator = parser.getAttributeValue(null, "recommended");

							while (nextChild(parser))
							{
								if ("integrator".equals(parser.getName()))
								{
									Integrator integrator = new Integrator();
									integrator.id = parser.getAttributeValue(null, "id");
									integrator.authenticationUrl = parser.getAttributeValue(null, "authenticationUrl");
									integrator.directEntitlementUrl = parser.getAttributeValue(null, "directEntitlementUrl");
									integrator.forgotPasswordUrl = parser.getAttributeValue(null, "forgotPasswordUrl");
									integrator.createAccountUrl = parser.getAttributeValue(null, "createAccountUrl");

									// An integrator without an id is dropped rather than stored
									// under a null key.
									if (integrator.id != null)
									{
										response.integrators.put(integrator.id, integrator);
									}
								}
								// Every child goes through skipTag after its attributes are read,
								// whether or not it was an integrator, before the loop looks for
								// the next sibling.
								skipTag(parser);
							}
						}
						else if ("metering".equals(name))
						{
							// readMetering runs its own nextChild loop up to the metering end tag,
							// so no skipTag follows this branch.
							response.metering = readMetering(parser);
						}
						else
						{
							skipTag(parser);
						}
					}
				}
				else
				{
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Only the product ids listed come back as entitlements; the caller treats every other
	 * requested id as not entitled.
	 */
	public EntitlementDetailsResponse parseEntitlements(InputStream is) throws IOException
	{
		final EntitlementDetailsResponse response = new EntitlementDetailsResponse();

		return parse(is, response, new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				if ("entitlements".equals(parser.getName()))
				{
					while (nextChild(parser))
					{
						if ("entitlement".equals(parser.getName()))
						{
							EntitlementDescriptor descriptor = new EntitlementDescriptor();
							descriptor.productId = parser.getAttributeValue(null, "productId");
							descriptor.accessTicket = parser.getAttributeValue(null, "accessTicket");
							descriptor.signature = parser.getAttributeValue(null, "signature");
							descriptor.signingKeyId = parser.getAttributeValue(null, "signingKeyId");
							descriptor.subscriberId = parser.getAttributeValue(null, "subscriberId");
							descriptor.subscriberType = parser.getAttributeValue(null, "subscriberType");
							descriptor.timeStamp = readLong(parser, "timeStamp", 0L);
							descriptor.duration = readLong(parser, "duration", 0L);

							String sources = parser.getAttributeValue(null, "sources");
							if (!Strings.isNullOrEmpty(sources))
							{
								// e.g. " a, b,,c " gives [a, b, c]; an absent or empty attribute
								// leaves sources as the descriptor was created.
								descriptor.sources = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(sources);
							}

							// An entry without a product id or a ticket entitles nothing.
							if (descriptor.productId != null && !Strings.isNullOrEmpty(descriptor.accessTicket))
							{
								// A non-null but empty productId still passes this check, unlike
								// an empty ticket.
								response.entitlements.add(descriptor);
							}
						}
						skipTag(parser);
					}
				}
				else
				{
					return false;
				}
				return true;
			}
		});
	}

	public OffersResponse parseOffers(InputStream is) throws IOException
	{
		final OffersResponse response = new OffersResponse();

		return parse(is, response, new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				if ("offers".equals(parser.getName()))
				{
					while (nextChild(parser))
					{
						if ("offer".equals(parser.getName()))
						{
							Offer offer = new Offer();
							offer.id = parser.getAttributeValue(null, "id");
							offer.label = parser.getAttributeValue(null, "label");
							offer.description = parser.getAttributeValue(null, "description");
							offer.price = parser.getAttributeValue(null, "price");
							offer.type = parser.getAttributeValue(null, "type");
							// isFree is true only for the text true in any letter case; an absent
							// attribute or any other value gives false, as visible does below.
							offer.isFree = "true".equalsIgnoreCase(parser.getAttributeValue(null, "isFree"));

							if (offer.id != null)
							{
								response.offers.add(offer);
							}
						}
						skipTag(parser);
					}
				}
				else
				{
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * The timestamp is left at 0 for the caller to set; duration stays -1 when the answer has
	 * none.
	 */
	public ContentVisibilityResponse parseContentVisibility(InputStream is) throws IOException
	{
		final ContentVisibilityResponse response = new ContentVisibilityResponse();

		return parse(is, response, new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				if ("contentVisibility".equals(parser.getName()))
				{
					response.hash = parser.getAttributeValue(null, "hash");
					response.duration = readLong(parser, "duration", -1L);
					// The map is made only when the contentVisibility element appears, and a
					// repeated entityId keeps its last visible value.
					response.contentVisibilityMap = new HashMap<String, Boolean>();

					while (nextChild(parser))
					{
						if ("item".equals(parser.getName()))
						{
							String entityId = parser.getAttributeValue(null, "entityId");
							if (entityId != null)
							{
								response.contentVisibilityMap.put(entityId, "true".equalsIgnoreCase(parser.getAttributeValue(null, "visible")));
							}
						}
						skipTag(parser);
					}
				}
				else
				{
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Answer of registerArticleView: the metering element alone. Without one, enabled stays
	 * false.
	 */
	public ArticlePreviewResponse parseArticlePreview(InputStream is) throws IOException
	{
		final ArticlePreviewResponse response = new ArticlePreviewResponse();

		return parse(is, response, new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				if ("metering".equals(parser.getName()))
				{
					// With several metering elements the last one's fields win; consumedPreviews
					// is replaced by readMetering's list, not merged.
					ArticlePreviewResponse metering = readMetering(parser);
					response.enabled = metering.enabled;
					response.period = metering.period;
					response.threshold = metering.threshold;
					response.nextPeriodStart = metering.nextPeriodStart;
					response.remainingPreviews = metering.remainingPreviews;
					response.consumedPreviews = metering.consumedPreviews;
				}
				else
				{
					return false;
				}
				return true;
			}
		});
	}

	public SubscriptionsResponse parseSubscriptions(InputStream is) throws IOException
	{
		final SubscriptionsResponse response = new SubscriptionsResponse();

		return parse(is, response, new ChildReader()
		{
			@Override
			public boolean read(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				if ("subscriptionState".equals(parser.getName()))
				{
					response.subscriptionState = readXmlText(parser);
				}
				else
				{
					return false;
				}
				return true;
			}
		});
	}

	// Helpers
	//--------------------------------------------------------------------------------------------

	/**
	 * Reads the children of an answer's root element that are the answer's own; false leaves the
	 * child to readCommonChild.
	 */
	private interface ChildReader
	{
		/**
		 * Returning true means the reader consumed the child through its end tag, so nextChild
		 * continues at the next sibling; false must come before the parser moves, because
		 * readCommonChild reads the same child from its start tag.
		 */
		boolean read(XmlPullParser parser) throws XmlPullParserException, IOException;
	}

	/**
	 * Reads an answer: the root's attributes, then each child through the reader, or as a common
	 * child when the reader leaves it.
	 */
	private static <T extends EntitlementResponse> T parse(InputStream is, T response, ChildReader reader) throws IOException
	{
		try
		{
			XmlPullParser parser = openResult(is, response);

			while (nextChild(parser))
			{
				if (!reader.read(parser))
				{
					readCommonChild(parser, response);
				}
			}
		}
		catch (XmlPullParserException | NumberFormatException e)
		{
			throw new IOException(e);
		}

		// The readers fill response through their own final reference to it, so the instance
		// passed in is the one returned.
		return response;
	}

	/**
	 * Positions the parser on the root START_TAG and reads its attributes.
	 */
	private static XmlPullParser openResult(InputStream is, EntitlementResponse response) throws XmlPullParserException, IOException
	{
		// A null stream fails early with an IOException instead of inside the parser.
		if (is == null)
		{
			throw new IOException("No answer body");
		}

		XmlPullParser parser = createParser(is);
		// nextTag skips whitespace and lands on the root start tag; non-whitespace text before the
		// root throws XmlPullParserException.
		parser.nextTag();

		// A root without httpResponseCode counts as 200, and " 404 " trims to 404.
		String code = parser.getAttributeValue(null, "httpResponseCode");
		// The code must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		response.httpResponseCode = code != null ? Integer.parseInt(code.trim()) : 200;
		response.errorCode = parser.getAttributeValue(null, "errorCode");

		return parser;
	}

	/**
	 * Moves to the next child START_TAG of the current element; false at the element's END_TAG.
	 */
	private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int event;

		do
		{
			// Text and whitespace between tags are passed over; END_DOCUMENT also ends the loop,
			// so a truncated answer returns false instead of looping forever on the repeated end
			// event.
			event = parser.next();
		}
		while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT);

		return event == XmlPullParser.START_TAG;
	}

	private static void readCommonChild(XmlPullParser parser, EntitlementResponse response) throws XmlPullParserException, IOException
	{
		// Reached only for children a reader declined, so authToken is read from any answer whose
		// reader lets it through, and every other child is skipped whole.
		if ("authToken".equals(parser.getName()))
		{
			response.authToken = readXmlText(parser);
		}
		else
		{
			skipTag(parser);
		}
	}

	private static ArticlePreviewResponse readMetering(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// A separate object is filled so parseProjectInfo can store it as is and
		// parseArticlePreview can copy its fields.
		ArticlePreviewResponse metering = new ArticlePreviewResponse();
		metering.enabled = "true".equalsIgnoreCase(parser.getAttributeValue(null, "enabled"));
		metering.period = parser.getAttributeValue(null, "period");
		// The (int) cast narrows by Java's rules, so a threshold of 4294967297 becomes 1.
		metering.threshold = (int) readLong(parser, "threshold", 0L);
		metering.nextPeriodStart = readLong(parser, "nextPeriodStart", 0L);
		metering.remainingPreviews = (int) readLong(parser, "remainingPreviews", 0L);

		while (nextChild(parser))
		{
			if ("consumedPreview".equals(parser.getName()))
			{
				String articleId = parser.getAttributeValue(null, "articleId");
				// A consumedPreview without an articleId adds nothing.
				if (articleId != null)
				{
					metering.consumedPreviews.add(articleId);
				}
			}
			skipTag(parser);
		}

		return metering;
	}

	private static long readLong(XmlPullParser parser, String attribute, long defaultValue)
	{
		String value = parser.getAttributeValue(null, attribute);
		// null or empty gives the default and " 60 " gives 60, but a value of only spaces trims to
		// empty, so Long.parseLong throws NumberFormatException, which parse turns into
		// IOException.
		return Strings.isNullOrEmpty(value) ? defaultValue : Long.parseLong(value.trim());
	}
}
