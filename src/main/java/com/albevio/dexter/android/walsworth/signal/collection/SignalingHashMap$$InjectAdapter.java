/*
 * Dagger binding that creates a new SignalingHashMap for each request through the no-argument
 * constructor, with the singleton flag set to false. The map's signal fields read the static
 * factory, so static injection must run before get is called.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

public SignalingHashMap$$InjectAdapter() {
super("com.albevio.dexter.android.walsworth.signal.collection.SignalingHashMap<K, V>", "members/com.albevio.dexter.android.walsworth.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
}



@Override
public SignalingHashMap get() {
SignalingHashMap result = new SignalingHashMap();
return result;
}

}
