/*
 * Immutable record of one property change: the changed object, the property name, the old and new
 * values, and an optional origin. The createList helpers wrap a single change in a fresh list, and
 * the four-argument form passes a null origin.
 */
package com.albevio.dexter.android.walsworth.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T> {

	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
		return createList(changedObject, propertyName, oldValue, newValue, null);
	}

	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
		List<PropertyChange<T>> changeList = new ArrayList<>();
		// The result is a mutable ArrayList, so callers may append further changes to it.
		changeList.add(new PropertyChange<>(changedObject, propertyName, oldValue, newValue, origin));
		return changeList;
	}

	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;
	/**
	 * Null when the change is built through the four-argument createList.
	 */
	private final Object _origin;

	public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
		_changedObject = changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
		_origin = origin;
	}

    /**
     * @return {@link String} the name of the property that was changed.
     */
	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	public Object getOrigin() {
		return _origin;
	}

}
