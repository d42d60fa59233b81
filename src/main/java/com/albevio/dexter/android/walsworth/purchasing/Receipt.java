/*
 * Parses one purchase-data JSON string into read-only fields, keeping the raw JSON and its
 * signature unchanged so toString can hand both back as one JSON object. Jackson's path() lookups
 * mean absent text fields become null instead of failing.
 */
package com.albevio.dexter.android.walsworth.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

public class Receipt {
	public enum State {
		PURCHASED(0),
		CANCELLED(1),
		REFUNDED(2);
		
		private final int _state;
		
		private State(int state) {
			_state = state;
		}
	
		public int toInt() {
			return _state;
		}
		
		public static State fromInt(int stateValue) {
			for (State state : values()) {
				if (state.toInt() == stateValue) {
					return state;
				}
			}
			
			throw new IllegalArgumentException("Unknown purchase state");
		}
	}

	public final String originalJson;
	public final String signature;
	
	public final String productId;
	public final String purchaseToken;
	public final String orderId;
	public final Product.Type type;
	public final String packageName;
	public final Date purchaseTime;
	public final State purchaseState;
	public final String payload;
	
	public Receipt(String jsonPurchaseData, String signature) throws IOException {
		originalJson = jsonPurchaseData;
		this.signature = signature;

		JsonNode rootNode = new ObjectMapper().readTree(originalJson);

		// map response back to object
		this.productId = rootNode.path("productId").textValue();
		this.purchaseToken = rootNode.path("purchaseToken").textValue();
		this.orderId = rootNode.path("orderId").textValue();
		this.packageName = rootNode.path("packageName").textValue();
		// A missing purchaseTime gives longValue() 0, so the date falls back to the epoch rather
		// than failing.
		this.purchaseTime = new Date(rootNode.path("purchaseTime").longValue());
		// A missing purchaseState reads as 0 and so maps to PURCHASED; any value outside 0 to 2
		// throws IllegalArgumentException, which is not the declared IOException.
		this.purchaseState = State.fromInt(rootNode.path("purchaseState").intValue());
		this.payload = rootNode.path("developerPayload").textValue();
		// Set to SINGLE whatever the JSON holds; no type field is read.
		this.type = Product.Type.SINGLE;
	}

	@Override
	public String toString() {
		ObjectNode json = new ObjectMapper().createObjectNode();
		json.put("signedData", originalJson);
		json.put("signature", signature);
		
		// The raw JSON goes in as a quoted string value, not a nested object, so its quotes are
		// escaped in the output.
		return json.toString();
	}
}
