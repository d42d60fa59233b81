/*
 * Binds an event type, such as a click, double-click or entering view, to one action and a target
 * string. The constructor sets only type, so action and target stay null until assigned.
 * Type.fromString matches keywords ignoring case and throws IllegalArgumentException on null or
 * unknown text.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

/**
 * Binding between an event handler and a sequence, which allows an overlay to 'do stuff'
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}
	
	public enum Type {
		CLICK("click"),
		DOUBLECLICK("doubleclick"),
		ENTERVIEW("enterview");
		
		private String _name;
		
		private Type(String name) {
			this._name = name;
		}
		
	    public String toString() {
			return this._name;
		}

		public static Type fromString(String value) {
			if (value != null) {
			    for (Type t : Type.values()) {
			        if(value.equalsIgnoreCase(t.toString()))
			            return t;
			    }
			}

		    throw new IllegalArgumentException("Unknown event type value");
		}
	};

	public BaseOverlayAction action;
	public Type type;
	public String target;
}
