/*
 * Replaces each "{{name}}" token in a string with text from a content element. parseTokenString
 * walks the matches in order, valueOf maps each name to one getter of the content element, and
 * format turns that value into text. The class keeps no state.
 */
package com.albevio.dexter.android.walsworth.browseview.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.ContentElement;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the replacement tokens of a card template's text, such as "{{title}} by {{author}}", from
 * the card's content element. Token names are matched without regard to case and may be padded
 * with spaces. A token with no value, or one this parser does not know, becomes an empty string.
 * Dates are written in the device's date format; lists are joined with ", ".
 */
public class ReplacementTokenParser {
	/**
	 * Group 1 holds the bare name, so "{{ Title }}" yields "Title"; a token holding digits or
	 * other characters does not match and is left as written.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\{\\{\\s*([A-Za-z_]+)\\s*\\}\\}");

	private ReplacementTokenParser() {
	}

	public static String parseTokenString(String tokenString, ContentElement content, Context context) {
		if (tokenString == null) {
			// Null input gives an empty string, never null.
			return "";
		}
		Matcher matcher = TOKEN.matcher(tokenString);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = valueOf(matcher.group(1), content, context);
			// Quoting is needed because a value containing "$" or "\" would otherwise be read as a
			// group reference; a title of "$5" would throw.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		// Copies the text after the last token; a string with no tokens comes back unchanged.
		matcher.appendTail(result);
		return result.toString();
	}

	private static String valueOf(String token, ContentElement content, Context context) {
		// With no content, every token becomes empty and unknown names are not logged.
		if (content == null) {
			return "";
		}
		Object value;
		// Lower-casing lets "AuthorURL" match "authorurl".
		switch (token.toLowerCase()) {
			case "title": value = content.getTitle(); break;
			case "shorttitle": value = content.getShortTitle(); break;
			case "abstract": value = content.getAbstract(); break;
			case "shortabstract": value = content.getShortAbstract(); break;
			case "author": value = content.getAuthor(); break;
			case "authorurl": value = content.getAuthorUrl(); break;
			case "category": value = content.getCategory(); break;
			case "department": value = content.getDepartment(); break;
			case "importance": value = content.getImportance(); break;
			case "advertiser": value = content.getAdvertiser(); break;
			case "keywords": value = content.getKeywords(); break;
			case "url": value = content.getUrl(); break;
			case "socialsharingurl": value = content.getSocialSharingUrl(); break;
			case "availabilitydate": value = content.getAvailabilityDate(); break;
			case "published": value = content.getPublished(); break;
			case "created": value = content.getCreated(); break;
			case "modified": value = content.getModified(); break;
			case "name": value = content.getName(); break;
			case "version": value = content.getVersion(); break;
			default:
				DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Unknown replacement token {{%s}}", token);
				value = null;
				break;
		}
		return format(value, context);
	}

	private static String format(Object value, Context context) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// Without a context, the date falls back to Date.toString.
			return context != null ? DateFormat.getDateFormat(context).format((Date) value) : value.toString();
		}
		if (value instanceof Iterable) {
			StringBuilder joined = new StringBuilder();
			for (Object item : (Iterable<?>) value) {
				// Null items are skipped without leaving an empty slot, so [a, null, b] gives "a,
				// b".
				if (item != null) {
					if (joined.length() > 0) {
						joined.append(", ");
					}
					joined.append(item);
				}
			}
			return joined.toString();
		}
		return value.toString();
	}
}
