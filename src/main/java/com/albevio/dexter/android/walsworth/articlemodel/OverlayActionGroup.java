/*
 * Groups child actions to run as a sequence or in parallel. Because the group is itself a
 * BaseOverlayAction, groups can nest inside one another's actions list. actions starts null until
 * a list is assigned. Type.fromString compares case-sensitively and throws
 * IllegalArgumentException for null or unknown text.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import java.util.List;

/**
 *  Grouping which can manage a series of sequential and parallel actions
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    public OverlayActionGroup(Type type) {
        this.type = type;
    }
    
    public enum Type {
		SEQUENCE("sequence"),
		PARALLEL("parallel");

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
			        if(value.equals(t.toString()))
			            return t;
			    }
			}

		    throw new IllegalArgumentException("Unknown group type");
		}
    }
    
    public List<BaseOverlayAction> actions;
    public Type type;
}
