/*
 * Parses one SKU-details JSON string into read-only fields with Jackson's tree model, while Type
 * maps each enum constant to and from its store string. Because path() yields a missing node whose
 * textValue() is null, any absent text field becomes null rather than failing, but a missing or
 * unknown "type" throws IllegalArgumentException out of the constructor.
 */
package com.albevio.dexter.android.walsworth.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

public class Product {
	// enum for Type
	public enum Type {
		SINGLE("inapp"),
		SUBSCRIPTION("subs"); // we aren't supporting subscriptions at the moment
		
		private String _type;
		
		private Type(String type) {
			_type = type;
		}
		
		@Override
		public String toString() {
			return _type;
		}
		
		/**
		 * Matches with contentEquals, so any CharSequence works; a null or unmatched value (for
		 * example "SUBS", since matching is case-sensitive) falls through to the exception.
		 */
		public static Type fromString(CharSequence type) {
			if (type != null) {
				for (Type typeItem : values()) {
					if (typeItem.toString().contentEquals(type)) {
						return typeItem;
					}	
				}
			}

			throw new IllegalArgumentException("Unknown product type");
		}
	}
	
	public final String id;
	public final Type type;
	public final String price;
	public final String priceAmountMicros;
	public final String priceCurrencyCode;
	public final String title;
	public final String description;
	
	private String _json;
	
	public Product(String jsonSkuDetails) throws IOException {
		_json = jsonSkuDetails; 
		
		JsonNode rootNode = new ObjectMapper().readTree(_json);
		
		// map response back to object
		this.id = rootNode.path("productId").textValue();
		this.type = Type.fromString(rootNode.path("type").textValue());
		this.price = rootNode.path("price").textValue();
		JsonNode microsNode = rootNode.path("price_amount_micros");
		// The micros price may arrive as a JSON number or a string; asText() turns the number
		// 990000 into "990000", while textValue() keeps a string as is and gives null when the
		// field is absent.
		this.priceAmountMicros = microsNode.isNumber() ? microsNode.asText() : microsNode.textValue();
		this.priceCurrencyCode = rootNode.path("price_currency_code").textValue();
		this.title = rootNode.path("title").textValue();
		this.description = rootNode.path("description").textValue();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("type", type)
				.add("price", price)
				.add("title", title)
				.add("description", description)
				.add("priceAmountMicros", priceAmountMicros)
				.add("priceCurrencyCode", priceCurrencyCode)
				.toString();
	}
}
