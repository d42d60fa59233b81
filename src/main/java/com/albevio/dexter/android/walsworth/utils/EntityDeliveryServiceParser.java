package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.CardTemplate.CardBlueprint;
import com.albevio.dexter.android.walsworth.model.CardTemplate.GroupAlignment;
import com.albevio.dexter.android.walsworth.model.CardTemplate.TextAlignment;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.BannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DownSamplesLinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DynamicBannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.IslandDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.MoreObjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Streaming (Jackson) parser of the entity delivery service responses into the model/vo
 * descriptors. Every key the parser reads is a constant below; the content server serves exactly
 * these. Unknown keys are skipped.
 *
 * <h3>Fields common to every entity</h3>
 * <pre>
 * "entityType": "publication" | "view" (or "collection") | "article" | "banner" | "dynamicBanner"
 *               | "layout" | "cardTemplate"             (needed on the items of an elements page)
 * "entityId": "urn:pub1:article:a1", "entityName": "a1" (or "name"), "version": "3",
 * "publicationId": "pub1", "url": "...", "isShell": false,
 * "published" / "created" / "modified": "2026-01-01T00:00:00Z" (ISO 8601, or epoch millis),
 * "_links": { "self": {"href": "/publication/pub1/article/a1;version=3"},
 *             "latestVersion": {"href": "/publication/pub1/article/a1"},
 *             "someLink": {"href": "...", "entityId": "...", "entityName": "...", "width": "800",
 *                          "height": "600", "downSamples": [{"size": 400, "href": "..."}]} }
 * </pre>
 * A link is an object with "href"; its other plain values go to LinkDescriptor.otherData as
 * strings (so "entityId", "entityName", "width", "height"), "downSamples" becomes the link's
 * DownSamplesLinkDescriptor (size = longer edge). selfHref is _links.self.href. An array of links
 * becomes one LinkDescriptor (href of the first) with the list in otherData under the link name;
 * _links.cardTemplates (layout) lists shell CardTemplateDescriptors under otherData "cardTemplates".
 *
 * <h3>Content elements (article, view, banner, dynamicBanner)</h3>
 * <pre>
 * "title", "shortTitle", "abstract", "shortAbstract", "keywords": ["k"], "productIds": ["p"],
 * "department", "category", "author", "authorUrl", "isAd", "adType", "adCategory", "advertiser",
 * "importance", "socialShareUrl", "sortValue", "availabilityDate",
 * _links: "thumbnail", "socialSharing" (images), "contentUrl"
 * </pre>
 *
 * <h3>Publication (parsePublication)</h3>
 * <pre>
 * {"entityType": "publication", "entityId": "urn:pub1", "entityName": "pub1", "version": "1",
 *  "title": "My Pub", "productIds": [], "socialSharingEnabled": true, "searchEnabled": false,
 *  "searchPreflightEnabled": false, "searchProductionEnabled": false,
 *  "_links": {"self": {"href": "/publication/pub1"},
 *    "getEntity": {"href": "/publication/pub1/{entityType}/{entityName}"},
 *    "search": {"href": "/publication/pub1/search?q={query}&embed={embed}"},
 *    "getArticleProductIds": {"href": "/publication/pub1/article/{entityName}/productIds"},
 *    "registerDeviceForPushNotifications": {"href": "..."}, "logo": {"href": "/images/logo.png"},
 *    "topLevelContentBrowsePage": {"href": "/publication/pub1/view/top", "entityId": "urn:pub1:view:top",
 *                                  "entityName": "top"}}}
 * </pre>
 * ("topLevelTabletContentBrowsePage"/"topLevelPhoneContentBrowsePage" likewise; an embedded view
 * object under "topLevelContent"/"topLevelTabletContent"/"topLevelPhoneContent" is read too.)
 *
 * <h3>View / collection (parseCollection)</h3>
 * <pre>
 * {"entityType": "view", "entityId": "urn:pub1:view:top", "entityName": "top", "version": "2",
 *  "title": "Top", "openTo": "browsePage", "readingPosition": "reset", "allowDownload": true,
 *  "isIssue": false, "maxSize": 100, "horizontalNavigation": true, "searchKeyword": "...",
 *  "_links": {"self": {"href": "/publication/pub1/view/top;version=2"},
 *    "latestVersion": {"href": "/publication/pub1/view/top"},
 *    "elements": {"href": "/publication/pub1/view/top/elements?page=1"},
 *    "layout": {"href": "/publication/pub1/layout/grid;version=1", "entityId": "urn:pub1:layout:grid",
 *               "entityName": "grid"},
 *    "findElement": {"href": "/publication/pub1/view/top/elements/{entityType}/{entityName}"},
 *    "background": {"href": "/images/bg.png", "width": "1024", "height": "768"},
 *    "thumbnail": {"href": "/images/top.jpg"}},
 *  "_embedded": {"elements": {elements page}, "layout": {layout}, "cardTemplates": [{card template}]}}
 * </pre>
 * ("_embedded" is optional; with both elements and layout embedded no further requests are made.)
 *
 * <h3>Elements page (parseElements)</h3>
 * <pre>
 * {"totalNumberOfItems": 2,
 *  "elements": [
 *    {"entityType": "article", "entityId": "urn:pub1:article:a1", "entityName": "a1", "version": "1",
 *     "title": "A1", "sortValue": "0001",
 *     "_links": {"self": {"href": "/publication/pub1/article/a1;version=1"},
 *                "cardTemplate": {"href": "/publication/pub1/cardTemplate/t1;version=1",
 *                                 "entityId": "urn:pub1:cardTemplate:t1", "entityName": "t1"}}},
 *    {"entityType": "view", "entityId": "urn:pub1:view:nested", ...}],
 *  "_links": {"self": {"href": "/publication/pub1/view/top/elements?page=1"},
 *             "next": {"href": "/publication/pub1/view/top/elements?page=2"},
 *             "prev": {"href": "..."}}}
 * </pre>
 * (Without "entityType" the type is taken from the third part of the entityId, then from the
 * self href path.)
 *
 * <h3>Article (parseArticle)</h3>
 * <pre>
 * {"entityType": "article", ..., "title": "A1", "accessState": "free" | "metered" | "protected",
 *  "hideFromBrowsePage": false, "includeInHome": true, "isTrustedContent": false,
 *  "isFitToScreen": true, "isSmoothscrolling": false,
 *  "_links": {"self": {...}, "articleFolio": {"href": "/publication/pub1/article/a1/contents/manifest.xml"},
 *             "productIds": {"href": "/publication/pub1/article/a1/productIds"},
 *             "thumbnail": {"href": "/images/a1.jpg"}}}
 * </pre>
 *
 * <h3>Banner (parseBanner) and dynamic banner (parseDynamicBanner)</h3>
 * <pre>
 * {"entityType": "banner", ..., "tapAction": "webLink", "url": "http://example.com",
 *  "_links": {"self": {...}, "thumbnail": {"href": "/images/b1.jpg"}}}
 * {"entityType": "dynamicBanner", ..., "isTrustedContent": false,
 *  "_links": {"self": {...}, "folio": {"href": "/publication/pub1/dynamicBanner/d1/contents/manifest.xml"}}}
 * </pre>
 *
 * <h3>Layout (parseLayout)</h3>
 * <pre>
 * {"entityType": "layout", "entityId": "urn:pub1:layout:grid", "entityName": "grid", "version": "1",
 *  "layoutType": "grid", "cellsPerLine": 3, "cellAspectRatio": 1.0, "lateralMargin": "10dip",
 *  "topMargin": "10dip", "gutter": "10dip", "backgroundColor": "#ffffff", "useBackgroundImage": false,
 *  "islands": [{"top": 0, "left": 0, "cardType": "t1"}],
 *  "_links": {"self": {...},
 *    "cardTemplates": [{"href": "/publication/pub1/cardTemplate/t1;version=1",
 *                       "entityId": "urn:pub1:cardTemplate:t1", "entityName": "t1"}]},
 *  "_embedded": {"cardTemplates": [{card template}]}}
 * </pre>
 *
 * <h3>Card template (parseCardTemplate)</h3>
 * <pre>
 * {"entityType": "cardTemplate", "entityId": "urn:pub1:cardTemplate:t1", "entityName": "t1",
 *  "version": "1", "width": 1, "height": 1,
 *  "layout": "image-top" | "image-left" | "image-right" | "full-image" | "no-image",
 *  "backgroundColor": "#ffffff",
 *  "margins": {"left": "0dip", "right": "0dip", "top": "0dip", "bottom": "0dip"},
 *  "padding": {"left": "4dip", ...},
 *  "borders": {"left": {"stroke": "1dip", "color": "#cccccc"}, ...},
 *  "image": {"margins": {...}, "aspectRatio": 1.5, "backgroundColor": "#000000",
 *            "overlayColor": "#000000", "source": "thumbnail"},
 *  "metadataGroup": {"margins": {...}, "padding": {...}, "align": "top" | "middle" | "bottom",
 *    "backgroundColor": "#ffffff",
 *    "field1": {"margins": {...}, "padding": {...}, "align": "left" | "center" | "right",
 *               "fontFace": "sans-serif", "fontSize": "14dip", "fontColor": "#000000",
 *               "backgroundColor": "#ffffff", "leading": "auto", "letterSpacing": "auto",
 *               "text": "{title}"},
 *    "field2": {...}, "field3": {...}},
 *  "_links": {"self": {...}}}
 * </pre>
 * Colours are "#rrggbb" (opaque) or "#aarrggbb" strings, or integers.
 *
 * <h3>Product ids (parseProductIds)</h3>
 * <pre>
 * {"productIds": ["com.example.issue1", "com.example.sub"]}   (a bare array is read too)
 * </pre>
 */
@Singleton
public class EntityDeliveryServiceParser {

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Keys
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	// common entity keys
	public static final String KEY_ENTITY_TYPE = "entityType";
	public static final String KEY_ENTITY_ID = "entityId";
	public static final String KEY_ENTITY_NAME = "entityName";
	public static final String KEY_NAME = "name";
	public static final String KEY_VERSION = "version";
	public static final String KEY_PUBLICATION_ID = "publicationId";
	public static final String KEY_URL = "url";
	public static final String KEY_IS_SHELL = "isShell";
	public static final String KEY_PUBLISHED = "published";
	public static final String KEY_CREATED = "created";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_LINKS = "_links";
	public static final String KEY_EMBEDDED = "_embedded";

	// link keys
	public static final String KEY_HREF = "href";
	public static final String KEY_DOWN_SAMPLES = "downSamples";
	public static final String KEY_DOWN_SAMPLE_SIZE = "size";
	public static final String LINK_SELF = "self";
	public static final String LINK_LATEST_VERSION = "latestVersion";
	public static final String LINK_CARD_TEMPLATES = "cardTemplates";

	// content element keys
	public static final String KEY_TITLE = "title";
	public static final String KEY_SHORT_TITLE = "shortTitle";
	public static final String KEY_ABSTRACT = "abstract";
	public static final String KEY_SHORT_ABSTRACT = "shortAbstract";
	public static final String KEY_KEYWORDS = "keywords";
	public static final String KEY_PRODUCT_IDS = "productIds";
	public static final String KEY_DEPARTMENT = "department";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_AUTHOR_URL = "authorUrl";
	public static final String KEY_IS_AD = "isAd";
	public static final String KEY_AD_TYPE = "adType";
	public static final String KEY_AD_CATEGORY = "adCategory";
	public static final String KEY_ADVERTISER = "advertiser";
	public static final String KEY_IMPORTANCE = "importance";
	public static final String KEY_SOCIAL_SHARE_URL = "socialShareUrl";
	public static final String KEY_SORT_VALUE = "sortValue";
	public static final String KEY_AVAILABILITY_DATE = "availabilityDate";
	public static final String KEY_IS_TRUSTED_CONTENT = "isTrustedContent";

	// publication keys
	public static final String KEY_SOCIAL_SHARING_ENABLED = "socialSharingEnabled";
	public static final String KEY_SEARCH_ENABLED = "searchEnabled";
	public static final String KEY_SEARCH_PREFLIGHT_ENABLED = "searchPreflightEnabled";
	public static final String KEY_SEARCH_PRODUCTION_ENABLED = "searchProductionEnabled";
	public static final String KEY_TOP_LEVEL_CONTENT = "topLevelContent";
	public static final String KEY_TOP_LEVEL_TABLET_CONTENT = "topLevelTabletContent";
	public static final String KEY_TOP_LEVEL_PHONE_CONTENT = "topLevelPhoneContent";

	// collection keys
	public static final String KEY_SEARCH_KEYWORD = "searchKeyword";
	public static final String KEY_OPEN_TO = "openTo";
	public static final String KEY_ALLOW_DOWNLOAD = "allowDownload";
	public static final String KEY_IS_ISSUE = "isIssue";
	public static final String KEY_MAX_SIZE = "maxSize";
	public static final String KEY_HORIZONTAL_NAVIGATION = "horizontalNavigation";
	public static final String KEY_READING_POSITION = "readingPosition";
	public static final String KEY_ELEMENTS = "elements";
	public static final String KEY_LAYOUT = "layout";
	public static final String KEY_CARD_TEMPLATES = "cardTemplates";

	// elements page keys
	public static final String KEY_TOTAL_NUMBER_OF_ITEMS = "totalNumberOfItems";

	// article keys
	public static final String KEY_HIDE_FROM_BROWSE_PAGE = "hideFromBrowsePage";
	public static final String KEY_ACCESS_STATE = "accessState";
	public static final String KEY_INCLUDE_IN_HOME = "includeInHome";
	public static final String KEY_IS_FIT_TO_SCREEN = "isFitToScreen";
	public static final String KEY_IS_SMOOTHSCROLLING = "isSmoothscrolling";

	// banner keys
	public static final String KEY_TAP_ACTION = "tapAction";

	// layout keys
	public static final String KEY_LAYOUT_TYPE = "layoutType";
	public static final String KEY_CELLS_PER_LINE = "cellsPerLine";
	public static final String KEY_CELL_ASPECT_RATIO = "cellAspectRatio";
	public static final String KEY_LATERAL_MARGIN = "lateralMargin";
	public static final String KEY_TOP_MARGIN = "topMargin";
	public static final String KEY_GUTTER = "gutter";
	public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
	public static final String KEY_USE_BACKGROUND_IMAGE = "useBackgroundImage";
	public static final String KEY_ISLANDS = "islands";
	public static final String KEY_ISLAND_TOP = "top";
	public static final String KEY_ISLAND_LEFT = "left";
	public static final String KEY_ISLAND_CARD_TYPE = "cardType";

	// card template keys ("layout" is the blueprint)
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_BLUEPRINT = "layout";
	public static final String KEY_MARGINS = "margins";
	public static final String KEY_PADDING = "padding";
	public static final String KEY_BORDERS = "borders";
	public static final String KEY_STROKE = "stroke";
	public static final String KEY_COLOR = "color";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_ASPECT_RATIO = "aspectRatio";
	public static final String KEY_OVERLAY_COLOR = "overlayColor";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_METADATA_GROUP = "metadataGroup";
	public static final String KEY_FIELD1 = "field1";
	public static final String KEY_FIELD2 = "field2";
	public static final String KEY_FIELD3 = "field3";
	public static final String KEY_ALIGN = "align";
	public static final String KEY_FONT_FACE = "fontFace";
	public static final String KEY_FONT_SIZE = "fontSize";
	public static final String KEY_FONT_COLOR = "fontColor";
	public static final String KEY_LEADING = "leading";
	public static final String KEY_LETTER_SPACING = "letterSpacing";
	public static final String KEY_TEXT = "text";
	public static final String KEY_SIDE_LEFT = "left";
	public static final String KEY_SIDE_RIGHT = "right";
	public static final String KEY_SIDE_TOP = "top";
	public static final String KEY_SIDE_BOTTOM = "bottom";

	// link extra data read by the model
	public static final String LINK_DATA_ENTITY_ID = "entityId";
	public static final String LINK_DATA_ENTITY_NAME = "entityName";
	public static final String LINK_DATA_VERSION = "version";

	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSX",
		"yyyy-MM-dd'T'HH:mm:ssX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd"
	};

	@Inject
	JsonFactory _jsonFactory;

	@Inject
	public EntityDeliveryServiceParser() {
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Public API
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public PublicationDescriptor parsePublication(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new PublicationDescriptor());
	}

	public CollectionDescriptor parseCollection(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new CollectionDescriptor());
	}

	public ArticleDescriptor parseArticle(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new ArticleDescriptor());
	}

	public BannerDescriptor parseBanner(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new BannerDescriptor());
	}

	public DynamicBannerDescriptor parseDynamicBanner(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new DynamicBannerDescriptor());
	}

	public LayoutDescriptor parseLayout(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new LayoutDescriptor());
	}

	public CardTemplateDescriptor parseCardTemplate(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new CardTemplateDescriptor());
	}

	public ElementsDescriptor parseElements(InputStream json) throws EntityDeliveryServiceParserException {
		return parseRoot(json, new ElementsDescriptor());
	}

	/**
	 * Reads {"productIds": [...]} or a bare array of ids. Non-string entries are left out.
	 */
	public List<String> parseProductIds(InputStream json) throws IOException {
		JsonParser jp = _jsonFactory.createParser(json);
		try {
			List<String> ids = new ArrayList<String>();
			JsonToken token = jp.nextToken();
			if (token == JsonToken.START_ARRAY) {
				ids = readStringArray(jp);
			} else if (token == JsonToken.START_OBJECT) {
				while (jp.nextToken() == JsonToken.FIELD_NAME) {
					String field = jp.getCurrentName();
					JsonToken value = jp.nextToken();
					if (KEY_PRODUCT_IDS.equals(field) && value == JsonToken.START_ARRAY) {
						ids = readStringArray(jp);
					} else {
						jp.skipChildren();
					}
				}
			} else {
				throw new IOException("Unexpected product ids response: " + token);
			}
			return ids;
		} finally {
			closeQuietly(jp);
		}
	}

	/**
	 * Builds a shell layout descriptor from a collection's "layout" link: the href is both the self
	 * and the latest version link, entityId and entityName come from the link's extra data.
	 */
	public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
		LayoutDescriptor desc = new LayoutDescriptor();
		desc.isShell = true;
		fillShellFromLink(desc, link);
		return desc;
	}

	/**
	 * Turns the absolute expiry (server clock, seconds) into a local timestamp and a duration, both
	 * in seconds, as Entity keeps them: the timestamp is the local time of the request, the
	 * duration the time the server gives the token from its Date. Without a server date the local
	 * request time stands in for it. Nothing changes when the descriptor carries no expiry.
	 */
	public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor desc, long requestMillis, long serverDateMillis) {
		if (desc == null || desc.edgeAuthTokenExpiration == null) {
			return;
		}

		long serverSeconds = (serverDateMillis > 0 ? serverDateMillis : requestMillis) / 1000L;

		desc.edgeAuthTokenTimestamp = requestMillis / 1000L;
		desc.edgeAuthTokenDuration = desc.edgeAuthTokenExpiration - serverSeconds;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Root handling
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private <T extends EntityDescriptor> T parseRoot(InputStream json, T desc) throws EntityDeliveryServiceParserException {
		if (json == null) {
			throw new EntityDeliveryServiceParserException("No JSON to parse for " + desc.getClass().getSimpleName());
		}

		JsonParser jp = null;
		try {
			jp = _jsonFactory.createParser(json);
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				throw new EntityDeliveryServiceParserException("Expected a JSON object for " + desc.getClass().getSimpleName());
			}
			parseEntityObject(jp, desc);
			return desc;
		} catch (IOException | RuntimeException e) {
			throw new EntityDeliveryServiceParserException(e);
		} finally {
			closeQuietly(jp);
		}
	}

	/**
	 * Entered on the entity's START_OBJECT, leaves on its END_OBJECT.
	 */
	private void parseEntityObject(JsonParser jp, EntityDescriptor desc) throws IOException, EntityDeliveryServiceParserException {
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String field = jp.getCurrentName();
			jp.nextToken();
			if (!readField(jp, field, desc)) {
				jp.skipChildren();
			}
		}
		finishEntity(desc);
	}

	private void finishEntity(EntityDescriptor desc) {
		if (desc.links == null) {
			desc.links = new HashMap<String, LinkDescriptor>();
		}
		if (desc.selfHref == null && desc.links.containsKey(LINK_SELF)) {
			desc.selfHref = desc.links.get(LINK_SELF).href;
		}
		if (desc.isShell == null) {
			desc.isShell = false;
		}
	}

	/**
	 * Reads the value under the parser for the field, returning false when the field is not one of
	 * the descriptor's (the caller then skips it).
	 */
	private boolean readField(JsonParser jp, String field, EntityDescriptor desc) throws IOException, EntityDeliveryServiceParserException {
		if (desc instanceof PublicationDescriptor && readPublicationField(jp, field, (PublicationDescriptor) desc)) {
			return true;
		}
		if (desc instanceof CollectionDescriptor && readCollectionField(jp, field, (CollectionDescriptor) desc)) {
			return true;
		}
		if (desc instanceof ArticleDescriptor && readArticleField(jp, field, (ArticleDescriptor) desc)) {
			return true;
		}
		if (desc instanceof BannerDescriptor && readBannerField(jp, field, (BannerDescriptor) desc)) {
			return true;
		}
		if (desc instanceof DynamicContentDescriptor && readDynamicContentField(jp, field, (DynamicContentDescriptor) desc)) {
			return true;
		}
		if (desc instanceof LayoutDescriptor && readLayoutField(jp, field, (LayoutDescriptor) desc)) {
			return true;
		}
		if (desc instanceof CardTemplateDescriptor && readCardTemplateField(jp, field, (CardTemplateDescriptor) desc)) {
			return true;
		}
		if (desc instanceof ElementsDescriptor && readElementsField(jp, field, (ElementsDescriptor) desc)) {
			return true;
		}
		if (desc instanceof ContentDescriptor && readContentField(jp, field, (ContentDescriptor) desc)) {
			return true;
		}
		return readEntityField(jp, field, desc);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Per type fields
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private boolean readEntityField(JsonParser jp, String field, EntityDescriptor desc) throws IOException {
		switch (field) {
			case KEY_ENTITY_ID:
				desc.entityId = readString(jp);
				return true;
			case KEY_ENTITY_NAME:
			case KEY_NAME:
				desc.name = readString(jp);
				return true;
			case KEY_VERSION:
				desc.version = readString(jp);
				return true;
			case KEY_PUBLICATION_ID:
				desc.publicationId = readString(jp);
				return true;
			case KEY_URL:
				desc.url = readString(jp);
				return true;
			case KEY_IS_SHELL:
				desc.isShell = readBoolean(jp);
				return true;
			case KEY_PUBLISHED:
				desc.published = readDate(jp);
				return true;
			case KEY_CREATED:
				desc.created = readDate(jp);
				return true;
			case KEY_MODIFIED:
				desc.modified = readDate(jp);
				return true;
			case KEY_LINKS:
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					desc.links = readLinks(jp);
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	private boolean readContentField(JsonParser jp, String field, ContentDescriptor desc) throws IOException {
		switch (field) {
			case KEY_TITLE:
				desc.title = readString(jp);
				return true;
			case KEY_SHORT_TITLE:
				desc.shortTitle = readString(jp);
				return true;
			case KEY_ABSTRACT:
				desc.longAbstract = readString(jp);
				return true;
			case KEY_SHORT_ABSTRACT:
				desc.shortAbstract = readString(jp);
				return true;
			case KEY_KEYWORDS:
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					desc.keywords = readStringArray(jp);
					return true;
				}
				return false;
			case KEY_PRODUCT_IDS:
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					desc.productIds = readStringArray(jp);
					return true;
				}
				return false;
			case KEY_DEPARTMENT:
				desc.department = readString(jp);
				return true;
			case KEY_CATEGORY:
				desc.category = readString(jp);
				return true;
			case KEY_AUTHOR:
				desc.author = readString(jp);
				return true;
			case KEY_AUTHOR_URL:
				desc.authorUrl = readString(jp);
				return true;
			case KEY_IS_AD:
				desc.isAd = readBoolean(jp);
				return true;
			case KEY_AD_TYPE:
				desc.adType = readString(jp);
				return true;
			case KEY_AD_CATEGORY:
				desc.adCategory = readString(jp);
				return true;
			case KEY_ADVERTISER:
				desc.advertiser = readString(jp);
				return true;
			case KEY_IMPORTANCE:
				desc.importance = readString(jp);
				return true;
			case KEY_SOCIAL_SHARE_URL:
				desc.socialShareUrl = readString(jp);
				return true;
			case KEY_SORT_VALUE:
				desc.sortValue = readString(jp);
				return true;
			case KEY_AVAILABILITY_DATE:
				desc.availabilityDate = readDate(jp);
				return true;
			default:
				return false;
		}
	}

	private boolean readPublicationField(JsonParser jp, String field, PublicationDescriptor desc) throws IOException, EntityDeliveryServiceParserException {
		switch (field) {
			case KEY_TITLE:
				desc.title = readString(jp);
				return true;
			case KEY_PRODUCT_IDS:
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					desc.productIds = readStringArray(jp);
					return true;
				}
				return false;
			case KEY_SOCIAL_SHARING_ENABLED:
				desc.socialSharingEnabled = readBoolean(jp);
				return true;
			case KEY_SEARCH_ENABLED:
				desc.searchEnabled = readBoolean(jp);
				return true;
			case KEY_SEARCH_PREFLIGHT_ENABLED:
				desc.searchPreflightEnabled = readBoolean(jp);
				return true;
			case KEY_SEARCH_PRODUCTION_ENABLED:
				desc.searchProductionEnabled = readBoolean(jp);
				return true;
			case KEY_TOP_LEVEL_CONTENT:
			case KEY_TOP_LEVEL_TABLET_CONTENT:
			case KEY_TOP_LEVEL_PHONE_CONTENT:
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					CollectionDescriptor collection = new CollectionDescriptor();
					parseEntityObject(jp, collection);
					desc.topLevelContent.put(field, collection);
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	private boolean readCollectionField(JsonParser jp, String field, CollectionDescriptor desc) throws IOException, EntityDeliveryServiceParserException {
		switch (field) {
			case KEY_SEARCH_KEYWORD:
				desc.searchKeyword = readString(jp);
				return true;
			case KEY_OPEN_TO:
				desc.openTo = readString(jp);
				return true;
			case KEY_ALLOW_DOWNLOAD:
				desc.allowDownload = readBoolean(jp);
				return true;
			case KEY_IS_ISSUE:
				desc.isIssue = readBoolean(jp);
				return true;
			case KEY_MAX_SIZE:
				desc.maxSize = readInteger(jp);
				return true;
			case KEY_HORIZONTAL_NAVIGATION:
				desc.horizontalNavigation = readBoolean(jp);
				return true;
			case KEY_READING_POSITION:
				desc.readingPosition = readString(jp);
				return true;
			case KEY_EMBEDDED:
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					return false;
				}
				while (jp.nextToken() == JsonToken.FIELD_NAME) {
					String embedded = jp.getCurrentName();
					JsonToken token = jp.nextToken();
					if (KEY_ELEMENTS.equals(embedded) && token == JsonToken.START_OBJECT) {
						desc.elements = new ElementsDescriptor();
						parseEntityObject(jp, desc.elements);
					} else if (KEY_LAYOUT.equals(embedded) && token == JsonToken.START_OBJECT) {
						desc.layout = new LayoutDescriptor();
						parseEntityObject(jp, desc.layout);
					} else if (KEY_CARD_TEMPLATES.equals(embedded) && token == JsonToken.START_ARRAY) {
						desc.cardTemplates = readCardTemplateArray(jp);
					} else {
						jp.skipChildren();
					}
				}
				return true;
			default:
				return false;
		}
	}

	private boolean readArticleField(JsonParser jp, String field, ArticleDescriptor desc) throws IOException {
		switch (field) {
			case KEY_HIDE_FROM_BROWSE_PAGE:
				desc.hideFromBrowsePage = readBoolean(jp);
				return true;
			case KEY_ACCESS_STATE:
				desc.accessState = readString(jp);
				return true;
			case KEY_INCLUDE_IN_HOME:
				desc.includeInHome = readBoolean(jp);
				return true;
			case KEY_IS_FIT_TO_SCREEN:
				desc.isFitToScreen = readBoolean(jp);
				return true;
			case KEY_IS_SMOOTHSCROLLING:
				desc.isSmoothscrolling = readBoolean(jp);
				return true;
			default:
				return false;
		}
	}

	private boolean readBannerField(JsonParser jp, String field, BannerDescriptor desc) throws IOException {
		if (KEY_TAP_ACTION.equals(field)) {
			desc.tapAction = readString(jp);
			return true;
		}
		return false;
	}

	private boolean readDynamicContentField(JsonParser jp, String field, DynamicContentDescriptor desc) throws IOException {
		if (KEY_IS_TRUSTED_CONTENT.equals(field)) {
			desc.isTrustedContent = readBoolean(jp);
			return true;
		}
		return false;
	}

	private boolean readLayoutField(JsonParser jp, String field, LayoutDescriptor desc) throws IOException, EntityDeliveryServiceParserException {
		switch (field) {
			case KEY_LAYOUT_TYPE:
				desc.layoutType = readString(jp);
				return true;
			case KEY_CELLS_PER_LINE:
				desc.cellsPerLine = readInteger(jp);
				return true;
			case KEY_CELL_ASPECT_RATIO:
				desc.cellAspectRatio = readFloat(jp);
				return true;
			case KEY_LATERAL_MARGIN:
				desc.lateralMargin = readString(jp);
				return true;
			case KEY_TOP_MARGIN:
				desc.topMargin = readString(jp);
				return true;
			case KEY_GUTTER:
				desc.gutter = readString(jp);
				return true;
			case KEY_BACKGROUND_COLOR:
				desc.backgroundColor = readColor(jp);
				return true;
			case KEY_USE_BACKGROUND_IMAGE:
				desc.useBackgroundImage = readBoolean(jp);
				return true;
			case KEY_ISLANDS:
				if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
					return false;
				}
				desc.islands = new ArrayList<IslandDescriptor>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
						jp.skipChildren();
						continue;
					}
					IslandDescriptor island = new IslandDescriptor();
					while (jp.nextToken() == JsonToken.FIELD_NAME) {
						String name = jp.getCurrentName();
						jp.nextToken();
						if (KEY_ISLAND_TOP.equals(name)) {
							island.top = readInteger(jp);
						} else if (KEY_ISLAND_LEFT.equals(name)) {
							island.left = readInteger(jp);
						} else if (KEY_ISLAND_CARD_TYPE.equals(name)) {
							island.cardType = readString(jp);
						} else {
							jp.skipChildren();
						}
					}
					desc.islands.add(island);
				}
				return true;
			case KEY_EMBEDDED:
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					return false;
				}
				while (jp.nextToken() == JsonToken.FIELD_NAME) {
					String embedded = jp.getCurrentName();
					JsonToken token = jp.nextToken();
					if (KEY_CARD_TEMPLATES.equals(embedded) && token == JsonToken.START_ARRAY) {
						desc.cardTemplates = readCardTemplateArray(jp);
					} else {
						jp.skipChildren();
					}
				}
				return true;
			default:
				return false;
		}
	}

	private boolean readCardTemplateField(JsonParser jp, String field, CardTemplateDescriptor desc) throws IOException {
		switch (field) {
			case KEY_WIDTH:
				desc.width = readInteger(jp);
				return true;
			case KEY_HEIGHT:
				desc.height = readInteger(jp);
				return true;
			case KEY_BLUEPRINT: {
				String layout = readString(jp);
				if (layout != null) {
					desc.blueprint = CardBlueprint.parse(layout);
				}
				return true;
			}
			case KEY_BACKGROUND_COLOR:
				desc.backgroundColor = readColor(jp);
				return true;
			case KEY_MARGINS:
				return readSides(jp, desc.margins);
			case KEY_PADDING:
				return readSides(jp, desc.padding);
			case KEY_BORDERS:
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					return false;
				}
				while (jp.nextToken() == JsonToken.FIELD_NAME) {
					CardTemplate.Layout side = parseSide(jp.getCurrentName());
					JsonToken token = jp.nextToken();
					if (side != null && token == JsonToken.START_OBJECT) {
						CardTemplateDescriptor.Border border = new CardTemplateDescriptor.Border();
						while (jp.nextToken() == JsonToken.FIELD_NAME) {
							String name = jp.getCurrentName();
							jp.nextToken();
							if (KEY_STROKE.equals(name)) {
								border.stroke = readString(jp);
							} else if (KEY_COLOR.equals(name)) {
								border.color = MoreObjects.firstNonNull(readColor(jp), border.color);
							} else {
								jp.skipChildren();
							}
						}
						desc.borders.put(side, border);
					} else {
						jp.skipChildren();
					}
				}
				return true;
			case KEY_IMAGE:
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					return false;
				}
				desc.image = readTemplateImage(jp);
				return true;
			case KEY_METADATA_GROUP:
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					return false;
				}
				desc.metadataGroup = readMetadataGroup(jp);
				return true;
			default:
				return false;
		}
	}

	private boolean readElementsField(JsonParser jp, String field, ElementsDescriptor desc) throws IOException, EntityDeliveryServiceParserException {
		switch (field) {
			case KEY_TOTAL_NUMBER_OF_ITEMS:
				desc.totalNumberOfItems = readInteger(jp);
				return true;
			case KEY_ELEMENTS:
				if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
					return false;
				}
				desc.elements = new ArrayList<ContentDescriptor>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
						jp.skipChildren();
						continue;
					}
					ContentDescriptor element = readElement(jp);
					if (element != null) {
						desc.elements.add(element);
					}
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * An element's type may come after its other fields, so the element is copied first, its type
	 * looked up in the copy, then the copy parsed into the matching descriptor. Elements of a type
	 * other than view, article, banner or dynamic banner are left out.
	 */
	private ContentDescriptor readElement(JsonParser jp) throws IOException, EntityDeliveryServiceParserException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		JsonGenerator generator = _jsonFactory.createGenerator(buffer);
		generator.copyCurrentStructure(jp);
		generator.close();
		byte[] bytes = buffer.toByteArray();

		String type = null;
		String entityId = null;
		String selfHref = null;
		JsonParser scan = _jsonFactory.createParser(bytes);
		try {
			scan.nextToken();
			while (scan.nextToken() == JsonToken.FIELD_NAME) {
				String name = scan.getCurrentName();
				scan.nextToken();
				if (KEY_ENTITY_TYPE.equals(name)) {
					type = readString(scan);
				} else if (KEY_ENTITY_ID.equals(name)) {
					entityId = readString(scan);
				} else if (KEY_LINKS.equals(name) && scan.getCurrentToken() == JsonToken.START_OBJECT) {
					Map<String, LinkDescriptor> links = readLinks(scan);
					if (links.containsKey(LINK_SELF)) {
						selfHref = links.get(LINK_SELF).href;
					}
				} else {
					scan.skipChildren();
				}
			}
		} finally {
			closeQuietly(scan);
		}

		EntityType entityType = resolveType(type, entityId, selfHref);
		ContentDescriptor desc;
		if (entityType == EntityType.ARTICLE) {
			desc = new ArticleDescriptor();
		} else if (entityType == EntityType.VIEW || entityType == EntityType.FILTERED_COLLECTION) {
			desc = new CollectionDescriptor();
		} else if (entityType == EntityType.BANNER) {
			desc = new BannerDescriptor();
		} else if (entityType == EntityType.DYNAMIC_BANNER) {
			desc = new DynamicBannerDescriptor();
		} else {
			DpsLog.w(DpsLogCategory.PARSING, "Skipping element of unknown type: %s (%s, %s)", type, entityId, selfHref);
			return null;
		}

		JsonParser element = _jsonFactory.createParser(bytes);
		try {
			element.nextToken();
			parseEntityObject(element, desc);
		} finally {
			closeQuietly(element);
		}
		return desc;
	}

	/**
	 * The type from "entityType", else the third part of "urn:pub:type:name", else the path
	 * segment before the name in the self href (".../article/a1;version=1").
	 */
	private static EntityType resolveType(String type, String entityId, String selfHref) {
		EntityType result = type != null ? EntityType.parse(type) : null;
		if (result == null && entityId != null) {
			String[] parts = entityId.split(":");
			if (parts.length >= 4) {
				result = EntityType.parse(parts[2]);
			}
		}
		if (result == null && selfHref != null) {
			String path = selfHref;
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			String[] segments = path.split("/");
			for (int i = segments.length - 2; i >= 0 && result == null; i--) {
				result = EntityType.parse(segments[i]);
			}
		}
		return result;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Links
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 * Entered on the START_OBJECT of "_links", leaves on its END_OBJECT.
	 */
	private Map<String, LinkDescriptor> readLinks(JsonParser jp) throws IOException {
		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			JsonToken token = jp.nextToken();
			if (token == JsonToken.START_OBJECT) {
				LinkDescriptor link = readLink(jp, name);
				links.put(name, link);
			} else if (token == JsonToken.START_ARRAY) {
				List<LinkDescriptor> list = new ArrayList<LinkDescriptor>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						list.add(readLink(jp, name));
					} else {
						jp.skipChildren();
					}
				}
				LinkDescriptor link = new LinkDescriptor();
				link.name = name;
				link.href = list.isEmpty() ? null : list.get(0).href;
				link.otherData = new HashMap<String, Object>();
				if (LINK_CARD_TEMPLATES.equals(name)) {
					List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
					for (LinkDescriptor item : list) {
						CardTemplateDescriptor template = new CardTemplateDescriptor();
						template.isShell = true;
						fillShellFromLink(template, item);
						templates.add(template);
					}
					link.otherData.put(LINK_CARD_TEMPLATES, templates);
				} else {
					link.otherData.put(name, list);
				}
				links.put(name, link);
			} else {
				jp.skipChildren();
			}
		}
		return links;
	}

	/**
	 * Entered on a link's START_OBJECT, leaves on its END_OBJECT.
	 */
	private LinkDescriptor readLink(JsonParser jp, String name) throws IOException {
		LinkDescriptor link = new LinkDescriptor();
		link.name = name;
		link.otherData = new HashMap<String, Object>();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String field = jp.getCurrentName();
			JsonToken token = jp.nextToken();
			if (KEY_HREF.equals(field)) {
				link.href = readString(jp);
			} else if (KEY_DOWN_SAMPLES.equals(field) && token == JsonToken.START_ARRAY) {
				DownSamplesLinkDescriptor downSamples = new DownSamplesLinkDescriptor();
				downSamples.downSamples = new TreeMap<Integer, String>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
						jp.skipChildren();
						continue;
					}
					Integer size = null;
					String href = null;
					while (jp.nextToken() == JsonToken.FIELD_NAME) {
						String key = jp.getCurrentName();
						jp.nextToken();
						if (KEY_DOWN_SAMPLE_SIZE.equals(key)) {
							size = readInteger(jp);
						} else if (KEY_HREF.equals(key)) {
							href = readString(jp);
						} else {
							jp.skipChildren();
						}
					}
					if (size != null && href != null) {
						downSamples.downSamples.put(size, href);
					}
				}
				link.downSamplesDescriptor = downSamples;
			} else if (token.isScalarValue()) {
				if (token != JsonToken.VALUE_NULL) {
					link.otherData.put(field, jp.getText());
				}
			} else {
				jp.skipChildren();
			}
		}
		return link;
	}

	/**
	 * A shell descriptor from a link: self and latest version are the link, entityId, name and
	 * version its extra data.
	 */
	private static void fillShellFromLink(EntityDescriptor desc, LinkDescriptor link) {
		desc.selfHref = link.href;
		if (link.otherData != null) {
			desc.entityId = (String) link.otherData.get(LINK_DATA_ENTITY_ID);
			desc.name = (String) link.otherData.get(LINK_DATA_ENTITY_NAME);
			desc.version = (String) link.otherData.get(LINK_DATA_VERSION);
		}
		LinkDescriptor self = new LinkDescriptor();
		self.name = LINK_SELF;
		self.href = link.href;
		desc.links = new HashMap<String, LinkDescriptor>();
		desc.links.put(LINK_SELF, self);
		desc.links.put(LINK_LATEST_VERSION, self);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Card template parts
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private List<CardTemplateDescriptor> readCardTemplateArray(JsonParser jp) throws IOException, EntityDeliveryServiceParserException {
		List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				CardTemplateDescriptor template = new CardTemplateDescriptor();
				parseEntityObject(jp, template);
				templates.add(template);
			} else {
				jp.skipChildren();
			}
		}
		return templates;
	}

	private CardTemplateDescriptor.TemplateImage readTemplateImage(JsonParser jp) throws IOException {
		CardTemplateDescriptor.TemplateImage image = new CardTemplateDescriptor.TemplateImage();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if (KEY_MARGINS.equals(name)) {
				if (!readSides(jp, image.margins)) {
					jp.skipChildren();
				}
			} else if (KEY_ASPECT_RATIO.equals(name)) {
				Float ratio = readFloat(jp);
				if (ratio != null) {
					image.aspectRatio = ratio;
				}
			} else if (KEY_BACKGROUND_COLOR.equals(name)) {
				image.backgroundColor = MoreObjects.firstNonNull(readColor(jp), image.backgroundColor);
			} else if (KEY_OVERLAY_COLOR.equals(name)) {
				image.overlayColor = MoreObjects.firstNonNull(readColor(jp), image.overlayColor);
			} else if (KEY_SOURCE.equals(name)) {
				image.source = readString(jp);
			} else {
				jp.skipChildren();
			}
		}
		return image;
	}

	private CardTemplateDescriptor.MetadataGroup readMetadataGroup(JsonParser jp) throws IOException {
		CardTemplateDescriptor.MetadataGroup group = new CardTemplateDescriptor.MetadataGroup();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			JsonToken token = jp.nextToken();
			if (KEY_MARGINS.equals(name)) {
				if (!readSides(jp, group.margins)) {
					jp.skipChildren();
				}
			} else if (KEY_PADDING.equals(name)) {
				if (!readSides(jp, group.padding)) {
					jp.skipChildren();
				}
			} else if (KEY_ALIGN.equals(name)) {
				String align = readString(jp);
				if (align != null) {
					GroupAlignment alignment = GroupAlignment.parse(align);
					if (alignment != null) {
						group.align = alignment;
					}
				}
			} else if (KEY_BACKGROUND_COLOR.equals(name)) {
				group.backgroundColor = MoreObjects.firstNonNull(readColor(jp), group.backgroundColor);
			} else if (KEY_FIELD1.equals(name) && token == JsonToken.START_OBJECT) {
				group.field1 = readTextField(jp);
			} else if (KEY_FIELD2.equals(name) && token == JsonToken.START_OBJECT) {
				group.field2 = readTextField(jp);
			} else if (KEY_FIELD3.equals(name) && token == JsonToken.START_OBJECT) {
				group.field3 = readTextField(jp);
			} else {
				jp.skipChildren();
			}
		}
		return group;
	}

	private CardTemplateDescriptor.TextField readTextField(JsonParser jp) throws IOException {
		CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			switch (name) {
				case KEY_MARGINS:
					if (!readSides(jp, field.margins)) {
						jp.skipChildren();
					}
					break;
				case KEY_PADDING:
					if (!readSides(jp, field.padding)) {
						jp.skipChildren();
					}
					break;
				case KEY_ALIGN: {
					String align = readString(jp);
					if (align != null) {
						TextAlignment alignment = TextAlignment.parse(align);
						if (alignment != null) {
							field.align = alignment;
						}
					}
					break;
				}
				case KEY_FONT_FACE:
					field.fontFace = readString(jp);
					break;
				case KEY_FONT_SIZE:
					field.fontSize = MoreObjects.firstNonNull(readString(jp), field.fontSize);
					break;
				case KEY_FONT_COLOR:
					field.fontColor = MoreObjects.firstNonNull(readColor(jp), field.fontColor);
					break;
				case KEY_BACKGROUND_COLOR:
					field.backgroundColor = MoreObjects.firstNonNull(readColor(jp), field.backgroundColor);
					break;
				case KEY_LEADING:
					field.leading = MoreObjects.firstNonNull(readString(jp), field.leading);
					break;
				case KEY_LETTER_SPACING:
					field.letterSpacing = MoreObjects.firstNonNull(readString(jp), field.letterSpacing);
					break;
				case KEY_TEXT:
					field.text = MoreObjects.firstNonNull(readString(jp), field.text);
					break;
				default:
					jp.skipChildren();
			}
		}
		return field;
	}

	/**
	 * Reads {"left": "..", "right": "..", "top": "..", "bottom": ".."} into the map; the sides
	 * missing keep their value.
	 */
	private boolean readSides(JsonParser jp, Map<CardTemplate.Layout, String> sides) throws IOException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return false;
		}
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			CardTemplate.Layout side = parseSide(jp.getCurrentName());
			jp.nextToken();
			String value = readString(jp);
			if (side != null && value != null) {
				sides.put(side, value);
			}
		}
		return true;
	}

	private static CardTemplate.Layout parseSide(String side) {
		switch (side) {
			case KEY_SIDE_LEFT:
				return CardTemplate.Layout.LEFT;
			case KEY_SIDE_RIGHT:
				return CardTemplate.Layout.RIGHT;
			case KEY_SIDE_TOP:
				return CardTemplate.Layout.TOP;
			case KEY_SIDE_BOTTOM:
				return CardTemplate.Layout.BOTTOM;
			default:
				return null;
		}
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Values
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 * The text of a scalar, null for null; an object or array is skipped and gives null.
	 */
	private static String readString(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NULL) {
			return null;
		}
		if (token != null && token.isScalarValue()) {
			return jp.getText();
		}
		jp.skipChildren();
		return null;
	}

	private static Boolean readBoolean(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_TRUE) {
			return Boolean.TRUE;
		}
		if (token == JsonToken.VALUE_FALSE) {
			return Boolean.FALSE;
		}
		String text = readString(jp);
		return text == null ? null : Boolean.valueOf(text.trim());
	}

	private static Integer readInteger(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			return jp.getValueAsInt();
		}
		String text = readString(jp);
		if (text == null) {
			return null;
		}
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			DpsLog.w(DpsLogCategory.PARSING, "Not an integer: %s", text);
			return null;
		}
	}

	private static Float readFloat(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			return (float) jp.getValueAsDouble();
		}
		String text = readString(jp);
		if (text == null) {
			return null;
		}
		try {
			return Float.valueOf(text.trim());
		} catch (NumberFormatException e) {
			DpsLog.w(DpsLogCategory.PARSING, "Not a number: %s", text);
			return null;
		}
	}

	/**
	 * "#rrggbb" is opaque, "#aarrggbb" keeps its alpha, a number is taken as it is.
	 */
	private static Integer readColor(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT) {
			return (int) jp.getValueAsLong();
		}
		String text = readString(jp);
		if (text == null) {
			return null;
		}
		String hex = text.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		try {
			if (hex.length() == 6) {
				return 0xff000000 | (int) Long.parseLong(hex, 16);
			} else if (hex.length() == 8) {
				return (int) Long.parseLong(hex, 16);
			}
		} catch (NumberFormatException e) {
			// logged below
		}
		DpsLog.w(DpsLogCategory.PARSING, "Not a colour: %s", text);
		return null;
	}

	private static Date readDate(JsonParser jp) throws IOException {
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT) {
			return new Date(jp.getValueAsLong());
		}
		String text = readString(jp);
		if (text == null || text.isEmpty()) {
			return null;
		}
		for (String format : DATE_FORMATS) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return dateFormat.parse(text);
			} catch (ParseException e) {
				// next format
			}
		}
		DpsLog.w(DpsLogCategory.PARSING, "Not a date: %s", text);
		return null;
	}

	/**
	 * Entered on START_ARRAY, leaves on its END_ARRAY; only strings are kept.
	 */
	private static ArrayList<String> readStringArray(JsonParser jp) throws IOException {
		ArrayList<String> values = new ArrayList<String>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
				values.add(jp.getText());
			} else {
				jp.skipChildren();
			}
		}
		return values;
	}

	private static void closeQuietly(JsonParser jp) {
		if (jp != null) {
			try {
				jp.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
