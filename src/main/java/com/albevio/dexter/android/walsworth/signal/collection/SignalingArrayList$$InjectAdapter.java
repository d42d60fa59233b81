/*
 * Dagger binding that creates a new SignalingArrayList for each request through the raw
 * no-argument constructor, with the singleton flag set to false. The list's field initializers
 * read the static factory, so static injection must run before get is called.
 */
package com.albevio.dexter.android.walsworth.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

public SignalingArrayList$$InjectAdapter() {
super("com.albevio.dexter.android.walsworth.signal.collection.SignalingArrayList<E>", "members/com.albevio.dexter.android.walsworth.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
}



@Override
public SignalingArrayList get() {
SignalingArrayList result = new SignalingArrayList();
return result;
}

}
